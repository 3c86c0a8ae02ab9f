package com.intel.awareness.AwareHub.Service.MechanismRemote;

import android.content.Context;
import android.os.RemoteException;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Plugin.IPluginLoader;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin loader remote implementation.
 * It is responsible to connect and disconnect to specific plugin provider package and
 * dispatch descriptor query to all available provider.
 */
public class PluginLoaderRemote implements IPluginLoader {

    private static final String TAG = "PluginLoaderRemote";

    private static PluginLoaderRemote sInstance = null;

    private PluginLoaderRemote() {

    }

    /**
     * Lazily created single instance.
     */
    public static PluginLoaderRemote getInstance() {
        if (sInstance == null)
            sInstance = new PluginLoaderRemote();
        return sInstance;
    }

    /**
     * @param context the context which request to load all plugins.
     * @param pkgName The plugin provider package name where all plugins descriptor will be returned.
     * @return A list of descriptor for this plugin provider.
     */
    @Override
    public ArrayList<PluginDescriptor> loadPlugins(Context context, String pkgName) {
        // Never returns null: a failed connection or remote call yields an empty list. Connecting
        // may block until the provider's service is bound.
        ArrayList<PluginDescriptor> ret = new ArrayList<PluginDescriptor>();
        ConnectionManagerRemote cmr = ConnectionManagerRemote.inst();
        IAwareHubPluginService intf = cmr.connect(context, pkgName);
        if (intf == null) {
            L.e(TAG, "Failed to connect to service provided in package " + pkgName);
        } else {
            try {
                List<PluginDescriptor> ls = intf.getPluginDescriptors();
                // Copied so the caller always receives an ArrayList it can modify.
                ret = new ArrayList<PluginDescriptor>(ls);
            } catch (RemoteException e) {
                L.e(TAG, "Failed to get plugins from package " + pkgName + e.getMessage());
                e.printStackTrace();
            }
        }
        return ret;
    }

}
