package com.melvarex.viewer.utils;

import android.graphics.Bitmap;

/**
 * Receives a page thumbnail on the main thread.
 */
public interface CachedThumbnailCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
