/*
 * Adds nothing to PluginRemote: a trigger peer is a remote plugin proxy typed as a trigger, with
 * every call inherited.
 */
package com.intel.awareness.AwareHub.Service.MechanismRemote;

import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;

/**
 * Remote peer of plugins which are trigger.
 * 
 */
public class TriggerRemote extends PluginRemote implements ITriggerBase {

    public TriggerRemote(IAwareHubPluginService intf, InstanceDescriptor isd) {
        super(intf, isd);
    }
}
