package com.melvarex.viewer.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects that are passed around as JSON. fillObjectFromJSON reads back what parseToJSON wrote.
 */
public interface JSONParcelable {

    void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

    JSONObject parseToJSON();
}
