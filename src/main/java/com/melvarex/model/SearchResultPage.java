/*
 * Holds one matching page's number and score and converts them to and from JSON. Pages compare by
 * descending score, the same rule SearchResult uses.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the search result for the corresponding issue page
 */
public class SearchResultPage implements JSONParcelable, Comparable<SearchResultPage> {

    private int pageNumber;
    private long score;

    public SearchResultPage() {
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonContent) {
        // optInt and optLong return 0 for a missing or unconvertible value, so a missing key
        // leaves 0 rather than failing.
        pageNumber = jsonContent.optInt("page");
        score = jsonContent.optLong("score");
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", pageNumber);
            jsonObject.put("score", score);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public int compareTo(SearchResultPage searchResultPage) {
        // The operands are swapped so higher scores come first: scores 7 and 2 sort as 7, then 2.
        return Long.compare(searchResultPage.score, score);
    }

}
