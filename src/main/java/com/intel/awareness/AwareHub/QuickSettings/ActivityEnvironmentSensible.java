/*
 * Shows and controls two Aware Hub situations, one for place updates and one for the screen
 * security controller, and summarises the home and office scenes. onCreate wires the views and
 * starts the service, and onStart registers the change receiver and binds. On connect a chain
 * runs: read the key and plug-in ids, pull categories to find the Aware Assistant category, then
 * pull situations. That pull creates whichever owned situation is missing or pushes a changed
 * security parameter, then refreshes the toggles. Situation-changed broadcasts rerun the
 * situations pull, and the security configurator's result waits in a field until a later pull
 * sends it.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.QuickSettings.Position.POI;
import com.intel.awareness.AwareHub.QuickSettings.Scene.ActivityGetAllBaseClass;
import com.intel.awareness.AwareHub.QuickSettings.Scene.ActivitySceneSummary;
import com.intel.awareness.AwareHub.QuickSettings.Scene.Constants;
import com.intel.awareness.AwareHub.QuickSettings.Scene.HistoricalHelper;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.AwareHubKey;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.SettingPanel.AwareHubChangeBroadcastReceiver;
import com.intel.awareness.AwareHub.SettingPanel.AwareHubChangeListener;
import com.intel.awareness.AwareHub.SettingPanel.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class ActivityEnvironmentSensible.
 * this class is used to control the scene relative things.
 */
public class ActivityEnvironmentSensible extends ActivityGetAllBaseClass implements AwareHubChangeListener {
    private static final String TAG = "ActivityEnvironmentSensible";
    /**
     * Request codes for the plug-in configurator; only REQUEST_EDIT_INSTANCE is passed to
     * startActivityForResult in this class, and REQUEST_NEW_INSTANCE leads only to a log line in
     * onActivityResult.
     */
    private static final int REQUEST_NEW_INSTANCE = 1;
    private static final int REQUEST_EDIT_INSTANCE = 2;
    /**
     * Returned by getAwareHubKey in place of a real key when the service call fails or no entry is
     * found.
     */
    private static final String STRING_ERROR = "string-error";
    
    /**
     * These unique numbers identify the two situations this screen owns; onGetAllSituations looks
     * them up by these strings, and the create methods stamp them, with the matching names, on new
     * situations.
     */
    public static final String UNIQUE_KEY_PLACE_UPDATE = "unique_key_place_situation_update";
    public static final String NAME_PLACE_UPDATE = "place update";
    public static final String NAME_SECURITY_CONTROLLER = "security controller";
    public static final String UNIQUE_KEY_SECURITY_CONTROLLER = "unique_key_seciruty_controller";
    
    /**
     * Created in onCreate only when all required views are found; while it stays null, onStart and
     * onStop skip registering and unregistering.
     */
    private AwareHubChangeBroadcastReceiver mReceiver = null;
    private IntentFilter mIntentFilter;

    /**
     * Set on connect and cleared on disconnect or unbind; each async task receives the value
     * current when the task is built.
     */
    private IAwareHubService mIService = null;
    /**
     * Read once per connection and passed with every set-situation task.
     */
    private String mAwareHubKey = null;
    /**
     * Parameter string returned by the security configurator that the service may not hold yet; it
     * is compared with mSecurityControllerParam on each situations pull.
     */
    private String mUpdatedStrForSC = null;
    /**
     * Database id of the Aware Assistant category, -1 until onGetAllSituationCategories finds it;
     * both create methods refuse to run while it is -1.
     */
    private int mAwareAssistantCategory = -1;
    
    private TextView mTextViewHomeSSID = null;
    private TextView mTextViewOfficeSSID = null;
    private TextView mTextViewHomePOI = null;
    private TextView mTextViewOfficePOI = null;
    private Button mHomeButton = null;
    private Button mOfficeButton = null;
    private Button mAddWidgetButton = null;
    private Button mSecurityControllerButton = null;
    private ToggleButton mSwitchPlaceUpdate;
    private ToggleButton mSwitchSecurityController;
    private Context mContext;
    
