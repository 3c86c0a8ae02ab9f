/*
 * Singleton that routes instance creation and cache invalidation to one of two lazily built
 * instance managers, chosen per plugin package by the detected mechanism (remote service or
 * reflection). Each create or invalidate request is wrapped in a Callable, submitted to a
 * single-thread executor and waited on for at most five seconds. A timeout or exception cancels
 * the task and the caller gets null, and any null create result adds to a failure count kept per
 * plugin class name.
 */
package com.intel.awareness.AwareHub.Service;

import android.content.Context;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.PluginUtils.PluginHelper;
import com.intel.awareness.AwareHub.Service.MechanismReflection.InstanceManagerReflection;
import com.intel.awareness.AwareHub.Service.MechanismRemote.InstanceManagerRemote;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class InstanceManagerWrapper implements IInstanceManager {
    private static final String TAG = "InstanceManagerWrapper";

    /**
     * Seconds each caller blocks in future.get before the task is cancelled.
     */
    private static final int DEFAULT_TIMEOUT = 5; // 5 seconds
    /**
     * Tell TaskCreateInstance which create method to call; any other value makes it return null.
     */
    private static final int CREATE_TRIGGER = 0;
    private static final int CREATE_STATE = 1;
    private static final int CREATE_ACTION = 2;

    Context mContext;
    private IInstanceManager mIMReflection; // created on demand
    private IInstanceManager mIMRemote; // created on demand
    /**
     * One worker thread, so create and invalidate tasks run one at a time in submission order; a
     * task still running after its timeout keeps later tasks queued unless it responds to
     * interruption.
     */
    ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
    private static InstanceManagerWrapper sInstance;
    /**
     * Keyed by plugin class name, holding how many creations failed for that class.
     */
    private HashMap<String, Integer> mFailureStatistic = new HashMap<String, Integer>();

    private InstanceManagerWrapper(Context context) {
        mContext = context;
    }

    /**
     * The first failure stores 1; later ones read the count, increment it and store it back, so 1
     * becomes 2.
     */
    private void logFailure(String pluginName) {
        Integer failureTimes;
        if ((failureTimes = mFailureStatistic.get(pluginName)) != null) {
            failureTimes++;
            mFailureStatistic.put(pluginName, failureTimes);
        } else {
            mFailureStatistic.put(pluginName, 1);
        }
    }

    private void cleanupFailure(String pluginName) {
        mFailureStatistic.remove(pluginName);
    }

    private void resetFailure() {
        mFailureStatistic.clear();
    }

    private void dumpFailure() {
    }

    /**
     * Blocks the caller up to DEFAULT_TIMEOUT; on timeout, interruption or an exception thrown
     * inside the task (delivered as ExecutionException) the task is cancelled with interruption
     * and null is returned, so callers see every failure only as null.
     */
    private IPlugin createInstance(IInstanceManager im, InstanceDescriptor isd, PluginDescriptor pd, int type) {
        TaskCreateInstance task = new TaskCreateInstance(im, isd, pd, type);
        Future<IPlugin> future = mExecutorService.submit(task);

        L.i(TAG, "Submit createInstance task to thread pool done "
                + "ID is " + isd.mDBId
                + " Situation ID is " + isd.mSituationId);

        IPlugin result = null;
        try {
            result = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "Thread pool error " + e.getMessage());
            future.cancel(true);
        }

        // Covers both a thrown failure and a manager that simply returned null; the count goes
        // under pd.mClassName, which validCheck already required to be non-null.
        if (result == null) {
            L.e(TAG, "Create instance for isd failed!!");
            isd.dump("InstanceManagerWrapper.createInstance");

            logFailure(pd.mClassName);
        }

        L.i(TAG, "createInstance result " + result);

        return result;
    }

    /**
     * Same submit-and-wait pattern as createInstance; the null descriptor makes the task clear the
     * whole cache, and errors are only logged.
     */
    private void inValidateCacheImpl(IInstanceManager im) {
        TaskInvalidateCache task = new TaskInvalidateCache(im, null);
        Future<Void> future = mExecutorService.submit(task);

        L.i(TAG, "Submit invalidate cache task to thread pool done");

        try {
            future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "Thread pool error " + e.getMessage());
            future.cancel(true);
        }

        L.i(TAG, "Invalidate cache done");
    }

    /**
     * Passes the descriptor so the task invalidates only that plugin.
     */
    private void inValidateCacheForPluginImpl(IInstanceManager im, PluginDescriptor pd) {
        TaskInvalidateCache task = new TaskInvalidateCache(im, pd);
        Future<Void> future = mExecutorService.submit(task);

        L.i(TAG, "Submit invalidate cache task to thread pool done");

        try {
            future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "Thread pool error " + e.getMessage());
            future.cancel(true);
        }

        L.i(TAG, "Invalidate cache done");
    }

    /**
     * Runs on the executor thread and dispatches on mType; an AHException from the manager leaves
     * call and reaches createInstance wrapped in an ExecutionException.
     */
    private class TaskCreateInstance implements Callable<IPlugin> {
        private IInstanceManager mIInstanceManager;
        private InstanceDescriptor mISD;
        private PluginDescriptor mPD;
        private int mType;

        public TaskCreateInstance(IInstanceManager im, InstanceDescriptor isd, PluginDescriptor pd, int type) {
            mIInstanceManager = im;
            mISD = isd;
            mPD = pd;
            mType = type;
        }

        @Override
        public IPlugin call() throws Exception {
            L.i(TAG, "Start to create instance inside thread pool "
                    + " ID is " + mISD.mDBId
                    + " Situation ID is " + mISD.mSituationId
                    + " TYPE is " + mISD.mType);

            IPlugin result = null;
            switch (mType) {
                case CREATE_TRIGGER:
                    result = mIInstanceManager.createTrigger(mISD, mPD);
                    break;
                case CREATE_STATE:
                    result = mIInstanceManager.createState(mISD, mPD);
                    break;
                case CREATE_ACTION:
                    result = mIInstanceManager.createAction(mISD, mPD);
                    break;
            }

            L.i(TAG, "End create instance inside thread pool, result is " + result);

            return result;
        }
    }

    /**
     * A null manager makes the task do nothing; a null descriptor selects full invalidation
     * instead of per-plugin invalidation.
     */
    private class TaskInvalidateCache implements Callable<Void> {
        IInstanceManager mInstanceManager;
        PluginDescriptor mPD;

        public TaskInvalidateCache(IInstanceManager instanceManager, PluginDescriptor pd) {
            mInstanceManager = instanceManager;
            mPD = pd;
        }

        @Override
        public Void call() throws Exception {
            if (mInstanceManager != null) {
                if (mPD == null) {
                    mInstanceManager.invalidateCache();
                } else {
                    mInstanceManager.invalidateCacheForPlugin(mPD);
                }
            }
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the first caller's context
     * is kept and contexts passed later are ignored.
     */
    public static synchronized InstanceManagerWrapper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceManagerWrapper(context);
        }

        return sInstance;
    }

    /**
     * Builds the reflection manager on first use and reuses it afterwards; returns null when the
     * wrapper has no context.
     */
    private IInstanceManager getIMReflectionLocked() {
        IInstanceManager im = null;

        if (mContext != null) {
            if (mIMReflection == null) {
                mIMReflection = new InstanceManagerReflection(mContext);
            }

            im = mIMReflection;
        }

        return im;
    }

    /**
     * Same lazy pattern for the remote manager; once built, it is also reached by the invalidate
     * calls.
     */
    private IInstanceManager getIMRemoteLocked() {
        IInstanceManager im = null;

        if (mContext != null) {
            if (mIMRemote == null) {
                mIMRemote = new InstanceManagerRemote(mContext);
            }

            im = mIMRemote;
        }

        return im;
    }

    /**
     * A descriptor without a package name, or a mechanism other than SERVICE or REFLECTION, yields
     * null, and the create methods then return null without submitting any task.
     */
    private IInstanceManager getInstanceManager(PluginDescriptor pd) {
        IInstanceManager im = null;

        if (pd.mPkgName != null) {
            PluginHelper.PluginMechanism mechanism = PluginMechanismDetector.getInstance().getPluginMechanism(mContext,
                    pd.mPkgName);

            /* Any other mechanism leaves the instance manager null */
            switch (mechanism) {
                case SERVICE:
                    im = getIMRemoteLocked();
                    break;
                case REFLECTION:
                    im = getIMReflectionLocked();
                    break;
            }
        }

        return im;
    }

    /**
     * Only null checks; the matching of ids and types is not done here.
     */
    private boolean validCheck(InstanceDescriptor isd, PluginDescriptor pd) {
        return ((isd != null) && (pd != null) && (pd.mClassName != null));
    }

    @Override
    public ITriggerBase createTrigger(InstanceDescriptor isd, PluginDescriptor pd) throws AHException {
        ITriggerBase trigger = null;

        if (validCheck(isd, pd)) {
            IInstanceManager instanceManager = this.getInstanceManager(pd);
            if (instanceManager != null) {
                // Downcast of the IPlugin from createInstance; a null result passes through the
                // cast unchanged.
                trigger = (ITriggerBase) createInstance(instanceManager, isd, pd, CREATE_TRIGGER);
            }
        }

        return trigger;
    }

    @Override
    public IStateBase createState(InstanceDescriptor isd, PluginDescriptor pd) throws AHException {
        IStateBase state = null;

        if (validCheck(isd, pd)) {
            IInstanceManager instanceManager = this.getInstanceManager(pd);
            if (instanceManager != null) {
                state = (IStateBase) createInstance(instanceManager, isd, pd, CREATE_STATE);
            }
        }

        return state;
    }

    @Override
    public IActionBase createAction(InstanceDescriptor isd, PluginDescriptor pd) throws AHException {
        IActionBase action = null;

        if (validCheck(isd, pd)) {
            IInstanceManager instanceManager = this.getInstanceManager(pd);
            if (instanceManager != null) {
                action = (IActionBase) createInstance(instanceManager, isd, pd, CREATE_ACTION);
            }
        }

        return action;
    }

    /**
     * Only managers already built by an earlier create call are invalidated, each with its own
     * submit-and-wait, so with both present this can block for up to 5 + 5 = 10 seconds.
     */
    @Override
    public void invalidateCache() {
        if (mIMReflection != null) {
            inValidateCacheImpl(mIMReflection);
        }

        if (mIMRemote != null) {
            inValidateCacheImpl(mIMRemote);
        }
    }

    @Override
    public void invalidateCacheForPlugin(PluginDescriptor pd) {
        // A null descriptor skips both managers rather than falling back to full invalidation.
        if ((mIMReflection != null) && (pd != null)) {
            inValidateCacheForPluginImpl(mIMReflection, pd);
        }

        if ((mIMRemote != null) && (pd != null)) {
            inValidateCacheForPluginImpl(mIMRemote, pd);
        }
    }
}
