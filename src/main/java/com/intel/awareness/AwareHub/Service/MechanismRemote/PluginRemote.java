package com.intel.awareness.AwareHub.Service.MechanismRemote;

import android.content.Context;

import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Plugin.IConditionHandler;
import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;

/**
 * This class is the remote proxy of plugin. All actual calls to plugins are dispatched
 * onto remote plugin providers which are represented in mIntf.
 * 
 */
public abstract class PluginRemote implements IPlugin {

    /**
     * Set once in the constructor, which rejects null, so intf() and isd() never return null.
     */
    private final IAwareHubPluginService mIntf;
    private final InstanceDescriptor mIsd;
    /**
     * Null until setContext is called.
     */
    private Context mContext;

    protected IAwareHubPluginService intf() {
        return mIntf;
    }

    protected InstanceDescriptor isd() {
        return mIsd;
    }

    protected Context context() {
        return mContext;
    }

    public PluginRemote(IAwareHubPluginService intf, InstanceDescriptor isd) {
        if (intf == null || isd == null) {
            throw new IllegalArgumentException();
        }
        mIntf = intf;
        mIsd = isd;
    }

    /**
     * Implements from IPlugin
     * @param conditionHandler The handler which can defer data into aware hub.
     */
    @Override
    public void setConditionHandler(IConditionHandler conditionHandler) {
    }

    /**
     * Implements from IPlugin
     * @param id It is the id of situation which contain this plugin
     */
    @Override
    public void setSituationId(int id) {
        // Stored in the shared descriptor, so the id travels with isd on every later remote call.
        isd().mSituationId = id;
    }

    /**
     * Implements from IPlugin
     * @param context This is the same context which is in require context.
     */
    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Used to assign database id to instance.
     * @param id It is from database which is uniquely assigned over same mechanism.
     */
    @Override
    public void setInstanceId(int id) {
        // Written into isd as well, so the remote side receives the new id with every later call.
        isd().mDBId = id;
    }

    /**
     * Implements from IPlugin
     * @return situation id to which it belongs.
     */
    @Override
    public int getSituationId() {
        return isd().mSituationId;
    }

    /**
     * Implements from IPlugin
     * @return Instance id which is assigned internally.
     */
    @Override
    public int getInstanceId() {
        return isd().mDBId;
    }

    /**
     * Stores the parameter and passes it on to the remote plugin instance.
     * @param param The additional parameter the plugin instance needs.
     * @return the remote result, or false if the remote side is unreachable.
     */
    @Override
    public boolean setParam(String param) {
        if (intf().asBinder().isBinderAlive()) {
            try {
                // Stored only when the binder is alive; otherwise getParam keeps returning the
                // previous value.
                isd().mParam = param;
                return intf().setParam(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get the parameter which is assigned before present call.
     * 
     * @return the pre-assigned parameter as string
     */
    @Override
    public String getParam() {
        return isd().mParam;
    }

    /**
     * Returns false when the binder is dead or the remote call throws.
     */
    @Override
    public boolean active() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                return intf().active(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike the other calls, a dead binder yields true here. A remote exception still yields
     * false.
     */
    @Override
    public boolean deActive() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                return intf().deActive(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean isActive() {
        // Answered by the remote isAlive call.
        if (intf().asBinder().isBinderAlive()) {
            try {
                return intf().isAlive(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean expired() {
        if (intf().asBinder().isBinderAlive()) {
            try {
                return intf().expired(isd());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return isd().mDescription;
    }

    /**
     * Implements from IPlugin
     */
    @Override
    public boolean restartSelf() {
        // Restart is not supported through this proxy; registerRestart and unregisterRestart below
        // do nothing.
        return false;
    }

    @Override
    public void registerRestart() {

    }

    @Override
    public void unregisterRestart() {

    }
}
