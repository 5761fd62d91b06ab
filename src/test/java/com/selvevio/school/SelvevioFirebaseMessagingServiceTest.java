package com.selvevio.school;

import static com.selvevio.school.TestSupport.await;
import static com.selvevio.school.TestSupport.notifications;
import static com.selvevio.school.TestSupport.shown;
import static com.selvevio.school.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelvevioFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SupabaseStandIn supabase;
    private SelvevioFirebaseMessagingService service;

    @Before
    public void startService() throws Exception {
        supabase = TestSupport.supabaseFor(context);
        // setupService runs onCreate, and the first test expects the selvevio_alerts_v2 channel to
        // exist before any message arrives.
        service = Robolectric.setupService(SelvevioFirebaseMessagingService.class);
    }

    @After
    public void stopSupabase() {
        supabase.close();
    }

    /**
     * Arguments alternate key, value: message("title", "A") yields from plus title=A, while an odd
     * count throws ArrayIndexOutOfBoundsException at i + 1.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/all_students");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of returning null.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushIsShownOncePerMessageId() {
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("selvevio_alerts_v2"));
        RemoteMessage push = message("message_id", "m-1", "title", "Choir", "body", "Practice at 5", "deep_link", "/choir");
        service.onMessageReceived(push);
        assertEquals(1, notifications(context).size());
        Notification shown = notifications(context).get(0);
        assertEquals("Choir", title(shown));
        assertEquals("Practice at 5", text(shown));
        assertEquals("/choir", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("deep_link"));

        context.getSystemService(NotificationManager.class).cancelAll();
        // The same push with message_id m-1 is delivered again after the tray is cleared, and it
        // is expected to be dropped as already shown.
        service.onMessageReceived(push);
        assertEquals(0, notifications(context).size());
    }

    @Test
    public void notificationPayloadOverridesDataAndDataIdIsTheDedupKey() {
        // Data keys title, message and deepLink are mixed with notification keys. The expected
        // result is that the notification title wins, the blank notification body does not replace
        // the data "message", and the camelCase deepLink key is honoured.
        service.onMessageReceived(message("message_id", "m-2", "id", "alert-9", "title", "Data title",
                "message", "Data body", "deepLink", "/x", "notification_title", "Shown title", "notification_body", " "));
        Notification shown = notifications(context).get(0);
        assertEquals("Shown title", title(shown));
        assertEquals("Data body", text(shown));
        assertEquals("/x", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("deep_link"));
        // The data id alert-9, not the message id m-2, is expected to be the key recorded in the
        // store that NotificationSyncManager also reads.
        assertTrue(NotificationSyncManager.isNotificationAlreadyShown(context, "alert-9"));

        context.getSystemService(NotificationManager.class).cancelAll();
        // A new message id m-3 with the same data id is suppressed, so the data id takes
        // precedence over the message id for dedup.
        service.onMessageReceived(message("message_id", "m-3", "id", "alert-9", "title", "Again"));
        assertEquals(0, notifications(context).size());
        // With a blank notification title and no id of either kind, the message is still expected
        // to show, under the fixed fallback title checked below.
        service.onMessageReceived(message("notification_title", "  ", "notification_body", "No id"));
        assertNotNull(shown(context, "أكاديمية المثال"));
    }

    @Test
    public void newTokenIsRegisteredAndTopicsResubscribed() throws Exception {
        service.onNewToken("tok-new");
        assertEquals("tok-new", context.getSharedPreferences("selvevio_native_prefs", Context.MODE_PRIVATE)
                .getString("fcm_device_token", ""));
        // The row is polled for instead of checked at once, which allows the upload to finish on
        // another thread within await's ten seconds.
        await(() -> supabase.select("device_tokens", "token=eq.tok-new").length() == 1);
        // The FirebaseMessaging stub logs each subscribeToTopic call under this tag, so both
        // topics appearing in the log shows that both subscriptions were made.
        String log = ShadowLog.getLogsForTag("FirebaseMessaging").toString();
        assertTrue(log.contains("all_students") && log.contains("broadcast"));
    }
}
