/*
 * Stacks its children, each one placed at the centre of the space the parent gives.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fills its parent and centres its children, each measured at most at its own size.
 */
public class CenteredChildLayout extends ViewGroup {

    public CenteredChildLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the spec sizes whatever their mode; children are offered at most that
        // size, so any child that honours the spec fits inside.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // For example, a 300 px child in a 1000 px layout gets left 350; integer division
            // drops an odd leftover pixel, and a child larger than the layout gets a negative
            // offset.
            int left = (width - child.getMeasuredWidth()) / 2;
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
