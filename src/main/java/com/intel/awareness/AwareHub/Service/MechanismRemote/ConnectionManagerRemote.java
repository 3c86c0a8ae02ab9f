/*
 * Keeps one bound service connection per plugin package and hands out the remote interface
 * obtained from it. connect binds through an intent action built from the package name and blocks
 * until the connection callback delivers the interface. Only then does it record the connection in
 * a map guarded by its own lock, and later calls reuse a still-live interface. The framework
 * callbacks update the stored interface and notify an optional listener, and disconnect unbinds
 * the package and forgets it.
 */
package com.intel.awareness.AwareHub.Service.MechanismRemote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Connection manager responsible for connecting/disconnecting to plugin remote package.
 * 
 */
public class ConnectionManagerRemote {

    /**
     * Appended to the package name to form the bind action; for example, package a.b binds action
     * a.b.AwareHubPluginService.
     */
    private static final String AWARE_HUB_PLUGIN_SERVICE_SUFFIX = ".AwareHubPluginService";
    private static final String TAG = "ConnectionManagerRemote";
    /**
     * Maps a package name to a connection that has connected at least once. An entry stays while
     * its service is down, with a null interface, until disconnect removes it.
     */
    private final Map<String, Conn> mConns = new HashMap<String, Conn>();
    /**
     * Read by the connection callbacks at each event; while it is null, connect and disconnect
     * events go unreported.
     */
    private Listener mListener = null;

    private static ConnectionManagerRemote sInst = null;

    /**
     * Lazily creates the single shared instance; being synchronized, concurrent first calls still
     * create only one.
     */
    public static synchronized ConnectionManagerRemote inst() {
        if (sInst == null) {
            sInst = new ConnectionManagerRemote();
        }
        return sInst;
    }

    private class Conn implements ServiceConnection {

        // Volatile, so either waitConn sees the interface or onServiceConnected sees the semaphore.
        private volatile IAwareHubPluginService mIntf = null;
        private volatile Semaphore mSem = null;
        private String mPkgName;

        public Conn(String pkgName) {
            mPkgName = pkgName;
        }

        public IAwareHubPluginService intf() {
            return mIntf;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored before the semaphore is released, so a waiting connect reads a non-null
            // interface when it wakes.
            mIntf = IAwareHubPluginService.Stub.asInterface(service);
            Semaphore sem = mSem; // read once: waitConn may clear it meanwhile
            if (sem != null) {
                sem.release();
            }
            if (mListener != null) {
                L.e(TAG, "Connection established " + mPkgName);
                mListener.onConnectionOn(mPkgName);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that connect rebinds instead of returning a dead interface; the map entry
            // itself remains.
            mIntf = null;
            if (mListener != null) {
                L.e(TAG, "Connection lost " + mPkgName);
                mListener.onConnectionOff(mPkgName);
            }
        }

        /**
         * Blocks the caller with no timeout until onServiceConnected releases the semaphore, unless
         * it has already connected.
         * Returns false only when interrupted. mSem is cleared afterwards so a later reconnect
         * releases nothing.
         */
        public boolean waitConn() {
            try {
                try {
                    mSem = new Semaphore(0);
                    // A connection made before the semaphore existed released nothing.
                    if (mIntf != null) {
                        return true;
                    }
                    mSem.acquire();
                    return true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } finally {
                mSem = null;
            }
            return false;
        }
    }

    public IAwareHubPluginService connect(Context context, String pkgName) {
        IAwareHubPluginService service = null;
        synchronized (mConns) {
            Conn connection = mConns.get(pkgName);
            // Only a live interface is reused; an entry whose service dropped falls through and is
            // rebound with the same Conn object.
            if (connection != null && connection.mIntf != null) {
                service = connection.mIntf;
            } else {
                Intent it = new Intent();
                it.setAction(pkgName + AWARE_HUB_PLUGIN_SERVICE_SUFFIX);
                if (connection == null) {
                    connection = new Conn(pkgName);
                }
                // A failed bind never calls back, so it is not waited for.
                boolean bound = context.bindService(it, connection, Context.BIND_AUTO_CREATE);
                try {
                    // waitConn has no timeout and the map lock is held throughout, so every other
                    // call on this manager waits for the bind to finish.
                    if (!bound || connection.waitConn() == false) {
                        L.i(TAG, "Connect to package " + pkgName + " failed!");
                    } else {
                        L.i(TAG, "Connect to package " + pkgName + " succeeded!");
                        // Stored only after success, so a failed first attempt leaves no entry and
                        // the next connect builds a new Conn.
                        mConns.put(pkgName, connection);
                        service = connection.intf();
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        return service;
    }

    public IAwareHubPluginService[] allIntf() {
        List<IAwareHubPluginService> list = new ArrayList<IAwareHubPluginService>();
        synchronized (mConns) {
            for (Conn conn : this.mConns.values()) {
                // Entries whose service has dropped contribute null, so the returned array can
                // contain nulls.
                list.add(conn.intf());
            }
        }
        IAwareHubPluginService[] r = new IAwareHubPluginService[list.size()];
        return list.toArray(r);
    }

    public IAwareHubPluginService intfOfPackage(String pkgName) {
        synchronized (mConns) {
            Conn con = mConns.get(pkgName);
            if (con != null) {
                // Null both for unknown packages and for packages whose service is currently
                // disconnected.
                return con.mIntf;
            }
        }
        return null;
    }

    public void disconnect(Context context, String pkgName) {
        synchronized (mConns) {
            if (mConns.containsKey(pkgName)) {
                // Unbinds with the same Conn object that was passed to bindService; a package that
                // never connected is ignored.
                context.unbindService(mConns.get(pkgName));
                mConns.remove(pkgName);
            }
        }
    }

    public interface Listener {
        public void onConnectionOn(String pkgName);

        public void onConnectionOff(String pkgName);
    }

    public void setListener(Listener lis) {
        mListener = lis;
    }
}
