/*
 * Satisfies the condition handler interface with methods that do nothing: every notification is
 * dropped and nothing is stored.
 */
package com.intel.awareness.AwareHub.Service.MechanismRemote;

import android.os.Bundle;

import com.intel.awareness.AwareHub.Plugin.IConditionHandler;

import java.util.ArrayList;

/**
 * Since actual implementation will be in remote side, so dummy interface is provided here
 */
public class ConditionHandlerRemote implements IConditionHandler {

    /**
     * Holds no state, so any number of instances behave identically.
     */
    public ConditionHandlerRemote() {
    }

    @Override
    public void handleTrigger(int conditionID) {
    }

    @Override
    public void handleState(int conditionID, boolean state) {
    }

    @Override
    public void postData(Bundle data, int situationId, int instanceId) {
    }

    @Override
    public ArrayList<Bundle> getData(int situationId, ArrayList<String> mimeTypes) {
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }

    @Override
    public void restartSituation(int situationId) {
    }

    @Override
    public void registerRestart(int situationId) {
    }

    @Override
    public void unRegisterRestart(int situationId) {
    }

}
