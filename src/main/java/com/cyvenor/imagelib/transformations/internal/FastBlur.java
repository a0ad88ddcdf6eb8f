/*
 * Blurs a bitmap with two one-dimensional sliding-window passes: blur reads the pixels into an
 * array, blurLines averages every row into a scratch array and then every column of that back into
 * the first array, and blur writes the result into the bitmap. clamp makes a window that runs past
 * an edge repeat the edge pixel.
 */
package com.cyvenor.imagelib.transformations.internal;

import android.graphics.Bitmap;

/**
 * A box blur in Java: each channel of each pixel becomes the mean of a (2 * radius + 1) square
 * around it, done as one pass along the rows and one along the columns. Pixels past an edge repeat
 * the edge pixel.
 */
public class FastBlur {

    /**
     * Blurs sentBitmap itself when canReuseInBitmap, else a mutable copy of it. A radius below 1
     * leaves the pixels as they are.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // The copy is mutable so setPixels can write to it, and the caller's bitmap keeps its
        // pixels.
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // A pass reads pixels next to the ones it has already written, so averaging in place would
        // feed blurred values back into the window.
        int[] rowsBlurred = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // rows: a line is width pixels 1 apart; columns: height pixels width apart
        blurLines(pixels, rowsBlurred, height, width, width, 1, radius);
        // The column pass writes back into pixels, so that array holds the finished blur for
        // setPixels.
        blurLines(rowsBlurred, pixels, width, height, 1, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Line k starts at k * lineStep and its length pixels lie step apart. Per-channel sums change
     * by one add and one subtract per pixel, so the cost does not grow with the radius.
     */
    private static void blurLines(int[] src, int[] dst, int lines, int length, int lineStep, int step, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Builds the window around pixel 0: with radius 2 the indices -2..2 clamp to 0, 0, 0,
            // 1, 2, so the first pixel counts three times.
            for (int i = -radius; i <= radius; i++) {
                int color = src[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha in 0..255; a signed shift of an opaque pixel
                // would give -1.
                a += color >>> 24;
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                // slide the window one pixel on
                int out = src[start + clamp(i - radius, length) * step];
                int in = src[start + clamp(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * -2 becomes 0, and length + 1 becomes length - 1.
     */
    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
