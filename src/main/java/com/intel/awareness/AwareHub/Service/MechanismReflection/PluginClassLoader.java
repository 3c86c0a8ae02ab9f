/*
 * Loads plugin classes out of other installed packages' APKs with a DexClassLoader and keeps
 * loaded classes in a map keyed by the plugin descriptor's database id. getPluginClass serves from
 * that map and falls back to loadPluginClass on a miss, caching only successful loads.
 * removePluginClass and resetCache drop entries so that the next request reloads from the APK. All
 * public methods synchronize on the single instance, so one thread at a time touches the map.
 */
package com.intel.awareness.AwareHub.Service.MechanismReflection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public final class PluginClassLoader {
    private static final String TAG = "PluginClassLoader"; //$NON-NLS-1$
    private static PluginClassLoader sInstance = null;
    // The first Integer is PluginDescriptor.mDBId
    private HashMap<Integer, Class> mClass;

    private PluginClassLoader() {
        mClass = new HashMap<Integer, Class>();
    }

    /**
     * Singleton access to the loader, lazy creation.
     */
    public static synchronized PluginClassLoader getInstance() {
        if (null == sInstance)
            sInstance = new PluginClassLoader();
        return sInstance;
    }

    /**
     * @param pd      the plugin descriptor to load class
     * @param context context of any compatible component needed by ClassLoader.
     */
    public synchronized Class getPluginClass(PluginDescriptor pd, Context context) {
        Class pluginClass = null;

        if (pd != null && context != null) {
            // Lookup is by mDBId alone; package and class names are not compared. A cache hit
            // skips the package manager entirely, so a reinstalled package keeps getting the old
            // class until its entry is removed.
            if (!mClass.isEmpty() && mClass.containsKey(pd.mDBId))
                pluginClass = mClass.get(pd.mDBId);
            else {
                // forceClean is false here, so descriptor lookups reuse any optimized dex files
                // already in the output directory.
                pluginClass = loadPluginClass(context, pd.mPkgName, pd.mClassName, false);
                if (pluginClass != null)
                    mClass.put(pd.mDBId, pluginClass);
            }
        }

        return pluginClass;
    }

    /**
     * Remove the cached class of the specified plugin.
     *
     * @param pluginId the DB plugin id
     */
    public synchronized void removePluginClass(int pluginId) {
        if (!mClass.isEmpty() && mClass.containsKey(pluginId))
            mClass.remove(pluginId);
    }

    /**
     * Reset the whole class cache.
     */
    public synchronized void resetCache() {
        mClass.clear();
    }

    /**
     * @param context  any Context compatible to initialize DexClassLoader
     * @param pkgName  plugin package name
     * @param clsName  plugin class name
     * @param forceClean
     *                 delete the optimized dex cache before loading
     */
    public synchronized Class<?> loadPluginClass(Context context, String pkgName, String clsName, boolean forceClean) {
        Log.i(TAG, "Trying to load plugin class " + pkgName + " " + clsName);
        String apkpath = null;

        try {
            // sourceDir is the path of the package's installed APK. An unknown package name gives
            // the caller null rather than an exception.
            apkpath = context.getPackageManager().getApplicationInfo(pkgName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "can't get apkpath " + e.getMessage()); //$NON-NLS-1$
            return null;
        }

        File apkFile = new File(apkpath);
        if (!apkFile.exists()) {
            Log.e(TAG, apkFile.getName() + " not found!"); //$NON-NLS-1$
            return null;
        }

        Class clazz = null;
        // Output directory of optimized .dex files
        File optimizedDexOutputPath = context.getDir("dex", 0); //$NON-NLS-1$

        // With forceClean, every file in the shared directory is deleted, including output for
        // packages other than pkgName. Failed deletions are ignored.
        if (optimizedDexOutputPath.isDirectory() && forceClean) {
            Log.i(TAG, "Delete all caches inside " + optimizedDexOutputPath.getAbsolutePath()); //$NON-NLS-1$
            File files[] = optimizedDexOutputPath.listFiles();
            if (files != null) {
                for (File f : files)
                    f.delete();
            }
        }

        // The null library path means no native library directory is searched. The host's class
        // loader is the parent, so types such as IPlugin resolve to the host's classes and the
        // callers' casts can succeed. A new DexClassLoader is built on every call, so loading the
        // same class twice yields distinct Class objects.
        DexClassLoader dexClassLoader = new DexClassLoader(apkFile.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(), null, context.getClassLoader());

        try {
            // A missing class is logged and null is returned. Other errors raised during loading
            // are not caught here.
            clazz = dexClassLoader.loadClass(clsName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, clsName + " Not Found " + e.getMessage()); //$NON-NLS-1$
            e.printStackTrace();
        }

        return clazz;
    }

}
