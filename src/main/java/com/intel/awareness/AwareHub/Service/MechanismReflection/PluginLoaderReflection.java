/*
 * Discovers the plugins that a reflection-mechanism package offers. It loads the package's
 * "<pkgName>.PluginsCollector" class through PluginClassLoader, instantiates it as an
 * IPluginCollector and asks it for all plugin descriptors. Each returned descriptor is stamped
 * with the package name and, when it can be found, the APK path. Every failure path returns an
 * empty list, never null.
 */
package com.intel.awareness.AwareHub.Service.MechanismReflection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IPluginCollector;
import com.intel.awareness.AwareHub.Plugin.IPluginLoader;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.PluginUtils.PluginHelper;

import java.util.ArrayList;
import java.util.List;

public class PluginLoaderReflection implements IPluginLoader {
    private static final String TAG = "PluginLoaderReflection"; //$NON-NLS-1$
    private static final String CLASSSUFFIX = ".PluginsCollector"; //$NON-NLS-1$
    private static PluginLoaderReflection sInstance = null;

    private PluginLoaderReflection() {

    }

    /**
     * Singleton access to the plugin loader, lazy creation.
     */
    public static PluginLoaderReflection getInstance() {
        // The object holds no state; it only serves as the IPluginLoader that
        // PluginLoader.getLoader picks for the REFLECTION mechanism.
        if (sInstance == null)
            sInstance = new PluginLoaderReflection();
        return sInstance;
    }

    /*
     *  (non-Javadoc)
     * @see com.intel.awareness.AwareHub.Plugin.IPluginLoader#loadPlugins(android.content.Context, java.lang.String)
     */
    @Override
    public ArrayList<PluginDescriptor> loadPlugins(Context context, String pkgName) {
        ArrayList<PluginDescriptor> ret = new ArrayList<PluginDescriptor>();

        // Null arguments yield an empty list, which PluginLoader treats as a package with no
        // plugins.
        if (context == null || pkgName == null)
            return ret;

        // The mechanism is rechecked through PluginHelper directly rather than through
        // PluginMechanismDetector's cache.
        if (PluginHelper.pluginMechanism(context, pkgName) != PluginHelper.PluginMechanism.REFLECTION) {
            L.e(TAG, "Package " + pkgName + " is not of mechanism type reflection, why the hell is here?!!"); //$NON-NLS-1$
            return ret;
        }

        // For example, package "com.example.plugins" gives "com.example.plugins.PluginsCollector".
        String collectorClassName = pkgName + CLASSSUFFIX;
        PluginClassLoader pluginClassLoader = PluginClassLoader.getInstance();

        L.i(TAG, "Loading class " + collectorClassName + " from package " + pkgName); //$NON-NLS-1$ //$NON-NLS-2$
        // Find out the PluginsCollector class and instantiate it
        Class collectorClass = pluginClassLoader.loadPluginClass(context, pkgName, collectorClassName, true);

        if (null != collectorClass) {
            IPluginCollector pluginCollector = null;
            try {
                // Any exception ends the scan with an empty list. That includes a
                // ClassCastException from a class that is not an IPluginCollector.
                pluginCollector = (IPluginCollector) collectorClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Instantiating IPluginCollector failed " + e.getMessage()); //$NON-NLS-1$
                e.printStackTrace();
                return ret;
            }

            List<PluginDescriptor> pdList = null;
            // A null list from collectAllPlugins produces an empty result.
            if (null != pluginCollector)
                pdList = pluginCollector.collectAllPlugins();

            // Fill in package name and apk path of every descriptor
            String apkpath = null;
            try {
                // If this lookup fails, descriptors keep whatever mApkPath the collector set.
                // PluginLoader.validPluginDescriptor later rejects those whose path is null.
                apkpath = context.getPackageManager().getApplicationInfo(pkgName, 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Get apk path failed " + e.getMessage()); //$NON-NLS-1$
            }

            if (pdList != null) {
                for (PluginDescriptor pd : pdList) {
                    // The collector's own package name is always overwritten, so the prefix checks
                    // in validPluginDescriptor compare against the actual package.
                    pd.mPkgName = pkgName;
                    if (apkpath != null)
                        pd.mApkPath = apkpath;

                    ret.add(pd);
                }
            }
        }

        return ret;
    }
}
