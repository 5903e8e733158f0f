/*
 * Tests Firebase push handling under Robolectric. It checks that a data message is posted as a
 * notification and passed to the page as JSON, that a permission request creates the notification
 * channel, and that the token reaches the page once fetching succeeds. The FirebaseMessaging
 * singleton is mocked statically so its tasks complete at once with fixed results. After each call
 * the main looper is drained before the scripts recorded by AppLauncher are read.
 */
package com.velbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push registration and push receipt. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final MainActivity activity = AppLauncher.launch().get();
  private final MainActivity.WebAppInterface android = AppLauncher.android(activity);
  /**
   * The shadow records every posted notification, so tests can count and inspect them.
   */
  private final ShadowNotificationManager notifications = shadowOf(
    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

  @Test
  public void dataMessageIsNotifiedAndHandedToThePage() {
    // setupService creates the service through its lifecycle, so onMessageReceived runs with a
    // working context.
    MainActivity.VelbenixFirebaseMessagingService service =
      Robolectric.setupService(MainActivity.VelbenixFirebaseMessagingService.class);

    service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
      .addData("title", "سفارش ارسال شد").addData("body", "Order 12 is on its way").build());
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, notifications.size());
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals("velbenix_notification_channel", notification.getChannelId());
    assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    assertEquals("سفارش ارسال شد", shadowOf(notification).getContentTitle().toString());
    assertEquals("Order 12 is on its way", shadowOf(notification).getContentText().toString());
    String scripts = AppLauncher.scriptText();
    // The whole payload reaches the page as a JSON object under a "data" key.
    assertTrue(scripts.contains("window.onNotificationReceived({\"data\":{"));
    assertTrue(scripts.contains("\"body\":\"Order 12 is on its way\""));

    service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
      .addData("body", "no title").build());
    service.onNewToken("abc");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, notifications.size());
    // onNewToken's callback is the last script recorded, carrying the token in quotes.
    assertTrue(AppLauncher.scripts().get(AppLauncher.scripts().size() - 1)
      .contains("window.onTokenReceived('abc')"));
  }

  @Test
  public void permissionRequestCreatesTheChannel() {
    android.requestNotificationPermission();

    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
      shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertNotNull(activity.getSystemService(NotificationManager.class)
      .getNotificationChannel("velbenix_notification_channel"));
  }

  @Test
  public void tokenIsHandedToThePageAfterTheTopicSubscription() {
    FirebaseMessaging messaging = mock(FirebaseMessaging.class);
    try (MockedStatic<FirebaseMessaging> firebase = mockStatic(FirebaseMessaging.class)) {
      firebase.when(FirebaseMessaging::getInstance).thenReturn(messaging);
      // Subscribing to "all" succeeds at once, while the first token fetch fails.
      when(messaging.subscribeToTopic("all")).thenReturn(Tasks.forResult(null));
      when(messaging.getToken()).thenReturn(Tasks.forException(new Exception("offline")));

      android.getFCMToken();
      shadowOf(Looper.getMainLooper()).idle();
      // A failed token fetch hands nothing to the page.
      assertFalse(AppLauncher.scriptText().contains("sendFCMToken('"));

      // The mock is stubbed again, so the next fetch succeeds with token-1.
      when(messaging.getToken()).thenReturn(Tasks.forResult("token-1"));
      android.getFCMToken();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(AppLauncher.scriptText()
        .contains("window.sendFCMToken('token-1')"));

      // The recorded scripts are cleared, so the next check sees only what
      // registerForPushNotifications produced.
      AppLauncher.scripts().clear();
      android.registerForPushNotifications();
      shadowOf(Looper.getMainLooper()).idle();
      // Registration subscribes to "all" and also delivers the current token to the page.
      verify(messaging).subscribeToTopic("all");
      assertTrue(AppLauncher.scriptText()
        .contains("window.sendFCMToken('token-1')"));
    }
  }
}
