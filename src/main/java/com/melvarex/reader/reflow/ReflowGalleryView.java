/*
 * Lays out the gallery screen by hand: a header band of toolbar height with a centered page label
 * and a back button, and a ViewPager2 filling the rest. Child views are found after inflation, and
 * the pager gets a depth page transition and a page-change listener. Page selections and back
 * clicks are forwarded to a callback held only through a WeakReference, so the owner must keep its
 * own strong reference or events are silently dropped.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.lemondedumulticoque.R;

import java.lang.ref.WeakReference;

public class ReflowGalleryView extends ViewGroup {

    private int headerMenuHeight;

    private TextView pageNumberTextView;
    private View goBackButtonView;
    private ViewPager2 viewPager;

    /**
     * Starts as a WeakReference to null, so listeners can call get() without checking the
     * reference itself; a null result skips the event.
     */
    private WeakReference<ReflowGalleryViewCallback> reflowGalleryViewCallbackWeakReference;

    public ReflowGalleryView(Context context) {
        super(context);
    }

    public ReflowGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        goBackButtonView = findViewById(R.id.go_back_button_view);
        goBackButtonView.setOnClickListener(onClickListener);
        viewPager = findViewById(R.id.gallery_page_viewer);
        viewPager.setPageTransformer(new DepthPageTransformer());
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        // Header height from the toolbar dimension, truncated to whole pixels; used by both
        // measuring and layout.
        headerMenuHeight = (int) getResources().getDimension(R.dimen.toolbar_height);
        reflowGalleryViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowGalleryViewCallback(ReflowGalleryViewCallback reflowGalleryViewCallback) {
        reflowGalleryViewCallbackWeakReference = new WeakReference<>(reflowGalleryViewCallback);
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    public void setPageNumberLabel(String message){
        pageNumberTextView.setText(message);
    }

    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            if (reflowGalleryViewCallbackWeakReference.get() != null) {
                reflowGalleryViewCallbackWeakReference.get().onGalleryPageChanged(position);
            }
        }
    };

    private final OnClickListener onClickListener = view -> {
        if (reflowGalleryViewCallbackWeakReference.get() != null) {
            reflowGalleryViewCallbackWeakReference.get().onBackButtonClicked();
        }
    };

    public interface ReflowGalleryViewCallback {
        void onGalleryPageChanged(int position);
        void onBackButtonClicked();
    }

    /**
     * Positions are relative to the current page. A page leaving to the left slides normally,
     * while a page on the right stays in place, fading and shrinking. At position 0.5 a page gets
     * alpha 0.5, a translation of minus half its width that cancels the slide, and scale 0.75 +
     * 0.25 × 0.5 = 0.875.
     */
    private static class DepthPageTransformer implements ViewPager2.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The back button is made exactly half the header height (a 56 px header gives a 28 px
        // button); the label is measured unconstrained.
        int buttonHeaderHeight = headerMenuHeight / 2;
        pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        goBackButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeaderHeight, MeasureSpec.EXACTLY));
        // The pager gets the full width and whatever height remains under the header.
        viewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - headerMenuHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the label across the full width and vertically within the header; a 1080 px
        // width and 200 px label give a left edge of 440.
        int pageNumberLeft = (r - l - pageNumberTextView.getMeasuredWidth()) / 2;
        int pageNumberTop = (headerMenuHeight - pageNumberTextView.getMeasuredHeight()) / 2;
        int pageNumberRight = pageNumberLeft + pageNumberTextView.getMeasuredWidth();
        int pageNumberBottom = pageNumberTop + pageNumberTextView.getMeasuredHeight();
        pageNumberTextView.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);

        // Uses the same inset from the left as from the top, so with a 56 px header and 28 px
        // button both are 14 px.
        int goBackLeft = (headerMenuHeight - goBackButtonView.getMeasuredHeight()) / 2;
        int goBackTop = (headerMenuHeight - goBackButtonView.getMeasuredHeight()) / 2;
        int goBackRight = goBackLeft + goBackButtonView.getMeasuredWidth();
        int goBackBottom = goBackTop + goBackButtonView.getMeasuredHeight();
        goBackButtonView.layout(goBackLeft, goBackTop, goBackRight, goBackBottom);

        int viewPagerTop = headerMenuHeight;
        int viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();
        // Coordinates are relative to this view, so the pager runs from 0 to the view's width,
        // starting right below the header.
        viewPager.layout(0, viewPagerTop, r - l, viewPagerBottom);
    }
}
