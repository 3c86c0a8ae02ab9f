/*
 * Keeps an SQLite store of plugins, situations (each with an optional trigger plus state
 * conditions and actions), situation history, situation categories and keys, and mirrors them in
 * in-memory maps keyed by database row id. getInstance builds one shared instance; its constructor
 * opens the database through DBHelper and init() fills every map, after which lookups read the
 * maps rather than the database. The mutators write the database first and change the matching map
 * only after the write reports rows affected, then usually send a broadcast intent so clients can
 * re-read. An object whose mDBId is -1 is treated as new and inserted, while any other id selects
 * an update of an existing row. The getters return the live maps, so callers share this state
 * directly.
 */
package com.intel.awareness.AwareHub.Service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Singleton facade over the awarehub database; all reads after construction come from the cached
 * maps, so any write that bypasses this class leaves the maps stale until the next process start
 * rebuilds them in init().
 */
@SuppressLint({"UseSparseArrays", "SimpleDateFormat"})
public final class DescriptorManager {

    // Log tag used for every message this class writes.
    private final static String TAG = "DescriptorManager";
    // Created lazily by getInstance and kept for the life of the process; the Context given on the
    // first call is the one used for the database and for broadcasts.
    private static DescriptorManager sInstance = null;
    // Cached plugins keyed by their row id in the plugins table; validInstance checks plugin ids
    // against this map, so a situation can only reference plugins loaded or added here.
    private HashMap<Integer, PluginDescriptor> mPluginDescriptors = new HashMap<Integer, PluginDescriptor>();
    // Cached situations keyed by row id, each holding its trigger, state and action instance
    // descriptors; it is replaced entry by entry on add, update and delete.
    private HashMap<Integer, SituationDescriptor> mSituationDescriptors = new HashMap<Integer, SituationDescriptor>();
    // Cached history rows keyed by row id; its size is what addSituationHistory compares with
    // MAX_SITUATION_HISTORY, and its lowest key marks the oldest entry.
    private HashMap<Integer, SituationHistory> mSituationHistory = new HashMap<Integer, SituationHistory>();
    // Cached categories keyed by row id; a situation's mType must be -1 or one of these keys
    // before it can be added or updated.
    private HashMap<Integer, SituationCategory> mSituationCategories = new HashMap<Integer, SituationCategory>();
    // Cached keys keyed by row id; validKey scans the values of this map.
    private HashMap<Integer, AwareHubKey> mKeys = new HashMap<Integer, AwareHubKey>();
    // Used only to check that history timestamps parse as "yyyy-MM-dd HH:mm:ss"; the stored text
    // is written unchanged.
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Opened in the constructor; every query, insert, update and delete goes through the readable
    // or writable database it returns.
    private DBHelper mDBHelper;
    // Needed only to send broadcasts; it is assigned after init() has run, which works because the
    // loading code sends none.
    private Context mContext;
    /**
     * Maximum number of exactly same situations allowed. Hopefully we limit
     * automatically created situation number and avoid blowing up.
     */
    private final static int MAX_EXACT_SAME_SITUATION = 1;
    // parameterCheckSetSD trims the name and rejects it when longer than this, so a 31-character
    // name fails while 30 characters pass.
    private final static int MAX_SITUATION_NAME_LENGTH = 30;
    // Once the history map holds 200 entries, addSituationHistory deletes the lowest id before
    // inserting, so the table stays at or below 200 rows.
    private final static int MAX_SITUATION_HISTORY = 200; // situation history
                                                          // entrys are not a
                                                          // lot.
    private final static int DATABASE_VERSION = 8;
    // Any change to DATABASE_VERSION makes onUpgrade drop and recreate every table, which erases
    // all stored plugins, situations, history, categories and keys.
    private final static String DATABASE_NAME = "awarehub.db";
    // Plugin table and its column names; the package name, apk path, class name, type, version and
    // hidden columns are declared not null, so an insert that leaves them null fails and returns
    // -1.
    public static final String TABLE_PLUGINS = "plugins";
    public static final String PLUGINS_ID = "_id";
    public static final String PLUGINS_NAME = "plugin_name";
    public static final String PLUGINS_PACKAGE_NAME = "package_name";
    public static final String PLUGINS_APK_PATH = "apk_path";
    public static final String PLUGINS_CLASS_NAME = "class_name";
    public static final String PLUGINS_CONFIGURE_ACTIVITY = "configurator_activity";
    public static final String PLUGINS_TYPE = "plugin_type";
    public static final String PLUGINS_MIMETYPE = "mime_type";
    public static final String PLUGINS_VERSION = "version";
    public static final String PLUGINS_HIDDEN = "hidden";

    // Situation table; its _id is the situation id that the trigger, state, action and history
    // tables store in their situation_id columns.
    public static final String TABLE_SITUATIONS = "situations";
    public static final String SITUATION_ID = "_id";
    public static final String SITUATION_NAME = "name";
    public static final String SITUATION_TYPE = "type";
    public static final String SITUATION_TEMPLATE = "template";
    public static final String SITUATION_UNIQUE_NUMBER = "unique_number";
    // Stored as 1 for on and 0 for off; enableSituation and disableSituation rewrite it.
    public static final String SITUATION_ON = "state"; // On or off currently
    public static final String SITUATION_REVERT_ACTION = "revert";
    public static final String SITUATION_EXPIRED = "expired";
    public static final String SITUATION_DESCRIPTION = "description";

    // Trigger, state and action tables use the same column names, which lets one cursor reader and
    // one ContentValues filler serve all three.
    public static final String TABLE_TRIGGER_CONDITIONS = "trigger_conditions";
    public static final String TRIGGER_CONDITIONS_ID = "_id";
    public static final String TRIGGER_CONDITIONS_SITUATION_ID = "situation_id";
    public static final String TRIGGER_CONDITIONS_PLUGIN_ID = "plugin_id";
    public static final String TRIGGER_CONDITIONS_NAME = "name";
    public static final String TRIGGER_CONDITIONS_PARAMETER = "parameter";
    public static final String TRIGGER_CONDITIONS_TYPE = "type";
    public static final String TRIGGER_CONDITIONS_DESCRIPTION = "description";

    public static final String TABLE_STATE_CONDITIONS = "state_conditions";
    public static final String STATE_CONDITIONS_ID = "_id";
    public static final String STATE_CONDITIONS_SITUATION_ID = "situation_id";
    public static final String STATE_CONDITIONS_PLUGIN_ID = "plugin_id";
    public static final String STATE_CONDITIONS_NAME = "name";
    public static final String STATE_CONDITIONS_PARAMETER = "parameter";
    public static final String STATE_CONDITIONS_TYPE = "type";
    public static final String STATE_CONDITIONS_DESCRIPTION = "description";

    public static final String TABLE_ACTIONS = "actions";
    public static final String ACTIONS_ID = "_id";
    public static final String ACTIONS_SITUATION_ID = "situation_id";
    public static final String ACTIONS_PLUGIN_ID = "plugin_id";
    public static final String ACTIONS_NAME = "name";
    public static final String ACTIONS_PARAMETER = "parameter";
    public static final String ACTIONS_TYPE = "type";
    public static final String ACTIONS_DESCRIPTION = "description";

    // History rows link to a situation only by situation_id; there is no foreign key, so
    // deleteSituation removes them itself through deleteSituationHistoryOfSituation.
    public static final String TABLE_SITUATION_HISTORY = "situation_history";
    public static final String HISTORY_ID = "_id";
    public static final String HISTORY_SITUATION_ID = "situation_id";
    // Both times are plain text; addSituationHistory parses non-null values with mFormatter before
    // inserting them.
    public static final String HISTORY_ON_TIME = "history_on_time"; // "yyyy-MM-dd HH:mm:ss"
    public static final String HISTORY_OFF_TIME = "history_off_time"; // "yyyy-MM-dd HH:mm:ss"

    // Category table; hidden and mutable are expected to be 0 or 1, which parameterValidSetSC
    // enforces before writing.
    public static final String TABLE_SITUATION_CATEGORY = "situation_category";
    public static final String SITUATION_CATEGORY_ID = "_id";
    public static final String SITUATION_CATEGORY_NAME = "category_name";
    public static final String SITUATION_CATEGORY_HIDDEN = "hidden";
    public static final String SITUATION_CATEGORY_MUTABLE = "mutable";

    // Table holding key strings; validKey accepts a string only when it equals one of these.
    public static final String TABLE_KEY = "key";
    public static final String KEY_ID = "_id";
    public static final String KEY_KEY = "key";

