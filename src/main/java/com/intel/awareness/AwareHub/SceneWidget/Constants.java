/*
 * Shared string keys, intent actions and time-of-day values used in the scene widget's intents and
 * extras.
 */
package com.intel.awareness.AwareHub.SceneWidget;

public class Constants {
    public static final String KEY_POSITION = "key_position";
    public static final String KEY_PACKAGE_NAME = "key_package_name";
    public static final String KEY_URL = "key_url";
    /**
     * CalendarViewsFactory puts each event's data string under this key in the fill-in intent of a
     * calendar row.
     */
    public static final String KEY_CALENDAR_DATA = "key_calendar_data";
    public static final String KEY_TIME_OF_DAY = "key_time_of_day";
    public static final String KEY_TIME_OF_DAY_WAKE_UP = "key_time_of_day_wake_up";
    public static final String ACTION_CLICK_APP = "com.intel.aware.awareness.CLICK_APP";
    public static final String ACTION_CLICK_BROWSER = "com.intel.aware.awareness.CLICK_BROWSER";
    public static final String ACTION_CLICK_CALENDAR = "com.intel.aware.awareness.CLICK_CALENDAR";
    public static final String ACTION_TIME_OF_DAY_CHANGED = "com.intel.aware.awareness.TIME_OF_DAY_CHANGED";
    public static final String ACTION_REFRESH = "com.intel.aware.awareness.REFRESH";
    /**
     * Text forms of the time of day, parallel to the int codes in StatusHolder.
     */
    public static final String VALUE_TIME_OF_DAY_WAKE_UP = "time_of_day_wake_up";
    public static final String VALUE_TIME_OF_DAY_PREPARE_FOR_BED = "time_of_day_prepare_for_bed";
    public static final String VALUE_TIME_OF_DAY_NORMAL = "time_of_day_normal";

}
