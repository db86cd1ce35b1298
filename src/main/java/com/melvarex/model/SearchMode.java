/*
 * Maps a search mode setting to an enum value: exactly "web" gives WEB, exactly "none" gives NONE,
 * and anything else, null included, gives READER_ONLY.
 */
package com.melvarex.model;

import android.text.TextUtils;

/**
 * Represents available search mode
 */
public enum SearchMode {
    NONE, WEB, READER_ONLY;

    public static SearchMode fromString(String searchMode) {
        if (TextUtils.equals(searchMode, "web")) return WEB;

        if (TextUtils.equals(searchMode, "none")) return NONE;

        // default value
        return READER_ONLY;
    }
}
