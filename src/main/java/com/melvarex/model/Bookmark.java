/*
 * A bookmark pointing at a page of a content item, converted to and from JSON, whose equality
 * compares only the label.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements JSONParcelable {

    public String contentId;
    public String label;
    public int pageNumber;

    public Bookmark() {
    }

    public Bookmark(String contentId, String label, int pageNumber) {
        this.contentId = contentId;
        this.label = label;
        this.pageNumber = pageNumber;
    }

    /**
     * getString and getInt throw on a missing key, and the exception is only printed. Fields read
     * before the failing key keep their new values and later fields keep their old ones, so a JSON
     * object without "label" updates contentId only.
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {

        try {
            contentId = jsonObject.getString("contentId");
            label = jsonObject.getString("label");
            pageNumber = jsonObject.getInt("pageNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON() {

        JSONObject object = new JSONObject();
        try {
            object.put("contentId", contentId);
            object.put("label", label);
            object.put("pageNumber", pageNumber);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

    /**
     * Compares labels alone, so two bookmarks with the same label but different contentId or
     * pageNumber are equal, and list contains or indexOf match by label. TextUtils.equals also
     * treats two null labels as equal.
     */
    @Override
    public boolean equals(Object bookmarkObject) {

        if (bookmarkObject == null || getClass() != bookmarkObject.getClass()) {
            return false;
        }

        Bookmark bookmark = (Bookmark) bookmarkObject;

        return TextUtils.equals(bookmark.label, label);
    }
}
