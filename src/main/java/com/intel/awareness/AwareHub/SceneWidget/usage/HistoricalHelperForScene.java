/*
 * Reads stored app usage and browser history records from the context service's Historical store
 * and turns them into lists of small value objects. Each public getter first checks with
 * isTableExist that a data set exists for its rule. It then calls queryByCondition, which looks up
 * the data set name and asks for the latest active records, optionally filtered by a scene value.
 * Each returned item carries a JSON object whose array field is parsed entry by entry into
 * BrowserHistory or AppUsage. CFException and JSONException failures are logged and yield an empty
 * or partial list rather than propagating.
 */
package com.intel.awareness.AwareHub.SceneWidget.usage;

import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;
import com.intel.context.service.RecordTuple;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class HistoricalHelperForScene {
    private static final String TAG = HistoricalHelperForScene.class.getSimpleName();
    /**
     * Rule identifiers passed to RecordTuple.setIdentifier; they select which stored table is
     * checked and queried.
     */
    public static final String APPUSAGERULE = "Historical.Usage";
    public static final String BROWSERHISTORYRULE = "Historical.BrowserHistory";

    /**
     * Keys read from each browser history entry; the entries sit in the JSON array stored as a
     * string under ARRAY_BROWSER_STRING.
     */
    public static final String URL_STRING = "url";
    public static final String TITLE_STRING = "title";
    public static final String LASTTIME_STRING = "lasttime";
    public static final String TOTALTIME_STRING = "totaltime";
    public static final String ARRAY_BROWSER_STRING = "value";

    /**
     * Keys read from each app usage entry inside the array stored under ARRAY_USAGE_STRING.
     */
    public static final String PACKAGENAME_STRING = "pm";
    public static final String USAGETIME_STRING = "time";
    public static final String USAGECOUNT_STRING = "count";
    public static final String ARRAY_USAGE_STRING = "usage";

    /**
     * Keys and the operator used to build the query JSON in queryByCondition.
     */
    public static final String DATASET_STRING = "dataSet";
    public static final String LATESTOF_STRING = "latestOf";
    public static final String WHERE_STRING = "where";
    public static final String ITEMIDENTIFIERS_STRING = "itemIdentifiers";
    public static final String VALUE_SCENE_STRING = "value_scene";
    public static final String VALUE_ACTIVE_STRING = "value_active";
    public static final String EQUAL_STRING = "=";

    /**
     * One browser history entry, filled straight from the entry's title, url, lasttime and
     * totaltime keys, with the two times read as ints.
     */
    static class BrowserHistory {
        String mUri;

        int mLastTime;

        int mTotalTime;

        String mTitle;
    }

    /**
     * One app usage entry, filled from the pm, time and count keys.
     */
    static class AppUsage {
        String mPackageName;

        int mUsageTime;

        int mUsageCount;
    }

    /**
     * Returns every browser history entry from the latest active records matching timeScene. It
     * returns an empty list when no table exists or the query fails. timeScene must be non-null;
     * an empty string drops the scene filter.
     */
    public static ArrayList<BrowserHistory> getBrowserHistoryForScene(Historical historical,
            String timeScene) {
        ArrayList<BrowserHistory> browserhistorylist = new ArrayList<BrowserHistory>();
        if (isTableExist(historical, BROWSERHISTORYRULE)) {
            ItemList ret = queryByCondition(historical, timeScene, BROWSERHISTORYRULE);
            if (ret != null) {
                // Items are processed independently: a JSONException in one item drops the rest of
                // that item's entries, but entries already added and later items are kept.
                for (int i = 0; i != ret.count(); ++i) {
                    Item it = ret.at(i);
                    Log.i(TAG, "the " + i + "th: " + it.getValue());
                    try {
                        // the origin Json string is not an array
                        JSONObject jsonObjectBrowser = new JSONObject(it.getValue());
                        // The record's value field holds the array as a JSON-encoded string, so it
                        // is read with getString and parsed a second time.
                        JSONArray browserjarray = new JSONArray(
                                jsonObjectBrowser.getString(ARRAY_BROWSER_STRING));

                        for (int j = 0; j < browserjarray.length(); j++) {
                            JSONObject tmpobj = (JSONObject) browserjarray.get(j);
                            BrowserHistory browserhistory = new BrowserHistory();
                            // A missing key or a non-integer time throws JSONException and ends
                            // this item's loop at that entry.
                            browserhistory.mTitle = tmpobj.getString(TITLE_STRING);
                            browserhistory.mUri = tmpobj.getString(URL_STRING);
                            browserhistory.mLastTime = tmpobj.getInt(LASTTIME_STRING);
                            browserhistory.mTotalTime = tmpobj.getInt(TOTALTIME_STRING);
                            browserhistorylist.add(browserhistory);
                            Log.i(TAG, tmpobj.toString() + " " + j);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage() + "");
                    }
                }
            }
        }
        return browserhistorylist;
    }

    /**
     * Same flow as getBrowserHistoryForScene, but parses the usage array into AppUsage entries;
     * the result concatenates the entries of every returned item in order.
     */
    public static ArrayList<AppUsage> getAppUsageForScene(Historical historical, String timeScene) {
        ArrayList<AppUsage> appusagelist = new ArrayList<AppUsage>();
        if (isTableExist(historical, APPUSAGERULE)) {
            appusagelist.clear();
            ItemList ret = queryByCondition(historical, timeScene, APPUSAGERULE);
            if (ret != null) {
                Log.e(TAG, "the count size is " + ret.count());
                for (int i = 0; i != ret.count(); ++i) {
                    Item it = ret.at(i);
                    Log.e(TAG, "the " + i + "th, is " + it.getValue());
                    try {
                        JSONObject jsonObjectUsage = new JSONObject(it.getValue());
                        JSONArray usagejarray = new JSONArray(
                                jsonObjectUsage.getString(ARRAY_USAGE_STRING));
                        for (int j = 0; j < usagejarray.length(); j++) {
                            JSONObject tmpobj = (JSONObject) usagejarray.get(j);
                            AppUsage appusage = new AppUsage();
                            appusage.mPackageName = tmpobj.getString(PACKAGENAME_STRING);
                            appusage.mUsageTime = tmpobj.getInt(USAGETIME_STRING);
                            appusage.mUsageCount = tmpobj.getInt(USAGECOUNT_STRING);

                            Log.i(TAG, "before add " + tmpobj.getString(PACKAGENAME_STRING));
                            appusagelist.add(appusage);
                        }
                        // Logs every entry collected so far, so entries from earlier items are
                        // logged again after each later item.
                        for (AppUsage usage : appusagelist) {
                            Log.i(TAG, usage.mPackageName);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage() + "");
                    }
                }
            }
        }
        return appusagelist;
    }

    /**
     * Runs the same query as getAppUsageForScene: timeSlot is compared against the value_scene
     * field, so a time slot must be stored there to match.
     */
    public static ArrayList<AppUsage> getAppUsageForTimeSlot(Historical historical, String timeSlot) {
        ArrayList<AppUsage> appusagelist = new ArrayList<AppUsage>();
        if (isTableExist(historical, APPUSAGERULE)) {
            ItemList ret = queryByCondition(historical, timeSlot, APPUSAGERULE);
            if (ret != null) {
                Log.e(TAG, "the count size is " + ret.count());
                for (int i = 0; i != ret.count(); ++i) {
                    Item it = ret.at(i);
                    Log.e(TAG, "the " + i + "th, is " + it.getValue());
                    try {
                        JSONObject jsonObjectUsage = new JSONObject(it.getValue());
                        JSONArray usagejarray = new JSONArray(
                                jsonObjectUsage.getString(ARRAY_USAGE_STRING));
                        for (int j = 0; j < usagejarray.length(); j++) {
                            JSONObject tmpobj = (JSONObject) usagejarray.get(j);
                            AppUsage appusage = new AppUsage();
                            appusage.mPackageName = tmpobj.getString(PACKAGENAME_STRING);
                            appusage.mUsageTime = tmpobj.getInt(USAGETIME_STRING);
                            appusage.mUsageCount = tmpobj.getInt(USAGECOUNT_STRING);
                            appusagelist.add(appusage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage() + "");
                    }
                }
            }
        }
        return appusagelist;
    }

    /**
     * Builds and runs a stored-data query for rule. With scene "work" the query is {dataSet: name,
     * where: {value_active: {=: true}, value_scene: {=: "work"}}, latestOf: {itemIdentifiers:
     * [value_scene]}}. With an empty scene only the active filter remains and latestOf is an empty
     * object. Returns null when the data set lookup, its parsing or the query fails.
     */
    private static ItemList queryByCondition(Historical historical, String conditionScene,
            String rule) {
        ItemList ret = null;
        String dataSet = null;
        RecordTuple tuple = new RecordTuple();
        tuple.setIdentifier(rule);
        String filter = "";
        String dataSetPackage;

        try {
            // The data set lookup answers with a JSON package whose dataSet array lists the
            // matching table names.
            dataSetPackage = historical.getDataSet(tuple, filter);
        } catch (CFException e) {
            e.printStackTrace();
            return ret;
        }
        // get the dataSet name
        JSONObject dataSetJson;
        try {
            dataSetJson = new JSONObject(dataSetPackage);
            JSONArray jarray = dataSetJson.getJSONArray(DATASET_STRING);
            // Only the first table name is used; when several exist the rest are ignored apart
            // from a log line.
            if (jarray.length() == 1) {
                dataSet = jarray.get(0).toString();
                Log.i(TAG, "################ mDataSet:" + dataSet);
            } else if (jarray.length() > 1) {
                dataSet = jarray.get(0).toString();
                Log.i(TAG, "More than one" + rule + "table in the database");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            return ret;
        }

        JSONObject queryJson = new JSONObject();
        try {
            queryJson.put(DATASET_STRING, dataSet);
            JSONObject jwhereValue = new JSONObject();
            JSONObject jactOperator = new JSONObject();
            jactOperator.put(EQUAL_STRING, true);
            jwhereValue.put(VALUE_ACTIVE_STRING, jactOperator);
            JSONObject jlast = new JSONObject();

            // conditionScene must not be null, since isEmpty is called on it directly.
            if (!conditionScene.isEmpty()) {
                JSONObject jsceneOperator = new JSONObject();
                jsceneOperator.put(EQUAL_STRING, conditionScene);
                jwhereValue.put(VALUE_SCENE_STRING, jsceneOperator);
                JSONArray jitema = new JSONArray();
                jitema.put(VALUE_SCENE_STRING);
                jlast.put(ITEMIDENTIFIERS_STRING, jitema);

            }

            queryJson.put(WHERE_STRING, jwhereValue);
            queryJson.put(LATESTOF_STRING, jlast);
            Log.i(TAG, "Start to get Stored Data........." + queryJson.toString());

            try {
                ret = historical.getStoredData(queryJson.toString());
            } catch (CFException e) {
                e.printStackTrace();
                Log.e(TAG, "" + e.message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
        }

        return ret;
    }

    /**
     * Returns true only when getDataSet answers with a non-empty string. A not-found error falls
     * through with dataSet still empty and so yields false; any other CFException returns false at
     * once.
     */
    private static boolean isTableExist(Historical historical, String rule) {
        RecordTuple tuple = new RecordTuple();
        tuple.setIdentifier(rule);
        String filter = "";
        String dataSet = "";
        boolean exists = false;
        try {
            dataSet = historical.getDataSet(tuple, filter);
            Log.i(TAG, "dataSet is " + dataSet);
        } catch (CFException e) {
            // a missing table is not an error, it just leaves dataSet empty
            if (e.getErrCode() != CFException.ErrorCode.CFERROR_NOT_FOUND) {
                e.printStackTrace();
                Log.e(TAG, "get list ERROR: " + e.message);
                return exists;
            }
        }
        if (!dataSet.isEmpty()) {
            exists = true;
        } else {
            Log.i(TAG, "There is no table");
        }
        return exists;
    }
}
