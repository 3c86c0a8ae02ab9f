/*
 * Mutable holder for the current weather observation, filled through setters and read back through
 * getters, with dump logging the values under the Weather tag.
 */
package com.intel.awareness.AwareHub.SceneWidget.worldweatheronline;

import android.util.Log;

public class ConditionCurrent {
    private static final String TAG = "Weather";
    private String mCondition;
    private String mCurrTime;
    private String mIconURL;
    /**
     * Humidity is kept as the text supplied, not as a number.
     */
    private String mHumidity;
    /**
     * Fahrenheit and Celsius are stored separately as given; neither setter converts or updates
     * the other.
     */
    private int mTempFahrenheit;
    private int mTempCelsius;
    private String mWindCondition;

    /**
     * Logs all fields except the observation time; unset strings log as null and unset
     * temperatures as 0.
     */
    public void dump() {
        Log.i(TAG, "Current: Condition is " + mCondition);
        Log.i(TAG, "Current: Fahrenheit is " + mTempFahrenheit);
        Log.i(TAG, "Current: Celcius is " + mTempCelsius);
        Log.i(TAG, "Current: Humidity is " + mHumidity);
        Log.i(TAG, "Current: Icon Url is " + mIconURL);
        Log.i(TAG, "Current: Wind Condition is " + mWindCondition);
    }

    public String getTime() {
        return mCurrTime;
    }

    public String getCondition() {
        return mCondition;
    }

    public void setCondition(String condition) {
        mCondition = condition;
    }

    public void setTime(String time) {
        mCurrTime = time;
    }

    public int getTempFahrenheit() {
        return mTempFahrenheit;
    }

    public void setTempFahrenheit(int temp) {
        mTempFahrenheit = temp;
    }

    public int getTempCelsius() {
        return mTempCelsius;
    }

    public void setTempCelsius(int temp) {
        mTempCelsius = temp;
    }

    public String getHumidity() {
        return mHumidity;
    }

    public void setHumidity(String humidity) {
        mHumidity = humidity;
    }

    public String getIconURL() {
        return mIconURL;
    }

    public void setIconURL(String iconURL) {
        mIconURL = iconURL;
    }

    public String getWindCondition() {
        return mWindCondition;
    }

    public void setWindCondition(String windCondition) {
        mWindCondition = windCondition;
    }
}
