package com.melvarex.events;

import com.melvarex.fcframework.model.FCAdType;

/**
 * Posted when an ad has been loaded and is ready to be shown; carries its type and its campaign
 * name.
 */
public class DisplayInterstitialEvent {

	private final FCAdType fcAdType;
	private final String adName;

	public DisplayInterstitialEvent(FCAdType fcAdType, String adName) {
		this.fcAdType = fcAdType;
		this.adName = adName;
	}

	public FCAdType getFcAdType() {
		return fcAdType;
	}

	public String getAdName() {
		return adName;
	}
}
