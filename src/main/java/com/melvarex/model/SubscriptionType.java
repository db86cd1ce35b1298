/*
 * Parses a subscription type: only the exact text "STORE" gives STORE, and anything else, null
 * included, defaults to EDITOR.
 */
package com.melvarex.model;

import android.text.TextUtils;

/**
 * Represents available subscription types
 */
public enum SubscriptionType {
    EDITOR,
    STORE;

    public static SubscriptionType fromString(String subscriptionType) {
        if (TextUtils.equals(subscriptionType, "STORE")) return STORE;

        // default value
        return EDITOR;
    }
}
