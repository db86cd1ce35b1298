package com.melvarex.fcframework.model;

import android.text.TextUtils;

/**
 * Enumeration managing orientations available for the ad
 */
public enum AdOrientation {
	PORTRAIT_ONLY,
	LANDSCAPE_ONLY,
	ANY;
	
	/**
	 * Returns an AdOrientation object from an orientation String
	 * @param orientationStr Orientation String ("P" for PORTRAIT, "L" for LANDSCAPE, "PL" for ANY)
	 * @return correct AdOrientation object
	 */
	public static AdOrientation fromString(String orientationStr) {
		// Anything other than exactly "P" or "L" maps to ANY, including null, "PL" and lowercase.
		if(TextUtils.equals(orientationStr, "P")) {
			return AdOrientation.PORTRAIT_ONLY;
		} else if(TextUtils.equals(orientationStr, "L")) {
			return AdOrientation.LANDSCAPE_ONLY;
		} else {
			return AdOrientation.ANY;
		}
	}
	
	/**
	 * Transform an AdOrientation object to String
	 * @return correct orientation String
	 */
	@Override
	public String toString() {
		// Produces the codes fromString reads, so fromString(o.toString()) returns o for all three
		// values.
		if(this == AdOrientation.PORTRAIT_ONLY) {
			return "P";
		} else if(this == AdOrientation.LANDSCAPE_ONLY) {
			return "L";
		} else {
			return "PL";
		}
	}
}
