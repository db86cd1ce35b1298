/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of the Firebase Cloud Messaging SDK
 * (com.google.firebase:firebase-messaging). Only the members the app reads: getNotification() with
 * getTitle(), getBody(), getImageUrl(), and getData(). The SDK builds messages from what its servers
 * send; here the public constructors let whoever delivers a push build one: a notification part
 * (null for a data-only message) and the data map, e.g. {"action": "mozzo://..."}.
 */
package com.google.firebase.messaging;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(@Nullable Notification notification, @NonNull Map<String, String> data) {
        this.notification = notification;
        this.data = data;
    }

    @Nullable
    public Notification getNotification() {
        return notification;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final Uri imageUrl;

        /**
         * @param imageUrl the image's URL as text, or null for a notification without image
         */
        public Notification(@Nullable String title, @Nullable String body, @Nullable String imageUrl) {
            this.title = title;
            this.body = body;
            this.imageUrl = (imageUrl == null) ? null : Uri.parse(imageUrl);
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }

        @Nullable
        public Uri getImageUrl() {
            return imageUrl;
        }
    }
}
