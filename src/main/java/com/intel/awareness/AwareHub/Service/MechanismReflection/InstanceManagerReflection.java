/*
 * Creates trigger, state and action instances for plugins loaded by reflection. The shared
 * PluginClassLoader supplies the plugin's Class, which is instantiated through its no-argument
 * constructor. The new instance is then given the context, the service's condition handler and the
 * descriptor's parameters, situation id and instance id. The three create methods only cast that
 * shared result. The two invalidation overrides drop cached classes so that the next creation
 * reloads them from the package.
 */
package com.intel.awareness.AwareHub.Service.MechanismReflection;

import android.content.Context;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IConditionHandler;
import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Service.AwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.InstanceManagerBase;

public class InstanceManagerReflection extends InstanceManagerBase {
    private static final String TAG = "InstanceManagerReflection"; //$NON-NLS-1$

    PluginClassLoader mClassLoader;
    IConditionHandler mConditionHandler;

    public InstanceManagerReflection(Context context) {
        super(context);
        // Both collaborators are fetched once per manager. The loader is a process-wide singleton,
        // so its class cache is shared with every other user of PluginClassLoader.
        mClassLoader = PluginClassLoader.getInstance();
        mConditionHandler = AwareHubService.getConditionHandler();
    }

    /**
     * Common create for triggers, states and actions.
     */
    private IPlugin instantiatePluginFromInstanceDescriptor(InstanceDescriptor isd, PluginDescriptor pd) {
        L.i(TAG, "Instantiating plug-in with instance descriptor " + isd.mDBId); //$NON-NLS-1$

        IPlugin instance = null;
        // The class comes from the loader's cache keyed by pd.mDBId. It is null when the package
        // or class cannot be found, and then the method returns null without trying anything else.
        Class pluginClass = mClassLoader.getPluginClass(pd, mContext);

        if (null != pluginClass) {
            try {
                // newInstance needs an accessible no-argument constructor. A loaded class that is
                // not an IPlugin throws ClassCastException here, and that exception is not caught.
                instance = (IPlugin) pluginClass.newInstance();
            } catch (InstantiationException e) {
                L.e(TAG, "Exception " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                L.e(TAG, "Exception " + e.getMessage());
                e.printStackTrace();
            }

            if (null != instance) {
                instance.setContext(mContext);
                instance.setConditionHandler(mConditionHandler);
                // setParam doubles as validation. When it returns false the instance is discarded
                // and null is returned, so ids are set only on instances whose parameters were
                // accepted.
                if (instance.setParam(isd.mParam)) {
                    instance.setSituationId(isd.mSituationId);
                    instance.setInstanceId(isd.mDBId);
                } else {
                    L.e(TAG, "Set parameter for instance descriptor failed!"); //$NON-NLS-1$
                    isd.dump("");
                    instance = null;
                }
            }
        }
        return instance;
    }

    @Override
    protected ITriggerBase createTriggerLocked(InstanceDescriptor isd, PluginDescriptor pd) {
        // A null result from the shared method passes through this cast as null. A plugin of
        // another kind raises ClassCastException here.
        return (ITriggerBase) instantiatePluginFromInstanceDescriptor(isd, pd);
    }

    @Override
    protected IStateBase createStateLocked(InstanceDescriptor isd, PluginDescriptor pd) {
        return (IStateBase) instantiatePluginFromInstanceDescriptor(isd, pd);
    }

    @Override
    protected IActionBase createActionLocked(InstanceDescriptor isd, PluginDescriptor pd) {
        return (IActionBase) instantiatePluginFromInstanceDescriptor(isd, pd);
    }

    @Override
    public void invalidateCache() {
        // Only later creations are affected; instances already created keep the class they were
        // built from.
        mClassLoader.resetCache();
    }

    @Override
    public void invalidateCacheForPlugin(PluginDescriptor pd) {
        // Removes only the entry for this descriptor's database id; classes of other plugins stay
        // cached.
        mClassLoader.removePluginClass(pd.mDBId);
    }
}
