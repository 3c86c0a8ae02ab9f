/*
 * A singleton that moves SituationManager work off the caller's thread. Each public method posts a
 * message to a single HandlerThread, and handleMessage calls the matching SituationManager method.
 * Because one thread drains one queue, those calls run one at a time in the order they were
 * posted. After stop, mWorker is null, so the forwarding methods must not be called.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.intel.aware.utils.L;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class AwareHubSituationManipulator {
    private final static String TAG = "AwareHubSituationManipulator";

    /**
     * The first caller's SituationManager is kept; the argument in later getInstance calls is
     * ignored.
     */
    private static AwareHubSituationManipulator sInstance = null;
    
    private final static String KEY_SITUATION_ID = "key_situation_id";
    private final static String KEY_ON_TIME = "key_on_time";
    private final static String KEY_OFF_TIME = "key_off_time";
    private final static String KEY_PKG_NAME = "key_package_name";

    private final static int MSG_ADD_HISTORY = 1;
    private final static int MSG_CHECK_AND_INIT = 2;
    private final static int MSG_PKG_ADDED = 3;
    private final static int MSG_PKG_REMOVED = 4;
    private final static int MSG_PKG_UPDATED = 5;
    private final static int MSG_PKG_DEAD = 6;
    private final static int MSG_PKG_ALIVE = 7;

    private SituationManager mSituationManager;
    private SimpleDateFormat mFormatter;
    private SituationManipulatorWorkerThread mWorker;

    public static AwareHubSituationManipulator getInstance(SituationManager situationManager) {
        if (sInstance == null) {
            sInstance = new AwareHubSituationManipulator(situationManager);
        }
        return sInstance;
    }

    private AwareHubSituationManipulator(SituationManager situationManager) {
        mSituationManager = situationManager;
        // Locale.US keeps the digits and format the same whatever the device locale.
        mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mWorker = new SituationManipulatorWorkerThread("SituationHistoryWorkerThread", mSituationManager);
        mWorker.start();
    }

    private void threadId() {
        long id = Thread.currentThread().getId();
        Log.i(TAG, " Thread id is " + id);
    }

    /**
     * The timestamp is taken on the caller's thread, so it records when the change was reported,
     * not when the worker handles it. Exactly one of onTime and offTime is set: on=true gives
     * (now, null).
     */
    public void addSituationHistory(int situationId, boolean on) {
        Calendar now = Calendar.getInstance();
        String nowString = mFormatter.format(now.getTime());
        if (on)
            mWorker.addSituationHistory(situationId, nowString, null);
        else
            mWorker.addSituationHistory(situationId, null, nowString);
    }

    /**
     * quit drops messages still waiting in the queue. The null check lets stop be called more than
     * once.
     */
    public void stop() {
        if (mWorker != null) {
            mWorker.quit();
        }
        mWorker = null;
    }

    public void pkgAdded(String pkgName) {
        mWorker.pkgAdded(pkgName);
    }

    public void pkgRemoved(String pkgName) {
        mWorker.pkgRemoved(pkgName);
    }

    public void pkgUpdated(String pkgName) {
        mWorker.pkgUpdated(pkgName);
    }

    public void pkgDead(String pkgName) {
        mWorker.pkgDead(pkgName);
    }

    public void pkgAlive(String pkgName) {
        mWorker.pkgAlive(pkgName);
    }

    public void checkAndInit() {
        mWorker.checkAndInit();
    }

    private class SituationManipulatorWorkerThread extends HandlerThread implements Handler.Callback {
        public static final String THREADNAME = "SituationHistoryWorkerThread";

        private SituationManager mSituationManager;
        private Handler mHandler = null;

        public SituationManipulatorWorkerThread(String name, SituationManager sm) {
            super (name, Process.THREAD_PRIORITY_DEFAULT);
            mSituationManager = sm;
        }

        /**
         * Creates the Handler on first use. It returns false when getLooper gives null, meaning
         * the thread is not alive, and each caller then drops its request.
         */
        private boolean checkRunning() {
            Looper looper = getLooper();
            if (looper == null) {
                L.e(TAG, "looper is not running");
                return false;
            } else if (mHandler == null) {
                mHandler = new Handler(looper, this);
            }
            return true;
        }

        /**
         * A null time is stored in the Bundle as is and read back as null in handleMessage.
         */
        public void addSituationHistory(int situationId, String onTime, String offTime) {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_ADD_HISTORY);
            Bundle data = new Bundle();
            data.putInt(KEY_SITUATION_ID, situationId);
            data.putString(KEY_ON_TIME, onTime);
            data.putString(KEY_OFF_TIME, offTime);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        public void checkAndInit() {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_CHECK_AND_INIT);
            mHandler.sendMessage(msg);
        }

        public void pkgAdded(String pkgName) {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_PKG_ADDED);
            Bundle data = new Bundle();
            data.putString(KEY_PKG_NAME, pkgName);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        public void pkgRemoved(String pkgName) {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_PKG_REMOVED);
            Bundle data = new Bundle();
            data.putString(KEY_PKG_NAME, pkgName);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        public void pkgUpdated(String pkgName) {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_PKG_UPDATED);
            Bundle data = new Bundle();
            data.putString(KEY_PKG_NAME, pkgName);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        public void pkgDead(String pkgName) {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_PKG_DEAD);
            Bundle data = new Bundle();
            data.putString(KEY_PKG_NAME, pkgName);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        public void pkgAlive(String pkgName) {
            if (checkRunning() == false) {
                return;
            }
            Message msg = mHandler.obtainMessage(MSG_PKG_ALIVE);
            Bundle data = new Bundle();
            data.putString(KEY_PKG_NAME, pkgName);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            L.i(TAG, "Got Message in worker thread, what: " + msg.what);
            threadId();
            switch (msg.what) {
                case MSG_ADD_HISTORY:
                    Bundle data = msg.getData();
                    int situationId = data.getInt(KEY_SITUATION_ID);
                    String onTime = data.getString(KEY_ON_TIME);
                    String offTime = data.getString(KEY_OFF_TIME);
                    mSituationManager.addSituationHistory(situationId, onTime, offTime);
                    break;
                case MSG_CHECK_AND_INIT:
                    mSituationManager.checkAndInit();
                    break;
                case MSG_PKG_ADDED:
                    // pkg is declared in this case and reused by the later cases, since a switch
                    // body is one scope; each case assigns it before use.
                    String pkg = msg.getData().getString(KEY_PKG_NAME);
                    mSituationManager.pkgAdded(pkg);
                    break;
                case MSG_PKG_REMOVED:
                    pkg = msg.getData().getString(KEY_PKG_NAME);
                    mSituationManager.pkgRemoved(pkg);
                    break;
                case MSG_PKG_UPDATED:
                    pkg = msg.getData().getString(KEY_PKG_NAME);
                    mSituationManager.pkgUpdated(pkg);
                    break;
                case MSG_PKG_DEAD:
                    pkg = msg.getData().getString(KEY_PKG_NAME);
                    mSituationManager.pkgDead(pkg);
                    break;
                case MSG_PKG_ALIVE:
                    pkg = msg.getData().getString(KEY_PKG_NAME);
                    mSituationManager.pkgAlive(pkg);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    }
}
