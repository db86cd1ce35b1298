/*
 * Clips an image view's drawing to a shape rebuilt on every draw from the current size: a
 * rectangle, an oval, or a closed Bezier path scaled from factor points. Setters store the shape,
 * direction, points and colour and invalidate the view. onDraw builds the path, clips inside or
 * outside it, fills the optional colour, and lets the image draw within the clip.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.os.Build;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvarex.viewer.model.PlacementZone;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView drawn only inside (or only outside) the shape of its zone: the whole view, an oval, or
 * a closed Bezier path through the custom points. The background colour, if given, fills the same
 * area under the image.
 */
public class ShapedImageView extends AppCompatImageView {

    /**
     * INSIDE draws only within the shape, OUTSIDE only around it.
     */
    public enum DrawDirection {
        INSIDE,
        OUTSIDE
    }

    private DrawDirection drawDirection = DrawDirection.INSIDE;
    private PlacementZone.ZoneShape zoneShape = PlacementZone.ZoneShape.RECTANGLE;
    /**
     * Points accumulate across calls; nothing here clears them.
     */
    private final List<CurvePoint> pointFactorsList = new ArrayList<>();
    /**
     * Reused and reset on each draw.
     */
    private final Path shapePath = new Path();
    private boolean hasShapeBackgroundColor;
    private int shapeBackgroundColor;

    public ShapedImageView(Context context) {
        super(context);
        // FIT_XY stretches the drawable over the whole view, the same box the shape factors are
        // scaled to.
        setScaleType(ScaleType.FIT_XY);
    }

    public void setDrawShapeDirection(DrawDirection drawDirection) {
        this.drawDirection = drawDirection;
        invalidate();
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        invalidate();
    }

    /**
     * Appends after any points already held, so calling this twice extends the shape.
     */
    public void addPointFactorsList(List<CurvePoint> pointFactorsList) {
        this.pointFactorsList.addAll(pointFactorsList);
        invalidate();
    }

    /**
     * Once set, the fill stays on for every later draw.
     */
    public void drawShapeWithBackgroundColor(int color) {
        shapeBackgroundColor = color;
        hasShapeBackgroundColor = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        buildShapePath(getWidth(), getHeight());
        // Saving and restoring keeps the clip confined to this view's own drawing.
        int saveCount = canvas.save();
        if (drawDirection == DrawDirection.INSIDE) {
            canvas.clipPath(shapePath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(shapePath);
        } else {
            canvas.clipPath(shapePath, Region.Op.DIFFERENCE);
        }
        // The colour is drawn after clipping, so it fills only the shaped area, beneath the image
        // drawn next.
        if (hasShapeBackgroundColor) {
            canvas.drawColor(shapeBackgroundColor);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void buildShapePath(int width, int height) {
        shapePath.reset();
        // The oval is inscribed in the full view bounds.
        if (zoneShape == PlacementZone.ZoneShape.OVAL) {
            shapePath.addOval(0, 0, width, height, Path.Direction.CW);
        } else if (zoneShape == PlacementZone.ZoneShape.CUSTOM && !pointFactorsList.isEmpty()) {
            int count = pointFactorsList.size();
            PointF first = pointFactorsList.get(0).point;
            shapePath.moveTo(first.x * width, first.y * height);
            // Each segment goes from the previous point to the next one, the last back to the first.
            for (int i = 1; i <= count; i++) {
                CurvePoint from = pointFactorsList.get(i - 1);
                // With 3 points, i = 3 maps to index 0, so the last segment returns to the first
                // point.
                CurvePoint to = pointFactorsList.get(i % count);
                // A missing control point is replaced by its own point, so a segment with both
                // missing is a straight line; a point of (0.5, 0) in a 200 by 100 view becomes
                // (100, 0).
                PointF control1 = from.nextControlPoint != null ? from.nextControlPoint : from.point;
                PointF control2 = to.previousControlPoint != null ? to.previousControlPoint : to.point;
                shapePath.cubicTo(control1.x * width, control1.y * height,
                        control2.x * width, control2.y * height,
                        to.point.x * width, to.point.y * height);
            }
            shapePath.close();
        } else {
            // RECTANGLE and any other case cover the whole view.
            shapePath.addRect(0, 0, width, height, Path.Direction.CW);
        }
    }
}
