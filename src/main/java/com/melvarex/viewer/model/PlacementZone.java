/*
 * Describes where an enrichment sits and how it looks: a shape, an origin and size, a packed color
 * and a list of curve points for drawn outlines. fillObjectFromJSON sets the shape and color only
 * when their keys exist, always overwrites the four factors, and appends every entry of Points to
 * pointsList. The list is final and only appended to, so parsing twice doubles the points. A
 * JSONException, for instance from a point without X, is printed and leaves later points and
 * fields as they were.
 */
package com.melvarex.viewer.model;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import com.melvarex.viewer.view.widget.CurvePoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementZone {

    public enum ZoneShape {
        RECTANGLE,
        OVAL,
        CUSTOM;
    }

    /**
     * RECTANGLE is kept when Type is absent and is also given for any name other than lowercase
     * "oval" or "custom".
     */
    public ZoneShape zoneShape = ZoneShape.RECTANGLE;

    public final List<CurvePoint> pointsList = new ArrayList<CurvePoint>();

    public float originXFactor;
    public float originYFactor;

    public float widthFactor;
    public float heightFactor;

    /**
     * 0 packs every channel as zero, which Android treats as fully transparent, until a Color
     * object is read.
     */
    public int color = 0;

    public void fillObjectFromJSON(final JSONObject jsonData) {
        try {
            if (jsonData.has("Type")) {
                zoneShape = getZoneShapeFromName(jsonData.getString("Type"));
            }
            // optDouble yields NaN for a missing key, so an absent X, Y, Width or Height leaves
            // that factor as NaN, not 0.
            originXFactor = (float) jsonData.optDouble("X");
            originYFactor = (float) jsonData.optDouble("Y");
            widthFactor = (float) jsonData.optDouble("Width");
            heightFactor = (float) jsonData.optDouble("Height");

            if (jsonData.has("Color")) {
                final JSONObject colorJson = jsonData.getJSONObject("Color");
                // Color.argb packs the four 0-255 channels into one int; for example, A 255, R
                // 255, G 0, B 0 gives 0xFFFF0000. All four keys are required, and a missing one
                // throws.
                color = Color
                        .argb(colorJson.getInt("A"), colorJson.getInt("R"),
                                colorJson.getInt("G"), colorJson.getInt("B"));
            }

            if (jsonData.has("Points") && !jsonData.isNull("Points")) {
                final JSONArray pointsArray = jsonData.getJSONArray("Points");
                JSONObject pointJson;
                JSONArray controlPointsArray;
                JSONObject controlPointJson;
                PointF currentCurvePoint;
                PointF currentCurvePointPrevious;
                PointF currentCurvePointNext;
                CurvePoint currentPoint;
                for (int pointsIndex = 0; pointsIndex < pointsArray.length(); pointsIndex++) {
                    pointJson = pointsArray.getJSONObject(pointsIndex);
                    currentCurvePoint = new PointF(
                            (float) pointJson.getDouble("X"), (float) pointJson.getDouble("Y"));
                    // Control points are optional and never carried over from a previous point
                    currentCurvePointPrevious = null;
                    currentCurvePointNext = null;
                    if (pointJson.has("ControlsPoints") &&
                            !pointJson.isNull("ControlsPoints")) {
                        controlPointsArray = pointJson
                                .getJSONArray("ControlsPoints");
                        // The first control point fills the previous slot and the second fills the
                        // next slot; further entries are ignored. An array with a single entry
                        // sets only the previous control.
                        if (controlPointsArray.length() >= 1 &&
                                (controlPointJson = controlPointsArray
                                        .getJSONObject(0)) != null) {
                            currentCurvePointPrevious = new PointF((float) controlPointJson
                                    .getDouble("X"),
                                    (float) controlPointJson.getDouble("Y"));
                        }
                        if (controlPointsArray.length() >= 2 &&
                                (controlPointJson = controlPointsArray
                                        .getJSONObject(1)) != null) {
                            currentCurvePointNext = new PointF((float) controlPointJson
                                    .getDouble("X"),
                                    (float) controlPointJson.getDouble("Y"));
                        }
                    }
                    currentPoint = new CurvePoint(
                            currentCurvePoint,
                            currentCurvePointPrevious,
                            currentCurvePointNext
                    );
                    pointsList.add(currentPoint);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ZoneShape getZoneShapeFromName(final String zoneShapeName) {
        if (TextUtils.equals(zoneShapeName, "oval")) {
            return ZoneShape.OVAL;
        }
        if (TextUtils.equals(zoneShapeName, "custom")) {
            return ZoneShape.CUSTOM;
        }
        return ZoneShape.RECTANGLE;
    }
}
