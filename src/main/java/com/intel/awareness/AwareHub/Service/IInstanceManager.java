/*
 * Declares how trigger, state and action instances are created from an instance descriptor and a
 * plugin descriptor, plus two calls that invalidate a cache, either entirely or for one plugin.
 */
package com.intel.awareness.AwareHub.Service;

import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

public interface IInstanceManager {
    public ITriggerBase createTrigger(InstanceDescriptor isd, PluginDescriptor pd) throws AHException;

    public void invalidateCache();

    public void invalidateCacheForPlugin(PluginDescriptor pd);

    public IStateBase createState(InstanceDescriptor isd, PluginDescriptor pd) throws AHException;

    public IActionBase createAction(InstanceDescriptor isd, PluginDescriptor pd) throws AHException;
}
