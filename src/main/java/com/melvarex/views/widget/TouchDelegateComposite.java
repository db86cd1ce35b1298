package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holds a single TouchDelegate. This one holds several and hands every touch to each of
 * them, so one parent can widen the hit areas of several children.
 */
public class TouchDelegateComposite extends TouchDelegate {

    private final List<TouchDelegate> delegates = new ArrayList<>();

    public TouchDelegateComposite(View view) {
        // The composite's own area is empty; only the added delegates react to touches.
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            delegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        final float x = event.getX();
        final float y = event.getY();
        for (TouchDelegate delegate : delegates) {
            // A delegate moves the event into its own view's coordinates, so each one gets the
            // original position.
            event.setLocation(x, y);
            if (delegate.onTouchEvent(event)) {
                handled = true;
            }
        }
        event.setLocation(x, y);
        return handled;
    }
}
