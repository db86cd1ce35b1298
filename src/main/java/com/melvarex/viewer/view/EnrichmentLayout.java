package com.melvarex.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the enrichment views of one page. Each child is placed by the factors of its zone, and
 * taps are routed to the enabled, visible child under them. Removed children release their
 * resources.
 */
public class EnrichmentLayout extends ViewGroup {

    public EnrichmentLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            PlaceableView.EnrichmentLayoutZone zone = ((PlaceableView) child).getEnrichmentLayoutZone();
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(width * zone.getWidthFactor()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(height * zone.getHeightFactor()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            PlaceableView.EnrichmentLayoutZone zone = ((PlaceableView) child).getEnrichmentLayoutZone();
            int left = Math.round(width * zone.getOriginXFactor());
            int top = Math.round(height * zone.getOriginYFactor());
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * The event is in the coordinates of the reader view holding the page layout.
     */
    public boolean triggerSingleTapEvent(MotionEvent e) {
        BaseEnrichmentView child = getChildUnderEvent(e);
        if (child == null) {
            return false;
        }
        child.onSingleTapOccurred();
        return true;
    }

    public boolean triggerDoubleTapEvent(MotionEvent e) {
        BaseEnrichmentView child = getChildUnderEvent(e);
        return child != null && child.onDoubleTapOccurred();
    }

    private BaseEnrichmentView getChildUnderEvent(MotionEvent e) {
        View pageLayout = (View) getParent();
        float x = e.getX() - pageLayout.getLeft() - getLeft();
        float y = e.getY() - pageLayout.getTop() - getTop();
        // The last child is drawn on top, so it is asked first.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.isEnabled()
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return (BaseEnrichmentView) child;
            }
        }
        return null;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        ((BaseEnrichmentView) child).releaseResources();
    }
}
