/*
 * Abstract link hotspot with bounds, dispatched by type through a visitor.
 */
package com.melvarex.viewer.core;

import android.graphics.RectF;

public abstract class LinkInfo {
    public final RectF rect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }

    /**
     * Each subclass calls its own visit method, so callers handle link types without instanceof
     * checks.
     */
    abstract void acceptVisitor(LinkInfoVisitor visitor);
}
