/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK
 * (com.flurry.android:analytics), which would send to Flurry's servers. Only the members the app
 * calls: Builder (withCaptureUncaughtExceptions, withLogEnabled, build(Context, String)),
 * logEvent(String), logEvent(String, Map) and onError(String, String, Throwable).
 * Nothing is sent anywhere: each event and error is written to the Android log under the tag
 * "FlurryAgent", so a run shows what the app reported.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean isUncaughtExceptionHandlerInstalled;

    private FlurryAgent() {
    }

    public static void logEvent(@NonNull String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(@NonNull String eventId, @NonNull Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + new TreeMap<>(parameters));
    }

    public static void onError(@NonNull String errorId, @NonNull String message, @NonNull Throwable exception) {
        Log.e(TAG, "onError " + errorId + ": " + message, exception);
    }

    public static class Builder {

        private boolean captureUncaughtExceptions;

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        /**
         * Turns the SDK's own diagnostic logging on or off; the stand-in has none, and the events
         * it records are written whatever this says.
         */
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(@NonNull Context context, @NonNull String apiKey) {
            Log.i(TAG, "init " + apiKey);
            if (captureUncaughtExceptions) {
                installUncaughtExceptionHandler();
            }
        }
    }

    /**
     * Records a crash as an error, then hands it on to the handler that was there before. Installed
     * once per process, however many times build is called.
     */
    private static synchronized void installUncaughtExceptionHandler() {
        if (isUncaughtExceptionHandlerInstalled) {
            return;
        }
        isUncaughtExceptionHandlerInstalled = true;

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            onError("uncaught", String.valueOf(throwable.getMessage()), throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
