package com.melvarex.viewer.view.widget;

import android.graphics.PointF;

/**
 * A point of a custom zone shape with its Bezier control points, all as factors of the zone size.
 * A missing control point is null: the curve then leaves or reaches the point straight.
 */
public class CurvePoint {
    public final PointF point;
    public final PointF previousControlPoint;
    public final PointF nextControlPoint;

    public CurvePoint(PointF point, PointF previousControlPoint, PointF nextControlPoint) {
        this.point = point;
        this.previousControlPoint = previousControlPoint;
        this.nextControlPoint = nextControlPoint;
    }
}
