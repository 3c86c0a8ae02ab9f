/*
 * Gathers plugin descriptors from installed plugin packages. For each package it picks a loader by
 * the package's mechanism, runs that loader's loadPlugins on a single worker thread with a
 * timeout, and filters the results through validPluginDescriptor. getAllPlugins walks
 * PluginHelper.pluginPackages and calls getPlugins for each with the default five-second timeout.
 * Both public methods are synchronized on the singleton, and the executor has one thread, so only
 * one package loads at a time. A task that never finishes leaves later tasks waiting in the queue.
 */
package com.intel.awareness.AwareHub.Service;

import android.content.Context;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IPluginLoader;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.PluginUtils.PluginHelper;
import com.intel.awareness.AwareHub.Service.MechanismReflection.PluginLoaderReflection;
import com.intel.awareness.AwareHub.Service.MechanismRemote.PluginLoaderRemote;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PluginLoader {
    private static final String TAG = "PluginLoader"; //$NON-NLS-1$
    private static PluginLoader sInstance;
    /**
     * The single worker thread lives as long as the singleton; nothing here shuts it down.
     */
    ExecutorService mExecutorService;
    /**
     * Measured in seconds, as passed to future.get.
     */
    private final static int DEFAULT_TIMEOUT = 5;

    private PluginLoader() {
        mExecutorService = Executors.newFixedThreadPool(1);
    }

    /**
     * Singleton access to the loader, lazy creation.
     */
    public static synchronized PluginLoader getInstance() {
        if (null == sInstance)
            sInstance = new PluginLoader();
        return sInstance;
    }

    /**
     * Get the correct plugin loader
     */
    private IPluginLoader getLoader(PluginHelper.PluginMechanism mechanism) {
        IPluginLoader ret = null;

        // INVALID or any other unlisted value falls to default and returns null. getPlugins logs
        // that case and returns no plugins.
        switch (mechanism) {
            case REFLECTION:
                ret = PluginLoaderReflection.getInstance();
                break;
            case SERVICE:
                ret = PluginLoaderRemote.getInstance();
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Get all the plugins provided by every plugin provider installed on the system.
     */
    public synchronized List<PluginDescriptor> getAllPlugins(Context context) {
        List<PluginDescriptor> pds = null;
        ArrayList<PluginDescriptor> ret = new ArrayList<PluginDescriptor>();
        ArrayList<String> pluginPKGs = PluginHelper.pluginPackages(context);

        for (String pkg : pluginPKGs) {
            // Packages are loaded one after another, each with its own five-second limit. A
            // package that fails or times out contributes an empty list.
            pds = getPlugins(context, pkg, DEFAULT_TIMEOUT);
            for (PluginDescriptor pd : pds) {
                ret.add(pd);
            }
        }

        return ret;
    }

    private boolean validPluginDescriptor(PluginDescriptor pd) {
        // A descriptor is accepted only if these all hold: the package, plugin, class and
        // configurator activity names are non-empty; the APK path is set; mDBId equals -1; the
        // type is trigger, state or action; and both the class and activity names start with the
        // package name. The prefix test is a plain string match, so package "a.b" accepts class
        // "a.b.X" and also "a.bc.X", but rejects "c.X".
        return (pd.mPkgName != null && !pd.mPkgName.isEmpty())
                && (pd.mPluginName != null && !pd.mPluginName.isEmpty())
                && (pd.mClassName != null && !pd.mClassName.isEmpty())
                && (pd.mConfiguratorActivityName != null && !pd.mConfiguratorActivityName.isEmpty())
                && (pd.mApkPath != null) && (pd.mDBId == -1) && (pd.mType == PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE || pd.mType == PluginDescriptor.TYPE.CONDITION.STATE.VALUE || pd.mType == PluginDescriptor.TYPE.ACTION.VALUE)
                && pd.mClassName.indexOf(pd.mPkgName) == 0 && pd.mConfiguratorActivityName.indexOf(pd.mPkgName) == 0;
    }

    /**
     * Load plugins actually, invoke loader.loadPlugins() method in the thread pool.
     *
     * @param timeOut The maximum time to wait
     */
    public synchronized ArrayList<PluginDescriptor> getPlugins(Context context, String pkgName, int timeOut) {
        ArrayList<PluginDescriptor> ret = new ArrayList<PluginDescriptor>();

        if (null != context && null != pkgName) {
            // The mechanism comes from PluginMechanismDetector's per-package cache, so it is
            // worked out once per package unless resetCacheForPackage is called.
            PluginHelper.PluginMechanism mechanism = PluginMechanismDetector.getInstance().getPluginMechanism(context, pkgName);
            IPluginLoader loader = getLoader(mechanism);

            if (null == loader) {
                L.e(TAG, "No plugin loader found for package " + pkgName);
            } else {
                TaskGetPlugins task = new TaskGetPlugins(loader, context, pkgName);
                // The caller then blocks, still holding this object's lock, for up to timeOut
                // seconds.
                Future<ArrayList<PluginDescriptor>> future = mExecutorService.submit(task);
                L.i(TAG, "Submit task to thread pool done, waiting for result");

                try {
                    // On timeout, interruption or an exception thrown inside loadPlugins, ret
                    // keeps its initial empty list, so this package yields no plugins.
                    ret = future.get(timeOut, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(TAG, "Thread pool error " + e.getMessage());
                    // Cancel the thread pool task
                    future.cancel(true);
                }

                ArrayList<PluginDescriptor> finalRet = new ArrayList<PluginDescriptor>();
                for (PluginDescriptor pd : ret) {
                    // make sure the data coming from plugins are valid.
                    if (!validPluginDescriptor(pd)) {
                        L.e(TAG, "Invalid plugin descriptor found");
                        pd.dump();
                    } else {
                        finalRet.add(pd);
                    }
                }

                L.i(TAG, "Reporting back " + finalRet.size() + " plugins");
                // Returns the filtered list. The final return below is reached only for null
                // arguments or a missing loader, and both return an empty list.
                return finalRet;
            }
        }

        return ret;
    }

    /**
     * Task of getting plugin descriptors to run in thread pool.
     *
     */
    private class TaskGetPlugins implements Callable<ArrayList<PluginDescriptor>> {

        IPluginLoader mLoader;
        Context mContext;
        String mPkgName;

        public TaskGetPlugins(IPluginLoader loader, Context context, String pkgName) {
            this.mLoader = loader;
            this.mContext = context;
            this.mPkgName = pkgName;
        }

        @Override
        public ArrayList<PluginDescriptor> call() throws Exception {
            L.i(TAG, "Start to load plugins for package " + mPkgName
                    + " inside thread pool");
            ArrayList<PluginDescriptor> ret = mLoader.loadPlugins(mContext, mPkgName);
            L.i(TAG, "End load plugins, found " + ret.size() + " plugins");
            return ret;
        }

    }
}
