package com.intel.awareness.AwareHub.Plugin;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * handleState and handleTrigger take an instance id; every other method here takes a situation id.
 */
public interface IConditionHandler {
    void handleState(int instanceId, boolean state);
    void handleTrigger(int instanceId);
    void postData(Bundle data, int situationId, int instanceId);
    ArrayList<Bundle> getData(int situationId, ArrayList<String> mimeTypes);
    void registerRestart(int situationId);
    void unRegisterRestart(int situationId);
    void restartSituation(int situationId);
}
