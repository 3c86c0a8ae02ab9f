package com.intel.awareness.AwareHub.Service;

import android.os.Bundle;

/**
 * Remote plugins report to the hub through this callback; the AIDL twin of IConditionHandler.
 */
interface IAwareHubServicePluginCallback {
    void handleTrigger(int instanceId);
    void handleState(int instanceId, boolean state);
    void postData(in Bundle data, int situationId, int instanceId);
    List<Bundle> getData(int situationId, in List<String> mimeTypes);
    void restartSituation(int situationId);
    void registerRestart(int situationId);
    void unRegisterRestart(int situationId);
}
