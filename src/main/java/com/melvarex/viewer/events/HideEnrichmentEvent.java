package com.melvarex.viewer.events;

/**
 * Asks the shown pages to hide their non-permanent enrichments.
 */
public class HideEnrichmentEvent {
}
