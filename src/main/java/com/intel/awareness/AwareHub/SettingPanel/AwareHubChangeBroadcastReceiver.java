/*
 * Turns Aware Hub change broadcasts into calls on one AwareHubChangeListener, choosing the
 * callback by the intent's action string.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AwareHubChangeBroadcastReceiver extends BroadcastReceiver {

    private AwareHubChangeListener mListener;

    public AwareHubChangeBroadcastReceiver(AwareHubChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Actions are matched by exact string; any other action is ignored, and a null listener
        // makes every broadcast a no-op.
        if ("com.intel.aware.awarehub.action.PLUGIN_CHANGED".equals(action)) {
            if (mListener != null)
                mListener.onPluginChanged();
        } else if ("com.intel.aware.awarehub.action.SITUATION_CHANGED".equals(action)) {
            if (mListener != null)
                mListener.onSituationChanged();
        } else if ("com.intel.aware.awarehub.action.HISTORY_CHANGED".equals(action)) {
            if (mListener != null)
                mListener.onSituationHistoryChanged();
        } else if ("com.intel.aware.awarehub.action.SITUATION_CATEGPRU_CHANGED".equals(action)) {
            if (mListener != null)
                mListener.onSituationCategoryChanged();
        }
    }
}
