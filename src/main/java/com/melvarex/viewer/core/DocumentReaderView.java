/*
 * Hosts document pages in a ReaderView and passes reader events to a host callback, such as first
 * load, taps, scrolls, page changes and zoomed-bounds motion. It keeps night mode, the current
 * search result, the page callback and the thumbnail fetcher, and hands them to each page layout
 * in onChildSetup. Settle, unsettle and not-in-use events turn a page's high-quality rendering on
 * or off, or release its resources. A pinch sets tapDisabled, which silences scroll motion reports
 * until the next touch-down.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;

public class DocumentReaderView extends ReaderView {

    /**
     * Set on the first handlePageLoaderEvent so that onDocInitialised fires at most once.
     */
    private boolean isDocumentInitialised;

    private boolean isNightModeActivated;
    /**
     * Held weakly, so the callback may be collected at any time; every use checks get() for null
     * first.
     */
    private WeakReference<DocumentReaderViewCallback> documentReaderViewCallbackWeakReference;
    private WeakReference<PageView.PageViewCallback> pageViewCallbackWeakReference;
    private SearchResult searchResult;

    private int tapPageMargin;

    private CachedThumbnailFetcher cachedThumbnailFetcher;

    private boolean tapDisabled = false;

    public DocumentReaderView(Context context) {
        super(context);
        setup();
    }

    public DocumentReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        // Starts from the horizontal dpi, clamped to at least 100 and at most a fifth of the
        // screen width. For example, 420 dpi on a 1080-pixel-wide screen gives min(420, 216) =
        // 216.
        tapPageMargin = (int) getResources().getDisplayMetrics().xdpi;
        if (tapPageMargin < 100)
            tapPageMargin = 100;
        if (tapPageMargin > Resources.getSystem().getDisplayMetrics().widthPixels / 5)
            tapPageMargin = Resources.getSystem().getDisplayMetrics().widthPixels / 5;
        // An empty reference lets the null checks on get() work before any callback is set.
        documentReaderViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The flag is set even when no callback is registered, so a callback set later never receives
     * onDocInitialised.
     */
    public void handlePageLoaderEvent() {
        if (isDocumentInitialised)
            return;

        if (documentReaderViewCallbackWeakReference.get() != null)
            documentReaderViewCallbackWeakReference.get().onDocInitialised();

        isDocumentInitialised = true;
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback documentReaderViewCallback) {
        this.documentReaderViewCallbackWeakReference = new WeakReference<>(documentReaderViewCallback);
    }

    public void setPageViewCallback(PageView.PageViewCallback pageViewCallback) {
        this.pageViewCallbackWeakReference = new WeakReference<>(pageViewCallback);
    }


    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
    }

    public boolean isNightModeActivated() {
        return isNightModeActivated;
    }

    public void toggleNightMode(boolean isNightModeActivated, boolean applyReaderColors) {
        // The field is written before resetupChildren so that onChildSetup reads the new value
        // when pages are set up again.
        this.isNightModeActivated = isNightModeActivated;
        resetupChildren();
        if (applyReaderColors)
            setReaderBackgroundColor();
    }

    private void setReaderBackgroundColor() {
        if (isNightModeActivated)
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_background_color));
        else
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_background_color));
    }

    public void displaySearchResults(SearchResult searchResult) {
        this.searchResult = searchResult;
        //Force the page view to update and get notification of searchResult data
        resetupChildren();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Replaces the dpi-based value from setup with 10% of the view width, e.g. 108 for a
        // 1080-pixel view.
        tapPageMargin = (int) (getWidth() * 0.1);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean hasClicked = super.onSingleTapConfirmed(e);
        // Only taps the superclass did not consume are reported as taps on the main document area.
        if (!hasClicked && documentReaderViewCallbackWeakReference.get() != null)
            documentReaderViewCallbackWeakReference.get().onTapMainDocArea();
        return hasClicked;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // During a pinch, scrolls are not reported as document motion.
        if (!tapDisabled && documentReaderViewCallbackWeakReference.get() != null)
            documentReaderViewCallbackWeakReference.get().onDocMotion();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        // Stays true for the rest of the gesture; dispatchTouchEvent clears it on the next
        // ACTION_DOWN.
        tapDisabled = true;
        return super.onScaleBegin(d);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & ev.getActionMasked();
        // A new gesture starts, so motion reports are allowed again.
        if (action == MotionEvent.ACTION_DOWN)
            tapDisabled = false;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onInitialized(int loadedViewCount) {
        setReaderBackgroundColor();
    }

    @Override
    protected void onSettle(View view) {
        // Children must be ReaderPageLayout instances, or this cast throws ClassCastException.
        ReaderPageLayout pageLayout = (ReaderPageLayout) view;
        PDFViewerPageView pageView = pageLayout.getPageView();
        pageView.updateHq();
    }

    @Override
    protected void onUnsettle(View view) {
        ReaderPageLayout pageLayout = (ReaderPageLayout) view;
        PDFViewerPageView pageView = pageLayout.getPageView();
        pageView.removeHq();
    }

    @Override
    protected void onNotInUse(View view) {
        ReaderPageLayout pageLayout = (ReaderPageLayout) view;
        PDFViewerPageView pageView = pageLayout.getPageView();
        pageView.releaseResources();
    }

    @Override
    protected void onChildSetup(int i, View v) {
        ReaderPageLayout pageLayout = (ReaderPageLayout) v;
        PDFViewerPageView pageView = pageLayout.getPageView();

        pageView.setPageViewCallbackWeakReference(pageViewCallbackWeakReference);
        pageView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
        pageView.setNightModeActivated(isNightModeActivated);
        // Search boxes go only to the page whose index matches the result. For example, with a
        // result on page 3, child 3 gets the boxes and every other child is cleared with null,
        // which also removes stale highlights.
        if (searchResult != null && searchResult.getPageNumber() == i)
            pageView.setSearchBoxes(searchResult.getSearchBoxes());
        else
            pageView.setSearchBoxes(null);
    }

    @Override
    protected void onMoveOffChild(int i) {
        if (documentReaderViewCallbackWeakReference.get() != null) {
            documentReaderViewCallbackWeakReference.get().onMovedOffPageAtIndex(i);
        }
    }

    @Override
    protected void onZoomedViewBoundsChanged(RectF viewBoundsInZoomedView, float dx, float dy) {
        if (documentReaderViewCallbackWeakReference.get() != null) {
            documentReaderViewCallbackWeakReference.get().onVisibleRectangleMotion(viewBoundsInZoomedView, dx, dy);
        }
    }

    @Override
    protected void onMoveToChild(int i) {
        if (documentReaderViewCallbackWeakReference.get() != null) {
            documentReaderViewCallbackWeakReference.get().onMoveToPageAtIndex(i);
        }
    }

    /**
     * Events the reader reports to its host. Page indices are the child indices that ReaderView
     * passes in.
     */
    public interface DocumentReaderViewCallback {
        void onDocInitialised();

        void onTapMainDocArea();

        void onMoveToPageAtIndex(int pageIndex);

        void onMovedOffPageAtIndex(int pageIndex);

        void onVisibleRectangleMotion(RectF viewBoundsInZoomedView, float dx, float dy);

        void onDocMotion();
    }

}
