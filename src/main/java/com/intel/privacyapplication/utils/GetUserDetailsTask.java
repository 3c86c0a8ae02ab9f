/*
 * Runs the post-login check on a background thread. It fetches the user's extended details with
 * the access token and hands their email list to Utils.validateOwnership. It then either opens
 * PrivacyActivity and finishes the calling activity, or shows a refusal toast. Toasts are posted
 * to the UI thread because doInBackground runs on a worker thread.
 */
package com.intel.privacyapplication.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.intel.common.JsonList;
import com.intel.identity.AccessToken;
import com.intel.privacyapplication.ui.PrivacyActivity;
import com.intel.profile.UserDetailsExtended;
import com.intel.profile.UserService;

public class GetUserDetailsTask extends AsyncTask<Void, Void, Void> {

    public static final String PREFS_NAME = "AppPrefs";

    private AccessToken mAccessToken;
    private Context mContext;

    /**
     * The context is cast to Activity for runOnUiThread and finish, so it must be an Activity.
     */
    public GetUserDetailsTask(AccessToken accessToken, Context appContext) {
        mAccessToken = accessToken;
        mContext = appContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            UserDetailsExtended userDetailsExtended = UserService
                    .getUserDetailsExtended(mAccessToken.getAccessToken());
            JsonList identityUserAccounts = userDetailsExtended
                    .getEmails();
            // A true result also stores loggedIn as true in the app preferences.
            boolean isOwner = Utils.validateOwnership(mContext, identityUserAccounts);
            if (!isOwner) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,
                                "You are not allowed to access to this application.", Toast.LENGTH_LONG).show();
                    }

                });
            } else {
                Intent intent = new Intent(mContext, PrivacyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                ((Activity) mContext).finish();
            }
        } catch (Exception e) {
            // Failures in the lookup or the check end up here; the user is told, as on a refusal.
            e.printStackTrace();
            // Every exception gets the same fixed message, whichever step failed.
            final com.intel.common.Error error = new com.intel.common.Error(
                    "Error trying to obtain Access Token after login");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, error.getDescription(), Toast.LENGTH_LONG).show();
                }
            });
        }
        // Returns nothing; all outcomes are shown from inside doInBackground.
        return null;
    }
}
