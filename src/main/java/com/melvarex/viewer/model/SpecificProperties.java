package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * Properties that depend on the enrichment type, read from its "SpecificProperties" object.
 */
public interface SpecificProperties {

    enum ScaleType {
        ASPECT_FIT,
        ASPECT_FILL
    }

    void fillObjectFromJSON(JSONObject jsonData);
}
