package com.melvarex.viewer.events;

import android.graphics.Bitmap;

/**
 * A freshly rendered thumbnail of the document page at the given 0-based index.
 */
public class ThumbnailExtractedEvent {

    private final Bitmap thumbBitmap;
    private final int thumbnailIndex;

    public ThumbnailExtractedEvent(final Bitmap thumbBitmap, final int thumbnailIndex) {
        this.thumbBitmap = thumbBitmap;
        this.thumbnailIndex = thumbnailIndex;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    public int getThumbnailIndex() {
        return thumbnailIndex;
    }
}
