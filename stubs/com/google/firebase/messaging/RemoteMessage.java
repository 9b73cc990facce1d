package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's push message (RemoteMessage): its key/value data, built with
 * RemoteMessage.Builder. A message that carries the notification keys ("gcm.notification.title",
 * ".body", ".android_channel_id") also has a notification part.
 */
public final class RemoteMessage {

    static final String KEY_TITLE = "gcm.notification.title";
    static final String KEY_BODY = "gcm.notification.body";
    static final String KEY_CHANNEL = "gcm.notification.android_channel_id";

    private final String to;
    private final Map<String, String> data;

    private RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = data;
    }

    public Map<String, String> getData() {
        // Here the data still holds the gcm.notification keys; the SDK's getData leaves out such
        // reserved keys.
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public b_2 getNotification() {
        if (!data.containsKey(KEY_TITLE) && !data.containsKey(KEY_BODY)) return null;
        return new b_2(data.get(KEY_TITLE), data.get(KEY_BODY), data.get(KEY_CHANNEL));
    }

    /** The notification part of a message. */
    public static final class b_2 {

        private final String title;
        private final String body;
        private final String channelId;

        b_2(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        /** The body text. */
        public String a() {
            return body;
        }

        /** The notification channel id. */
        public String b() {
            return channelId;
        }

        /** The title. */
        public String d() {
            return title;
        }
    }

    /** Builder of a message to the given recipient. */
    public static class Builder {

        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, new HashMap<>(data));
        }
    }
}
