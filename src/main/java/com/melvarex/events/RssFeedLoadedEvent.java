package com.melvarex.events;

/**
 * Posted after a load of the feed named by the tag (its URL). dataLoaded is set when the cached
 * copy filled the list, dataUpdated when the server sent a changed feed; both are false when
 * nothing changed or the request failed.
 */
public class RssFeedLoadedEvent {

	private final String tag;
	private final boolean dataLoaded;
	private final boolean dataUpdated;

	public RssFeedLoadedEvent(String tag, boolean dataLoaded, boolean dataUpdated) {
		this.tag = tag;
		this.dataLoaded = dataLoaded;
		this.dataUpdated = dataUpdated;
	}

	public String getTag() {
		return tag;
	}

	public boolean areDataLoaded() {
		return dataLoaded;
	}

	public boolean areDataUpdated() {
		return dataUpdated;
	}
}
