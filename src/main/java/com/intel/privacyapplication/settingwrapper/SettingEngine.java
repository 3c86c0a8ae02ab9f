/*
 * Stores and reads each service's setting values as a JSON string in a Historical data store, one
 * table per identifier and version, named "Historical.Parameters_Setting.<identifier>.<version>".
 * A table is looked up with getDataSet. When it is missing, it is created with a JSON schema built
 * from the service's SettingParamForm list and seeded with a value. Reads query only the newest
 * item, sorted by createdTime_gmtTime descending with a count limit of 1. The Context constructor
 * obtains the Historical interface on a background AsyncTask, so mHistorical stays null until that
 * task finishes, and lookups in that window report no table.
 */
package com.intel.privacyapplication.settingwrapper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;
import com.intel.context.service.RecordTuple;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.DumpContextProvider.ServiceInfo;
import com.intel.privacyapplication.DumpContextProvider.SettingParamForm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingEngine {

  private static final String TAG = "AWARE_PRIVACY";
  /**
   * Example: identifier "pkg.x" and version "1" give the table name
   * "Historical.Parameters_Setting.pkg.x.1".
   */
  private static final String TABLE_PREFIX = "Historical.Parameters_Setting.";
  /**
   * Passed as the options of every table created, limiting it to 1000 stored items.
   */
  private static final String TABLE_OPTION = "{\"max_item_count\":1000}";

  private static final String SCHEMA_TYPE = "type";
  private static final Object SCHEMA_OBJECT = "object";
  private static final String SCHEMA_REQUIRED = "required";
  private static final String SCHEMA_DESCRIPTION = "description";
  private static final String SCHEMA_PROPERTIES = "properties";
  private static final Object SCHEMA_DESC = "desc";
  private static final String SCHEMA_CREATEDTIME = "createdTime_gmtTime";
  private static final String SCHEMA_DATASET = "dataSet";
  private static final String SCHEMA_SORT = "sort";
  private static final String SCHEMA_LIMIT = "limit";
  private static final String SCHEMA_COUNT = "count";

  /**
   * Fallback query text, used only if building the same query as a JSONObject throws.
   */
  private static final String QUERY_NEWEST_PREFIX =
      "{\"limit\":{\"count\":1},\"sort\":{\"createdTime_gmtTime\":\"desc\"},\"dataSet\":";

  private Accessor mAccessor;
  private Historical mHistorical;
  private Context mContext;
  private PreferenceContextReader mContextReader;

  /**
   * Uses the given Historical at once. No Accessor is created and mContext stays null.
   */
  public SettingEngine(Historical historical) {

    mContextReader = PreferenceContextReader.getInstance();
    mHistorical = historical;
  }

  public SettingEngine(Context context) {

    mContextReader = PreferenceContextReader.getInstance();
    mContext = context;

    // Runs asynchronously, so a call made right after construction can still see a null
    // mHistorical.
    new SetupCACInterfaces().execute();

  }

  /**
   * this function is used to store the parameters into the db
   * identifier is the package name version is the service version value
   * is the json format of the setting values of the serivce
   * 
   * @param identifier
   * @param value
   * @param version
   * @return
   */
  public boolean storeParams(String identifier, String value, String version) {
    // Writes only into an existing table; unlike getParams, it never creates one. It returns false
    // for null arguments, a missing table or a failed store.
    boolean ret = false;
    if ((identifier != null) && (version != null)) {
      String dataSet = getTableDataSet(identifier, version);
      if (dataSet == null)
        Log.e(TAG, "find required table error : " + identifier + version);
      else {
        ret = storeParams(dataSet, value);
      }
    } else
      Log.e(TAG, "store Params parameters error");
    return ret;
  }

  /**
   * @param dataSet
   * @param value
   * @return true if store successful
   */
  private boolean storeParams(String dataSet, String value) {
    // The initial true is always replaced: by storeData's result, or by false on an exception or
    // an empty dataSet.
    boolean ret = true;
    if ((dataSet != null) && !dataSet.isEmpty()) {
      try {

        Item it = new Item();
        it.setValue(value);
        // Each call adds a new item rather than replacing one. The reader takes the newest item,
        // so the latest store wins.
        ret = mHistorical.storeData(dataSet, it);

      } catch (CFException e) {
        Log.d(TAG, "storeData failed");
        e.printStackTrace();
        ret = false;
      }

    } else {
      Log.e(TAG, "store params error, null dataSet");
      ret = false;
    }

    return ret;

  }

  /**
   * get the setting parameters for the package
   * 
   * @param identifier
   * @param version
   * @return
   */
  public String getParams(String identifier, String version) {

    if ((identifier == null) || (version == null)) {
      Log.e(TAG, "store Params parameters error");

    }

    String value = null;
    // An existing table yields its newest value. Otherwise the table is created for this service
    // and seeded with default values.
    String dataSet = getTableDataSet(identifier, version);
    if ((dataSet != null) && (!dataSet.isEmpty())) {
      value = getParams(dataSet);
    } else {
      // The identifier must be a key in PreferenceContextReader's service map; otherwise null is
      // returned and nothing is created.
      ServiceInfo si = mContextReader.getServices().get(identifier);
      if (si == null) {
        Log.e(TAG, "identifier is not exsited");
      } else {
        dataSet = this.createTable(identifier, si.getParams(), version);
        if ((dataSet != null) && !dataSet.isEmpty()) {
          List<SettingParamForm> params = si.getParams();
          if (params == null) {
            Log.e(TAG, "setting params is null");
          } else {
            value = getDefaultValue(si.getParams());
            // The store result is ignored, so the defaults are returned even if they could not be
            // saved.
            storeParams(dataSet, value);
          }
        } else {
          Log.e(TAG, "crate table failed.");
        }

      }

    }
    return value;

  }

  /**
   * Builds one JSON object mapping each parameter name to its initial value. For example, "a" with
   * 3 and "b" with "x" give {"a":3,"b":"x"}. It returns null for a null or empty list, or when put
   * throws.
   */
  private String getDefaultValue(List<SettingParamForm> params) {

    String value = null;
    JSONObject jvalue = new JSONObject();
    if ((params == null) || (params.size() == 0)) {
      Log.e(TAG, "param list is null or size is zero");
    } else {
      try {
        for (int i = 0; i < params.size(); i++) {
          SettingParamForm spf = params.get(i);
          // JSONObject.put replaces the value of an existing key, so a later parameter with a
          // duplicate name overrides an earlier one.
          jvalue.put(spf.getName(), spf.getInitialValue());

        }
      } catch (JSONException e) {
        Log.d(TAG, "package schema failed");
        e.printStackTrace();
        return value;
      }
      value = jvalue.toString();
    }

    return value;
  }

  /**
   * get the setting parameters of the table use
   * 
   * @param dataSet
   * @return
   */
  private String getParams(String dataSet) {

    String value = null;
    if ((dataSet != null) && (!dataSet.isEmpty())) {

      String option = getNewestQueryOption(dataSet);
      try {

        ItemList il = mHistorical.getStoredData(option);
        Log.d(TAG, "ret = " + il);

        // Any result other than exactly one item leaves the value null. The limit of 1 means more
        // than one should not occur.
        if ((il == null) || il.isEmpty()) {
          Log.e(TAG, "query null data");
        } else if (il.count() > 1) {
          Log.e(TAG, "there are more than one records");
        } else {
          Item it = il.at(0);
          value = it.getValue();

        }

      } catch (CFException e) {
        // A query failure also leaves the returned value null.
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "invalid parameters");
    }

    return value;

  }

  /**
   * For dataSet "d1", this yields
   * {"dataSet":"d1","sort":{"createdTime_gmtTime":"desc"},"limit":{"count":1}}, though the key
   * order depends on JSONObject.
   */
  private String getNewestQueryOption(String dataSet) {
    JSONObject jQueryOption = new JSONObject();
    try {
      jQueryOption.put(SCHEMA_DATASET, dataSet);
      JSONObject jsort = new JSONObject();
      jsort.put(SCHEMA_CREATEDTIME, SCHEMA_DESC);
      jQueryOption.put(SCHEMA_SORT, jsort);
      JSONObject jlimit = new JSONObject();
      jlimit.put(SCHEMA_COUNT, 1);
      jQueryOption.put(SCHEMA_LIMIT, jlimit);

      Log.d(TAG, "getStoredData option:" + jQueryOption.toString());

    } catch (JSONException e) {
      e.printStackTrace();
      // The dataSet is placed between quotes as is, with no JSON escaping.
      return QUERY_NEWEST_PREFIX + "\"" + dataSet + "\"" + "}";

    }

    return jQueryOption.toString();

  }

  /**
   * create data tbale in the db
   * 
   * @param identifier
   *          : pkg name
   * @param params :
   *          setting parames
   * @param version
   *          :service version
   * @return dataSet
   */
  private String createTable(String identifier, List<SettingParamForm> params,
                             String version) {

    Log.d(TAG, "createTable");

    String dataSet = null;
    String tableName = getTableName(identifier, version);
    // The schema is built before the null check. It is null when params is null or empty, and that
    // null is then set on the tuple.
    String valueSchema = getValueSchema(params);
    if (mHistorical == null) {
      // not connected yet, or the setup failed: no table can be made
      return dataSet;
    }
    try {
      DataStoreTuple dtu = new DataStoreTuple();
      dtu.setType(tableName);
      dtu.setOptions(TABLE_OPTION);
      dtu.setValueSchema(valueSchema);
      // Returns the data set id from the store, or null if creation throws CFException.
      dataSet = mHistorical.createDataStore(dtu);
    } catch (CFException e) {
      e.printStackTrace();
    }
    return dataSet;
  }

  /**
   * Finds the data set id of the table for this identifier and version. It returns null when
   * Historical is unavailable, the lookup throws, the response is empty or unparsable, or more
   * than one table matches. It returns "" when the "dataSet" array is empty. Callers therefore
   * test for both null and empty. Example: the response {"dataSet":["abc"]} gives "abc".
   */
  private String getTableDataSet(String identifier, String version) {

    String tableName = getTableName(identifier, version);
    RecordTuple tup = new RecordTuple();
    tup.setIdentifier(tableName);
    String filter = "";
    String ret = "";
    String dataSet = "";
    JSONArray jarray;
    try {
      if (mHistorical == null) {
        Log.e(TAG, "historical is null....");
        return null;
      }
      ret = mHistorical.getDataSet(tup, filter);

    } catch (CFException e) {
      CFException.ErrorCode et = e.getErrCode();
      // Every CFException returns null, whether or not it is NOT_FOUND. Callers then treat the
      // table as absent and may create it.
      if (et != CFException.ErrorCode.CFERROR_NOT_FOUND) {
        Log.e(TAG, "datasets not fund for the give filter");
      }
      return null;
    }

    if ((ret == null) || ret.isEmpty()) {
      Log.e(TAG, "dataSetCast is null || empty");
      return null;
    }

    try {
      jarray = new JSONObject(ret).getJSONArray(SCHEMA_DATASET);
      if (jarray.length() == 1) {
        dataSet = jarray.get(0).toString();
      } else if (jarray.length() > 1) {
        Log.e(TAG, "More than one " + tableName + "table in the database");
        dataSet = null;
      }

    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, "Can't get parse " + tableName + " table's dataSet");
      dataSet = null;

    }

    return dataSet;

  }

  /**
   * Mirrors the lookup in getTableDataSet. A NOT_FOUND error leaves dataSet as "". Any other error
   * returns false. The result is true exactly when dataSet ends up empty.
   */
  private boolean isTableExist(String identifier, String version) {

    boolean ret = false;
    String tableName = getTableName(identifier, version);
    RecordTuple tup = new RecordTuple();
    tup.setIdentifier(tableName);
    String filter = "";
    String dataSet = "";
    try {
      dataSet = mHistorical.getDataSet(tup, filter);

    } catch (CFException e) {
      CFException.ErrorCode et = e.getErrCode();
      if (et == CFException.ErrorCode.CFERROR_NOT_FOUND) {
        Log.e(TAG, "DataSet not found");
      } else {
        Log.e(TAG, "get DataSet failed");
        return ret;

      }

    }

    if (dataSet.isEmpty()) {
      ret = true;
    }

    return ret;

  }

  /**
   * Builds a JSON schema for the table's values. For a parameter named "vol" with data type
   * "integer" and title "Volume", the result is
   * {"type":"object","properties":{"vol":{"type":"integer","required":true,"description":"Volume"}}}.
   * It returns null for a null or empty list, or when put throws.
   */
  private String getValueSchema(List<SettingParamForm> params) {
    String value = null;
    if ((params == null) || (params.size() == 0)) {
      Log.e(TAG, "param list is null or size is zero");
    } else {
      JSONObject jobjschema = new JSONObject();

      try {

        jobjschema.put(SCHEMA_TYPE, SCHEMA_OBJECT);
        JSONObject jproperties = new JSONObject();
        for (int i = 0; i < params.size(); i++) {
          SettingParamForm spf = params.get(i);
          JSONObject jparam = new JSONObject();
          jparam.put(SCHEMA_TYPE, spf.getDataType());
          jparam.put(SCHEMA_REQUIRED, true);
          jparam.put(SCHEMA_DESCRIPTION, spf.getTitle());
          jproperties.put(spf.getName(), jparam);
          // This puts the same jproperties object on every pass, so the final schema equals
          // putting it once after the loop.
          jobjschema.put(SCHEMA_PROPERTIES, jproperties);
        }

      } catch (JSONException e) {
        Log.d(TAG, "package schema failed");
        e.printStackTrace();
        return value;
      }
      value = jobjschema.toString();
    }

    return value;
  }

  private String getTableName(String identifier, String version) {
    return TABLE_PREFIX + identifier + "." + version;

  }

  /**
   * Seeds a table with data only if it has no non-empty value yet. An existing value is kept and
   * counts as success. A missing table is created first, with a schema from params. A null params
   * value after creating the table returns false, and the table is left empty.
   */
  public boolean storeInitialValue(String data, String identifier,
                                   String version, List<SettingParamForm> params) {
    boolean ret = false;
    if ((identifier == null) || (version == null)) {
      Log.e(TAG, "store Params parameters error");
    }

    String dataSet;
    dataSet = getTableDataSet(identifier, version);
    if ((dataSet != null) && (!dataSet.isEmpty())) {
      String iniValue = getParams(dataSet);
      if ((iniValue != null) && !iniValue.isEmpty()) {
        // no need to modify initial value
        ret = true;
      } else {
        Log.d(TAG, "store initial value");
        ret = storeParams(dataSet, data);
      }
    } else {
      dataSet = createTable(identifier, params, version);
      if ((dataSet != null) && !dataSet.isEmpty()) {
        if (params == null) {
          Log.e(TAG, "setting params is null");
        } else {

          ret = storeParams(dataSet, data);
        }

      } else {
        Log.e(TAG, "crate table failed.");
      }

    }

    return ret;

  }

  /**
   * Creates the Accessor and fetches the Historical interface on a background thread. Each field
   * is reused if it is already set. A CFException leaves mHistorical null, so later lookups report
   * no table.
   */
  private class SetupCACInterfaces extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      try {
        if (mAccessor == null) {
          mAccessor = new Accessor(mContext);
        }

        if (mHistorical == null) {
          mHistorical = mAccessor.getHistoricalInterface();
        }

      } catch (CFException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {

      Log.d(TAG, "have get CAC interface");
    }

  }

}
