/*
 * Holds the content of one feed cell, with the fields every item type shares, for subclasses such
 * as the audio item to extend.
 */
package com.melvarex.views.rss;

import android.text.TextUtils;

import com.melvarex.model.RssFeedItem;

public abstract class RssFeedItemViewAdapter {

    public String imageUrl;
    public String title;
    public String author;
    public String authorDescription;
    public String comments;
    public String time;

    public RssFeedItem.FeedItemType feedItemType;
    public String tag;

    public boolean areCommentsClickable;
    public boolean isLockVisible;

    @Override
    public boolean equals(Object obj) {

        //Check for null and compare run-time types
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        RssFeedItemViewAdapter other = (RssFeedItemViewAdapter) obj;
        // Equality uses only the run-time class and the title, so two items of the same subclass
        // with equal or both-null titles are equal whatever else differs.
        return TextUtils.equals(other.title, title);
    }

}
