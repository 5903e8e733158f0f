/*
 * Checks how VIEW intents carrying links reach the WebView and how openExternalUrl picks a
 * browser. A link given at launch waits for the first page to finish, and links given later are
 * loaded only for the app's host. External URLs go to the one installed browser or to a chooser.
 * installBrowser registers fake browsers in the shadow package manager so that these intents can
 * resolve.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App links and external links. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
  @Test
  public void launchLinkIsLoadedOnceTheFirstPageFinishes() {
    WebView webView = AppLauncher.webView(
      AppLauncher.launch(view("https://shop.example/product/12?x=1#top")).get());
    // The home page loads first. The launch link replaces it only after onPageFinished, with its
    // query and fragment kept.
    assertEquals("https://shop.example", shadowOf(webView).getLastLoadedUrl());

    shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shop.example");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://shop.example/product/12?x=1#top", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void laterLinksLoadAtOnceOnlyForTheAppHost() {
    ActivityController<MainActivity> controller = AppLauncher.launch();
    WebView webView = AppLauncher.webView(controller.get());

    // A different host, and an ftp link for the same host, both leave the WebView where it was.
    controller.newIntent(view("https://elsewhere.example/product/12"));
    controller.newIntent(view("ftp://shop.example/product/12"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://shop.example", shadowOf(webView).getLastLoadedUrl());

    // An http link for the app host is loaded over https with the same path and query.
    controller.newIntent(view("http://shop.example/orders?id=5"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://shop.example/orders?id=5", shadowOf(webView).getLastLoadedUrl());

    // This APK link does not navigate; instead the page receives a started event for the download.
    controller.newIntent(view("https://shop.example/files/app.apk"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://shop.example/orders?id=5", shadowOf(webView).getLastLoadedUrl());
    assertTrue(AppLauncher.scriptText().contains("type:'started'"));
    // Destroys the activity this test built itself, after the APK download has started.
    controller.destroy();
  }

  @Test
  public void externalUrlOpensInABrowserOtherThanThisApp() {
    MainActivity activity = AppLauncher.launch().get();
    installBrowser("org.example.browser");

    AppLauncher.android(activity).openExternalUrl("https://shop.example/help");
    Intent started = shadowOf(activity).getNextStartedActivity();
    // With one browser installed, the intent is aimed straight at that browser's package.
    assertEquals("org.example.browser", started.getPackage());
    assertEquals(Uri.parse("https://shop.example/help"), started.getData());
  }

  @Test
  public void severalBrowsersGetAChooserAndOtherSchemesNothing() {
    MainActivity activity = AppLauncher.launch().get();
    installBrowser("org.example.browser");
    installBrowser("org.example.other");

    AppLauncher.android(activity).openExternalUrl("https://docs.example/guide");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // Two installed browsers lead to a chooser carrying one intent in EXTRA_INITIAL_INTENTS.
    assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

    // A javascript: URL and a blank string are both refused, so no activity is started.
    AppLauncher.android(activity).openExternalUrl("javascript:alert(1)");
    AppLauncher.android(activity).openExternalUrl(" ");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  private static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  private static void installBrowser(String packageName) {
    ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("https");
    // A VIEW filter with the DEFAULT and BROWSABLE categories and the https scheme lets the https
    // links used here resolve to this activity.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .addIntentFilterForActivity(browser, filter);
  }
}
