/*
 * Caches the plugin mechanism that PluginHelper reports for each package name, so later lookups
 * skip PluginHelper after the first valid result. INVALID results are not stored and are worked
 * out again on every call. resetCacheForPackage drops one entry so the next lookup recomputes it.
 * All access goes through synchronized methods of the single instance.
 */
package com.intel.awareness.AwareHub.Service;

import android.content.Context;

import com.intel.awareness.AwareHub.PluginUtils.PluginHelper;

import java.util.HashMap;

public class PluginMechanismDetector {

    private static PluginMechanismDetector sInstance;

    // Cache the detected plugin mechanism
    private HashMap<String, PluginHelper.PluginMechanism> mPluginMechanismCache = new HashMap<String, PluginHelper.PluginMechanism>();

    private PluginMechanismDetector() {

    }

    /**
     * Access spot of the class. Singleton pattern.
     */
    public static synchronized PluginMechanismDetector getInstance() {
        if (null == sInstance) {
            sInstance = new PluginMechanismDetector();
        }

        return sInstance;
    }

    /**
     * Reset the cached mechanism of the package.
     */
    public synchronized void resetCacheForPackage(String pkgName) {
        // Removing a package that is not cached does nothing.
        mPluginMechanismCache.remove(pkgName);
    }

    /**
     * @param pkgName: third party package name
     */
    public synchronized PluginHelper.PluginMechanism getPluginMechanism(Context context, String pkgName) {
        PluginHelper.PluginMechanism pm;
        // A cached value is returned without consulting the context or checking that the package
        // is still installed.
        if (mPluginMechanismCache.containsKey(pkgName)) {
            pm = mPluginMechanismCache.get(pkgName);
        } else {
            pm = PluginHelper.pluginMechanism(context, pkgName);
            // Invalid plugin package, don't cache the result
            if (pm != PluginHelper.PluginMechanism.INVALID) {
                mPluginMechanismCache.put(pkgName, pm);
            }
        }

        return pm;
    }
}
