/*
 * Aggregates one weather report: an optional current condition, a list of daily forecasts, a city
 * name and two report dates. Callers fill it through the setters, and date strings are parsed with
 * the yyyy-MM-dd pattern. An unparsable string leaves the matching date null, which makes the
 * next-day and display getters return null. getNextDayCondition uses the two parsed dates to pick
 * tomorrow's forecast entry, while the display strings come from the clock reading taken when the
 * object was built.
 */
package com.intel.awareness.AwareHub.SceneWidget.worldweatheronline;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Weather {
    private static final String TAG = "Weather";

    /**
     * Condition texts exposed as constants; RAIN and LIGHT_DRIZZLE share the same text, so
     * comparisons against either match the same condition.
     */
    public final static String CLEAR = "Clear";

    public final static String PARTLY_CLOUDY = "Partly Cloudy";

    public final static String CLOUDY = "Cloudy";

    public final static String OVERCAST = "Overcast";

    public final static String MOSTLY_CLOUDY = "Mostly Cloudy";

    public final static String MOSTLY_SUNNY = "Mostly Sunny";

    public final static String PARTLY_SUNNY = "Partly Sunny";

    public final static String SUNNY = "Sunny";

    public final static String RAIN = "Light drizzle";

    private final static String COMMA = ",";
    private final static int FORECAST_INITIAL_CAPACITY = 4;

    public final static String PATCHY_RAIN_NEARBY = "Patchy rain nearby";
    public final static String PATCHY_LIGHT_DRIZZLE = "Patchy light drizzle";
    public final static String LIGHT_DRIZZLE = "Light drizzle";
    public final static String PATCHY_LIGHT_RAIN = "Patchy light rain";
    public final static String MODERATE_RAIN = "Moderate rain";
    public final static String MODERATE_RAIN_SHOWER = "Moderate or heavy rain shower";
    public final static String MODERATE_RAIN_THUNDER = "Moderate or heavy rain in area with thunder";

    public static final String MIST = "Mist";
    public static final String HAZE = "Haze";
    public static final String FOG = "Fog";


    public static final String THUNDER_STORM = "Thunderstorm";

    public static final String CHANCE_OF_RAIN = "Chance of Rain";
    public static final String CHANCE_OF_THUNDERSTORM = "Chance of Thunderstorm";
    public static final String CHANCE_OF_STORM = "Chance of Storm";

    private ConditionCurrent mConditionCurrent = null;
    /**
     * getForecastConditions returns this list itself, so callers add to it directly.
     * getNextDayCondition and getLastForecastCondition index into it by position.
     */
    private ArrayList<ConditionForecast> mConditionsForecast = new ArrayList<ConditionForecast>(
            FORECAST_INITIAL_CAPACITY);

    // For enlist time , e.g. 2012-12-06
    private String mFormatStringForecastDate = "yyyy-MM-dd";
    // String format to display in UI
    private String mFormatStringDisplay = "MMM dd, yyyy E";

    /**
     * Both formatters use the device's default locale and time zone.
     */
    private SimpleDateFormat mForecastDateFormatter = new SimpleDateFormat(mFormatStringForecastDate);
    private SimpleDateFormat mDisplayFormatter = new SimpleDateFormat(mFormatStringDisplay);
    private Date mCurrentDate;
    private Date mForecastDate;
    private String mCurrentDateString;
    private String mForecastDateString;

    private String mCity;

    /**
     * Captured once at construction; the display strings are built from this instant, not from the
     * parsed report dates.
     */
    private Date mRealDate = Calendar.getInstance().getTime();

    public void dump() {
        Log.i(TAG, "Current Date is " + mCurrentDate);
        Log.i(TAG, "Forecast Date is " + mForecastDate);
        if (mConditionCurrent != null) {
            mConditionCurrent.dump();
        }
        for (ConditionForecast cf : mConditionsForecast) {
            cf.dump();
        }
    }

    public ConditionCurrent getCurrentCondition() {
        return mConditionCurrent;
    }

    public void setCurrentCondition(ConditionCurrent conditionCurrent) {
        mConditionCurrent = conditionCurrent;
    }

    public ArrayList<ConditionForecast> getForecastConditions() {
        return mConditionsForecast;
    }

    /**
     * Get display content of Next Day, which is ConditionForecast type
     * 
     * @return the forecast for the day after the current date, or null if a date is unknown
     */
    public ConditionForecast getNextDayCondition() {

        ConditionForecast  nextDayCondition = null;

        if ((mCurrentDate == null) || (mForecastDate == null)) {
            return null;
        }

        Calendar tCurDate = Calendar.getInstance();
        tCurDate.setTime(mCurrentDate);
        Calendar tForecastDate = Calendar.getInstance();
        tForecastDate.setTime(mForecastDate);

        // Only DAY_OF_YEAR is compared, so the year is ignored. If the forecast starts on the
        // current day (both day 340, say), index 0 is today and index 1 is tomorrow; otherwise the
        // first entry is taken as tomorrow. The list must hold at least two entries in the first
        // case and one in the second, or get throws IndexOutOfBoundsException.
        if (tCurDate.get(Calendar.DAY_OF_YEAR) == tForecastDate.get(Calendar.DAY_OF_YEAR)) {
            nextDayCondition = mConditionsForecast.get(1);
        } else {
            nextDayCondition = mConditionsForecast.get(0);
        }
        return nextDayCondition;
    }

    /**
     * Returns the construction-time date plus one day in MMM dd, yyyy E form; mCurrentDate only
     * gates the null result, and its value is not used.
     */
    public String getNextDayDisplayString() {
        if (mCurrentDate == null) {
            return null;
        }
        Calendar tCurDate = Calendar.getInstance();
        tCurDate.setTime(mRealDate);
        tCurDate.add(Calendar.DAY_OF_YEAR, 1);
        return mDisplayFormatter.format(tCurDate.getTime());
    }

    public ConditionCurrent getTodayCondition() {
        return mConditionCurrent;
    }

    /**
     * Formats the construction-time date; like the next-day string, it returns null until a
     * current date string has parsed.
     */
    public String getTodayDisplayString() {
        if (mCurrentDate == null) {
            return null;
        }
        Calendar tCurDate = Calendar.getInstance();
        tCurDate.setTime(mRealDate);
        return mDisplayFormatter.format(tCurDate.getTime());
    }

    /**
     * Returns the final forecast entry; an empty list makes the index -1 and get throws
     * IndexOutOfBoundsException.
     */
    public ConditionForecast getLastForecastCondition() {
        Log.i(TAG, "getLastForecastCondition index = " + (mConditionsForecast.size() - 1));
        return mConditionsForecast.get(mConditionsForecast.size() - 1);
    }

    /**
     * Stores the raw text and parses it; a ParseException sets mCurrentDate to null rather than
     * keeping an older date.
     */
    public void setCurrentDateString(String currentDate) {
        mCurrentDateString = currentDate;
        Log.i(TAG, "Current Date String set to " + mCurrentDateString);
        try {

            mCurrentDate = mForecastDateFormatter.parse(mCurrentDateString);
        } catch (ParseException e) {
            mCurrentDate = null;
        }
    }

    public void setForecastDateString(String forecastDate) {
        mForecastDateString = forecastDate;
        try {
            mForecastDate = mForecastDateFormatter.parse(mForecastDateString);
        } catch (ParseException e) {
            mForecastDate = null;
        }
    }

    public void setCity(String city) {
        Log.i(TAG, "setCity " + city);
        mCity = city;
    }

    /**
     * Returns the text before the first comma, so a stored value of Paris,France yields Paris;
     * without a comma the whole value is returned. A null city makes indexOf throw, which the
     * catch turns into a null result.
     */
    public String getCity() {
        Log.i(TAG, "getCity " + mCity);
        String tCity = null;
        int tIndex = 0;
        try {
            tIndex = mCity.indexOf(COMMA);
            if (tIndex != -1) {
                tCity = mCity.substring(0, tIndex);
            } else {
                tCity = mCity;
            }
        } catch (Exception e) {
            tCity = null;
        }
        return tCity;
    }

}
