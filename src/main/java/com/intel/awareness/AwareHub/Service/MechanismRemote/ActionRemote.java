/*
 * Forwards an action plugin's take and revoke calls to a plugin service in another process, naming
 * the remote instance by the descriptor held in PluginRemote. A call is made only while the
 * service binder is alive, and a thrown exception is printed and dropped.
 */
package com.intel.awareness.AwareHub.Service.MechanismRemote;

import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;

/**
 * Remote peer of plugins which are action.
 * 
 */
public class ActionRemote extends PluginRemote implements IActionBase {

    /**
     * PluginRemote rejects a null interface or descriptor, so construction throws
     * IllegalArgumentException for either.
     */
    public ActionRemote(IAwareHubPluginService intf, InstanceDescriptor isd) {
        super(intf, isd);
    }

    @Override
    public void takeAction() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                intf().takeAction(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void revokeAction() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                intf().revokeAction(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }
}
