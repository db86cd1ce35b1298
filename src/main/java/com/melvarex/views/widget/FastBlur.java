package com.melvarex.views.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Makes a blurred snapshot of a view: the view is drawn into a bitmap scaled down by SCALE, then
 * blurred with a few passes of a box blur, which together come close to a gaussian blur.
 */
public class FastBlur {

    private static final int SCALE = 8;
    private static final int RADIUS = 4;
    private static final int PASSES = 3;

    public static Bitmap blur(View view) {
        // A view that is not laid out yet gives a 1x1 bitmap, which createBitmap accepts.
        final int width = Math.max(1, view.getWidth() / SCALE);
        final int height = Math.max(1, view.getHeight() / SCALE);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, true);
            boxBlur(buffer, pixels, width, height, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Averages each pixel with its RADIUS neighbours on each side, along rows when horizontal is
     * true and along columns otherwise. Neighbours past the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        final int lineCount = horizontal ? height : width;
        final int lineLength = horizontal ? width : height;
        final int step = horizontal ? 1 : width;
        final int window = 2 * RADIUS + 1;

        for (int line = 0; line < lineCount; line++) {
            final int lineStart = horizontal ? line * width : line;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;

            for (int i = -RADIUS; i <= RADIUS; i++) {
                int pixel = in[lineStart + clamp(i, lineLength) * step];
                sumA += pixel >>> 24;
                sumR += (pixel >> 16) & 0xff;
                sumG += (pixel >> 8) & 0xff;
                sumB += pixel & 0xff;
            }

            for (int i = 0; i < lineLength; i++) {
                out[lineStart + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16) | ((sumG / window) << 8) | (sumB / window);

                // Slide the window one pixel further.
                int leaving = in[lineStart + clamp(i - RADIUS, lineLength) * step];
                int entering = in[lineStart + clamp(i + RADIUS + 1, lineLength) * step];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sumB += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.min(Math.max(index, 0), length - 1);
    }
}
