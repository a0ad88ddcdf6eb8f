/*
 * Blurs each bitmap in the Fresco pipeline in place as a postprocessing step, using the given
 * radius. It uses RenderScript on API 18 and newer, and the pure-Java FastBlur on older devices or
 * when RenderScript throws.
 */
package com.cyvenor.imagelib.frescoProcessors;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.RSRuntimeException;

import com.facebook.imagepipeline.request.BasePostprocessor;
import com.cyvenor.imagelib.transformations.internal.FastBlur;
import com.cyvenor.imagelib.transformations.internal.RSBlur;

public class BlurProcessor extends BasePostprocessor {

    private int blurRadius;
    private Context mContext;

    public BlurProcessor(Context context, int blurRadius) {
        this.blurRadius = blurRadius;
        this.mContext = context;
    }


    /**
     * This overrides the in-place variant of BasePostprocessor, so the blur writes into the bitmap
     * the pipeline passes in rather than returning a new one.
     */
    @Override
    public void process(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= 18) {
            //RS blur
            try {
                RSBlur.blur(mContext, bitmap, blurRadius);
            }catch (RSRuntimeException e){
                //use FastBlur
                FastBlur.blur(bitmap, blurRadius, true);
            }
        } else {
            FastBlur.blur(bitmap, blurRadius, true);
        }
    }
}
