/*
 * Blurs a bitmap in place with RenderScript's intrinsic blur: the bitmap is wrapped as the input
 * allocation, blurred into a second allocation of the same type, and copied back into the bitmap.
 */
package com.cyvenor.imagelib.transformations.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * RenderScript's Gaussian blur, from API 18.
 */
public class RSBlur {

    /**
     * Blurs the bitmap in place. A radius outside 1..25, or a device without RenderScript, throws
     * RSRuntimeException to the caller.
     */
    @TargetApi(18)
    public static void blur(Context context, Bitmap bitmap, int radius) throws RSRuntimeException {
        // A context is created on every call and destroyed in finally, so it is released even when
        // the allocations or setRadius throw.
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation pixels = Allocation.createFromBitmap(rs, bitmap);
            // The output gets its own allocation of the same type because the script reads the
            // input while it writes.
            Allocation blurred = Allocation.createTyped(rs, pixels.getType());
            // U8_4 means four 8-bit channels per pixel.
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(radius);
            script.setInput(pixels);
            script.forEach(blurred);
            blurred.copyTo(bitmap);
        } finally {
            rs.destroy();
        }
    }
}
