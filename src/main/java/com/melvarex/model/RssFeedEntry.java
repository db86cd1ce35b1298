package com.melvarex.model;

/**
 * Represents an rss feed entry; its identifier is the feed URL
 */
public class RssFeedEntry extends OverviewEntry {

    public String feedURL;

}
