package com.intel.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class Storage {
	
	private StorageOpenHelper storageOpenHelper = null;
	
	public Storage(Context context) {
		storageOpenHelper = new StorageOpenHelper(context);
	}
	
	private static Storage storageInstance = null;
	
	public static Storage getInstance(Context context) {
		/* Only the context passed with the first call is used; later calls
		 * return the already created instance. */
		if (storageInstance == null) {
			storageInstance = new Storage(context);
		}
		return storageInstance;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static Storage getInstance() {
		return storageInstance;
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @param value - Value in String
	 * @return - <code>true</code> if the item was set successfully, 
	 *           <code>false</code> otherwise.
	 */
	public boolean setItem(String key, String value) {
		
		// Key and value names must match the columns of the ITEMS table created in
		// StorageOpenHelper.
		ContentValues content = new ContentValues();
		content.put("key", key);
		content.put("value", value);
		
		return save(key, content);
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @param value - Value in integer
	 * @return - <code>true</code> if the item was set successfully, 
	 *           <code>false</code> otherwise.
	 */
	public boolean setItem(String key, int value) {
		
		ContentValues content = new ContentValues();
		content.put("key", key);
		content.put("value", value);
		
		return save(key, content);
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @param value - Value in boolean
	 * @throws Exception always; boolean values are not supported
	 */
	public boolean setItem(String key, boolean value) throws Exception {		
		
		throw new Exception("setItem is not implemented for boolean data type");
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @param value - Value in double
	 * @return - <code>true</code> if the item was set successfully, 
	 *           <code>false</code> otherwise.
	 */
	public boolean setItem(String key, double value) {
		
		ContentValues content = new ContentValues();
		content.put("key", key);
		content.put("value", value);
		
		return save(key, content);
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @param value - Value in date
	 * @throws Exception always; Date values are not supported
	 */
	public boolean setItem(String key, Date value) throws Exception {						
		
		throw new Exception("setItem is not implemented for Date data type");
	}
	
	
	/**
	 * 
	 * @param key - Key in String
	 * @return value - Returns string value, or <code>null</code> if the key is not stored
	 */
	public String getItemString(String key) {
		
		String value = null;
		Cursor cursor = getQueryResults(key);
		
		if (cursor.moveToFirst()) {
			// Column 1 is value because the query selects all columns of (key, value).
			value = cursor.getString(1);
		}
		cursor.close();
		return value;
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @return value - Returns int value, or -1 if the key is not stored
	 */
	public int getItemInt(String key) {
		
		// -1 is also returned for a stored -1, so callers cannot tell it apart from a missing key.
		int value = -1;
		Cursor cursor = getQueryResults(key);
		
		if (cursor.moveToFirst()) {
			value = cursor.getInt(1);
		}
		cursor.close();
		return value;
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @throws Exception always; boolean values are not supported
	 */
	public boolean getItemBoolean(String key) throws Exception {
		
		throw new Exception("getItemBoolean is not implemented");
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @return value - Returns double value, or -1 if the key is not stored
	 */
	public double getItemDouble(String key) {

		double value = -1;
		Cursor cursor = getQueryResults(key);
		
		if (cursor.moveToFirst()) {
			value = cursor.getDouble(1);
		}
		cursor.close();
		return value;
	}
	
	/**
	 * 
	 * @param key - Key in String
	 * @throws Exception always; Date values are not supported
	 */
	public boolean getItemDate(String key) throws Exception {
		throw new Exception("getItemDate is not implemented");
	}

	/**
	 * 
	 * @param key - Key in String
	 * @return - always <code>true</code>
	 */
	public boolean unset(String key) {
		
		SQLiteDatabase database = storageOpenHelper.getWritableDatabase();
		String whereClause = "key=?";
		String[] whereArgs = {key};
		database.delete("ITEMS", whereClause, whereArgs);
		return true;
	}
	
	public boolean clean() {
		SQLiteDatabase database = storageOpenHelper.getWritableDatabase();		
		String whereClause = null;
		String[] whereArgs = null;
		// A null where clause deletes every row in ITEMS.
		database.delete("ITEMS", whereClause, whereArgs);
		return true;
	}

	/**
	 * Private Member Interfaces
	 */
	private boolean save(String key, ContentValues content) {
		
		// Insert comes first. An existing key raises SQLiteConstraintException from the primary
		// key, which is caught so the update below runs.
		SQLiteDatabase database = storageOpenHelper.getWritableDatabase();
		boolean result = false;
		try {
			if (database.insertOrThrow("ITEMS", null, content) > -1) {
				result = true;
			} else {
				result = false;
			}
		} catch (SQLiteConstraintException e) {}
		
		if (!result) {			
			// In case insert fails, let's try update if Key exists already !
			String whereClause = "key=?";
			String[] whereArgs = {key};
			// update returns the number of rows changed, which is never negative, so reaching this
			// branch always yields true, even when no row has the key.
			if (database.update("ITEMS", content, whereClause, whereArgs) > -1) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Callers must close the returned cursor; each getter does so after reading one row.
	 */
	private Cursor getQueryResults(String key) {
		
		SQLiteDatabase database = storageOpenHelper.getReadableDatabase();
		/** Get by KEY */
		String whereClause = "key=?";
		String[] whereArgs = {key};
		return database.query("ITEMS", null, whereClause, whereArgs, null, null, null);
	}
}
