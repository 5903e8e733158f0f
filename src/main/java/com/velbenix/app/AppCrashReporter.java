/*
 * Sends crash reports to the main server. install puts an uncaught-exception handler in front of the
 * one it finds: it keeps one crash record in the app's files folder and hands the exception on, so
 * the app still ends as before. reportPendingAsync posts a kept record at the next start and deletes
 * it only on a 2xx answer; reportNonFatalAsync posts a record for a handled error and keeps nothing.
 * Reports go to baseUrl + /api/app-crash-reports as JSON.
 */
package com.velbenix.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

final class AppCrashReporter {
  private static final String TAG = "AppCrashReporter";
  private static final String CRASH_FILE = "pending-crash-report.json";
  private static final String REPORT_PATH = "/api/app-crash-reports";

  /** Updated on every install, so the handler writes into the current app's files folder. */
  private static volatile Context appContext;

  private AppCrashReporter() {}

  /** The handler is put in front once per process, however often the activity is created. */
  static synchronized void install(Context context) {
    try {
      appContext = context.getApplicationContext();
      Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      if (previous instanceof CrashHandler) {
        return;
      }
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
    } catch (Exception e) {
      Log.e(TAG, "Could not install crash handler", e);
    }
  }

  static void reportPendingAsync(Context context, String baseUrl) {
    final File file = crashFile(context);
    new Thread(() -> {
      try {
        if (!file.exists()) {
          return;
        }
        String record;
        try (InputStream in = new FileInputStream(file);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
          record = scanner.hasNext() ? scanner.next() : "";
        }
        // Kept on a failed send, so it is tried again at the next start.
        if (post(baseUrl, record)) {
          file.delete();
        }
      } catch (Exception e) {
        Log.w(TAG, "Could not send pending crash report", e);
      }
    }, "crash-report-upload").start();
  }

  static void reportNonFatalAsync(
    Context context, String baseUrl, String kind, Throwable error, String details
  ) {
    new Thread(() -> {
      try {
        post(baseUrl, buildRecord("non_fatal", kind, error, Thread.currentThread(), details));
      } catch (Exception e) {
        Log.w(TAG, "Could not send non-fatal report", e);
      }
    }, "crash-report-upload").start();
  }

  private static File crashFile(Context context) {
    return new File(context.getFilesDir(), CRASH_FILE);
  }

  private static String buildRecord(
    String type, String kind, Throwable error, Thread thread, String details
  ) throws Exception {
    StringWriter stack = new StringWriter();
    error.printStackTrace(new PrintWriter(stack));
    JSONObject record = new JSONObject();
    record.put("type", type);
    record.put("kind", kind);
    record.put("exception", error.getClass().getName());
    record.put("message", error.getMessage());
    record.put("stack", stack.toString());
    record.put("thread", thread.getName());
    record.put("details", details);
    record.put("app_version", BuildConfig.VERSION_NAME);
    record.put("android_sdk", Build.VERSION.SDK_INT);
    record.put("device", Build.MANUFACTURER + " " + Build.MODEL);
    record.put("time", System.currentTimeMillis());
    return record.toString();
  }

  /** @return true on a 2xx answer; failures are logged, never thrown */
  private static boolean post(String baseUrl, String json) {
    HttpURLConnection connection = null;
    try {
      String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
      connection = (HttpURLConnection) new URL(base + REPORT_PATH).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        Log.w(TAG, "Crash report rejected: HTTP " + code);
        return false;
      }
      return true;
    } catch (Exception e) {
      Log.w(TAG, "Crash report upload failed", e);
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(Thread.UncaughtExceptionHandler previous) {
      this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
      try (OutputStream out = new FileOutputStream(crashFile(appContext))) {
        out.write(buildRecord("crash", "uncaught", error, thread, "")
          .getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        Log.e(TAG, "Could not keep crash report", e);
      }
      if (previous != null) {
        previous.uncaughtException(thread, error);
      }
    }
  }
}
