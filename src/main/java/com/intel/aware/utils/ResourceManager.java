/*
 * Builds the path of the hub's exception log under the app's private files directory, creating the
 * log folder when it is missing.
 */
package com.intel.aware.utils;

import android.content.Context;

import java.io.File;

/**
 * Locations of the files the hub writes for itself.
 */
public final class ResourceManager {
    private static final String LOG_DIR = "log";
    private static final String EXCEPTION_LOG_FILE = "exception.log";

    private ResourceManager() { }

    /**
     * The exception log under the app's own files dir; its parent folder is created here.
     * Returns null when that folder cannot be made, and then callers skip logging.
     */
    public static File getExceptionLogFile(Context context) {
        File dir = new File(context.getFilesDir(), LOG_DIR);
        // mkdirs runs only when the folder is not already a directory; if it fails, which includes
        // a plain file already holding that name, null is returned instead of a path in a folder
        // that does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, EXCEPTION_LOG_FILE);
    }
}
