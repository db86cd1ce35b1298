/*
 * Pairs a base URL with the protection algorithm named for it. The name is turned into a
 * ProtectionAlgoType once, at construction, so an unknown or null name yields NONE.
 */
package com.melvarex.model;

/**
 * Represents a base URL together with its protection algorithm
 */
public class ProtectedUrl {

    private final String baseURL;

    private final ProtectionAlgoType protectionAlgorithm;

    public ProtectedUrl(String baseURL, String protectionAlgorithmName) {
        this.baseURL = baseURL;
        this.protectionAlgorithm = ProtectionAlgoType.parseName(protectionAlgorithmName);
    }

    public String getBaseURL() {
        return baseURL;
    }

    public ProtectionAlgoType getProtectionAlgorithm() {
        return protectionAlgorithm;
    }

}
