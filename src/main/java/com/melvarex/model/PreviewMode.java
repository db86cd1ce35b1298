package com.melvarex.model;

/**
 * Represents the standard modes of preview
 */
public enum PreviewMode {
    NONE, PREVIEW_BY_DURATION, PREVIEW_BY_DURATION_FROM_CONTENT_ONLY, PREVIEW_BY_PAGE, PREVIEW_BY_PAGE_FROM_CONTENT_ONLY;

    /**
     * Ordinals outside 0..4 throw ArrayIndexOutOfBoundsException.
     */
    public static PreviewMode byOrdinal(int ordinal) {
        return values()[ordinal];
    }

}
