package com.intel.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *  StorageOpenHelper for the Persistent Storage using SQLiteOpenHelper
 */
public class StorageOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which leaves the existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "CSDKDataBase";
    // Defines key as primary key
    private static final String CREATE_TABLE_QUERY = "CREATE TABLE ITEMS ( key TEXT PRIMARY KEY, value BLOB)";

    private static final String TABLE_NAME = "ITEMS";

    StorageOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // The primary key on key is what makes the insert in Storage.save fail for an existing key
        // and fall back to update.
        database.execSQL(CREATE_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) { }
}
