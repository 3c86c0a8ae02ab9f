/*
 * Base Android service for plugin services: it exposes an IAwareHubPluginService binder to the
 * Aware Hub and routes every call into the InstanceManagerLocal singleton. The way back to the hub
 * runs through one ConditionHandlerAwareHubService, which is handed to the instance manager in
 * onCreate. The hub's callback reaches that handler by two routes: this service binds to the hub
 * and asks for it, or the hub pushes it through setAwareHubServicePluginCallback. On the second
 * route this service also registers for the callback binder's death, and binderDied then
 * deactivates all plugins. Binder calls expect onCreate to have run first, because
 * mInstanceManager is only set there.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Service.AHException;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.IAwareHubServicePluginCallback;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Aware hub plugin service's superclass.
 */
public abstract class AwareHubPluginServiceBase extends Service implements IBinder.DeathRecipient {
    private static final String TAG = "AwareHubPluginServiceBase";
    /**
     * Null until onCreate fetches the singleton; every binder method and binderDied dereference
     * it.
     */
    private InstanceManagerLocal mInstanceManager;
    /**
     * Created in the constructor, so both callback routes and the instance manager always see this
     * same handler object.
     */
    private ConditionHandlerAwareHubService mConditionHandlerAwareHubService;
    private BinderAwareHubPluginService mBinder;
    /**
     * Hub interface from the bind connection; set in onServiceConnected and cleared on disconnect
     * or unbind.
     */
    private IAwareHubService mIService = null;

    /**
     *Construct function.
     *
     *@see Service
     */
    protected AwareHubPluginServiceBase() {
        mConditionHandlerAwareHubService = new ConditionHandlerAwareHubService();
        L.i(TAG, "AwareHubPluginServiceBase");
        // Kept here, but the binder's getPluginDescriptors calls getAllPluginDescriptors again
        // rather than reading this field.
        mPluginDescriptors = getAllPluginDescriptors();
        mBinder = new BinderAwareHubPluginService();
    }

