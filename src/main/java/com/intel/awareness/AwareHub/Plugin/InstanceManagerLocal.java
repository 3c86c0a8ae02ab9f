/*
 * Runs plug-in instances in this process behind a blocking API: each operation wraps its work in a
 * Callable, submits it to a one-thread executor and waits up to DEFAULT_TIMEOUT seconds for the
 * result. Created instances are cached in three maps keyed by instance id, one each for action,
 * state and trigger types. Only the pool thread reads or changes those maps, so tasks run one at a
 * time in submission order. When a wait times out or a task throws, the exception is logged, the
 * future is cancelled and the caller gets a default of null or false. An instance must be created
 * and cached before any per-instance call can find it.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.content.Context;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.InstanceManagerBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton; the plug-in calls it forwards are run on its own worker thread instead
 * of the caller's.
 */
public class InstanceManagerLocal extends InstanceManagerBase {

	/**
	 * Set on the first getInstance call; later calls return the same object.
	 */
	private static InstanceManagerLocal sInstance;

	private static final String TAG = "InstanceManagerLocal";

	// lock shared by all operations; a literal, so it is the same interned object
	private final String mSignal = "signal";
	
	// time out settings
	private final static int DEFAULT_TIMEOUT = 5;  // time out value is 5 seconds
	// Thread pool
	ExecutorService mExecutorService;
	
	// instance holders
	protected HashMap<Integer, IPlugin> mTriggerInstances;
	/**
	 * Together with mTriggerInstances above, maps from mDBId to a live plug-in. A second instance
	 * with the same type and id replaces the first.
	 */
	protected HashMap<Integer, IPlugin> mStateInstances;
	protected HashMap<Integer, IPlugin> mActionInstances;

