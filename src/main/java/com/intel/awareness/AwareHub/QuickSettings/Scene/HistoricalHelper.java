/*
 * Keeps scene rules in a Historical context-service data store and reads them back. Each operation
 * first resolves the store's data set id from SCENE_IDENTIFIER through getDataSet. Writes go
 * through insertSceneTable, which calls createSceneTable when sceneTableExist reports the table
 * missing. Insert, update and delete all store a full scene record as a JSON item and differ only
 * in the active flag, which delete sets to false. getAllScenes then queries for active items and
 * turns each into a Scene. Service and JSON errors are logged and reported as false, null or an
 * empty list rather than thrown.
 */
package com.intel.awareness.AwareHub.QuickSettings.Scene;

import android.util.Log;

import com.intel.awareness.AwareHub.QuickSettings.Position.POI;
import com.intel.context.service.CFException;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;
import com.intel.context.service.RecordTuple;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoricalHelper {
    public static final String POI_IDENTIFIER = "Historical.POI";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_GROUP = "group";
    public static final String KEY_GROUPNAME = "groupname";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_REPEATTIMES = "repeattimes";
    public static final String KEY_TOTALTIME = "totaltime";
    public static final String KEY_LASTTIME = "lasttime";

    public static final String POI_GROUP_IDENTIFIER = "Historical.POIGroup";

    /**
     * Identifier of the scene data store; it is the DataStoreTuple type when the store is created
     * and the RecordTuple identifier when its data set is looked up.
     */
    public static final String SCENE_IDENTIFIER = "Historical.Scene.Rule";
    public static final String KEY_SCENE = "scene";
    public static final String KEY_RULE = "rule";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_POIS = "pois";
    public static final String KEY_ACTIVE = "active";
    /**
     * These names appear only in the getAllScenes query: value_active in its where clause and
     * value_id as the latestOf item identifier. The stored record itself uses the keys active and
     * id.
     */
    public static final String KEY_VALUE_ACTIVE = "value_active";
    public static final String VALUE_VALUE_ID = "value_id";

    public static final String VALUE_RULE_OR = "or";
    public static final String VALUE_RULE_AND = "and";
    public static final String VALUE_RULE_SSID = "ssid";
    public static final String VALUE_RULE_POI = "poi";

    private static final String TAG = "HistoricalHelper";

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated elsewhere.
     */
    private HistoricalHelper() {
        Log.i(TAG, "HistoricalHelper");
    }

    /**
     * Type names written into the scene schema; only VALUE_INTEGER, VALUE_STRING and VALUE_BOOLEAN
     * appear there.
     */
    public static final String VALUE_STRING = "string";
    public static final String VALUE_INTEGER = "integer";
    public static final String VALUE_NUMBER = "number";
    public static final String VALUE_BOOLEAN = "boolean";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_ACCURACY = "accuracy";
    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_LATESTOF = "latestOf";

    // Historical attributes
    public static final String KEY_DATASET = "dataSet";
    public static final String KEY_ITEM_IDENTIFIER = "itemIdentifiers";
    public static final String KEY_WHERE = "where";
    public static final String KEY_PROPERTIES = "properties";
    public static final String KEY_REQUIRED = "required";
    public static final String KEY_EQUAL = "=";

    public static final String KEY_MAX_AGE = "max_age";
    public static final String KEY_MAX_ITEM_COUNT = "max_item_count";
    /**
     * Written under max_age in the options that getSceneTableOption builds for table creation.
     */
    private static final int SCENE_TABLE_MAX_AGE = 100;



    /**
     * Asks the service for data sets matching the identifier with an empty query. It reports true
     * only when the reply parses as JSON and its dataSet array holds at least one entry. A null
     * service, a CFException, an empty reply or a JSON error all give false, so callers cannot
     * tell a missing table from a failed lookup.
     */
    private static boolean tableExists(Historical service , String id) {
        boolean ret = false;
        RecordTuple tup = new RecordTuple();
        String query;
        tup.setIdentifier(id);
        query = "";
        String dataSet = "";

        if (service == null) return ret;

        try {
            dataSet = service.getDataSet(tup , query);
        } catch (CFException e) {
            Log.e(TAG , "getDataSet failed " + e.getMessage());
            return ret;
        }

        if (!dataSet.isEmpty()) {
            try {
                JSONObject json = new JSONObject(dataSet);
                JSONArray jarray = json.getJSONArray(KEY_DATASET);
                if (jarray.length() >= 1) {
                    ret = true;
                }
            } catch (JSONException e) {
                Log.e(TAG , "parsing result of getDataSet failed " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Does the same lookup as tableExists but returns the first dataSet entry as a string, the id
     * that storeData and a stored-data query need. For a reply {"dataSet":["ds1","ds2"]} it
     * returns "ds1". Every failure path returns null, which is how callers detect that the table
     * is absent.
     */
    private static String getDataSetFromIdentifier(Historical service , String id) {
        String ret = null;
        RecordTuple tup = new RecordTuple();
        String query;
        tup.setIdentifier(id);
        query = "";
        String dataSet = "";
        if (service == null) return ret;
        try {
            dataSet = service.getDataSet(tup , query);
        } catch (CFException e) {
            Log.e(TAG , "getDataSet failed " + e.getMessage());
            return ret;
        }
        if (!dataSet.isEmpty()) {
            try {
                JSONObject json = new JSONObject(dataSet);
                JSONArray jarray = json.getJSONArray(KEY_DATASET);
                if (jarray.length() >= 1) {
                    // Only the first entry is used; further data sets with the same identifier are
                    // ignored.
                    ret = jarray.get(0).toString();
                }
            } catch (JSONException e) {
                Log.e(TAG , "parsing result of getDataSet failed " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Public wrapper over tableExists for the scene identifier; a null service gives false.
     */
    public static boolean sceneTableExist(Historical historical) {
        if (historical == null) return false;
        return tableExists(historical , SCENE_IDENTIFIER);
    }

    /**
     * Builds the value schema for scene items: an object whose properties are id (integer), scene,
     * rule, ssid and pois (strings) and active (boolean), each marked required. These names match
     * the keys insertSceneTable writes, so a change on one side needs the same change on the
     * other. Returns null if building the JSON fails, which makes createSceneTable skip creation.
     */
    private static String getJsonStringToCreateSceneTable() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "object");

            JSONObject sceneProperties = new JSONObject();

            JSONObject propertyId = new JSONObject();
            propertyId.put("description", "id of scene");
            propertyId.put("type", VALUE_INTEGER);
            propertyId.put(KEY_REQUIRED, true);
            sceneProperties.put(KEY_ID, propertyId);

            JSONObject propertyScene = new JSONObject();
            propertyScene.put("description", "name of scene");
            propertyScene.put("type", VALUE_STRING);
            propertyScene.put(KEY_REQUIRED, true);
            sceneProperties.put(KEY_SCENE, propertyScene);

            JSONObject propertyRule = new JSONObject();
            propertyRule.put("description", "rule");
            propertyRule.put("type", VALUE_STRING);
            propertyRule.put(KEY_REQUIRED, true);
            sceneProperties.put(KEY_RULE, propertyRule);

            JSONObject propertyssid = new JSONObject();
            propertyssid.put("description", "ssid");
            propertyssid.put("type", VALUE_STRING);
            propertyssid.put(KEY_REQUIRED, true);
            sceneProperties.put(KEY_SSID, propertyssid);

            JSONObject propertypoiid = new JSONObject();
            propertypoiid.put("description", "pois");
            propertypoiid.put("type", VALUE_STRING);
            propertypoiid.put(KEY_REQUIRED, true);
            sceneProperties.put(KEY_POIS, propertypoiid);

            JSONObject propertyActive = new JSONObject();
            propertyActive.put("description", "activate");
            propertyActive.put("type", VALUE_BOOLEAN);
            propertyActive.put(KEY_REQUIRED, true);
            sceneProperties.put(KEY_ACTIVE, propertyActive);

            json.put(KEY_PROPERTIES, sceneProperties);
        } catch (JSONException e) {
            Log.e(TAG , "getJsonStringToCreateSceneTable failed " + e.getMessage());
            return null;
        }
        Log.d(TAG, json.toString());
        return json.toString();
    }

    /**
     * Returns {"max_age":100} as text, or null on a JSON error, in which case the table is created
     * with no options set.
     */
    private static String getSceneTableOption() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_MAX_AGE, SCENE_TABLE_MAX_AGE);
        } catch (JSONException e) {
            Log.e(TAG , "getSceneTableOption failed " + e.getMessage());
            return null;
        }

        return json.toString();
    }

    /**
     * Creates the scene data store with the schema and options above. Returns true only when
     * createDataStore hands back a non-empty id. A missing schema, a null service, an empty or
     * null id and a CFException all give false without throwing.
     */
    public static boolean createSceneTable(Historical historical) {
        boolean ret = false;
        DataStoreTuple tup = new DataStoreTuple();
        tup.setType(SCENE_IDENTIFIER);
        String option = getSceneTableOption();
        if (option != null) {
            tup.setOptions(option);
        }
        String schema = getJsonStringToCreateSceneTable();
        if (schema != null) {
            tup.setValueSchema(schema);

            if (historical != null) {
                try {
                    String retid = historical.createDataStore(tup);
                    if (retid == null || retid.isEmpty()) {
                        Log.e(TAG, "create scene table failed ");
                    } else {
                        Log.i(TAG , "create scene table succeeded " + retid);
                        ret = true;
                    }
                } catch (CFException e) {
                    Log.e(TAG, "create scene table failed " + e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Copies id, scene, rule, ssid and pois from one stored item into scene. A missing key or a
     * wrong type raises JSONException and yields false, but fields assigned before the failure
     * stay set on the passed scene. The stored active flag is not read.
     */
    private static boolean fillSceneWithJsonString(Scene scene , String jsonValues) {
        boolean ret = false;
        if (scene != null && jsonValues != null) {
            try {
                JSONObject json = new JSONObject(jsonValues);
                scene.mId = json.getInt(KEY_ID);
                scene.mSceneName = json.getString(KEY_SCENE);
                scene.mRule = json.getString(KEY_RULE);
                scene.mSsid = json.getString(KEY_SSID);
                scene.mPOIsString = json.getString(KEY_POIS);
                ret = true;
            } catch (JSONException e) {
                Log.e(TAG , "fillSceneWithJsonString failed " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Writes one scene record: makes sure the table exists, resolves its data set id, serialises
     * the fields into a JSON item and stores it. The result of createSceneTable is not checked
     * here; if creation failed, the following data set lookup returns null and this method returns
     * false.
     */
    private static boolean insertSceneTable(Historical historical , int id , String sceneName , String rule , String ssid , String pois
            , boolean active) {
        String dataSet;
        if (historical == null) return false;
        boolean ret = false;

        if (!sceneTableExist(historical)) {
            Log.i(TAG , "Scene Table Not There, Create Scene Table");
            createSceneTable(historical);
        }

        dataSet = getDataSetFromIdentifier(historical , SCENE_IDENTIFIER);
        if (dataSet == null) {
            Log.e(TAG , "dataSet seems does not exist!");
            return false;
        }

        Item item = new Item();
        JSONObject scenejson = new JSONObject();
        try {

            // org.json drops a key whose value is null, and getAllScenes skips an item without
            // pois, so a null pois is stored as the empty string that SSID scenes use.
            scenejson.put(KEY_ID, id);
            scenejson.put(KEY_SCENE, sceneName);
            scenejson.put(KEY_RULE, rule);
            scenejson.put(KEY_SSID, ssid);
            scenejson.put(KEY_POIS, pois == null ? "" : pois);
            scenejson.put(KEY_ACTIVE, active);
        } catch (JSONException e) {
            Log.e(TAG , "insertSceneTable failed " + e.getMessage());
            return false;
        }
        // The item carries only the JSON value; which data set it goes into comes from the dataSet
        // argument to storeData.
        item.setValue(scenejson.toString());
        try {
            ret = historical.storeData(dataSet , item);
        } catch (CFException e) {
            Log.e(TAG , "insertSceneTable failed " + e.getMessage());
        }
        return ret;
    }

    /**
     * Requires a non-null scene whose name, rule and ssid are non-null. If any is null, or the
     * service is null, it returns false without touching the store. pois may be null and is then
     * stored as an empty string.
     */
    public static boolean insertScene(Historical historical , Scene scene) {
        if (scene.mSceneName == null || scene.mRule == null || scene.mSsid == null) return false;
        if (historical == null) return false;
        return insertSceneTable(historical, scene.mId , scene.mSceneName, scene.mRule, scene.mSsid, scene.mPOIsString, true);
    }

    /**
     * Makes the same call as insertScene, storing a complete active record under scene.mId. No
     * existing item is addressed; getAllScenes' query asks for the latest item per value_id.
     */
    public static boolean updateScene(Historical historical , Scene scene) {
        if (scene.mSceneName == null || scene.mRule == null || scene.mSsid == null) return false;
        if (historical == null) return false;
        return insertSceneTable(historical, scene.mId , scene.mSceneName, scene.mRule, scene.mSsid, scene.mPOIsString, true);
    }

    /**
     * Hides a scene from getAllScenes by storing the same record with active set to false, which
     * the value_active = true filter in that query does not match.
     */
    public static boolean deleteScene(Historical historical, Scene scene) {
        if (scene.mSceneName == null || scene.mRule == null || scene.mSsid == null) return false;
        if (historical == null) return false;
        return insertSceneTable(historical, scene.mId , scene.mSceneName, scene.mRule, scene.mSsid, scene.mPOIsString, false);
    }

    /**
     * Returns the active scenes as new Scene objects. The list is never null and is empty on a
     * null service, a missing table, a query build error, a CFException or a null item list. For a
     * data set id ds1 the query text is
     * {"dataSet":"ds1","where":{"value_active":{"=":true}},"latestOf":{"itemIdentifiers":["value_id"]}},
     * though org.json may order the keys differently.
     */
    public static ArrayList<Scene> getAllScenes(Historical historical) {
        ArrayList<Scene> ret = new ArrayList<Scene>();

        if (historical == null) return ret;

        String dataSet = getDataSetFromIdentifier(historical , SCENE_IDENTIFIER);
        if (dataSet == null) {
            Log.e(TAG, "dataSet seems does not exist!");
            return ret;
        }

        String query;
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_DATASET , dataSet);

            JSONObject whereClause = new JSONObject();
            JSONObject valueCondition = new JSONObject();
            valueCondition.put(KEY_EQUAL , true);
            whereClause.put(KEY_VALUE_ACTIVE, valueCondition);
            json.put(KEY_WHERE , whereClause);

            JSONObject latestOf = new JSONObject();
            JSONArray ids = new JSONArray();
            ids.put(VALUE_VALUE_ID);
            latestOf.put(KEY_ITEM_IDENTIFIER , ids);
            json.put(KEY_LATESTOF , latestOf);

            query = json.toString();

            Log.d(TAG, "Start to getStoredData..........." + query);
        } catch (JSONException e) {
            Log.e(TAG, "getAllScenes failed " + e.getMessage());
            return ret;
        }

        ItemList itemList;
        try {
            itemList = historical.getStoredData(query);
        } catch (CFException e) {
            Log.e(TAG , "getAllScenes failed " + e.getMessage());
            return ret;
        }

        if (itemList != null) {
            Log.i(TAG , "Got " + itemList.count() + " scenes");
            // Walks the items by index up to count(); each Scene gets only the five fields that
            // fillSceneWithJsonString copies.
            for (int i = 0;i != itemList.count();++i) {
                Item item = itemList.at(i);
                Scene scene = new Scene();
                // Unparseable items are dropped silently, leaving only a log line from
                // fillSceneWithJsonString.
                if (fillSceneWithJsonString(scene, item.getValue())) {
                    ret.add(scene);
                }
            }
        } else {
            Log.e(TAG , "Got no scenes!");
        }

        return ret;
    }

    /**
     * Holds one scene record. Its fields are public and written directly by
     * fillSceneWithJsonString. mPOIsString holds the pois text exactly as stored, which is empty
     * for scenes saved without pois.
     */
    public static class Scene {
        public int mId;
        public String mSceneName;
        public String mRule;
        public String mSsid;
        public String mPOIsString;
        public ArrayList<POI> mPOIList;

        // create a scene
        public Scene(int id , String scene , String rule, String ssid, String pois) {
            mId = id;
            // new String throws NullPointerException for a null scene or rule, so this constructor
            // needs both non-null. ssid and pois may be null and are kept as given.
            mSceneName = new String(scene);
            mRule = new String(rule);
            mSsid = ssid;
            mPOIsString = pois;
        }

        /**
         * Empty scene for fillSceneWithJsonString to populate; id starts at 0 and the string
         * fields at null.
         */
        public Scene() {

        }

        /**
         * Logs the five stored fields at info level under this helper's tag, one line each.
         */
        public void dump() {
            Log.i(TAG, "Id " + mId);
            Log.i(TAG, "Name " + mSceneName);
            Log.i(TAG, "Rule " + mRule);
            Log.i(TAG, "SSID " + mSsid);
            Log.i(TAG, "POIs " + mPOIsString);
        }

        /**
         * Copies the five stored fields through the full constructor, so it throws
         * NullPointerException when the name or rule is null.
         */
        public Scene duplicate() {
            return new Scene(mId , mSceneName , mRule , mSsid , mPOIsString);
        }
    }
}
