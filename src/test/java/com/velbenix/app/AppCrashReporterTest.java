/*
 * Runs AppCrashReporter against a local HttpServer that keeps every request body and answers with
 * the status held in a field. The crash test puts a recording handler in place before install, so
 * the reporter's handler can be seen passing the exception on. The kept file is then sent twice,
 * first refused and then accepted. awaitUploads joins the reporter's upload threads by name before
 * the test checks what arrived.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Crash records kept, sent at the next start, and non-fatal reports. */
@RunWith(RobolectricTestRunner.class)
public class AppCrashReporterTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> bodies = new CopyOnWriteArrayList<>();
  /**
   * install replaces the process-wide default handler, so the handler found before the test is
   * kept here and put back in stopServer.
   */
  private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
  /**
   * Volatile because the server's handler thread reads it while the test thread changes it between
   * uploads.
   */
  private volatile int status = 200;
  private HttpServer server;
  private String baseUrl;

  @Before
  public void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/app-crash-reports", exchange -> {
      bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  @Test
  public void crashIsKeptHandedOnAndSentAtTheNextStartUntilAccepted() throws Exception {
    AtomicReference<Throwable> handedOn = new AtomicReference<>();
    // Set first so that the reporter's handler wraps it and hands the uncaught exception to it.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
    AppCrashReporter.install(context);
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    crashing.join();

    assertEquals("boom", handedOn.get().getMessage());
    File kept = new File(context.getFilesDir(), "pending-crash-report.json");
    assertTrue(kept.exists());

    status = 500;
    // The trailing slash checks that post drops it before adding the report path. A 500 answer
    // counts as a failed send, so the file stays.
    AppCrashReporter.reportPendingAsync(context, baseUrl + "/");
    awaitUploads();
    assertEquals(1, bodies.size());
    assertTrue(kept.exists());

    status = 201;
    // 201 lies inside the 2xx range, so this second upload, which is at index 1 of bodies, deletes
    // the file.
    AppCrashReporter.reportPendingAsync(context, baseUrl + "/");
    awaitUploads();
    JSONObject sent = new JSONObject(bodies.get(1));
    assertEquals("crash", sent.getString("type"));
    assertEquals("java.lang.IllegalStateException", sent.getString("exception"));
    assertEquals("boom", sent.getString("message"));
    assertFalse(kept.exists());
  }

  @Test
  public void nonFatalReportCarriesKindAndDetails() throws Exception {
    AppCrashReporter.reportNonFatalAsync(
      context, baseUrl, "apk_download", new IOException("HTTP 404"), "url=x; percent=3");
    awaitUploads();

    JSONObject sent = new JSONObject(bodies.get(0));
    assertEquals("non_fatal", sent.getString("type"));
    assertEquals("apk_download", sent.getString("kind"));
    assertEquals("url=x; percent=3", sent.getString("details"));
    // Must equal the version name that getAppVersion also returns in the launch test.
    assertEquals("14", sent.getString("app_version"));
    // The printed stack begins with the exception's class and message, so it contains
    // "IOException: HTTP 404".
    assertTrue(sent.getString("stack").contains("IOException: HTTP 404"));
  }

  private static void awaitUploads() throws InterruptedException {
    // Only threads still alive are listed, and each one is given up to 10 seconds to finish.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("crash-report-upload".equals(thread.getName())) {
        thread.join(10000);
      }
    }
  }
}