	private InstanceManagerLocal(Context context) {
		super(context);
		mTriggerInstances = new HashMap<Integer, IPlugin>();
		mStateInstances = new HashMap<Integer, IPlugin>();
		mActionInstances = new HashMap<Integer, IPlugin>();
		// A single thread makes every submitted task run after the ones before it finish, which is
		// what keeps the plain HashMaps consistent.
		mExecutorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * The context passed on later calls is ignored once sInstance exists.
	 */
	public static InstanceManagerLocal getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InstanceManagerLocal(context);
		}
		return sInstance;
	}

	@Override
	public void invalidateCache() {
		L.i(TAG, "invalidateCache ");
		TaskInvalidateCache task = new TaskInvalidateCache();
		// Not inside mSignal, but the single pool thread still orders this task against every
		// other one.
		Future<Void> future = this.mExecutorService.submit(task);
		L.i(TAG, "Submit task to thread pool done, waiting for result");
		try {
			// Blocks the caller for at most 5 seconds. An exception thrown inside the task arrives
			// here wrapped in an ExecutionException.
			future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			L.e(TAG, "Thread pool error " + e.getMessage());
			// Interrupts the pool thread if the task is still running. A task that ignores the
			// interrupt keeps the only thread busy, and later tasks wait behind it.
			future.cancel(true);
		}
		L.i(TAG, "Reporting back ");	
	}

	@Override
	public void invalidateCacheForPlugin(final PluginDescriptor pd) {
		TaskInvalidateCacheForPlugin task = new TaskInvalidateCacheForPlugin(pd);
		Future<Void> future = this.mExecutorService.submit(task);
		L.i(TAG, "Submit task to thread pool done, waiting for result");
		try {
			future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			L.e(TAG, "Thread pool error " + e.getMessage());
			future.cancel(true);
		}
		L.i(TAG, "Reporting back ");
	}

	@Override
	protected ITriggerBase createTriggerLocked(InstanceDescriptor isd,
			PluginDescriptor pd) {
		L.i(TAG, "createTriggerLocked "
				+ ("ID is " + isd.mDBId + " Situation ID is " + isd.mSituationId));

		// Holding mSignal for the whole wait means only one create, query or action call is in
		// flight from callers at a time.
		synchronized (mSignal) {
			// A null result casts to null. A created object that is not an ITriggerBase throws
			// ClassCastException here, in the caller's thread.
			return (ITriggerBase)createInstance(isd, pd);
		}
	}

	@Override
	protected IStateBase createStateLocked(InstanceDescriptor isd,
			PluginDescriptor pd) {
		L.i(TAG, "createStateLocked "
				+ ("ID is " + isd.mDBId + " Situation ID is " + isd.mSituationId));

		synchronized (mSignal) {
			return (IStateBase)createInstance(isd,  pd);
		}
	}

	@Override
	protected IActionBase createActionLocked(InstanceDescriptor isd,
			PluginDescriptor pd) {
		L.i(TAG, "createActionLocked "
				+ ("ID is " + isd.mDBId + " Situation ID is " + isd.mSituationId));

		synchronized (mSignal) {
			return (IActionBase)createInstance(isd, pd);
		}
	}

	/**
	 * Builds and caches the instance on the pool thread and returns it. Returns null on a 5 second
	 * timeout, on a reflective failure or when the plug-in rejects its parameters.
	 */
	protected IPlugin createInstance(InstanceDescriptor isd, PluginDescriptor pd) {
		TaskCreateInstance task = new TaskCreateInstance(isd, pd);
		Future<IPlugin> future = this.mExecutorService.submit(task);
		IPlugin ret = null;
		L.i(TAG, "Submit task to thread pool done, waiting for result");
		try {
			// Stays null if get throws, so every failure path returns null.
			ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			L.e(TAG, "Thread pool error " + e.getMessage());
			future.cancel(true);
		}
		L.i(TAG, "Reporting back " + ret);

		return ret;
	}

	public boolean setParam(InstanceDescriptor isd) {
		L.i(TAG, "setParam " + isd.mName);
		boolean ret = false;
		// mSignal is held across the whole wait. A caller of any other locked method can block for
		// up to 5 seconds behind this one.
		synchronized (mSignal) {
			TaskSetParam task = new TaskSetParam(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				// Unboxes the task's Boolean. A timeout leaves ret at false, so false means either
				// rejected parameters or no answer.
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back " + ret);
		}
		return ret;
	}

	/**
	 * Returns null both when no cached instance matches and when the task times out or fails.
	 */
	public String getParam(InstanceDescriptor isd) {
		L.i(TAG, "getParam " + isd.mName);
		String ret = null;
		synchronized (mSignal) {
			TaskGetParam task = new TaskGetParam(isd);
			Future<String> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back " + ret);
		}
		return ret;
	}

	/**
	 * False covers three cases: the instance is inactive, it is not cached, or the query did not
	 * finish.
	 */
	public boolean isAlive(InstanceDescriptor isd) {
		L.i(TAG, "isAlive " + isd.mName);
		boolean ret = false;
		synchronized (mSignal) {
			TaskIsActive task = new TaskIsActive(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
		return ret;
	}

	/**
	 * Returns the plug-in's own active() result, or false if the instance is not cached or the
	 * call fails.
	 */
	public boolean active(InstanceDescriptor isd) {
		L.i(TAG, "active " + isd.mName);
		boolean ret = false;
		synchronized (mSignal) {
			TaskActive task = new TaskActive(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
		return ret;
	}

	/**
	 * False if the instance is not cached, if its deActive() returns false, or if the call times
	 * out.
	 */
	public boolean deActive(InstanceDescriptor isd) {
		L.i(TAG, "deActive " + isd.mName);
		boolean ret = false;
		synchronized (mSignal) {
			TaskDeActive task = new TaskDeActive(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
		return ret;
	}

	/**
	 * Deactivates every cached instance but keeps them in the maps, unlike invalidateCache.
	 * Returns true unless the wait fails.
	 */
	public boolean deActiveAllPlugins() {
		L.i(TAG, "deActiveAllPlugins ");
		boolean ret = false;
		synchronized (mSignal) {
			TaskDeActiveAllPlugins task = new TaskDeActiveAllPlugins();
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
		return ret;
	}

	/**
	 * Forwards to the cached instance's expired(). A missing instance yields false.
	 */
	public boolean expired(InstanceDescriptor isd) {
		L.i(TAG, "expired " + isd.mName);
		boolean ret = false;
		synchronized (mSignal) {
			TaskExpired task = new TaskExpired(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}

		return ret;
	}

	/**
	 * The instance must be cached as an IStateBase. Any other kind fails the cast inside the task,
	 * which surfaces as an ExecutionException and returns false.
	 */
	public boolean getState(InstanceDescriptor isd) {
		L.i(TAG, "getState " + isd.mName);
		boolean ret = false;
		synchronized (mSignal) {
			TaskGetState task = new TaskGetState(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
		return ret;
	}

	/**
	 * Same path as getState: the instance is cast to IStateBase, and a cast failure or timeout
	 * gives false.
	 */
	public boolean castToTrigger(InstanceDescriptor isd) {
		L.i(TAG, "castToTrigger " + isd.mName);
		boolean ret = false;
		synchronized (mSignal) {
			TaskCastToTrigger task = new TaskCastToTrigger(isd);
			Future<Boolean> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}

			L.i(TAG, "Reporting back ");
		}
		return ret;
	}

	/**
	 * Returns nothing, so a missing instance, a failure or a timeout is only visible in the log.
	 */
	public void takeAction(InstanceDescriptor isd) {
		synchronized (mSignal) {
			TaskTakeAction task = new TaskTakeAction(isd);
			Future<Void> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
	}

	public void revokeAction(InstanceDescriptor isd) {
		synchronized (mSignal) {
			TaskRevokeAction task = new TaskRevokeAction(isd);
			Future<Void> future = mExecutorService.submit(task);
			L.i(TAG, "Submit task to thread pool done, waiting for result");
			try {
				future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				L.e(TAG, "Thread pool error " + e.getMessage());
				future.cancel(true);
			}
			L.i(TAG, "Reporting back ");
		}
	}

	/**
	 * Picks the map from mType. An mType matching none of the three values leaves the instance
	 * uncached, so no later call will find it.
	 */
	protected void putInstance(InstanceDescriptor id, IPlugin ip) {
		if (id.mType == PluginDescriptor.TYPE.ACTION.VALUE) {
			mActionInstances.put(id.mDBId, ip);
		}
		if (id.mType == PluginDescriptor.TYPE.CONDITION.STATE.VALUE) {
			mStateInstances.put(id.mDBId, ip);
		}
		if (id.mType == PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE) {
			mTriggerInstances.put(id.mDBId, ip);
		}
	}

	/**
	 * Chooses the map by the descriptor's type, then looks up its mDBId. Returns null for an
	 * unknown type or an absent id.
	 */
	protected IPlugin getInstance(InstanceDescriptor id) {
		if (id.mType == PluginDescriptor.TYPE.ACTION.VALUE)
			return mActionInstances.get(id.mDBId);
		if (id.mType == PluginDescriptor.TYPE.CONDITION.STATE.VALUE)
			return mStateInstances.get(id.mDBId);
		if (id.mType == PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE)
			return mTriggerInstances.get(id.mDBId);

		return null;
	}

	/**
	 * Same lookup as the InstanceDescriptor overload, using the plug-in descriptor's mType and
	 * mDBId instead.
	 */
	protected IPlugin getInstance(PluginDescriptor pd) {
		if (pd.mType == PluginDescriptor.TYPE.ACTION.VALUE)
			return mActionInstances.get(pd.mDBId);
		if (pd.mType == PluginDescriptor.TYPE.CONDITION.STATE.VALUE)
			return mStateInstances.get(pd.mDBId);
		if (pd.mType == PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE)
			return mTriggerInstances.get(pd.mDBId);

		return null;
	}

	/**
	 * Skips null entries and instances that are not active, so each active plug-in gets one
	 * deActive call. The map itself is left unchanged.
	 */
	void deActiveAllPlugins(HashMap<Integer, IPlugin> instances) {
		Iterator<Integer> iter = instances.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			IPlugin value = instances.get(key);
			if (value != null && value.isActive()) {
				value.deActive();
			}
		}
	}

	// 1. InstanceManagerLocal.invalidateCache
	private class TaskInvalidateCache implements Callable<Void> {
		public TaskInvalidateCache() {
		}

		@Override
		public Void call() throws Exception {
			// Every instance is deactivated before any map is cleared, so nothing is dropped while
			// still active.
			deActiveAllPlugins(mTriggerInstances);
			deActiveAllPlugins(mActionInstances);
			deActiveAllPlugins(mStateInstances);
			// After clearing, every per-instance call returns its default until instances are
			// created again.
			mTriggerInstances.clear();
			mActionInstances.clear();
			mStateInstances.clear();
			return null;
		}
	}

	// 2. InstanceManagerLocal.invalidateCacheForPlugin
	private class TaskInvalidateCacheForPlugin implements Callable<Void> {
		private PluginDescriptor mPD;

		public TaskInvalidateCacheForPlugin(PluginDescriptor pd) {
			this.mPD = pd;
		}

		@Override
		public Void call() throws Exception {
			// The maps are keyed by instance id, so every instance of this plug-in's class is
			// found by its class. Each is deactivated before it is removed, so none is dropped
			// while still active.
			for (HashMap<Integer, IPlugin> instances : Arrays.asList(mActionInstances,
					mStateInstances, mTriggerInstances)) {
				Iterator<IPlugin> iter = instances.values().iterator();
				while (iter.hasNext()) {
					IPlugin ip = iter.next();
					if (ip != null && ip.getClass().getName().equals(mPD.mClassName)) {
						if (ip.isActive()) {
							ip.deActive();
						}
						// Removing through the iterator is the only way to drop entries during
						// this loop without a ConcurrentModificationException. The class-name
						// match works because instances are created with Class.forName on that
						// same mClassName.
						iter.remove();
					}
				}
			}
			return null;
		}
	}

	// 3. InstanceManagerLocal.createInstance
	private class TaskCreateInstance implements Callable<IPlugin> {
		private PluginDescriptor mPD;
		private InstanceDescriptor mID;

		public TaskCreateInstance(InstanceDescriptor id, PluginDescriptor pd) {
			mID = id;
			mPD = pd;
		}

		@Override
		public IPlugin call() throws Exception {
			IPlugin instance = null;
			try {
				L.i(TAG, "Creating instance of class " + mPD.mClassName
						+ " ID is " + mID.mDBId + " Situation ID is "
						+ mID.mSituationId);

				// Needs an accessible no-argument constructor. The three checked reflective
				// failures are only printed and leave instance null. Any other exception, such as
				// the cast failing, reaches the caller as an ExecutionException.
				instance = (IPlugin) Class.forName(mPD.mClassName)
						.newInstance();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}

			// Context and condition handler are set before setParam, so the plug-in can use them
			// while reading its parameters.
			if (instance != null) {
				instance.setContext(mContext);
				instance.setConditionHandler(mConditionHandler);
				boolean ret = instance.setParam(mID.mParam);
				if (ret == false) {
					L.e(TAG, "setParam failed for ISD, ID is " + mID.mDBId
							+ " Situation ID is " + mID.mSituationId);
					// An instance that rejects its parameters is neither cached nor returned, and
					// createInstance gets null.
					return null;
				}
				instance.setSituationId(mID.mSituationId);
				instance.setInstanceId(mID.mDBId);
				// Cached only after ids and parameters are set, so lookups never see a half-built
				// instance.
				putInstance(mID, instance);
			}
			return instance;
		}
	}

	// 4. InstanceManagerLocal.setParam
	private class TaskSetParam implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskSetParam(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			L.i(TAG, "Set param for ISD, ID is " + mID.mDBId
					+ "Situation ID is " + mID.mSituationId + "Param is "
					+ mID.mParam);

			Boolean ret = false;
			// Updates the parameters of an instance that already exists. A missing instance gives
			// false and nothing is created.
			IPlugin ip = getInstance(mID);
			if (ip != null) {
				ret = ip.setParam(mID.mParam);
			}
			L.i(TAG, "setParam result is " + ret);
			return ret;

		}
	}

	// 5. InstanceManagerLocal.getParam
	private class TaskGetParam implements Callable<String> {
		private InstanceDescriptor mID;

		public TaskGetParam(InstanceDescriptor id) {
			this.mID = id;
		}

		@Override
		public String call() throws Exception {
			IPlugin ip = getInstance(mID);
			if (ip != null)
				return ip.getParam();
			else {
				L.e(TAG, "ip == null");
				return null;
			}
		}
	}

	// 6. InstanceManagerLocal.isAlive
	private class TaskIsActive implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskIsActive(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			IPlugin ip = getInstance(mID);
			// A missing instance reads as inactive rather than raising an error.
			return ip != null ? ip.isActive() : false;
		}
	}

	// 7. InstanceManagerLocal.active
	private class TaskActive implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskActive(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			L.i(TAG, "Active for ISD, ID is " + mID.mDBId
					+ "Situation ID is " + mID.mSituationId + "Param is "
					+ mID.mParam);

			boolean ret = false;
			IPlugin ip = getInstance(mID);
			if (ip != null) {
				// The boolean from the plug-in is returned unchanged.
				ret = ip.active();
			}
			L.e(TAG, "Active result is " + ret);
			return ret;
		}
	}

	// 8. InstanceManagerLocal.deActive
	private class TaskDeActive implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskDeActive(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			IPlugin ip = getInstance(mID);
			if (ip != null)
				return ip.deActive();
			else {
				L.e(TAG, "ip == null");
				return false;
			}
		}
	}

	// 9. InstanceManagerLocal.deActiveAllPlugins
	private class TaskDeActiveAllPlugins implements Callable<Boolean> {
		public TaskDeActiveAllPlugins() {

		}

		@Override
		public Boolean call() throws Exception {
			deActiveAllPlugins(mTriggerInstances);
			deActiveAllPlugins(mActionInstances);
			deActiveAllPlugins(mStateInstances);
			// Always true here, so deActiveAllPlugins can only return false on a timeout or
			// failure.
			return true;
		}
	}

	// 10. InstanceManagerLocal.expired
	private class TaskExpired implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskExpired(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			IPlugin ip = getInstance(mID);
			if (ip != null)
				return ip.expired();
			else {
				L.e(TAG, "ip == null");
				return false;
			}
		}
	}

	// 11. InstanceManagerLocal.getState
	private class TaskGetState implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskGetState(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			// Casting null is allowed, so a missing instance reaches the null check. A non-state
			// instance throws ClassCastException first.
			IStateBase ip = (IStateBase) getInstance(mID);
			if (ip != null)
				return ip.getState();
			else {
				L.e(TAG, "ip == null");
				return false;
			}
		}
	}

	// 12. InstanceManagerLocal.castToTrigger
	private class TaskCastToTrigger implements Callable<Boolean> {
		private InstanceDescriptor mID;

		public TaskCastToTrigger(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Boolean call() throws Exception {
			// Same cast rule as TaskGetState: the instance must be a state plug-in, or the task
			// throws.
			IStateBase ip = (IStateBase) getInstance(mID);
			if (ip != null)
				return ip.castToTrigger();
			else {
				L.e(TAG, "ip == null");
				return false;
			}
		}
	}

	// 13. InstanceManagerLocal.takeAction
	private class TaskTakeAction implements Callable<Void> {
		private InstanceDescriptor mID;

		public TaskTakeAction(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Void call() throws Exception {
			L.i(TAG, "TaskTakeAction " + mID.mName);
			// Only action plug-ins pass this cast. A missing instance makes takeAction a no-op.
			IActionBase ip = (IActionBase) getInstance(mID);
			if (ip != null)
				ip.takeAction();
			return null;
		}
	}

	// 14. InstanceManagerLocal.revokeAction
	private class TaskRevokeAction implements Callable<Void> {
		private InstanceDescriptor mID;

		public TaskRevokeAction(InstanceDescriptor id) {
			mID = id;
		}

		@Override
		public Void call() throws Exception {
			L.i(TAG, "TaskRevokeAction " + mID.mName);
			IActionBase ip = (IActionBase) getInstance(mID);
			if (ip != null)
				ip.revokeAction();
			return null;
		}
	}
}
