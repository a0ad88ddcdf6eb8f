/*
 * Callback contract that hands back a File on success, or reports a failure without any error
 * detail.
 */
package com.cyvenor.imagelib.callbacks;

import java.io.File;

public interface FileCallback {

    public void onSuccess(File file);

    public void onError();
}
