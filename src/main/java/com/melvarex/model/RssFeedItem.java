/*
 * Plain holder for one RSS item's display data, identified by an id fixed at construction. Two
 * items are equal when they are of the same class with matching ids, and two null ids count as
 * equal. The nested enums turn text values into item types and access permissions, each with a
 * fallback for unknown text.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a simple model class to hold Rss feed item datas
 */
public class RssFeedItem {

    private final String rssItemId;

    /**
     * Created empty; callers fill it through the list that getTagsList returns.
     */
    private final List<String> tagsList;

    public FeedItemType rssFeedItemType;

    public String title;

    public String subtitle;

    public long publishedOn;

    public String description;

    public String articleLink;

    public String articlePaidLink;

    public String articleFreeLink;

    public String mediaUrl;

    public String imageLink;

    public String author;

    public String authorDescription;

    public String commentsURL;

    public int commentsCount;

    public AccessPermission accessPermission;

    public long duration;

    public RssFeedItem(String rssItemId) {
        this.rssItemId = rssItemId;
        tagsList = new ArrayList<>();
    }

    public String getRssItemId() {
        return rssItemId;
    }

    public List<String> getTagsList() {
        return tagsList;
    }

    @Override
    public boolean equals(Object rssFeedObject) {
        return rssFeedObject != null && this.getClass() == rssFeedObject.getClass() && TextUtils.equals(((RssFeedItem) rssFeedObject).rssItemId, this.rssItemId);
    }

    public enum FeedItemType {

        WEB, VIDEO, AUDIO, IMAGE;

        /**
         * Only the exact lowercase "video", "audio" or "image" selects those types; null or any
         * other text gives WEB.
         */
        public static FeedItemType fromString(String feedItemType) {
            if (TextUtils.equals(feedItemType, "video")) return VIDEO;

            if (TextUtils.equals(feedItemType, "audio")) return AUDIO;

            if (TextUtils.equals(feedItemType, "image")) return IMAGE;

            return WEB;

        }
    }

    public enum AccessPermission {

        FREE, STORE_SUBSCRIBERS, EDITOR_SUBSCRIBERS, ALL_SUBSCRIBERS;

        /**
         * Case-sensitive match on the three subscriber names. Null or anything else, "free"
         * included, maps to FREE.
         */
        public static AccessPermission fromString(String accessPermission) {
            if (TextUtils.equals(accessPermission, "allSubscribers")) return ALL_SUBSCRIBERS;

            if (TextUtils.equals(accessPermission, "storeSubscribers")) return STORE_SUBSCRIBERS;

            if (TextUtils.equals(accessPermission, "editorSubscribers")) return EDITOR_SUBSCRIBERS;

            return FREE;
        }

    }
}
