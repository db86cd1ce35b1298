package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

/**
 * Decides when the user is invited to rate the app. Readings of owned issues are counted in the
 * "system_prefs" preferences; a reading counts only when at least
 * AppParameters.READER_USAGE_MIN_TIME_INTERVAL ms have passed since the last counted one, and the
 * invitation is available once READER_USAGE_COUNT_THRESHOLD readings were counted, as long as the
 * popup is enabled and no feedback was sent yet.
 */
public class UserFeedbackManager extends ContextWrapper {

    private final SharedPreferences systemPrefs;

    public UserFeedbackManager(Context base) {
        super(base);
        systemPrefs = getSharedPreferences("system_prefs", MODE_PRIVATE);
    }

    public boolean isUserFeedbackAvailable() {
        if (!AppParameters.FEEDBACK_POPUP_ENABLED || systemPrefs.getBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, false)) {
            return false;
        }

        return systemPrefs.getInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0) >= AppParameters.READER_USAGE_COUNT_THRESHOLD;
    }

    /**
     * Once sent, the invitation is never offered again.
     */
    public void setUserFeedbackSent() {
        systemPrefs.edit().putBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, true).apply();
    }

    public void resetReadCount() {
        systemPrefs.edit().putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0).apply();
    }

    public void incrementReadCount() {
        final long now = System.currentTimeMillis();
        final long lastReadTimestamp = systemPrefs.getLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, 0);
        // Readings closer together than the minimum interval count as one usage.
        if (now - lastReadTimestamp < AppParameters.READER_USAGE_MIN_TIME_INTERVAL) {
            return;
        }

        final int readCount = systemPrefs.getInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0);
        systemPrefs.edit()
                .putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, readCount + 1)
                .putLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, now)
                .apply();
    }
}
