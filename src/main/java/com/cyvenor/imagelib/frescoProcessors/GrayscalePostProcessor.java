/*
 * Turns a decoded bitmap gray in place: all pixels go into one int array, each is rewritten from a
 * weighted sum of its channels, and the array is written back.
 */
package com.cyvenor.imagelib.frescoProcessors;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * 灰度处理器: red, green and blue each become the pixel's luminance; alpha is kept.
 */
public class GrayscalePostProcessor extends BasePostprocessor {

    @Override
    public void process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // The weights sum to 1000, so after integer division gray stays in 0..255; pure red
            // gives 255 * 299 / 1000 = 76.
            int gray = (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
            // The mask keeps the original alpha byte while all three colour bytes take the gray
            // value.
            pixels[i] = (color & 0xff000000) | (gray << 16) | (gray << 8) | gray;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
