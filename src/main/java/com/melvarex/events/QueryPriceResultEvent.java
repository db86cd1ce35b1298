package com.melvarex.events;

/**
 * Posted when the store answered a price query; tells whether any price changed.
 */
public class QueryPriceResultEvent {

	private final boolean newDataAvailable;

	public QueryPriceResultEvent(boolean hasPriceInfoChanged) {
		this.newDataAvailable = hasPriceInfoChanged;
	}

	public boolean areNewDataAvailable() {
		return newDataAvailable;
	}
}
