/*
 * Builds a named analytics event whose string parameters collect in an Android Bundle. That Bundle
 * can be read as it is or copied into a new HashMap. The only way to create an instance is
 * newInstance, which sets the name and an empty Bundle, and addParameter returns the same object
 * so calls can be chained.
 */
package com.melvarex.model;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AnalyticTag {

    private String tagName;
    private Bundle params;

    public static AnalyticTag newInstance(String tagName) {
        AnalyticTag tagObject = new AnalyticTag();
        tagObject.tagName = tagName;
        tagObject.params = new Bundle();
        return tagObject;
    }

    private AnalyticTag() {
    }

    /**
     * Putting a parameter name that is already present replaces its earlier value.
     */
    public AnalyticTag addParameter(String paramName, String paramValue) {
        params.putString(paramName, paramValue);
        return this;
    }

    public String getTagName() {
        return tagName;
    }

    public Bundle getTagParametersBundle() {
        return params;
    }

    public Map<String, String> getTagParametersMap() {
        return convertResourceBundleToMap(params);
    }

    /**
     * Builds a new map on every call, so changes to the returned map never reach the Bundle.
     */
    private Map<String, String> convertResourceBundleToMap(Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }
}
