package com.melvarex.fcframework.model;

/**
 * Interstitial click listener.
 */
public interface FCInterstitialListener {

	/**
	 * The user clicked on the interstitial, which opened its redirection URL.
	 */
	void onAdClicked();
}
