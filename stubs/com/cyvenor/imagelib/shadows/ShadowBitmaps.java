/*
 * Stand-in for Fresco's native bitmap copy (libimagepipeline): Bitmaps.nativeCopyBitmap, which
 * BasePostprocessor uses, copies the source's pixels into the destination of the same size.
 * It copies through an int array: Robolectric's native runtime can abort the process when its
 * first NIO buffer copy (copyPixelsToBuffer) runs on several of Fresco's threads at once.
 */
package com.cyvenor.imagelib.shadows;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Bitmaps.class, isInAndroidSdk = false)
public class ShadowBitmaps {

    @Implementation
    protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap src, int srcStride, int rows) {
        // Both stride arguments are ignored, so each row's length comes from the source width and
        // not from the rows' byte strides.
        int width = src.getWidth();
        int[] pixels = new int[width * rows];
        src.getPixels(pixels, 0, width, 0, 0, width, rows);
        dest.setPixels(pixels, 0, width, 0, 0, width, rows);
    }
}
