package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrichments of one document page, in the order of the JSON file.
 */
public class DocumentPage {

    private final List<Enrichment> enrichmentList = new ArrayList<>();

    public void addAnEnrichmentToList(Enrichment enrichment) {
        enrichmentList.add(enrichment);
    }

    public List<Enrichment> getEnrichmentList() {
        return enrichmentList;
    }
}
