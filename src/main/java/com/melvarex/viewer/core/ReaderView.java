/*
 * Shows the pages of an adapter side by side as a horizontally swipeable, pinch- and
 * double-tap-zoomable reader. After each layout pass, childViews holds only the current page and
 * its previous and next neighbours, keyed by adapter index, and pages that drop out are recycled
 * through viewCache. Every touch event reaches the gesture and scale detectors from
 * dispatchTouchEvent. The callbacks then change the scroller's pending offsets, scale or animation
 * and request a layout, and layoutReaderView applies those changes, moves currentViewIndex when a
 * page crosses the screen middle, and places the neighbours. Subclasses follow page changes,
 * settling, child setup, first display and twin-view zoom bounds through the abstract hooks, while
 * double-tap zoom runs a ZoomAnimation that feeds interpolated scales back into the same scroller.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.core.view.GestureDetectorCompat;

import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.ReaderPageLayout;
import com.melvarex.viewer.view.widget.DirectionalScroller;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public abstract class ReaderView extends AdapterView<Adapter> implements
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, Runnable {
    /**
     * Pixel spacing between the current page and each neighbour in layoutReaderView;
     * resolveDoubleTapScale also passes it as a dp value to convertDpToPx for the frame margin.
     */
    private static final int GAP = 20;

    /**
     * A fling is only started when the origin lies inside the scroll bounds grown by this many
     * pixels on every side.
     */
    private static final int FLING_MARGIN = 100;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Holds the pending drag offsets xScroll/yScroll, which each layout consumes and zeroes, plus
     * the current zoom, the scaling and user-interacting flags, the axis lock and the running
     * fling or slide.
     */
    private DirectionalScroller scroller;
    /**
     * Forces the next layout to drop all children and start again
     */
    private boolean resetLayout;
    /**
     * Only gate for notifyZoomedViewBoundsChanged; while false, onZoomedViewBoundsChanged is never
     * called.
     */
    private boolean isTwinViewActivated;

    /**
     * Makes measureView fit pages to the width only, and changes the double-tap scales, the frame
     * focus rules and the horizontal correction during interaction.
     */
    private boolean isSinglePageModeActivated;
    /**
     * Must be set before the first layout: layoutReaderView and setDisplayedViewIndex call
     * getCount on it without a null check.
     */
    private Adapter adapter;

    // Shadows the children of the adapterview
    private SparseArray<View> childViews;
    /**
     * Views removed from layout wait here and are handed back to adapter.getView as the
     * convertView, oldest first.
     */
    private LinkedList<View> viewCache;
    // Keeps track of what adapter index is current
    private int currentViewIndex;
    /**
     * Result of super.dispatchTouchEvent for the latest event, meaning a child handled it; onFling
     * does nothing while it is true.
     */
    private boolean eventConsumedByEnrichment;
    /**
     * Built with this view as its Runnable; prod() is called each time an animation starts or the
     * current page changes.
     */
    private Stepper stepper;

    /**
     * When true, pinch and double tap zooming are ignored
     */
    private boolean isZoomingDisabled;
    /**
     * Time of the second tap's ACTION_DOWN, compared with its ACTION_UP in onDoubleTapEvent.
     */
    private long doubleTapStartTime;

    public ReaderView(Context context) {
        super(context);
        init(context);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here. Both detectors report to this view, and because it
     * implements OnDoubleTapListener, GestureDetector also delivers double-tap callbacks to it. A
     * capacity of 3 matches the current page plus two neighbours.
     */
    private void init(Context context) {
        childViews = new SparseArray<View>(3);
        viewCache = new LinkedList<View>();
        this.gestureDetector = new GestureDetectorCompat(context, this);
        this.scaleGestureDetector = new ScaleGestureDetector(context, this);
        this.scroller = new DirectionalScroller(context);
        this.stepper = new Stepper(this, this);
    }

    /**
     * Only stored; it takes effect on the next measure and layout, since no requestLayout is
     * issued here.
     */
    public void setSinglePageModeActivated(boolean isSinglePageInLandscapeActivated) {
        this.isSinglePageModeActivated = isSinglePageInLandscapeActivated;
    }

    /**
     * Read on every pinch step and double tap, so a change applies to the next gesture step.
     */
    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.isZoomingDisabled = zoomingDisabled;
    }

    public void setTwinViewActivated(boolean isTwinViewEnabled) {
        this.isTwinViewActivated = isTwinViewEnabled;
    }

    public int getDisplayedViewIndex() {
        return currentViewIndex;
    }

    /**
     * @param newPageIndex index of the page to display
     * @return false if this page is already displayed, else true
     */
    public boolean setDisplayedViewIndex(int newPageIndex) {
        // An index outside 0 to count-1 leaves everything unchanged yet still returns true.
        if (newPageIndex == currentViewIndex) {
            return false;
        }
        if (newPageIndex >= 0 && newPageIndex < adapter.getCount()) {
            // The old index is reported before currentViewIndex changes and the new one after, the
            // same order layoutReaderView uses when a swipe crosses pages.
            onMoveOffChild(currentViewIndex);
            currentViewIndex = newPageIndex;
            onMoveToChild(newPageIndex);
            // Force a reset to our default view state
            resetLayout = true;
            requestLayout();
        }
        return true;
    }

    /**
     * Runs the child setup again on every child currently held
     */
    public void resetupChildren() {
        // SparseArray is walked by position; keyAt gives the adapter index that onChildSetup
        // expects.
        for (int i = 0; i < childViews.size(); i++) {
            onChildSetup(childViews.keyAt(i), childViews.valueAt(i));
        }
    }

    /**
     * This method apply a specific behavior on all the child added to the AdapterView
     */
    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < childViews.size(); i++) {
            mapper.applyToView(childViews.valueAt(i));
        }
    }

    /**
     * The view has stopped zooming / dragging / scrolling
     */
    abstract void onSettle(View v);

    /**
     * The view has started moving again
     */
    abstract void onUnsettle(View v);

    /**
     * Advances a running scroll animation, or settles the current view once it is finished
     * and the user is no longer touching the screen
     */
    public void run() {
        // While a fling or slide runs, each step updates the scroll coordinates and requests a
        // layout so layoutReaderView moves the page, then prods the stepper again. Once it has
        // finished, the page is settled only if no finger is down; otherwise nothing happens until
        // the touch ends.
        if (!scroller.isFinished()) {
            scroller.updateScrollCoordinates();
            requestLayout();
            stepper.prod();
            notifyZoomedViewBoundsChanged(getSelectedView());
        } else if (!scroller.isUserInteracting()) {
            View selectedView = getSelectedView();
            if (selectedView != null) {
                postSettle(selectedView);
            }
        }
    }
    /**
     * post defers onSettle to the view's message queue, so it runs after the current layout or
     * touch handling returns.
     */
    private void postSettle(final View v) {
        post(() -> {
            onSettle(v);
        });
    }

    /**
     * Gives the visible part of the page as fractions of its measured size. Example: page
     * 2000x3000 laid out at left -500, top -600 in a 1000x1500 view gives l 0.25, t 0.2, r
     * (500+1000)/2000 = 0.75, b (600+1500)/3000 = 0.7. When the page is smaller than the screen, r
     * and b exceed 1.
     */
    private RectF getZoomedRect(View selectedView) {
        float left = 0;
        float top = 0;

        if (selectedView.getLeft() < 0) {
            left = -selectedView.getLeft();
        }
        if (selectedView.getTop() < 0) {
            top = -selectedView.getTop();
        }
        float l = left / (float) selectedView.getMeasuredWidth();
        float t = top / (float) selectedView.getMeasuredHeight();
        float r = (left + this.getMeasuredWidth()) / (float) selectedView.getMeasuredWidth();
        float b = (top + this.getMeasuredHeight()) / (float) selectedView.getMeasuredHeight();
        return new RectF(l, t, r, b);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops any fling or slide so a new touch takes over the page where it is; returning true
        // lets the detector keep tracking this gesture.
        scroller.forceFinished(true);
        return true;
    }

    /**
     * Either slides the neighbouring page onto the screen or flings the current page within its bounds
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are ignored during a pinch or zoom animation, and when a child consumed the
        // touch.
        if (scroller.isScaling() || eventConsumedByEnrichment) {
            return true;
        }
        // Once the scroller has locked an axis, the other velocity component is dropped so the
        // fling stays on that axis.
        scroller.updateScrollDirection(velocityX, velocityY);
        if (scroller.getScrollDirection() == DirectionalScroller.ScrollDirection.VERTICAL) {
            velocityX = 0;
        } else if (scroller.getScrollDirection() == DirectionalScroller.ScrollDirection.HORIZONTAL) {
            velocityY = 0;
        }
        View selectedView = getSelectedView();
        if (selectedView != null) {

            // A leftward fling changes page only when scrollBounds.left is at least 0, and a
            // rightward one only when scrollBounds.right is at most 0; any other fling pans the
            // current page.
            Rect scrollBounds = scroller.getScrollBounds(this, selectedView);
            DirectionalScroller.MovingDirection direction = scroller.directionOfTravel(velocityX, velocityY);
            if (direction == DirectionalScroller.MovingDirection.LEFT && scrollBounds.left >= 0) {
                // Fling off to the left bring next view onscreen
                View nv = getPageAtIndex(currentViewIndex + 1);
                if (nv != null) {
                    slideViewOntoScreen(nv);
                    return true;
                }
            } else if (direction == DirectionalScroller.MovingDirection.RIGHT && scrollBounds.right <= 0) {
                // Fling off to the right bring previous view onscreen
                View nv = getPageAtIndex(currentViewIndex - 1);
                if (nv != null) {
                    slideViewOntoScreen(nv);
                    return true;
                }
            }
            // The fling below starts at 0,0, so the scroller's last coordinates must be reset to
            // match.
            scroller.resetScrollerLastCoordinates();
            // If the page has a hope of being big enough for a fling to be
            // allowed then do the fling
            Rect expandedScrollBounds = new Rect(scrollBounds);
            // Example: bounds (-300, -50, 0, 0) grow to (-400, -150, 100, 100), which contains the
            // origin, so the fling is allowed.
            expandedScrollBounds.inset(-FLING_MARGIN, -FLING_MARGIN);
            if (scroller.withinBoundsInDirectionOfTravel(scrollBounds, velocityX, velocityY) && expandedScrollBounds.contains(0, 0)) {
                // Limits taken from the scroll bounds keep the fling from carrying the page past
                // its edges.
                scroller.fling(0, 0, (int) velocityX, (int) velocityY, scrollBounds.left, scrollBounds.right, scrollBounds.top, scrollBounds.bottom);
                stepper.prod();
            }
        }
        return true;
    }

    /**
     * Null when no child exists for that adapter index.
     */
    private ReaderPageLayout getPageAtIndex(int p) {
        return (ReaderPageLayout) childViews.get(p);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public ReaderPageLayout getSelectedView() {
        return getPageAtIndex(currentViewIndex);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Bitmaps of a replaced PDFViewerPageAdapter are released; setting the same adapter again
        // keeps them.
        if (this.adapter != null && adapter != this.adapter) {
            if (this.adapter instanceof PDFViewerPageAdapter) {
                ((PDFViewerPageAdapter) this.adapter).releaseBitmaps();
            }
        }
        this.adapter = adapter;
        // An invalidated adapter (page mode changed) rebuilds every child.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                resetLayout = true;
                requestLayout();
            }
        });
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        // Pages are chosen with setDisplayedViewIndex instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieve a view from the (queue of) view we used
     */
    private View getCached() {
        // Returns null when the cache is empty, so adapter.getView receives no view to reuse.
        if (viewCache.size() == 0) {
            return null;
        } else {
            return viewCache.removeFirst();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports distance as last minus current position, so subtracting gives
        // the content movement. Example: the finger moves 30 px right, distanceX is -30, xScroll
        // grows by 30, and the next layout moves the page 30 px right. Deltas add up until that
        // layout consumes them.
        if (!scroller.isScaling()) {
            scroller.updateScrollDirection(distanceX, distanceY);
            if (scroller.getScrollDirection() == DirectionalScroller.ScrollDirection.VERTICAL) {
                distanceX = 0;
            } else if (scroller.getScrollDirection() == DirectionalScroller.ScrollDirection.HORIZONTAL) {
                distanceY = 0;
            }
            scroller.xScroll -= distanceX;
            scroller.yScroll -= distanceY;

            requestLayout();
            notifyZoomedViewBoundsChanged(getSelectedView());
        }

        return true;
    }

    /**
     * We use the ScaleGesture to fire the zooming the view
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The flag is set even while zooming is disabled, so scrolling and flinging stay
        // suppressed for the whole pinch. Pending drag offsets are dropped so they do not mix with
        // the scale.
        scroller.setScaling(true);
        scroller.xScroll = scroller.yScroll = 0;
        scroller.resetLastScaleFocus();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        //do not process scaling when zooming is disabled
        if (isZoomingDisabled) {
            return true;
        }
        ReaderPageLayout selectedView = getSelectedView();
        if (selectedView != null) {
            // getScaleFactor is the factor since the previous handled step, and
            // scaleViewFromFocusPoint receives it around the pinch focus.
            scroller.scaleViewFromFocusPoint(selectedView, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            requestLayout();
            notifyZoomedViewBoundsChanged(selectedView);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scroller.setScaling(false);
    }

    /**
     * In twin view mode, reports the visible part of the page (relative to its size),
     * the current velocity and the current zoom.
     */
    private void notifyZoomedViewBoundsChanged(ReaderPageLayout selectedView) {
        if (isTwinViewActivated && selectedView != null) {
            // During scaling a fixed 500 is reported in place of the scroller's velocity.
            float velocity = scroller.isScaling() ? 500 : scroller.getCurrVelocity();
            onZoomedViewBoundsChanged(getZoomedRect(selectedView), velocity, scroller.getCurrentScale());
        }
    }

    abstract void onZoomedViewBoundsChanged(RectF newZoomRect, float velocity, float currentZoom);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first; when none handles it, a HideEnrichmentEvent is posted on
        // the default EventBus. Both detectors then receive every event whatever the children did.
        eventConsumedByEnrichment = super.dispatchTouchEvent(ev);
        if (!eventConsumedByEnrichment) {
            EventBus.getDefault().post(new HideEnrichmentEvent());
        }
        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // IN case we stop in the middle of  the animation from the user
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // While this flag is set, run() and layoutReaderView do not settle or snap the page.
            scroller.setUserInteracting(true);
        }
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // Clearing the axis lock lets the next gesture choose a fresh axis.
            scroller.resetScrollDirection();
            scroller.setUserInteracting(false);
            ReaderPageLayout selectedView = getSelectedView();
            if (selectedView != null) {
                // With no fling running, the page is slid back within its bounds. If that starts a
                // slide, the second check fails and run() settles the page when the slide ends;
                // otherwise the page is already in place and is settled now.
                if (scroller.isFinished()) {
                    // If, at the end of user interaction, there is no
                    // current inertia, swing the page into place straight away
                    slideViewOntoScreen(selectedView);
                }
                if (scroller.isFinished()) {
                    postSettle(selectedView);
                }
            }
        }
        // A layout follows every event, and returning true keeps the rest of the gesture coming to
        // this view.
        requestLayout();

        return true;
    }

    /**
     * Handles both snapping the current page back and bringing a neighbour on screen after a
     * fling. It starts a 400 ms scroll from 0,0 by the correction and does nothing when the view
     * already lies within its bounds.
     */
    private void slideViewOntoScreen(View v) {
        Point corr = getCorrection(scroller.getScrollBounds(this, v));
        if (corr.x != 0 || corr.y != 0) {
            scroller.resetScrollerLastCoordinates();
            scroller.startScroll(0, 0, corr.x, corr.y, 400);
            stepper.prod();
        }
    }

    /**
     * Clamps 0 into the given bounds, giving the offset needed to bring the view back within them
     */
    private Point getCorrection(Rect vBounds) {
        // Example: bounds left -200, right -50 give max(0, -200) = 0, then min(0, -50) = -50, so x
        // = -50. When 0 lies within the bounds, the correction is 0.
        return new Point(Math.min(Math.max(0, vBounds.left), vBounds.right), Math.min(Math.max(0, vBounds.top), vBounds.bottom));
    }

    /**
     * Like post settle but for unsettle
     */
    private void postUnsettle(final View v) {
        // Deferred to the message queue like postSettle.
        post(() -> {
            onUnsettle(v);
        });
    }

    /**
     * Called after currentViewIndex has moved to i.
     */
    abstract void onMoveToChild(int i);

    /**
     * Called while currentViewIndex is still i, just before it changes.
     */
    abstract void onMoveOffChild(int i);

    /**
     * Called just before a view leaves the layout, whether it is cached or dropped.
     */
    abstract void onNotInUse(View v);

    /**
     * Called once a view from the adapter is added and measured, and again for each child from
     * resetupChildren.
     */
    abstract void onChildSetup(int i, View v);

    /**
     * Posted after a layout that began with no children, with the index read when it runs.
     */
    abstract void onInitialized(int i);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureView fits children to getWidth() and getHeight(), the size from the last layout,
        // not the spec being measured here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            measureView(getChildAt(i));
        }
    }

    /**
     * Lays out the current view and its previous and next neighbours
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            // An OutOfMemoryError ends the layout early and is logged instead of crashing;
            // getMessage can be null, so an empty string is logged then.
            layoutReaderView();
        } catch (OutOfMemoryError e) {
            Log.d("OOM during layout", e.getMessage() != null ? e.getMessage() : "");
        }
    }

    private void layoutReaderView() {
        // Preview doesn't set child layout immediately, so stop requestLayout() being called
        if (isInEditMode())
            return;
        // "Edit mode" is when the ReaderView is previewed manually in an ide.
        // Normally this method is called for the first time from onLayout()
        boolean firstDisplay = childViews.size() <= 0;
        View cv = getSelectedView();
        // when change view ignore this action
        if (!resetLayout) {
            if (cv != null) {
                //check with the size of screen minus
                Point subScreenSize = subScreenSizeOffset(cv);
                // The current page's right edge, plus its centring offset, 10 px and the pending
                // scroll, is compared with the screen middle. Example: width 1000, left -700, page
                // width 1000, offset 0, xScroll -20 gives 290, below 500, so the next page becomes
                // current.
                boolean moveToNext = (cv.getLeft() + cv.getMeasuredWidth() + subScreenSize.x + 10 + scroller.xScroll) < getWidth() / 2;
                // Example: left 480, offset 0, xScroll 40 gives 480 - 0 - 10 + 40 = 510, at least
                // 500, so the previous page becomes current.
                boolean moveToPrevious = (cv.getLeft() - subScreenSize.x - 10 + scroller.xScroll) >= getWidth() / 2;
                if (moveToNext && currentViewIndex + 1 < adapter.getCount()) {
                    // The page being left is unsettled, and the stepper is prodded before the
                    // hooks see the index change.
                    postUnsettle(cv);
                    stepper.prod();
                    onMoveOffChild(currentViewIndex);
                    currentViewIndex++;
                    onMoveToChild(currentViewIndex);
                }
                if (moveToPrevious && currentViewIndex > 0) {
                    postUnsettle(cv);
                    stepper.prod();
                    onMoveOffChild(currentViewIndex);
                    currentViewIndex--;
                    onMoveToChild(currentViewIndex);
                }
            }
            // The keys are copied first, because removing entries while walking the SparseArray by
            // position would skip some of them.
            int[] childIndices = new int[childViews.size()];
            int size = childViews.size();
            for (int i = 0; i < size; i++) {
                childIndices[i] = childViews.keyAt(i);
            }
            for (int i : childIndices) {
                int currentViewIndexPlus = currentViewIndex + 1;
                // Keeps only indices current-1 to current+1. removeViewInLayout detaches without
                // requesting another layout, and the view is kept for reuse.
                if (i < currentViewIndex - 1 || i > currentViewIndexPlus) {
                    View pageView = getPageAtIndex(i);
                    onNotInUse(pageView);
                    viewCache.add(pageView);
                    removeViewInLayout(pageView);
                    childViews.remove(i);
                }
            }
        } else {
            // Views pass through onNotInUse and are then dropped, because viewCache is cleared, so
            // the rebuild gets views from the adapter with no convertView.
            resetLayout = false;
            scroller.xScroll = scroller.yScroll = 0;
            // Remove all children and start again
            int n = childViews.size();
            for (int i = 0; i < n; i++) {
                View v = childViews.valueAt(i);
                onNotInUse(v);
                viewCache.add(v);
                removeViewInLayout(v);
            }
            childViews.clear();
            viewCache.clear();
            stepper.prod();
        }
        // True on first display, after a reset or after a jump to a page with no child; such a
        // page is centred and any pending offset is ignored.
        boolean isNewCurrentView = getSelectedView() == null;
        View currentView = getOrCreateChild(currentViewIndex);
        // Work out where things are going to go...
        // Size of the centered on screen area taking into account zooming, maybe the page has been resized due to orientation
        final Point subScreenOffset = subScreenSizeOffset(currentView);
        int curLeft;
        int curTop;
        if (isNewCurrentView) {  //new view: center it on screen
            curLeft = subScreenOffset.x;
            curTop = subScreenOffset.y;
        } else {
            curLeft = currentView.getLeft() + scroller.xScroll;
            curTop = currentView.getTop() + scroller.yScroll;
        }
        // Zeroed once consumed, so each drag delta moves the page exactly once.
        scroller.xScroll = scroller.yScroll = 0;
        int curRight = curLeft + currentView.getMeasuredWidth();
        int curBottom = curTop + currentView.getMeasuredHeight();

        // At rest, both axes are corrected into bounds. During a touch or animation, a page taller
        // than the screen pans freely up and down and is only corrected sideways when it fits the
        // width outside single-page mode. A shorter page is corrected only vertically, leaving
        // horizontal movement free for swiping.
        if (!scroller.isUserInteracting() && scroller.isFinished()) {
            // No touch and no running animation: bring the view back within its bounds
            Point corr = getCorrection(scroller.getScrollBounds(this, curLeft, curTop, curRight, curBottom));
            curLeft += corr.x;
            curRight += corr.x;
            curTop += corr.y;
            curBottom += corr.y;
        } else {
            if (currentView.getMeasuredHeight() > getHeight()) {
                // when the screen is in view mode, not in single mode
                if (!isSinglePageModeActivated && currentView.getMeasuredWidth() <= getWidth()) {
                    Point corr = getCorrection(scroller.getScrollBounds(this, curLeft, curTop, curRight, curBottom));
                    curLeft += corr.x;
                    curRight += corr.x;
                }
            } else {
                Point corr = getCorrection(scroller.getScrollBounds(this, curLeft, curTop, curRight, curBottom));
                curTop += corr.y;
                curBottom += corr.y;
            }
        }

        //position the view in the scrollcoordinate
        currentView.layout(curLeft, curTop, curRight, curBottom);
        // Example: screen 1000 wide, both pages 800 wide, each centring offset 100, so offset =
        // 100 + 20 + 100 = 220. With curLeft 100, the left neighbour spans -920 to -120.
        if (currentViewIndex > 0) {
            View leftView = getOrCreateChild(currentViewIndex - 1);
            Point leftSubScreenOffset = subScreenSizeOffset(leftView);
            int offset = subScreenOffset.x + GAP + leftSubScreenOffset.x;
            int leftViewLeft = curLeft - leftView.getMeasuredWidth() - offset;
            // Holds twice the centre, so the add-then-halve below centres the neighbour vertically
            // on the current page. Example: curTop 0, curBottom 1200, neighbour 1000 high gives
            // top 100 and bottom 1100.
            int currentViewCenterY = curBottom + curTop;
            leftView.layout(leftViewLeft, (currentViewCenterY - leftView.getMeasuredHeight()) / 2, curLeft - offset, (currentViewCenterY + leftView.getMeasuredHeight()) / 2);
        }
        // Mirrors the left neighbour; there is no right neighbour on the last page.
        if (currentViewIndex + 1 < adapter.getCount()) {
            View rightView = getOrCreateChild(currentViewIndex + 1);
            Point rightSubScreenOffset = subScreenSizeOffset(rightView);
            int offset = subScreenOffset.x + GAP + rightSubScreenOffset.x;
            int rightViewLeft = curRight + offset;
            int currentViewCenterY = curBottom + curTop;
            rightView.layout(rightViewLeft, (currentViewCenterY - rightView.getMeasuredHeight()) / 2, rightViewLeft + rightView.getMeasuredWidth(), (currentViewCenterY + rightView.getMeasuredHeight()) / 2);
        }

        invalidate();
        // Posting lets onInitialized run after this layout pass has finished.
        if (firstDisplay) {
            // Notify that the view is ready.
            post(() -> {
                onInitialized(currentViewIndex);
            });
        }
    }

    /**
     * Reuses the existing child, or asks the adapter for one, offering a cached view. A new view
     * is added and measured before onChildSetup sees it.
     */
    private View getOrCreateChild(int i) {
        View v = getPageAtIndex(i);
        if (v == null) {
            View cached = getCached();
            v = adapter.getView(i, cached, this);
            addAndMeasureChild(i, v);
            onChildSetup(i, v);
        }
        return v;
    }

    private void addAndMeasureChild(int i, View v) {
        LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Inserted at index 0 with layout requests suppressed, since this runs inside a layout
        // pass. childViews.append is fastest when the key is larger than every existing key and
        // otherwise acts like put.
        addViewInLayout(v, 0, params, true);
        childViews.append(i, v);
        measureView(v);
    }

    /**
     * The first measure gives the natural size, and the second sets an exact size of natural size
     * × fit scale × zoom; the arguments read the first result because they are evaluated before
     * the call. Example: natural 600x800 in a 1080x1920 view gives min(1.8, 2.4) = 1.8, so
     * 1080x1440 at zoom 1 and 2160x2880 at zoom 2. OR-ing EXACTLY with the size matches
     * makeMeasureSpec for sizes within the size mask.
     */
    private void measureView(View v) {
        // See what size the view wants to be
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Work out a scale that will fit it to this view
        float scale = Math.min((float) getWidth() / (float) v.getMeasuredWidth(), (float) getHeight() / (float) v.getMeasuredHeight());
        if (isSinglePageModeActivated) {
            scale = (float) getWidth() / (float) v.getMeasuredWidth();
        }
        // Apply the fitting scale and the current zoom
        v.measure(MeasureSpec.EXACTLY | (int) (v.getMeasuredWidth() * scale * scroller.getCurrentScale()), MeasureSpec.EXACTLY
                | (int) (v.getMeasuredHeight() * scale * scroller.getCurrentScale()));

    }

    /**
     * Example: a 1000-px-wide view and an 800-px page give 100; a wider page gives 0.
     */
    private Point subScreenSizeOffset(View v) {
        return new Point(Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0), Math.max((getHeight() - v.getMeasuredHeight()) / 2, 0));
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Returning false here leaves taps to onSingleTapConfirmed, which fires only once no second
     * tap follows.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // False when there is no current page, otherwise whatever the page's own handler returns.
        return getSelectedView() != null && getSelectedView().triggerSingleTapEvent(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Zooming waits for the second tap's ACTION_UP in onDoubleTapEvent.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Only a second tap released within 400 ms of going down counts; a longer second press
        // does not zoom.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            doubleTapStartTime = SystemClock.elapsedRealtime();
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            long currentTap = SystemClock.elapsedRealtime();
            long elapsedTime = currentTap - doubleTapStartTime;
            //Double Tap Detected
            if (elapsedTime < 400L) {
                ReaderPageLayout selectedView = getSelectedView();
                // The page handles the double tap first, and the view zooms only when the page
                // declines and zooming is enabled.
                if (!selectedView.triggerDoubleTapEvent(e) && !isZoomingDisabled) {
                    workoutDoubleTapZoom(e, selectedView);
                }
            }
        }

        return true;
    }

    private void workoutDoubleTapZoom(MotionEvent e, ReaderPageLayout selectedView) {
        final PointF focusPoint = new PointF();
        focusPoint.x = e.getRawX();
        focusPoint.y = e.getRawY();
        // stays 0 when already zoomed: the animation then goes back to the default scale
        float newScale = 0;
        //check if the target contain a frame or a hotspot

        //the point where we clicked
        final PointF selectedPoint = new PointF(e.getRawX() - selectedView.getX(), e.getY() - selectedView.getTop());
        RectF rectForCoordinatesIfAny = selectedView.getPageView().getFrameForCoordinatesIfAny(selectedPoint);
        // Exact float comparison: any other scale, however close to 1, counts as zoomed and
        // animates back to 1.
        if (scroller.getCurrentScale() == 1.0f) {
            //zoom in
            if (rectForCoordinatesIfAny != null) {
                resolveFocusPointXAxisForFrameZoom(selectedView, focusPoint, rectForCoordinatesIfAny);
                newScale = resolveDoubleTapScale(selectedView, rectForCoordinatesIfAny);
                Log.e("selected Frame", rectForCoordinatesIfAny.toString());
            } else {
                newScale = resolveDoubleTapScale(selectedView, null);
            }
        }
        ZoomAnimation zoomAnimation = new ZoomAnimation(focusPoint, newScale);
        startAnimation(zoomAnimation);

    }

    /**
     * With a frame, the target is the frame width plus a margin of GAP dp (40 dp on tablets),
     * widened 1.6x on tablets in landscape. Example: page 1000 px, frame 350 px, margin 50 px
     * gives 1000 / 400 = 2.5. A 950 px frame gives 1.0, which is raised to 1.1; the negated test
     * also turns a NaN into 1.1.
     */
    private float resolveDoubleTapScale(ReaderPageLayout selectedView, RectF rectForCoordinatesIfAny) {
        if (rectForCoordinatesIfAny == null) {
            return getDefaultDoubleTapScale();
        } else {
            int gap = ReaderUtils.convertDpToPx(getContext(), GAP);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                gap = ReaderUtils.convertDpToPx(getContext(), 40);
            }
            float targetWidth = gap + rectForCoordinatesIfAny.width();
            if (getResources().getBoolean(R.bool.deviceIsATablet) && isInLandscape()) {
                targetWidth *= 1.6f;
            }

            float scale = (float) selectedView.getWidth() / targetWidth;
            if (!(scale > 1.1f)) {
                return 1.1f;
            }

            return scale;
        }
    }


    /**
     * In tablet two-page landscape, the scale makes the zoomed page twice the screen width.
     * Example: page 1600 on a 2000 screen gives 2 / 0.8 = 2.5.
     */
    private float getDefaultDoubleTapScale() {
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            if (isSinglePageModeActivated) {
                return 2.5f;
            } else {
                if (isInLandscape()) {
                    final float pageWidth = getSelectedView().getWidth();
                    final float screenWidth = getWidth();
                    return 2.0f / (pageWidth / screenWidth);
                } else {
                    return 3.33f;
                }
            }
        } else {
            //device is a phone
            if (isSinglePageModeActivated) {
                return 2.5f;
            } else {
                if (isInLandscape()) {
                    return 5.5f;
                } else {
                    return 3.33f;
                }
            }
        }
    }

    private boolean isInLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Fix the ZoomAnimation when the frame is close to the middle
     */
    private void resolveFocusPointXAxisForFrameZoom(ReaderPageLayout selectedView, PointF focusPoint, RectF rectForCoordinatesIfAny) {
        //reset the focus point according to the frame position and the left margin
        float distanceAbsLeftFrame = Math.abs(rectForCoordinatesIfAny.left);
        float distanceAbsRightFrame = Math.abs(selectedView.getWidth() - rectForCoordinatesIfAny.right);
        boolean isNearLeftSideOfTheScreen = distanceAbsLeftFrame < distanceAbsRightFrame;

        // In landscape outside single-page mode, distances are measured against half the width as
        // well as the outer edges, to tell which half holds the frame.
        if (isInLandscape() && !isSinglePageModeActivated) {
            if (isNearLeftSideOfTheScreen) {
                //compare to page center
                float distanceAbsLeftFrameFromMiddle = Math.abs(rectForCoordinatesIfAny.left);
                float distanceAbsRightFrameFromMiddle = Math.abs(selectedView.getWidth() / 2f - rectForCoordinatesIfAny.right);
                boolean isFullyInFirstPage = distanceAbsLeftFrameFromMiddle < distanceAbsRightFrameFromMiddle;
                if (isFullyInFirstPage) {
                    float leftMarginRatio = distanceAbsLeftFrameFromMiddle / (selectedView.getWidth() / 2f);
                    focusPoint.x = rectForCoordinatesIfAny.left + leftMarginRatio * rectForCoordinatesIfAny.width();
                } else {
                    float rightMarginRatio = distanceAbsRightFrameFromMiddle / (selectedView.getWidth() / 2f);
                    focusPoint.x = rectForCoordinatesIfAny.right - rightMarginRatio * rectForCoordinatesIfAny.width();
                }
            } else {
                //compare to page center
                float distanceAbsLeftFrameFromMiddle = Math.abs(rectForCoordinatesIfAny.left - selectedView.getWidth() / 2f);
                float distanceAbsRightFrameFromMiddle = Math.abs(selectedView.getWidth() - rectForCoordinatesIfAny.right);
                boolean isFullyInSecondPage = distanceAbsLeftFrameFromMiddle < distanceAbsRightFrameFromMiddle;
                if (isFullyInSecondPage) {
                    focusPoint.x = selectedView.getLeft() + rectForCoordinatesIfAny.right;
                } else {
                    float rightMarginRatio = distanceAbsRightFrameFromMiddle / (selectedView.getWidth() / 2f);
                    focusPoint.x = getWidth() - (selectedView.getWidth() - rectForCoordinatesIfAny.right) - rightMarginRatio * rectForCoordinatesIfAny.width();
                }
            }
        } else {
            if (isNearLeftSideOfTheScreen) {
                //take into account the margin ratio used
                float leftMarginRatio = distanceAbsLeftFrame / selectedView.getWidth();
                focusPoint.x = rectForCoordinatesIfAny.left + leftMarginRatio * rectForCoordinatesIfAny.width();
            } else {
                float rightMarginRatio = distanceAbsRightFrame / selectedView.getWidth();
                focusPoint.x = rectForCoordinatesIfAny.right - rightMarginRatio * rectForCoordinatesIfAny.width();
            }
            // Float division, so a frame touching the right edge gives Infinity or NaN and skips
            // centring. Example: frame 300 to 700 on a 1000 page gives 300 / 300 = 1, so the focus
            // moves to the screen centre.
            double ratioBetweenSides = distanceAbsLeftFrame / distanceAbsRightFrame;
            if ((ratioBetweenSides > 0.9) && (ratioBetweenSides) < 1.1) {
                focusPoint.x = getWidth() * 1.0f / 2;
            }
        }

    }

    /**
     * Picks the focus x from the third of the page that was tapped. Example in portrait on a
     * 1000-px view: 50, 500 or 950; in landscape the outer thirds use 0 and the full width.
     */
    private void resolveDezoomPoint(MotionEvent e, ReaderPageLayout selectedView, PointF focusPoint) {
        int currentPageLeftBorder = selectedView.getLeft() + (selectedView.getWidth() / 3);
        int rightPageLeftBorder = selectedView.getLeft() + selectedView.getWidth() * 2 / 3;
        if (e.getX() < currentPageLeftBorder) {
            //tap on the left third of the view
            focusPoint.x = isInLandscape() ? 0f : getWidth() * 5f / 100;
        } else if (e.getX() < rightPageLeftBorder) {
            //tap on the middle third of the view
            focusPoint.x = getWidth() * 1.0f / 2;
        } else {
            //tap on the right third of the view
            focusPoint.x = isInLandscape() ? getWidth() : getWidth() * 95f / 100;
        }
    }


    /**
     * Receives each current child from applyToChildren.
     */
    public abstract static class ViewMapper {
        protected abstract void applyToView(View v);
    }

    /**
     * Animates from the current zoom to the goal over 250 ms with AccelerateInterpolator(2). Each
     * frame, the absolute scale is turned into a factor relative to the current zoom, because
     * scaleViewFromFocusPoint takes incremental factors like a pinch step.
     */
    class ZoomAnimation extends Animation {
        private final ReaderPageLayout readerPageLayout;
        private final PointF focusPoint;
        private final float startScale;
        private final float goalScale;
        /**
         * Setting the scaling flag makes flings and scrolls ignored during the animation; the end
         * settles the animated page and clears the flag.
         */
        private final AnimationListener animationListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                scroller.setScaling(true);
                scroller.xScroll = scroller.yScroll = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postSettle(readerPageLayout);
                scroller.setScaling(false);
            }
        };

        /**
         * The page is captured here, so the animation keeps zooming it even if another page
         * becomes current.
         */
        private ZoomAnimation(PointF focusPoint, float newScale) {
            this.focusPoint = focusPoint;
            this.readerPageLayout = getSelectedView();
            this.startScale = scroller.getCurrentScale();
            // From a zoomed state the goal is always 1.0, which is why the 0 newScale passed then
            // is never used.
            this.goalScale = scroller.getCurrentScale() != 1.0f ? 1.0f : newScale;
            this.setDuration(250L);
            this.setInterpolator(new AccelerateInterpolator(2));
            this.setAnimationListener(animationListener);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (readerPageLayout != null) {
                final float scaleDifference = goalScale - startScale;
                // Example: start 1, goal 2.5, interpolated 0.5 gives 1.75; with the current zoom
                // at 1.4 the factor passed on is 1.25.
                final float scaleValue = startScale + (scaleDifference * interpolatedTime);
                final float scaleValueToNotifyPageView = scaleValue / scroller.getCurrentScale();
                //update the scale for this specific view
                scroller.scaleViewFromFocusPoint(readerPageLayout, scaleValueToNotifyPageView, focusPoint.x, focusPoint.y);
                requestLayout();
                notifyZoomedViewBoundsChanged(readerPageLayout);
            }
        }


    }

}
