/*
 * Base activity that, each time it starts, reads every stored scene through a Historical interface
 * on a background thread and hands the result to its subclass. The Accessor is created lazily on
 * the first load, reused on later loads and disconnected in onDestroy. onPostExecute rebuilds
 * mScenes (scene id to scene) and mGroupedScenes (scene name to its scenes) on the UI thread and
 * then calls onGetAllScenes, so subclasses see both maps filled when that callback runs.
 * mHistorical is set during the load and is used afterwards for writes.
 */
package com.intel.awareness.AwareHub.QuickSettings.Scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.intel.awareness.AwareHub.QuickSettings.Position.POI;
import com.intel.awareness.AwareHub.QuickSettings.Scene.HistoricalHelper.Scene;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays") public abstract class ActivityGetAllBaseClass extends Activity
{    
    private static final String TAG = "ActivityGetAllBaseClass";

    /**
     * Set in onCreate, which Android runs before onStart, so the background task has it when it
     * builds the Accessor.
     */
    protected Context mContext;

    protected HashMap<String, ArrayList<HistoricalHelper.Scene>> mGroupedScenes = new  HashMap<String, ArrayList<HistoricalHelper.Scene>>();

    protected HashMap<Integer, Scene> mScenes = new  HashMap<Integer, Scene>();

    protected HashMap<Integer, POI> mHomePOIs = new  HashMap<Integer, POI>();

    protected HashMap<Integer, POI> mOfficePOIs = new  HashMap<Integer, POI>();

    /**
     * Created on the worker thread during the first load and kept until onDestroy; stays null if
     * construction throws CFException.
     */
    protected Accessor mAccessor = null;

    protected Historical mHistorical = null;
    
 

    /**
     * Runs on the UI thread with the scenes loaded in the background; both maps are cleared first
     * so a repeated load does not duplicate entries.
     */
    private void getAllScenes(ArrayList<Scene> scenes){ 

        mScenes.clear();
        mGroupedScenes.clear();
        
        for(Scene s : scenes){
            Log.i(TAG, "Add scene " + s.mId);
            // Ids are map keys, so a later scene with a repeated id replaces the earlier one here
            // while both stay in their name's group. For example ids 0 home, 1 office, 2 home give
            // groups home [0, 2] and office [1].
            mScenes.put(s.mId, s);
            if(!mGroupedScenes.containsKey(s.mSceneName)){
                ArrayList<Scene> value = new ArrayList<Scene>();
                value.add(s);
                mGroupedScenes.put(s.mSceneName, value);
            }else
            {
                ArrayList<Scene> value = mGroupedScenes.get(s.mSceneName);
                if(value != null)
                    value.add(s);
            }
        }
    }
    
    protected void dumpScenes()
    {
        for (Integer key : mScenes.keySet()) 
        {
            Scene scene = mScenes.get(key);
            if(scene != null)
                scene.dump();
        }
    }
    
    private void validateAndCleanUp()
    {
        ArrayList<Scene> toDelete = new ArrayList<Scene>();
        
        for(Scene s:toDelete){
            Log.i(TAG, "Deleting invalid scene");
            s.dump();
            if(HistoricalHelper.deleteScene(mHistorical, s))
            {
                Log.i(TAG, "Delete Scene Succeeded");
            }else
            {
                Log.i(TAG, "Delete Scene Failed");
            }
            ArrayList<Scene> agscenes = mGroupedScenes.get(s.mSceneName);
            if(agscenes != null){
                agscenes.remove(s);
            }
            mScenes.remove(s.mId);
        }
    }
    
    // Returns the smallest id not yet used as a key in the map.
    protected int getNewSceneID(HashMap<Integer,Scene> scenes){
        
        // Rescans every key for each candidate starting at 0: keys {0, 1, 3} reject 0 and 1 and
        // return 2, an empty map returns 0, and negative keys never block a candidate.
        int i = 0;
        while(true)
        {
            boolean found = false;
            for (Integer key : scenes.keySet()) 
            {
                if (i == key) 
                {
                    found = true;
                    break;
                }
            }
            if(!found){
                return i;
            }
            i++;
        }
    }

    /**
     * doInBackground reads the scenes off the UI thread; onPostExecute then fills the shared maps
     * on the UI thread, where the subclasses read and change them.
     */
    private class GetAllScenes extends AsyncTask<Void, Void, ArrayList<Scene>>{

        @Override
        protected ArrayList<Scene> doInBackground(Void... params) {
            // Stays null when the Accessor, the Historical interface or the read fails;
            // onPostExecute then leaves the maps from the previous load in place.
            ArrayList<Scene> scenes = null;

            try {
                if(mAccessor == null){
                    Log.i(TAG, "new accessor");
                    mAccessor = new Accessor(mContext);
                }else
                {
                    Log.i(TAG, "no need to new accessor");
                }
            } catch (CFException e) {
                e.printStackTrace();
            }

            if(mAccessor != null){
                try {
                    // Fetched again on every load and assigned from this worker thread; the
                    // subclass later uses it on the UI thread for inserts and updates.
                    mHistorical = mAccessor.getHistoricalInterface();
                    if(mHistorical != null)
                    {
                        scenes = HistoricalHelper.getAllScenes(mHistorical);
                    }
                } catch (CFException e) {
                    e.printStackTrace();
                }
            }

            return scenes;
        }
        @Override
        protected void onPostExecute(ArrayList<Scene> result) {
            if(result != null)
            {
                getAllScenes(result);
                validateAndCleanUp();
                dumpScenes();
            }
            // Called even when loading failed, so the subclass refreshes from whatever the maps
            // still hold.
            onGetAllScenes();
        }
    }
    
    protected abstract void onGetAllScenes();

    private void startToRetrieveAllScenes()
    {
        GetAllScenes task = new GetAllScenes();
        task.execute();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // onStart runs each time the activity becomes visible again, so each return to it starts a
        // fresh load.
        startToRetrieveAllScenes();
        Log.i(TAG, "onStart finished");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // mAccessor is cleared only if disconnect returns normally; a thrown exception is printed
        // and swallowed so teardown continues.
        if(mAccessor != null)
        {
            try{
                mAccessor.disconnect();
                mAccessor = null;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        Log.i(TAG, "onDestroy finished");
    }
}
