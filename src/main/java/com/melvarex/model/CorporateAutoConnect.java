/*
 * Maps a mode string to a constant: exact lowercase "enabled" and "disabled" give ENABLED and
 * DISABLED. Any other value, including null or "Enabled", gives USER_DEFINED.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum CorporateAutoConnect {
    ENABLED,
    DISABLED,
    USER_DEFINED;

    public static CorporateAutoConnect fromString(String modeName) {
        if (TextUtils.equals(modeName, "enabled")) {
            return ENABLED;
        }

        if (TextUtils.equals(modeName, "disabled")) {
            return DISABLED;
        }

        return USER_DEFINED;
    }
}
