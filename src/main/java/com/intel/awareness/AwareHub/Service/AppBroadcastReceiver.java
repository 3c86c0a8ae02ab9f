/*
 * Turns package add, remove and replace broadcasts into a start of AwareHubService. The extras
 * carry a command code, the package string and a type code. Adds and removes that have
 * EXTRA_REPLACING set are skipped, so an upgrade starts the service only through the replace
 * branch.
 */
package com.intel.awareness.AwareHub.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AppReceiver";
    private static final String ADD = "android.intent.action.PACKAGE_ADDED";
    private static final String REMOVE = "android.intent.action.PACKAGE_REMOVED";
    private static final String REPLACE = "android.intent.action.PACKAGE_REPLACED";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // For package broadcasts this is the full data URI, such as "package:com.example.app", not
        // the bare package name.
        String packageName = intent.getDataString();
        Bundle data = new Bundle();
        data.putInt(AwareHubService.KEY_COMMAND, AwareHubService.COMMAND_START_BY_PKG_CHANGE);
        data.putString(AwareHubService.KEY_PACKAGE, packageName);

        Intent i = new Intent(context, AwareHubService.class);
        Log.i (TAG, "appReceiver onReceive");

        String action = intent.getAction();
        // A null action, or an action other than these three, starts nothing.
        if (action != null) {
            // EXTRA_REPLACING defaults to false, so an add without the extra counts as a fresh
            // install.
            if (action.equals(ADD) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING,false)) {
                Log.d(TAG, "Package " + packageName + " Added");
                data.putInt(AwareHubService.KEY_PKGTYPE, AwareHubService.TYPE_ADD);
                Log.d(TAG, "Starting AwareHubService");
                i.putExtras(data);
                context.startService(i);
            } else if (action.equals(REMOVE) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING,false)) {
                Log.d(TAG, "Package " + packageName + " Removed");
                data.putInt(AwareHubService.KEY_PKGTYPE, AwareHubService.TYPE_REMOVE);
                Log.d(TAG, "Starting AwareHubService");
                i.putExtras(data);
                context.startService(i);
            } else if (action.equals(REPLACE)) {
                Log.d(TAG, "Package " + packageName + " Replaced");
                data.putInt(AwareHubService.KEY_PKGTYPE, AwareHubService.TYPE_REPLACE);
                Log.d(TAG, "Starting AwareHubService");
                i.putExtras(data);
                context.startService(i);
            }
        }
    }
}
