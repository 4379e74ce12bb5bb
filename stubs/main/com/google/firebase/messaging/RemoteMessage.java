// Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging (firebase-messaging),
// not built here: a push message read from a Bundle ("title" and "body" make its notification).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The notification part, or null when the message carries neither a title nor a body. */
    public Notification getNotification() {
        // Reads bare "title" and "body" keys; the library builds its notification from the
        // payload's own notification fields, and also offers getData, which this class has no
        // counterpart for.
        if (!bundle.containsKey("title") && !bundle.containsKey("body")) return null;
        return new Notification(bundle.getString("title"), bundle.getString("body"));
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
