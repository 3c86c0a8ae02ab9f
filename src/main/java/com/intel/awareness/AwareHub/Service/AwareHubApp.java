/*
 * An Application subclass that, when the process starts, sets CrashLogger as the default handler
 * for uncaught exceptions. It registers AppBroadcastReceiver for package add, replace and remove
 * broadcasts and keeps itself in a static field for getInstance.
 */
package com.intel.awareness.AwareHub.Service;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.intel.aware.utils.CrashLogger;

public class AwareHubApp extends Application {

    private AppBroadcastReceiver mReceiver;
    private static AwareHubApp sApplication = null;

    @Override
    public void onCreate() {
        super.onCreate();
        //Exception logger
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this));
        //Registering package receiver to listen these intents
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package");

        mReceiver = new AppBroadcastReceiver();
        AwareHubApp.this.registerReceiver(mReceiver, filter);

        sApplication = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static AwareHubApp getInstance() {
        return sApplication;
    }
}
