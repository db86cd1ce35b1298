package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that is always opaque
 */
public class OpaqueImageView extends AppCompatImageView {

    public OpaqueImageView(Context context) {
        super(context);
    }

    /**
     * Enable night mode via colormatrix
     */
    public void activateNightMode() {
        ColorMatrix matrix = new ColorMatrix();
        // Grayscale first, then the scale tints it. White (255,255,255) becomes about
        // (255,242,209).
        matrix.setSaturation(0);

        ColorMatrix yellowMatrix = new ColorMatrix();
        // scale factors for red, green, blue and alpha
        yellowMatrix.setScale(1f, 0.95f, 0.82f, 1f);
        matrix.setConcat(yellowMatrix, matrix);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        // Only the current drawable gets the filter. A drawable set later shows without it.
        if (getDrawable() != null) {
            getDrawable().setColorFilter(filter);
        }
    }

    /**
     * Remove night mode colormatrix
     */
    public void deactivateNightMode() {
        if (getDrawable() != null) {
            getDrawable().clearColorFilter();
        }
    }

    /**
     * Change bitmap saturation level
     *
     * @param bmp  original bitmap
     * @param sat saturation multiplier -> 0 = totally desaturated; 1 = original
     * @return a new bitmap with the adjusted saturation
     */
    public Bitmap applySaturationFilter(Bitmap bmp, int sat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        Bitmap bmpSat = null;

        int sourceColor;
        // Holds one int per pixel, so memory grows with w * h.
        int[] pixels = new int[w * h];
        float[] hsv = new float[3];

        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        // x walks rows and y walks positions within a row, matching the row-major index x * w + y.
        for (int x = 0; x < h; x++) {
            // for each column
            for (int y = 0; y < w; y++) {
                // get the color
                sourceColor = pixels[x * w + y];

                Color.colorToHSV(sourceColor, hsv);

                //apply saturation to hsv array
                hsv[1] *= sat;
                hsv[1] = (float) Math.max(0.0D, Math.min(hsv[1], 1.0D));

                // HSVToColor returns a fully opaque color, so source alpha is dropped.
                pixels[x * w + y] = Color.HSVToColor(hsv);
            }
        }

        bmpSat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmpSat.setPixels(pixels, 0, w, 0, 0, w, h);

        return bmpSat;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

}
