/*
 * Reads a slideshow enrichment's settings: whether slide marks show, navigation behaviour, a frame
 * image, the id of a slideshow it is synchronised with, and an ordered list of children, each
 * parsed by SlideshowChild. Navigation fields are set only when a Navigation object is present.
 * Without one, slideType and orientation stay null, loop stays false and the automatic slide time
 * stays -1. A JSONException in the outer parse skips everything after the failing key, including
 * the frame and synchronisation names.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowProperties implements SpecificProperties {

    public enum SlideActionType {
        CONTINUE,
        SLIDE_BY_SLIDE;
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL;
    }

    public enum ChildType {
        IMAGE,
        WEB_VIEW,
        VIDEO;
    }

    /**
     * One item of the slideshow, an image, web view or video, with its resource, scaling and
     * legend text.
     */
    public static class SlideshowChild {
        public ChildType childType;
        public ScaleType scaleType;
        public String resource;
        public String legend;

        public void fillObjectFromJSON(final JSONObject jsonData) {
            try {
                // Without a Type key childType stays null; unmatched names give IMAGE.
                if (jsonData.has("Type")) {
                    childType = getChildTypeFromJson(jsonData.getString("Type"));
                }
                resource = jsonData.optString("Resource");
                // Unlike childType, scaleType is always set: a missing value or anything other
                // than "AspectFit" gives ASPECT_FILL.
                scaleType = TextUtils.equals(jsonData.optString("ScaleType"), "AspectFit") ? ScaleType.ASPECT_FIT : ScaleType.ASPECT_FILL;
                legend = jsonData.optString("Legend");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private ChildType getChildTypeFromJson(final String childTypeJsonName) {
            if (TextUtils.equals(childTypeJsonName, "Video")) {
                return ChildType.VIDEO;
            }
            if (TextUtils.equals(childTypeJsonName, "WebView")) {
                return ChildType.WEB_VIEW;
            }
            return ChildType.IMAGE;
        }
    }

    public boolean slideMarksShown;
    public SlideActionType slideType;
    /**
     * Stays -1 until an AutomaticSlideTime key exists; optInt turns a non-numeric value into 0.
     */
    public int durationBeforeAutomaticSlide = -1;
    public Orientation orientation;
    public boolean loop;
    public String imageFrameName;
    public String idOfSynchronisedSlideShow;

    public List<SlideshowChild> slideshowChildrenList;

    @Override
    public void fillObjectFromJSON(final JSONObject jsonData) {
        try {
            slideMarksShown = jsonData.optInt("ShowSlideMarks") == 1;
            if (jsonData.has("Navigation")) {
                final JSONObject navigationJson = jsonData.getJSONObject("Navigation");
                // Only "Continue" gives CONTINUE; an absent Type or any other value gives
                // SLIDE_BY_SLIDE.
                slideType = TextUtils.equals(navigationJson.optString("Type"), "Continue") ? SlideActionType.CONTINUE :
                        SlideActionType.SLIDE_BY_SLIDE;
                if (navigationJson.has("AutomaticSlideTime")) {
                    durationBeforeAutomaticSlide = navigationJson.optInt("AutomaticSlideTime");
                }
                // A present Orientation other than "Horizontal" gives VERTICAL; absent stays horizontal
                orientation = navigationJson.has("Orientation")
                        && !TextUtils.equals(navigationJson.optString("Orientation"), "Horizontal")
                        ? Orientation.VERTICAL : Orientation.HORIZONTAL;
                loop = navigationJson.optInt("Loop") == 1;
            }
            if (jsonData.has("Container") && !jsonData.isNull("Container")) {
                // Each child's own catch handles a bad Type, but a non-object entry makes
                // getJSONObject throw here and ends the whole parse.
                final JSONArray childrenJsonList = jsonData.getJSONArray("Container");
                // Stays null when Container is absent or JSON null.
                slideshowChildrenList = new ArrayList<>();
                SlideshowChild currentChild;
                for (int childIndex = 0; childIndex < childrenJsonList.length(); childIndex++) {
                    currentChild = new SlideshowChild();
                    currentChild.fillObjectFromJSON(childrenJsonList.getJSONObject(childIndex));
                    slideshowChildrenList.add(currentChild);
                }
            }
            imageFrameName = jsonData.optString("ImageFrame");
            idOfSynchronisedSlideShow = jsonData.optString("SynchronisedWith");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
