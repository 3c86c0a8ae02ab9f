package com.intel.awareness.AwareHub.Plugin;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * postData targets a situation id; every other method here takes an instance id.
 */
public interface IConditionHandler {
    void handleState(int instance_id, boolean state);
    void handleTrigger(int instance_id);
    void postData(Bundle data, int from_instance_id, int to_situation_id);
    ArrayList<Bundle> getData(int instance_id, ArrayList<String> mime_types);
    void registerRestart(int instance_id);
    void unRegisterRestart(int instance_id);
    void restartSituation(int instance_id);
}