    // SQLiteOpenHelper subclass that creates the schema on first open and rebuilds it when the
    // stored version differs from DATABASE_VERSION.
    public class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // Passing DATABASE_VERSION here is what makes the framework call onUpgrade whenever
            // the version on disk differs from it.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Links between tables are plain integer columns with no foreign keys or cascades, so
            // the code in this class must delete child rows itself.
            db.execSQL("create table " + TABLE_SITUATIONS + " ("
                    + SITUATION_ID + " integer primary key autoincrement,"
                    + SITUATION_NAME + " text,"
                    + SITUATION_TYPE + " integer,"
                    + SITUATION_TEMPLATE + " integer,"
                    + SITUATION_UNIQUE_NUMBER + " text,"
                    + SITUATION_ON + " integer,"
                    + SITUATION_REVERT_ACTION + " integer,"
                    + SITUATION_EXPIRED + " integer,"
                    + SITUATION_DESCRIPTION + " text"
                    + ");");

            db.execSQL("create table " + TABLE_PLUGINS + " ("
                    + PLUGINS_ID + " integer primary key autoincrement,"
                    + PLUGINS_NAME + " text,"
                    + PLUGINS_PACKAGE_NAME + " text not null,"
                    + PLUGINS_APK_PATH + " text not null,"
                    + PLUGINS_CLASS_NAME + " text not null,"
                    + PLUGINS_CONFIGURE_ACTIVITY + " text,"
                    + PLUGINS_TYPE + " integer not null,"
                    + PLUGINS_MIMETYPE + " text,"
                    + PLUGINS_VERSION + " integer not null,"
                    + PLUGINS_HIDDEN + " integer not null"
                    + ");");

            db.execSQL("create table " + TABLE_TRIGGER_CONDITIONS + " ("
                    + TRIGGER_CONDITIONS_ID + " integer primary key autoincrement,"
                    + TRIGGER_CONDITIONS_SITUATION_ID + " integer not null,"
                    + TRIGGER_CONDITIONS_PLUGIN_ID + " integer not null,"
                    + TRIGGER_CONDITIONS_NAME + " text,"
                    + TRIGGER_CONDITIONS_PARAMETER + " text,"
                    + TRIGGER_CONDITIONS_TYPE + " integer not null,"
                    + TRIGGER_CONDITIONS_DESCRIPTION + " text"
                    + ");");

            db.execSQL("create table " + TABLE_STATE_CONDITIONS + " ("
                    + STATE_CONDITIONS_ID + " integer primary key autoincrement,"
                    + STATE_CONDITIONS_SITUATION_ID + " integer not null,"
                    + STATE_CONDITIONS_PLUGIN_ID + " integer not null,"
                    + STATE_CONDITIONS_NAME + " text,"
                    + STATE_CONDITIONS_PARAMETER + " text,"
                    + STATE_CONDITIONS_TYPE + " integer not null,"
                    + STATE_CONDITIONS_DESCRIPTION + " text"
                    + ");");

            db.execSQL("create table " + TABLE_ACTIONS + " ("
                    + ACTIONS_ID + " integer primary key autoincrement,"
                    + ACTIONS_SITUATION_ID + " integer not null,"
                    + ACTIONS_PLUGIN_ID + " integer not null,"
                    + ACTIONS_NAME + " text,"
                    + ACTIONS_PARAMETER + " text,"
                    + ACTIONS_TYPE + " integer not null,"
                    + ACTIONS_DESCRIPTION + " text"
                    + ");");

            db.execSQL("create table " + TABLE_SITUATION_HISTORY + " ("
                    + HISTORY_ID + " integer primary key autoincrement,"
                    + HISTORY_SITUATION_ID + " integer not null,"
                    + HISTORY_ON_TIME + " text,"
                    + HISTORY_OFF_TIME + " text"
                    + ");");

            db.execSQL("create table " + TABLE_SITUATION_CATEGORY + " ("
                    + SITUATION_CATEGORY_ID + " integer primary key autoincrement,"
                    + SITUATION_CATEGORY_NAME + " text not null,"
                    + SITUATION_CATEGORY_HIDDEN + " integer not null,"
                    + SITUATION_CATEGORY_MUTABLE + " integer not null"
                    + ");");

