/*
 * Callback contract that reports only success or failure, with no result and no error detail.
 */
package com.cyvenor.imagelib.callbacks;

/**
 *
 * 图片下载回调接口
 * 
 */

public interface LoadingCallback {

    public void onSuccess();

    public void onError();
}
