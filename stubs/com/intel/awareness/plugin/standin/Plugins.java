// Stands in for the plug-in packages (other apps) whose plug-ins the hub loads: one class per
// plug-in name the code looks up. Sensing and device control are plain: a trigger fires, a state
// changes and an instance expires when the run tells it by broadcast (ACTION_* below, naming the
// instance id); an action records what it did with its param in DONE.
package com.intel.awareness.plugin.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.LocalPlugin;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Plugin.StateBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Plugins {
    public static final String PKG = "com.intel.awareness.plugin.standin";
    /** Extras: EXTRA_INSTANCE; optional IPlugin.KEY_MIME_TYPE and IPlugin.KEY_VALUE, posted first. */
    public static final String ACTION_FIRE = PKG + ".FIRE";
    /** Extras: EXTRA_INSTANCE, EXTRA_STATE. */
    public static final String ACTION_STATE = PKG + ".STATE";
    /** Extras: EXTRA_INSTANCE. */
    public static final String ACTION_EXPIRE = PKG + ".EXPIRE";
    public static final String EXTRA_INSTANCE = "instance";
    public static final String EXTRA_STATE = "state";

    /** "active|deActive|take|revoke <plug-in class> <instance id> <param>[ got <values>]", in order. */
    public static final List<String> DONE = Collections.synchronizedList(new ArrayList<String>());

    private static final int TRIGGER = PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE;
    private static final int STATE = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
    private static final int ACTION = PluginDescriptor.TYPE.ACTION.VALUE;
    private static final Object[][] PLUGINS = {
        {"Location Plug-in", Location.class, TRIGGER},
        {"Place Condition Plug-in", PlaceCondition.class, TRIGGER},
        {"Phone State Plug-in", PhoneState.class, STATE},
        {"Meeting Context State Plug-in", MeetingContextState.class, STATE},
        {"Sleeping Context State Plug-in", SleepingContextState.class, STATE},
        {"TimePeriod Plug-in", TimePeriod.class, STATE},
        {"Calendar Meeting State Plug-in", CalendarMeetingState.class, STATE},
        {"Activity Plug-in", ActivityState.class, STATE},
        {"Phone Controller Plug-in", PhoneController.class, ACTION},
        {"Sleeping Context Writer Plug-in", SleepingContextWriter.class, ACTION},
        {"Meeting Context Writer Plug-in", MeetingContextWriter.class, ACTION},
        {"Place Action Plug-in", PlaceAction.class, ACTION},
        {"Screen Security Controller Plug-in", ScreenSecurityController.class, ACTION},
        {"SMS Sender Plug-in", SmsSender.class, ACTION},
    };

    /** The descriptors of this package, as its plug-in service hands them to the hub. */
    public static ArrayList<PluginDescriptor> descriptors() {
        ArrayList<PluginDescriptor> ret = new ArrayList<PluginDescriptor>();
        for (Object[] p : PLUGINS) {
            ret.add(new PluginDescriptor(-1, (String) p[0], PKG, "/data/app/" + PKG + ".apk",
                    ((Class<?>) p[1]).getName(), PKG + ".ConfigureActivity", (Integer) p[2], null,
                    1, PluginDescriptor.PUBLIC));
        }
        return ret;
    }

    private static void did(String what, LocalPlugin plugin, String param) {
        DONE.add(what + " " + plugin.getClass().getSimpleName() + " " + plugin.getInstanceId() + " " + param);
    }

    /** Listens, while its plug-in is active, for the run's broadcasts naming the plug-in's instance. */
    private static class Listener extends BroadcastReceiver {
        private final LocalPlugin mPlugin;

        private Listener(LocalPlugin plugin) {
            mPlugin = plugin;
        }

        static Listener on(Context context, LocalPlugin plugin, Listener listener) {
            if (listener == null) {
                listener = new Listener(plugin);
                IntentFilter filter = new IntentFilter(ACTION_FIRE);
                filter.addAction(ACTION_STATE);
                filter.addAction(ACTION_EXPIRE);
                context.registerReceiver(listener, filter);
            }
            return listener;
        }

        static Listener off(Context context, Listener listener) {
            if (listener != null) {
                context.unregisterReceiver(listener);
            }
            return null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_INSTANCE, -1) == mPlugin.getInstanceId()) {
                ((Command) mPlugin).onCommand(intent);
            }
        }
    }

    private interface Command {
        void onCommand(Intent intent);
    }

    /** A trigger: fires on ACTION_FIRE, posting the given data to its situation first. */
    public static class Trigger extends LocalPlugin implements ITriggerBase, Command {
        private String mParam;
        private boolean mExpired;
        private Listener mListener;

        public boolean setParam(String param) {
            mParam = param;
            return true;
        }

        public String getParam() {
            return mParam;
        }

        @Override
        public String getDescription() {
            return getClass().getSimpleName() + " " + mParam;
        }

        @Override
        public boolean expired() {
            return mExpired;
        }

        public boolean active() {
            mListener = Listener.on(mContext, this, mListener);
            did("active", this, mParam);
            return true;
        }

        public boolean deActive() {
            mListener = Listener.off(mContext, mListener);
            did("deActive", this, mParam);
            return true;
        }

        public boolean isActive() {
            return mListener != null;
        }

        public void onCommand(Intent intent) {
            if (ACTION_EXPIRE.equals(intent.getAction())) {
                mExpired = true;
            } else if (ACTION_FIRE.equals(intent.getAction())) {
                String mime = intent.getStringExtra(IPlugin.KEY_MIME_TYPE);
                if (mime != null) {
                    Bundle data = new Bundle();
                    data.putString(IPlugin.KEY_MIME_TYPE, mime);
                    data.putString(IPlugin.KEY_VALUE, intent.getStringExtra(IPlugin.KEY_VALUE));
                    mConditionHandler.postData(data, mSituationID, mInstanceID);
                }
                mConditionHandler.handleTrigger(mInstanceID);
            }
        }
    }

    /** A state: holds what ACTION_STATE last said, and reports it once cast to a trigger. */
    public static class State extends StateBase implements Command {
        private String mParam;
        private boolean mExpired;
        private boolean mState;
        private boolean mCast;
        private Listener mListener;

        public boolean setParam(String param) {
            mParam = param;
            return true;
        }

        public String getParam() {
            return mParam;
        }

        @Override
        public String getDescription() {
            return getClass().getSimpleName() + " " + mParam;
        }

        @Override
        public boolean expired() {
            return mExpired;
        }

        public boolean active() {
            mListener = Listener.on(mContext, this, mListener);
            did("active", this, mParam);
            return true;
        }

        public boolean deActive() {
            mListener = Listener.off(mContext, mListener);
            did("deActive", this, mParam);
            return true;
        }

        public boolean isActive() {
            return mListener != null;
        }

        public boolean getState() {
            return mState;
        }

        public boolean castToTrigger() {
            mCast = true;
            return true;
        }

        public void onCommand(Intent intent) {
            if (ACTION_EXPIRE.equals(intent.getAction())) {
                mExpired = true;
            } else if (ACTION_STATE.equals(intent.getAction())) {
                mState = intent.getBooleanExtra(EXTRA_STATE, false);
                if (mCast) {
                    mConditionHandler.handleState(mInstanceID, mState);
                }
            }
        }
    }

    /** An action: records each take and revoke; a param naming a MIME type reads that data. */
    public static class Action extends LocalPlugin implements IActionBase {
        private String mParam;
        private boolean mActive;

        public boolean setParam(String param) {
            mParam = param;
            return true;
        }

        public String getParam() {
            return mParam;
        }

        @Override
        public String getDescription() {
            return getClass().getSimpleName() + " " + mParam;
        }

        public boolean active() {
            mActive = true;
            did("active", this, mParam);
            return true;
        }

        public boolean deActive() {
            mActive = false;
            did("deActive", this, mParam);
            return true;
        }

        public boolean isActive() {
            return mActive;
        }

        public void takeAction() {
            String line = mParam;
            if (mParam != null && mParam.startsWith("aware/")) {
                ArrayList<String> types = new ArrayList<String>();
                types.add(mParam);
                ArrayList<Bundle> data = mConditionHandler.getData(mSituationID, types);
                line += " got";
                if (data != null) {
                    for (Bundle b : data) {
                        line += " " + b.getString(IPlugin.KEY_VALUE);
                    }
                }
            }
            did("take", this, line);
        }

        public void revokeAction() {
            did("revoke", this, mParam);
        }
    }

    public static class Location extends Trigger {}
    public static class PlaceCondition extends Trigger {}
    public static class PhoneState extends State {}
    public static class MeetingContextState extends State {}
    public static class SleepingContextState extends State {}
    public static class TimePeriod extends State {}
    public static class CalendarMeetingState extends State {}
    public static class ActivityState extends State {}
    public static class PhoneController extends Action {}
    public static class SleepingContextWriter extends Action {}
    public static class MeetingContextWriter extends Action {}
    public static class PlaceAction extends Action {}
    public static class ScreenSecurityController extends Action {}
    public static class SmsSender extends Action {}

    private Plugins() {
    }
}
