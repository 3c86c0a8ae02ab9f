/*
 * Manages five aware hub situations: three do-not-disturb ones (meeting, sleeping, driving), each
 * a phone state condition plus one other condition with a phone controller action, and two
 * detection ones, each a calendar or time period condition with a context writer. Setup is a
 * chain: service connection requests the key, onGetAwareHubKey stores it and requests categories,
 * onGetAllSituationCategories records the Aware Assistant id and requests situations, and
 * onGetAllSituations caches them by unique key, creates missing ones and refreshes the controls.
 * Clicks then enable or disable situations by database id, or edit a cached descriptor's JSON
 * parameters in place and resend it with the stored key.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.QuickSettings.VIP.VIPEditorActivity;
import com.intel.awareness.AwareHub.QuickSettings.VIP.VIPListAdapterHelper;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.SettingPanel.ActivitySituationBase;
import com.intel.awareness.AwareHub.SettingPanel.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every service call here goes through mIService, which is not declared in this class and so comes
 * from ActivitySituationBase; the overridden callbacks below are the only way fetched data reaches
 * this screen.
 */
public class ActivityContactsSensible extends ActivitySituationBase {
    //
    // ===========================================================
    // Constants
    // ===========================================================
    // ---------------------------------------------------------
    // CONSTANTS-String format
    // ---------------------------------------------------------
    private static final String NAME_NO_DISTURB_WHILE_MEETING = "Meeting No Disturb";
    /**
     * Names given to new situations; lookups never use them, only the unique keys below.
     */
    private static final String NAME_NO_DISTURB_WHILE_SLEEPING = "Sleeping No Disturb";
    private static final String NAME_NO_DISTURB_WHILE_DRIVING = "Driving No Disturb";
    private static final String NAME_SLEEPING_DETECT = "Sleeping Detect";
    private static final String NAME_MEETING_DETECT = "Meeting Detect";

    /**
     * Unique keys stored as mUniqueNumber and matched by onGetAllSituations; if a key changes,
     * existing situations stop matching and a new one is created under the new key on the next
     * fetch.
     */
    public static final String UNIQUE_KEY_NO_DISTURB_WHILE_MEETING = "unique_key_no_disturb_while_meeting";
    public static final String UNIQUE_KEY_NO_DISTURB_WHILE_SLEEPING = "unique_key_no_disturb_while_sleeping";
    public static final String UNIQUE_KEY_NO_DISTURB_WHILE_DRIVING = "unique_key_no_disturb_while_driving";

    private static final String UNIQUE_KEY_SLEEPING_DETECTION = "unique_key_sleeping_detection";
    private static final String UNIQUE_KEY_MEETING_DETECTION = "unique_key_meeting_detection";

    /**
     * Used as the single "activity" entry in the driving condition's value array.
     */
    private static final String ACTIVITY_IN_CAR = "incar";

    // ---------------------------------------------------------
    // CONSTANTS-Parameters
    // ---------------------------------------------------------
    private static final int ACTIVITY_DEFAULT_VERSION = 1;
    /**
     * These versions are written as "key-version" (or "version" for the activity plugin) at the
     * top of each parameter object.
     */
    private static final int MEETING_CONTEXT_WRITER_VERSION = 1;
    private static final int SLEEPING_CONTEXT_WRITER_VERSION = 1;

    // phone state
    private static final int PHONE_STATE_VERSION = 1;
    /**
     * Passed to TimePickerDialog to choose which end of the sleeping window it reads and writes;
     * FROM_DIALOG edits "top", TO_DIALOG edits "bottom".
     */
    private static final boolean FROM_DIALOG = true;
    private static final boolean TO_DIALOG = false;
    /**
     * Written as "key-given-phone-state" in the default phone state parameter.
     */
    private static final int PHONE_STATE_ON = 1;
    private static final int MEETING_STATE_VERSION = 1;
    private static final int SLEEPING_STATE_VERSION = 1;
    private static final int PHONE_CONTROL_VERSION = 1;
    /**
     * Written as "key-phone-control" in the default phone controller parameter.
     */
    private static final int PHONE_CONTROL_MUTE = 1;

    // calendar
    private static final String CALENDAR_PARAM = "none";

    // time period
    private static final int TIME_PERIOD_VERSION = 1;
    private static final String TIME_PERIOD_DEFAULT_DATE = "2013-02-05";
    /**
     * Default window for sleeping detection, with neverDisturb false: "top" is 22:00 and "bottom"
     * is 06:00.
     */
    private static final String TIME_PERIOD_DEFAULT_TOP = "22:00";
    private static final String TIME_PERIOD_DEFAULT_BOTTOM = "06:00";
    /**
     * Length of the "key-repeatdays" array; every entry is set true.
     */
    private static final int WEEK_LENGTH = 7;

    private static final String TAG = "ActivityContactsSensible";

    // private class variables
    private SituationDescriptor mNoDisturbWhileMeeting;
    /**
     * Cached descriptors from the latest fetch; each stays null while the service has no situation
     * with its unique key, which keeps the matching controls disabled.
     */
    private SituationDescriptor mNoDisturbWhileSleeping;
    private SituationDescriptor mNoDisturbWhileDriving;
    private SituationDescriptor mSleepingDetect;
    private SituationDescriptor mMeetingDetect;

    /**
     * Database id of the "Aware Assistant" category, or -1 until onGetAllSituationCategories finds
     * it; while -1, createSituationOfAwareAssistant creates nothing.
     */
    private int mAwareAssistantCategory = -1;
    /**
     * Key from onGetAwareHubKey; every create and update passes it on, and a null key makes them
     * return without contacting the service.
     */
    private String mAwareHubKey = null;
    // UI reference
    private ToggleButton mSwitchNoDisturbMeeting;
    private CheckBox mAllowVIPMeeting;
    private Button mManageVIPMeeting;
    private ToggleButton mSwitchNoDisturbSleeping;
    private CheckBox mAllowVIPSleeping;
    private Button mManageVIPSleeping;
    private TextView mSetSleepingFrom;
    private TextView mSetSleepingTo;
    private ToggleButton mSwitchNoDisturbDriving;
    private CheckBox mAllowVIPDriving;
    private Button mManageVIPDriving;
    /**
     * Static, so it is shared by every instance of this activity and is reassigned on each
     * onCreate.
     */
    private static SharedPreferences sSharedPreferences;

