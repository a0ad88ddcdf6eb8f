/*
 * Stand-in for RenderScript's device driver: like a device that has none, RenderScript.create
 * throws RSRuntimeException, so BlurProcessor blurs with FastBlur.
 */
package com.cyvenor.imagelib.shadows;

import android.content.Context;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RenderScript.class)
public class ShadowRenderScript {

    @Implementation
    protected static RenderScript create(Context context) {
        // Only this one-argument overload throws; other create overloads are not shadowed here.
        throw new RSRuntimeException("no RenderScript driver");
    }
}
