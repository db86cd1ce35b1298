/*
 * Describes one RSS feed source read from JSON: its title, feed URLs, protection algorithm,
 * free-preview flag, category tag name and phone cell aspect. fillObjectFromJSON is the only
 * method that sets these fields; the getters only read them. A feed whose JSON lacks an "xmlFiles"
 * array has its title cleared, which makes isNil report it as nil.
 */
package com.melvarex.model;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an RSS feed source with all its associated datas
 */
public class RssFeed implements JSONParcelable, NullObject {

    private final List<String> feedUrls;

    private ProtectionAlgoType protectionAlgoType;

    private boolean articleFreePreviewAvailable;

    private String tagName;

    private String rssCellAspectForPhone;

    private String title;

    public RssFeed() {
        // Starts at NONE so the getter returns a value even before any JSON is read.
        protectionAlgoType = ProtectionAlgoType.NONE;
        feedUrls = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public ProtectionAlgoType getProtectionAlgoType() {
        return protectionAlgoType;
    }

    public boolean isArticleFreePreviewAvailable() {
        return articleFreePreviewAvailable;
    }

    public List<String> getFeedUrls() {
        return feedUrls;
    }

    public String getTagName() {
        return tagName;
    }

    public String getRssCellAspectForPhone() {
        return rssCellAspectForPhone;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonContent) {
        title = jsonContent.optString("title");
        protectionAlgoType = ProtectionAlgoType.parseName(jsonContent.optString("protectionAlgorithm"));
        // Only the integer 1 turns the flag on. A missing key reads as 0 and so gives false.
        articleFreePreviewAvailable = jsonContent.optInt("articleFreePreviewAvailable") == 1;
        // Clearing first means a second call replaces the URLs instead of adding to them.
        if (!feedUrls.isEmpty()) feedUrls.clear();
        JSONArray jsonArray = jsonContent.optJSONArray("xmlFiles");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String feedUrl = jsonArray.optString(i);
                // Entries judged empty by Utils.isEmptyString are skipped rather than stored.
                if (!Utils.isEmptyString(feedUrl)) feedUrls.add(feedUrl);
            }
            // Tag name and cell aspect are set only in this branch. Without "xmlFiles" they keep
            // whatever value they had, which is null on a new object.
            tagName = jsonContent.optString("overrideCategoryWithName");
            if (Utils.isEmptyString(tagName)) tagName = "category";
            rssCellAspectForPhone = jsonContent.optString("rssCellAspectForPhone");
            if (Utils.isEmptyString(rssCellAspectForPhone)) rssCellAspectForPhone = "1b6s";
        } else {
            title = null;
        }
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(title);
    }

    @Override
    public JSONObject parseToJSON() {
        return null;
    }
}
