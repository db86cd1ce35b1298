/*
 * Maps a placement string: exact "left" or "right" give LEFT or RIGHT, and anything else,
 * including null or a different case, gives NONE.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum CoverBandPlacement {
    LEFT,
    RIGHT,
    NONE;

    public static CoverBandPlacement fromString(String placementName) {
        if (TextUtils.equals(placementName, "left")) {
            return LEFT;
        }

        if (TextUtils.equals(placementName, "right")) {
            return RIGHT;
        }

        return NONE;
    }
}
