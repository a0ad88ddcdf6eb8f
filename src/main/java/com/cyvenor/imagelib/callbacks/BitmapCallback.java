/*
 * Callback contract that hands back a Bitmap on success, or reports a failure without any error
 * detail.
 */
package com.cyvenor.imagelib.callbacks;

import android.graphics.Bitmap;

public interface BitmapCallback {

    public void onSuccess(Bitmap bitmap);

    public void onError();

}
