/*
 * Stand-in for Fresco's native bitmap copy (libimagepipeline): Bitmaps.nativeCopyBitmap, which
 * BasePostprocessor uses, copies the source's pixels into the destination of the same size.
 */
package com.cyvenor.imagelib.shadows;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = Bitmaps.class, isInAndroidSdk = false)
public class ShadowBitmaps {

    @Implementation
    protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap src, int srcStride, int rows) {
        ByteBuffer pixels = ByteBuffer.allocate(srcStride * rows);
        src.copyPixelsToBuffer(pixels);
        pixels.rewind();
        dest.copyPixelsFromBuffer(pixels);
    }
}
