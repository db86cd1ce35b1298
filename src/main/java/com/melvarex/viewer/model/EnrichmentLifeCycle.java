/*
 * Holds when and how an enrichment appears and disappears: two delays plus an entry animation and
 * an exit animation, filled from JSON by fillObjectFromJSON. Keys are read in a fixed order. A
 * JSONException at one key is printed, and all later keys are skipped. Only code in this package
 * can create an instance, which Enrichment does as a final member.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentLifeCycle {

    public static final int ANIMATION_DURATION = 1000;

    public enum EntryAnimationType {
        FROM_LEFT,
        FROM_TOP,
        FROM_RIGHT,
        FROM_BOTTOM,
        FADE_IN
    }

    public enum ExitAnimationType {
        TO_LEFT,
        TO_TOP,
        TO_RIGHT,
        TO_BOTTOM,
        FADE_OUT
    }

    /**
     * Null when DisplayAnimation is absent; an unrecognised name gives FADE_IN.
     */
    public EntryAnimationType onShowEnrichmentAnimation;
    /**
     * Null when HideAnimation is absent; an unrecognised name gives FADE_OUT.
     */
    public ExitAnimationType onHideEnrichmentAnimation;

    /**
     * Both delays start at -1 and change only when their key is present; for example,
     * AddAfterDelay 2 sets 2 while deactivationDelay keeps -1.
     */
    public int activationDelay = Enrichment.DEFAULT_TIME_INTERVAL;
    public int deactivationDelay = Enrichment.DEFAULT_TIME_INTERVAL;

    EnrichmentLifeCycle() {
        // No Arg constructor used to block instantiation extern of the package
    }

    public void fillObjectFromJSON(final JSONObject jsonData) {
        try {
            if (jsonData.has("AddAfterDelay")) {
                // getInt throws for a value that cannot be read as a number, which also leaves the
                // animations and RemoveAfterDelay unread.
                activationDelay = jsonData.getInt("AddAfterDelay");
            }
            if (jsonData.has("DisplayAnimation")) {
                onShowEnrichmentAnimation = getEntryAnimationTypeFromJson(jsonData.getString("DisplayAnimation"));
            }
            if (jsonData.has("HideAnimation")) {
                onHideEnrichmentAnimation = getExitAnimationTypeFromJson(jsonData.getString("HideAnimation"));
            }
            if (jsonData.has("RemoveAfterDelay")) {
                deactivationDelay = jsonData.getInt("RemoveAfterDelay");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names must match exactly, including case, so "fromleft" falls through to FADE_IN.
     */
    private EntryAnimationType getEntryAnimationTypeFromJson(final String entryAnimationTypeJsonString) {
        if (TextUtils.equals(entryAnimationTypeJsonString, "FromLeft")) {
            return EntryAnimationType.FROM_LEFT;
        }
        if (TextUtils.equals(entryAnimationTypeJsonString, "FromTop")) {
            return EntryAnimationType.FROM_TOP;
        }
        if (TextUtils.equals(entryAnimationTypeJsonString, "FromRight")) {
            return EntryAnimationType.FROM_RIGHT;
        }
        if (TextUtils.equals(entryAnimationTypeJsonString, "FromBottom")) {
            return EntryAnimationType.FROM_BOTTOM;
        }
        return EntryAnimationType.FADE_IN;
    }

    private ExitAnimationType getExitAnimationTypeFromJson(final String exitAnimationTypeJsonString) {
        if (TextUtils.equals(exitAnimationTypeJsonString, "ToLeft")) {
            return ExitAnimationType.TO_LEFT;
        }
        if (TextUtils.equals(exitAnimationTypeJsonString, "ToTop")) {
            return ExitAnimationType.TO_TOP;
        }
        if (TextUtils.equals(exitAnimationTypeJsonString, "ToRight")) {
            return ExitAnimationType.TO_RIGHT;
        }
        if (TextUtils.equals(exitAnimationTypeJsonString, "ToBottom")) {
            return ExitAnimationType.TO_BOTTOM;
        }
        return ExitAnimationType.FADE_OUT;
    }
}
