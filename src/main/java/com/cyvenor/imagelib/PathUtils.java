/*
 * Resolves a named subdirectory under the app's cache dir, choosing external or internal storage
 * from the current storage state.
 */
package com.cyvenor.imagelib;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtils {

    /**
     * The dir of that name inside the app's cache dir: the external one when external storage is
     * mounted, else the internal one. The dir itself is not created.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir;
        // Only the exact MEDIA_MOUNTED state picks external storage, so a read-only or removed
        // card falls back to the internal cache dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }
}
