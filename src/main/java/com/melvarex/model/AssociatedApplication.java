/*
 * Holds one application entry (label, description, icon URL and a UIAction) and converts it to and
 * from JSON through JSONParcelable.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedApplication implements JSONParcelable {

    public String label;
    public String description;
    public String iconURL;
    public UIAction action;

    /**
     * optString leaves the three text fields as empty strings when their keys are missing.
     * getJSONObject throws JSONException when "action" is missing, which leaves the object partly
     * filled.
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {

        label = jsonObject.optString("label");
        description = jsonObject.optString("description");
        iconURL = jsonObject.optString("iconURL");

        action = new UIAction();
        action.fillObjectFromJSON(jsonObject.getJSONObject("action"));
    }

    /**
     * putOpt skips null values, so a null text field is simply left out of the output. A
     * JSONException makes the method return null instead of a partial object.
     */
    @Override
    public JSONObject parseToJSON() {

        JSONObject object = new JSONObject();
        try {
            object.putOpt("label", label);
            object.putOpt("description", description);
            object.putOpt("iconURL", iconURL);
            object.putOpt("action", action.parseToJSON());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

}
