/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics of the Firebase Analytics SDK
 * (com.google.firebase:firebase-analytics), which would send to Google's servers. Only the members
 * the app calls: getInstance(Context), logEvent(String, Bundle), setUserProperty(String, String).
 * Nothing is sent anywhere: each event and user property is written to the Android log under the
 * tag "FirebaseAnalytics", so a run shows what the app reported.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + describe(params));
    }

    public void setUserProperty(@NonNull String name, @Nullable String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    /**
     * The bundle's entries sorted by key, e.g. {page=3, title=Home}; {} for none.
     */
    @SuppressWarnings("deprecation")
    private static String describe(@Nullable Bundle params) {
        Map<String, Object> entries = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                entries.put(key, params.get(key));
            }
        }
        return entries.toString();
    }
}
