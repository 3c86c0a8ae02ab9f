/*
 * Static helper whose weather view factory returns null to every caller.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.widget.RemoteViews;

public class RemoteViewsHelper {

    public static RemoteViews createWeatherRemoteView() {
        return null;
    }
}
