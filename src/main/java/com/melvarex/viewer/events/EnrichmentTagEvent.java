package com.melvarex.viewer.events;

/**
 * Immutable pair of an enrichment's type and name. Both values are stored as given, so either may
 * be null.
 */
public class EnrichmentTagEvent {

    private final String enrichmentType;
    private final String enrichmentName;

    public EnrichmentTagEvent(final String enrichmentType, final String enrichmentName) {
        this.enrichmentType = enrichmentType;
        this.enrichmentName = enrichmentName;
    }

    /**
     * Getter for the name of the enrichment display
     * @return
     */
    public String getEnrichmentName() {
        return enrichmentName;
    }

    /**
     * Getter for the type of the enrichment display
     * @return
     */
    public String getEnrichmentType() {
        return enrichmentType;
    }
}
