/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase Cloud
 * Messaging SDK (com.google.firebase:firebase-messaging). Only the members the app's
 * PushMessagingService overrides: onMessageReceived and onNewToken, which do nothing here as in the
 * SDK. There is no push transport: a push is delivered by creating the service and calling its
 * onMessageReceived with a RemoteMessage, as the SDK would on a MESSAGING_EVENT.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service.
        return null;
    }
}
