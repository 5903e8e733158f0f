/*
 * Drives the WebViewClient's error callbacks with a hand-made main-frame request and a network
 * state set through the shadow ConnectivityManager, then checks which URL the WebView is sent to.
 * Load errors send it to the offline asset page with a reason of network or server, depending on
 * whether a network with internet is active. retryConnection either reloads the site or tells the
 * page that the retry failed.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.Map;

/** The offline page on load errors, and its retry. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePageTest {
  /**
   * Either network or server is appended to this prefix as the reason.
   */
  private static final String OFFLINE = "file:///android_asset/offline.html?reason=";

  private final MainActivity activity = AppLauncher.launch().get();
  private final WebView webView = AppLauncher.webView(activity);
  private final WebViewClient client = shadowOf(webView).getWebViewClient();

  @Test
  public void mainFrameErrorShowsTheOfflinePageWithItsReason() {
    // With no active network, a main-frame load error is reported as a network problem.
    online(false);
    client.onReceivedError(webView, mainFrame(), null);
    assertEquals(OFFLINE + "network", shadowOf(webView).getLastLoadedUrl());

    // After a site page finishes, and with a network present, the same error is reported as a
    // server problem.
    pageFinished("https://shop.example/");
    online(true);
    client.onReceivedError(webView, mainFrame(), null);
    assertEquals(OFFLINE + "server", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void onlyServerErrorsShowTheOfflinePage() {
    online(true);
    // A 404 leaves the page as it is, while the 503 below sends it to the offline page.
    client.onReceivedHttpError(webView, mainFrame(), response(404));
    assertEquals("https://shop.example", shadowOf(webView).getLastLoadedUrl());

    client.onReceivedHttpError(webView, mainFrame(), response(503));
    assertEquals(OFFLINE + "server", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void retryReloadsOnlyWithANetwork() {
    MainActivity.WebAppInterface android = AppLauncher.android(activity);
    online(false);
    client.onReceivedError(webView, mainFrame(), null);
    pageFinished(OFFLINE + "network");

    android.retryConnection();
    shadowOf(Looper.getMainLooper()).idle();
    // Offline, the retry calls the page's onRetryFailed with network, if the page defines one, and
    // the offline page stays loaded.
    assertTrue(AppLauncher.scripts().contains(
      "typeof onRetryFailed==='function'&&onRetryFailed('network')"));
    assertEquals(OFFLINE + "network", shadowOf(webView).getLastLoadedUrl());

    online(true);
    android.retryConnection();
    shadowOf(Looper.getMainLooper()).idle();
    // Online, the retry loads the site's home URL.
    assertEquals("https://shop.example", shadowOf(webView).getLastLoadedUrl());
  }

  private void pageFinished(String url) {
    client.onPageFinished(webView, url);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void online(boolean online) {
    ConnectivityManager manager =
      (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Offline is modelled as capabilities with nothing in them. Online adds the internet
    // capability and a wifi transport, and either set is attached to whatever network is active.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (online) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    }
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  private static WebResourceResponse response(int status) {
    // Only the status and reason phrase matter here; the headers are empty and the body is null.
    return new WebResourceResponse(
      "text/html", "utf-8", status, "Status " + status, Collections.emptyMap(), null);
  }

  private static WebResourceRequest mainFrame() {
    // Describes the site's root as a plain main-frame GET with no redirect or gesture. This is the
    // kind of request whose errors the tests expect to lead to the offline page.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse("https://shop.example/"); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
