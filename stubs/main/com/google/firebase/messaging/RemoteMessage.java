/*
 * Stand-in for FCM's message, made from a Bundle: "from", "message_id", "notification_title" and
 * "notification_body" are read as such, every other string entry is the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && !key.equals("message_id") && !key.startsWith("notification_")
                    && bundle.get(key) instanceof String) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    /**
     * FCM's own class takes notification fields from gcm.notification.-prefixed bundle keys; this
     * stub reads notification_title and notification_body instead.
     */
    public Notification getNotification() {
        if (!bundle.containsKey("notification_title") && !bundle.containsKey("notification_body")) {
            return null;
        }
        return new Notification(bundle.getString("notification_title"), bundle.getString("notification_body"));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
