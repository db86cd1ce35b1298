package com.melvarex.fcframework.model;

import android.text.TextUtils;

/**
 * Enumeration for the ad type
 */
public enum FCAdType {
    BANNER,
    INTERSTITIAL;

    /**
     * Returns an FCAdType object from an ad type as String
     *
     * @param adTypeStr Type of the ad
     * @return correct FCAdType object
     */
    public static FCAdType fromString(String adTypeStr) {
        // Exact, case-sensitive match; null or e.g. "Interstitial" falls back to BANNER.
        if (TextUtils.equals(adTypeStr, "interstitial")) {
            return FCAdType.INTERSTITIAL;
        } else {
            return FCAdType.BANNER;
        }
    }
}
