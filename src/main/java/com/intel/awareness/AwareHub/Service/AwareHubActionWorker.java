/*
 * A singleton that runs a situation's takeActions or revokeActions on its own HandlerThread.
 * doAction stores the situation in a map keyed by its mDBId and posts a message holding that id
 * and the action type. The worker looks the situation up again and runs the action under a partial
 * wake lock. getData reads the same map, so every access locks on the map itself. Entries are only
 * added or replaced here, never removed.
 */
package com.intel.awareness.AwareHub.Service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.intel.aware.utils.L;

import java.util.ArrayList;
import java.util.HashMap;

public final class AwareHubActionWorker {
    private final static String TAG = "AwareHubActionWorker";
    /**
     * Made by the first getInstance call; the Context given in later calls is ignored.
     */
    private static AwareHubActionWorker sInstance = null;
    private ActionWorkerThread mActionWorkerThread;

    private final static int MSG_DO_ACTION = 1;
    private final static String KEY_SITUATION_ID = "key_situation_id";
    private final static String KEY_ACTION_TYPE = "key_action_type";

    private PowerManager mPM;
    /**
     * Bounds how long the lock can be held if an action never returns.
     */
    private static final int WAKE_LOCK_TIMEOUT = 30000; // 30 seconds
    private PowerManager.WakeLock mWakeLock;

    /**
     * Maps situation database id to the most recently submitted instance; it is shared between
     * caller threads and the worker thread.
     */
    private HashMap<Integer, SituationManager.Situation>mSituationsInExecution = new HashMap<Integer, SituationManager.Situation>();

    private AwareHubActionWorker(Context context) {
        mPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AwareHubActionWorker");
        // Not counted: release() after the timeout has already released the lock does nothing.
        mWakeLock.setReferenceCounted(false);
        mActionWorkerThread = new ActionWorkerThread("SituationActionWorker");
        mActionWorkerThread.start();
    }

    public static AwareHubActionWorker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AwareHubActionWorker(context);
        }
        return sInstance;
    }

    private void threadId() {
        long id = Thread.currentThread().getId();
        Log.i(TAG, " Thread id is " + id);
    }

    public class ActionWorkerThread extends HandlerThread implements Handler.Callback {

        private Handler mHandler = null;

        public ActionWorkerThread(String name) {
            super (name, Process.THREAD_PRIORITY_DEFAULT);
        }

        /**
         * getLooper waits for the looper once the thread has started, so null means the thread is
         * not alive and the action is dropped after a log. The Handler is created on the first
         * successful call.
         */
        public void doAction(int situationId, boolean actionType) {
            Looper looper = getLooper();
            if (looper == null) {
                Log.e(TAG, "Trying to doAction when looper is not yet running!");
                return;
            } else if (mHandler == null) {
                mHandler = new Handler(looper, this);
            }
            Message msg = mHandler.obtainMessage(MSG_DO_ACTION);
            Bundle data = new Bundle();
            data.putInt(KEY_SITUATION_ID, situationId);
            data.putBoolean(KEY_ACTION_TYPE, actionType);
            msg.setData(data);
            mHandler.sendMessage(msg);
            return;
        }

        @Override
        public boolean handleMessage(Message msg) {
            L.i(TAG, "Got Message in worker thread, what: " + msg.what);
            threadId();
            switch (msg.what) {
                case MSG_DO_ACTION: {
                    Bundle data = msg.getData();
                    int situationId = data.getInt(KEY_SITUATION_ID);
                    boolean actionType = data.getBoolean(KEY_ACTION_TYPE);
                    SituationManager.Situation s = null;

                    // Other threads could modify mSituationsInExecution, need to be synchronize
                    synchronized (mSituationsInExecution) {
                        // The id is looked up again at run time, so a later doAction with the same
                        // id makes this message run the newer instance.
                        s = mSituationsInExecution.get(situationId);
                    }

                    // An id with no entry in the map does nothing.
                    if (s != null) {
                        Log.i(TAG, "Taking actions of situation " + situationId + " action type is " + actionType);
                        // Timed acquire, so the CPU stays awake while the action runs, for at most
                        // the timeout.
                        mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
                        if (actionType) {
                            s.takeActions();
                        } else {
                            s.revokeActions();
                        }
                        mWakeLock.release();
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Returns an empty list when mimeTypes is null or empty or the id is unknown; otherwise it
     * returns the situation's own getData result. Holding the map lock makes it wait for any
     * doAction that is in progress.
     */
    public ArrayList<Bundle> getData (int situationId, ArrayList <String> mimeTypes) {
        synchronized (mSituationsInExecution) {

            ArrayList<Bundle> ret = new ArrayList<Bundle>();
            Log.i(TAG, "getData");
            threadId();
            SituationManager.Situation s;
            if (mimeTypes == null || mimeTypes.size() == 0) {
                return ret;
            } else if ((s = mSituationsInExecution.get(situationId)) != null) {
                ret = s.getData(mimeTypes);
            }
            return ret;
        }
    }

    /**
     * Storing and posting happen under one lock, so the map entry always exists before the worker
     * can handle the message. Messages run in the order they are posted.
     */
    public void doAction (SituationManager.Situation s, boolean actionType) {
        synchronized (mSituationsInExecution) {
            Log.i(TAG, "doAction");
            threadId();
            Log.i(TAG, "Putting situation instance into execution list");
            mSituationsInExecution.put(s.mDBId, s);
            mActionWorkerThread.doAction(s.mDBId, actionType);
        }
    }
}
