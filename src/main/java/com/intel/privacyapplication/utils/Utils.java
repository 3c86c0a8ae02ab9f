/*
 * Decides whether the signed-in identity owns this device and keeps the result in the private
 * "AppPrefs" preferences. validateOwnership picks a device-side email: the first device account
 * whose name is an email, otherwise a stored "ownerUser" value. It compares that email
 * case-insensitively with each identity email and, on a match, stores loggedIn as true. All
 * helpers reuse the two static preference fields and reassign them on each call.
 */
package com.intel.privacyapplication.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.intel.common.JsonList;
import com.intel.common.Variant;

import java.util.regex.Pattern;

public final class Utils {

    public static final String PREFS_NAME = "AppPrefs";

    /**
     * Every helper reassigns these before use, so nothing depends on a value left by an earlier
     * call.
     */
    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;

    private Utils() {
    }

    public static boolean validateOwnership(Context context, JsonList identityUserAccounts) {
        // An empty identity list returns false without touching preferences.
        if (!identityUserAccounts.isEmpty() && identityUserAccounts.count() != 0) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            String mobileEmail = null;
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccounts();
            if (accounts.length != 0) {
                for (Account account : accounts) {
                    // Only the first device account whose name matches the email pattern is used;
                    // later ones are ignored.
                    if (emailPattern.matcher(account.name).matches()) {
                        mobileEmail = account.name;
                        break;
                    }
                }
                // With accounts present but none shaped like an email, the stored owner is used.
                // On a fresh install getAppPref first saves the first identity email, so the
                // comparison below then matches that email.
                if (mobileEmail == null) {
                    mobileEmail = getAppPref(context, identityUserAccounts);
                }
            } else {
                // With no device accounts, getAppPref already saves the first identity email when
                // no owner exists, so the setAppPref below runs only if that lookup still returns
                // null.
                String userAccount = identityUserAccounts.iterator().next()
                        .getJsonData().getString("email");
                mobileEmail = getAppPref(context, identityUserAccounts);
                if (mobileEmail == null) {
                    setAppPref(context, userAccount);
                }
            }

            if (mobileEmail != null) {
                // Example: with two identity emails where only the second equals the device email
                // ignoring case, the loop checks both, stores loggedIn as true and returns true.
                // With no match, execution falls through to the final false and loggedIn is left
                // unchanged.
                for (Variant variant : identityUserAccounts) {
                    String identityEmail = variant.getJsonData().getString("email");
                    if (mobileEmail.equalsIgnoreCase(identityEmail)) {
                        setLoggedIn(context, true);
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Returns the saved owner email, first seeding it with the first identity email when none is
     * stored.
     */
    private static String getAppPref(Context context, JsonList identityUserAccounts) {
        sPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ownerUser = sPreferences.getString("ownerUser", null);
        if (ownerUser == null) {
            String userAccount = identityUserAccounts.iterator().next()
                    .getJsonData().getString("email");
            setAppPref(context, userAccount);
            ownerUser = sPreferences.getString("ownerUser", null);
        }
        return ownerUser;
    }

    private static void setAppPref(Context context, String userAccount) {
        sPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sEditor = sPreferences.edit();
        sEditor.putString("ownerUser", userAccount);
        // commit writes synchronously, so the read right after it in getAppPref sees the new
        // value.
        sEditor.commit();
    }

    private static void setLoggedIn(Context context, boolean status) {
        sPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sEditor = sPreferences.edit();
        sEditor.putBoolean("loggedIn", status);
        sEditor.commit();
    }

    public static boolean isLoggedIn(Context context) {
        sPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return sPreferences.getBoolean("loggedIn", false);
    }

    public static void logOut(Context context) {
        setLoggedIn(context, false);
    }
}
