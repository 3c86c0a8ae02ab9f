/*
 * Process-wide holder for the current place and time of day, reached through one lazily created
 * instance. Values start as outside and normal and change only through the setters, which accept
 * any int without checking it against the constants.
 */
package com.intel.awareness.AwareHub.SceneWidget;

public final class StatusHolder {
    public static final int PLACE_OFFICE = 1; // Office
    public static final int PLACE_HOME = 2; // Home
    public static final int PLACE_OUTSIDE = 3; // Outside
    public static final int TIME_OF_DAY_PREPARE_FOR_BED = 10;
    public static final int TIME_OF_DAY_WAKE_UP = 11;
    public static final int TIME_OF_DAY_NORMAL = 12;

    private int mPlace = PLACE_OUTSIDE; // Outside
    private int mTimeOfDay = TIME_OF_DAY_NORMAL;

    private static StatusHolder sInstance = null;

    private StatusHolder() {

    }

    /**
     * Created on the first call and reused by every later call.
     */
    public static StatusHolder getInstance() {

        if (sInstance == null) {
            sInstance = new StatusHolder();
        }
        return sInstance;
    }

    public void setPlace(int place) {
        mPlace = place;
    }

    public int getPlace() {
        return mPlace;
    }

    public void setTimeOfDay(int timeOfDay) {
        mTimeOfDay = timeOfDay;
    }

    public int getTimeOfDay() {
        return mTimeOfDay;
    }

}
