/*
 * One issue's search hit: its contentId, a score and the matching pages, read from and written to
 * JSON. Results sort by descending score, are equal when their contentIds match, and are nil
 * without a contentId. getPagesNumberList builds a list of page numbers from the stored pages.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the search result for an issue
 */
public class SearchResult implements JSONParcelable, Comparable<SearchResult>, NullObject {

    /**
     * Refilled on each fillObjectFromJSON call, because that method clears it first.
     */
    private final List<SearchResultPage> resultPageList;
    private String contentId;
    private long score;

    public SearchResult() {
        resultPageList = new ArrayList<>();
    }

    public String getContentId() {
        return contentId;
    }

    public List<SearchResultPage> getResultPageList() {
        return resultPageList;
    }

    public List<Integer> getPagesNumberList() {
        List<Integer> pagesNumberList = new ArrayList<>();
        for (SearchResultPage searchResultPage : resultPageList) {
            // Each page number is lowered by one, so stored pages 1 and 4 yield [0, 3], in list
            // order.
            pagesNumberList.add(searchResultPage.getPageNumber() - 1);
        }
        return pagesNumberList;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonContent) throws JSONException {
        contentId = jsonContent.optString("contentId");
        score = jsonContent.optLong("score");
        if (!resultPageList.isEmpty()) resultPageList.clear();
        if (jsonContent.has("pages") && !jsonContent.isNull("pages")) {
            // getJSONArray and getJSONObject pass a JSONException to the caller when "pages" is
            // not an array or an element is not an object. Pages read before the failure stay in
            // the list.
            JSONArray searchPagesJSONArray = jsonContent.getJSONArray("pages");
            for (int i = 0; i < searchPagesJSONArray.length(); i++) {
                SearchResultPage searchResultPage = new SearchResultPage();
                searchResultPage.fillObjectFromJSON(searchPagesJSONArray.getJSONObject(i));
                resultPageList.add(searchResultPage);
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("score", score);
            // An empty page list writes no "pages" key, which reading treats as no pages.
            if (!resultPageList.isEmpty()) {
                JSONArray searchPagesJSONArray = new JSONArray();
                for (SearchResultPage searchResultPage : resultPageList) {
                    searchPagesJSONArray.put(searchResultPage.parseToJSON());
                }
                jsonObject.put("pages", searchPagesJSONArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object searchResultObject) {
        return this.getClass() == searchResultObject.getClass() && TextUtils.equals(((SearchResult) searchResultObject).contentId, this.contentId);
    }

    @Override
    public int compareTo(SearchResult searchResult) {
        // The arguments are swapped so higher scores sort first. With scores 9 and 5, the result
        // for 9 compared to 5 is Long.compare(5, 9), which is negative, so 9 comes first.
        return Long.compare(searchResult.score, score);
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(contentId);
    }

}
