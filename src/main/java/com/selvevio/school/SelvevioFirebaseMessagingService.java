/*
 * Handles Firebase Cloud Messaging callbacks: channel setup when the service is created, token
 * refresh and incoming messages. A refreshed token goes to the backend through
 * NotificationSyncManager, and both topic subscriptions are requested again. An incoming message
 * becomes a title, body, deep link and id, with notification-payload text overriding data-payload
 * text. The message is then shown once per message id, and NotificationSyncManager checks and
 * records which ids were shown.
 */
package com.selvevio.school;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SelvevioFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "SelvevioFCM";

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, so it happens before this service instance handles any token or
        // message callback.
        NotificationSyncManager.initChannels(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM Device Token refreshed: " + token);
        
        // Register the refreshed token with the backend
        NotificationSyncManager.registerDeviceTokenWithSupabase(getApplicationContext(), token);
        
        // Ensure topics subscriptions are active upon new token initialization
        try {
            // subscribeToTopic returns a Task that is not awaited here. The catch therefore only
            // sees exceptions thrown while the request is being started.
            FirebaseMessaging.getInstance().subscribeToTopic("all_students");
            FirebaseMessaging.getInstance().subscribeToTopic("broadcast");
        } catch (Exception e) {
            Log.w(TAG, "Failed to subscribe to topics on new token: " + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "FCM Message received from: " + remoteMessage.getFrom());

        try {
            // This is the default title, used when neither payload supplies a non-blank one. Body
            // and deep link default to empty strings.
            String title = "أكاديمية المثال";
            String body = "";
            String deepLink = "";
            String messageId = remoteMessage.getMessageId();

            // 1. Process Data payload (supports custom structures)
            if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
                // A blank data title is ignored, but body and message are accepted even when
                // empty. body takes priority over message, and deep_link over deepLink.
                if (remoteMessage.getData().containsKey("title") && remoteMessage.getData().get("title") != null && !remoteMessage.getData().get("title").trim().isEmpty()) {
                    title = remoteMessage.getData().get("title");
                }
                if (remoteMessage.getData().containsKey("body") && remoteMessage.getData().get("body") != null) {
                    body = remoteMessage.getData().get("body");
                } else if (remoteMessage.getData().containsKey("message") && remoteMessage.getData().get("message") != null) {
                    body = remoteMessage.getData().get("message");
                }
                
                if (remoteMessage.getData().containsKey("deep_link") && remoteMessage.getData().get("deep_link") != null) {
                    deepLink = remoteMessage.getData().get("deep_link");
                } else if (remoteMessage.getData().containsKey("deepLink") && remoteMessage.getData().get("deepLink") != null) {
                    deepLink = remoteMessage.getData().get("deepLink");
                }

                // A data-payload id replaces the FCM message id, so the sender decides which
                // messages count as duplicates.
                if (remoteMessage.getData().containsKey("id") && remoteMessage.getData().get("id") != null) {
                    messageId = remoteMessage.getData().get("id");
                }
            }

            // 2. Process Notification payload (if included explicitly in the FCM message)
            if (remoteMessage.getNotification() != null) {
                if (remoteMessage.getNotification().getTitle() != null && !remoteMessage.getNotification().getTitle().trim().isEmpty()) {
                    title = remoteMessage.getNotification().getTitle();
                }
                if (remoteMessage.getNotification().getBody() != null && !remoteMessage.getNotification().getBody().trim().isEmpty()) {
                    body = remoteMessage.getNotification().getBody();
                }
            }

            // Derive the notification id from the message id when available
            int notificationId = (int) (System.currentTimeMillis() % 100000);
            // Without any id, the notification id is the current time modulo 100000; for example,
            // 1700000012345 gives 12345. With an id, it is the absolute hash code, so the same id
            // always maps to the same notification id.
            if (messageId != null) {
                notificationId = Math.abs(messageId.hashCode());
            }

            // Skip messages that were already shown
            if (messageId != null && NotificationSyncManager.isNotificationAlreadyShown(this, messageId)) {
                Log.d(TAG, "FCM Notification already shown previously: " + messageId);
                return;
            }

            // Show the notification
            NotificationSyncManager.showNotification(this, title, body, deepLink, notificationId);

            // Remember it as shown
            if (messageId != null) {
                // The id is marked only after showNotification returns, so if showing throws, the
                // id stays unmarked. A message with no id is never checked or recorded, so every
                // delivery of it is shown.
                NotificationSyncManager.markNotificationAsShown(this, messageId);
            }
        } catch (Exception e) {
            // Any failure while reading the payload or showing the notification is logged, and the
            // callback then returns normally.
            Log.e(TAG, "Error handling FCM payload", e);
        }
    }
}
