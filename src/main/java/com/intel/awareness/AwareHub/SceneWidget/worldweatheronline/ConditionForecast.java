/*
 * Mutable holder for one day's forecast: date text, condition, icon URL and integer minimum and
 * maximum temperatures, with dump logging them all under the Weather tag.
 */
package com.intel.awareness.AwareHub.SceneWidget.worldweatheronline;

import android.util.Log;

public class ConditionForecast {
    private static final String TAG = "Weather";
    private String mCondition;
    /**
     * The date is stored as the text supplied; no parsing or format check is done here.
     */
    private String mDate;
    private String mIconURL;
    private int mMinTemp;
    private int mMaxTemp;

    public void dump() {
        Log.i(TAG, "Forecast: Date " + mDate);
        Log.i(TAG, "Forecast: Min Temperature is " + mMinTemp);
        Log.i(TAG, "Forecast: Max Temperature is " + mMaxTemp);
        Log.i(TAG, "Forecast: Icon Url is " + mIconURL);
        Log.i(TAG, "Forecast: Condition is " + mCondition);
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    /**
     * The Celsius accessors read and write mMinTemp and mMaxTemp directly; no unit conversion
     * happens here.
     */
    public int getMinTempCelsius() {
        return mMinTemp;
    }

    public void setMinTempCelsius(int tempMin) {
        mMinTemp = tempMin;
    }

    public int getMaxTempCelsius() {
        return mMaxTemp;
    }

    public void setMaxTempCelsius(int tempMax) {
        mMaxTemp = tempMax;
    }

    public void setIconURL(String iconURL) {
        mIconURL = iconURL;
    }

    public String getIconURL() {
        return mIconURL;
    }

    public void setCondition(String condition) {
        mCondition = condition;
    }

    public String getCondition() {
        return mCondition;
    }

}
