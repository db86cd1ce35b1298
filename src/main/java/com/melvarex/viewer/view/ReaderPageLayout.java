/*
 * Stacks a PDF page view under a left EnrichmentLayout and an optional right one, all children of
 * this FrameLayout in that order. Callers set the side ratios and show or hide the right layout.
 * onMeasure then sizes the enrichment layouts either as one full-size layer or as two halves whose
 * heights come from the ratios. onLayout centers the page vertically and aligns the enrichment
 * layouts with its top edge. Taps are passed to every visible child, and the results are combined.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageView;

public class ReaderPageLayout extends FrameLayout {

    private PDFViewerPageView pdfViewerPageView;
    private EnrichmentLayout leftEnrichmentLayout;
    private EnrichmentLayout rightEnrichmentLayout;
    /**
     * Each ratio is a height-to-width factor, read only when the right layout is visible; left at
     * 0, it gives that layout zero height.
     */
    private float leftEnrichmentLayoutSideRatio;
    private float rightEnrichmentLayoutSideRatio;

    /**
     * Creates no children, so all child fields stay null; only the tap methods check for that.
     */
    public ReaderPageLayout(Context context) {
        super(context);
    }

    /**
     * The page view is added first, so it draws beneath both enrichment layouts. The right layout
     * starts GONE, so single-layout sizing applies until showRightEnrichmentLayout is called.
     */
    public ReaderPageLayout(Context context, PDFCore pdfCore, Point pageSize, Bitmap sharedHqBm) {
        super(context);

        pdfViewerPageView = new PDFViewerPageView(context, pdfCore, pageSize, sharedHqBm);
        addView(pdfViewerPageView);

        leftEnrichmentLayout = new EnrichmentLayout(context);
        addView(leftEnrichmentLayout);

        rightEnrichmentLayout = new EnrichmentLayout(context);
        rightEnrichmentLayout.setVisibility(View.GONE);
        addView(rightEnrichmentLayout);
    }

    public void setLeftEnrichmentLayoutSideRatio(float ratio) {
        this.leftEnrichmentLayoutSideRatio = ratio;
    }

    public void setRightEnrichmentLayoutSideRatio(float ratio) {
        this.rightEnrichmentLayoutSideRatio = ratio;
    }

    public PDFViewerPageView getPageView() {
        return pdfViewerPageView;
    }

    public EnrichmentLayout getLeftEnrichmentLayout() {
        return leftEnrichmentLayout;
    }

    public EnrichmentLayout getRightEnrichmentLayout() {
        return rightEnrichmentLayout;
    }

    public void showRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(View.VISIBLE);
    }

    public void hideRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures every child with the given specs; the enrichment layouts are
        // then measured again, replacing those sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if(rightEnrichmentLayout.getVisibility() == View.VISIBLE) {
            // Example: width 1000 and left ratio 1.4 give each layout 500 px of width and the left
            // one (int)(1.4*500)=700 px of height; an odd width such as 1001 still gives 500 each.
            final int halfMeasuredWidth = measuredWidth / 2;
            leftEnrichmentLayout.measure(
                    MeasureSpec.makeMeasureSpec(halfMeasuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(leftEnrichmentLayoutSideRatio * (float)halfMeasuredWidth), MeasureSpec.EXACTLY));
            rightEnrichmentLayout.measure(
                    MeasureSpec.makeMeasureSpec(halfMeasuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(rightEnrichmentLayoutSideRatio * (float)halfMeasuredWidth), MeasureSpec.EXACTLY));
        }
        else {
            // The single layout takes the full spec size, not the page view's measured size.
            leftEnrichmentLayout.measure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: a 1200 px tall layout and a 1000 px page give an offset of 100; a page taller
        // than the layout gives a negative offset.
        int yoffset = (bottom - top - pdfViewerPageView.getMeasuredHeight()) / 2;
        pdfViewerPageView.layout(0, yoffset, pdfViewerPageView.getMeasuredWidth(), yoffset + pdfViewerPageView.getMeasuredHeight());

        int borderRight = leftEnrichmentLayout.getMeasuredWidth();
        int borderBottom = yoffset + leftEnrichmentLayout.getMeasuredHeight();
        if(rightEnrichmentLayout.getVisibility() == View.VISIBLE) {
            borderRight = leftEnrichmentLayout.getMeasuredWidth();
            // The right layout's right edge meets the page's right edge; with a 1000 px page and a
            // 500 px layout, it spans 500 to 1000.
            rightEnrichmentLayout.layout(pdfViewerPageView.getMeasuredWidth() - rightEnrichmentLayout.getMeasuredWidth(),
                    yoffset,
                    pdfViewerPageView.getMeasuredWidth(),
                    yoffset + rightEnrichmentLayout.getMeasuredHeight());
        }

        // The bottom uses the left layout's own measured height. In single mode that is the full
        // spec height, so it can reach past the page's bottom.
        leftEnrichmentLayout.layout(0,
                yoffset,
                borderRight,
                borderBottom);
    }

    /**
     * Each child call comes before "|| hasEnrichment", so every visible child gets the event even
     * after an earlier one returns true. The order is left, right, then page.
     */
    public boolean triggerSingleTapEvent(MotionEvent e) {
        boolean hasEnrichment = false;
        if(leftEnrichmentLayout != null && leftEnrichmentLayout.getVisibility() == View.VISIBLE) {
            hasEnrichment = leftEnrichmentLayout.triggerSingleTapEvent(e);
        }
        if(rightEnrichmentLayout != null && rightEnrichmentLayout.getVisibility() == View.VISIBLE) {
            hasEnrichment = rightEnrichmentLayout.triggerSingleTapEvent(e) || hasEnrichment;
        }
        if(pdfViewerPageView != null && pdfViewerPageView.getVisibility() == View.VISIBLE) {
            hasEnrichment = pdfViewerPageView.triggerSingleTapEvent(e) || hasEnrichment;
        }
        return hasEnrichment;
    }

    /**
     * Unlike single taps, the page view is not consulted here.
     */
    public boolean triggerDoubleTapEvent(MotionEvent e) {
        boolean hasEnrichment = false;
        if(leftEnrichmentLayout != null && leftEnrichmentLayout.getVisibility() == View.VISIBLE) {
            hasEnrichment = leftEnrichmentLayout.triggerDoubleTapEvent(e);
        }
        if(rightEnrichmentLayout != null && rightEnrichmentLayout.getVisibility() == View.VISIBLE) {
            hasEnrichment = rightEnrichmentLayout.triggerDoubleTapEvent(e) || hasEnrichment;
        }

        return hasEnrichment;
    }
}
