/*
 * Drives the app's in-app APK download and install through the page's Android bridge, against a
 * local HttpServer or HttpsServer that this class starts on a free port. Each test calls
 * downloadApk or installDownloadedApk, then awaitEnd idles the main looper and polls the scripts
 * the WebView was given until a complete or error event shows up. The handler records every Range
 * header so that a resumed download can be checked, and each saved file is compared byte for byte
 * with the served array.
 */
package com.velbenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The in-app APK update, and the custom CA that its HTTPS download trusts. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
  /**
   * 300 * 1024 = 307200 bytes, filled once from a fixed seed so every run serves the same content.
   */
  private static final byte[] APK = new byte[300 * 1024];

  static {
    new Random(7).nextBytes(APK);
  }

  /**
   * JUnit builds a new instance per test, so each test launches its own activity and bridge, and
   * stop destroys them afterwards.
   */
  private final ActivityController<MainActivity> controller = AppLauncher.launch();
  private final MainActivity activity = controller.get();
  private final MainActivity.WebAppInterface android = AppLauncher.android(activity);
  /**
   * The server's handler threads write to this list while the test thread reads it, so it is a
   * copy-on-write list.
   */
  private final List<String> ranges = new CopyOnWriteArrayList<>();
  private HttpServer server;

  @After
  public void stop() {
    controller.destroy();
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void downloadReportsProgressAndInstallsThroughTheFileProvider() throws Exception {
    android.downloadApk(serve(null) + "/app.apk");
    String events = awaitEnd();
    assertTrue(events.contains("type:'started'"));
    assertTrue(events.contains("type:'progress'"));
    assertTrue(events.contains("type:'complete',percent:100"));
    assertArrayEquals(APK, Files.readAllBytes(new File(downloadDir(), "app.apk").toPath()));

    // While installs from unknown sources are refused, the install call has to open the settings
    // screen first. A cancelled result must start nothing; an OK result, once the permission is
    // granted, must go on to the installer intent.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    android.installDownloadedApk();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(activity).getNextStartedActivity());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    // The installer is a VIEW intent with the APK MIME type and a content URI from the app's file
    // provider, not a file path.
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue(install.getData().toString()
      .startsWith("content://com.bsyrgld.app.fileprovider/"));
  }

  @Test
  public void keptPartIsResumedAfterARedirect() throws Exception {
    // Leaves the first 1000 bytes as a partial file. The download should then ask for bytes=1000-
    // and append the rest after following the redirect from /old.apk to /app.apk.
    File part = new File(downloadDir(), "old.apk.part");
    part.getParentFile().mkdirs();
    Files.write(part.toPath(), Arrays.copyOf(APK, 1000));

    android.downloadApk(serve(null) + "/old.apk");

    assertTrue(awaitEnd().contains("type:'complete',percent:100"));
    assertTrue(ranges.contains("bytes=1000-"));
    assertArrayEquals(APK, Files.readAllBytes(new File(downloadDir(), "old.apk").toPath()));
    // The part file must be gone once it has become the finished APK.
    assertFalse(part.exists());
  }

  @Test
  public void missingFileOrNoDownloadEndsInAnError() throws Exception {
    // No download has happened yet, so installing reports an error. The scripts are cleared before
    // the second case so that its error cannot be the old one.
    android.installDownloadedApk();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AppLauncher.scriptText().contains("type:'error'"));
    AppLauncher.scripts().clear();

    // The server answers any path other than /app.apk and /old.apk with 404, which must end in an
    // error event.
    android.downloadApk(serve(null) + "/missing.apk");
    assertTrue(awaitEnd().contains("type:'error'"));
  }

  @Test
  public void httpsDownloadTrustsTheLaragonCertificateOnly() throws Exception {
    // The first server presents the certificate from the first key store, and the download
    // completes. The second presents the other key store and must fail.
    android.downloadApk(serve("laragon") + "/app.apk");
    assertTrue(awaitEnd().contains("type:'complete'"));
    // Stopped here because serve overwrites the server field, and stop in @After would only reach
    // the second server.
    server.stop(0);

    AppLauncher.scripts().clear();
    android.downloadApk(serve("other") + "/app.apk");
    assertTrue(awaitEnd().contains("type:'error'"));
  }

  private File downloadDir() {
    return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
  }

  /** Serves /app.apk (with Range), /old.apk (a redirect to it) and a 404 for the rest. */
  private String serve(String keyStore) throws Exception {
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
    // A null argument gives plain HTTP. Otherwise the argument names both the PKCS12 resource on
    // the test classpath and its password.
    if (keyStore == null) {
      server = HttpServer.create(address, 0);
    } else {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = getClass().getResourceAsStream("/" + keyStore + ".p12")) {
        keys.load(in, keyStore.toCharArray());
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
      keyManagers.init(keys, keyStore.toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      // This side only presents a certificate and checks none, so only key managers are given.
      // Null trust managers and a null random source take the defaults.
      tls.init(keyManagers.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      server = https;
    }
    server.createContext("/", this::handle);
    server.start();
    // Port 0 lets the system pick a free port, which is read back here to build the base URL.
    return (keyStore == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String range = exchange.getRequestHeaders().getFirst("Range");
    // String.valueOf stores "null" for a request without Range, so the list keeps one entry per
    // request.
    ranges.add(String.valueOf(range));
    if (path.equals("/old.apk")) {
      exchange.getResponseHeaders().set("Location", "/app.apk");
      // A length of -1 sends the headers with no body.
      exchange.sendResponseHeaders(302, -1);
    } else if (!path.equals("/app.apk")) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      // Keeps only the header's digits, so "bytes=1000-" gives from = 1000. That case answers 206
      // with Content-Range "bytes 1000-307199/307200" and the remaining 306200 bytes. With no
      // header, from is 0 and the answer is a plain 200 with all 307200 bytes.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      if (from > 0) {
        exchange.getResponseHeaders().set(
          "Content-Range", "bytes " + from + "-" + (APK.length - 1) + "/" + APK.length);
      }
      exchange.sendResponseHeaders(from > 0 ? 206 : 200, APK.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(APK, from, APK.length - from);
      }
    }
    exchange.close();
  }

  private static String awaitEnd() throws InterruptedException {
    // 1500 rounds with 20 ms sleeps give up after about 30 seconds. Each round idles the main
    // looper first, so results posted from the download thread reach the WebView before the text
    // is searched.
    for (int i = 0; i < 1500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String events = AppLauncher.scriptText();
      if (events.contains("type:'complete'") || events.contains("type:'error'")) {
        return events;
      }
      Thread.sleep(20);
    }
    fail("no end event");
    return null;
  }
}
