/*
 * Forwards state queries to a plugin service in another process, identifying the remote instance
 * by its descriptor. Both calls answer false when the binder is dead or the call throws, so a
 * false result does not tell a false state apart from an unreachable service.
 */
package com.intel.awareness.AwareHub.Service.MechanismRemote;

import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;

/**
 * Remote peer of plugins which are state.
 * 
 */
public class StateRemote extends PluginRemote implements IStateBase {

    /**
     * Construction fails with IllegalArgumentException if either argument is null, as PluginRemote
     * checks.
     */
    public StateRemote(IAwareHubPluginService intf, InstanceDescriptor isd) {
        super(intf, isd);
    }

    @Override
    public boolean getState() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                return intf().getState(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean castToTrigger() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                return intf().castToTrigger(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return false;
    }
}
