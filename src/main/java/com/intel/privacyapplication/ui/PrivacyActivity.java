package com.intel.privacyapplication.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The privacy dashboard, started with no extras from LoginPrivacy and GetUserDetailsTask (with
 * FLAG_ACTIVITY_NEW_TASK) and from the situations list menu. A support FragmentActivity, since its
 * pages (SettingsTabFragment) are support fragments. The screens are not filled in yet.
 */
public class PrivacyActivity extends FragmentActivity {
}
