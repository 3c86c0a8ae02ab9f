/*
 * Rebuilds the scene widget's RemoteViews on one background HandlerThread. The public update
 * methods only post message codes, and handleMessage, running on that thread, either rebuilds
 * every widget instance or just tells the host that a list's data changed. A full rebuild does
 * four things: it fills the place row, wires the calendar, app and browser lists to their
 * RemoteViewsService adapters, and inflates a weather sub-layout into the weather container.
 * Weather takes two rounds. The first starts a location service whose result receiver stores the
 * city, sets mUpdateWeather and posts MSG_UPDATE_WEATHER; the second fetches the weather for that
 * city and pushes it. mUpdateWeather and mCitynameFromService are the state shared between that
 * receiver and the rebuild.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.RemoteViews;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.ConditionCurrent;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.ConditionForecast;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.Weather;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.WorldWeatherOnLine;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 *
 * The class is used to update AwareSceneWidget
 *
 */
public final class AwareSceneWidgetUpdater implements Handler.Callback {

    private static final String TAG = "AwareSceneWidgetUpdater";

    /**
     * Lazily created by getInstance; holds the worker thread and handler for the rest of the
     * process.
     */
    private static AwareSceneWidgetUpdater sInstance = null;

    private Context mContext;
    private ComponentName mComponent;
    private AppWidgetManager mWidgetManager;
    private StatusHolder mStatusHolder;
    private String mBlank;
    private String mFailedToGetWeather;
    private String mCelsius;

    /**
     * Last city the location service reported; kept when a later report has no city, and still
     * null before the first report.
     */
    private String mCitynameFromService = null;

    /**
     * Selects which weather pass the next rebuild runs: false starts a location lookup, true
     * fetches weather. Set by the result receiver, cleared at the end of every full rebuild.
     */
    private boolean mUpdateWeather = false;

    /**
     * Keys are exact condition texts as the weather data returns them, after one trailing space is
     * trimmed; unmatched texts fall back to the generic weather icon.
     */
    private HashMap<String, Integer> mWeatherImageMap = new HashMap<String, Integer>();

    /**
     * Remembered so the second weather pass can stop the same service the first pass started.
     */
    private Intent mIntentForLocation = null;

    /**
     * Date.toString splits on spaces into day name, month, day of month, time, zone and year, so
     * index 3 is the HH:mm:ss part.
     */
    private static final int TIME_FIELD_INDEX = 3;

    public static final String PARCELABLE_FOR_LOCATION = "Parcelableforlocation";

    /**
     * Update weather
     */
    public static final int MSG_UPDATE_WEATHER = 1;

    /**
     * Update calendar
     */
    public static final int MSG_UPDATE_CALENDAR = 2;

    /**
     * Update app browser
     */
    public static final int MSG_UPDATE_APP_BROWSER = 3;

    /**
     * Update all info
     */
    public static final int MSG_UPDATE_ALL = 100;

