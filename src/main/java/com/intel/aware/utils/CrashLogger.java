package com.intel.aware.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Default uncaught exception handler: appends the crash to the exception log file, in the same
 * form as AwareHubService.logException, then hands it to the handler that was installed before.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashLogger";
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public CrashLogger(Context context) {
        mContext = context;
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File file = ResourceManager.getExceptionLogFile(mContext);
            if (null != file) {
                PrintWriter pw = new PrintWriter(new FileWriter(file, true));
                pw.println("------------------------------------------------------");
                pw.println(Calendar.getInstance().getTime().toString());
                ex.printStackTrace(pw);
                pw.println();
                pw.close();
            }
        } catch (IOException e) {
            L.e(TAG, "Unable to write crash log " + e.getMessage());
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
