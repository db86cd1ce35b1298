/*
 * Tracks how much of a content item's preview has been used, keyed by contentId, and converts that
 * state to and from JSON. Only contentId and spentPreviewDuration go through JSON;
 * initialPreviewDuration is set only by the two-argument constructor. Equality and the nil check
 * both rest on contentId.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Preview model instance
 */
public class Preview implements JSONParcelable, NullObject {

    public String contentId;

    public long initialPreviewDuration;

    public long spentPreviewDuration;

    public Preview() {

    }

    public Preview(String contentId, long initialPreviewDuration) {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonContent) {
        try {
            // getString and getLong throw when a key is missing or cannot be converted. The catch
            // then leaves spentPreviewDuration at its earlier value, and contentId too if that was
            // the failing key.
            contentId = jsonContent.getString("contentId");
            spentPreviewDuration = jsonContent.getLong("spentPreviewDuration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("spentPreviewDuration", spentPreviewDuration);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object previewObject) {
        return this.getClass() == previewObject.getClass() && TextUtils.equals(((Preview) previewObject).contentId, this.contentId);
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(contentId);
    }

}