    /**
     * Constructor of the class AwareSceneWidgetUpdater
     *
     * @param context The context
     */
    private AwareSceneWidgetUpdater(Context context) {
        // mWorker is a field initializer declared at the end of the class, but Java runs all field
        // initializers before this body, so it already exists here.
        mWorker.start();
        // getLooper waits until the started thread has prepared its looper, so the handler below
        // is bound to the worker and not to the caller's thread.
        Looper looper = mWorker.getLooper();
        if (looper != null) {
            mWorkerHandler = new Handler(looper, this);
        }
        mContext = context;
        mComponent = new ComponentName(mContext, AwareSceneWidgetProvider.class);
        mWidgetManager = AppWidgetManager.getInstance(mContext);
        mStatusHolder = StatusHolder.getInstance();
        mWeatherImageMap.put("Mostly Sunny", R.drawable.ic_weather_mostly_sunny);
        mWeatherImageMap.put("Mostly Cloudy", R.drawable.ic_weather_mostly_cloudy);
        mWeatherImageMap.put("Partly Sunny", R.drawable.ic_weather_partly_sunny);
        mWeatherImageMap.put("Partly Cloudy", R.drawable.ic_weather_partly_cloudy);
        mWeatherImageMap.put("Patchy light rain", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Patchy rain nearby", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Patchy light drizzle", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Moderate rain", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Moderate or heavy rain shower", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Moderate or heavy rain in area with thunder", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Light drizzle", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Chance of Storm", R.drawable.ic_weather_chance_of_storm);
        mWeatherImageMap.put("Chance of Thunderstorm", R.drawable.ic_weather_chance_of_thunderstorm);
        mWeatherImageMap.put("Chance of Rain", R.drawable.ic_weather_chance_of_rain);
        mWeatherImageMap.put("Cloudy", R.drawable.ic_weather_cloudy);
        mWeatherImageMap.put("Sunny", R.drawable.ic_weather_sunny);
        mWeatherImageMap.put("Thunderstorm", R.drawable.ic_weather_thunderstorm);
        mWeatherImageMap.put("Haze", R.drawable.ic_weather_haze);
        mWeatherImageMap.put("Clear", R.drawable.ic_weather_clear);
        mWeatherImageMap.put("Light drizzle", R.drawable.ic_weather_rain);
        mWeatherImageMap.put("Mist", R.drawable.ic_weather_haze);
        mWeatherImageMap.put("Fog", R.drawable.ic_weather_haze);
        mWeatherImageMap.put("Overcast", R.drawable.ic_weather_cloudy);
        // Display strings are read once here and reused for every failed or successful weather
        // render.
        mBlank = mContext.getResources().getString(R.string.as_blank);
        mFailedToGetWeather = mContext.getResources().getString(R.string.as_failed_to_get_weather);
        mCelsius = mContext.getResources().getString(R.string.as_celsius);
    }

    /**
     * Get the unique instance of AwareSceneWidgetUpdater
     *
     * @param context The context
     * @return instance of the class
     */
    public static AwareSceneWidgetUpdater getInstance(Context context) {
        // The context from the first call is the one kept; contexts passed on later calls are
        // ignored.
        if (sInstance == null) {
            sInstance = new AwareSceneWidgetUpdater(context);
        }
        return sInstance;
    }

    /**
     * Send update weather message
     */
    public void updateWeather() {
        // Every update method only queues a message; the actual work happens later on the worker
        // in handleMessage, in posting order.
        Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE_WEATHER);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Send update calendar message
     */
    public void updateCalendar() {
        Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE_CALENDAR);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Send update app browser message
     */
    public void updateAppBrowser() {
        Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE_APP_BROWSER);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Send update all message
     */
    public void updateAll() {
        Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE_ALL);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Fills the place row from StatusHolder's current place; a place other than the three handled
     * leaves the row as the layout defines it.
     */
    private void updateEvent(RemoteViews rv) {
        int place = mStatusHolder.getPlace();
        Calendar nowC = Calendar.getInstance();
        // The "Since" time is the time of this rebuild, taken from the HH:mm:ss field of the
        // default Date string.
        String now = nowC.getTime().toString();
        String[] nowFields = now.split(" ");
        if (StatusHolder.PLACE_HOME == place) {
            rv.setTextViewText(R.id.trigger_time, "Since " + nowFields[TIME_FIELD_INDEX]);
            rv.setTextViewText(R.id.places_description, "Home");
            rv.setImageViewResource(R.id.places_img, R.drawable.ic_scene_home);
        } else if (StatusHolder.PLACE_OFFICE == place) {
            rv.setTextViewText(R.id.trigger_time, "Since " + nowFields[TIME_FIELD_INDEX]);
            rv.setTextViewText(R.id.places_description, "Office");
            rv.setImageViewResource(R.id.places_img, R.drawable.ic_scene_office);
        } else if (StatusHolder.PLACE_OUTSIDE == place) {
            rv.setTextViewText(R.id.trigger_time, "Since " + nowFields[TIME_FIELD_INDEX]);
            rv.setTextViewText(R.id.places_description, "OutSide");
            rv.setImageViewResource(R.id.places_img, R.drawable.ic_scene_outside);
        }
    }

    /**
     * Works in two passes, switched by mUpdateWeather. The first pass only starts
     * LocationIntentService and returns with rv untouched. When the service reports back,
     * LocationResultReceiver sets the flag and posts MSG_UPDATE_WEATHER. The rebuild that follows takes
     * the else branch and fetches weather.
     */
    private void updateWeather(RemoteViews rv) {
        boolean weatherUpdateSuccess = false;
        if (!mUpdateWeather) {
            Log.i(TAG, "update weather , get location");
            mIntentForLocation = new Intent(mContext, LocationIntentService.class);
            Bundle bundle = new Bundle();
            // A Handler built without a looper binds to the calling thread; since this runs from
            // handleMessage, onReceiveResult is delivered on the worker and queued behind any
            // rebuild in progress.
            Handler handler = new Handler();
            bundle.putParcelable(PARCELABLE_FOR_LOCATION, new LocationResultReceiver(handler));
            mIntentForLocation.putExtras(bundle);
            // This pass leaves rv untouched, so the weather sub-layout shows its layout defaults
            // until the second pass.
            mContext.startService(mIntentForLocation);
            Log.i(TAG, "update weather , start location service");
        } else {
            Log.i(TAG, "update weather in progress");
            if (mIntentForLocation != null) {
                // The location service has already delivered its result by the time this pass
                // runs, so it is stopped here.
                mContext.stopService(mIntentForLocation);
            }
            int tempCelsius = 0;
            int imageId = 0;
            int degree = 0;
            String city = null;
            String date = null;
            String condition = null;
            try {
                // Runs synchronously on the worker; any exception from here to the render lands in
                // the catch and then in the failure branch.
                Weather weather = WorldWeatherOnLine.getWeather(mCitynameFromService);
                int timeOfDay = mStatusHolder.getTimeOfDay();
                if (weather != null) {
                    weather.dump();
                    city = weather.getCity();
                    if (city == null) {
                        city = mCitynameFromService;
                    }
                    // Before bed the widget shows tomorrow's forecast with its maximum
                    // temperature; at every other time of day it shows current conditions.
                    switch (timeOfDay) {
                        case StatusHolder.TIME_OF_DAY_PREPARE_FOR_BED:
                            ConditionForecast conditionF = weather.getNextDayCondition();
                            if (conditionF != null) {
                                tempCelsius = conditionF.getMaxTempCelsius();
                                degree = tempCelsius;
                                date = weather.getNextDayDisplayString();
                                condition = conditionF.getCondition();
                                // Trims one trailing space so the text can match a map key, for
                                // example "Sunny " becomes "Sunny".
                                if (condition.endsWith(" ")) {
                                    condition = condition.substring(0, condition.length() - 1);
                                }
                                Log.i(TAG, "condition "  + condition + "end");
                                if (mWeatherImageMap.containsKey(condition)) {
                                    Integer mappedImageId = mWeatherImageMap.get(condition);
                                    if (mappedImageId != null) {
                                        imageId = mappedImageId;
                                    }
                                } else {
                                    imageId = R.drawable.ic_weather;
                                    Log.i(TAG, "default imageId = default");
                                }
                            }
                            break;
                        default:
                            // A null current condition throws on the next line and so ends in the
                            // failure branch.
                            ConditionCurrent conditionC = weather.getCurrentCondition();
                            tempCelsius = conditionC.getTempCelsius();
                            degree = tempCelsius;
                            date = weather.getTodayDisplayString();
                            condition = conditionC.getCondition();
                            if (condition.endsWith(" ")) {
                                condition = condition.substring(0, condition.length() - 1);
                            }
                            Log.i(TAG, "condition " + condition + "end");
                            if (mWeatherImageMap.containsKey(condition)) {
                                Integer mappedImageId = mWeatherImageMap.get(condition);
                                if (mappedImageId != null) {
                                    imageId = mappedImageId;
                                }
                            } else {
                                imageId = R.drawable.ic_weather;
                                Log.i(TAG, "default imageId = default");
                            }
                            break;
                    }
                    // On success the icon's click broadcasts an action other than ACTION_REFRESH;
                    // only the failure branch wires the icon to refresh.
                    rv.setImageViewResource(R.id.weather_icon, imageId);
                    Intent refreshIntent = new Intent(mContext, AwareSceneWidgetProvider.class);
                    refreshIntent.setAction("None");
                    PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
                            mContext, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.weather_icon, refreshPendingIntent);
                    // The temperature is shown with the Celsius suffix string, for example 23
                    // followed by mCelsius.
                    rv.setTextViewText(R.id.degree, degree + mCelsius);
                    rv.setTextViewText(R.id.date, date);
                    rv.setTextViewText(R.id.weather_description,
                            condition + " " + city);
                    weatherUpdateSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached both when getWeather returns null and when any step above throws. It blanks
            // the texts, shows the failure message and turns the icon into a refresh button.
            if (!weatherUpdateSuccess) {
                Log.i(TAG, "Failed To Get Weather");
                rv.setTextViewText(R.id.degree, mBlank);
                rv.setTextViewText(R.id.date, mBlank);
                rv.setTextViewText(R.id.weather_description, mFailedToGetWeather);
                Intent refreshIntent = new Intent(mContext, AwareSceneWidgetProvider.class);
                refreshIntent.setAction(Constants.ACTION_REFRESH);
                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
                        mContext, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.weather_icon, refreshPendingIntent);
                rv.setImageViewResource(R.id.weather_icon, R.drawable.selector_refresh);
            }
            Log.i(TAG, "weather update end");
        }

    }

    @SuppressWarnings("deprecation")
    private void updateCalendar(Context context, RemoteViews widget, int widgetId) {
        Log.i(TAG, "updateCalendar");
        int timeOfDay = mStatusHolder.getTimeOfDay();
        Intent intent = new Intent(context, CalendarFactoryService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent extras are ignored when intents are compared, so encoding the intent as its own
        // data URI keeps the adapter intents of different widget ids distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.calendar_list, intent);
        Calendar currentCal = Calendar.getInstance();
        // Before bed the heading shows tomorrow's date, matching the next-day weather shown at
        // that time.
        if (timeOfDay == StatusHolder.TIME_OF_DAY_PREPARE_FOR_BED) {
            currentCal.add(Calendar.DATE, 1);
        }
        Date date = new Date(currentCal.getTimeInMillis());
        SimpleDateFormat outputFormat = new SimpleDateFormat(
                "MMM.dd EEE");
        String calendarDate = outputFormat.format(date);
        widget.setTextViewText(R.id.calendar_date, calendarDate);
        Intent onClickIntent = new Intent(context, AwareSceneWidgetProvider.class);
        onClickIntent.setAction(Constants.ACTION_CLICK_CALENDAR);
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context,
                                                                              0,
                                                                              onClickIntent,
                                                                              PendingIntent.FLAG_UPDATE_CURRENT);
        // List items only set fill-in intents; the host merges each one into this template when an
        // item is clicked.
        widget.setPendingIntentTemplate(R.id.calendar_list, onClickPendingIntent);
        // Makes the calendar factory's onDataSetChanged run, so the list reloads on every full
        // rebuild.
        mWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.calendar_list);
    }

