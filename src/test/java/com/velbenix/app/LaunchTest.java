/*
 * Launches the app, then checks the WebView setup, the crash handler install and the scripts
 * injected after a page finishes.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch, the scripts after each page load, the app version. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launchLoadsTheConfiguredUrlWithTheAndroidInterface() {
    MainActivity activity = AppLauncher.launch().get();
    WebView webView = AppLauncher.webView(activity);

    assertEquals("https://shop.example", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertEquals("14", AppLauncher.android(activity).getAppVersion());
    // The installed handler is a class nested in AppCrashReporter, so its name begins with the
    // outer class name.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
      .startsWith(AppCrashReporter.class.getName()));
  }

  @Test
  public void pageFinishedInjectsScriptsExceptOnTheOfflinePage() {
    WebView webView = AppLauncher.webView(AppLauncher.launch().get());
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // The offline asset page must get none of the site scripts. Launch cleared the recorded
    // scripts, so only scripts given since launch are searched.
    client.onPageFinished(webView, "file:///android_asset/offline.html?reason=network");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(AppLauncher.scriptText().contains("fcm-bridge"));

    // A page of the site must get the script tag that loads /js/fcm-bridge.js, plus the script
    // containing the hook name checked below.
    client.onPageFinished(webView, "https://shop.example/");
    shadowOf(Looper.getMainLooper()).idle();
    String scripts = AppLauncher.scriptText();
    assertTrue(scripts.contains("script.src = '/js/fcm-bridge.js'"));
    assertTrue(scripts.contains("__velbenixLoginAsHook"));
  }
}
