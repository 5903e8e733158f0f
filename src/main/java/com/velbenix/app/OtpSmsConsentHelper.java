/*
 * Listens for an incoming SMS through the Play services SMS User Consent flow and passes a numeric
 * code from it to the web page. startListening registers one broadcast receiver and asks the
 * retriever to start. When a message arrives, the receiver opens the consent screen under
 * SMS_CONSENT_REQUEST, and the hosting activity must forward its activity results to
 * handleActivityResult. That method takes the message text, extracts a code, injects it into the
 * WebView and restarts listening, so each later SMS is offered too. The receiver and its
 * registered flag are the state shared between registering and stopListening.
 */
package com.velbenix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android SMS User Consent (SmsRetriever) for OTP.
 * Emits otp via WebView bridge: window.onAndroidOtpReceived(code)
 */
final class OtpSmsConsentHelper {
  private static final String TAG = "OtpSmsConsent";
  /**
   * Request code used both when the receiver launches the consent screen and when
   * handleActivityResult decides whether a result is its own.
   */
  static final int SMS_CONSENT_REQUEST = 9701;

  /** Prefer explicit tags like "#1234", then any standalone 6-digit code */
  private static final Pattern CODE_HASH =
    Pattern.compile("#\\s*(\\d{4,8})");
  /**
   * The lookarounds reject six digits that sit inside a longer run, so "1234567" gives no match
   * while "Code: 482913." gives 482913.
   */
  private static final Pattern CODE_DIGITS =
    Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)");

  private final Activity activity;
  private final Bridge bridge;

  private BroadcastReceiver smsReceiver;
  /**
   * Guards against registering a second receiver, because startListening runs again after every
   * handled result.
   */
  private boolean receiverRegistered = false;

  OtpSmsConsentHelper(Activity activity, Bridge bridge) {
    this.activity = activity;
    this.bridge = bridge;
  }

  /**
   * Registers the receiver only once but requests startSmsUserConsent on every call. The null
   * sender accepts a message from any number. Failures are only logged, so the caller is never
   * told that listening did not start.
   */
  void startListening() {
    try {
      ensureReceiverRegistered();
      SmsRetrieverClient client = SmsRetriever.getClient(activity);
      Task<Void> task = client.startSmsUserConsent(null);
      task.addOnSuccessListener(v -> Log.d(TAG, "SMS User Consent listening"));
      task.addOnFailureListener(
        e -> Log.w(TAG, "SMS User Consent failed to start", e));
    } catch (Exception e) {
      Log.e(TAG, "Error starting SMS User Consent", e);
    }
  }

  void stopListening() {
    unregisterReceiver();
  }

  /** @return true if the result belongs to the SMS consent request */
  boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false lets the caller pass results for other request codes to their own handlers.
    if (requestCode != SMS_CONSENT_REQUEST) {
      return false;
    }
    // A denied consent or missing data skips delivery but still falls through to restart
    // listening.
    if (resultCode == Activity.RESULT_OK && data != null) {
      String message =
        data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
      String otp = extractOtp(message);
      if (otp != null && !otp.isEmpty()) {
        deliverCodeToWeb(otp);
      } else {
        Log.w(TAG, "SMS consent OK but no OTP found in message");
      }
    } else {
      Log.d(TAG, "SMS consent denied or cancelled");
    }
    // Keep listening for the next SMS
    startListening();
    return true;
  }

  private void ensureReceiverRegistered() {
    if (receiverRegistered) {
      return;
    }
    smsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
          return;
        }
        try {
          Bundle extras = intent.getExtras();
          if (extras == null) {
            return;
          }
          Status status = extrasParcelable(
            extras, SmsRetriever.EXTRA_STATUS, Status.class);
          if (status == null) {
            return;
          }
          // Only SUCCESS carries a consent intent; TIMEOUT and other codes are just logged and
          // nothing is launched.
          switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
              Intent consentIntent = extrasParcelable(
                extras, SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
              if (consentIntent == null) {
                Log.w(TAG, "Consent intent missing");
                return;
              }
              try {
                // The result returns to the activity with SMS_CONSENT_REQUEST, where
                // handleActivityResult picks it up.
                activity.startActivityForResult(
                  consentIntent, SMS_CONSENT_REQUEST);
              } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Cannot launch SMS consent UI", e);
              }
              break;
            case CommonStatusCodes.TIMEOUT:
              Log.d(TAG, "SMS User Consent timed out");
              break;
            default:
              Log.d(TAG, "SMS User Consent status: " + status.getStatusCode());
              break;
          }
        } catch (Exception e) {
          Log.e(TAG, "Error in SMS consent receiver", e);
        }
      }
    };
    IntentFilter intentFilter =
      new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    try {
      // From API 33 a receiver must state whether it is exported. SEND_PERMISSION limits the
      // broadcasts it accepts to senders holding that permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerReceiver(
          smsReceiver, intentFilter,
          SmsRetriever.SEND_PERMISSION, null,
          Context.RECEIVER_EXPORTED);
      } else {
        activity.registerReceiver(
          smsReceiver, intentFilter,
          SmsRetriever.SEND_PERMISSION, null);
      }
      receiverRegistered = true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to register SMS consent receiver", e);
      // Resetting both fields lets a later startListening try to register again.
      smsReceiver = null;
      receiverRegistered = false;
    }
  }

  private void unregisterReceiver() {
    if (!receiverRegistered || smsReceiver == null) {
      return;
    }
    try {
      activity.unregisterReceiver(smsReceiver);
    } catch (Exception e) {
      Log.w(TAG, "Error unregistering SMS consent receiver", e);
    }
    // Cleared even if unregistering threw, so the next start registers a new receiver.
    smsReceiver = null;
    receiverRegistered = false;
  }

  @SuppressWarnings("deprecation")
  private static <T> T extrasParcelable(
    Bundle extras, String key, Class<T> clazz
  ) {
    // Older releases use the untyped lookup. A value of the wrong type then yields null instead of
    // a ClassCastException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return extras.getParcelable(key, clazz);
    }
    Object value = extras.getParcelable(key);
    return clazz.isInstance(value) ? clazz.cast(value) : null;
  }

  /**
   * A "#" tag wins over a bare six-digit run: "Ref 987654, code #1234" gives "1234", and "# 5678"
   * gives "5678". The tag takes at most eight digits, so "#123456789" gives "12345678". Text such
   * as "12345" yields null.
   */
  static String extractOtp(String message) {
    if (message == null || message.isEmpty()) {
      return null;
    }
    Matcher hash = CODE_HASH.matcher(message);
    if (hash.find()) {
      return hash.group(1);
    }
    Matcher digits = CODE_DIGITS.matcher(message);
    if (digits.find()) {
      return digits.group(1);
    }
    return null;
  }

  private void deliverCodeToWeb(String code) {
    if (bridge == null) {
      return;
    }
    WebView webView = bridge.getWebView();
    if (webView == null) {
      return;
    }
    // Stripping everything but digits keeps the value from breaking out of the quoted JavaScript
    // string literal it is placed in.
    String safe = code.replaceAll("[^0-9]", "");
    if (safe.isEmpty()) {
      return;
    }
    // The code is also kept in window.__pendingAndroidOtp so the page can read it if its handler
    // is not defined yet. Errors thrown by the handler go to the browser console.
    final String js =
      "(function(code){try{window.__pendingAndroidOtp=code;"
        + "if(typeof window.onAndroidOtpReceived==='function'){"
        + "window.onAndroidOtpReceived(code);}}"
        + "catch(e){console.error('onAndroidOtpReceived',e);}})('"
        + safe + "')";
    // evaluateJavascript must run on the WebView's UI thread, so the call is posted there.
    webView.post(() -> {
      try {
        webView.evaluateJavascript(js, null);
      } catch (Exception e) {
        Log.e(TAG, "Error delivering OTP to WebView", e);
      }
    });
  }
}
