/*
 * Lets the user set up, switch on or off, and reset one stored situation, found by a unique key,
 * that pairs a location trigger with an SMS action, and shows its points of interest, message and
 * firing history. Loading runs as a chain of callbacks once the service connects: the key first,
 * then plugins, then categories, then situations and history, each handler starting the next pull.
 * Each plugin's configurator activity returns its parameters as a JSON string, which is parsed
 * into fields that drive the views. New instances are kept locally until both exist and then
 * turned into a situation, while edits to a stored situation wait as pending values until
 * updateSituation sends them.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.QuickSettings.Position.POI;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.Service.SituationHistory;
import com.intel.awareness.AwareHub.SettingPanel.ActivitySituationBase;
import com.intel.awareness.AwareHub.SettingPanel.SituationHistorySorter;
import com.intel.awareness.AwareHub.SettingPanel.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPositionSensible extends ActivitySituationBase {

    /**
     * Keys of the SMS plugin's JSON object; loadSMSParam reads the to-show and content strings for
     * display.
     */
    public static final String PARAM_KEY_CONTACTS_NUMBERS = "key-contacts-numbers";
    public static final String PARAM_KEY_CONTACTS_TO_SHOW = "key-contacts-to-show";
    public static final String PARAM_KEY_CONTENT = "key-content";

    /**
     * Unique key that marks the share-position situation among all situations; onGetAllSituations
     * looks it up and createSharePositionSituation assigns it.
     */
    public static final String UNIQUE_KEY_SHARE_POSITION = "unique_key_share_position_with_your_friends";
    /**
     * Field names of each object in the Location plugin's JSON array, read by loadPOIParam.
     */
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_NAME = "name";
    private static final String TAG = "ActivityPostionSensible";

    /**
     * new String yields an object distinct from the interned literal, so this lock is not shared
     * with other code that uses the same literal; it is handed to the history sorter.
     */
    private String mHistoryLock = new String("historyLock");
    /**
     * Set in onGetAwareHubKey before plugins are pulled; create, update and delete calls pass it,
     * and a delete is skipped while it is null.
     */
    private String mAwareHubKey = null;
    /**
     * Points of interest parsed from the current Location parameter; loadPOIParam refills it and
     * updatePOIsView draws it.
     */
    private final ArrayList<POI> mSelectedPOIs = new ArrayList<POI>();

    // integer constant used to identifier result from IPlugin activity
    private static final int REQUEST_NEW_INSTANCE = 1;
    /**
     * The request code tells onActivityResult whether the configurator was opened without an
     * existing parameter or with one to edit.
     */
    private static final int REQUEST_EDIT_INSTANCE = 2;

    // the name of the share position situation
    private static final String NAME_SHARE_POSITION_WITH_YOUR_FRIENDS = "Share position";

    /**
     * All three are -1 until onGetAllPlugins and onGetAllSituationCategories set them; the
     * category id stays -1 if no category is named Aware Assistant, and updateUI enables the add
     * and edit buttons only when neither plugin id is -1.
     */
    private int mAwareAssistantCategory = -1;
    private int mPOIPluginId = -1;
    private int mSMSSenderPluginId = -1;

    /**
     * Edited parameters returned while a situation is stored; only updateSituation sends them, and
     * only when they differ from the current values.
     */
    private String mUpdatePOIParam;
    private String mUpdateSMSParam;
    /**
     * Current parameter strings of the two instances, passed to the configurator for editing; a
     * null value opens the configurator for a new instance instead.
     */
    private String mPOIParam;
    private String mSMSParam;
    /**
     * Display text parsed from the SMS parameter.
     */
    private String mContactsTo;
    private String mContent;

    /**
     * Null until the situation is stored; mPOIsISD and mSMSISD are either read from it in updateUI
     * or built locally in handleNewInstance.
     */
    private SituationDescriptor mSharePositionDescriptor;
    private InstanceDescriptor mPOIsISD;
    private InstanceDescriptor mSMSISD;
    /**
     * Plugin whose configurator was opened last, so the result handlers know which instance a
     * returned parameter belongs to.
     */
    private int mCurrentConfigPluginId = -1;

    private ToggleButton mSwitchSharePosition;
    private Button mBtAddPOI;
    private Button mBtEditSMS;
    private TextView mTvRecipients;
    private TextView mTvSMSContent;

    // POI and history lists
    private LinearLayout mPOIsView;
    private LinearLayout mHistoryView;
    private TextView mHistoryTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position_sensible);

        mSwitchSharePosition = (ToggleButton) findViewById(R.id.toggle_share_position);
        mBtAddPOI = (Button) findViewById(R.id.bt_add_poi);
        mBtEditSMS = (Button)  findViewById(R.id.bt_edit_sms);
        mTvRecipients = (TextView) findViewById(R.id.tx_contacts);
        mTvSMSContent = (TextView) findViewById(R.id.tx_message_content);

        mPOIsView = (LinearLayout) findViewById(R.id.list_pois);
        mHistoryView = (LinearLayout) findViewById(R.id.list_history);
        mHistoryTitle = (TextView) findViewById(R.id.title_position_history);

        // Controls stay disabled until updateUI finds both plugins and, for the switch, a stored
        // situation.
        disableAll();

        RelativeLayout moreSituations = (RelativeLayout) findViewById(R.id.rl_more_situation);
        moreSituations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.newSituationFromScratch(mContext);
            }
        });

        mBtAddPOI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConfigureActivity(mPOIPluginId, mPOIParam);
            }
        });

        mBtEditSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConfigureActivity(mSMSSenderPluginId, mSMSParam);
            }
        });

        mSwitchSharePosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the situation is stored there is no database id, so the switch does
                // nothing.
                if(mSharePositionDescriptor != null) {
                    if (mSwitchSharePosition.isChecked()) {
                        enableSituation(mSharePositionDescriptor.mDBId);
                    } else {
                        disableSituation(mSharePositionDescriptor.mDBId);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the list from scratch on each call so rows never pile up; each row shows one POI's
     * name and its radius text.
     */
    private void updatePOIsView() {
        mPOIsView.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup.LayoutParams vglp =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for(POI poi : mSelectedPOIs) {
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.list_item_pois, null);
            itemView.setLayoutParams(vglp);

            TextView poiName = (TextView) itemView.findViewById(R.id.poi_name);
            String name = poi.getName();
            poiName.setText(name);

            TextView poiRange = (TextView) itemView.findViewById(R.id.poi_range);
            String range = "in " + poi.getRadius() + " meters range";
            poiRange.setText(range);

            mPOIsView.addView(itemView);
        }
    }

    private void updateHistoryView(ArrayList<SituationHistory> positionHistory) {
        // An empty list leaves the title and any earlier rows as they were; otherwise the rows are
        // replaced, one per entry showing its on time, in the order given, which the sorter makes
        // newest first.
        if(positionHistory.size()>0) {
            mHistoryTitle.setVisibility(View.VISIBLE);
            mHistoryView.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup.LayoutParams vglp =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            for(SituationHistory sh : positionHistory) {

                LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.list_item_position_history, null);
                itemView.setLayoutParams(vglp);

                TextView historyTime = (TextView) itemView.findViewById(R.id.history_time);
                historyTime.setText(sh.mOnTime);

                mHistoryView.addView(itemView);
            }
        }
    }

    private void updateSMSView() {
        // Null fields keep whatever text the views already show.
        if(mContactsTo != null)
            mTvRecipients.setText(mContactsTo);
        if(mContent != null)
            mTvSMSContent.setText(mContent);
    }

    /**
     * Parses a JSON object and keeps its recipients text and message content; null or empty input
     * keeps the earlier values, and if the content key is missing, the recipients value has
     * already been replaced by the time the exception is caught.
     */
    private void loadSMSParam(final String param) {
        if (param == null || param.isEmpty()) {
            return;
        }

        try {
            JSONObject paramsAsJSON = new JSONObject(param);
            mContactsTo = paramsAsJSON.getString(PARAM_KEY_CONTACTS_TO_SHOW);
            mContent = paramsAsJSON.getString(PARAM_KEY_CONTENT);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Parses a JSON array of objects with latitude, longitude, radius and name into POIs; for
     * example, one element with radius 150 gives a single POI of radius 150. Null or empty input
     * keeps the old list, and a malformed element stops parsing, so the POIs read before it are
     * kept.
     */
    private void loadPOIParam(final String param) {
        if(param == null || param.isEmpty())
            return;
        mSelectedPOIs.clear();
        try {
            JSONArray jarray = new JSONArray(param);
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobj = jarray.getJSONObject(i);

                double longitude = jobj.getDouble(FIELD_LONGITUDE);
                double latitude = jobj.getDouble(FIELD_LATITUDE);
                double radius = jobj.getDouble(FIELD_RADIUS);
                String name = jobj.getString(FIELD_NAME);

                POI poi = new POI();
                poi.setLatitude(latitude);
                poi.setLongitude(longitude);
                // The radius is narrowed to float because the setter takes a float.
                poi.setRadius((float) radius);
                poi.setName(name);
                mSelectedPOIs.add(poi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Get the Selected POIs" + mSelectedPOIs.toString());
    }

    /**
     * Opens the plugin's configurator by the package and class names in its descriptor. A null
     * param asks for a new instance; otherwise the current param goes in the extra so it can be
     * edited. The plugin id is recorded before launch so the result handlers can tell which
     * instance the reply is for.
     */
    private void startConfigureActivity(int id, String param) {
        Intent intent = new Intent();
        PluginDescriptor descriptor = getPluginDescriptor(id);
        if(descriptor == null) {
            Log.e(TAG, "Can't get the PluginDescriptor with id = " + id);
            return;
        }
        intent.setClassName(descriptor.mPkgName, descriptor.mConfiguratorActivityName);
        int request;
        if(param == null) {
            request = REQUEST_NEW_INSTANCE;
        } else {
            request = REQUEST_EDIT_INSTANCE;
            intent.putExtra("iplugin-param-extra", param);
        }
        mCurrentConfigPluginId = id;
        startActivityForResult(intent, request);
    }

    /**
     * Creates the stored situation from the two locally built instances: the Location instance,
     * given trigger type in handleNewInstance, and a one-entry action list holding the SMS
     * instance, under the Aware Assistant category and the unique key.
     */
    private void createSharePositionSituation(String key) {
        ArrayList<InstanceDescriptor> actions = new ArrayList<InstanceDescriptor>();
        actions.add(mSMSISD);
        ActivityContactsSensible.createSituationOfAwareAssistant(mIService, mAwareAssistantCategory,
                NAME_SHARE_POSITION_WITH_YOUR_FRIENDS, UNIQUE_KEY_SHARE_POSITION,
                mPOIsISD, null, actions, key);
    }

    @Override
    protected void pluginChangedCallback() {

    }

    @Override
    protected void situationChangedCallback() {
        // Any situation change re-fetches situations, which ends in updateUI.
        pullSituations();
    }

    @Override
    protected void situationHistoryChangedCallback() {
        pullSituationHistory();
    }

    @Override
    protected void situationCategoryChangedCallback() {

    }

    @Override
    protected void onGetAllSituations(HashMap<Integer, SituationDescriptor> result) {
        // Null while no situation with the unique key exists yet.
        mSharePositionDescriptor = Utils.getSituationOfUniqueNumber(result, UNIQUE_KEY_SHARE_POSITION);
        updateUI();
    }

    @Override
    protected void onGetAllSituationCategories(HashMap<Integer, SituationCategory> result) {
        // With no categories the category id stays -1, but the same update and pulls still run.
        if(result == null || result.isEmpty()) {
            updateSituation();
            pullSituations();
            pullSituationHistory();
            return;
        }
        for(SituationCategory sc : result.values()) {
            if(sc.mName.equals("Aware Assistant")) {
                mAwareAssistantCategory = sc.mDBId;
                break;
            }
        }
        // updateSituation runs before the new pull, so it sees the descriptor from the previous
        // one; within this class it is called only from here.
        updateSituation();
        pullSituations();
        pullSituationHistory();
    }

    /**
     * Creates the situation once both instances exist and none is stored yet. For a stored one it
     * sends at most one pending edit per call, the Location edit first, and only if that edit
     * differs from the current parameter; with both edits pending, a call sends only the POI one.
     */
    private void updateSituation() {
        if(mSharePositionDescriptor == null && mPOIsISD != null && mSMSISD != null) {
            createSharePositionSituation(mAwareHubKey);
        } else if(mSharePositionDescriptor != null) {
            if (mUpdatePOIParam != null && !mUpdatePOIParam.equals(mPOIParam)) {
                updatePOIparam(mUpdatePOIParam);
            } else if (mUpdateSMSParam != null && !mUpdateSMSParam.equals(mSMSParam)) {
                updateSMSparam(mUpdateSMSParam);
            }
        }
    }

    /**
     * Returns the first instance whose name equals the plugin name, searching the trigger, then
     * the states, then the actions; null if nothing matches.
     */
    private InstanceDescriptor getInstanceDescriptor(SituationDescriptor sd, String pluginName) {
        InstanceDescriptor instanceD = null;
        if(pluginName.equals(sd.mTrigger.mName)) {
            instanceD = sd.mTrigger;
        } else {
            for(InstanceDescriptor isd : sd.getStates()) {
                if(pluginName.equals(isd.mName)) {
                    instanceD = isd;
                    break;
                }
            }
            if(instanceD == null) {
                for(InstanceDescriptor isd : sd.getActions()) {
                    if(pluginName.equals(isd.mName)) {
                        instanceD = isd;
                        break;
                    }
                }
            }
        }
        return instanceD;
    }

    /**
     * Queues the enable task, then pulls situations again so the switch shows the stored state.
     */
    private void enableSituation(int id) {
        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation(mIService);
        task.execute(id);
        pullSituations();
    }

    private void disableSituation(int id) {
        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation(mIService);
        task.execute(id);
        pullSituations();
    }

    @Override
    protected void onGetAllPlugins(HashMap<Integer, PluginDescriptor> result) {
        // Plugin ids are looked up by display name; categories are pulled next to continue the
        // load chain.
        mPOIPluginId = getPluginId("Location Plug-in", result);
        mSMSSenderPluginId = getPluginId("SMS Sender Plug-in", result);
        pullSituationCategories();
    }

    @Override
    protected void onAwareHubServiceConnected() {
        // Starts the load chain: key, then plugins, then categories, then situations and history.
        pullAwareHubKey();
    }

    private void disableAll() {
        mSwitchSharePosition.setEnabled(false);
        mBtAddPOI.setEnabled(false);
        mBtEditSMS.setEnabled(false);
    }

    /**
     * Refreshes controls from the stored situation: an mOn of 1 checks the switch, and both
     * instances and their parameters are read again from it, replacing any locally built ones.
     * Invalidating the options menu makes the reset item's enabled state be worked out again.
     */
    private void updateUI() {
        if(mPOIPluginId != -1 && mSMSSenderPluginId != -1) {
            mBtAddPOI.setEnabled(true);
            mBtEditSMS.setEnabled(true);
        }
        if(mSharePositionDescriptor != null) {
            mSwitchSharePosition.setEnabled(true);

            boolean onOff = (mSharePositionDescriptor.mOn == 1);
            mSwitchSharePosition.setChecked(onOff);

            mPOIsISD = getInstanceDescriptor(mSharePositionDescriptor, "Location Plug-in");
            if(mPOIsISD != null) {
                mPOIParam = mPOIsISD.mParam;
                loadPOIParam(mPOIParam);
                updatePOIsView();
            }

            mSMSISD = getInstanceDescriptor(mSharePositionDescriptor, "SMS Sender Plug-in");
            if(mSMSISD != null) {
                mSMSParam = mSMSISD.mParam;
                loadSMSParam(mSMSParam);
                updateSMSView();
            }
        }

        this.invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Replies without data or without the extra are ignored; resultCode itself is not checked.
        if (data == null) {
            return;
        }
        String param = data.getStringExtra("iplugin-param-extra");
        if (param == null) {
            return;
        }
        switch (requestCode) {
            case ActivityPositionSensible.REQUEST_NEW_INSTANCE:
                handleNewInstance(param);
                break;
            case ActivityPositionSensible.REQUEST_EDIT_INSTANCE:
                handleEditInstance(param);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new parameter, refreshes its view, and builds a local descriptor (the Location
     * one with trigger type, the SMS one with action type) that updateSituation later uses to
     * create the situation.
     */
    private void handleNewInstance(String param) {
        if(mCurrentConfigPluginId == mPOIPluginId) {
            mPOIParam = param;
            loadPOIParam(mPOIParam);
            updatePOIsView();
            mPOIsISD = new InstanceDescriptor();
            mPOIsISD.mPluginId = mPOIPluginId;
            mPOIsISD.mType = PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE;
            mPOIsISD.mName = "Location Plug-in";
            mPOIsISD.mParam = mPOIParam;
        } else if(mCurrentConfigPluginId == mSMSSenderPluginId) {
            mSMSParam = param;
            loadSMSParam(mSMSParam);
            updateSMSView();
            mSMSISD = new InstanceDescriptor();
            mSMSISD.mPluginId = mSMSSenderPluginId;
            mSMSISD.mType = PluginDescriptor.TYPE.ACTION.VALUE;
            mSMSISD.mName = "SMS Sender Plug-in";
            mSMSISD.mParam = mSMSParam;
        }
    }

    /**
     * Keeps the edited parameter as pending; if no situation is stored yet, the local descriptor
     * and the view are updated at once instead, since there is nothing to send.
     */
    private void handleEditInstance(String param) {
        if(mCurrentConfigPluginId == mPOIPluginId) {
            mUpdatePOIParam = param;
            if(mSharePositionDescriptor == null) {
                mPOIParam = mUpdatePOIParam;
                mPOIsISD.mParam = mPOIParam;
                loadPOIParam(mUpdatePOIParam);
                updatePOIsView();
            }
        } else if(mCurrentConfigPluginId == mSMSSenderPluginId) {
            mUpdateSMSParam = param;
            if(mSharePositionDescriptor == null) {
                mSMSParam = mUpdateSMSParam;
                mSMSISD.mParam = mSMSParam;
                loadSMSParam(mUpdateSMSParam);
                updateSMSView();
            }
        }
    }

    /**
     * Writes the parameter into the matching instance of the stored descriptor, changing that
     * object in place, then sends the whole descriptor with the key.
     */
    private void updatePOIparam(String param) {
        InstanceDescriptor poiISD = getInstanceDescriptor(mSharePositionDescriptor, "Location Plug-in");
        if(poiISD != null) {
            poiISD.mParam = param;
        }
        ActivityContactsSensible.setSituationWithKey(mIService, mSharePositionDescriptor, mAwareHubKey);
    }

    private void updateSMSparam(String param) {
        InstanceDescriptor smsISD = getInstanceDescriptor(mSharePositionDescriptor, "SMS Sender Plug-in");
        if(smsISD != null) {
            smsISD.mParam = param;
        }
        ActivityContactsSensible.setSituationWithKey(mIService, mSharePositionDescriptor, mAwareHubKey);
    }

    /**
     * Fetches all history; PullSituationHistory filters and sorts it before display.
     */
    private void pullSituationHistory() {
        PullSituationHistory task = new PullSituationHistory(mIService);
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qs_menu_reset_situation, menu);
        // Reset stays disabled only when there is neither a stored situation nor a locally built
        // instance.
        if(mSharePositionDescriptor == null && mPOIsISD == null && mSMSISD == null) {
            MenuItem item = menu.findItem(R.id.reset_situation);
            item.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.reset_situation:
                // Deletes the stored situation if there is one, then restarts this activity with
                // its own intent and no animation so every field starts over; the delete runs
                // asynchronously and is not waited for.
                if(mSharePositionDescriptor != null)
                    deleteSituationWithKey(mSharePositionDescriptor.mDBId, mAwareHubKey);
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void deleteSituationWithKey(int id, String key) {
        // A negative id or a null key makes this a no-op.
        if(id < 0 || key == null) {
            return;
        }

        AsyncTasks.TaskDeleteSituationWithKey task =
                new AsyncTasks.TaskDeleteSituationWithKey(mIService);
        AsyncTasks.DeleteSituationWithKeyParam param = new AsyncTasks.DeleteSituationWithKeyParam();
        param.mDBId = Integer.valueOf(id);
        param.mKey = key;
        task.execute(param);
    }

    @Override
    protected void onGetAwareHubKey(String result) {
        mAwareHubKey = result;
        // Plugins are pulled only after the key is stored, so later create, update and delete
        // calls already have it.
        pullPlugins();
    }

    /**
     * Sorter hook that passes the sorted history to updateHistoryView.
     */
    private class SortSituationHistory extends SituationHistorySorter {
        @Override
        protected void postExecute(ArrayList<SituationHistory> result) {
            updateHistoryView(result);
        }
    }

    @SuppressLint("UseSparseArrays")
    private class PullSituationHistory
            extends com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskGetSituationHistory {

        public PullSituationHistory(IAwareHubService service) {
            super(service);
        }

        @Override
        protected void onPostExecute(HashMap<Integer, SituationHistory> result) {
            // Keeps only entries whose situation id matches the share-position situation's id;
            // with no stored situation the map stays empty and the history view is left unchanged.
            HashMap<Integer, SituationHistory> history = new HashMap<Integer, SituationHistory>();

            if(mSharePositionDescriptor != null) {
                for(SituationHistory sh : result.values()) {
                    if(mSharePositionDescriptor.mDBId == sh.mSituationId) {
                        history.put(sh.mDBId, sh);
                    }
                }
                Log.d(TAG, "Get History" + history.toString());
            }
            SortSituationHistory sort = new SortSituationHistory();
            // Sorts newest first, using this activity's own lock object.
            SituationHistorySorter.SituationHistorySorterInput input =
                    new SituationHistorySorter.SituationHistorySorterInput(history,
                            SituationHistorySorter.SORT_BY_TIME_DESC, mHistoryLock);
            sort.execute(input);
        }
    }
}