    /**
     * Fetches the plugin callback from the freshly connected hub. If the remote call fails or
     * returns null, the handler keeps whatever callback it already had.
     */
    private void onAwareHubServiceConnected() {
        IAwareHubServicePluginCallback callback = null;
        try {
            if (mIService != null) {
                callback = mIService.getAwareHubServicePluginCallback();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            mConditionHandlerAwareHubService.setIAwareHubServicePluginCallback(callback);
        }
    }

    /**
     * Connection used by both bindService and unbindService; its callbacks arrive asynchronously
     * after onCreate's bind request.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Aware Hub Service Connected");
            // asInterface yields null for a null binder, and the null check then skips fetching
            // the callback.
            mIService = IAwareHubService.Stub.asInterface(service);
            if (mIService != null) {
                onAwareHubServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Aware Hub Service Disconnected");
            // Only the interface reference is dropped; the condition handler keeps its last
            // callback, so later forwards still go to it and any RemoteException is caught there.
            mIService = null;
        }
    };
    private ArrayList<PluginDescriptor> mPluginDescriptors;

    @Override
    public void onCreate() {
        super.onCreate();
        L.i(TAG, "onCreate");
        // The bind request only starts the connection; the callback is installed later in
        // onServiceConnected.
        bindService();
        mInstanceManager = InstanceManagerLocal.getInstance(this);
        // From here on, instance events from plugins are forwarded to the hub through the shared
        // handler.
        mInstanceManager.setConditionHandler(mConditionHandlerAwareHubService);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.i(TAG, "onDestroy");
        unBindService();
    }

    private void bindService() {
        // Implicit intent that matches the hub by the action string, which is its AIDL interface
        // name.
        Intent intent = new Intent("com.intel.awareness.AwareHub.Service.IAwareHubService");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindService() {
        // Bound in onCreate, whether or not the hub has connected (or is still connected).
        unbindService(mConnection);
        mIService = null;
    }

    /**
     * For method description, please refer to the father class.
     */
    @Override
    public IBinder onBind(Intent intent) {
        L.i(TAG, "onBind");
        return mBinder;
    }

    /**
     * Implemented by sub-classes to describe the plugins they provide.
     *
     * @return the plugin descriptors provided by this plugin service
     */
    protected abstract ArrayList<PluginDescriptor> getAllPluginDescriptors();

    /**
     * Remote entry points for the hub. Apart from setAwareHubServicePluginCallback, each method
     * delegates to mInstanceManager and prints any RuntimeException before rethrowing it
     * unchanged.
     */
    class BinderAwareHubPluginService extends IAwareHubPluginService.Stub {
        @Override
        public void setAwareHubServicePluginCallback(IAwareHubServicePluginCallback iAwareHubServicePluginCallback)  throws RemoteException {
            mConditionHandlerAwareHubService.setIAwareHubServicePluginCallback(iAwareHubServicePluginCallback);
            // The callback is stored before linking, so if linking throws RemoteException the new
            // callback stays installed and the exception goes to the hub. Once linked, the death
            // of the callback's process triggers binderDied.
            iAwareHubServicePluginCallback.asBinder().linkToDeath(AwareHubPluginServiceBase.this, 0);
        }
        @Override
        public List<PluginDescriptor> getPluginDescriptors() throws RemoteException {
            try {
            return getAllPluginDescriptors();
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean createTrigger(InstanceDescriptor isd,
                PluginDescriptor psd) throws RemoteException {
            // A null result or an AHException from the instance manager both give false; the
            // exception is printed but never reaches the hub.
            boolean ret = false;
            try {
                if (null != mInstanceManager.createTrigger(isd, psd)) {
                    ret = true;
                }
            } catch (AHException e) {
                e.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
            return ret;
        }
        @Override
        public boolean createState(InstanceDescriptor isd, PluginDescriptor psd)
                throws RemoteException {
            // Same mapping as createTrigger: a non-null created state gives true, a null result or
            // AHException gives false.
            boolean ret = false;
            try {
                if (null != mInstanceManager.createState(isd, psd)) {
                    ret = true;
                }
            } catch (AHException e) {
                e.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
            return ret;
        }
        @Override
        public boolean createAction(InstanceDescriptor isd, PluginDescriptor psd)
                throws RemoteException {
            // Same mapping as createTrigger, applied to action instances.
            boolean ret = false;
            try {
                if (null != mInstanceManager.createAction(isd, psd)) {
                    ret = true;
                }
            } catch (AHException e) {
                e.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
            return ret;
        }
        @Override
        public boolean setParam(InstanceDescriptor isd) throws RemoteException {
            try {
                // The instance manager's result is passed back unchanged; only a RuntimeException
                // is printed before it propagates.
                return mInstanceManager.setParam(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public String getParam(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.getParam(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean active(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.active(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean deActive(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.deActive(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean expired(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.expired(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean getState(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.getState(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean castToTrigger(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.castToTrigger(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public void takeAction(InstanceDescriptor isd) throws RemoteException {
            try {
                // Runs inside the instance manager, which may call back into the handler's getData
                // while doing so.
                mInstanceManager.takeAction(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public void revokeAction(InstanceDescriptor isd) throws RemoteException {
            try {
                mInstanceManager.revokeAction(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public boolean isAlive(InstanceDescriptor isd) throws RemoteException {
            try {
                return mInstanceManager.isAlive(isd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public void invalidateCache() throws RemoteException {
            try {
                // Cache invalidation is delegated to the instance manager; this layer adds only
                // the print-and-rethrow wrapper.
                mInstanceManager.invalidateCache();
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
        @Override
        public void invalidateCacheForPlugin(PluginDescriptor pd)
                throws RemoteException {
            try {
                mInstanceManager.invalidateCacheForPlugin(pd);
            } catch (RuntimeException re) {
                re.printStackTrace();
                throw re;
            }
        }
    }
    /**
     * Runs when a callback binder linked in setAwareHubServicePluginCallback dies. The
     * RuntimeException is swallowed here rather than rethrown, because no remote caller exists to
     * receive it.
     */
    @Override
    public void binderDied() {
        L.i(TAG, "Aware Hub Service died, deActive all plugins");
        try {
            mInstanceManager.deActiveAllPlugins();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }
}
