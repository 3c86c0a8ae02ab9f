/*
 * Forwards plugin instance events to the hub's plugin callback binder: triggers, state changes,
 * posted data, data requests, and situation restart registration and requests. Every method,
 * including the constructor and setter, holds the mSignal monitor, so replacing the callback waits
 * for any remote call in flight. Each forward does nothing when no callback is set (getData
 * returns null). A RemoteException is printed and swallowed, so callers never see a failure.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.os.Bundle;
import android.os.RemoteException;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Service.IAwareHubServicePluginCallback;

import java.util.ArrayList;

public class ConditionHandlerAwareHubService implements IConditionHandler {

    private static final String TAG = "ConditionHandlerAwareHubService";
    /**
     * A distinct String instance, so the monitor is not shared with InstanceManagerLocal's interned
     * "signal" literal, which is held while a plugin call (e.g. takeAction calling getData) runs.
     */
    private String mSignal = new String("signal");
    /**
     * Null until the constructor or setter supplies one; each forwarding method checks it while
     * holding the lock.
     */
    private IAwareHubServicePluginCallback mIAwareHubServicePluginCallback = null;

    /**
     * Construct ConditionHandlerAwareHubService object.
     */
    public ConditionHandlerAwareHubService() {
    }

    /**
     * Construct ConditionHandlerAwareHubService object.
     * @param awareHubServicePluginCallback an interface what allows you to set
     * an AwareHubServicePluginCallback object.
     */
    public ConditionHandlerAwareHubService(IAwareHubServicePluginCallback awareHubServicePluginCallback) {
        synchronized (mSignal) {
            this.mIAwareHubServicePluginCallback = awareHubServicePluginCallback;
        }
    }

    /**
     * Set the AwareHubServicePluginCallback.
     * @param awareHubServicePluginCallback an interface what
     * allows you to set an AwareHubServicePluginCallback object.
     */
    public void setIAwareHubServicePluginCallback(IAwareHubServicePluginCallback awareHubServicePluginCallback) {
        // Blocks until any forward in progress finishes, so no call goes to a half-replaced
        // callback.
        synchronized (mSignal) {
            this.mIAwareHubServicePluginCallback = awareHubServicePluginCallback;
        }
    }

    @Override
    public void handleTrigger(int conditionId) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    // The remote call is made while the lock is held, so forwards from different
                    // threads reach the hub one at a time and a slow hub delays every other
                    // forward.
                    mIAwareHubServicePluginCallback.handleTrigger(conditionId);

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleState(int conditionId, boolean isReady) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    // isReady is sent unchanged as the new state of the given condition.
                    mIAwareHubServicePluginCallback.handleState(conditionId, isReady);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void postData(Bundle value, int situationId, int instanceId) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    // Argument order changes here: the bundle comes first, then situationId and
                    // instanceId, matching the hub's callback signature.
                    mIAwareHubServicePluginCallback.postData(value,situationId, instanceId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ArrayList<Bundle> getData(int situationId,ArrayList<String> schemaKeys) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    // The hub's list is returned directly. With no callback or a RemoteException,
                    // control falls through to the log line and the method returns null, so
                    // callers must handle null.
                    return (ArrayList<Bundle>)mIAwareHubServicePluginCallback.getData(situationId, schemaKeys);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            L.i(TAG, "return null in getData");
            return null;
        }
    }

    @Override
    public void restartSituation(int situationId) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    // Requests a restart of the situation from the hub.
                    mIAwareHubServicePluginCallback.restartSituation(situationId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void registerRestart(int situationId) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    // Registers the situation with the hub for restart; unRegisterRestart below
                    // sends the opposite request.
                    mIAwareHubServicePluginCallback.registerRestart(situationId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unRegisterRestart(int situationId) {
        synchronized (mSignal) {
            try {
                if (mIAwareHubServicePluginCallback != null) {
                    mIAwareHubServicePluginCallback.unRegisterRestart(situationId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
