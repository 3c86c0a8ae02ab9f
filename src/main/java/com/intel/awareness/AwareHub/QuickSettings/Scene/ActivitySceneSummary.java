/*
 * Shows the Wi-Fi and POI settings of either the home or the office scene, picked by the
 * key_for_where intent extra, as two lists. When the base class finishes loading, onGetAllScenes
 * splits the home and office groups by rule into an SSID-scene cache and a parsed POI cache,
 * refreshes both adapters and stretches both list views to their full content height. The edit
 * buttons open a Wi-Fi selection activity or an external POI configuration activity; the second
 * one receives the current home and office POIs as JSON strings. The JSON that the POI activity
 * returns is stored as the POI list of that name's poi scene, which is created if none exists,
 * through HistoricalHelper and mirrored into mScenes.
 */
package com.intel.awareness.AwareHub.QuickSettings.Scene;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.awareness.AwareHub.QuickSettings.Position.POI;
import com.intel.awareness.AwareHub.QuickSettings.Scene.HistoricalHelper.Scene;
import com.intel.awareness.AwareHub.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySceneSummary extends ActivityGetAllBaseClass {

    /**
     * Same key strings as POI's FIELD_ constants, so arrays written by POI.toJsonObject parse back
     * in getArrayListfromJSONArray.
     */
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_NAME = "name";
    
    private Button mEditSSID;

    private Button mEditPOI;

    private ListView mSSIDListView;

    private ListView mPOIListView;

    private TextView mTitleSSID;

    private TextView mTitlePOI;
    
    /**
     * Scene name to its scenes with rule "ssid"; rebuilt from mGroupedScenes in onGetAllScenes and
     * read live by the SSID adapter.
     */
    private HashMap<String, ArrayList<HistoricalHelper.Scene>> mCachedGroupedSSIDScenes = new  HashMap<String, ArrayList<HistoricalHelper.Scene>>();

    /**
     * Scene name to every POI parsed from that name's "poi" scenes; also the source of the JSON
     * sent to the POI configuration activity.
     */
    private HashMap<String, ArrayList<POI>> mCachedGroupedPOIs = new HashMap<String, ArrayList<POI>>();

    private SceneListAdapter mSSIDAdapter;

    private SceneListAdapter mPOIAdapter;

    // 0: home, 1: office
    private int mForWhere = 0;

    private static final String TAG = "ActivitySceneSummary";

    /**
     * Scratch list refilled by each classifyScenes call; after onGetAllScenes it holds only the
     * office POI scenes, because office is the last name classified.
     */
    private ArrayList<Scene> mCachedPOIScene = new ArrayList<Scene>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_summary);

        ActionBar actionBar = getActionBar();
        
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Compared against Constants.OFFICE_ORDER and HOME_ORDER below; the adapters, the titles
        // and the codes passed on by the edit buttons all follow from this value, and getIntExtra
        // returns -1 when the extra is absent.
        mForWhere = getIntent().getIntExtra("key_for_where", -1);
        
        Log.i(TAG,"mForWhere = "+mForWhere);
        

        mEditSSID = (Button)findViewById(R.id.as_bt_edit_ssid);

        mTitleSSID = (TextView)findViewById(R.id.as_edit_ssid);

        mEditPOI = (Button)findViewById(R.id.as_bt_edit_poi);

        mTitlePOI = (TextView)findViewById(R.id.as_edit_poi);

        // When any of these three views is missing, no adapter or click listener is set up.
        if(mTitleSSID != null && mEditSSID != null && mEditPOI != null)
        {   
            // Adapter data type 8: Wi-Fi scenes, 9: POIs
            if(Constants.OFFICE_ORDER == mForWhere)
            {
                // Both adapters of one screen filter the caches by the same scene name and differ
                // only in data type.
                mSSIDAdapter = new SceneListAdapter(Constants.VALUE_TYPE_SSID, Constants.SCENE_OFFICE_NAME);
                mPOIAdapter = new SceneListAdapter(Constants.VALUE_TYPE_POI, Constants.SCENE_OFFICE_NAME);
                mTitleSSID.setText(R.string.as_edit_ssid_office);
                mTitlePOI.setText(R.string.as_edit_poi_office);
            }else if(mForWhere == Constants.HOME_ORDER)
            {
                mSSIDAdapter = new SceneListAdapter(Constants.VALUE_TYPE_SSID, Constants.SCENE_HOME_NAME);
                mPOIAdapter = new SceneListAdapter(Constants.VALUE_TYPE_POI, Constants.SCENE_HOME_NAME);
                mTitleSSID.setText(R.string.as_edit_ssid_office);
                mTitleSSID.setText(R.string.as_edit_ssid_home);
                mTitlePOI.setText(R.string.as_edit_poi_home);
            }
        
            mSSIDListView = (ListView)findViewById(R.id.as_scene_list);

            if(mSSIDListView != null)
            {
                mSSIDListView.setAdapter(mSSIDAdapter);
            }

            mPOIListView = (ListView)findViewById(R.id.as_scene_poi_list);

            if(mPOIListView != null)
            {
                mPOIListView.setAdapter(mPOIAdapter);
                // The edit listeners are attached only when the POI list view exists. They
                // translate the *_ORDER screen code into the Constants.VALUE_FOR_ code that the
                // launched activities receive.
                mEditSSID.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(Constants.OFFICE_ORDER == mForWhere)
                        {
                            startAddFromSSIDs(Constants.VALUE_FOR_OFFICE);
                        }else if(mForWhere == Constants.HOME_ORDER)
                        {
                            startAddFromSSIDs(Constants.VALUE_FOR_HOME);
                        }
                    }
                });
                mEditPOI.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(Constants.OFFICE_ORDER == mForWhere)
                        {
                            startAddFromPOIs(Constants.VALUE_FOR_OFFICE);
                        }else if(mForWhere == Constants.HOME_ORDER)
                        {
                            startAddFromPOIs(Constants.VALUE_FOR_HOME);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Log.i(TAG, "home pressed");
            // Treats the action bar up arrow as a back press, which under default back handling
            // finishes this activity.
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Child views of one inflated row, stored as the row's tag so that a recycled row skips the
     * findViewById lookups.
     */
    private static final class SceneViewHolder {
        private ImageView mThumb;

        private TextView mName;

        private TextView mAddress;
    }

    /**
     * Holds no data of its own: every call reads the current cache entry for mSceneName, so
     * rebuilding the caches and calling notifyDataSetChanged is enough to refresh it.
     */
    private class SceneListAdapter extends BaseAdapter{

        private String mSceneName;
        private int mDataType;
        public SceneListAdapter(int type, String name)
        {
            Log.i(TAG, "scene list name " + name);
            mSceneName = name;
            mDataType = type; 
        }

        @Override
        public int getCount() {
            // A name with no cache entry, as before the first load finishes, counts as zero rows.
            int i = 0;
            if(mDataType == Constants.VALUE_TYPE_SSID)
            {
                ArrayList<Scene> ssidScenes = mCachedGroupedSSIDScenes.get(mSceneName);
                if(ssidScenes != null)
                    i = ssidScenes.size();
            }else if(mDataType == Constants.VALUE_TYPE_POI)
            {
                ArrayList<POI> pois = mCachedGroupedPOIs.get(mSceneName);
                if(pois != null)
                    i = pois.size();
            }
           return i;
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

            Log.i(TAG, "getView at position " + position);
            SceneViewHolder holder;
            // convertView is null when the list has no row to recycle; updateListViewSize always
            // passes null, so each of its calls inflates a new row.
            if (convertView == null) {

                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_scene, parent, false);
                holder = new SceneViewHolder();

                holder.mThumb = (ImageView)convertView.findViewById(R.id.thumb);
                holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mAddress = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            
            } else {
                holder = (SceneViewHolder)convertView.getTag();
            }

            if(mDataType == Constants.VALUE_TYPE_SSID)
            {
                ArrayList<Scene> ssidScenes = mCachedGroupedSSIDScenes.get(mSceneName);
                Scene s = null;
                if(ssidScenes != null)
                {
                    // position lies within the count that getCount reported for the same cache
                    // entry.
                    s = ssidScenes.get(position);
                }
                if(holder.mThumb != null && holder.mName != null)
                {
                    if(s != null && s.mRule.equals("ssid"))
                    {
                        holder.mThumb.setBackgroundResource(R.drawable.ic_wifi);
                        holder.mName.setText(s.mSsid);
                    }
                }
            }
            if(mDataType == Constants.VALUE_TYPE_POI)
            {
                ArrayList<POI> poisList = mCachedGroupedPOIs.get(mSceneName);
                POI poi = null;
                if(poisList != null)
                {
                    poi = poisList.get(position);
                }
                if(holder.mThumb != null && holder.mName != null && holder.mAddress != null)
                {
                    holder.mThumb.setBackgroundResource(R.drawable.ic_poi);
                    // getName turns an unset name into an empty string, so an unnamed POI shows a
                    // blank name next to its radius.
                    if(poi != null && poi.getName() != null)
                    {
                        holder.mName.setText(poi.getName());
                        // The float radius is concatenated as it is, so 100 becomes "In 100.0
                        // meters range".
                        holder.mAddress.setText("In "+poi.getRadius()+" meters range");
                    }
                }
            }
          
            return convertView;
        }  
    }
    private void startAddFromSSIDs(int forWhere)
    {
        // Started without requesting a result, so onActivityResult only ever handles POI edits.
        Intent i = new Intent(mContext,ActivitySelectWifi.class);
        i.putExtra("key_for_where",forWhere);
        mContext.startActivity(i);
        Log.i(TAG, "from where " + forWhere);

    }

    private void startAddFromPOIs(int forWhere)
    {
        // The configuration activity lives in another package and is addressed by an explicit
        // package and class name.
        final String INTENT_POI_CONFIG = "com.intel.awareness.plugin.poi.PoiPluginConfigureActivity";
        final String INTENT_POI_PKG = "com.intel.awareness.plugin.poi";
        final String EXTRA_HOME_POIS = "key_home_pois";
        final String EXTRA_OFFICE_POIS = "key_office_pois";

        Intent i = new Intent();
        i.setComponent(new ComponentName(INTENT_POI_PKG, INTENT_POI_CONFIG));
        i.putExtra("key_for_where", forWhere);

        // Pass home pois to POI config activity
        ArrayList<POI> plist = mCachedGroupedPOIs.get("home");
        // Both home and office POIs are sent whichever scene is being edited. An extra is left out
        // when its cache entry is missing, as before the first load, or when serialising throws;
        // an empty list is sent as "[]".
        if (plist != null) {
            try {
                i.putExtra(EXTRA_HOME_POIS, getJSONStringfromArrayList(plist));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Pass office pois to POI config activity
        plist = mCachedGroupedPOIs.get("office");
        if (plist != null) {
            try {
                i.putExtra(EXTRA_OFFICE_POIS, getJSONStringfromArrayList(plist));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The VALUE_FOR_ code doubles as the request code, and onActivityResult switches on it to
        // learn which scene the returned POIs belong to.
        startActivityForResult(i, forWhere);
    }

    @Override
    protected void onGetAllScenes() {
        Log.d(TAG, "onGetAllScenes"); 
        // Caches are rebuilt from scratch, so scenes no longer in mGroupedScenes disappear. Only
        // the home and office names are classified, so scenes under any other name are never
        // listed.
        mCachedGroupedSSIDScenes.clear();
        mCachedGroupedPOIs.clear();
        
        classifyScenes("home");
        classifyScenes("office");
        // updateListViewSize asks the adapter for every row, so it runs only after both caches are
        // rebuilt.
        mSSIDAdapter.notifyDataSetChanged();
        updateListViewSize(mSSIDListView);
        mPOIAdapter.notifyDataSetChanged();
        updateListViewSize(mPOIListView);
        
    }

    /**
     * A name with no group still gets an empty entry in both caches, so getCount returns 0 and the
     * POI activity receives "[]" rather than no extra. Rules other than "ssid" and "poi" are
     * dropped.
     */
    private void classifyScenes(String sceneName)
    {
        if(mGroupedScenes != null)
        {
            ArrayList<HistoricalHelper.Scene> cachedSSIDScenes = new ArrayList<HistoricalHelper.Scene>();
            mCachedPOIScene.clear();
            ArrayList<HistoricalHelper.Scene> tempScenes = mGroupedScenes.get(sceneName);
            if(tempScenes != null)
            {
                Log.d(TAG, "get the" + sceneName + tempScenes.size() + " content" + tempScenes.toString());
                for(HistoricalHelper.Scene s : tempScenes)
                {
                    if(s.mRule.equals("ssid"))
                    {
                        cachedSSIDScenes.add(s);
                    }else if(s.mRule.equals("poi"))
                    {
                        mCachedPOIScene.add(s);
                    }
                }
            }
            mCachedGroupedSSIDScenes.put(sceneName, cachedSSIDScenes);
            Log.d(TAG, "get the SSID for " + sceneName + cachedSSIDScenes.size());
            ArrayList<POI> cachedPOIs = new ArrayList<POI>();

            // POIs from every poi scene of the name are joined in order: two scenes holding 2 and
            // 1 POIs give a cache of 3.
            for(Scene scene : mCachedPOIScene)
            {
                ArrayList<POI> pois = getArrayListfromJSONArray(scene.mPOIsString);
                cachedPOIs.addAll(pois);
            }
            mCachedGroupedPOIs.put(sceneName, cachedPOIs);
        }
    }

    public static ArrayList<POI> getArrayListfromJSONArray(String jsonstring)
    {
        ArrayList<POI> pois = new ArrayList<POI>();
        // Null or empty input gives an empty list rather than null, so callers can addAll without
        // a check.
        if(jsonstring != null && !jsonstring.isEmpty())
        {
            try {
                JSONArray jarray = new JSONArray(jsonstring); 
                for(int i = 0;i < jarray.length(); i++)
                {
                    // getDouble and getString throw JSONException when a key is missing or can't
                    // be converted. The catch sits outside the loop, so parsing stops at that
                    // element and keeps the earlier POIs: a valid, a nameless and a valid element
                    // yield one POI.
                    JSONObject jobj = jarray.getJSONObject(i);
                    double longitude = jobj.getDouble(FIELD_LONGITUDE);
                    double latitude = jobj.getDouble(FIELD_LATITUDE);
                    double radius = jobj.getDouble(FIELD_RADIUS);
                    String name = jobj.getString(FIELD_NAME);
                    POI poi = new POI();
                    poi.setLatitude(latitude);
                    poi.setLongitude(longitude);
                    // Radius is read as a double and narrowed to float to match POI's field.
                    poi.setRadius((float) radius);
                    poi.setName(name);
                    pois.add(poi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pois;
    }
    
    private String getJSONStringfromArrayList(ArrayList<POI> list) throws JSONException {
        JSONArray jarray = new JSONArray();
        for (POI poi : list) {
            jarray.put(poi.toJsonObject());
        }
        return jarray.toString();
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, 
            Intent data) {

        // resultCode is not checked: any result carrying the "iplugin-param-extra" string is
        // applied, and a result without it changes nothing.
        if(data != null)
        {
            String param = data.getStringExtra("iplugin-param-extra");
            if(param != null)
            {
                // Request code 4: home POIs, 5: office POIs
                switch(requestCode)
                {
                case Constants.VALUE_FOR_HOME:
                {
                    // The returned string replaces the whole POI list of the scene as it stands,
                    // with no parsing here. An existing poi scene for the name is updated in
                    // place; otherwise a new one is created under the smallest free id.
                    Scene poiSceneHome = getPOISceneBelongsTo("home");
                    if(poiSceneHome != null)
                    {
                        poiSceneHome.mPOIsString = param;
                        updateScene(poiSceneHome);
                    }else
                    {
                        poiSceneHome = new Scene();
                        poiSceneHome.mId = getNewSceneID(mScenes);
                        poiSceneHome.mPOIsString = param;
                        poiSceneHome.mRule = "poi";
                        poiSceneHome.mSceneName = "home"; 
                        poiSceneHome.mSsid = "";
                        insertScene(poiSceneHome);                       
                    }
                }
                break;
                case Constants.VALUE_FOR_OFFICE:
                {
                    Scene poiSceneOffice = getPOISceneBelongsTo("office");
                    if(poiSceneOffice != null) 
                    {
                        poiSceneOffice.mPOIsString = param;
                        updateScene(poiSceneOffice);
                    }else
                    {
                        poiSceneOffice = new Scene();
                        poiSceneOffice.mId = getNewSceneID(mScenes);
                        poiSceneOffice.mPOIsString = param;
                        poiSceneOffice.mRule = "poi";
                        poiSceneOffice.mSceneName = "office"; 
                        poiSceneOffice.mSsid = "";
                        insertScene(poiSceneOffice); 
                    }
                }
                break;
                }
            }
        }
    }
    
    /**
     * mScenes gains the scene only after the store accepts it, so a failed insert leaves its id
     * free and getNewSceneID offers the same id next time. mGroupedScenes and the caches are not
     * touched here.
     */
    private void insertScene(Scene scene){
        scene.dump();         
        if(HistoricalHelper.insertScene(mHistorical, scene))
        {
            mScenes.put(scene.mId, scene);
            Log.i(TAG, "insert Scene Succeeded");
        }else
        {
            Log.i(TAG, "Add Scene Failed");
        }
    }   
    
    private void updateScene(Scene scene){
        scene.dump();        
        // The scene came from mScenes, so on success the put rewrites the same key with the same
        // object.
        if(HistoricalHelper.updateScene(mHistorical, scene))
        {
            mScenes.put(scene.mId, scene);
            Log.i(TAG, "insert Scene Succeeded");
        }else
        {
            Log.i(TAG, "Add Scene Failed");
        }   
    }   
    
    private Scene getPOISceneBelongsTo(String sceneName)
    {
        Scene scene = null;
        Log.i(TAG, "getPOISceneBelongsTo " + sceneName + "from" + mScenes.size());
        // HashMap iteration order is unspecified, so when several poi scenes share a name, which
        // one is returned is not fixed.
        for (Integer key : mScenes.keySet()) {
            Scene tempScene = null;
            tempScene = mScenes.get(key);
            if(tempScene != null && tempScene.mRule.equals("poi") && tempScene.mSceneName.equals(sceneName))
            {
                scene = tempScene;
                break;
            }
        }
        return scene;
    }
    
    // Sizes the list view to the total height of its items so it can sit inside a scrolling layout.
    private void updateListViewSize(ListView listView){
        ListAdapter listAdapter = listView.getAdapter(); 
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int totalHeight = 0;
        if(listAdapter != null)
        {
            // Each row comes from getView with a null convertView and is measured with both specs
            // 0, which is MeasureSpec.UNSPECIFIED, so it reports its natural height.
            for (int position = 0; position < listAdapter.getCount(); position++) {
                View listItem = listAdapter.getView(position, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight(); 
            }
            // Adds dividers between rows only: three 48px rows with a 1px divider give 146, and an
            // empty list gives 0.
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }
}