            // The key table has no insert path in this class; its rows are only read by
            // readAwareHubKeys.
            db.execSQL("create table " + TABLE_KEY + " ("
                    + KEY_ID + " integer primary key autoincrement,"
                    + KEY_KEY + " text not null"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                Log.w(TAG, "Destroying all old data.");
                // DROP TABLE IF EXISTS lets this run even if some tables were never created.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLUGINS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITUATIONS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIGGER_CONDITIONS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATE_CONDITIONS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIONS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITUATION_HISTORY);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITUATION_CATEGORY);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEY);
                onCreate(db);
            }
        }

    }

    // Public so other components can announce a situation change; the intent names only an action,
    // so any receiver registered for it gets it.
    public void broadcastSituationChanged() {
        Intent intent = new Intent("com.intel.aware.awarehub.action.SITUATION_CHANGED");
        mContext.sendBroadcast(intent);
    }

    // Sent after a plugin is added, updated or deleted.
    private void broadcastPluginChanged() {
        Intent intent = new Intent("com.intel.aware.awarehub.action.PLUGIN_CHANGED");
        mContext.sendBroadcast(intent);
    }

    // Sent after history rows change; deleteSituationHistory can suppress it while
    // deleteSituationHistoryOfSituation sends one at the end for the whole batch.
    private void broadcastHistoryChanged() {
        Intent intent = new Intent("com.intel.aware.awarehub.action.HISTORY_CHANGED");
        mContext.sendBroadcast(intent);
    }

    // Sent after a category is added, updated or deleted, with the action string exactly as the
    // receivers must register it.
    private void broadcastSituationCategoryChanged() {
        Intent intent = new Intent("com.intel.aware.awarehub.action.SITUATION_CATEGPRU_CHANGED");
        mContext.sendBroadcast(intent);
    }

    /**
     * Loads all data from the database. Use {@link #getInstance(Context)} to
     * obtain the shared instance.
     */
    private DescriptorManager(Context context) {
        // Creating the helper does not open the file; the first getReadableDatabase call inside
        // init() does, running onCreate or onUpgrade as needed.
        mDBHelper = new DBHelper(context);
        // Loads all five maps from the database before the instance is returned from getInstance.
        init();
        mContext = context;
    }

    // Creates the instance on the first call and returns the same one afterwards, ignoring the
    // context passed to later calls.
    public static DescriptorManager getInstance(Context context) {
        // The null check is not synchronized, so concurrent first calls from different threads are
        // not coordinated here.
        if (sInstance == null) {
            sInstance = new DescriptorManager(context);
        }
        return sInstance;
    }

    // Plugins load before situations, although the situation reader does not check plugin ids;
    // each reader logs how many rows it put into its map.
    private void init() {
        int number = readPluginDescriptors();
        Log.i(TAG, " Read " + number + " Plugin descriptors from database");
        number = readSituationDescriptorsFromDB();
        Log.i(TAG, " Read " + number + " Valid situation descriptors from database");
        number = readSituationHistory();
        Log.i(TAG, " Read " + number + " Situation History items from database");
        number = readSituationCategories();
        Log.i(TAG, " Read " + number + " Situation Categories from database");
        number = readAwareHubKeys();
        Log.i(TAG, " Read " + number + " Keys from database");
    }

    // Every table reader follows the same pattern: query all rows and columns, skip when the
    // cursor is null or empty, walk it with moveToFirst and do/while, close it, and return the
    // number of rows cached.
    private int readPluginDescriptors() {
        Cursor c = mDBHelper.getReadableDatabase().query(TABLE_PLUGINS, null, null, null, null, null,
                null);
        int count = 0;

        // Checking getCount first matters because the do/while body runs once before moveToNext is
        // tested, which would read an empty cursor.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                PluginDescriptor p = createPDFromCursor(c);
                // A duplicate id would replace the earlier entry, but _id is the primary key so
                // each row maps to its own entry.
                mPluginDescriptors.put(p.mDBId, p);
                count++;
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return count;
    }

    // Loads categories into mSituationCategories using the same read-all pattern as the plugin
    // reader.
    private int readSituationCategories() {
        Cursor c = mDBHelper.getReadableDatabase().query(TABLE_SITUATION_CATEGORY, null, null,
                null, null, null, null);
        int count = 0;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                SituationCategory sc = createSCFromCursor(c);
                mSituationCategories.put(sc.mDBId, sc);
                count++;
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return count;
    }

    // Loads history rows; on a full table this yields up to 200 entries, matching
    // MAX_SITUATION_HISTORY.
    private int readSituationHistory() {
        Cursor c = mDBHelper.getReadableDatabase().query(TABLE_SITUATION_HISTORY, null, null, null,
                null, null, null);
        int count = 0;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                SituationHistory sh = createSHFromCursor(c);
                mSituationHistory.put(sh.mDBId, sh);
                count++;
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return count;
    }

    // Loads key rows into mKeys; validKey depends on this having run at startup.
    private int readAwareHubKeys() {
        Cursor c = mDBHelper.getReadableDatabase()
                .query(TABLE_KEY, null, null, null, null, null, null);
        int count = 0;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                AwareHubKey key = createKeyFromCursor(c);
                mKeys.put(key.mDBId, key);
                count++;
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
        return count;
    }

    // Builds a history object from the current cursor row, keeping both times as the stored
    // strings.
    private SituationHistory createSHFromCursor(Cursor c) {
        int id = c.getInt(c.getColumnIndex(HISTORY_ID));
        int situationId = c.getInt(c.getColumnIndex(HISTORY_SITUATION_ID));
        String onTime = c.getString(c.getColumnIndex(HISTORY_ON_TIME));
        String offTime = c.getString(c.getColumnIndex(HISTORY_OFF_TIME));
        return new SituationHistory(id, situationId, onTime, offTime);
    }

    // Columns are looked up by name, so the cursor's column order does not matter; the row's _id
    // becomes the descriptor's database id.
    private PluginDescriptor createPDFromCursor(Cursor c) {
        int id = c.getInt(c.getColumnIndex(PLUGINS_ID));
        String pName = c.getString(c.getColumnIndex(PLUGINS_NAME));
        String pPkgName = c.getString(c.getColumnIndex(PLUGINS_PACKAGE_NAME));
        String pApkPath = c.getString(c.getColumnIndex(PLUGINS_APK_PATH));
        String pClassName = c.getString(c.getColumnIndex(PLUGINS_CLASS_NAME));
        String pCActivity = c.getString(c.getColumnIndex(PLUGINS_CONFIGURE_ACTIVITY));
        int pType = c.getInt(c.getColumnIndex(PLUGINS_TYPE));
        String pMimeType = c.getString(c.getColumnIndex(PLUGINS_MIMETYPE));
        int version = c.getInt(c.getColumnIndex(PLUGINS_VERSION));
        int hidden = c.getInt(c.getColumnIndex(PLUGINS_HIDDEN));

        return new PluginDescriptor(id, pName, pPkgName, pApkPath, pClassName,
                pCActivity, pType, pMimeType, version, hidden);
    }

    private SituationCategory createSCFromCursor(Cursor c) {
        int id = c.getInt(c.getColumnIndex(SITUATION_CATEGORY_ID));
        String name = c.getString(c.getColumnIndex(SITUATION_CATEGORY_NAME));
        int hidden = c.getInt(c.getColumnIndex(SITUATION_CATEGORY_HIDDEN));
        int mutable = c.getInt(c.getColumnIndex(SITUATION_CATEGORY_MUTABLE));
        return new SituationCategory(id, name, hidden, mutable);
    }

    private AwareHubKey createKeyFromCursor(Cursor c) {
        int id = c.getInt(c.getColumnIndex(KEY_ID));
        String key = c.getString(c.getColumnIndex(KEY_KEY));
        return new AwareHubKey(id, key);
    }

    // Also used for state and action cursors: those tables share the column names "_id",
    // "situation_id", "plugin_id", "name", "parameter", "type" and "description", so the trigger
    // constants resolve to the right columns.
    private InstanceDescriptor createTriggerFromCursor(Cursor c) {
        int id = c.getInt(c.getColumnIndex(TRIGGER_CONDITIONS_ID));
        int situationId = c.getInt(c.getColumnIndex(TRIGGER_CONDITIONS_SITUATION_ID));
        int pluginId = c.getInt(c.getColumnIndex(TRIGGER_CONDITIONS_PLUGIN_ID));
        String name = c.getString(c.getColumnIndex(TRIGGER_CONDITIONS_NAME));
        String param = c.getString(c.getColumnIndex(TRIGGER_CONDITIONS_PARAMETER));
        int type = c.getInt(c.getColumnIndex(TRIGGER_CONDITIONS_TYPE));
        String description = c.getString(c.getColumnIndex(TRIGGER_CONDITIONS_DESCRIPTION));

        return new InstanceDescriptor(id, situationId, pluginId, name, param,
                type, description);
    }

    // The _id column is left out, so inserts get an autoincremented id and updates keep the
    // existing one.
    private void fillContentWithPluginDescriptor(ContentValues values, PluginDescriptor pd) {
        values.put(PLUGINS_NAME, pd.mPluginName);
        values.put(PLUGINS_PACKAGE_NAME, pd.mPkgName);
        values.put(PLUGINS_APK_PATH, pd.mApkPath);
        values.put(PLUGINS_CLASS_NAME, pd.mClassName);
        values.put(PLUGINS_CONFIGURE_ACTIVITY, pd.mConfiguratorActivityName);
        values.put(PLUGINS_TYPE, pd.mType);
        values.put(PLUGINS_MIMETYPE, pd.mMimeType);
        values.put(PLUGINS_VERSION, pd.mVersion);
        values.put(PLUGINS_HIDDEN, pd.mHidden);
    }

    // Writes the given situationId instead of the descriptor's own, which is needed when inserting
    // children of a situation whose id was only just assigned.
    private void fillContentWithInstanceDescriptor(ContentValues values, InstanceDescriptor isd,
            int situationId) {
        values.put(TRIGGER_CONDITIONS_SITUATION_ID, situationId);
        values.put(TRIGGER_CONDITIONS_PLUGIN_ID, isd.mPluginId);
        values.put(TRIGGER_CONDITIONS_NAME, isd.mName);
        values.put(TRIGGER_CONDITIONS_PARAMETER, isd.mParam);
        values.put(TRIGGER_CONDITIONS_TYPE, isd.mType);
        values.put(TRIGGER_CONDITIONS_DESCRIPTION, isd.mDescription);
    }

    // Uses the descriptor's own mSituationId; updateInstanceDescriptorFromDatabase relies on it
    // for rows that already belong to a situation.
    private void fillContentWithInstanceDescriptor(ContentValues values, InstanceDescriptor isd) {
        values.put(TRIGGER_CONDITIONS_SITUATION_ID, isd.mSituationId);
        values.put(TRIGGER_CONDITIONS_PLUGIN_ID, isd.mPluginId);
        values.put(TRIGGER_CONDITIONS_NAME, isd.mName);
        values.put(TRIGGER_CONDITIONS_PARAMETER, isd.mParam);
        values.put(TRIGGER_CONDITIONS_TYPE, isd.mType);
        values.put(TRIGGER_CONDITIONS_DESCRIPTION, isd.mDescription);
    }

    // Writes every situation column except _id; enableSituation and disableSituation reuse it and
    // then override only the state column.
    private void fillContentWithSituationDescriptor(ContentValues values, SituationDescriptor sd) {
        values.put(SITUATION_NAME, sd.mName);
        values.put(SITUATION_TYPE, sd.mType);
        values.put(SITUATION_TEMPLATE, sd.mTemplate);
        values.put(SITUATION_UNIQUE_NUMBER, sd.mUniqueNumber);
        values.put(SITUATION_ON, sd.mOn);
        values.put(SITUATION_REVERT_ACTION, sd.mRevertAction);
        values.put(SITUATION_EXPIRED, sd.mExpired);
        values.put(SITUATION_DESCRIPTION, sd.mDescription);
    }

    // Times may be null, which stores SQL NULL in the text columns.
    private void fillContentWithSituationHistory(ContentValues values, int situationId,
            String onTime, String offTime) {
        values.put(HISTORY_SITUATION_ID, situationId);
        values.put(HISTORY_ON_TIME, onTime);
        values.put(HISTORY_OFF_TIME, offTime);
    }

    // Name, hidden and mutable are all written; the caller has already checked them with
    // parameterValidSetSC.
    private void fillContentWithSituationCategory(ContentValues values, SituationCategory sc) {
        values.put(SITUATION_CATEGORY_NAME, sc.mName);
        values.put(SITUATION_CATEGORY_HIDDEN, sc.mHidden);
        values.put(SITUATION_CATEGORY_MUTABLE, sc.mMutable);
    }

    // Deletes by primary key, so the result is 0 or 1; Locale.US keeps the %d output in ASCII
    // digits whatever the device locale.
    private int deletePluginDescriptorFromDB(int id) {
        String wherePlugin = String.format(Locale.US, PLUGINS_ID + "=%d", id);
        int number = mDBHelper.getWritableDatabase().delete(TABLE_PLUGINS, wherePlugin, null);
        Log.i(TAG, " Number of plugin be deleted of " + id + " is " + number);
        return number;
    }

    // Removes the plugin row and its map entry and broadcasts, but only when the id is cached and
    // the database delete reports at least one row.
    public int deletePlugin(int id) {
        int totalNumber = 0;
        // Situations referring to this plugin are not touched here, so their instance descriptors
        // can keep a plugin id that no longer resolves in mPluginDescriptors.
        if (!mPluginDescriptors.containsKey(id)) {
            Log.e(TAG, "Trying to delete a plugin that does not exist");
        } else {
            totalNumber += deletePluginDescriptorFromDB(id);
            if (totalNumber > 0) {
                mPluginDescriptors.remove(id);
                broadcastPluginChanged();
            }
        }
        return totalNumber;
    }

    // Dispatches on mDBId: -1 inserts a new row, any other value updates; the plugin broadcast is
    // sent only when a row was written.
    public int setPlugin(PluginDescriptor pd) {
        int ret;
        if (pd.mDBId == -1) {
            ret = addPlugin(pd);
        } else {
            ret = updatePlugin(pd);
        }
        if (ret > 0) {
            broadcastPluginChanged();
        }
        return ret;
    }

    // Returns 1 after a successful insert and 0 otherwise; on success the framework-assigned row
    // id is written back into pd, and pd itself is cached.
    private int addPlugin(PluginDescriptor pd) {
        int totalNumber = 0;
        if (pd.mDBId == -1) { // Only able to add new
            ContentValues values = new ContentValues();
            fillContentWithPluginDescriptor(values, pd);
            long rowId = mDBHelper.getWritableDatabase().insert(TABLE_PLUGINS, null, values);
            Log.i(TAG, " Plugin descriptor added to database row is " + rowId);
            // SQLiteDatabase.insert returns -1 on failure, so a positive row id means the insert
            // succeeded.
            if (rowId > 0) {
                totalNumber++;
                pd.mDBId = (int) rowId;
                mPluginDescriptors.put(pd.mDBId, pd);
            }
        }
        return totalNumber;
    }

    // Accepts only positive ids that are already cached; ids of 0 or below other than -1 fall
    // through and return 0.
    private int updatePlugin(PluginDescriptor pd) {
        int result = 0;
        if (pd.mDBId > 0) { // Only able to update internally managed.
            PluginDescriptor internalPd = mPluginDescriptors.get(pd.mDBId);
            if (internalPd == null) {
                Log.w(TAG, "Trying to update a plugin that does not exist");
                return result;
            }

            String wherePlugin = String.format(Locale.US, PLUGINS_ID + "=%d", pd.mDBId);

            ContentValues values = new ContentValues();
            fillContentWithPluginDescriptor(values, pd);
            int totalNumber = mDBHelper.getWritableDatabase().update(TABLE_PLUGINS, values,
                    wherePlugin,
                    null);
            result = totalNumber;

            if (totalNumber > 0) {
                Log.i(TAG, " Number of row updated for Plugin " + pd.mPluginName + " is "
                        + totalNumber);
                // The caller's object replaces the cached one, so later edits to pd change the
                // cached entry too.
                mPluginDescriptors.remove(pd.mDBId);
                mPluginDescriptors.put(pd.mDBId, pd);
            }
        }
        return result;
    }

    /**
     * @param situationId -- corresponding situation id
     * @param onTime -- in yyyy-MM-dd HH:mm:ss format
     * @param offTime -- in yyyy-MM-dd HH:mm:ss format
     * @return number of history added to database. 0 means new history fails
     * being added into database.
     */
    public int addSituationHistory(int situationId, String onTime, String offTime) {

        // When the cap of MAX_SITUATION_HISTORY (200) is reached, one entry must be deleted before
        // inserting: the oldest, which has the lowest id.
        if (mSituationHistory.size() >= MAX_SITUATION_HISTORY) {
            // Row ids grow with each insert, so the smallest key is the oldest entry; with ids 5
            // to 204 cached, id 5 is deleted before the new row is added.
            int toDelete = Collections.min(mSituationHistory.keySet());
            // The eviction runs before the timestamps are parsed, so a call rejected for its
            // format may already have removed the oldest entry; the delete is silent because a
            // history broadcast follows a successful insert.
            if (toDelete != -1 && deleteSituationHistory(toDelete, false) > 0) {
                 // Allow one of them be deleted.
            } else {
                return 0;
            }
        }

        int totalNumber = 0;

        // A null time is allowed and skips parsing; SimpleDateFormat.parse throws only when no
        // date can be read from the start of the string.
        if (onTime != null) {
            try {
                mFormatter.parse(onTime);
            } catch (ParseException e) {
                Log.i(TAG, onTime + " does not fit format yyyy-MM-dd HH:mm:ss");
                return 0;
            }
        }

        if (offTime != null) {
            try {
                mFormatter.parse(offTime);
            } catch (ParseException e) {
                Log.e(TAG, offTime + " does not fit format yyyy-MM-dd HH:mm:ss");
                return 0;
            }
        }

        ContentValues values = new ContentValues();
        fillContentWithSituationHistory(values, situationId, onTime, offTime);
        long rowId = mDBHelper.getWritableDatabase().insert(TABLE_SITUATION_HISTORY, null, values);
        Log.i(TAG, " SituationHistory added to database row is " + rowId);
        if (rowId > 0) {
            totalNumber++;
            // The history object is created with the new row id and then cached under that same
            // id.
            SituationHistory sh = new SituationHistory((int) rowId, situationId, onTime, offTime);
            sh.mDBId = (int) rowId;
            mSituationHistory.put(sh.mDBId, sh);
            broadcastHistoryChanged();
        }

        return totalNumber;
    }

    // Deletes one history row by id from both database and map; needBroadcast lets batch callers
    // send a single broadcast afterwards.
    public int deleteSituationHistory(int historyId, boolean needBroadcast) {
        int number = 0;
        SituationHistory sh = mSituationHistory.get(historyId);
        if (sh == null) {
            Log.e(TAG, "Trying to delete a situation history that does not exist");
        } else {
            String where = String.format(Locale.US, HISTORY_ID + "=%d", historyId);
            number = mDBHelper.getWritableDatabase().delete(TABLE_SITUATION_HISTORY, where, null);
            Log.i(TAG, " Number of situation history be deleted of " + historyId + " is " + number);
            if (number > 0) {
                mSituationHistory.remove(historyId);
                if (needBroadcast) {
                    broadcastHistoryChanged();
                }
            }
        }
        return number;
    }

    // Passing "1" as the where clause makes SQLite delete every row and return the count; the map
    // is cleared only if at least one row was removed.
    public int deleteAllSituationHistory() {
        int number = mDBHelper.getWritableDatabase().delete(TABLE_SITUATION_HISTORY, "1", null);
        Log.i(TAG, " Number of situation history be deleted of  is " + number);
        if (number > 0) {
            mSituationHistory.clear();
            broadcastHistoryChanged();
        }
        return number;
    }

    // Collects matching ids first and deletes afterwards, because deleteSituationHistory removes
    // entries from the map that would otherwise be changing during the key iteration.
    private void deleteSituationHistoryOfSituation(int situationId) {
        ArrayList<Integer> removeList = new ArrayList<Integer>();
        for (Integer key : mSituationHistory.keySet()) {
            SituationHistory sh = mSituationHistory.get(key);
            if (sh != null && sh.mSituationId == situationId) {
                 removeList.add(key);
            }
        }
        for(Integer index : removeList){
             deleteSituationHistory(index, false);
        }
        // Broadcasts even when no history belonged to the situation.
        broadcastHistoryChanged();
    }

    // Deletes one category row by primary key and returns 0 or 1.
    private int deleteSituationCategoryFromDB(int id) {
        String where = String.format(Locale.US, SITUATION_CATEGORY_ID + "=%d", id);
        int number = mDBHelper.getWritableDatabase()
                .delete(TABLE_SITUATION_CATEGORY, where, null);
        Log.i(TAG, " Number of situation category be deleted of " + id + " is " + number);
        return number;
    }

    /**
     * Remove category in database. If there are situations in the category we still do it.
     * @return number of rows deleted, or 1 for category -1.
     */
    public int deleteSituationCategory(int id) {
        // Situations in the category are kept, so their mType may point to a category that no
        // longer exists and addSituation or updateSituation would then reject them.
        int totalNumber = 0;
        // Category -1 is not stored; treat it as removed.
        if (id == -1) {
            totalNumber = 1; // Assume ok.
        } else if (!mSituationCategories.containsKey(id)) {
            Log.e(TAG, "Trying to delete a situation category that does not exist");
        } else {
            totalNumber += deleteSituationCategoryFromDB(id);
            if (totalNumber > 0) {
                mSituationCategories.remove(id);
                broadcastSituationCategoryChanged();
            }
        }
        return totalNumber;
    }

    /**
     * @param id category being set; it is not compared with itself.
     * @param newName
     * @return True if the new name is blank or matches another existing category's name.
     */
    private boolean categoryNameConflict(int id, String newName) {
        // Returns true for a blank name, false for null, otherwise true only when another id's
        // stored name equals the trimmed new name; for example renaming category 4 to " Home "
        // conflicts with category 2 named "Home" but not with category 4 itself.
        boolean conflict = true;
        if (newName == null || !newName.trim().isEmpty()){
            for (Integer key: mSituationCategories.keySet()) {
                SituationCategory sc = mSituationCategories.get(key);
                // The stored name is compared untrimmed, so a stored "Home " would not match a new
                // name of "Home".
                if (sc != null && key != id && newName != null
                        && newName.trim().equals(sc.mName)) {
                    return conflict;
                }
            }
            return false;
        }
        return conflict;
    }

    // Rejects a null name and any hidden or mutable value other than 0 or 1; the name's length is
    // not checked here.
    private boolean parameterValidSetSC(SituationCategory sc) {
        boolean result = false;
        if (sc.mName == null) {
            return result;
        }
        if(!(sc.mHidden == 1 || sc.mHidden == 0)) {
            return result;
        }
        if(!(sc.mMutable == 1 || sc.mMutable == 0)) {
           return result;
        }

        return true;
    }

    /**
     * Add or modify a situation category.
     * @return new situation category with database row id. null if things go wrong.
     */
    public SituationCategory setSituationCategory(SituationCategory sc) {
        // Validation and the name check run before any write, so a rejected category leaves both
        // database and map unchanged and returns null.
        SituationCategory ret = null;
        if(parameterValidSetSC(sc)) {
            if (categoryNameConflict(sc.mDBId, sc.mName)) {
                Log.e(TAG, "Name conflict " + sc.mName + " !");
            } else {
                if (sc.mDBId == -1) {
                    // addSituationCategory returns sc even when the insert fails, in which case
                    // sc.mDBId is still -1 and nothing was cached.
                    ret = addSituationCategory(sc);
                } else {
                    ret = updateSituationCategory(sc);
                }
                if (ret != null) {
                    broadcastSituationCategoryChanged();
                }
            }
        }
        return ret;
    }

    // Inserts a new category, copies the row id into sc and caches sc; the broadcast is left to
    // setSituationCategory.
    private SituationCategory addSituationCategory(SituationCategory sc) {
        if (sc.mDBId == -1) { // Only allow add new
            ContentValues values = new ContentValues();
            fillContentWithSituationCategory(values, sc);
            long rowId = mDBHelper.getWritableDatabase().insert(TABLE_SITUATION_CATEGORY, null,
                            values);
            Log.i(TAG, " Situation Category added to database row is " + rowId);
            if (rowId > 0) {
                sc.mDBId = (int) rowId;
                mSituationCategories.put(sc.mDBId, sc);
                //Do not broadcast because it will be done outside
            }
        }
        return sc;
    }

    // Returns sc only when the update touched a row; unknown ids or ids of 0 or below return null.
    private SituationCategory updateSituationCategory(SituationCategory sc) {
        int result = 0;
        if (sc.mDBId > 0) { // Only allow DBId not -1
            SituationCategory internalSC = mSituationCategories.get(sc.mDBId);
            if (internalSC == null) {
                Log.e(TAG, "Trying to update a situation category that does not exist");
                return null;
            }

            String where = String.format(Locale.US, SITUATION_CATEGORY_ID + "=%d", sc.mDBId);

            ContentValues values = new ContentValues();
            fillContentWithSituationCategory(values, sc);
            int totalNumber = mDBHelper.getWritableDatabase().update(TABLE_SITUATION_CATEGORY,
                            values, where, null);
            result = totalNumber;

            if (totalNumber > 0) {
                Log.i(TAG, " Number of row updated for Situation Category "
                            + sc.mName + " is " + totalNumber);

                mSituationCategories.remove(sc.mDBId);
                mSituationCategories.put(sc.mDBId, sc);

                //Do not broadcast because it will be done outside
            }
        }
        // A null here makes setSituationCategory skip its broadcast.
        return result > 0 ? sc : null;
    }

    // Deletes child triggers, states and actions before the situation row, all in one transaction,
    // so either every delete is committed or none is; the return value sums the rows removed from
    // all four tables.
    private int deleteSituationDescriptorFromDB(int id) {
        // Remove from database.
        String whereSituation = String.format(Locale.US, SITUATION_ID + "=%d", id);
        String whereTrigger = String.format(Locale.US, TRIGGER_CONDITIONS_SITUATION_ID + "=%d", id);
        String whereState = String.format(Locale.US, STATE_CONDITIONS_SITUATION_ID + "=%d", id);
        String whereAction = String.format(Locale.US, ACTIONS_SITUATION_ID + "=%d", id);

        int number = 0;
        int totalNumber = 0;
        // Each getWritableDatabase call returns the same open database, so all four deletes join
        // this transaction.
        mDBHelper.getWritableDatabase().beginTransaction();
        try {
            number = mDBHelper.getWritableDatabase().delete(TABLE_TRIGGER_CONDITIONS,
                    whereTrigger, null);
            Log.i(TAG, "Number of trigger be deleted of situation " + id + " is " + number);
            totalNumber += number;

            number = mDBHelper.getWritableDatabase().delete(TABLE_STATE_CONDITIONS,
                    whereState, null);
            Log.i(TAG, "Number of state be deleted of situation " + id + " is " + number);
            totalNumber += number;

            number = mDBHelper.getWritableDatabase().delete(TABLE_ACTIONS,
                    whereAction,
                    null);
            Log.i(TAG, "Number of action be deleted of situation " + id + " is " + number);
            totalNumber += number;

            number = mDBHelper.getWritableDatabase().delete(TABLE_SITUATIONS,
                    whereSituation, null);
            Log.i(TAG, "Number of situation be deleted of " + id + " is " + number);
            totalNumber += number;

            // Reached only when no delete throws; without it endTransaction would roll every
            // delete back.
            mDBHelper.getWritableDatabase().setTransactionSuccessful();
        } finally {
            mDBHelper.getWritableDatabase().endTransaction();
        }
        return totalNumber;
    }

    // Deletes the situation, its children and its history; the history broadcast is always sent,
    // while the situation broadcast follows needBroadcast.
    public int deleteSituation(int id, boolean needBroadcast) {
        SituationDescriptor sd = mSituationDescriptors.get(id);
        int number = 0;
        if (sd == null) {
            Log.e(TAG, "Trying to delete a situation descriptor that does not exist");
        } else {
            number = deleteSituationDescriptorFromDB(id);
            // Any positive total counts as success, including a case where only child rows were
            // removed.
            if (number > 0) {
                mSituationDescriptors.remove(id);
                deleteSituationHistoryOfSituation(id);
                if (needBroadcast) {
                    broadcastSituationChanged();
                }
            }
        }
        return number;
    }

    // Rebuilds each situation from its row plus its trigger, state and action rows and caches it;
    // returns how many situations were cached.
    private int readSituationDescriptorsFromDB() {
        int totalNumber = 0;
        Cursor situations = mDBHelper.getReadableDatabase().query(TABLE_SITUATIONS, null, null,
                null,
                null, null, null);
        if (situations != null && situations.getCount() > 0) {
            situations.moveToFirst();
            do {
                // Any non-null trigger cursor with 0 or 1 rows sets this flag, so a situation with
                // no conditions or actions at all is still cached.
                boolean situationValid = false;
                // Construct situation from database.
                int situationId = situations.getInt(situations.getColumnIndex(SITUATION_ID));
                String stName = situations.getString(situations.getColumnIndex(SITUATION_NAME));
                int stType = situations.getInt(situations.getColumnIndex(SITUATION_TYPE));
                int stTemplate = situations.getInt(situations.getColumnIndex(SITUATION_TEMPLATE));
                String stUniqueNumber = situations.getString(situations
                        .getColumnIndex(SITUATION_UNIQUE_NUMBER));
                int stOn = situations.getInt(situations.getColumnIndex(SITUATION_ON));
                int revertAction = situations.getInt(situations
                        .getColumnIndex(SITUATION_REVERT_ACTION));
                int expired = situations.getInt(situations.getColumnIndex(SITUATION_EXPIRED));
                String description = situations.getString(situations
                        .getColumnIndex(SITUATION_DESCRIPTION));

                InstanceDescriptor trigger = null;
                ArrayList<InstanceDescriptor> states = null;
                ArrayList<InstanceDescriptor> actions = null;

                // Where clauses are built with %d from the integer id, so no quoting is involved.
                String whereTrigger = String.format(Locale.US,
                        TRIGGER_CONDITIONS_SITUATION_ID + "=%d", situationId);
                String whereState = String.format(Locale.US, STATE_CONDITIONS_SITUATION_ID + "=%d",
                        situationId);
                String whereAction = String.format(Locale.US, ACTIONS_SITUATION_ID + "=%d",
                        situationId);

                Cursor cTrigger = mDBHelper.getReadableDatabase().query(TABLE_TRIGGER_CONDITIONS,
                        null, whereTrigger, null, null, null, null);

                if (cTrigger == null) {
                    // invalid.
                } else if (cTrigger.getCount() == 1) {
                    situationValid = true;
                    cTrigger.moveToFirst();
                    trigger = createTriggerFromCursor(cTrigger);
                } else if (cTrigger.getCount() == 0) {
                    situationValid = true;
                    // Acceptable. (just state descriptor)
                } else {
                    // Only one is allowed.
                    Log.e(TAG, "Situation " + situationId + " contains more than 1 trigger!");
                    cTrigger.close();
                    // Inside a do/while, continue jumps to the moveToNext test, so a situation
                    // with two or more triggers is skipped and the loop goes on with the next row.
                    continue;
                }

                if (cTrigger != null) {
                    cTrigger.close();
                }

                Cursor cStates = mDBHelper.getReadableDatabase().query(TABLE_STATE_CONDITIONS,
                        null, whereState, null, null, null, null);

                // States stay null when the situation has none, and that null is passed on to the
                // SituationDescriptor constructor.
                if (cStates == null) {
                    // Invalid
                } else if (cStates.getCount() > 0) {
                    situationValid = true;
                    states = new ArrayList<InstanceDescriptor>();

                    cStates.moveToFirst();
                    do {
                        // The trigger reader is reused because the state table has the same column
                        // names.
                        InstanceDescriptor isd = createTriggerFromCursor(cStates);
                        states.add(isd);
                    } while (cStates.moveToNext());
                    // Acceptable.
                }
                if (cStates != null) {
                    cStates.close();
                }

                Cursor cActions = mDBHelper.getReadableDatabase().query(TABLE_ACTIONS,
                        null, whereAction, null, null, null, null);
                // Actions are read the same way as states and likewise stay null when there are
                // none.
                if (cActions == null) {
                    // Invalid
                } else if (cActions.getCount() > 0) {
                    situationValid = true;
                    actions = new ArrayList<InstanceDescriptor>();

                    cActions.moveToFirst();
                    do {
                        InstanceDescriptor isd = createTriggerFromCursor(cActions);
                        actions.add(isd);
                    } while (cActions.moveToNext());
                    // Acceptable.
                }
                if (cActions != null) {
                    cActions.close();
                }

                if (situationValid) {
                    totalNumber++;
                    SituationDescriptor sd = new SituationDescriptor(situationId, stName,
                            stType, stTemplate, stUniqueNumber, stOn, revertAction, expired,
                            description, trigger, states, actions);
                    // Cached under the id the descriptor was built with, which is the situation
                    // row's _id.
                    mSituationDescriptors.put(sd.mDBId, sd);
                }
                // Then continue for next Situation Descriptor.
            } while (situations.moveToNext());
        }

        if (situations != null) {
            situations.close();
        }

        return totalNumber;
    }

    // Rejects a null name or a trimmed name over 30 characters, a situation with neither trigger
    // nor states, one without actions, and any instance whose type does not match its role.
    private boolean parameterCheckSetSD(SituationDescriptor sd) {
        if (sd.mName == null || sd.mName.trim().length() > MAX_SITUATION_NAME_LENGTH) {
            return false;
        }

        if (sd.mTrigger == null && sd.getStates().isEmpty()) {
            return false;
        }

        if (sd.getActions().isEmpty()) {
            return false;
        }

        if (sd.mTrigger != null) {
            // The type constants come from PluginDescriptor.TYPE; a trigger must carry the trigger
            // type, states the state type and actions the action type.
            if (sd.mTrigger.mType != PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE)
                return false;
        }

        for (InstanceDescriptor isd : sd.getStates()) {
            if (isd.mType != PluginDescriptor.TYPE.CONDITION.STATE.VALUE)
                return false;
        }

        for (InstanceDescriptor isd : sd.getActions()) {
            if (isd.mType != PluginDescriptor.TYPE.ACTION.VALUE)
                return false;
        }

        return true;
    }

    /**
     * Add or modify an existing situation descriptor according to its database id.
     * WARNING: The situation may be totally modified since we use its id to determine.
     * @return the stored situation descriptor. null if sd is invalid or storing fails.
     */
    public SituationDescriptor setSituation(SituationDescriptor sd) {
        // Add or modify
        SituationDescriptor ret;
        if (!parameterCheckSetSD(sd)) {
            ret = null;
        } else {
            if (sd.mDBId == -1) {
                ret = addSituation(sd);
            } else {
                ret = updateSituation(sd);
            }
            if (ret != null) {
                broadcastSituationChanged();
            }
        }
        return ret;
    }

    // An instance is usable only when its plugin id is a key of mPluginDescriptors.
    private boolean validInstance(InstanceDescriptor isd) {
        if (!mPluginDescriptors.containsKey(isd.mPluginId)) {
            return false;
        } else {
            return true;
        }
    }

    // Checks both the trigger type and that the plugin is registered.
    private boolean validTrigger(InstanceDescriptor trigger) {
        if (trigger.mType != PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE) {
            return false;
        } else {
            return validInstance(trigger);
        }
    }

    private boolean validState(InstanceDescriptor state) {
        if (state.mType != PluginDescriptor.TYPE.CONDITION.STATE.VALUE) {
            return false;
        } else {
            return validInstance(state);
        }
    }

    private boolean validAction(InstanceDescriptor action) {
        if (action.mType != PluginDescriptor.TYPE.ACTION.VALUE) {
            return false;
        } else {
            return validInstance(action);
        }
    }

    // Requires a known category or -1, fewer than MAX_EXACT_SAME_SITUATION cached situations that
    // sameAs reports equal, and only new instances with registered plugins; then writes everything
    // in one transaction and returns sd with its assigned ids, or null.
    private SituationDescriptor addSituation(SituationDescriptor sd) {
        SituationDescriptor result = null;

        if (sd.mType == -1 || mSituationCategories.containsKey(sd.mType)) {
            int same = 0;
            for (SituationDescriptor iterSD : mSituationDescriptors.values()) {
                if (sd.sameAs(iterSD)) {
                    same++;
                }
            }
            // With a limit of 1, a single cached situation that sameAs matches is enough to reject
            // the new one.
            if (same >= MAX_EXACT_SAME_SITUATION) {
                // Rejected to prevent blowing up.
            } else {
                boolean validSituation = true;

                if (sd.mTrigger != null) {
                    // Every instance must still have mDBId -1; one that already has a row id
                    // belongs to some stored situation and is refused.
                    if (sd.mTrigger.mDBId != -1 || !validTrigger(sd.mTrigger))
                        validSituation = false;
                }

                for (InstanceDescriptor isd : sd.getStates()) {
                    if (isd.mDBId != -1 || !validState(isd))
                        validSituation = false;
                }

                for (InstanceDescriptor isd : sd.getActions()) {
                    if (isd.mDBId != -1 || !validAction(isd))
                        validSituation = false;
                }

                if (!validSituation) {
                    Log.e(TAG, "Adding situation that is not really a NEW situation");
                } else {
                    // Priority: finish database write successfully.
                    mDBHelper.getWritableDatabase().beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        fillContentWithSituationDescriptor(values, sd);
                        long situationId = mDBHelper.getWritableDatabase()
                                .insert(TABLE_SITUATIONS, null, values);
                        // The situation id is known only after this insert, which is why children
                        // are inserted afterwards with that id passed in.
                        if (situationId >= 0) {
                            sd.mDBId = (int) situationId;
                            if (sd.mTrigger != null) {
                                values.clear();
                                fillContentWithInstanceDescriptor(values, sd.mTrigger,
                                        (int) situationId);
                                long isdId = mDBHelper.getWritableDatabase()
                                        .insert(TABLE_TRIGGER_CONDITIONS, null, values);
                                if (isdId < 0) {
                                    Log.e(TAG, "Insert trigger into database failed");
                                    // Returning here skips setTransactionSuccessful, so the
                                    // finally block's endTransaction rolls back every insert made
                                    // so far.
                                    return null;
                                } else {
                                    sd.mTrigger.mSituationId = (int) situationId;
                                    sd.mTrigger.mDBId = (int) isdId;
                                }
                            }

                            for (InstanceDescriptor state : sd.getStates()) {
                                values.clear();
                                fillContentWithInstanceDescriptor(values, state, (int) situationId);
                                long isdId = mDBHelper.getWritableDatabase()
                                        .insert(TABLE_STATE_CONDITIONS, null, values);
                                if (isdId < 0) {
                                    Log.e(TAG, "Insert state into database failed");
                                    return null;
                                } else {
                                    state.mSituationId = (int) situationId;
                                    state.mDBId = (int) isdId;
                                }
                            }

                            for (InstanceDescriptor action : sd.getActions()) {
                                values.clear();
                                fillContentWithInstanceDescriptor(values, action, (int) situationId);
                                long isdId = mDBHelper.getWritableDatabase()
                                        .insert(TABLE_ACTIONS, null, values);
                                if (isdId < 0) {
                                    Log.e(TAG, "Insert action into database failed");
                                    return null;
                                } else {
                                    action.mSituationId = (int) situationId;
                                    action.mDBId = (int) isdId;
                                }
                            }

                            // The map is updated only after the transaction is marked successful,
                            // keeping the cache in line with committed rows.
                            mDBHelper.getWritableDatabase().setTransactionSuccessful();
                            mSituationDescriptors.put(sd.mDBId, sd);
                            result = sd;
                        } else {
                            Log.e(TAG, "Insert situation into database failed");
                        }
                    } finally {
                        mDBHelper.getWritableDatabase().endTransaction();
                    }
                }
            }
        } else {
            Log.e(TAG, "The category " + sd.mType + " situation descriptor " + sd.mDBId
                    + " depends on does not exist!");
        }

        return result;
    }

    // Diffs the incoming descriptor against the cached one, applies the adds, updates and deletes
    // for each kind of instance in one transaction, and then replaces the cached descriptor with
    // sd.
    private SituationDescriptor updateSituation(SituationDescriptor sd) {
        SituationDescriptor result = null;

        // The trigger is at most one object, but it is wrapped in lists so getAddModDelList can
        // diff it the same way as states and actions.
        ArrayList<InstanceDescriptor> triggersCompareFrom = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> triggersCompareTo = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> triggersAddList = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> triggersModList = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> triggersDelList = new ArrayList<InstanceDescriptor>();

        ArrayList<InstanceDescriptor> statesAddList = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> statesModList = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> statesDelList = new ArrayList<InstanceDescriptor>();

        ArrayList<InstanceDescriptor> actionsAddList = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> actionsModList = new ArrayList<InstanceDescriptor>();
        ArrayList<InstanceDescriptor> actionsDelList = new ArrayList<InstanceDescriptor>();

        if (sd.mType == -1 || mSituationCategories.containsKey(sd.mType)) {
            if (!mSituationDescriptors.containsKey(sd.mDBId)) {
                // Internally managed or not
                Log.e(TAG, "Updating a situation descripor that does not exist");
                return result;
            } else {
                // Checks that existing instances belong to this situation and that every instance
                // has the right type and a registered plugin.
                if (!validExistingSituationDescriptor(sd)) {
                    Log.e(TAG, "The situation descriptor to be updated is not valid");
                    return result;
                }
            }

            SituationDescriptor currentSD = mSituationDescriptors.get(sd.mDBId);
            if (currentSD == null)
                return result;
            if (currentSD.mTrigger != null)
                triggersCompareTo.add(currentSD.mTrigger);

            if (sd.mTrigger != null)
                triggersCompareFrom.add(sd.mTrigger);

            // Old instances go in compareTo and new ones in compareFrom, so rows present only in
            // the cached descriptor land in the delete lists.
            getAddModDelList(triggersAddList, triggersModList, triggersDelList, triggersCompareTo,
                    triggersCompareFrom);

            getAddModDelList(statesAddList, statesModList, statesDelList, currentSD.getStates(),
                    sd.getStates());

            getAddModDelList(actionsAddList, actionsModList, actionsDelList,
                    currentSD.getActions(), sd.getActions());

            // One database handle is passed to every helper so all writes below share the
            // transaction.
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // We use high-level APIs from SQLiteDatabase here
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                fillContentWithSituationDescriptor(values, sd);
                String whereSituation = String.format(Locale.US, SITUATION_ID + "=%d", sd.mDBId);
                // The situation row is rewritten in full from sd before its children are
                // processed.
                long temp = db.update(TABLE_SITUATIONS, values, whereSituation, null);
                if (temp < 0) {
                    Log.e(TAG, "Updating situation table failed " + "with situation of id "
                            + sd.mDBId);
                    // Returning inside the try skips setTransactionSuccessful, so the finally
                    // block rolls back; the cached map is left as it was.
                    return result;
                }

                for (InstanceDescriptor isdT : triggersAddList) {
                    // New instances get their row id and situation id written back by the helper,
                    // which returns 0 on failure.
                    if (addInstanceDescriptorIntoDatabase(db, isdT, TABLE_TRIGGER_CONDITIONS,
                            sd.mDBId) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Inserted into " + TABLE_TRIGGER_CONDITIONS + " row id is "
                                + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : triggersModList) {
                    if (updateInstanceDescriptorFromDatabase(db, isdT,
                            TABLE_TRIGGER_CONDITIONS) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Updated " + TABLE_TRIGGER_CONDITIONS + " row id is "
                                + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : triggersDelList) {
                    if (deleteInstanceDescriptorFromDatabase(db, isdT,
                            TABLE_TRIGGER_CONDITIONS) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Deleted from " + TABLE_TRIGGER_CONDITIONS + " row id is "
                                + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : statesAddList) {
                    if (addInstanceDescriptorIntoDatabase(db, isdT, TABLE_STATE_CONDITIONS,
                            sd.mDBId) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Inserted into " + TABLE_STATE_CONDITIONS + " row id is "
                                + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : statesModList) {
                    if (updateInstanceDescriptorFromDatabase(db, isdT, TABLE_STATE_CONDITIONS) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Updated " + TABLE_STATE_CONDITIONS + " row id is "
                                + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : statesDelList) {
                    if (deleteInstanceDescriptorFromDatabase(db, isdT, TABLE_STATE_CONDITIONS) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Deleted from " + TABLE_STATE_CONDITIONS + " row id is "
                                + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : actionsAddList) {
                    if (addInstanceDescriptorIntoDatabase(db, isdT, TABLE_ACTIONS, sd.mDBId) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Inserted into " + TABLE_ACTIONS + " row id is " + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : actionsModList) {
                    if (updateInstanceDescriptorFromDatabase(db, isdT, TABLE_ACTIONS) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Updated " + TABLE_ACTIONS + " row id is " + isdT.mDBId);
                    }
                }

                for (InstanceDescriptor isdT : actionsDelList) {
                    if (deleteInstanceDescriptorFromDatabase(db, isdT, TABLE_ACTIONS) == 0) {
                        return result;
                    } else {
                        Log.i(TAG, "Deleted from " + TABLE_ACTIONS + " row id is " + isdT.mDBId);
                    }
                }
                // Marks success only after every add, update and delete has affected a row.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Replaces the cached entry with the caller's object, so the caller and the cache
            // share it from now on.
            mSituationDescriptors.remove(sd.mDBId);
            mSituationDescriptors.put(sd.mDBId, sd);
            result = sd;
        } else {
            Log.e(TAG, "The category " + sd.mType + " situation descriptor " + sd.mDBId
                    + " depends on does not exist!");
        }

        return result;
    }

    // For instances that already have a row id, the stored situation id must equal sd.mDBId; new
    // instances with -1 skip that check but must still pass the type and plugin checks.
    private boolean validExistingSituationDescriptor(SituationDescriptor sd) {
        if (sd.mTrigger != null) {
            if (sd.mTrigger.mDBId != -1 && sd.mTrigger.mSituationId != sd.mDBId)
                return false;
            if (!validTrigger(sd.mTrigger))
                return false;
        }

        for (InstanceDescriptor isd : sd.getStates()) {
            if (isd.mDBId != -1 && isd.mSituationId != sd.mDBId)
                return false;
            if (!validState(isd))
                return false;
        }

        for (InstanceDescriptor isd : sd.getActions()) {
            if (isd.mDBId != -1 && isd.mSituationId != sd.mDBId)
                return false;
            if (!validAction(isd))
                return false;
        }

        return true;
    }

    // Deletes one instance row by id from whichever of the three tables is named; unknown table
    // names and unsaved instances return 0.
    private int deleteInstanceDescriptorFromDatabase(SQLiteDatabase db, InstanceDescriptor isd,
            String tableName) {
        int result = 0;
        // Has already inside database
        if (isd.mDBId == -1) {
            Log.e(TAG, "Trying to delete an instance descriptor that is not inside database!");
        } else {
            String where = null;
            // compareTo equal to 0 means the two strings match exactly.
            if (tableName.compareTo(TABLE_TRIGGER_CONDITIONS) == 0) {
                where = String.format(Locale.US, TRIGGER_CONDITIONS_ID + "=%d",
                        isd.mDBId);
            } else if (tableName.compareTo(TABLE_STATE_CONDITIONS) == 0) {
                where = String.format(Locale.US, STATE_CONDITIONS_ID + "=%d",
                        isd.mDBId);
            } else if (tableName.compareTo(TABLE_ACTIONS) == 0) {
                where = String.format(Locale.US, ACTIONS_ID + "=%d", isd.mDBId);
            }

            if (where != null) {
                result = db.delete(tableName, where, null);
            }
        }
        return result;
    }

    // Rewrites one stored instance row, using the descriptor's own situation id; returns the
    // number of rows updated, or 0 for unsaved instances or unknown tables.
    private int updateInstanceDescriptorFromDatabase(SQLiteDatabase db, InstanceDescriptor isd,
            String tableName) {
        int result = 0;

        // Has already inside database
        if (isd.mDBId == -1) {
            Log.e(TAG, "Trying to update an instance descriptor that is not inside database!");
        } else {
            String where = null;
            if (tableName.compareTo(TABLE_TRIGGER_CONDITIONS) == 0) {
                where = String.format(Locale.US, TRIGGER_CONDITIONS_ID + "=%d",
                        isd.mDBId);
            } else if (tableName.compareTo(TABLE_STATE_CONDITIONS) == 0) {
                where = String.format(Locale.US, STATE_CONDITIONS_ID + "=%d",
                        isd.mDBId);
            } else if (tableName.compareTo(TABLE_ACTIONS) == 0) {
                where = String.format(Locale.US, ACTIONS_ID + "=%d", isd.mDBId);
            }

            if (where != null) {
                ContentValues values = new ContentValues();
                fillContentWithInstanceDescriptor(values, isd);
                result = db.update(tableName, values, where, null);
            }
        }
        return result;
    }

    // Inserts a new instance under situationId and copies the row id and situation id back into
    // isd; returns 1 on success and 0 otherwise.
    private int addInstanceDescriptorIntoDatabase(SQLiteDatabase db, InstanceDescriptor isd,
            String tableName, int situationId) {
        int result = 0;
        // Not already (but will be) inside database
        if (isd.mDBId != -1) {
            Log.e(TAG, "Trying to add an instance descriptor that already inside database!");
        } else {
            ContentValues values = new ContentValues();
            fillContentWithInstanceDescriptor(values, isd, situationId);
            long row = db.insert(tableName, null, values);
            if (row == -1) {
                Log.w(TAG, "Add instance descriptor to database failed");
            } else {
                result = 1;
                isd.mDBId = (int) row;
                isd.mSituationId = situationId;
            }
        }
        return result;
    }

    // Fills add with new entries (id -1), mod with entries whose id appears in compareTo, and del
    // with compareTo entries that no new entry matched; for old ids [3, 7] and new ids [-1, 7]
    // that gives add [new], mod [7], del [3].
    private void getAddModDelList(ArrayList<InstanceDescriptor> add,
            ArrayList<InstanceDescriptor> mod, ArrayList<InstanceDescriptor> del,
            ArrayList<InstanceDescriptor> compareTo, ArrayList<InstanceDescriptor> compareFrom) {
        // All callers pass freshly created or descriptor-owned lists, so this early return only
        // guards against nulls.
        if (add == null || mod == null || del == null || compareTo == null
                || compareFrom == null) {
            // lets assume would never happen.
            return;
        } else {
            ArrayList<Integer> modIndexes = new ArrayList<Integer>();
            for (InstanceDescriptor isd : compareFrom) {
                if (isd.mDBId == -1) {
                    // To be added
                    add.add(isd);
                } else {
                    boolean modify = false;
                    int index = 0;
                    for (InstanceDescriptor isdTo : compareTo) {
                        if (isd.mDBId == isdTo.mDBId) {
                            // To be modified
                            mod.add(isd);
                            // Records the matched position rather than the id so the delete pass
                            // can walk compareTo by position.
                            modIndexes.add(index);
                            modify = true;
                            break;
                        }
                        index++; // Position within compareTo.
                    }
                    // A non-new entry whose id is not in compareTo is only logged, so it is
                    // neither added, updated nor deleted.
                    if (!modify) {
                        Log.e(TAG, "InstanceDescriptor " + isd.mDBId
                                + " seems come from no where!!");
                    }
                }
            }

            int index = 0;
            for (InstanceDescriptor isdTo : compareTo) {
                // Any old entry whose position was not matched is deleted; a new entry without a
                // match cannot rescue it.
                if (!modIndexes.contains(index))
                    // To be deleted
                    del.add(isdTo);
                index++;
            }
        }
    }

    /**
     * Only need to check situation category's mutability.
     * @return True if the situation can be modified. False otherwise.
     */
    public boolean situationMutable(SituationDescriptor sd) {
        // A situation with no known category, including type -1, is mutable; otherwise it is
        // mutable unless the category's mMutable is 0.
        SituationCategory belongedSC = mSituationCategories.get(sd.mType);
        return belongedSC == null ? true : belongedSC.mMutable == 0 ? false : true;
    }

    /**
     * Enable the situation if it is not enabled
     * @return true if it has been enabled or if it was already enabled.
     */
    public boolean enableSituation(int situationId, boolean needBroadcast) {
        // Writes the state column as 1 only when the cached situation is off, then updates the
        // cache; returns false when the id is not cached.
        boolean result = false;
        SituationDescriptor sd = mSituationDescriptors.get(situationId);
        if (sd != null) {
            if (sd.mOn == 1) {
                result = true;
            } else {
                ContentValues values = new ContentValues();
                // The whole row is rewritten from the cached descriptor, with only the state
                // column changed to on.
                fillContentWithSituationDescriptor(values, sd);
                values.remove(SITUATION_ON);
                values.put(SITUATION_ON, 1);
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                String whereSituation = String.format(Locale.US, SITUATION_ID + "=%d", sd.mDBId);
                long temp = db.update(TABLE_SITUATIONS, values, whereSituation, null);
                if (temp < 0) {
                    Log.e(TAG, "Updating situation table failed " + "with situation of id "
                            + sd.mDBId);
                    return result;
                } else {
                    sd.mOn = 1;
                    if (needBroadcast) {
                        broadcastSituationChanged();
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Disable the situation if it is not disabled
     * @return true if it has been disabled or if it was already disabled.
     */
    public boolean disableSituation(int situationId, boolean needBroadcast) {
        // Mirror of enableSituation that writes 0 to the state column; an unknown id returns false
        // and an already-off situation returns true without a write.
        boolean result = false;
        SituationDescriptor sd = mSituationDescriptors.get(situationId);
        if (sd != null) {
            if (sd.mOn == 0) {
                result = true;
            } else {
                ContentValues values = new ContentValues();
                fillContentWithSituationDescriptor(values, sd);
                values.remove(SITUATION_ON);
                values.put(SITUATION_ON, 0);
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                String whereSituation = String.format(Locale.US, SITUATION_ID + "=%d", sd.mDBId);
                long temp = db.update(TABLE_SITUATIONS, values, whereSituation, null);
                if (temp < 0) {
                    Log.e(TAG, "Updating situation table failed " + "with situation of id "
                            + sd.mDBId);
                    return result;
                } else {
                    sd.mOn = 0;
                    if (needBroadcast) {
                        broadcastSituationChanged();
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    // Null returns false; otherwise a linear scan over the cached keys looks for an exact match.
    public boolean validKey(String key) {
        boolean result = false;
        if (key == null) {
            return result;
        } else {
            for (AwareHubKey awhubKey : mKeys.values()) {
                if (key.equals(awhubKey.mKey)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Be careful, though it is read-only, any modification inside will affect
     * DescriptorManager's Data. UI client can use our broadcast for an up to
     * date map.
     * @return all situation descriptors
     */
    public HashMap<Integer, SituationDescriptor> getSituationDescriptors() {
        // Returns the live map, not a copy, so changes by the caller alter the cache without
        // touching the database.
        return mSituationDescriptors;
    }

    /**
     * Be careful, though it is read-only, any modification inside will affect
     * DescriptorManager's Data. UI client can use our broadcast for an up to
     * date map.
     * @return all plugins
     */
    public HashMap<Integer, PluginDescriptor> getAllPluginDescriptors() {
        // Returns the live plugin map; removing an entry here would make validInstance reject that
        // plugin while its row remains stored.
        return mPluginDescriptors;
    }

    /**
     * Be careful, though it is read-only, any modification inside will affect
     * DescriptorManager's Data. UI client can use our broadcast for an up to
     * date map.
     * @return situation history items
     */
    public HashMap<Integer, SituationHistory> getSituationHistory() {
        // Returns the live history map, whose size also drives the 200-entry cap in
        // addSituationHistory.
        return mSituationHistory;
    }

    /**
     * Be careful, though it is read-only, any modification inside will affect
     * DescriptorManager's Data. UI client can use our broadcast for an up to
     * date map.
     * @return all situation categories
     */
    public HashMap<Integer, SituationCategory> getSituationCategories() {
        // Returns the live category map that addSituation and updateSituation consult to accept a
        // situation's mType.
        return mSituationCategories;
    }

    /**
     * Be careful, though it is read-only, any modification inside will affect
     * DescriptorManager's Data. UI client can use our broadcast for an up to
     * date map.
     * @return all keys
     */
    public HashMap<Integer, AwareHubKey> getKeys() {
        // Returns the live key map that validKey scans.
        return mKeys;
    }

}
