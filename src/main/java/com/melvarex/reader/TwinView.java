/*
 * Draws a page thumbnail with an overlay that darkens everything outside the currently visible
 * part of the page and outlines that part. Callers supply the bitmap through setThumbBitmap, and
 * the visible region, as fractions of the thumbnail size, through drawVisibleRectangleOnJoystick,
 * which also triggers a redraw. setTwinIsShown fades the view in or out, and a flag makes it
 * ignore requests while a fade is running.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AspectRatioImageView;

public class TwinView extends AspectRatioImageView {

    private static final float VIEW_ALPHA = 0.9f;
    private static final double TRANSPARENCY = 0.6;
    private static final int ANIMATION_DURATION = 300;

    /**
     * Fill for the darkening strips; an alpha of 102 out of 255 makes them about 40% opaque.
     */
    private final Paint semitransparentPaint = new Paint();
    private final RectF[] darkRectangles;
    private final Paint bordersPaint;
    private final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    private RectF visibleRectangle;
    private boolean isViewAnimating;

    /**
     * Starts visible at the resting alpha and, in landscape, turned 30 degrees about the vertical
     * axis.
     */
    public TwinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        semitransparentPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
        semitransparentPaint.setAlpha(102);

        darkRectangles = new RectF[4];

        darkRectangles[0] = new RectF();
        darkRectangles[1] = new RectF();
        darkRectangles[2] = new RectF();
        darkRectangles[3] = new RectF();

        bordersPaint = new Paint();
        bordersPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
        bordersPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
        bordersPaint.setStyle(Paint.Style.STROKE);
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRotationY(30);
        }
        setVisibility(VISIBLE);
        setAlpha(VIEW_ALPHA);
    }

    /**
     * A null or recycled bitmap is ignored, so the previous image stays in place.
     */
    void setThumbBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            setImageBitmap(bitmap);
        }
    }

    /**
     * The rectangle is kept by reference, not copied; its coordinates are fractions of the view
     * size, from 0 to 1.
     */
    void drawVisibleRectangleOnJoystick(RectF rect) {
        visibleRectangle = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        // The cast relies on the drawable being a BitmapDrawable, as setImageBitmap provides. A
        // recycled bitmap skips only the image, not the overlay.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }

        if (visibleRectangle == null) {
            return;
        }

        // Visible rectangle is given in relative coordinates (0..1)
        final float left = visibleRectangle.left * getMeasuredWidth();
        final float top = visibleRectangle.top * getMeasuredHeight();
        final float right = visibleRectangle.right * getMeasuredWidth();
        final float bottom = visibleRectangle.bottom * getMeasuredHeight();

        // Darken everything around the visible area
        darkRectangles[0].set(0, 0, left, getMeasuredHeight());
        // Example: a 200x100 view with rect 0.25, 0.2, 0.75, 0.6 gives left 50, top 20, right 150
        // and bottom 60. The side strips then span the full height and cover the corners, so the
        // top and bottom strips run only from 50 to 150.
        darkRectangles[1].set(left, 0, right, top);
        darkRectangles[2].set(right, 0, getMeasuredWidth(), getMeasuredHeight());
        darkRectangles[3].set(left, bottom, right, getMeasuredHeight());

        for (RectF darkRectangle : darkRectangles) {
            canvas.drawRect(darkRectangle, semitransparentPaint);
        }

        // The outline uses the 2dp stroke paint and is drawn last, so it sits on top of the
        // strips.
        canvas.drawRect(left, top, right, bottom, bordersPaint);
    }

    /**
     * Acts only on a change of state; a view that is INVISIBLE is neither GONE nor VISIBLE, so
     * either request leaves it alone.
     */
    void setTwinIsShown(boolean visible) {
        if(visible && this.getVisibility() == GONE) {
            showViewAnimated();
        } else if(!visible && this.getVisibility() == VISIBLE) {
            hideViewAnimated();
        }
    }

    private void showViewAnimated() {
        if(isViewAnimating) {
            return;
        }

        // The view turns visible at alpha 0 only when the animation starts, then fades up to
        // VIEW_ALPHA over 300ms.
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(VIEW_ALPHA)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> {
                    isViewAnimating = true;
                    setAlpha(0);
                    setVisibility(VISIBLE);
                })
                .withEndAction(() -> isViewAnimating = false);
    }

    private void hideViewAnimated() {
        if(getVisibility() == GONE || isViewAnimating) {
            return;
        }

        // Fades to 0 and switches to GONE only at the end, so the view keeps its space until the
        // fade finishes.
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> {
                    isViewAnimating = true;
                })
                .withEndAction(() -> {
                    setVisibility(GONE);
                    isViewAnimating = false;
                });
    }

}
