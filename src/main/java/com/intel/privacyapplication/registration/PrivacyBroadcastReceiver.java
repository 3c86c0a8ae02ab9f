/*
 * Serves two broadcast actions, each carrying a "packageName" extra. Broadcasts with no extras or
 * with an empty package name are ignored. On CS_REGISTER, the package is recorded through
 * ServicesManager, and a "<package>.GET_APP_INFO" broadcast is sent back to that package together
 * with this app's own package name, so the app can answer with its info. On CS_UNREGISTER, the
 * package's access requests are deleted through the PolicyManager. The package is also removed
 * from ServicesManager's shared preferences and from AppInformationReader. The PolicyManager may
 * not exist yet, so it is polled several times before the handler gives up on that step.
 */
package com.intel.privacyapplication.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.intel.context.service.servicesmanager.ServicesManager;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.policies.PolicyManager;

public class PrivacyBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "PrivacyBroadcastReceiver";
    private final static int WAIT_PERIOD = 250; // milliseconds
    /**
     * The do-while loop in getPolicyManager makes RETRIES + 1 attempts, which is five with this
     * value.
     */
    private final static int RETRIES = 4; // number of times we retry getting the policy manager
    /**
     * Overwritten by every broadcast and read only within the same onReceive call.
     */
    private String mPackageName;

    @Override
    public final void onReceive(Context context, Intent intent) {

        Log.e(TAG, "onReceive PrivacyBroadcastReceiver");
        Bundle data = intent.getExtras();
        if (data == null) {
            Log.d(TAG,"No extra infor in action " + intent.getAction());
            return;
        }

        mPackageName = data.getString("packageName");
        if ((null == mPackageName) || (mPackageName.isEmpty())) {
            Log.d(TAG, "No package name with action " + intent.getAction());
            return;
        }

        if (intent.getAction().contentEquals("com.intel.privacyapplication.CS_REGISTER")) {
           ServicesManager.getInstance().registerToSharedPreference(context, intent, mPackageName);

           Log.d(TAG, "Was added a new package,name: " + mPackageName);

           // Ask for app info
           Log.d(TAG, "register");
           // For a package "pkg.x", the request action becomes "pkg.x.GET_APP_INFO".
           String request = mPackageName + ".GET_APP_INFO";
           Log.d(TAG, "Sending an intent for action: " + request);
           Intent broadcastIntent = new Intent(request);
           // Lets the broadcast reach the target package even if it is in the stopped state,
           // meaning never launched or force-stopped.
           broadcastIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
           // Tells the target app which package to reply to.
           broadcastIntent.putExtra("privacyPackageName", context.getPackageName());
           broadcastIntent.putExtra("packageName", mPackageName);
           Log.d(TAG, "Sending an intent: " + context.getPackageName());
           context.sendBroadcast(broadcastIntent);

        } else if (intent.getAction().contentEquals(
                "com.intel.privacyapplication.CS_UNREGISTER")) {
            // package was removed
            Log.d(TAG, "Package: " + mPackageName + " removed");
            Log.d(TAG, "unregister");
            // This call can block the receiver thread for about 1.25 s (5 × 250 ms) while it waits
            // for the policy manager to appear.
            PolicyManager policyManager = getPolicyManager();
            if (policyManager != null) {
                policyManager.deleteAccessRequest(mPackageName);
            } else {
                Log.d(TAG, "No policy manager to process package remove!");
            }

            // These cleanups run whether or not a policy manager was found.
            ServicesManager.getInstance().unRegisterToSharedPreference(context, mPackageName);
            AppInformationReader.getInstance().removeCustomApp(mPackageName);

        } else {
            Log.d(TAG, "Unknown action received: " + intent.getAction());
        }
    }

    /**
     * Polls AwarePrivacyApp for its PolicyManager. It returns null at once if the app instance is
     * null. Otherwise it returns the first non-null manager, or null after all attempts fail.
     */
    private PolicyManager getPolicyManager() {
        // try to give synchronized access to the object
        synchronized (this) {
            PolicyManager result = null;
            AwarePrivacyApp privacyApp = AwarePrivacyApp.getInstance();
            if (privacyApp != null) {
                // get the current policy manager, if we don't get one try several times
                int tries = 0;
                do {
                    result = privacyApp.getPolicyManager();
                    if (result != null)
                        break;
                    // wait and try again
                    try {
                        // Object.wait must be called while holding this object's monitor, which is
                        // why the body is synchronized; the monitor is released during the wait.
                        // Trace: tries=0 fails, waits, then ++tries gives 1 ≤ 4 … the attempt at
                        // tries=4 fails, waits, then ++tries gives 5 > 4 and the loop exits, after
                        // 5 attempts and 5 waits.
                        this.wait(WAIT_PERIOD);
                    } catch (InterruptedException e) {
                        // An interrupt only ends the current wait early. The loop still counts the
                        // attempt and continues.
                        Log.d(TAG, "Error while waiting for CAC connection");
                    }
                } while (++tries <= RETRIES);
            }
            return result;
        }
    }

}
