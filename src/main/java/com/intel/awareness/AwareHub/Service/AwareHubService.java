/*
 * Runs a long-lived Android service that manages situations: onCreate builds the situation
 * manager, its manipulator, the key-value manager and the action worker, then clients reach them
 * through the mBinder stub and plugins through mCallbackBinder. Trigger, state, post-data and
 * restart calls arrive from the static ConditionHandler relay or the plugin binder. They are
 * packed into Bundles and queued to one HandlerThread, so they run one at a time in arrival order,
 * off the calling thread. That thread's handlers, package changes from onStartCommand and most
 * binder methods synchronize on mLock, so situation work done under it never interleaves. A
 * broadcast of the disconnect action rebinds the Accessor and queues a restart for every situation
 * registered for one.
 */
package com.intel.awareness.AwareHub.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.intel.aware.utils.L;
import com.intel.aware.utils.ResourceManager;
import com.intel.awareness.AwareHub.Plugin.IConditionHandler;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.PluginUtils.PluginComparator;
import com.intel.awareness.AwareHub.Service.MechanismRemote.ConnectionManagerRemote;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwareHubService extends Service implements
		IConditionHandler {
	protected static final String TAG = "AwareHubService";
	/**
	 * Extra keys read by onStartCommand: KEY_COMMAND picks the command, and for a package change
	 * KEY_PACKAGE holds the name that PluginComparator.trimPkgName trims before use, and
	 * KEY_PKGTYPE holds one of the TYPE_ values.
	 */
	public static final String KEY_COMMAND = "command";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_PKGTYPE = "type";

	/**
	 * Bundle.getInt returns 0 for a missing key, so a package-change intent without KEY_PKGTYPE is
	 * handled as TYPE_ADD; any value outside 0 to 2 falls to the switch default and does nothing.
	 */
	public static final int TYPE_ADD = 0;
	public static final int TYPE_REMOVE = 1;
	public static final int TYPE_REPLACE = 2;

	// Value defination.
	public static final int COMMAND_START_AFTER_BOOT = 100;
	/**
	 * COMMAND_START_AFTER_BOOT only logs, and only COMMAND_START_BY_PKG_CHANGE leads to work; a
	 * missing KEY_COMMAND reads as 0 and matches neither.
	 */
	public static final int COMMAND_START_BY_PKG_CHANGE = 110;

	private SituationManager mSituationManager = null;
	private KeyValueManager mKeyValueManager = null;
	private AwareHubActionWorker mActionWorker = null;
	private CallBackHandler mCallBackHandler;
	private AwareHubSituationManipulator mAwareHubSituationManipulator = null;
	/**
	 * Situation ids registered through registerRestart, replayed by restartSituations on each
	 * disconnect broadcast; guarded by its own monitor. CallBackHandler has a separate list of the
	 * same name that holds pending restarts instead.
	 */
	private ArrayList<Integer> mRestartList = new ArrayList<Integer>();
	private Context mContext;
	/**
	 * Process-wide relay, created on first use by getConditionHandler; onCreate points it at this
	 * service.
	 */
	private static ConditionHandler sConditionHandler;

	/**
	 * Name of the last package add (and, below, remove) that was acted on, read and written only
	 * under mLock; being static, both survive a new service instance in the same process.
	 */
	private static String sPreviousAddedPackage;
	private static String sPreviousRemovedPackage;
	/**
	 * Registered through mContext in onCreate and unregistered through the same context in
	 * onDestroy.
	 */
	private BroadcastReceiver mCACDeadReceiver = null;
	private static final String CAC_SERVICE_DISCONNECTED = "com.intel.context.service.SERVICE_DICONNECTED";
	/**
	 * Assigned on the background thread started by bindToCAC, so it is still null until that
	 * constructor returns, and it keeps its earlier value when construction throws CFException.
	 */
	private Accessor mAccessor;

	/**
	 * Locks on the ConditionHandler class object so that concurrent first calls create a single
	 * instance; every later call returns that same instance.
	 */
	public static ConditionHandler getConditionHandler() {
		synchronized (ConditionHandler.class) {
			if (null == sConditionHandler) {
				sConditionHandler = new ConditionHandler();
			}
			return sConditionHandler;
		}
	}

	private void threadId() {
		long id = Thread.currentThread().getId();
		Log.i(TAG, " Thread id is " + id);
	}

	/**
	 * Uses mContext, which is set in onCreate, so a call made before onCreate passes a null
	 * context.
	 */
	private void logException(Throwable ex) {
		logException(mContext, ex);
	}

	/**
	 * The same, for callers that have no running service, such as CrashLogger.
	 */
	public static void logException(Context context, Throwable ex) {
		// Appends a dashed separator, the current time and the stack trace to the file
		// ResourceManager returns; when that file is null nothing is written. IO failures are
		// printed and swallowed, so logging never throws to the caller.
		try {
			File file = ResourceManager.getExceptionLogFile(context);
			if (null != file) {
				// FileWriter in append mode keeps earlier entries, so the file grows with one
				// block per logged exception.
				PrintWriter pw = new PrintWriter(new FileWriter(file,
						true));
				pw.println("------------------------------------------------------");
				pw.println(Calendar.getInstance().getTime().toString());
				ex.printStackTrace(pw);
				pw.println();
				pw.close();
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the Accessor on a new thread, so onCreate and the broadcast receiver return without
	 * waiting for it. Each call starts a fresh thread, and a CFException is only logged.
	 */
	private void bindToCAC() {
		Thread connect = new Thread() {
			public void run() {
				try {
					Log.i(TAG, "Bind to CAC In Aware Hub Service!");
					mAccessor = new Accessor(mContext);
				} catch (CFException e) {
					Log.e(TAG, "Connect to CAC exception " + e.getMessage());
				}
			}
		};
		connect.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		threadId();
		// The receiver is registered here and unregistered in onDestroy through this same context;
		// unregistration has to use the context that registered it.
		mContext = this.getApplicationContext();

		ContextDeployer contextDeployer = new ContextDeployer(this);
		contextDeployer.deploy();

		// From here on, calls made through the static relay land in this service's
		// IConditionHandler methods.
		getConditionHandler().setIConditionHandler(this);

		mSituationManager = SituationManager.getInstance(
				getApplicationContext(), this);
		// The manipulator is built from the situation manager, so this must follow the line above,
		// and it must exist before the connection listener below can fire.
		mAwareHubSituationManipulator = AwareHubSituationManipulator
				.getInstance(mSituationManager);
		ConnectionManagerRemote.inst().setListener(
				new ConnectionManagerRemote.Listener() {
					@Override
					public void onConnectionOn(String pkgName) {
						mAwareHubSituationManipulator.pkgAlive(pkgName);
					}

					@Override
					public void onConnectionOff(String pkgName) {
						mAwareHubSituationManipulator.pkgDead(pkgName);
					}
				});
		// start() creates the Handler that every CallBackHandler enqueue method dereferences, so
		// it has to run before any trigger, state, post or restart call is routed here.
		mCallBackHandler = new CallBackHandler();
		mCallBackHandler.start();

		mKeyValueManager = KeyValueManager.getInstance();
		mActionWorker = AwareHubActionWorker
				.getInstance(getApplicationContext());
		mAwareHubSituationManipulator.checkAndInit();
		bindToCAC();
		// On the disconnect action, starts a new bind and queues a restart for every id in
		// mRestartList; other actions are ignored.
		mCACDeadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "CAC Dead!!!!!!");
				if (CAC_SERVICE_DISCONNECTED.equals(intent.getAction())) {

					bindToCAC();
					restartSituations();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(CAC_SERVICE_DISCONNECTED);
		mContext.registerReceiver(mCACDeadReceiver, filter);
		
		// AwarePrivacyApp.getInstance() below is called only for its side effect; the returned
		// instance is not kept.
		Log.d(TAG, "Start Aware Privacy function...");
		// Start Aware Privacy function
		AwarePrivacyApp.getInstance();
	}

	/**
	 * Quitting the HandlerThread ends its looper without processing messages still in the queue,
	 * so callbacks queued before destruction are dropped.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		mContext.unregisterReceiver(mCACDeadReceiver);
		mCallBackHandler.stop();
		super.onDestroy();
	}

	/**
	 * START_STICKY lets the system recreate a killed service, which then receives a null intent;
	 * the null check makes that case do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			Bundle data = intent.getExtras();
			// A null extras Bundle skips both checks, so the call only returns START_STICKY.
			if ((null != data)
					&& (data.getInt(KEY_COMMAND) == COMMAND_START_AFTER_BOOT)) {
				Log.i(TAG, "onStart from boot complete");
			}
			if ((null != data)
					&& (data.getInt(KEY_COMMAND) == COMMAND_START_BY_PKG_CHANGE)) {

				String pkgNameWithPrefix = data.getString(KEY_PACKAGE);
				int pkgChangeType = data.getInt(KEY_PKGTYPE);
				if (null != pkgNameWithPrefix) {
					String pkgName = PluginComparator
							.trimPkgName(pkgNameWithPrefix);
					Log.i(TAG, "package change type is " + pkgChangeType);
					Log.i(TAG, "package name is " + pkgName);

					// Taking mLock serializes package changes with callback handling and with the
					// locked binder methods, so the manipulator never sees them interleaved.
					synchronized (mLock) {
						switch (pkgChangeType) {
						case TYPE_ADD:
							// Only a repeat of the immediately preceding add is ignored, and the
							// memory is then cleared. For example, add A, add A, add A runs
							// pkgAdded, skips, then runs pkgAdded again. Removes follow the same
							// rule; an add forgets the last remove and a remove the last add.
							sPreviousRemovedPackage = "";
							if (pkgName.equals(sPreviousAddedPackage)) {
								Log.w(TAG, "Neglect the second add");
								sPreviousAddedPackage = "";
							} else {
								sPreviousAddedPackage = pkgName;
								mAwareHubSituationManipulator
										.pkgAdded(pkgName);
							}
							break;
						case TYPE_REMOVE:
							sPreviousAddedPackage = "";
							if (pkgName.equals(sPreviousRemovedPackage)) {
								Log.w(TAG, "Neglect the second remove");
								sPreviousRemovedPackage = "";
							} else {
								sPreviousRemovedPackage = pkgName;
								mAwareHubSituationManipulator
										.pkgRemoved(pkgName);
							}
							break;
						// Replacements are never de-duplicated and leave both remembered names
						// untouched: add A, replace A, add A still skips the second add.
						case TYPE_REPLACE:
							Log.i(TAG, "AwareHubService REPLACE" + this);
							threadId();
							mAwareHubSituationManipulator.pkgUpdated(pkgName);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Holds mRestartList's monitor while queuing, so concurrent register or unregister calls wait
	 * until every id is queued. Each id goes through CallBackHandler.restartSituation, which drops
	 * ids whose restart is still pending.
	 */
	private void restartSituations() {
		synchronized (mRestartList) {
			for (Integer i : mRestartList) {
				restartSituation(i);
			}
		}
	}

	/**
	 * Every bind intent gets the same client stub.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind ended");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		threadId();
		return super.onUnbind(intent);
	}

	/**
	 * The IConditionHandler methods below are reached through the static relay. Trigger, state,
	 * post and restart are queued to the callback thread, while getData runs at once on the
	 * caller's thread without mLock.
	 */
	@Override
	public void handleTrigger(int conditionID) {
		mCallBackHandler.handleTrigger(conditionID);
	}

	@Override
	public void handleState(int conditionID, boolean state) {
		mCallBackHandler.handleState(conditionID, state);
	}

	@Override
	public void postData(Bundle data, int situationId, int instanceId) {
		mCallBackHandler.postData(data, situationId, instanceId);
	}

	@Override
	public ArrayList<Bundle> getData(int situationId, ArrayList<String> mimeTypes) {
		return mActionWorker.getData(situationId, mimeTypes);
	}

	@Override
	public void restartSituation(int situationId) {
		mCallBackHandler.restartSituation(situationId);
	}

	/**
	 * Registration runs on the caller's thread and touches only mRestartList; nothing is restarted
	 * until a disconnect broadcast calls restartSituations.
	 */
	@Override
	public void registerRestart(int situationId) {
		registerRestartImpl(situationId);
	}

	@Override
	public void unRegisterRestart(int situationId) {
		unRegisterRestartImpl(situationId);
	}

	/**
	 * Moves callbacks onto one HandlerThread. Each public method packs its arguments into a Bundle
	 * under the KEY_ constants and sends a message, and handleMessage unpacks them by msg.what and
	 * calls the matching service method. Enqueueing is synchronized on this object.
	 */
	private class CallBackHandler {
		private static final int MSG_HANDLE_TRIGGER = 10;
		private static final int MSG_HANDLE_STATE = 11;
		private static final int MSG_POST_DATA = 12;
		private static final int MSG_RESTART_SITUATION = 13;

		private static final String KEY_INSTANCE_ID = "instance_id";
		private static final String KEY_STATE = "state";
		private static final String KEY_SITUATION_ID = "situation_id";
		private static final String KEY_DATA = "data";

		private Handler mHandler;
		private HandlerThread mThread;
		/**
		 * Ids whose restart message is queued but not yet handled; an id is added when its message
		 * is sent and removed after the restart runs.
		 */
		private ArrayList<Integer> mRestartList = new ArrayList<Integer>();

		/**
		 * Only creates the thread; start() must be called before any enqueue method, since
		 * mHandler stays null until then.
		 */
		public CallBackHandler() {
			mThread = new HandlerThread("callbackHandlerThread");
		}

		public void start() {
			mThread.start();
			// getLooper blocks until the started thread has a looper and returns null only if the
			// thread is not alive, which the null check below covers.
			Looper looper = mThread.getLooper();
			if ((mHandler == null) && (looper != null)) {
				mHandler = new Handler(looper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case MSG_HANDLE_TRIGGER: {
							int instanceId = msg.getData().getInt(
									KEY_INSTANCE_ID);
							handleTriggerNoneMainThread(instanceId);
							break;
						}
						case MSG_HANDLE_STATE: {
							int instanceId = msg.getData().getInt(
									KEY_INSTANCE_ID);
							boolean state = msg.getData().getBoolean(KEY_STATE);
							handleStateNoneMainThread(instanceId, state);
							break;
						}
						case MSG_POST_DATA: {
							int situationId = msg.getData().getInt(
									KEY_SITUATION_ID);
							int instanceId = msg.getData().getInt(
									KEY_INSTANCE_ID);
							Bundle data = msg.getData().getBundle(KEY_DATA);
							// Bundle.getBundle gives null when the key is missing or was stored as
							// null; such posts are dropped.
							if (null != data) {
								postDataNoneMainThread(data, situationId,
										instanceId);
							}
							break;
						}
						// The id stays in the pending list while the restart runs, so a duplicate
						// request arriving then is dropped. Example: restart 5 queued gives [5];
						// another restart 5 is ignored; after handling, 5 is removed and the next
						// request is queued.
						case MSG_RESTART_SITUATION:
							int situationId = msg.getData().getInt(
									KEY_SITUATION_ID);
							synchronized (mLock) {
								mSituationManager.restartSituation(situationId);
							}
							// delete it from the list.
							removeFromList(situationId);
							break;
						default:
							break;
						}
						// Returning true marks the message consumed, so Handler does not also call
						// its own handleMessage.
						return true;
					}
				});
			}
		}

		/**
		 * HandlerThread.quit returns false when the thread has no looper, as when it was never
		 * started.
		 */
		public boolean stop() {
			if (mThread != null)
				return mThread.quit();
			else
				return false;
		}

		/**
		 * Message carries one data Bundle, so the caller's Bundle is nested under KEY_DATA next to
		 * the two ids.
		 */
		public void postData(Bundle data, int situationId, int instanceId) {
			synchronized (this) {
				Message msg = mHandler.obtainMessage(MSG_POST_DATA);
				Bundle data1 = new Bundle();
				data1.putBundle(KEY_DATA, data);
				data1.putInt(KEY_SITUATION_ID, situationId);
				data1.putInt(KEY_INSTANCE_ID, instanceId);
				msg.setData(data1);
				mHandler.sendMessage(msg);
			}
		}

		public void handleTrigger(int instanceId) {
			synchronized (this) {
				Message msg = mHandler.obtainMessage(MSG_HANDLE_TRIGGER);
				Bundle data = new Bundle();
				data.putInt(KEY_INSTANCE_ID, instanceId);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}

		public void handleState(int instanceId, boolean state) {
			synchronized (this) {
				Message msg = mHandler.obtainMessage(MSG_HANDLE_STATE);
				Bundle data = new Bundle();
				data.putInt(KEY_INSTANCE_ID, instanceId);
				data.putBoolean(KEY_STATE, state);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * Sends a message only when addInRestartList reports the id as new, so at most one restart
		 * per situation id is pending at a time.
		 */
		public void restartSituation(int situationId) {
			synchronized (this) {
				if (addInRestartList(situationId)) {
					Message msg = mHandler.obtainMessage(MSG_RESTART_SITUATION);
					Bundle data = new Bundle();
					data.putInt(KEY_SITUATION_ID, situationId);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} else {
					Log.i(TAG, "Neglecting restart request " + situationId);
				}
			}
		}

		/**
		 * Linear scan for a matching value; appends and returns true only when none matches.
		 * Example: with [3, 7], adding 7 returns false, and adding 9 returns true and leaves [3,
		 * 7, 9].
		 */
		private boolean addInRestartList(Integer situationId) {
			synchronized (mRestartList) {
				boolean ret = true;
				for (Integer i : mRestartList) {
					if (i.equals(situationId))
						ret = false;
				}
				if (ret)
					mRestartList.add(situationId);
				return ret;
			}
		}

		/**
		 * The Integer parameter selects List.remove(Object), so the id is removed by value, not
		 * treated as an index.
		 */
		private void removeFromList(Integer situationId) {
			synchronized (mRestartList) {
				mRestartList.remove(situationId);
			}
		}
	}

	/**
	 * Static relay so code without a service reference can reach the running service: each call
	 * forwards to the registered handler and does nothing while none is set, with getData then
	 * returning null.
	 */
	public static class ConditionHandler implements IConditionHandler {
		IConditionHandler mIConditionHandler;

		/**
		 * Replaces any earlier target; onCreate sets it to the service.
		 */
		public void setIConditionHandler(IConditionHandler handler) {
			mIConditionHandler = handler;
		}

		@Override
		public void handleTrigger(int conditionID) {
			if (null != mIConditionHandler) {
				mIConditionHandler.handleTrigger(conditionID);
			}
		}

		@Override
		public void handleState(int conditionID, boolean state) {
			if (null != mIConditionHandler) {
				mIConditionHandler.handleState(conditionID, state);
			}
		}

		@Override
		public void postData(Bundle data, int situationId, int instanceId) {
			if (null != mIConditionHandler) {
				mIConditionHandler.postData(data, situationId, instanceId);
			}
		}

		@Override
		public ArrayList<Bundle> getData(int situationId,
				ArrayList<String> mimeTypes) {
			ArrayList<Bundle> ret = null;
			if (null != mIConditionHandler) {
				ret = mIConditionHandler.getData(situationId, mimeTypes);
			}
			return ret;
		}

		@Override
		public void restartSituation(int situationId) {
			if (null != mIConditionHandler) {
				mIConditionHandler.restartSituation(situationId);
			}
		}

		@Override
		public void registerRestart(int situationId) {
			if (null != mIConditionHandler) {
				mIConditionHandler.registerRestart(situationId);
			}
		}

		@Override
		public void unRegisterRestart(int situationId) {
			if (null != mIConditionHandler) {
				mIConditionHandler.unRegisterRestart(situationId);
			}
		}
	}

	/**
	 * Shared monitor for situation state. new String makes a distinct object rather than the
	 * interned literal, so no other code locking on the literal "lock" shares this monitor.
	 */
	private String mLock = new String("lock");

	/**
	 * Runs on the callback thread. If the situation found by trigger id is satisfied now, it is
	 * marked satisfied, its action runs and a true history entry is added, even when it was
	 * already satisfied. Otherwise, only a previously satisfied situation with mRevertAction equal
	 * to 1 is cleared, reverted and recorded false. Example: with mRevertAction 0, losing
	 * satisfaction leaves mSatisfied true and runs nothing. Expiry is checked after either path.
	 */
	private void handleTriggerNoneMainThread(int conditionID) {
		synchronized (mLock) {
			Log.i(TAG, "handleTrigger " + conditionID);
			threadId();
			SituationManager.Situation s = mSituationManager
					.getSituationWithTriggerId(conditionID);
			if (null == s) {
				Log.w(TAG, "handle trigger, no situation found, be deleted???");
			} else {
				if (s.isSituationSatisfied()) {
					s.mSatisfied = true;
					mActionWorker.doAction(s, true);
					mAwareHubSituationManipulator.addSituationHistory(s.mDBId,
							true);
				} else if (s.mSatisfied
						&& (s.mRevertAction == 1)) {
					s.mSatisfied = false;
					mActionWorker.doAction(s, false);
					mAwareHubSituationManipulator.addSituationHistory(s.mDBId,
							false);
				}
				mSituationManager.checkSituationExpired(s.mDBId);
			}
		}
	}

	/**
	 * Same steps as the trigger handler, but the situation is found by state id; the state
	 * argument is only logged, and satisfaction comes from isSituationSatisfied.
	 */
	private void handleStateNoneMainThread(int conditionID, boolean state) {
		synchronized (mLock) {
			Log.i(TAG, "handleState " + conditionID + " " + state);
			threadId();
			SituationManager.Situation s = mSituationManager
					.getSituationWithStateId(conditionID);
			if (null == s) {
				Log.w(TAG, "handle state, no situation found, be deleted???");
			} else {
				if (s.isSituationSatisfied()) {
					s.mSatisfied = true;
					mActionWorker.doAction(s, true);
					mAwareHubSituationManipulator.addSituationHistory(s.mDBId,
							true);
				} else if (s.mSatisfied
						&& (s.mRevertAction == 1)) {
					s.mSatisfied = false;
					mActionWorker.doAction(s, false);
					mAwareHubSituationManipulator.addSituationHistory(s.mDBId,
							false);
				}
				mSituationManager.checkSituationExpired(s.mDBId);
			}
		}
	}

	/**
	 * The situation is looked up by situationId alone; instanceId is only logged.
	 */
	private void postDataNoneMainThread(Bundle data, int situationId,
			int instanceId) {
		synchronized (mLock) {
			Log.i(TAG, "postData situationId " + situationId + " instanceId "
					+ instanceId);
			threadId();
			SituationManager.Situation s = mSituationManager
					.getSituationWithSituationId(situationId);
			if (null != s) {
				s.putData(data);
			} else {
				Log.w(TAG, "postData, no situation found, be deleted???");
			}
		}
	}

	/**
	 * Plugin-facing binder returned by getAwareHubServicePluginCallback. Binder calls arrive on
	 * binder pool threads, so routing them through CallBackHandler keeps trigger, state, post and
	 * restart handling on one thread in arrival order.
	 */
	private final IAwareHubServicePluginCallback.Stub mCallbackBinder = new IAwareHubServicePluginCallback.Stub() {
		@Override
		public void handleTrigger(int instanceID) throws RemoteException {
			mCallBackHandler.handleTrigger(instanceID);
		}

		@Override
		public void handleState(int instanceID, boolean state)
				throws RemoteException {
			mCallBackHandler.handleState(instanceID, state);
		}

		@Override
		public void postData(Bundle data, int situationId, int instanceId)
				throws RemoteException {
			mCallBackHandler.postData(data, situationId, instanceId);
		}

		// The cast only retypes the list and does not copy it; it needs the incoming list to be an
		// ArrayList at run time, or a ClassCastException is thrown.
		@Override
		public List<Bundle> getData(int situationId, List<String> mimeTypes)
				throws RemoteException {
			// convert the list to arraylist
			return mActionWorker.getData(situationId, (ArrayList<String>) mimeTypes);
		}

		@Override
		public void restartSituation(int situationId) throws RemoteException {
			mCallBackHandler.restartSituation(situationId);
		}

		@Override
		public void registerRestart(int situationId) throws RemoteException {
			registerRestartImpl(situationId);
		}			

		@Override
		public void unRegisterRestart(int situationId) throws RemoteException {
			unRegisterRestartImpl(situationId);
		}
	};

	/**
	 * Adds the id only when absent. Example: registering 4 twice leaves [4].
	 */
	private void registerRestartImpl(int situationId) {
		synchronized (mRestartList) {
			boolean needAdd = true;
			for (Integer i : mRestartList) {
				// Unboxes i, so this compares values, not Integer identity.
				if (i == situationId)
					needAdd = false;
			}

			if (needAdd)
				mRestartList.add(situationId);
		}
	}

	private void unRegisterRestartImpl(int situationId) {
		synchronized (mRestartList) {
			// The cast selects remove(Object). Example: with [10, 20], unregistering 1 removes
			// nothing, while remove(int 1) would drop 20.
			mRestartList.remove((Integer) situationId);
		}
	}

	/**
	 * Client interface returned from onBind. Each method delegates to the situation manager or the
	 * key-value manager; a RuntimeException is printed, appended to the exception log and
	 * rethrown, so it still reaches the binder layer. All methods but getKeys, setValue and
	 * getValue hold mLock.
	 */
	private final IAwareHubService.Stub mBinder = new IAwareHubService.Stub() {
		@Override
		public Map<Integer, SituationDescriptor> getSituationDescriptors()
				throws RemoteException {
			synchronized (mLock) {
				Map<Integer, SituationDescriptor> ret = null;
				Log.i(TAG, "getSituationDescriptor");
				threadId();
				try {
					ret = mSituationManager.getSituationDescriptors();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		// An AHException from setSituation is caught by the inner try, logged, and the method
		// returns null; other RuntimeExceptions reach the outer handler.
		@Override
		public SituationDescriptor setSituationDescriptor(
				SituationDescriptor situation) throws RemoteException {
			synchronized (mLock) {
				Log.i(TAG, "setSituationDescriptor");
				SituationDescriptor ret = null;
				threadId();
				try {
					try {
						ret = mSituationManager.setSituation(situation);
					} catch (AHException ahe) {
						L.e(TAG, "Do not run in main thread");
					}
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		// An AHException is only printed, and the method then returns false.
		@Override
		public boolean enableSituation(int situationId) throws RemoteException {
			synchronized (mLock) {
				Log.i(TAG, "enableSituation");
				boolean ret = false;
				threadId();
				try {
					ret = mSituationManager
							.activateSituation(situationId, true);
				} catch (AHException ahe) {
					ahe.printStackTrace();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public boolean disableSituation(int situationId) throws RemoteException {
			synchronized (mLock) {
				Log.i(TAG, "disableSituation");
				boolean ret = false;
				threadId();
				try {
					ret = mSituationManager.deActivateSituation(situationId,
							true);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public Map<Integer, PluginDescriptor> getAllPlugins()
				throws RemoteException {
			synchronized (mLock) {
				Map<Integer, PluginDescriptor> ret = null;
				Log.i(TAG, "getAllPlugins");
				threadId();
				try {
					ret = mSituationManager.getAllPluginDescriptors();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public boolean removeSituation(int situationId) throws RemoteException {
			synchronized (mLock) {
				Log.i(TAG, "removeSituation");
				boolean ret = false;
				threadId();
				try {
					ret = mSituationManager.deleteSituation(situationId);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public Map<Integer, SituationHistory> getSituationHistory()
				throws RemoteException {
			synchronized (mLock) {
				Map<Integer, SituationHistory> ret = null;
				Log.i(TAG, "getSituationHistory");
				threadId();
				try {
					ret = mSituationManager.getSituationHistory();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public int removeSituationHistory(int historyId)
				throws RemoteException {
			synchronized (mLock) {
				int ret = 0;
				try {
					ret = mSituationManager.deleteSituationHistory(historyId);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public int removeAllSituationHistory() throws RemoteException {
			synchronized (mLock) {
				int ret = 0;
				try {
					ret = mSituationManager.deleteAllSituationHistory();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public Map<Integer, SituationCategory> getSituationCategories()
				throws RemoteException {
			synchronized (mLock) {
				Map<Integer, SituationCategory> ret = null;
				try {
					ret = mSituationManager.getSituationCategories();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public SituationCategory setSituationCategory(SituationCategory category)
				throws RemoteException {
			synchronized (mLock) {
				SituationCategory ret = null;
				try {
					ret = mSituationManager.setSituationCategory(category);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public boolean enableSituationCategory(int categoryId)
				throws RemoteException {
			synchronized (mLock) {
				boolean ret = false;
				try {
					ret = mSituationManager.activeSituationCategory(categoryId);
				} catch (AHException ahe) {
					ahe.printStackTrace();
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public boolean disableSituationCategory(int categoryId)
				throws RemoteException {
			synchronized (mLock) {
				boolean ret = false;
				try {
					ret = mSituationManager
							.deActiveSituationCategory(categoryId);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public boolean removeSituationCategory(int categoryId)
				throws RemoteException {
			synchronized (mLock) {
				boolean ret = false;
				try {
					ret = mSituationManager.deleteSituationCategory(categoryId);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		// Not synchronized on mLock, unlike the other situation-manager calls here.
		@Override
		public Map<Integer, AwareHubKey> getKeys() throws RemoteException {
			Map<Integer, AwareHubKey> ret = null;
			try {
				ret = mSituationManager.getKeys();
			} catch (RuntimeException re) {
				re.printStackTrace();
				logException(re);
				throw re;
			}
			return ret;
		}

		@Override
		public boolean removeSituationWithKey(int situationId, String key)
				throws RemoteException {
			synchronized (mLock) {
				boolean ret = false;
				try {
					ret = mSituationManager.deleteSituation(situationId, key);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public boolean removeSituationCategoryWithKey(int categoryId,
				String key) throws RemoteException {
			synchronized (mLock) {
				boolean ret = false;
				try {
					ret = mSituationManager.deleteSituationCategory(categoryId,
							key);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public SituationDescriptor setSituationDescriptorWithKey(
				SituationDescriptor situation, String key)
				throws RemoteException {
			synchronized (mLock) {
				SituationDescriptor ret = null;
				try {
					try {
						ret = mSituationManager.setSituation(situation, key);
					} catch (AHException e) {
						L.e(TAG, "Do not run in main thread");
					}
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		@Override
		public SituationCategory setSituationCategoryWithKey(
				SituationCategory category, String key) throws RemoteException {
			synchronized (mLock) {
				SituationCategory ret = null;
				try {
					ret = mSituationManager.setSituationCategory(category, key);
				} catch (RuntimeException re) {
					re.printStackTrace();
					logException(re);
					throw re;
				}
				return ret;
			}
		}

		// Key-value calls skip mLock and go straight to KeyValueManager on the caller's binder
		// thread.
		@Override
		public void setValue(String key, String value) throws RemoteException {
			try {
				mKeyValueManager.setValue(key, value);
			} catch (RuntimeException re) {
				re.printStackTrace();
				logException(re);
				throw re;
			}
		}

		@Override
		public String getValue(String key) throws RemoteException {
			String ret = null;
			try {
				ret = mKeyValueManager.getValue(key);
			} catch (RuntimeException re) {
				re.printStackTrace();
				logException(re);
				throw re;
			}
			return ret;
		}

		// Returns the same plugin callback binder on every call.
		@Override
		public IAwareHubServicePluginCallback getAwareHubServicePluginCallback()
				throws RemoteException {

			synchronized (mLock) {
				return mCallbackBinder;
			}
		}
	};
}
