/*
 * Image view that sizes itself to its drawable's aspect ratio: it fits inside the offered box when
 * the height is bounded, and derives the height from the width when the height is unspecified.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns −1 when there is no drawable, so onMeasure keeps the offered size.
     */
    private float getDrawableSideRatio() {
        Drawable drawable = getDrawable();

        if (drawable == null)
            return -1.f;

        return (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int finalHeight = MeasureSpec.getSize(heightMeasureSpec);

        float ratio = getDrawableSideRatio();

        if (ratio > 0f) {
            float viewRatio = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? 0f : (float) finalWidth / finalHeight;

            // A drawable that is proportionally wider keeps the width: 1600 by 900 in 1080 by 1080
            // gives round(1080 / 1.78) = 608. An unspecified height makes viewRatio 0, so this
            // branch is taken.
            if (ratio >= viewRatio) {
                finalHeight = Math.round(finalWidth / ratio);
            } else {
                finalWidth = Math.round(finalHeight * ratio);
            }
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