    /**
     * Latest copies of the two owned situations from the last pull, null when absent; updateUI and
     * the enable and disable methods read them.
     */
    private SituationDescriptor mPlaceUpdate;
    private SituationDescriptor mSecurityController;
    /**
     * Plug-in database ids resolved by name on each connect, -1 when not found; a -1 id makes the
     * matching default-instance builder return null.
     */
    private int mPlaceConditionPluginId = -1;
    private int mPlaceActionPluginId = -1;
    private int mSecurityPluginId = -1;
    /**
     * Id of the plug-in whose configurator was last launched, so handleEditInstance can tell
     * whether a result belongs to the security controller.
     */
    private int mCurrentConfigPluginId = -1;
    
    /**
     * Security controller parameter as last read from the service in updateUI; null means none has
     * been seen, which the security switch treats as not configured.
     */
    private String mSecurityControllerParam = null;
    /**
     * Key and value added to the JSON parameter that startConfigureActivity sends to the
     * configurator.
     */
    public final static String SCREEN_LOCK_SPECIAL_FOR_SCENE = "special for scene";
    public final static String STATE_ON_SCREEN_LOCK_SPECIAL_FOR_SCENE = "yes";
    
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Aware Hub Service Connected");
            // Turns the raw binder into the AIDL proxy; the connect chain runs only when this
            // yields a non-null interface.
            mIService = IAwareHubService.Stub.asInterface(service);
            if (mIService != null) {
                onAwareHubServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Aware Hub Service Disconnected");
            // Tasks created after this point receive a null service reference until
            // onServiceConnected runs again.
            mIService = null;
        }
    };
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Paired with the unregister in onStop; both use the same null check, and the receiver is
        // assigned only in onCreate, so an unregistered receiver is never unregistered.
        if (mReceiver != null && mIntentFilter != null) {
            registerReceiver(mReceiver, mIntentFilter);
        }

        // Binding on every start reruns the whole connect chain, so returning to this screen
        // refreshes the key, plug-in ids, categories and situations.
        bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        if (mReceiver != null && mIntentFilter != null) {
            unregisterReceiver(mReceiver);
        }
          
        unBindService();
    }

    /**
     * class PullSituations.
     */
    private class PullSituations extends com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskGetSituations {
        public PullSituations(IAwareHubService service) {
            super(service);
        }

        /**
         * Hands the fetched map, which may be null, straight to onGetAllSituations, which handles
         * the null case.
         */
        @Override
        protected void postExecute(HashMap<Integer, SituationDescriptor> result) {
            onGetAllSituations(result);
        }
    }
    
    /**
     * pullSituations.
     * pull all situation descriptor from server.
     */
    protected void pullSituations() {
        // Each call builds a fresh task with the service reference current at that moment.
        PullSituations task = new PullSituations(mIService);
        task.execute();
    }
    
    /**
     * class PullSituationCategories.
     */
    private class PullSituationCategories
            extends com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskGetSituationCategories {
        public PullSituationCategories(IAwareHubService service) {
            super(service);
        }

        @Override
        protected void postExecute(HashMap<Integer, SituationCategory> result) {
            onGetAllSituationCategories(result);
        }
    }
    
    /**
     * pullSituationCategories.
     * pull all situation categories from server.
     */
    protected void pullSituationCategories() {
        PullSituationCategories task = new PullSituationCategories(mIService);
        task.execute();
    }

    /**
     * class PullPlugins.
     */
    private class PullPlugins extends com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskGetPlugins {
        public PullPlugins(IAwareHubService service) {
            super(service);
        }

        @Override
        protected void postExecute(HashMap<Integer, PluginDescriptor> result) {
            // A null plug-in map is dropped here, so onGetAllPlugins receives only non-null maps.
            if (result != null) {
                onGetAllPlugins(result);
            }
        }
    }
    
    /**
     * pullPlugins.
     * pull all plugin descriptor from server.
     */
    protected void pullPlugins() {
        PullPlugins task = new PullPlugins(mIService);
        task.execute();
    }

    /**
     * startService.
     * start aware hub service.
     */
    private void startService() {
        // Starting the service as well as binding keeps it running after onStop unbinds, since a
        // started service lives until it is stopped.
        Intent intent = new Intent("com.intel.awareness.AwareHub.Service.IAwareHubService");
        startService(intent);
    }

    /**
     * bindService.
     * bind to aware hub service.
     */
    private void bindService() {
        Intent intent = new Intent("com.intel.awareness.AwareHub.Service.IAwareHubService");
        // BIND_AUTO_CREATE creates the service if needed; the result arrives asynchronously
        // through mConnection.
        bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * unBindService.
     * unbind to aware hub service.
     */
    private void unBindService() {
        // Unbinds even when onServiceDisconnected has already cleared mIService, since the
        // binding made in onStart stays until it is unbound.
        unbindService(mConnection);
        mIService = null;
    }
    
    /**
     * These broadcast callbacks forward to private handlers; only the situation change does any
     * work, by pulling situations again.
     */
    @Override
    public void onPluginChanged() {
        pluginChangedCallback();
    }

    @Override
    public void onSituationChanged() {
        situationChangedCallback();
    }
    
    @Override
    public void onSituationHistoryChanged() {
        situationHistoryChangedCallback();
    }
    
    @Override
    public void onSituationCategoryChanged() {
        situationCategoryChangedCallback();
    }
    
    private void onAwareHubServiceConnected() {
        // The key and plug-in ids are fetched synchronously before any pull starts, so the create
        // steps later in the asynchronous chain can use them.
        mAwareHubKey = getAwareHubKey();
        mPlaceConditionPluginId = getPluginId("Place Condition Plug-in");
        mPlaceActionPluginId = getPluginId("Place Action Plug-in");
        mSecurityPluginId = getPluginId("Screen Security Controller Plug-in");
        // Categories come first because onGetAllSituationCategories sets mAwareAssistantCategory
        // and only then calls pullSituations, whose create steps need it.
        pullSituationCategories();
    }
    
    private String getAwareHubKey() {
        String key = STRING_ERROR;

        try {
            Map<Integer, AwareHubKey> keys = mIService.getKeys();

            // Looks up the entry stored under the integer equal to the map's size; for example,
            // keys numbered 1, 2 and 3 give the value under 3. A map keyed otherwise may return
            // null, which leaves STRING_ERROR.
            AwareHubKey mykey = keys.get(keys.size());
            if (mykey != null) {
                key = mykey.mKey;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get AwareHubKey: ");
            e.printStackTrace();
        }

        return key;
    }
    
    private SituationDescriptor getSituationOfUniqueNumber(HashMap<Integer, SituationDescriptor> allSituations,
        String uniqueNumber) {
        // Linear scan that returns the first descriptor whose unique number equals the given
        // string. A descriptor with a null unique number never matches, and if several match,
        // HashMap iteration order decides which one is returned.
        SituationDescriptor ret = null;
        if (allSituations != null) {
            for (SituationDescriptor sd : allSituations.values()) {
                if (uniqueNumber.equals(sd.mUniqueNumber)) {
                    ret = sd;
                    break;
                }
            }
        } else {
            Log.i(TAG, "allSituations = null");
        }
        return ret;
    }

    private void onGetAllSituations(HashMap<Integer, SituationDescriptor> result) {
        if (result != null) {
            // Both fields are replaced on each pull, so a situation gone from the service becomes
            // null here and updateUI disables its switch.
            mPlaceUpdate = getSituationOfUniqueNumber(result, UNIQUE_KEY_PLACE_UPDATE);
            mSecurityController = getSituationOfUniqueNumber(result, UNIQUE_KEY_SECURITY_CONTROLLER);
            if (mPlaceUpdate == null) {
                Log.i(TAG, "create new situation for place");
                // Creation is sent asynchronously; the new situation appears in mPlaceUpdate only
                // on a later pull, such as one run after a situation-changed broadcast.
                createPlaceUpdate(mAwareHubKey);
            } else {
                Log.i(TAG, "no need to create new situation for place");
            }

            if (mSecurityController == null) {
                Log.i(TAG, "create new situation for security");
                createSecurityController(mAwareHubKey);
            } else {
                // Pushes the configurator's parameter only when it differs from what the service
                // last reported. Example: the service holds X and the configurator returned Y, so
                // Y is sent; once a later pull reports Y, the strings match and nothing more is
                // sent.
                if (mUpdatedStrForSC != null
                    && !mUpdatedStrForSC.equals(mSecurityControllerParam)) {
                    Log.i(TAG, "update situation for security mUpdatedStrForSC = "
                            + mUpdatedStrForSC + " mSecurityControllerParam = "
                            + mSecurityControllerParam);
                    updateSecurityController(mAwareHubKey);
                } else {
                    Log.i(TAG, "no need to create/update situation for security");
                }
            }
        }
        updateUI();
    }
    
    private void updateSecurityController(String key) {
        // The parameter lives on the security plug-in instance inside the situation, which is
        // found by name through the trigger, states and actions.
        InstanceDescriptor securityISD = getInstanceDescriptor(mSecurityController,
                "Screen Security Controller Plug-in");
        if (securityISD != null) {
            // This writes into the descriptor held by mSecurityController itself, so the new
            // parameter travels inside param.mSD below.
            securityISD.mParam = mUpdatedStrForSC;
        }

        if ((mSecurityController == null) || (key == null) || (mIService == null)) {
            Log.e(TAG, "null pointer error");
        } else {
            // Sends the whole situation, now carrying the new parameter, together with the key.
            AsyncTasks.SetSituationWithKeyParam param = new AsyncTasks.SetSituationWithKeyParam();
            param.mSD = mSecurityController;
            param.mKey = key;

            AsyncTasks.TaskSetSituationWithKey task = new AsyncTasks.TaskSetSituationWithKey(
                    mIService);
            task.execute(param);
        }
    }
    
    private void updateUI() {
        Log.i(TAG, "updateUI");
        // A switch is enabled only when its situation exists; mOn equal to 1 shows it on, and any
        // other value shows it off.
        if (mPlaceUpdate == null) {
            mSwitchPlaceUpdate.setEnabled(false);
        } else {
            mSwitchPlaceUpdate.setEnabled(true);
            if (mPlaceUpdate.mOn == 1) {
                mSwitchPlaceUpdate.setChecked(true);
                Log.i(TAG, "updateUI on");
            } else {
                mSwitchPlaceUpdate.setChecked(false);
                Log.i(TAG, "updateUI off");
            }
        }
        
        if (mSecurityController == null) {
            mSwitchSecurityController.setEnabled(false);
        } else {
            mSwitchSecurityController.setEnabled(true);
            InstanceDescriptor securityISD = getInstanceDescriptor(mSecurityController,
                    "Screen Security Controller Plug-in");
            if (securityISD != null) {
                // Refreshes the cached parameter from the service's copy; when the instance is not
                // found, the previous value stays.
                mSecurityControllerParam = securityISD.mParam;
                Log.i(TAG, "mSecurityControllerParam returned from service = "
                        + mSecurityControllerParam);
            }

            if (mSecurityController.mOn == 1) {
                mSwitchSecurityController.setChecked(true);
            } else {
                mSwitchSecurityController.setChecked(false);
            }   
        }
    }
    
    private void createPlaceUpdate(String key) {
        // A missing category, key or plug-in stops creation here.
        if (mAwareAssistantCategory == -1 || key == null) {
            Log.e(TAG, "Didn't find aware assistant category or no valid key found!");
            return;
        }
        // The builders return null when their plug-in id was not resolved at connect time.
        InstanceDescriptor placeCondition = getPlaceConditionDefaultISD();
        InstanceDescriptor placeAction = getPlaceActionDefaultISD();
        if (placeCondition == null || placeAction == null) {
            return;
        }

        ArrayList<InstanceDescriptor> actions = new ArrayList<InstanceDescriptor>();
        actions.add(placeAction);

        // New situations start off (mOn 0), are filed under the Aware Assistant category, fire on
        // the place condition trigger and run a single action, the place action instance.
        SituationDescriptor newSD = Utils.newSituationDescriptor();
        newSD.mType = mAwareAssistantCategory;
        newSD.mName = NAME_PLACE_UPDATE;
        newSD.mUniqueNumber = UNIQUE_KEY_PLACE_UPDATE;
        newSD.mTrigger = placeCondition;
        newSD.mOn = 0;
        newSD.setActions(actions);

        AsyncTasks.SetSituationWithKeyParam param = new AsyncTasks.SetSituationWithKeyParam();
        param.mSD = newSD;
        param.mKey = key;

        AsyncTasks.TaskSetSituationWithKey task = new AsyncTasks.TaskSetSituationWithKey(mIService);
        task.execute(param);
    }
    
    private void createSecurityController(String key) {
        if (mAwareAssistantCategory == -1 || key == null) {
            Log.e(TAG, "Didn't find aware assistant category or no valid key found!");
            return;
        }

        // Uses the same place condition trigger as the place update situation; only its single
        // action differs.
        InstanceDescriptor placeCondition = getPlaceConditionDefaultISD();
        
        InstanceDescriptor securityControllerISD = getSecurityControllerDefaultISD();
        if (placeCondition == null || securityControllerISD == null) {
            return;
        }

        ArrayList<InstanceDescriptor> actions = new ArrayList<InstanceDescriptor>();
        actions.add(securityControllerISD);

        SituationDescriptor newSD = Utils.newSituationDescriptor();
        newSD.mType = mAwareAssistantCategory;
        newSD.mName = NAME_SECURITY_CONTROLLER;
        newSD.mUniqueNumber = UNIQUE_KEY_SECURITY_CONTROLLER;
        newSD.mTrigger = placeCondition;
        newSD.mOn = 0;
        newSD.setActions(actions);

        AsyncTasks.SetSituationWithKeyParam param = new AsyncTasks.SetSituationWithKeyParam();
        param.mSD = newSD;
        param.mKey = key;

        AsyncTasks.TaskSetSituationWithKey task = new AsyncTasks.TaskSetSituationWithKey(mIService);
        task.execute(param);
    }
    
    private void enablePlaceUpdate() {
        if (mPlaceUpdate == null) {
            Log.e(TAG, "Didn't find aware mNoPlaceUpdate");
            return;
        }

        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation(mIService);
        // Only the situation's database id is sent; the toggle shows the outcome after a later
        // pull updates mPlaceUpdate.mOn.
        task.execute(mPlaceUpdate.mDBId);
    }
    
    private void disablePlaceUpdate() {
        if (mPlaceUpdate == null) {
            Log.e(TAG, "Didn't find aware mNoPlaceUpdate");
            return;
        }

        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation(mIService);
        task.execute(mPlaceUpdate.mDBId);
    }
    
    private void enableSecurityController() {
        if (mSecurityController == null) {
            Log.e(TAG, "Didn't find aware mNoPlaceUpdate");
            return;
        }

        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskEnableSituation(mIService);
        // Same flow as the place methods, applied to the security situation's database id.
        task.execute(mSecurityController.mDBId);
    }

    private void disableSecurityController() {
        if (mSecurityController == null) {
            Log.e(TAG, "Didn't find aware mNoPlaceUpdate");
            return;
        }

        com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation task =
                new com.intel.awareness.AwareHub.SettingPanel.AsyncTasks.TaskDisableSituation(mIService);
        task.execute(mSecurityController.mDBId);
    }
    
    private InstanceDescriptor getPlaceConditionDefaultISD() {
        // Builds a fresh trigger instance for the place condition plug-in with an empty parameter,
        // or returns null when the plug-in id is -1.
        InstanceDescriptor placeConditionISD = new InstanceDescriptor();
        placeConditionISD.mPluginId = mPlaceConditionPluginId;
        placeConditionISD.mType = PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE;
        placeConditionISD.mName = "Place Condition Plug-in";
        placeConditionISD.mParam = "";
        if (placeConditionISD.mPluginId == -1) {
            placeConditionISD = null;
        }
        return placeConditionISD;
    }
    
    private InstanceDescriptor getPlaceActionDefaultISD() {
        InstanceDescriptor placeActionISD = new InstanceDescriptor();
        // Action instances are built the same way but with a null parameter; the security
        // controller's parameter is filled in later through updateSecurityController.
        placeActionISD.mPluginId = mPlaceActionPluginId;
        placeActionISD.mType = PluginDescriptor.TYPE.ACTION.VALUE;
        placeActionISD.mName = "Place Action Plug-in";
        placeActionISD.mParam = null;
        if (placeActionISD.mPluginId == -1) {
            placeActionISD = null;
        }
        return placeActionISD;
    }
    
    private InstanceDescriptor getSecurityControllerDefaultISD() {
        InstanceDescriptor securityControllerISD = new InstanceDescriptor();
        securityControllerISD.mPluginId = mSecurityPluginId;
        securityControllerISD.mType = PluginDescriptor.TYPE.ACTION.VALUE;
        securityControllerISD.mName = "Screen Security Controller Plug-in";
        securityControllerISD.mParam = null;
        if (securityControllerISD.mPluginId == -1) {
            securityControllerISD = null;
        }
        return securityControllerISD;
    }
       
    /**
     * Fetches the full plug-in map from the service and returns the database id of the first
     * plug-in whose name matches exactly; -1 covers no service, a null map, a remote error or no
     * match.
     */
    private int getPluginId(String pluginName) {
        int pluginId = -1; // -1 if not found
        
        if (mIService == null) {
            return pluginId;
        }
        
        Map<Integer, PluginDescriptor> allPlugins;
        try {
            allPlugins = mIService.getAllPlugins();
            if (allPlugins == null) {
                return pluginId;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get plugins: ");
            return pluginId;
        }
        
        for (PluginDescriptor pluginDescriptor : allPlugins.values()) {
            if (pluginDescriptor.mPluginName.equals(pluginName)) {
                pluginId = pluginDescriptor.mDBId;
                break;
            }
        }
        
        return pluginId;
    }
    
    private void onGetAllSituationCategories(HashMap<Integer, SituationCategory> result) {
        // A missing or empty category list still moves on to pulling situations;
        // mAwareAssistantCategory stays -1, so nothing is created but the toggles refresh.
        if (result == null || result.isEmpty()) {
            pullSituations();
            return;
        }

        for (SituationCategory category : result.values()) {
            // The category is chosen by exact name, and the first match in iteration order wins.
            if (category.mName.equals("Aware Assistant")) {
                mAwareAssistantCategory = category.mDBId;
                break;
            }
        }
        
        pullSituations();
    }
    
    private void onGetAllPlugins(HashMap<Integer, PluginDescriptor> result) {

    }
    
    private void pluginChangedCallback() {

    }

    private void situationChangedCallback() {
        // The only change event acted on: re-pulling re-reads both situations and redraws the
        // toggles.
        pullSituations();
    }
    
    private void situationHistoryChangedCallback() {

    }
    
    private void situationCategoryChangedCallback() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_sensible);
        // Kept for the click listeners, which build intents and toasts from it.
        mContext = this;
        mSwitchPlaceUpdate = (ToggleButton) findViewById(R.id.toggle_environment_indentifier);
        mSwitchSecurityController = (ToggleButton) findViewById(R.id.toggle_setcurity_controller);
        mTextViewHomeSSID = (TextView) findViewById(R.id.tx_home_indentifier_ssid);
        mTextViewOfficeSSID = (TextView) findViewById(R.id.tx_office_indentifier_ssid);
        mTextViewHomePOI = (TextView) findViewById(R.id.tx_home_indentifier_poi);
        mTextViewOfficePOI = (TextView) findViewById(R.id.tx_office_indentifier_poi);
        mHomeButton = (Button) findViewById(R.id.bt_set_home_indentifier);
        mOfficeButton = (Button) findViewById(R.id.bt_set_office_identifier);
        mAddWidgetButton = (Button) findViewById(R.id.bt_add_the_widget);
        mSecurityControllerButton = (Button) findViewById(R.id.bt_set_security_controller);
        
        // If any of these views is missing, setup stops here, with no listeners, no receiver and
        // no service start.
        if (mSwitchPlaceUpdate == null || mTextViewHomeSSID == null || 
                mTextViewOfficeSSID == null || mOfficeButton == null || 
                mHomeButton == null || mSecurityControllerButton == null || 
                mSwitchSecurityController == null || mAddWidgetButton == null) {
            return;
        }
        
        mHomeButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, ActivitySceneSummary.class);
                // ActivitySceneSummary is told which place to show through the key_for_where
                // extra; the office button sends OFFICE_ORDER instead.
                i.putExtra("key_for_where", Constants.HOME_ORDER);
                startActivity(i);
            }
        });
        mOfficeButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, ActivitySceneSummary.class);
                i.putExtra("key_for_where", Constants.OFFICE_ORDER);
                startActivity(i);
            }
        }); 
        mAddWidgetButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, ActivityAddWidgetTutorial.class);
                startActivity(i);
            }
        }); 
        mSecurityControllerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing until the security plug-in id has been resolved on connect; the
                // current parameter, possibly null, seeds the configurator.
                if (mSecurityPluginId != -1) {
                    startConfigureActivity(mSecurityPluginId, mSecurityControllerParam);
                }
            }
        });

        mSwitchSecurityController.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isChecked already reflects the click, so checked means the user asked to turn it
                // on. The switch is then unchecked again and shows on only once updateUI reads mOn
                // as 1 from a later pull.
                if (mSwitchSecurityController.isChecked()) {
                    Log.i(TAG, "security checked");
                    enableSecurityController();
                    mSwitchSecurityController.setChecked(false);
                    // The enable request is sent even without a parameter; the toast only warns
                    // that the controller has not been configured.
                    if (mSecurityControllerParam == null) {
                        Toast.makeText(mContext,
                                "Please set security controller first !", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.i(TAG, "security not checked");
                    disableSecurityController();
                }
            }
        });

        mSwitchPlaceUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSwitchPlaceUpdate.isChecked()) {
                    Log.i(TAG, "place checked");
                    enablePlaceUpdate();
                    // Same pattern as the security switch. The checked state comes only from
                    // mPlaceUpdate.mOn in updateUI, never from the click itself.
                    mSwitchPlaceUpdate.setChecked(false);
                } else {
                    Log.i(TAG, "place not checked");
                    disablePlaceUpdate();
                }
            }
        });

        // The receiver calls back into this activity's AwareHubChangeListener methods; onStart
        // registers it with the filter built below.
        mReceiver = new AwareHubChangeBroadcastReceiver(this);

        // Register intents to receive
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.intel.aware.awarehub.action.PLUGIN_CHANGED");
        mIntentFilter.addAction("com.intel.aware.awarehub.action.SITUATION_CHANGED");
        mIntentFilter.addAction("com.intel.aware.awarehub.action.HISTORY_CHANGED");
        mIntentFilter.addAction("com.intel.aware.awarehub.action.SITUATION_CATEGPRU_CHANGED");
        // Only starts the service; binding waits for onStart.
        startService();
    }

    @Override
    protected void onGetAllScenes() {
        Log.d(TAG, "onGetAllScenes");
        // mGroupedScenes comes from the base class, grouped under the home and office keys; this
        // callback rebuilds the four summary texts from it.
        try {
            ArrayList<HistoricalHelper.Scene> homeScenes = mGroupedScenes
                    .get("home");
            ArrayList<HistoricalHelper.Scene> officeScenes = mGroupedScenes
                    .get("office");
            // The texts are cleared first because the loops below only append. Example: home
            // scenes with the ssid rule for A and B produce "A; B; " in the home SSID text.
            mTextViewHomeSSID.setText("");
            mTextViewOfficeSSID.setText("");
            mTextViewHomePOI.setText("");
            mTextViewOfficePOI.setText("");
            if (homeScenes != null) {
                for (HistoricalHelper.Scene scene : homeScenes) {
                    // Only the ssid and poi rules are shown; a poi scene's JSON string is parsed
                    // into POI objects and each name is appended.
                    if (scene.mRule.equals("ssid")) {
                        mTextViewHomeSSID.append(scene.mSsid + "; ");
                    } else if (scene.mRule.equals("poi") && scene.mPOIsString != null) {
                        ArrayList<POI> pois = ActivitySceneSummary.getArrayListfromJSONArray(scene.mPOIsString);
                        for (POI poi : pois) {
                            mTextViewHomePOI.append(poi.getName() + "; ");
                        }
                    }
                }
            }
            if (officeScenes != null) {
                for (HistoricalHelper.Scene scene : officeScenes) {
                    if (scene.mRule.equals("ssid")) {
                        mTextViewOfficeSSID.append(scene.mSsid + "; ");
                    } else if (scene.mRule.equals("poi") && scene.mPOIsString != null) {
                        ArrayList<POI> pois = ActivitySceneSummary.getArrayListfromJSONArray(scene.mPOIsString);
                        for (POI poi : pois) {
                            mTextViewOfficePOI.append(poi.getName() + "; ");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");

        // The configurator returns its parameter in the iplugin-param-extra extra; without it, the
        // result is ignored whatever the request code.
        String param = null;
        if (data != null) {
            param = data.getStringExtra("iplugin-param-extra");
        }

        if (null != param) {
            switch (requestCode) {
            case REQUEST_NEW_INSTANCE:
                handleNewInstance(param);
                break;
            case REQUEST_EDIT_INSTANCE:
                handleEditInstance(param);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Looks up the plug-in descriptor for its package and configurator activity, then launches it
     * with the parameter as JSON plus the scene marker. Example: a null param becomes an empty
     * object, so the extra holds only "special for scene" set to "yes"; an existing JSON object
     * keeps its fields and gains that pair.
     */
    private void startConfigureActivity(int id, String param) {
        Intent intent = new Intent();
        PluginDescriptor descriptor = getPluginDescriptor(id);
        JSONObject jsonObject = null;
        int requestCode = -1;

        if (descriptor == null) {
            Log.e(TAG, "Can't get the PluginDescriptor with id = " + id);
        } else {
            try {
                if (param == null) {
                    jsonObject = new JSONObject();
                } else {
                    // A param that is not a JSON object throws JSONException, which is printed,
                    // and nothing is launched.
                    jsonObject = new JSONObject(param);
                }
                jsonObject.put(SCREEN_LOCK_SPECIAL_FOR_SCENE, STATE_ON_SCREEN_LOCK_SPECIAL_FOR_SCENE);

                intent.setClassName(descriptor.mPkgName, descriptor.mConfiguratorActivityName);
                intent.putExtra("iplugin-param-extra", jsonObject.toString());
                requestCode = REQUEST_EDIT_INSTANCE;

                // Recorded before launch so that the result can be matched to this plug-in.
                mCurrentConfigPluginId = id;
                startActivityForResult(intent, requestCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleNewInstance(String param) {
        Log.i(TAG, "this situation is already created");
    }
    
    private void handleEditInstance(String param) {
        Log.i(TAG, "handleEditInstance param = " + param);
        
        // Only a result for the security plug-in is kept; it waits in mUpdatedStrForSC until the
        // next situations pull compares it and sends it.
        if (mCurrentConfigPluginId == mSecurityPluginId) {
            mUpdatedStrForSC = param;
        }
    }

    /**
     * Fetches the full plug-in map on each call and returns the descriptor whose database id
     * matches, or null when the service is unbound, the map is null, the call fails or no id
     * matches.
     */
    protected PluginDescriptor getPluginDescriptor(int id) {
        if (mIService == null) {
            return null;
        }

        Map<Integer, PluginDescriptor> allPlugins;
        try {
            allPlugins = mIService.getAllPlugins();
            if (allPlugins == null) {
                return null;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get plugins: ");
            return null;
        }

        for (PluginDescriptor pluginDescriptor : allPlugins.values()) {
            if (pluginDescriptor.mDBId == id) {
                return pluginDescriptor;
            }
        }
        return null;
    }
    
    /**
     * Searches the trigger, then the states, then the actions for an instance whose name equals
     * pluginName, and returns the first match or null. For the security situation the trigger is
     * the place condition, so the security instance is found among the actions. Names are
     * compared, not plug-in ids.
     */
    private InstanceDescriptor getInstanceDescriptor(SituationDescriptor sd, String pluginName) {
        InstanceDescriptor instanceDescriptor = null;
        // Search trigger first
        if (pluginName.equals(sd.mTrigger.mName)) {
            instanceDescriptor = sd.mTrigger;
        } else {
            // Search in states
            Iterator<InstanceDescriptor> iterator = sd.getStates().iterator();
            while (iterator.hasNext()) {
                InstanceDescriptor isd = iterator.next();
                if (pluginName.equals(isd.mName)) {
                    instanceDescriptor = isd;
                    return instanceDescriptor;
                }
            }

            // Search in actions
            iterator = sd.getActions().iterator();
            while (iterator.hasNext()) {
                InstanceDescriptor isd = iterator.next();
                if (pluginName.equals(isd.mName)) {
                    instanceDescriptor = isd;
                    return instanceDescriptor;
                }
            }
        }

        return instanceDescriptor;
    }
}
