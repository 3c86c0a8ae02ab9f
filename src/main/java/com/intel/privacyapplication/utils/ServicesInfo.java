/*
 * Mutable holder of one service's access flag and display name, plus a show flag that is set only
 * in the constructor and read through isDisplay.
 */
package com.intel.privacyapplication.utils;

public class ServicesInfo {
    private boolean mAccess;
    private String  mDisplayName;
    private boolean mShow;

    public ServicesInfo (boolean access, String display, boolean show) {
        mAccess = access;
        mDisplayName = display;
        mShow = show;
    }

    public boolean isAccess() {
        return mAccess;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setAccess(boolean access) {
        mAccess = access;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public boolean isDisplay() {
        return mShow;
    }

}
