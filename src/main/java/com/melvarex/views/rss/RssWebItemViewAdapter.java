package com.melvarex.views.rss;

/**
 * Row data for a web (non-audio) feed item, the sibling of RssAudioItemView.RssAudioItemViewAdapter.
 */
public class RssWebItemViewAdapter extends RssFeedItemViewAdapter {

    public String description;
    public String accessibilityDescription;
}
