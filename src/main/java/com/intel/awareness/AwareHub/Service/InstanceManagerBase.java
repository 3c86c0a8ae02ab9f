/*
 * Common front end for concrete instance managers: each public create call first throws
 * AHException when run on the Android main thread, then checks that the instance descriptor
 * matches the plugin descriptor and asks for the expected kind, and only then delegates to the
 * matching abstract hook. A failed descriptor check returns null without calling the hook.
 * Subclasses supply the three hooks and the cache calls; the condition handler is only stored here
 * for their use.
 */
package com.intel.awareness.AwareHub.Service;

import android.content.Context;
import android.os.Looper;

import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IConditionHandler;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

public abstract class InstanceManagerBase implements IInstanceManager {
    protected Context mContext;
    protected IConditionHandler mConditionHandler;

    public InstanceManagerBase(Context context) {
        mContext = context;
    }

    private boolean validCheck(InstanceDescriptor isd, PluginDescriptor pd) {
        // Both the plugin database id and the type must match; each create method also requires
        // that type to be its own trigger, state or action value.
        return (isd.mPluginId == pd.mDBId && isd.mType == pd.mType);
    }

    public void setConditionHandler(IConditionHandler conditionHandler) {
        mConditionHandler = conditionHandler;
    }

    private boolean isUIThread() {
        // Compares the thread behind the main Looper with the calling thread through their string
        // forms.
        String mainThreadString = Looper.getMainLooper().getThread().toString();
        String currentThreadString = Thread.currentThread().toString();

        return mainThreadString.equals(currentThreadString);
    }

    /**
     * Throws instead of returning a flag, so a create call on the UI thread stops before
     * validation or the hook runs.
     */
    private void mainThreadCheck() throws AHException {
        if (isUIThread()) {
            AHException se = new AHException();
            se.setMessage("Do not run in main thread");
            throw se;
        }
    }

    @Override
    public ITriggerBase createTrigger(InstanceDescriptor isd, PluginDescriptor pd) throws AHException {
        ITriggerBase trigger = null;

        mainThreadCheck();

        if (validCheck(isd, pd) && (isd.mType == PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE)) {
            trigger = createTriggerLocked(isd, pd);
        }

        return trigger;
    }

    @Override
    public IStateBase createState(InstanceDescriptor isd, PluginDescriptor pd) throws AHException {
        IStateBase state = null;

        mainThreadCheck();

        if (validCheck(isd, pd) && (isd.mType == PluginDescriptor.TYPE.CONDITION.STATE.VALUE)) {
            state = createStateLocked(isd, pd);
        }

        return state;
    }

    @Override
    public IActionBase createAction(InstanceDescriptor isd, PluginDescriptor pd) throws AHException {
        IActionBase action = null;

        mainThreadCheck();

        if (validCheck(isd, pd) && (isd.mType == PluginDescriptor.TYPE.ACTION.VALUE)) {
            action = createActionLocked(isd, pd);
        }

        return action;
    }

    /**
     * Reached only after the thread and descriptor checks pass; the public method returns whatever
     * the hook gives, null included.
     */
    protected abstract ITriggerBase createTriggerLocked(InstanceDescriptor isd, PluginDescriptor pd);

    protected abstract IStateBase createStateLocked(InstanceDescriptor isd, PluginDescriptor pd);

    protected abstract IActionBase createActionLocked(InstanceDescriptor isd, PluginDescriptor pd);
}
