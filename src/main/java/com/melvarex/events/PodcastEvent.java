package com.melvarex.events;

/**
 * A change in the state of the podcast player.
 */
public class PodcastEvent {

	private final PodcastState podcastState;

	public enum PodcastState {
		LOADING,
		STARTED,
		RUNNING,
		PAUSED,
		RESUMED,
		STOPPED,
	}

	public PodcastEvent(PodcastState podcastState) {
		this.podcastState = podcastState;
	}

	public PodcastState getPodcastState() {
		return podcastState;
	}
}
