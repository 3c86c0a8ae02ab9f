/*
 * Base activity for settings screens that talk to the hub service through a bound binder
 * interface. onCreate starts the service and builds a filter for four change actions; onStart
 * registers the change receiver and binds, and onStop undoes both, so mIService is usable only
 * between connection and stop. Subclasses get the connection event, the four change notifications,
 * and the results of asynchronous pulls of situations, categories, plugins and the hub key through
 * abstract callbacks. Plugin lookups by name or id scan the full plugin map from the service and
 * return -1 or null when the service is absent, the call fails or nothing matches.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Service.AwareHubKey;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class ActivitySituationBase extends Activity implements AwareHubChangeListener {
    private static final String TAG = "EditorBaseActivity";
    private static final String INVALID_KEY = "invalid-key";
    protected InfoHolder mInfo; 
    protected Context mContext;
    private AwareHubChangeBroadcastReceiver mReceiver = null;
    private IntentFilter mIntentFilter;
    /**
     * Non-null only while bound and connected. It is cleared on disconnect and in unBindService,
     * so every caller must check it for null first.
     */
    protected IAwareHubService mIService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG,"Aware Hub Service Connected");
            // asInterface adapts the raw binder, and the subclass hook runs only when that yields
            // an interface.
            mIService = IAwareHubService.Stub.asInterface(service);
            if (mIService != null){
                onAwareHubServiceConnected();
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG,"Aware Hub Service Disconnected");
            // This runs when the service is lost unexpectedly. The binding itself remains, so with
            // BIND_AUTO_CREATE the system may reconnect and call onServiceConnected again.
            mIService = null;
        }
    };
    protected abstract void onAwareHubServiceConnected();
    protected abstract void pluginChangedCallback();
    protected abstract void situationChangedCallback();
    protected abstract void situationHistoryChangedCallback();
    protected abstract void situationCategoryChangedCallback();
    private class PullSituations extends AsyncTasks.TaskGetSituations {
        public PullSituations(IAwareHubService service){
            super(service);
        }
        @Override
        protected void postExecute(HashMap<Integer, SituationDescriptor>result) {
            onGetAllSituations(result);
        }
    }
    protected abstract void onGetAllSituations(HashMap<Integer, SituationDescriptor>result);
    protected void pullSituations() {
        // The task is handed the reference as it is at call time. That is null if the service has
        // not connected yet or this activity has passed onStop, so call this after
        // onAwareHubServiceConnected.
        PullSituations task = new PullSituations(mIService);
        task.execute();
    }
    private class PullSituationCategories extends AsyncTasks.TaskGetSituationCategories {
        public PullSituationCategories(IAwareHubService service){
            super(service);
        }
        @Override
        protected void postExecute(HashMap<Integer, SituationCategory>result) {
            onGetAllSituationCategories(result);
        }
    }
    protected abstract void onGetAllSituationCategories(HashMap<Integer, SituationCategory>result);
    protected void pullSituationCategories() {
        PullSituationCategories task = new PullSituationCategories(mIService);
        task.execute();
    }
    
    private class PullPlugins extends AsyncTasks.TaskGetPlugins {
        public PullPlugins(IAwareHubService service){
            super(service);
        }
        @Override
        protected void postExecute(HashMap<Integer, PluginDescriptor>result) {
            onGetAllPlugins(result);
        }
    }
    protected abstract void onGetAllPlugins(HashMap<Integer, PluginDescriptor>result);
    protected void pullPlugins() {
        PullPlugins task = new PullPlugins(mIService);
        task.execute();
    }
    
    private class TaskGetAwareHubKey extends AsyncTask<Void, Void, String> {
        public TaskGetAwareHubKey() {
        }
        @Override
        protected String doInBackground(Void... params){
            return getAwareHubKey();
        }
        @Override
        protected void onPostExecute(String result){
            onGetAwareHubKey(result);
        }
    }
    protected abstract void onGetAwareHubKey(String result);
    protected void pullAwareHubKey() {
        TaskGetAwareHubKey task = new TaskGetAwareHubKey();
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mInfo = InfoHolder.getInstance(mContext);
        // This activity is passed as the receiver's listener, and the on*Changed methods below
        // forward each event to its abstract callback.
        mReceiver = new AwareHubChangeBroadcastReceiver(this);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.intel.aware.awarehub.action.PLUGIN_CHANGED");
        mIntentFilter.addAction("com.intel.aware.awarehub.action.SITUATION_CHANGED");
        mIntentFilter.addAction("com.intel.aware.awarehub.action.HISTORY_CHANGED");
        mIntentFilter.addAction("com.intel.aware.awarehub.action.SITUATION_CATEGPRU_CHANGED");

      
        // Starting the service, not just binding to it, keeps it running independently of this
        // activity's binding, which is dropped in every onStop.
        startService();
    }

    @Override
    protected void onStart() {
        super.onStart();
       
        // Registration is paired with the unregister in onStop under the same condition, so the
        // receiver is never unregistered without having been registered.
        if (mReceiver != null && mIntentFilter != null) {
            registerReceiver(mReceiver, mIntentFilter);
        }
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

    private void startService() {
        Intent intent = new Intent("com.intel.awareness.AwareHub.Service.IAwareHubService");
        startService(intent);
    }

    private void bindService() {
        Intent intent = new Intent("com.intel.awareness.AwareHub.Service.IAwareHubService");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindService() {
        // Bound in onStart, whether or not the hub has connected (or is still connected).
        unbindService(mConnection);
        // onServiceDisconnected is not invoked for an explicit unbind, so the reference is dropped
        // here to stop later calls on a released connection.
        mIService = null;
    }
    
    /**
     * Fetches the whole plugin map over binder on every call and matches by exact, case-sensitive
     * name. It returns -1 when there is no service, the map is null, the remote call throws, or no
     * name matches.
     */
    protected int getPluginId(String pluginName) {
        int pluginId = -1;
        if(mIService!=null){
            Map<Integer, PluginDescriptor> allPlugins = null;
            try {
                allPlugins = mIService.getAllPlugins();
                if(allPlugins == null) return pluginId;
            }catch (RemoteException e) {
                Log.e(TAG, "Failed to get plugins: ");
                return pluginId;
            }
            // If two plugins share a name, the first one met in HashMap iteration order wins, and
            // that order is unspecified.
            for (PluginDescriptor pd : allPlugins.values()){
                if (pd.mPluginName.equals(pluginName)) {
                    pluginId = pd.mDBId;
                    break;
                }
            }
        }
        return pluginId;
    }
    
    /**
     * Same name match as above but against a map the caller already holds, for example one from
     * onGetAllPlugins, so no remote call is made. A null map gives -1.
     */
    protected int getPluginId(String pluginName, HashMap<Integer, PluginDescriptor> plugins) {
        int pluginId = -1;
        if(plugins!=null){
            for (PluginDescriptor pd : plugins.values()){
                if (pd.mPluginName.equals(pluginName)) {
                    pluginId = pd.mDBId;
                    break;
                }
            }
        }
        return pluginId;
    }
    
    
    
    protected String getAwareHubKey() {
        String key = null;
        // Without a connection the sentinel INVALID_KEY is returned rather than null, so callers
        // can always compare the result against a string.
        if (mIService == null) {
            key = INVALID_KEY;
        } else {
            Map<Integer, AwareHubKey> allAwareHubKeyMap;
            try {
                allAwareHubKeyMap = mIService.getKeys();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to get AwareHubKey: ");
                e.printStackTrace();
                return INVALID_KEY;
            }
            // The key used is the one stored under the map's size.
            AwareHubKey theKey = allAwareHubKeyMap.get(Integer.valueOf(allAwareHubKeyMap.size()));
            if (theKey != null) {
                key = theKey.mKey;
            } else {
                key = INVALID_KEY;
            }
        }
        return key;
    }
    /**
     * Looks a plugin up by its database id with the same fetch-and-scan as getPluginId. It returns
     * null for no service, a null map, a remote failure or no match.
     */
    protected PluginDescriptor getPluginDescriptor(int id){
        PluginDescriptor result = null;
        if(mIService != null){
            Map<Integer, PluginDescriptor> allPlugins = null;
            try {
                allPlugins = mIService.getAllPlugins();
                if(allPlugins == null) return result;
            }catch (RemoteException e) {
                Log.e(TAG, "Failed to get plugins: ");
                return result;
            }
            for (PluginDescriptor pd : allPlugins.values()){
                if (pd.mDBId == id) {
                    result = pd;
                    break;
                }
            }
        }
        return result;
    }
    @Override
    public void onPluginChanged() {
        // Each listener event maps one-to-one onto the abstract callback, so subclasses decide
        // whether to re-pull data from the service.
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
}
