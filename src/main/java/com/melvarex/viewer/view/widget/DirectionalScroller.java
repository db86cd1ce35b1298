/*
 * An OverScroller extended with the pan-and-zoom state of a scrolled child view. It holds the
 * accumulated scroll offsets xScroll and yScroll, a zoom scale clamped to 1..15, a scroll
 * direction that is locked in per gesture, and flags for scaling and user interaction. Fling
 * progress is turned into offset deltas, getScrollBounds gives the range the offsets may be
 * corrected by, and scaleViewFromFocusPoint keeps the pinch focus fixed while zooming. Callers
 * reset the direction, the last scroller coordinates and the last scale focus between gestures.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.OverScroller;

import java.util.NoSuchElementException;

public class DirectionalScroller extends OverScroller {

    public static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 15.0f;

    public enum ScrollDirection {
        VERTICAL,
        HORIZONTAL,
        DIAGONAL,
        NONE
    }

    public enum  MovingDirection {
        DIAGONALLY,
        LEFT,
        RIGHT,
        UP,
        DOWN,
        NONE
    }

    private float currentScale;
    private int scrollerLastX;
    private int scrollerLastY;

    private boolean isScaling;
    private boolean isUserInteracting;

    private float lastScaleFocusX;
    private float lastScaleFocusY;

    private ScrollDirection scrollDirection;

    /**
     * Offsets added to the child's left and top to give its on-screen position.
     */
    public int xScroll;
    public int yScroll;

    public DirectionalScroller(Context context) {
        super(context);
        // A lower friction than the default makes flings travel further.
        setFriction(0.04f);

        setCurrentScale(MIN_SCALE);

        scrollDirection = ScrollDirection.NONE;
    }


    // Getters and Setters -----------------------------------------------------------------------

    public float getCurrentScale() {
        return currentScale;
    }

    public void setCurrentScale(float currentScale) {
        this.currentScale = currentScale;
    }

    public ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    /**
     * The first call after a reset decides the direction, and later calls do nothing until
     * resetScrollDirection. The tangent is |dy|/|dx|. Example: dx=10 and dy=20 give 2, which is
     * VERTICAL at low velocity (above 1.5) but DIAGONAL at high velocity (not above 2). With dx=0
     * the result is Infinity, which gives VERTICAL; with both values at 0 it is NaN, which fails
     * both tests and gives DIAGONAL.
     */
    public void updateScrollDirection(float distanceX, float distanceY) {
        if (scrollDirection != ScrollDirection.NONE) {
            return;
        }

        float absDistanceX = Math.abs(distanceX);
        float absDistanceY = Math.abs(distanceY);

        float scrollAngleTan = absDistanceY / absDistanceX;

        boolean lowVelocity = (Math.abs(getCurrVelocity()) < 2000);
        float lowAngleThreshold = lowVelocity ? 0.75f : 0.5f;
        float highAngleThreshold = lowVelocity ? 1.5f : 2f;

        if (scrollAngleTan > highAngleThreshold) {
            scrollDirection = ScrollDirection.VERTICAL;
        } else if (scrollAngleTan < lowAngleThreshold) {
            scrollDirection = ScrollDirection.HORIZONTAL;
        } else {
            scrollDirection = ScrollDirection.DIAGONAL;
        }
    }

    public void resetScrollDirection() {
        scrollDirection = ScrollDirection.NONE;
    }

    public boolean isScaling() {
        return isScaling;
    }

    public void setScaling(boolean scaling) {
        isScaling = scaling;
    }

    public boolean isUserInteracting() {
        return isUserInteracting;
    }

    public void setUserInteracting(boolean userInteracting) {
        isUserInteracting = userInteracting;
    }

    // Methods to update ScrollCoordinates -------------------------------------------------------

    public void updateScrollCoordinates() {
        // Adds only the change since the last call, so scroller positions act as relative deltas.
        // The last coordinates must match the scroller's start, which resetScrollerLastCoordinates
        // sets to 0.
        computeScrollOffset();
        int currX = getCurrX();
        int currY = getCurrY();
        xScroll += (currX - scrollerLastX);
        yScroll += (currY - scrollerLastY);
        scrollerLastX = currX;
        scrollerLastY = currY;
    }

    public void resetScrollerLastCoordinates() {
        scrollerLastX = scrollerLastY = 0;
    }

    public Rect getScrollBounds(View container, View child) {
        return getScrollBounds(container,
                child.getLeft() + xScroll,
                child.getTop() + yScroll,
                child.getLeft() + child.getMeasuredWidth() + xScroll,
                child.getTop() + child.getMeasuredHeight() + yScroll);
    }

    public Rect getScrollBounds(View container, int left, int top, int right, int bottom) {

        // The rect gives the allowed correction to the offsets. Example: a child spanning 0..2000
        // in a 1000-wide container allows -1000..0.
        int horizontalBound = container.getWidth() - right;
        int maxRight = -left;
        int verticalBound = container.getHeight() - bottom;
        int maxBottom = -top;

        // When the content is smaller than the container, center it
        if (horizontalBound > maxRight) {
            // Collapses the range to the centring shift. Example: a child spanning 100..500 in
            // 1000 gives (500 + -100)/2 = 200, which moves it to 300..700.
            horizontalBound = (horizontalBound + maxRight) / 2;
            maxRight = horizontalBound;
        }

        if (verticalBound > maxBottom) {
            verticalBound = (verticalBound + maxBottom) / 2;
            maxBottom = verticalBound;
        }

        return new Rect(horizontalBound, verticalBound, maxRight, maxBottom);
    }

    public MovingDirection directionOfTravel(float velocityX, float velocityY) {
        // One axis counts as the direction of travel only when it is more than twice the other.
        // Example: vx=300 and vy=100 give RIGHT, while vx=300 and vy=200 give DIAGONALLY.
        if (Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
            return (velocityX > 0) ? MovingDirection.RIGHT : MovingDirection.LEFT;
        } else if (Math.abs(velocityY) > 2 * Math.abs(velocityX)) {
            return (velocityY > 0) ? MovingDirection.DOWN : MovingDirection.UP;
        } else
            return MovingDirection.DIAGONALLY;
    }

    public boolean withinBoundsInDirectionOfTravel(Rect bounds, float velocityX, float velocityY) {
        return switch (directionOfTravel(velocityX, velocityY)) {
            // Rect.contains treats right and bottom as exclusive and is false for an empty rect,
            // so a centred, collapsed axis makes this false.
            case DIAGONALLY -> bounds.contains(0, 0);
            case LEFT -> bounds.left <= 0;
            case RIGHT -> bounds.right >= 0;
            case UP -> bounds.top <= 0;
            case DOWN -> bounds.bottom >= 0;
            // directionOfTravel never returns NONE, so this branch only covers the rest of the
            // enum.
            default -> throw new NoSuchElementException();
        };
    }

    public void scaleViewFromFocusPoint(View pageView,
                                        float scalingFactor,
                                        float focusX,
                                        float focusY) {

        if (pageView == null)
            return;

        float previousScale = currentScale;
        // The scale is clamped first, and the shift uses the ratio actually applied. At 15 with a
        // factor of 1.2, the delta is 1 and nothing moves.
        currentScale = Math.min(Math.max(currentScale * scalingFactor, MIN_SCALE), MAX_SCALE);
        float deltaScalingFactor = currentScale / previousScale;

        int distanceFromChildLeft = Math.round(focusX - (pageView.getLeft() + xScroll));
        int distanceFromChildTop = Math.round(focusY - (pageView.getTop() + yScroll));

        // Keeps the focus point over the same content. Example: scaling 1 to 2 with the focus 100
        // px from the child's left gives xScroll += 100 - 200, that is -100.
        xScroll += (distanceFromChildLeft - (distanceFromChildLeft * deltaScalingFactor));
        yScroll += (distanceFromChildTop - (distanceFromChildTop * deltaScalingFactor));

        // A negative value, set by resetLastScaleFocus at the start of a gesture, skips the pan
        // for the first call. Later calls also pan by how far the focus moved.
        if (lastScaleFocusX >= 0) {
            xScroll += (focusX - lastScaleFocusX);
        }

        if (lastScaleFocusY >= 0) {
            yScroll += (focusY - lastScaleFocusY);
        }

        lastScaleFocusX = focusX;
        lastScaleFocusY = focusY;
    }

    public void resetLastScaleFocus() {
        lastScaleFocusX = lastScaleFocusY = -1f;
    }
}
