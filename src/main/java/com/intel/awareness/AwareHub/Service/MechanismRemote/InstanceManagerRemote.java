/*
 * Creates trigger, state and action peers whose work runs in a plugin package's service. Each
 * create method connects through the shared connection manager to the package named in the plugin
 * descriptor and asks the remote service to create the instance. Only if the service answers true
 * does it wrap the interface and instance descriptor in a local peer, given this manager's context
 * and the descriptor's ids; any failure yields null. Cache invalidation is forwarded either to
 * every connected service or to the one package of a plugin.
 */
package com.intel.awareness.AwareHub.Service.MechanismRemote;

import android.content.Context;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.InstanceManagerBase;

/**
 * Instance manager creates remote utility peers, and to dispatch function calls onto remote peer
 * which performs actual instance creation/management.
 * 
 */
public class InstanceManagerRemote extends InstanceManagerBase {

    private static final String TAG = "InstanceManagerRemote";

    public InstanceManagerRemote(Context context) {
        super(context);
    }

    @Override
    protected ITriggerBase createTriggerLocked(InstanceDescriptor isd, PluginDescriptor pd) {
        ITriggerBase ret = null;
        ConnectionManagerRemote cmr = ConnectionManagerRemote.inst();
        // A null plugin descriptor skips connecting; connect itself may block until the service
        // binds, and it returns null on failure.
        IAwareHubPluginService intf = pd != null ? cmr.connect(mContext, pd.mPkgName) : null;
        if (intf != null && isd != null && pd != null) {
            try {
                // The remote instance must exist before the peer is built, since every later peer
                // call identifies it by this descriptor.
                if (!intf.createTrigger(isd, pd)) {
                    L.e(TAG, "createTrigger failed!!");
                } else {
                    TriggerRemote remote = new TriggerRemote(intf, isd);
                    remote.setContext(mContext);
                    // These setters write into the same descriptor the peer holds, so passing the
                    // descriptor's own ids leaves them unchanged.
                    remote.setInstanceId(isd.mDBId);
                    remote.setSituationId(isd.mSituationId);
                    ret = remote;
                }
            } catch (Exception exp) {
                // Remote exceptions, including one from a dead binder, are logged and reported as
                // a null peer.
                L.e(TAG, "createTrigger failed!!" + exp.getMessage());
                exp.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    protected IStateBase createStateLocked(InstanceDescriptor isd, PluginDescriptor pd) {
        IStateBase ret = null;
        ConnectionManagerRemote cmr = ConnectionManagerRemote.inst();
        IAwareHubPluginService intf = pd != null ? cmr.connect(mContext, pd.mPkgName) : null;
        if (intf != null && isd != null && pd != null) {
            try {
                // Follows the same flow as createTriggerLocked, but a false reply only leaves the
                // result null, with no log line.
                if (!intf.createState(isd, pd)) {
                } else {
                    StateRemote remote = new StateRemote(intf, isd);
                    remote.setContext(mContext);
                    remote.setInstanceId(isd.mDBId);
                    remote.setSituationId(isd.mSituationId);
                    ret = remote;
                }
            } catch (Exception exp) {
                L.e(TAG, "createState failed!!" + exp.getMessage());
                exp.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    protected IActionBase createActionLocked(InstanceDescriptor isd, PluginDescriptor pd) {
        IActionBase ret = null;
        ConnectionManagerRemote cmr = ConnectionManagerRemote.inst();
        IAwareHubPluginService intf = pd != null ? cmr.connect(mContext, pd.mPkgName) : null;
        if (intf != null && isd != null && pd != null) {
            try {
                // As for states, a false reply returns null without logging.
                if (!intf.createAction(isd, pd)) {
                } else {
                    ActionRemote remote = new ActionRemote(intf, isd);
                    remote.setContext(mContext);
                    remote.setInstanceId(isd.mDBId);
                    remote.setSituationId(isd.mSituationId);
                    ret = remote;
                }
            } catch (Exception exp) {
                L.e(TAG, "createAction failed!!" + exp.getMessage());
                exp.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void invalidateCache() {
        ConnectionManagerRemote cmr = ConnectionManagerRemote.inst();
        // A snapshot taken under the connection manager's lock; the calls below run outside that
        // lock.
        IAwareHubPluginService[] intfs = cmr.allIntf();
        for (IAwareHubPluginService intf : intfs) {
            try {
                // Services whose binder has died are skipped, and an exception from one service
                // does not stop the calls to the others.
                if (intf.asBinder().isBinderAlive()) {
                    intf.invalidateCache();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void invalidateCacheForPlugin(PluginDescriptor pd) {
        if (pd != null && pd.mPkgName != null) {
            ConnectionManagerRemote cmr = ConnectionManagerRemote.inst();
            // Only a package that is already connected is told; this never binds a new connection.
            IAwareHubPluginService intf = cmr.intfOfPackage(pd.mPkgName);
            if (intf != null) {
                try {
                    if (intf.asBinder().isBinderAlive()) {
                        intf.invalidateCacheForPlugin(pd);
                    }
                } catch (Exception exp) {
                    L.e(TAG, "invalidateCacheForPlugin failed!!" + exp.getMessage());
                    exp.printStackTrace();
                }
            }
        }
    }
}
