package com.velbenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start (README: mvn -B test -Dtest=AppLauncher). Robolectric is the Android host here: this
 * does only what Android does before the app's code runs (an installed WebView package, Firebase's
 * init provider started as at process start, the launcher intent), launches the real MainActivity
 * and prints what its WebView was given. The tests launch the app through the same method.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    RecordingWebView.scripts.clear();
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(
      FirebaseInitProvider.class, "com.bsyrgld.app.firebaseinitprovider");
    ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  static ActivityController<MainActivity> launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** The page's `window.Android` object, as the app added it. */
  static MainActivity.WebAppInterface android(MainActivity activity) {
    return (MainActivity.WebAppInterface)
      shadowOf(webView(activity)).getJavascriptInterface("Android");
  }

  /** The JavaScript given to WebViews, in order (the stock shadow keeps only the last). */
  static List<String> scripts() {
    return RecordingWebView.scripts;
  }

  /** All of {@link #scripts()} as one text, for searching. */
  static String scriptText() {
    return String.join("\n", RecordingWebView.scripts);
  }

  /** Registered in robolectric.properties. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Test
  public void start() {
    MainActivity activity = launch().get();
    WebView webView = webView(activity);
    System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("JavaScript interfaces: "
      + (shadowOf(webView).getJavascriptInterface("Android") != null ? "Android" : "none"));
  }
}
