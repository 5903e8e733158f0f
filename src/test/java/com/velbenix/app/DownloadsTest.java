/*
 * Feeds URLs straight into the DownloadListener the app set on its WebView. Through the shadow
 * DownloadManager it checks which downloads were queued and with what title and headers, or which
 * activity was started instead.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** The WebView's downloads, routed by kind. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private final MainActivity activity = AppLauncher.launch().get();
  private final DownloadListener listener =
    shadowOf(AppLauncher.webView(activity)).getDownloadListener();
  private final ShadowDownloadManager downloads =
    shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

  @Test
  public void sessionBackupGoesToDownloadManagerWithThePageCookies() {
    String url = "https://shop.example/my-database-backup/download?date=2026-12-01";
    // The cookie set for this URL should travel with the queued request as a Cookie header, along
    // with the page's user agent.
    CookieManager.getInstance().setCookie(url, "session=abc123");

    listener.onDownloadStart(url, "ShopAgent/1.0", null, "application/gzip", 0);

    assertEquals(1, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
    // No Content-Disposition is given, so the title is built from the backup path and the date
    // parameter.
    assertEquals("database-backup-2026-12-01.sql.gz", request.getTitle().toString());
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc123")));
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "ShopAgent/1.0")));
  }

  @Test
  public void namesComeFromContentDisposition() {
    // The filename* form carries a charset, an empty language and percent-encoded bytes. The
    // expected title is those bytes read as UTF-8.
    listener.onDownloadStart("https://shop.example/reports/42", "ShopAgent/1.0",
      "attachment; filename*=UTF-8''%DA%AF%D8%B2%D8%A7%D8%B1%D8%B4.pdf", "application/pdf", 0);
    // A plain quoted filename followed by another parameter, which must not end up in the name.
    listener.onDownloadStart("https://shop.example/database-backups/7", "ShopAgent/1.0",
      "attachment; filename=\"nightly.sql.gz\"; size=10", "application/gzip", 0);

    assertEquals("گزارش.pdf", shadowOf(downloads.getRequest(0)).getTitle().toString());
    assertEquals("nightly.sql.gz", shadowOf(downloads.getRequest(1)).getTitle().toString());
  }

  @Test
  public void signedBackupOpensTheBrowserAndOtherSchemesEnqueueNothing() {
    String signed = "https://shop.example/my-database-backup/signed-download?token=t1";
    // The signed backup link is opened as a VIEW intent for the same URI instead of being queued.
    listener.onDownloadStart(signed, "ShopAgent/1.0", null, "application/gzip", 0);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse(signed), started.getData());

    listener.onDownloadStart("ftp://shop.example/files/report.csv", "ShopAgent/1.0", null, null, 0);
    // A count of zero also shows that the signed link above was never queued.
    assertEquals(0, downloads.getRequestCount());
  }
}
