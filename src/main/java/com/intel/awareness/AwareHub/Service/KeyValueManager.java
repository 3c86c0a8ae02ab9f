package com.intel.awareness.AwareHub.Service;

import java.util.HashMap;

/**
 * Description:
 * Stores and retrieves in-memory key/value pairs shared through a singleton.
 * */
public class KeyValueManager {
    /** Sharable memory to save the key/value pair */
    private HashMap<String, String> mPairs = new HashMap<String, String>();

    /**
     * Created lazily on first getInstance() and shared by all callers after that.
     */
    private static KeyValueManager sInstance = null;

    /**
     * Get the instance for KeyValueManager, currently we use singleton
     */
    public static synchronized KeyValueManager getInstance() {
        if (sInstance == null) {
            sInstance = new KeyValueManager();
        }

        return sInstance;
    }

    public void setValue(String key, String value) {
        /** Lock for update */
        synchronized (this) {
            mPairs.put(key, value);
        }
    }

    /**
     * HashMap accepts a null key and null values, so a null result cannot distinguish a missing
     * key from a stored null.
     */
    public String getValue(String key) {
        String result = null;

        /** Lock so that updates from other threads are seen */
        synchronized (this) {
            result = mPairs.get(key);
        }

        return result;
    }

}
