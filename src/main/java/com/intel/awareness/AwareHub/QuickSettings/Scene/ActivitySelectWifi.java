/*
 * Lets the user tick which saved or nearby Wi-Fi networks identify the home or office scene, and
 * stores each tick as a scene with rule "ssid". onCreate picks the target scene name from the
 * launching intent, fills mWifiArray through wifiRefresh and binds SSIDListAdapter. onGetAllScenes
 * then adds SSIDs already used by scenes and sets the ticks. mWifiArray and mWifiCheckedStatus are
 * parallel: row j in one matches slot j in the other, and the adapter, the checkbox listener and
 * the Save handler all index both the same way. Save compares the ticks against mScenes, inserts
 * or deletes scenes, then closes the screen.
 */
package com.intel.awareness.AwareHub.QuickSettings.Scene;

import android.app.ActionBar;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectWifi extends ActivityGetAllBaseClass{

    private static final String TAG = "ActivitySelectWifi";

    private WifiManager mWifiManager;

    private TextView mSave = null;

    private TextView mCancel = null;

    private ListView mList = null;

    /**
     * Rows shown in the list, in order: configured networks, then scan-only SSIDs, then SSIDs
     * known only from saved scenes. Scan and scene SSIDs are added only when no row already has
     * exactly the same name.
     */
    private ArrayList<WifiStatus> mWifiArray = new ArrayList<WifiStatus>();

    /**
     * One tick flag per row of mWifiArray. It must be reallocated whenever that list changes size,
     * or the indexing in getView and Save no longer lines up with the rows.
     */
    private Boolean[] mWifiCheckedStatus = null;

    private SSIDListAdapter mAdapter = null;

    /**
     * Scene name ("home" or "office") that the ticks apply to. It is set in onCreate and compared
     * against Scene.mSceneName to decide which rows this screen owns.
     */
    private String mForWhereName = null;

    //we use this flag to identify if the selected wifi is for home or office
    private int mForWhere = -1;

    /**
     * Poll interval in milliseconds while waiting for Wi-Fi to switch on.
     */
    private static final int WAIT_TEN = 10;

    /**
     * Cap on polls. Because the counter is checked after its post-increment, the loop sleeps at
     * most 102 times, about one second.
     */
    private static final int WAIT_TIMES_FOR_LOOP = 100;
    /**
     * holder for listview
     */
    private static final class SSIDViewHolder {

        private TextView mName;

        private TextView mStatus;

        private CheckBox mCheckbox;
    }

    /**
     * Tag put on each checkbox that holds its current row position, so the single shared click
     * listener knows which flag to update. It is replaced on every getView because row views are
     * recycled.
     */
    private static final class Info {

        private int mId;
    }

    private class WifiStatus {

        private String mSSID;

        private String mStatus;

    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_select_from_ssid);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled(true);

        // A missing extra gives -1, which, like any value other than VALUE_FOR_HOME, selects the
        // office scene below.
        mForWhere = getIntent().getIntExtra(Constants.KEY_FOR_WHERE, -1);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (mWifiManager != null) {

            // Runs before the adapter is set, so mWifiArray and mWifiCheckedStatus are already
            // filled and equal in length.
            wifiRefresh();

            mList = (ListView) findViewById(R.id.listview_select_from_ssid);

            if (mList != null) {

                if (mForWhere == Constants.VALUE_FOR_HOME) {

                    mForWhereName = Constants.SCENE_HOME_NAME;

                    mAdapter = new SSIDListAdapter(mForWhereName);

                } else {

                    mForWhereName = Constants.SCENE_OFFICE_NAME;

                    mAdapter = new SSIDListAdapter(mForWhereName);
                }

                mList.setAdapter(mAdapter);

                mSave = (TextView) findViewById(R.id.save);

                if (mSave != null) {

                    mSave.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            try {

                                // nothing selected
                                // finish here
                                if (mWifiArray.size() == 0) {

                                    return;
                                }

                                // Advanced in step with the for-each so each row reads its own
                                // tick flag.
                                int index = 0;

                                for (WifiStatus ws : mWifiArray) {

                                    // Three cases. If no ssid scene exists and the row is ticked,
                                    // a scene is created for mForWhereName. If the row belongs to
                                    // this scene and is unticked, its scene is deleted. If it
                                    // belongs to another scene, or nothing changed, it is left
                                    // alone.
                                    HistoricalHelper.Scene s = getSceneSSIDBelongsTo(ws.mSSID);

                                    // create
                                    if (s == null) {

                                        if (mWifiCheckedStatus[index]) {

                                            HistoricalHelper.Scene newScene = new HistoricalHelper.Scene();

                                            // The new scene goes into mScenes only when the insert
                                            // succeeds, so a later getNewSceneID call in this same
                                            // loop sees it.
                                            newScene.mId = getNewSceneID(mScenes);

                                            newScene.mPOIsString = "";

                                            newScene.mRule = "ssid";

                                            newScene.mSceneName = mForWhereName;

                                            // Stored without quotes, exactly as it appears in
                                            // mWifiArray, so later SSID lookups match.
                                            newScene.mSsid = new String(ws.mSSID);

                                            Log.i(TAG, "Adding Scene");

                                            newScene.dump();

                                            if (HistoricalHelper.insertScene(mHistorical, newScene)) {

                                                mScenes.put(newScene.mId, newScene);

                                                Log.i(TAG, "Add Scene Succeeded");

                                            } else {

                                                Log.i(TAG, "Add Scene Failed");
                                            }

                                        }
                                    } else if (s.mSceneName.equals(mForWhereName) && !mWifiCheckedStatus[index]) {
                                        // remove
                                        // we need to make sure we remove scene for this item
                                        // not other scene
                                        Log.i(TAG, "Removing Scene");

                                        s.dump();

                                        if (HistoricalHelper.deleteScene(mHistorical, s)) {

                                            // do not update mScenes
                                            // do query before use data
                                            Log.i(TAG, "Remove Scene Succeeded");

                                        } else {
                                            Log.i(TAG, "Remove Scene Failed");
                                        }
                                    }

                                    index++;
                                }
                            }finally {

                                // Runs even on the empty-list return, so Save always closes the
                                // screen.
                                finish();
                            }
                        }

                    });

                    mCancel = (TextView) findViewById(R.id.cancel);

                    if (mCancel != null) {

                        mCancel.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {

                                // Cancel discards the ticks, and no scene is written.
                                onBackPressed();
                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * must override this function getall
     */
    @Override
    protected void onGetAllScenes() {

        Log.i(TAG, "onGetAllScenes");

    	// Any ssid-rule scene whose SSID is not among the rows is added as a disabled row. This
    	// lets a network already saved to a scene be unticked even when it is neither configured
    	// nor in range.
    	Log.i(TAG, "add the selected ssid which is not scened mScenes size " + mScenes.size());
        for (Integer key : mScenes.keySet()) {
        	boolean isNeedAdd = true;
        	HistoricalHelper.Scene tempScene = mScenes.get(key);
        	if (tempScene != null) {
				Log.i(TAG, tempScene.mSsid);
				if (tempScene.mRule.equals("ssid")) {
    				for (WifiStatus wifis : mWifiArray) {
    					if (tempScene.mSsid.equals(wifis.mSSID)) {
    						isNeedAdd = false;
    						break;
    					}
    				}
    				if (isNeedAdd) {
    					WifiStatus ws = new WifiStatus();
    					ws.mSSID = new String(tempScene.mSsid);
    					ws.mStatus = getResources().getString(R.string.as_disabled);
    					mWifiArray.add(ws);
    				}
				}
        	}
		}
		if(mWifiArray.size() > 0){
			// The array is rebuilt only if the row count changed. Every slot is overwritten by the
			// loop below, so no stale or null flag survives.
			if((mWifiCheckedStatus == null)
			  || (mWifiArray.size() != mWifiCheckedStatus.length)){
				mWifiCheckedStatus = new Boolean[mWifiArray.size()];
			}

			// A row is ticked only when its SSID belongs to a scene named mForWhereName. Ticks the
			// user made before a refresh are replaced here.
			for(int j=0;j<mWifiArray.size();j++){
				HistoricalHelper.Scene s = getSceneSSIDBelongsTo(mWifiArray.get(j).mSSID);
				if(s != null && s.mSceneName.equals(mForWhereName)){
					mWifiCheckedStatus[j] = true;
				}else{
					mWifiCheckedStatus[j] = false;
				}
			}
		}
		Log.i(TAG, "mWifiArray size in onGetAllScenes " + mWifiArray.size());
        // refresh
        mAdapter.notifyDataSetChanged();

        mList.invalidate();

    }

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_refresh, menu);

        return true;
    }

    /**
     * Rebuilds mWifiArray from the configured networks and the latest scan results, and resets
     * every tick to false. If Wi-Fi was off, it is switched on only long enough to read both
     * lists. If it never comes on, both lists stay null and the list ends up empty.
     */
    private void wifiRefresh()
    {
        mWifiArray.clear();
        boolean recordWifiStatus = mWifiManager.isWifiEnabled();

		if (!mWifiManager.isWifiEnabled())
		{
			//enable wifi
			mWifiManager.setWifiEnabled(true);
			int nWaitingCount = 0;
			while (!mWifiManager.isWifiEnabled()){
				try {
					Thread.sleep(WAIT_TEN);
					// The wait gives up after the cap. The code then continues with isWifiEnabled
					// still false, so nothing is read.
					if (nWaitingCount++ > WAIT_TIMES_FOR_LOOP) {
						Log.e(TAG, "mWifiManager is not enabled!!");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

        List<WifiConfiguration> wifis = null;
        List<ScanResult> scanResults = null;

        if (mWifiManager.isWifiEnabled())
        {
            wifis = mWifiManager.getConfiguredNetworks();
            scanResults = mWifiManager.getScanResults();
        }

        // Restores the earlier state only when Wi-Fi had been off. It is never switched off if the
        // user had it on.
        if (!recordWifiStatus)
        {
             mWifiManager.setWifiEnabled(recordWifiStatus);
        }

        if (wifis != null)
        {
            try
            {
                for (WifiConfiguration wc : wifis)
                {
                    WifiStatus ws = new WifiStatus();
                    // Configured SSIDs usually come wrapped in double quotes. Removing them lets
                    // them match scan-result SSIDs and stored scene SSIDs.
                    ws.mSSID = wc.SSID.replace("\"", "");
                    switch (wc.status)
                    {
                        case WifiConfiguration.Status.CURRENT:
                            ws.mStatus = getResources().getString(R.string.as_connected);
                            break;

                        case WifiConfiguration.Status.DISABLED:
                            ws.mStatus = getResources().getString(R.string.as_disabled);
                            break;

                        case WifiConfiguration.Status.ENABLED:
                            ws.mStatus = getResources().getString(R.string.as_enabled);
                            break;

                        // For any other status code mStatus stays null.
                        default:
                            break;
                    }
                    mWifiArray.add(ws);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (scanResults != null) {
			try {
	            // A scan result is added only when no row has the same SSID, so an in-range saved
	            // network appears once with its configured status. For example, configured "Lab"
	            // plus scans "Lab" and "Guest" give two rows.
	            for (ScanResult si : scanResults) {
	            	boolean isNeedAdd = true;
					for (WifiStatus listed : mWifiArray) {
						if (listed.mSSID.equals(si.SSID)) {
							isNeedAdd = false;
							break;
						}
					}
					if (isNeedAdd) {
						WifiStatus ws = new WifiStatus();
						ws.mSSID = new String(si.SSID);
						ws.mStatus = getResources().getString(R.string.as_disabled);
						mWifiArray.add(ws);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // With no rows the previous flag array is left in place. Nothing reads it while getCount
        // is 0, and Save returns early.
        if (mWifiArray.size() > 0) {
            mWifiCheckedStatus = new Boolean[mWifiArray.size()];
            for(int j=0;j<mWifiArray.size();j++){
                mWifiCheckedStatus[j] = false;
            }
        }
    	Log.i(TAG, "mWifiArray size in wifiRefresh" + mWifiArray.size());
    }

    /**
     * Rows are looked up only by position into mWifiArray. getItem and getItemId return fixed
     * values.
     */
    private class SSIDListAdapter extends BaseAdapter {

        /**
         * Scene this adapter edits. Rows owned by any other scene are locked.
         */
        private String mSceneName = null;

        public SSIDListAdapter(String name) {
            mSceneName = name;
        }

        private View.OnClickListener mCheckListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Info info = (Info) v.getTag();

                CheckBox checkbox = (CheckBox) v;

                // Writes the new state straight into the shared flag array. Nothing is persisted
                // until Save.
                mWifiCheckedStatus[info.mId] = checkbox.isChecked();

            }
        };

        @Override
        public int getCount() {

        	Log.i(TAG, "wifi size " + mWifiArray.size());
            return mWifiArray.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Log.i(TAG, "getView at " + position);

            SSIDViewHolder holder = null;

            if (convertView == null) {

                // mContext comes from the base class.
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_select_from_ssid, parent, false);

                holder = new SSIDViewHolder();

                holder.mName = (TextView) convertView.findViewById(R.id.name);

                holder.mStatus = (TextView) convertView.findViewById(R.id.status);

                holder.mCheckbox = (CheckBox) convertView.findViewById(R.id.check);

                if (holder.mCheckbox != null) {

                    holder.mCheckbox.setOnClickListener(mCheckListener);
                }

                convertView.setTag(holder);

            } else {

                holder = (SSIDViewHolder) convertView.getTag();
            }

            if ((holder.mName != null) && (holder.mCheckbox != null)) {

                WifiStatus wifitemp = mWifiArray.get(position);
                if(wifitemp != null){
                    holder.mName.setText(wifitemp.mSSID);
                    holder.mStatus.setText(wifitemp.mStatus);
                }

                Info info = new Info();

                info.mId = position;

                holder.mCheckbox.setTag(info);

                // check whether this ssid already belongs to a scene

                HistoricalHelper.Scene s = getSceneSSIDBelongsTo(mWifiArray.get(position).mSSID);

                // An SSID held by another scene gets a disabled box and its flag forced to false,
                // which keeps each SSID in at most one scene. Save also skips such rows because
                // they already have a scene.
                if (s != null && !s.mSceneName.equals(mSceneName)) {

                    holder.mCheckbox.setEnabled(false);
                    mWifiCheckedStatus[position] = false;// one ssid can only belongs to one scene

                } else {

                    holder.mCheckbox.setEnabled(true);
                }

                if (mWifiCheckedStatus[position]) {

                    holder.mCheckbox.setChecked(true);

                } else {

                    holder.mCheckbox.setChecked(false);
                }

            } else {

                // If the row layout lacks the name or checkbox view, null is returned for this
                // row.
                convertView = null;
            }

            return convertView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                return false;

            case R.id.refresh:

                // wifiRefresh resets all ticks, so onGetAllScenes must follow to restore ticks
                // from the saved scenes and redraw the list.
                wifiRefresh();

                onGetAllScenes();

                return false;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Linear search over mScenes for a scene with rule "ssid" whose SSID equals the argument
     * exactly (case-sensitive). Returns null if none matches. With several matches, the first one
     * in the key set's iteration order is returned.
     */
    private HistoricalHelper.Scene getSceneSSIDBelongsTo(String ssid) {

        HistoricalHelper.Scene ret = null;

        Log.i(TAG, "getSceneSSIDBelongsTo mScenes size " + mScenes.size());

        for (Integer key : mScenes.keySet()) {

            HistoricalHelper.Scene tempScene = mScenes.get(key);

            if ((tempScene != null)
                    && (tempScene.mRule.equals("ssid"))
                    && (tempScene.mSsid.equals(ssid))) {

                ret = tempScene;

                break;
            }
        }

        return ret;
    }
}
