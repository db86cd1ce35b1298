/*
 * A full-screen frame with a black background that reserves a 48 dp top bar, holding a centred
 * "close" label that finishes the hosting Activity. One content view, set through setContentView,
 * fills the space below the bar. setContentView must be called before the first measure or layout
 * pass, because both passes use contentView without a null check.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.utils.ReaderUtils;
import com.google.android.material.textview.MaterialTextView;

public class FullScreenTemplateLayout extends ViewGroup {

    private final MaterialTextView closeButtonTextView;
    private final int topBarHeight;

    private View contentView;

    public FullScreenTemplateLayout(Context context) {
        super(context);

        closeButtonTextView = new MaterialTextView(getContext());
        closeButtonTextView.setTextColor(Color.WHITE);
        closeButtonTextView.setGravity(Gravity.CENTER);
        closeButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeButtonTextView.setText(getResources().getString(R.string.close));
        closeButtonTextView.setClickable(true);
        // The cast requires the layout to be built with an Activity context.
        closeButtonTextView.setOnClickListener(v -> ((Activity) getContext()).finish());
        addView(closeButtonTextView);

        setBackgroundColor(Color.BLACK);
        // Converts 48 dp to pixels; at a density of 3 this is 144 px.
        topBarHeight = ReaderUtils.convertDpToPx(getContext(), 48);
    }

    public void setContentView(View view) {
        this.contentView = view;
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Measuring with UNSPECIFIED lets the label take its natural text size.
        closeButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The content gets exactly the full width and the height minus the bar: on a 1080x1920
        // screen at 144 px per bar that is 1080x1776.
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - topBarHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layouting closeButton
        int closeRight = r - l - closeButtonTextView.getMeasuredWidth() / 2;
        // The button's right edge sits half its width in from the right edge. With a 100 px
        // button, right is width-50 and left is width-150.
        int closeLeft = closeRight - closeButtonTextView.getMeasuredWidth();
        // Centres the label vertically within the bar. A label taller than the bar gets a negative
        // top.
        int closeTop = (topBarHeight - closeButtonTextView.getMeasuredHeight()) / 2;
        int closeBottom = closeTop + closeButtonTextView.getMeasuredHeight();
        closeButtonTextView.layout(closeLeft, closeTop, closeRight, closeBottom);

        // layouting contentView below the top bar
        contentView.layout(0, topBarHeight, r - l, b - t);
    }
}
