/*
 * Gates logging by level: i, e and w each forward the tag and message to the matching
 * android.util.Log call only when that level's switch is set, and otherwise drop them.
 */
package com.intel.aware.utils;

import android.util.Log;

/**
 * Logging facade used by the hub and its plugins. Each level forwards to android.util.Log when
 * its flag in D is on.
 */
public final class L {

    private L() { }

    public static void i(String tag, String msg) {
        if (D.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (D.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (D.WARN) {
            Log.w(tag, msg);
        }
    }
}
