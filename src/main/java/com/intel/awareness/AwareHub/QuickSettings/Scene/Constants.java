/*
 * Shared intent-extra keys, request values and scene names for the scene settings screens. It
 * holds no state.
 */
package com.intel.awareness.AwareHub.QuickSettings.Scene;

import android.util.Log;

/**
 *
 * Various constants used across scene modes
 *
 */
public final class Constants {

    private static final String TAG = "Constants";

    public static final String KEY_NEW_POI_ID = "key_new_poi_id";

    public static final int VALUE_NEW_POI = 2;

    public static final String KEY_POIS = "key_pois";

    /**
     * ActivitySelectWifi reads this extra with a default of -1. Only VALUE_FOR_HOME selects home,
     * and any other value selects office.
     */
    public static final String KEY_FOR_WHERE = "key_for_where";

    public static final int VALUE_SHOW_POIS = 3;

    public static final int VALUE_FOR_HOME = 4;

    public static final int VALUE_FOR_OFFICE = 5;
    
    public static final int VALUE_FOR_PREPAREFORBED = 6;

    public static final int VALUE_FOR_WAKEUPTIME = 7;

    // scenes
    public static final int HOME_ORDER = 0;

    public static final int OFFICE_ORDER = 1;


    public static final int VALUE_TYPE_SSID = 8;

    public static final int VALUE_TYPE_POI = 9;

    public static final String KEY_PURPOSE = "key_purpose";

    public static final String KEY_HOME_POIS = "key_home_pois";
    
    public static final String KEY_OFFICE_POIS = "key_office_pois";
    
    /**
     * Stored in Scene.mSceneName and matched with equals, so the exact lowercase text must stay
     * the same for saved scenes to keep matching.
     */
    public static final String SCENE_HOME_NAME = "home";

    public static final String SCENE_OFFICE_NAME = "office";
    
    public static final String SCENE_PREPARE_BED_NAME = "prepareforbed";
    
    public static final String SCENE_WAKE_UP_NAME = "wakeup";
    
    /**
     * The private constructor stops instantiation, and it only logs.
     */
    private Constants() {

        Log.i(TAG, "Constants");
    }

}