    /**
     * Same wiring as the calendar list, for the app list backed by AppHistoryFactoryService; the
     * click template also carries the widget id.
     */
    private void updateApp(Context context, RemoteViews widget, int widgetId) {
        Log.i(TAG, "updateApp");
        Intent intent = new Intent(context, AppHistoryFactoryService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.app_browser_app, intent);
        Intent onClickIntent = new Intent(context, AwareSceneWidgetProvider.class);
        onClickIntent.setAction(Constants.ACTION_CLICK_APP);
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context,
                                                                              0,
                                                                              onClickIntent,
                                                                              PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setPendingIntentTemplate(R.id.app_browser_app, onClickPendingIntent);
        mWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.app_browser_app);
    }

    /**
     * Same wiring for the browser list; its items' fill-in intents add the position and URL to
     * this template.
     */
    private void updateBrowser(Context context, RemoteViews widget, int widgetId) {
        Log.i(TAG, "updateBrowser");
        Intent intent = new Intent(context, BrowserHistoryFactoryService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.app_browser_browser, intent);
        Intent onClickIntent = new Intent(context, AwareSceneWidgetProvider.class);
        onClickIntent.setAction(Constants.ACTION_CLICK_BROWSER);
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context,
                                                                              0,
                                                                              onClickIntent,
                                                                              PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setPendingIntentTemplate(R.id.app_browser_browser, onClickPendingIntent);
        mWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.app_browser_browser);
    }

    /**
     * Refreshes the calendar list data for every widget instance without rebuilding their views.
     */
    private void notifyCalendar() {
        int[] ids = mWidgetManager.getAppWidgetIds(mComponent);
        mWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.calendar_list);
    }

    private void notifyBrowser() {
        int[] ids = mWidgetManager.getAppWidgetIds(mComponent);
        mWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.app_browser_browser);
    }

    private void notifyApp() {
        int[] ids = mWidgetManager.getAppWidgetIds(mComponent);
        mWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.app_browser_app);
    }

    /**
     * Builds fresh RemoteViews for each widget id, so earlier view settings do not carry over
     * between rebuilds.
     */
    private void updateAllRemoteViews() {
        int[] ids = mWidgetManager.getAppWidgetIds(mComponent);
        for (int i = 0; i < ids.length; i++) {
            RemoteViews widget = new RemoteViews(mContext.getPackageName(), R.layout.aware_scene_widget);
            RemoteViews weather = new RemoteViews(mContext.getPackageName(), R.layout.weather);
            updateEvent(widget);
            updateCalendar(mContext, widget, ids[i]);
            updateApp(mContext, widget, ids[i]);
            updateBrowser(mContext, widget, ids[i]);
            // Clearing the container first keeps repeated rebuilds from stacking weather layouts.
            widget.removeAllViews(R.id.weather_container);
            widget.addView(R.id.weather_container, weather);
            // The first push shows the other sections before the weather work, which in the second
            // pass waits on a network fetch.
            mWidgetManager.updateAppWidget(ids[i], widget);
            // one location request per pass; the weather pass serves every widget
            if (mUpdateWeather || i == 0) {
                // In the first pass only the widget at index 0 starts a location lookup; the other
                // widgets keep their default weather layout until the second pass.
                updateWeather(weather);
            }
            // Sends the widget again after the weather views have been filled.
            mWidgetManager.updateAppWidget(ids[i], widget);
        }
        // cleared after the pass, so the next refresh asks for a fresh location again
        mUpdateWeather = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // MSG_UPDATE_ALL and MSG_UPDATE_WEATHER both run a full rebuild; mUpdateWeather decides
        // which weather pass that rebuild runs.
        switch (msg.what) {
            case MSG_UPDATE_ALL:
                updateAllRemoteViews();
                break;
            case MSG_UPDATE_CALENDAR:
                notifyCalendar();
                break;
            case MSG_UPDATE_APP_BROWSER:
                notifyApp();
                notifyBrowser();
                break;
            case MSG_UPDATE_WEATHER:
                updateAllRemoteViews();
                break;
            default:
                break;
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing here.
        return false;
    }

    /**
     * The receiver for receive result from location service
     */
    private final class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
            Log.i(TAG, "resultreceiver");
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // The service returns the city under the same key used to pass this receiver to it.
            String tempCity = resultData.getString(PARCELABLE_FOR_LOCATION);
            Log.i(TAG, "onReceiveResult " + tempCity);
            if (tempCity != null) {
                mCitynameFromService = tempCity;
            } else {
                Log.i(TAG, "can not get city name, use last city name " + mCitynameFromService);
            }
            // The second pass runs even when no city came back; it then uses the last known city,
            // or null if none was ever reported.
            mUpdateWeather = true;
            updateWeather();
        }
    }

    /**
     * Single worker thread that every update message and the location result run on, in the order
     * they were posted.
     */
    private HandlerThread mWorker = new HandlerThread("AwareSceneWidgetUpdater");
    private Handler mWorkerHandler;
}
