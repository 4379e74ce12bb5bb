// Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging (firebase-messaging),
// not built here: there is no server and so no token; deleteToken just completes.
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns nothing; the library's deleteToken returns a Task<Void>, and that class also has
     * getToken, which this one does not.
     */
    public void deleteToken() {
    }
}