    // assist functions, to get each plugin's default parameter
    private String getPhoneStatePluginDefaultParam() {
        // Builds the phone state parameter for new do-not-disturb situations: all calls match
        // ("key-is-all" true, both VIP flags false), and the VIP numbers saved in preferences are
        // copied into "key-selected-numbers" at this moment only.
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("key-version", PHONE_STATE_VERSION);
            paramObj.put("key-given-phone-state", PHONE_STATE_ON);
            paramObj.put("key-is-all", true);
            paramObj.put("key-is-from-vip", false);
            paramObj.put("key-is-not-from-vip", false);
            paramObj.put("key-selected-numbers",
                    castArrayListToJSONArray(VIPListAdapterHelper.getVIPListNumbers(sSharedPreferences)));
        } catch (JSONException e1) {
            Log.e(TAG, "Failed to produce phone state parameters as json string with default values: ");
            // A null parameter still goes into the descriptor; only the plugin id decides whether
            // the descriptor is discarded.
            return null;
        }

        return paramObj.toString();
    }

    /**
     * Each get...DefaultISD method follows the same pattern: look up the plugin id by its display
     * name, fill type, name and default parameter, and return null when the lookup gives -1 so the
     * create method can abandon the situation.
     */
    private InstanceDescriptor getPhoneStateDefaultISD() {
        InstanceDescriptor phoneState = new InstanceDescriptor();
        phoneState.mPluginId = getPluginId("Phone State Plug-in");
        phoneState.mType = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
        phoneState.mName = "Phone State Plug-in";
        phoneState.mParam = getPhoneStatePluginDefaultParam();
        if (phoneState.mPluginId == -1) {
            phoneState = null;
        }

        return phoneState;
    }

    /**
     * Meeting state condition parameter: "meeting" true and "free" false.
     */
    private String getMeetingStateDefaultParam() {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("key-version", MEETING_STATE_VERSION);
            paramObj.put("meeting", true);
            paramObj.put("free", false);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to produce parameters of meeting context plugin: ");
            e.printStackTrace();
            return null;
        }

        return paramObj.toString();
    }

    /**
     * The name set here is also what no lookup in this class searches for; only phone state and
     * time period instances are found by name later.
     */
    private InstanceDescriptor getMeetingStateDefaultISD() {
        InstanceDescriptor meetingState = new InstanceDescriptor();
        meetingState.mPluginId = getPluginId("Meeting Context State Plug-in");
        meetingState.mType = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
        meetingState.mName = "Meeting Context State Plug-in";
        meetingState.mParam = getMeetingStateDefaultParam();
        if (meetingState.mPluginId == -1) {
            meetingState = null;
        }

        return meetingState;
    }

    /**
     * Phone controller action parameter with version and PHONE_CONTROL_MUTE as
     * "key-phone-control".
     */
    private String getPhoneControllerDefaultParam() {
        JSONObject paramObj = new JSONObject();

        try {
            paramObj.put("key-version", PHONE_CONTROL_VERSION);
            paramObj.put("key-phone-control", PHONE_CONTROL_MUTE);
        } catch (JSONException e1) {
            Log.e(TAG, "Failed to produce phone controller parameters: ");
            return null;
        }

        return paramObj.toString();
    }

    private InstanceDescriptor getPhoneControllerDefaultISD() {
        InstanceDescriptor phoneController = new InstanceDescriptor();
        phoneController.mPluginId = getPluginId("Phone Controller Plug-in");
        phoneController.mType = PluginDescriptor.TYPE.ACTION.VALUE;
        phoneController.mName = "Phone Controller Plug-in";
        phoneController.mParam = getPhoneControllerDefaultParam();
        if (phoneController.mPluginId == -1) {
            phoneController = null;
        }
        return phoneController;
    }

    /**
     * Sleeping state condition parameter: "sleep" true and "wake" false.
     */
    private String getSleepingStateDefaultParam() {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("key-version", SLEEPING_STATE_VERSION);
            paramObj.put("sleep", true);
            paramObj.put("wake", false);
        } catch (JSONException e1) {
            Log.e(TAG, "Failed to produce sleeping context parameters: ");
            return null;
        }

        return paramObj.toString();
    }

    private InstanceDescriptor getSleepingStateDefaultISD() {
        InstanceDescriptor sleepingState = new InstanceDescriptor();
        sleepingState.mPluginId = getPluginId("Sleeping Context State Plug-in");
        sleepingState.mType = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
        sleepingState.mName = "Sleeping Context State Plug-in";
        sleepingState.mParam = getSleepingStateDefaultParam();
        if (sleepingState.mPluginId == -1) {
            sleepingState = null;
        }
        return sleepingState;
    }

    // neverDisturb swaps the default top and bottom times
    private String getTimePeriodDefaultParam(boolean neverDisturb) {
        // With neverDisturb false the result has "top" "22:00" and "bottom" "06:00"; with true
        // they become "top" "06:00" and "bottom" "22:00". Both carry version, date, "type" 0,
        // "key-repeattype" true and seven repeat days.
        JSONObject paramObj = new JSONObject();

        try {
            paramObj.put("key-version", TIME_PERIOD_VERSION);
            paramObj.put("key-date", TIME_PERIOD_DEFAULT_DATE);

            paramObj.put("type", 0);

            paramObj.put("key-repeattype", true);

            if (neverDisturb) {
                paramObj.put("top", TIME_PERIOD_DEFAULT_BOTTOM);
                paramObj.put("bottom", TIME_PERIOD_DEFAULT_TOP);
            } else {
                paramObj.put("top", TIME_PERIOD_DEFAULT_TOP);
                paramObj.put("bottom", TIME_PERIOD_DEFAULT_BOTTOM);
            }

            JSONArray repeatdaysArray = new JSONArray();
            // One true entry per day, so the period repeats on every day of the week.
            for (int i = 0; i < WEEK_LENGTH; i++) {
                repeatdaysArray.put(true);
            }
            paramObj.put("key-repeatdays", repeatdaysArray);
        } catch (JSONException e1) {
            Log.e(TAG, "Failed to produce parameters for time period plugin in situation4: ");
            return null;
        }

        return paramObj.toString();
    }

    /**
     * Sleeping detection always uses the unswapped layout, which is what getTimePeriodParamFrom/To
     * and the time dialog assume when they read "top" as from and "bottom" as to.
     */
    private String getTimePeriodForSleepingDefaultParam() {
        return getTimePeriodDefaultParam(false);
    }

    private InstanceDescriptor getTimePeriodForSleepingDefaultISD() {
        InstanceDescriptor timePeriod = new InstanceDescriptor();
        timePeriod.mPluginId = getPluginId("TimePeriod Plug-in");
        timePeriod.mType = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
        timePeriod.mName = "TimePeriod Plug-in";
        timePeriod.mParam = getTimePeriodForSleepingDefaultParam();
        if (timePeriod.mPluginId == -1) {
            timePeriod = null;
        }

        return timePeriod;
    }

    /**
     * Writer parameters carry only a version.
     */
    private String getSleepingContextWriterDefaultParam() {
        JSONObject paramObj = new JSONObject();

        try {
            paramObj.put("key-version", SLEEPING_CONTEXT_WRITER_VERSION);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to produce parameters for sleeping writer plugin in situation4 or situation5: ");
            return null;
        }

        return paramObj.toString();
    }

    private InstanceDescriptor getSleepingContextWriterDefaultISD() {
        InstanceDescriptor sleepingWriter = new InstanceDescriptor();
        sleepingWriter.mPluginId = getPluginId("Sleeping Context Writer Plug-in");
        sleepingWriter.mType = PluginDescriptor.TYPE.ACTION.VALUE;
        sleepingWriter.mName = "Sleeping Context Writer Plug-in";
        sleepingWriter.mParam = getSleepingContextWriterDefaultParam();
        if (sleepingWriter.mPluginId == -1) {
            sleepingWriter = null;
        }
        return sleepingWriter;
    }

    private String getCalendarDefaultParam() {
        // A plain string rather than a JSON object, unlike every other parameter built here.
        return CALENDAR_PARAM;
    }

    private InstanceDescriptor getCalendarDefaultISD() {
        InstanceDescriptor calendarState = new InstanceDescriptor();
        calendarState.mPluginId = getPluginId("Calendar Meeting State Plug-in");
        calendarState.mType = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
        calendarState.mName = "Calendar Meeting State Plug-in";
        calendarState.mParam = getCalendarDefaultParam();
        if (calendarState.mPluginId == -1) {
            calendarState = null;
        }
        return calendarState;
    }

    private String getMeetingContextWriterDefaultParam() {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("key-version", MEETING_CONTEXT_WRITER_VERSION);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to produce parameters for meeting writer plugin in situation5: ");
            return null;
        }

        return paramObj.toString();
    }

    private InstanceDescriptor getMeetingContextWriterDefaultISD() {
        InstanceDescriptor meetingWriter = new InstanceDescriptor();
        meetingWriter.mPluginId = getPluginId("Meeting Context Writer Plug-in");
        meetingWriter.mType = PluginDescriptor.TYPE.ACTION.VALUE;
        meetingWriter.mName = "Meeting Context Writer Plug-in";
        meetingWriter.mParam = getMeetingContextWriterDefaultParam();
        if (meetingWriter.mPluginId == -1) {
            meetingWriter = null;
        }
        return meetingWriter;
    }

    /**
     * Produces {"version":1,"value":[{"activity":"incar"}]}, a single-entry list of activities
     * that the driving condition waits for.
     */
    private String getActivityDrivingDefaultParam() {
        JSONObject paramObj = new JSONObject();

        try {
            paramObj.put("version", ACTIVITY_DEFAULT_VERSION);

            JSONObject activityObj = new JSONObject();
            activityObj.put("activity", ACTIVITY_IN_CAR);
            JSONArray valueArray = new JSONArray();
            valueArray.put(activityObj);

            paramObj.put("value", valueArray);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to produce activity parameters as with default values: ");
            return null;
        }

        return paramObj.toString();
    }

    private InstanceDescriptor getActivityIncarDefaultISD() {
        InstanceDescriptor activityState = new InstanceDescriptor();
        activityState.mPluginId = getPluginId("Activity Plug-in");
        activityState.mType = PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
        activityState.mName = "Activity Plug-in";
        activityState.mParam = getActivityDrivingDefaultParam();

        if (activityState.mPluginId == -1) {
            activityState = null;
        }


        return activityState;
    }

    // assist functions, to create a situation with specific type and key
    private static void createSituationWithKey(IAwareHubService service,
                                               int type,
                                               String name,
                                               String uniqueNumber,
                                               InstanceDescriptor trigger,
                                               ArrayList<InstanceDescriptor> instStates,
                                               ArrayList<InstanceDescriptor> instActions,
                                               String key) {
        // Logged and dropped without creating anything when either the service handle or the key
        // is missing.
        if (service == null || key == null) {
            Log.e(TAG, "No valid key found, or service handle is null");
            return;
        }
        SituationDescriptor sd = Utils.newSituationDescriptor();

        sd.mType = type;
        sd.mName = name;
        sd.mUniqueNumber = uniqueNumber;
        sd.mTrigger = trigger;
        // New situations start switched off; the user turns them on with the screen's toggles.
        sd.mOn = 0;
        sd.setStates(instStates);
        sd.setActions(instActions);

        // Creation goes through the same keyed write path that edits use.
        setSituationWithKey(service, sd, key);
    }

    public static void createSituationOfAwareAssistant(IAwareHubService service,
                                                       int type,
                                                       String name,
                                                       String uniqueNumber,
                                                       InstanceDescriptor trigger,
                                                       ArrayList<InstanceDescriptor> instStates,
                                                       ArrayList<InstanceDescriptor> instActions,
                                                       String key) {
        // -1 means the Aware Assistant category was never found, so nothing is created.
        if (type == -1) {
            Log.e(TAG, "No valid aware assistant category found");
            return;
        }
        createSituationWithKey(service, type, name, uniqueNumber, trigger, instStates, instActions, key);
    }

    public static void setSituationWithKey(IAwareHubService awareHubService, SituationDescriptor sd, String key) {
        // Returns silently, without logging, if any argument is null.
        if (sd == null || key == null || awareHubService == null) {
            return;
        }

        // The descriptor and key are wrapped in a parameter object and handed to a task through
        // execute rather than sent to the service on this line.
        AsyncTasks.SetSituationWithKeyParam param = new AsyncTasks.SetSituationWithKeyParam();
        param.mSD = sd;
        param.mKey = key;
        AsyncTasks.TaskSetSituationWithKey task = new AsyncTasks.TaskSetSituationWithKey(awareHubService);
        task.execute(param);
    }

    // assist functions, to enable/disable situation
    private void enableSituation(int id) {
        // Enable and disable go through the SettingPanel task classes with a database id, not
        // through the keyed descriptor write used by setSituationWithKey.
        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation(mIService);
        task.execute(id);
    }

    private void disableSituation(int id) {
        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation(mIService);
        task.execute(id);
    }

    // do these functions when user click the vip options
    // only update the instance descriptor of the phone state plugin in current SD
    private void setAllowVIP(SituationDescriptor sd, String key) {
        // Turns on the VIP option by setting "key-is-all" false, "key-is-from-vip" false and
        // "key-is-not-from-vip" true; isFromVIP reads that last flag back to tick the checkbox.
        InstanceDescriptor phoneState = getPhoneStateISD(sd);
        if (phoneState != null) {
            try {
                // The parameter is rewritten on the cached instance itself, so the cached
                // descriptor shows the change before the service has stored it.
                JSONObject JsonObj = new JSONObject(phoneState.mParam);
                JsonObj.put("key-is-all", false);
                JsonObj.put("key-is-from-vip", false);
                JsonObj.put("key-is-not-from-vip", true);
                phoneState.mParam = JsonObj.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to update phone state parameter allow VIP");
                // On a parse or write error the descriptor is not sent, though the checkbox keeps
                // its new state until the next refresh.
                return;
            }
        }

        // If the situation has no phone state instance the descriptor is still resent unchanged.
        setSituationWithKey(mIService, sd, key);
    }

    /**
     * Restores the default matching: "key-is-all" true and both VIP flags false.
     */
    private void setNotAllowVIP(SituationDescriptor sd, String key) {
        InstanceDescriptor phoneState = getPhoneStateISD(sd);
        if (phoneState != null) {
            try {
                JSONObject JsonObj = new JSONObject(phoneState.mParam);
                JsonObj.put("key-is-all", true);
                JsonObj.put("key-is-from-vip", false);
                JsonObj.put("key-is-not-from-vip", false);
                phoneState.mParam = JsonObj.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to update phone state parameter");
                return;
            }
        }

        setSituationWithKey(mIService, sd, key);
    }

    // neverDisturb swaps the roles of the top and bottom keys
    private void updateTimePeriodParamFrom(SituationDescriptor sd, String key, boolean neverDisturb, String targetFrom) {
        // Sets the start of the window; with neverDisturb false that is "top". Example: stored
        // "22:00", target "23:30" writes "23:30" and resends; target "22:00" returns without
        // contacting the service.
        if (targetFrom == null || sd == null || key == null) {
            return;
        }

        InstanceDescriptor timePeriod = getTimePeriodISD(sd);
        String presetFrom;

        // Without a time period instance the descriptor is resent as is.
        if (timePeriod == null) {
            setSituationWithKey(mIService, sd, key);
            return;
        }

        try {
            JSONObject JsonObj = new JSONObject(timePeriod.mParam);

            if (neverDisturb) {
                presetFrom = JsonObj.getString("bottom");
            } else {
                presetFrom = JsonObj.getString("top");
            }

            // Skipping an unchanged value avoids a needless service write.
            if (targetFrom.equals(presetFrom)) {
                return;
            }

            if (neverDisturb) {
                JsonObj.put("bottom", targetFrom);
            } else {
                JsonObj.put("top", targetFrom);
            }
            timePeriod.mParam = JsonObj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to update time period parameter From");
            return;
        }

        setSituationWithKey(mIService, sd, key);
    }

    /**
     * Mirror of updateTimePeriodParamFrom for the end of the window: "bottom" normally, "top" when
     * neverDisturb is true.
     */
    private void updateTimePeriodParamTo(SituationDescriptor sd, String key, boolean neverDisturb, String targetTo) {
        if (targetTo == null || sd == null || key == null) {
            return;
        }

        InstanceDescriptor timePeriod = getTimePeriodISD(sd);
        String presetTo;

        if (timePeriod == null) {
            setSituationWithKey(mIService, sd, key);
            return;
        }

        try {
            JSONObject JsonObj = new JSONObject(timePeriod.mParam);

            if (neverDisturb) {
                presetTo = JsonObj.getString("top");
            } else {
                presetTo = JsonObj.getString("bottom");
            }

            // Same early return as the From variant when the picked time equals the stored one.
            if (targetTo.equals(presetTo)) {
                return;
            }

            if (neverDisturb) {
                JsonObj.put("top", targetTo);
            } else {
                JsonObj.put("bottom", targetTo);
            }
            timePeriod.mParam = JsonObj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to update time period parameter From");
            return;
        }

        setSituationWithKey(mIService, sd, key);
    }

    // assist functions, to implement default actions for specific situation
    private void createNoDisturbWhileMeeting(String key) {
        // All three instances are needed; if any plugin id lookup failed the situation is not
        // created at all.
        InstanceDescriptor phoneState = getPhoneStateDefaultISD();
        InstanceDescriptor meetState = getMeetingStateDefaultISD();
        InstanceDescriptor phoneCtrl = getPhoneControllerDefaultISD();

        if (phoneState == null || meetState == null || phoneCtrl == null) {
            return;
        }

        ArrayList<InstanceDescriptor> listStates = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> listActions = new ArrayList<InstanceDescriptor>();

        listStates.add(phoneState);
        listStates.add(meetState);
        listActions.add(phoneCtrl);

        // The trigger is null, so the situation is driven only by its states.
        createSituationOfAwareAssistant(mIService,
                mAwareAssistantCategory,
                NAME_NO_DISTURB_WHILE_MEETING,
                UNIQUE_KEY_NO_DISTURB_WHILE_MEETING,
                null,
                listStates,
                listActions,
                key);
    }

    private void createNoDisturbWhileSleeping(String key) {
        InstanceDescriptor phoneState = getPhoneStateDefaultISD();
        InstanceDescriptor sleepState = getSleepingStateDefaultISD();
        InstanceDescriptor phoneCtrl = getPhoneControllerDefaultISD();

        if (phoneState == null || sleepState == null || phoneCtrl == null) {
            return;
        }

        ArrayList<InstanceDescriptor> listStates = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> listActions = new ArrayList<InstanceDescriptor>();

        listStates.add(phoneState);
        listStates.add(sleepState);
        listActions.add(phoneCtrl);

        createSituationOfAwareAssistant(mIService,
                mAwareAssistantCategory,
                NAME_NO_DISTURB_WHILE_SLEEPING,
                UNIQUE_KEY_NO_DISTURB_WHILE_SLEEPING,
                null,
                listStates,
                listActions,
                key);
    }

    /**
     * Same shape as the meeting variant, with the in-car activity condition in place of the
     * meeting state.
     */
    private void createNoDisturbWhileDriving(String key) {
        InstanceDescriptor phoneState = getPhoneStateDefaultISD();
        InstanceDescriptor activity = getActivityIncarDefaultISD();
        InstanceDescriptor phoneCtrl = getPhoneControllerDefaultISD();

        if (phoneState == null || activity == null || phoneCtrl == null) {
            return;
        }

        ArrayList<InstanceDescriptor> listStates = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> listActions = new ArrayList<InstanceDescriptor>();

        listStates.add(phoneState);
        listStates.add(activity);
        listActions.add(phoneCtrl);

        createSituationOfAwareAssistant(mIService,
                mAwareAssistantCategory,
                NAME_NO_DISTURB_WHILE_DRIVING,
                UNIQUE_KEY_NO_DISTURB_WHILE_DRIVING,
                null,
                listStates,
                listActions,
                key);
    }

    /**
     * Sleeping detection has one condition and one action; a missing plugin for either aborts
     * creation.
     */
    private void createSleepingDetect(String key) {
        InstanceDescriptor timePeriod = getTimePeriodForSleepingDefaultISD();
        InstanceDescriptor sleepWriter = getSleepingContextWriterDefaultISD();

        if (timePeriod == null || sleepWriter == null) {
            return;
        }

        ArrayList<InstanceDescriptor> listStates = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> listActions = new ArrayList<InstanceDescriptor>();

        listStates.add(timePeriod);
        listActions.add(sleepWriter);

        createSituationOfAwareAssistant(mIService,
                mAwareAssistantCategory,
                NAME_SLEEPING_DETECT,
                UNIQUE_KEY_SLEEPING_DETECTION,
                null,
                listStates,
                listActions,
                key);
    }

    /**
     * Meeting detection pairs the calendar condition with the meeting writer action.
     */
    private void createMeetingDetect(String key) {
        InstanceDescriptor calendarState = getCalendarDefaultISD();
        InstanceDescriptor meetingWriter = getMeetingContextWriterDefaultISD();

        if (calendarState == null || meetingWriter == null) {
            return;
        }

        ArrayList<InstanceDescriptor> listStates = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> listActions = new ArrayList<InstanceDescriptor>();

        listStates.add(calendarState);
        listActions.add(meetingWriter);

        createSituationOfAwareAssistant(mIService,
                mAwareAssistantCategory,
                NAME_MEETING_DETECT,
                UNIQUE_KEY_MEETING_DETECTION,
                null,
                listStates,
                listActions,
                key);
    }

    /**
     * Finds the first state whose name equals the name the default builder gives phone state
     * instances; returns null if none matches.
     */
    private InstanceDescriptor getPhoneStateISD(SituationDescriptor sd) {
        InstanceDescriptor phoneState = null;

        for(InstanceDescriptor item : sd.getStates()) {
            if ("Phone State Plug-in".equals(item.mName)) {
                phoneState = item;
                break;
            }
        }

        return phoneState;
    }

    /**
     * Returns the "key-is-not-from-vip" flag, which setAllowVIP sets true; false when there is no
     * phone state instance or its parameter cannot be parsed.
     */
    private boolean isFromVIP(SituationDescriptor sd) {
        InstanceDescriptor phoneState = getPhoneStateISD(sd);
        boolean fromVIP = false;

        if (phoneState != null) {
            try{
                JSONObject JsonObj = new JSONObject(phoneState.mParam);
                fromVIP = JsonObj.getBoolean("key-is-not-from-vip");
            } catch (JSONException e) {
                Log.e(TAG, "parameter of phone state is invalid!!!");
                return fromVIP;
            }
        }

        return fromVIP;
    }

    /**
     * Finds the first state named like the time period instance built for sleeping detection, or
     * null.
     */
    private InstanceDescriptor getTimePeriodISD(SituationDescriptor sd) {
        InstanceDescriptor timePeriod = null;

        for(InstanceDescriptor item : sd.getStates()) {
            if ("TimePeriod Plug-in".equals(item.mName)) {
                timePeriod = item;
                break;
            }
        }

        return timePeriod;
    }

    /**
     * Reads "top" as the start time with no neverDisturb swap; returns null when the instance is
     * absent or the parameter lacks the key.
     */
    private String getTimePeriodParamFrom(SituationDescriptor sd) {
        InstanceDescriptor timePeriod = getTimePeriodISD(sd);
        String from = null;

        if (timePeriod != null) {
            try{
                JSONObject JsonObj = new JSONObject(timePeriod.mParam);
                from = JsonObj.getString("top");
            } catch (JSONException e) {
                Log.e(TAG, "parameter of phone state is invalid!!!");
                return from;
            }
        }

        return from;
    }

    /**
     * Reads "bottom" as the end time, under the same rules as getTimePeriodParamFrom.
     */
    private String getTimePeriodParamTo(SituationDescriptor sd) {
        InstanceDescriptor timePeriod = getTimePeriodISD(sd);
        String to = null;

        if (timePeriod != null) {
            try{
                JSONObject JsonObj = new JSONObject(timePeriod.mParam);
                to = JsonObj.getString("bottom");
            } catch (JSONException e) {
                Log.e(TAG, "parameter of phone state is invalid!!!");
                return to;
            }
        }

        return to;
    }

    // cast an ArrayList of String to JSONArray
    private static JSONArray castArrayListToJSONArray(ArrayList<String> arrayList) {
        // Each string goes to the same index it had in the list; a failed put is logged and the
        // loop goes on with the next element. The list must not be null.
        JSONArray ja = new JSONArray();
        for (int i = 0; i < arrayList.size(); ++i) {
            try {
                ja.put(i, arrayList.get(i));
            } catch (JSONException e) {
                Log.e(TAG, "failed cast ArrayList to JSONArray");
                e.printStackTrace();
            }
        }
        return ja;
    }
    //
    // ///////////////////////////////////////////////////////////////////////////////
    // Template functions, override super class
    // ///////////////////////////////////////////////////////////////////////////////
    //
    @Override
    protected void pluginChangedCallback() {
    }

    /**
     * Any situation change refetches everything, which also re-runs the create-if-missing checks
     * in onGetAllSituations.
     */
    @Override
    protected void situationChangedCallback() {
        // We will do the same as fetching all situations
        pullSituations();
    }

    @Override
    protected void situationHistoryChangedCallback() {
    }

    @Override
    protected void situationCategoryChangedCallback() {
    }

    @Override
    protected void onGetAllSituations(HashMap<Integer, SituationDescriptor> result) {
        // Each lookup matches on unique number, so a situation keeps its place here even after its
        // name or parameters change.
        mNoDisturbWhileMeeting = Utils.getSituationOfUniqueNumber(result, UNIQUE_KEY_NO_DISTURB_WHILE_MEETING);
        mNoDisturbWhileSleeping = Utils.getSituationOfUniqueNumber(result, UNIQUE_KEY_NO_DISTURB_WHILE_SLEEPING);
        mNoDisturbWhileDriving = Utils.getSituationOfUniqueNumber(result, UNIQUE_KEY_NO_DISTURB_WHILE_DRIVING);
        mSleepingDetect = Utils.getSituationOfUniqueNumber(result, UNIQUE_KEY_SLEEPING_DETECTION);
        mMeetingDetect = Utils.getSituationOfUniqueNumber(result, UNIQUE_KEY_MEETING_DETECTION);

        // Creation only sends a request; the field stays null for this pass, so the related
        // controls stay disabled until a later fetch returns the new situation.
        if (mNoDisturbWhileMeeting == null) {
            createNoDisturbWhileMeeting(mAwareHubKey);
        }
        if (mNoDisturbWhileSleeping == null) {
            createNoDisturbWhileSleeping(mAwareHubKey);
        }
        if (mNoDisturbWhileDriving == null) {
            createNoDisturbWhileDriving(mAwareHubKey);
        }
        if (mSleepingDetect == null) {
            createSleepingDetect(mAwareHubKey);
        }
        if (mMeetingDetect == null) {
            createMeetingDetect(mAwareHubKey);
        }
        // Runs after the creation requests, so it reflects only the situations already found.
        updateUI();
    }

    @Override
    protected void onGetAllSituationCategories(HashMap<Integer, SituationCategory> result) {
        // An empty or null result still fetches situations, so existing ones are shown; the
        // category id stays -1 and nothing new can be created.
        if (result == null || result.isEmpty()) {
            pullSituations();
            return;
        }
        for (SituationCategory sc : result.values()) {
            // The first category with this exact name wins.
            if (sc.mName.equals("Aware Assistant")) {
                mAwareAssistantCategory = sc.mDBId;
                break;
            }
        }
        pullSituations();
    }

    @Override
    protected void onGetAllPlugins(HashMap<Integer, PluginDescriptor> result) {
    }

    @Override
    protected void onAwareHubServiceConnected() {
        // First step of the setup chain; no other request is made until the key arrives.
        pullAwareHubKey();
    }

    // update UI functions after situations are received
    private void updateUIMeetingPortion() {
        if (mNoDisturbWhileMeeting == null || mMeetingDetect == null) {
            mSwitchNoDisturbMeeting.setEnabled(false);

            mAllowVIPMeeting.setEnabled(false);
            mManageVIPMeeting.setEnabled(false);
        } else {
            mSwitchNoDisturbMeeting.setEnabled(true);

            mAllowVIPMeeting.setEnabled(true);
            mManageVIPMeeting.setEnabled(true);

            boolean onOff;

            // The switch shows on only when both situations are on. Example: no-disturb mOn 1 and
            // meeting detection mOn 0 gives an unchecked switch.
            onOff = (mNoDisturbWhileMeeting.mOn == 1)
                    && (mMeetingDetect.mOn == 1);
            mSwitchNoDisturbMeeting.setChecked(onOff);

            onOff = isFromVIP(mNoDisturbWhileMeeting);
            mAllowVIPMeeting.setChecked(onOff);
        }
    }

    private void updateUISleepingPortion() {
        if (mNoDisturbWhileSleeping == null || mSleepingDetect == null) {
            mSwitchNoDisturbSleeping.setEnabled(false);

            mAllowVIPSleeping.setEnabled(false);
            mManageVIPSleeping.setEnabled(false);

            mSetSleepingFrom.setEnabled(false);
            mSetSleepingTo.setEnabled(false);
        } else {
            mSwitchNoDisturbSleeping.setEnabled(true);

            mAllowVIPSleeping.setEnabled(true);
            mManageVIPSleeping.setEnabled(true);

            mSetSleepingFrom.setEnabled(true);
            mSetSleepingTo.setEnabled(true);

            boolean onOff;

            // Same rule as the meeting switch: both the no-disturb and the sleeping detection
            // situation must have mOn equal to 1.
            onOff = (mNoDisturbWhileSleeping.mOn == 1)
                    && (mSleepingDetect.mOn == 1);

            mSwitchNoDisturbSleeping.setChecked(onOff);

            onOff = isFromVIP(mNoDisturbWhileSleeping);
            mAllowVIPSleeping.setChecked(onOff);

            // The window times shown come from the sleeping detection situation, not from the
            // no-disturb one.
            String timeFrom = getTimePeriodParamFrom(mSleepingDetect);
            mSetSleepingFrom.setText(timeFrom);

            String timeTo = getTimePeriodParamTo(mSleepingDetect);
            mSetSleepingTo.setText(timeTo);
        }
    }

    private void updateUIDrivingPortion() {
        if (mNoDisturbWhileDriving == null) {
            mSwitchNoDisturbDriving.setEnabled(false);

            mAllowVIPDriving.setEnabled(false);
            mManageVIPDriving.setEnabled(false);
        } else {
            mSwitchNoDisturbDriving.setEnabled(true);

            mAllowVIPDriving.setEnabled(true);
            mManageVIPDriving.setEnabled(true);

            boolean onOff;
            // Driving has no detection situation, so the switch follows one situation alone.
            onOff = (mNoDisturbWhileDriving.mOn == 1);

            mSwitchNoDisturbDriving.setChecked(onOff);

            onOff = isFromVIP(mNoDisturbWhileDriving);
            mAllowVIPDriving.setChecked(onOff);
        }
    }

    private void updateUI() {
        updateUIMeetingPortion();
        updateUISleepingPortion();
        updateUIDrivingPortion();
    }

    /**
     * Keeps every control inert until the first updateUI can judge which situations exist.
     */
    private void disableAll() {
        mSwitchNoDisturbMeeting.setEnabled(false);
        mAllowVIPMeeting.setEnabled(false);
        mManageVIPMeeting.setEnabled(false);

        mSwitchNoDisturbSleeping.setEnabled(false);
        mAllowVIPSleeping.setEnabled(false);
        mManageVIPSleeping.setEnabled(false);
        mSetSleepingFrom.setEnabled(false);
        mSetSleepingTo.setEnabled(false);

        mSwitchNoDisturbDriving.setEnabled(false);
        mAllowVIPDriving.setEnabled(false);
        mManageVIPDriving.setEnabled(false);
    }

    // assist functions, to switch to VIP editor UI
    private void startVIPEditorActivity() {
        // All three manage buttons open the same VIP editor; what it saves is read here only when
        // a new phone state parameter is built.
        Intent i = new Intent(this, VIPEditorActivity.class);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_sensible);

        // This must run before any default phone state parameter is built.
        sSharedPreferences = getSharedPreferences("preferences-vip-list-file-name", Context.MODE_PRIVATE);

        // Views must be looked up right after setContentView; every handler below and every
        // updateUI call relies on these fields being non-null.
        mSwitchNoDisturbMeeting = (ToggleButton) findViewById(R.id.qs_no_disturb_meeting_switch);
        mAllowVIPMeeting = (CheckBox) findViewById(R.id.qs_allow_vip_meeting);
        mManageVIPMeeting = (Button) findViewById(R.id.qs_no_disturb_meeting_manage_vip);

        mSwitchNoDisturbSleeping = (ToggleButton) findViewById(R.id.qs_no_disturb_sleeping_switch);
        mAllowVIPSleeping = (CheckBox) findViewById(R.id.qs_allow_vip_sleeping);
        mManageVIPSleeping = (Button) findViewById(R.id.qs_no_disturb_sleeping_manage_vip);
        mSetSleepingFrom = (TextView) findViewById(R.id.qs_set_sleep_time_from);
        mSetSleepingTo = (TextView) findViewById(R.id.qs_set_sleep_time_to);

        mSwitchNoDisturbDriving = (ToggleButton) findViewById(R.id.qs_no_disturb_driving_switch);
        mAllowVIPDriving = (CheckBox) findViewById(R.id.qs_allow_vip_driving);
        mManageVIPDriving = (Button) findViewById(R.id.qs_no_disturb_driving_manage_vip);

        // Called before listeners are set, so no click can act before the situations are known.
        disableAll();

        // initialize event handler for UI views
        // Meeting
        mSwitchNoDisturbMeeting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the situation enable/disable status
                if (mNoDisturbWhileMeeting != null && mMeetingDetect != null) {
                    // Turning on enables both the no-disturb and the detection situation, since
                    // the switch shows on only when both are on.
                    if (mSwitchNoDisturbMeeting.isChecked()) {
                        enableSituation(mNoDisturbWhileMeeting.mDBId);
                        enableSituation(mMeetingDetect.mDBId);
                    } else {
                        // Turning off disables only the no-disturb situation; meeting detection
                        // keeps running.
                        disableSituation(mNoDisturbWhileMeeting.mDBId);
                    }
                }
            }
        });

        // Ignored until the situation and key are both known; otherwise the checked state picks
        // which parameter rewrite to send.
        mAllowVIPMeeting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the status of being VIP only
                if (mNoDisturbWhileMeeting == null || mAwareHubKey == null) {
                    return;
                }

                if (mAllowVIPMeeting.isChecked()) {
                    setAllowVIP(mNoDisturbWhileMeeting, mAwareHubKey);
                } else {
                    setNotAllowVIP(mNoDisturbWhileMeeting, mAwareHubKey);
                }
            }
        });

        // Opens the shared VIP editor from the meeting section.
        mManageVIPMeeting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                startVIPEditorActivity();
            }
        });

        // Sleeping
        mSwitchNoDisturbSleeping.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the situation enable/disable status
                if (mNoDisturbWhileSleeping != null && mSleepingDetect != null) {
                    if (mSwitchNoDisturbSleeping.isChecked()) {
                        enableSituation(mNoDisturbWhileSleeping.mDBId);
                        enableSituation(mSleepingDetect.mDBId);
                    } else {
                        disableSituation(mNoDisturbWhileSleeping.mDBId);
                    }
                }
            }
        });

        mAllowVIPSleeping.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the status of being VIP only
                if (mNoDisturbWhileSleeping == null || mAwareHubKey == null) {
                    return;
                }

                if (mAllowVIPSleeping.isChecked()) {
                    setAllowVIP(mNoDisturbWhileSleeping, mAwareHubKey);
                } else {
                    setNotAllowVIP(mNoDisturbWhileSleeping, mAwareHubKey);
                }
            }
        });

        // Opens the picker for the start of the sleeping window; the picked value is written on
        // OK.
        mSetSleepingFrom.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the from time
                new TimePickerDialog(ActivityContactsSensible.this, FROM_DIALOG).show();
            }
        });

        mSetSleepingTo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the to time
                new TimePickerDialog(ActivityContactsSensible.this, TO_DIALOG).show();
            }
        });

        mManageVIPSleeping.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                startVIPEditorActivity();
            }
        });

        // Driving
        mSwitchNoDisturbDriving.setOnClickListener(new View.OnClickListener(){
            // Driving toggles act on one situation only.
            public void onClick(View v){
                // update the situation enable/disable status
                if (mNoDisturbWhileDriving != null) {
                    if (mSwitchNoDisturbDriving.isChecked()) {
                        enableSituation(mNoDisturbWhileDriving.mDBId);
                    } else {
                        disableSituation(mNoDisturbWhileDriving.mDBId);
                    }
                }
            }
        });

        mAllowVIPDriving.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // update the status of being VIP only
                if (mNoDisturbWhileDriving == null || mAwareHubKey == null) {
                    return;
                }

                if (mAllowVIPDriving.isChecked()) {
                    setAllowVIP(mNoDisturbWhileDriving, mAwareHubKey);
                } else {
                    setNotAllowVIP(mNoDisturbWhileDriving, mAwareHubKey);
                }
            }
        });

        // Same VIP editor as the other two sections.
        mManageVIPDriving.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                startVIPEditorActivity();
            }
        });
    }

    @Override
    protected void onGetAwareHubKey(String key) {
        // Stored before anything else so that creation and edits triggered later in the chain have
        // it.
        mAwareHubKey = key;
        // Categories must be known before situations are fetched, because creating a missing
        // situation needs the category id.
        pullSituationCategories();
    }

    // private classes, to provide functionality of time picker for FROM and TO buttons
    private class TimePickerDialog extends Dialog{
        /**
         * Current text of the edited field, in "HH:mm" form when the situation has a time period.
         */
        private String mTime = null;
        /**
         * Replaced by the constructor argument; FROM_DIALOG edits the start, TO_DIALOG the end.
         */
        private boolean mDialogType = TO_DIALOG;

        private TimePicker mTimePicker = null;

        public TimePickerDialog(Context context, boolean type) {
            super(context);
            mDialogType = type;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_choose_time);
            setTitle(R.string.qs_cs_pick_time);
            mTimePicker = (TimePicker)findViewById(R.id.timePicker);

            // just set 24-hour view, no toggle button
            mTimePicker.setIs24HourView(true);

            // Presets the picker from the field's text. Any failure, such as empty text, missing
            // colon or non-CharSequence-String text, is caught and printed, leaving the picker at
            // its own default.
            try {
                if (mDialogType == FROM_DIALOG) {
                    mTime = (String)mSetSleepingFrom.getText();
                } else {
                    mTime = (String)mSetSleepingTo.getText();
                }

                // Example: "22:00" splits into "22" and "00", giving hour 22 and minute 0.
                String[] res = mTime.split(":");
                mTimePicker.setCurrentHour(Integer.parseInt(res[0]));
                mTimePicker.setCurrentMinute(Integer.parseInt(res[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // register the Click event of OK button
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mTimePicker.clearFocus();
                    // Zero-padded 24-hour text in a fixed locale so the stored value matches the
                    // "HH:mm" layout read back later. Example: hour 7, minute 5 gives "07:05".
                    String time = String.format(Locale.US, "%1$02d:%2$02d",
                            mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());

                    if (mDialogType == FROM_DIALOG) {
                        // Always writes to the sleeping detection situation with neverDisturb
                        // false; a null situation or key makes the update return without effect.
                        updateTimePeriodParamFrom(mSleepingDetect, mAwareHubKey, false, time);
                    } else {
                        updateTimePeriodParamTo(mSleepingDetect, mAwareHubKey, false, time);
                    }

                    // The text field is not set here; it changes only when situations are fetched
                    // again and updateUI reads the stored time back.
                    cancel();
                }
            });
            // register the Click event of Cancel button
            findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
        }

    }
}
