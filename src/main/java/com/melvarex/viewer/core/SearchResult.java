package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * The hits found on one displayed page. The page number is the reader view position and the boxes
 * are in page units.
 */
public class SearchResult {
    private final int pageNumber;
    private final RectF[] searchBoxes;

    public SearchResult(int pageNumber, RectF[] searchBoxes) {
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public RectF[] getSearchBoxes() {
        return searchBoxes;
    }
}
