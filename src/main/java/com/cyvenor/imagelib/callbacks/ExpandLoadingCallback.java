/*
 * Declares a success callback that carries Fresco's ImageInfo, so a listener can read the decoded
 * image's width and height.
 */
package com.cyvenor.imagelib.callbacks;

import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A LoadingCallback that is given the loaded image's info, for example its size. On success only
 * onSuccess(ImageInfo) is called.
 */
public interface ExpandLoadingCallback extends LoadingCallback {

    public void onSuccess(ImageInfo imageInfo);
}
