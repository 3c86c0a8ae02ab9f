/*
 * Callbacks that AwareHubChangeBroadcastReceiver invokes, one for each kind of Aware Hub change
 * broadcast.
 */
package com.intel.awareness.AwareHub.SettingPanel;

public interface AwareHubChangeListener {
    public void onPluginChanged();

    public void onSituationChanged();

    public void onSituationHistoryChanged();

    public void onSituationCategoryChanged();
}
