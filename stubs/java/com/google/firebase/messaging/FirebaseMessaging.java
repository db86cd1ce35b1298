/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase Cloud Messaging SDK
 * (com.google.firebase:firebase-messaging), which would reach Google's servers. Only the members the
 * app calls: getInstance(), getToken(), deleteToken().
 *
 * The token is made once per install (a random id) and kept in this stand-in's own SharedPreferences
 * file of the app, so the app registers the same token with the kiosk server on every start, as it
 * would a real one; deleteToken() forgets it and the next getToken() makes a new one. The returned
 * Tasks are the real ones of com.google.android.gms:play-services-tasks, already complete, so a
 * listener added without an executor runs on the main thread.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES_NAME = "firebase_messaging_stand_in";
    private static final String TOKEN_KEY = "token";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    @NonNull
    public Task<String> getToken() {
        return Tasks.forResult(getOrCreateToken());
    }

    @NonNull
    public Task<Void> deleteToken() {
        synchronized (this) {
            getPreferences().edit().remove(TOKEN_KEY).commit();
        }
        return Tasks.forResult(null);
    }

    private synchronized String getOrCreateToken() {
        SharedPreferences preferences = getPreferences();
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    private static SharedPreferences getPreferences() {
        // The app's Application is the only Context this entry point can reach.
        return GenericMagDataHolder.getSharedInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
