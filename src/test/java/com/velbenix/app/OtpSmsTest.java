/*
 * Tests the SMS one-time-code path under Robolectric, from the retriever broadcast through the
 * consent screen to the page. A test starts or stops the listener through the page bridge, fakes
 * the retriever broadcast, answers the consent activity with a message, and reads the code from
 * the last script handed to the page. Each helper drains the main looper after acting, so posted
 * work has run before any assertion.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The SMS one-time code, from the broadcast through consent to the page. */
@RunWith(RobolectricTestRunner.class)
public class OtpSmsTest {
  /**
   * JUnit builds a new instance for each test method, so every test gets its own freshly launched
   * activity.
   */
  private final MainActivity activity = AppLauncher.launch().get();
  private final MainActivity.WebAppInterface android = AppLauncher.android(activity);

  @Test
  public void consentedMessageGivesTheCodeToThePageAndListensAgain() {
    android.startOtpSmsListener();

    assertEquals("482913", consentAndReply("Your code: 482913"));
    // This second reply only gets a consent request if the listener registered again after
    // delivering the first code. Otherwise consentAndReply fails while reading the request.
    assertEquals("1234", consentAndReply("#1234 ref 987654"));
  }

  @Test
  public void timeoutOrStoppedListenerStartsNothing() {
    android.startOtpSmsListener();
    broadcast(CommonStatusCodes.TIMEOUT);
    // A timeout status must not open the consent screen.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    android.stopOtpSmsListener();
    // After stopOtpSmsListener, even a successful broadcast opens nothing.
    broadcast(CommonStatusCodes.SUCCESS);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void extractOtpPrefersATagAndTakesOnlyALoneSixDigitRun() {
    // The tagged "#1234" wins over the six-digit 987654 earlier in the same text.
    assertEquals("1234", OtpSmsConsentHelper.extractOtp("Ref 987654, code #1234"));
    assertEquals("482913", OtpSmsConsentHelper.extractOtp("Code: 482913."));
    // 1234567 has seven digits, so it is not a lone six-digit run and yields no code.
    assertNull(OtpSmsConsentHelper.extractOtp("Order 1234567 shipped"));
    assertNull(OtpSmsConsentHelper.extractOtp("no code here"));
  }

  private String consentAndReply(String message) {
    broadcast(CommonStatusCodes.SUCCESS);
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    // The request code must match the helper's constant, so the returned result goes back to the
    // helper.
    assertEquals(OtpSmsConsentHelper.SMS_CONSENT_REQUEST, consent.requestCode);

    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
      new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
    // The code reaches the page through posted work, so the looper is drained before reading the
    // scripts.
    shadowOf(Looper.getMainLooper()).idle();
    String delivered = AppLauncher.scripts().get(AppLauncher.scripts().size() - 1);
    assertTrue(delivered.contains("window.onAndroidOtpReceived(code)"));
    // For a script ending in "('482913')", the pattern captures 482913. (?s) lets .* run across
    // line breaks. A script that ends any other way comes back unchanged and fails the caller's
    // assertEquals.
    return delivered.replaceAll("(?s).*\\('(\\d+)'\\)$", "$1");
  }

  /** Sent as Play services sends it, holding the retriever's send permission. */
  private void broadcast(int status) {
    shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
    activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
      .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("org.example.SMS_CONSENT")));
    // Delivers the broadcast before the caller checks for a started activity.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
