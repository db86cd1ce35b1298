/*
 * Abstract base for overview entries, holding the shared entryType, identifier and title fields.
 * Two entries are equal only when they have the same runtime class and the same identifier. An
 * entry with no entryType counts as nil.
 */
package com.melvarex.model;

import android.text.TextUtils;

/**
 * The generic overview entry class
 */
public abstract class OverviewEntry implements NullObject {
    public EntryType entryType;
    public String identifier;
    public String title;

    @Override
    public boolean equals(Object overviewEntryObject) {
        return getClass() == overviewEntryObject.getClass()
                && TextUtils.equals(((OverviewEntry) overviewEntryObject).identifier, this.identifier);
    }

    @Override
    public boolean isNil() {
        return entryType == null;
    }

    public enum EntryType {
        A_LA_UNE, RUBRIC_SHORTCUT, SUBSCRIPTION_HIGHLIGHT, RUBRIC_PREVIEW, HIGHLIGHT, BANNER, ASSOCIATED_APPLICATIONS, SAS_BANNER, RSS_FEED, WEB_LINKS, INFO, NONE
    }
}
