/*
 * Implemented by enrichment views whose playing media can be paused.
 */
package com.melvarex.viewer.view;

public interface PausableMedia {
    void pauseMedia();
}
