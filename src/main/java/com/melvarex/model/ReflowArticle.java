/*
 * Holds a reflow article's id, title, subtitle, page numbers and associated images, and reads or
 * writes them as JSON. fillObjectFromJSON fills the two lists, building one AssociatedImage per
 * entry of "images". parseToJSON writes them back out, passing each image to its own parseToJSON.
 * Both lists are created once, and the getters return the stored lists themselves.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the model object used to hold meat of datas about the reflow articles
 */
public class ReflowArticle implements JSONParcelable {

    /**
     * Page numbers in the order given by the JSON "pages" array; duplicates are kept.
     */
    private final List<Integer> associatedPagesNumbers;

    private final List<AssociatedImage> associatedImagesList;

    public String id;

    public String title;

    public String subtitle;

    public ReflowArticle() {
        associatedPagesNumbers = new ArrayList<>();
        associatedImagesList = new ArrayList<>();
    }

    public List<Integer> getAssociatedPagesNumbers() {
        return associatedPagesNumbers;
    }

    public List<AssociatedImage> getAssociatedImages() {
        return associatedImagesList;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonContent) {
        // optString gives an empty string for a missing key, so title and subtitle are never null
        // after this call and trim cannot fail on them.
        id = jsonContent.optString("id");
        title = jsonContent.optString("title").trim(); // We ensure here to remove leading and trailing white spaces
        subtitle = jsonContent.optString("subtitle").trim(); // We ensure here to remove leading and trailing white spaces
        // Entries are added to whatever the list already holds. An element that is not a number
        // becomes 0 through optInt.
        if (jsonContent.has("pages") && !jsonContent.isNull("pages")) {
            JSONArray pagesJSONArray = jsonContent.optJSONArray("pages");
            for (int i = 0; i < pagesJSONArray.length(); i++) {
                associatedPagesNumbers.add(pagesJSONArray.optInt(i));
            }
        }
        if (jsonContent.has("images") && !jsonContent.isNull("images")) {
            // Each array slot becomes one AssociatedImage, filled from that slot's object and
            // added in array order.
            JSONArray pagesJSONArray = jsonContent.optJSONArray("images");
            for (int i = 0; i < pagesJSONArray.length(); i++) {
                JSONObject imageJSONObject = pagesJSONArray.optJSONObject(i);
                AssociatedImage associatedImage = new AssociatedImage();
                associatedImage.fillObjectFromJSON(imageJSONObject);
                associatedImagesList.add(associatedImage);
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, so fields that were never set are left out of the output
            // rather than written as null.
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("title", title);
            jsonObject.putOpt("subtitle", subtitle);
            // An empty list writes no "pages" or "images" key at all. fillObjectFromJSON treats a
            // missing key the same as an empty list, so the round trip still holds.
            if (!associatedPagesNumbers.isEmpty()) {
                JSONArray associatedPagesJSONArray = new JSONArray();
                for (Integer associatedPage : associatedPagesNumbers) {
                    associatedPagesJSONArray.put((int) associatedPage);
                }
                jsonObject.putOpt("pages", associatedPagesJSONArray);
            }
            if (!associatedImagesList.isEmpty()) {
                JSONArray associatedImagesJSONArray = new JSONArray();
                for (AssociatedImage associatedImage : associatedImagesList) {
                    associatedImagesJSONArray.put(associatedImage.parseToJSON());
                }
                jsonObject.putOpt("images", associatedImagesJSONArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure returns null instead of a partly built object.
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Represents a reflow article associated image model
     */
    public static class AssociatedImage implements JSONParcelable {

        public String imageName;

        public String imageCaption;

        public AssociatedImage() {
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonContent) {
            // A missing name or caption becomes an empty string, not null.
            imageName = jsonContent.optString("name");
            imageCaption = jsonContent.optString("caption");
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("name", imageName);
                jsonObject.putOpt("caption", imageCaption);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = null;
            }
            return jsonObject;
        }

    }

}
