package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects that are stored and restored as JSON. fillObjectFromJSON reads back what parseToJSON
 * wrote, so a stored object can be rebuilt from its dump.
 */
public interface JSONParcelable {

    void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

    JSONObject parseToJSON();
}
