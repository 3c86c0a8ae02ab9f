/*
 * Writes every uncaught exception to the hub's exception log first, then passes it to the default
 * handler that existed when this object was built, so the earlier handling still runs.
 */
package com.intel.aware.utils;

import android.content.Context;

import com.intel.awareness.AwareHub.Service.AwareHubService;

/**
 * Default uncaught exception handler: appends the crash to the exception log file through
 * AwareHubService.logException, then hands it to the handler that was installed before.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public CrashLogger(Context context) {
        mContext = context;
        // Read once here, so a default handler set after construction is never chained.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AwareHubService.logException(mContext, ex);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
