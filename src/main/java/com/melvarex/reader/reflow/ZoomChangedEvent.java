package com.melvarex.reader.reflow;

/**
 * Posted when the reflow text zoom changes; carries the new factor (1.0 to 2.0).
 */
public class ZoomChangedEvent {

    private final float zoomFactor;

    public ZoomChangedEvent(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }
}
