/*
 * Looks up the device's city for a caller and returns it through a ResultReceiver. Each start runs
 * a lookup on a new HandlerThread. A cached network or GPS fix under an hour old is used at once;
 * otherwise a single network update is requested (GPS if the network provider is disabled) and a
 * 20-second timer thread starts. Once a fix exists, a further thread turns it into a city, first
 * with Geocoder and then with the Google geocoding web service. The result path sets sCanCallBack
 * and calls onHandleIntent directly, and the shared fields carry the fix, the city and the
 * receiver between these threads.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationIntentService extends IntentService {

    static final String TAG = "LocationIntentService";
    public static final String PARCELABLE_FOR_LOCATION = "Parcelableforlocation";
    /**
     * Base of the web geocoding request; the fallback appends latlng=<lat>,<lng>&sensor=true to
     * it.
     */
    public static String QUERYSTRING = "https://maps.googleapis.com/maps/api/geocode/json?";
    /**
     * Seconds the timer thread waits for a requested fix; multiplied by GPS_UPDATE_TIME_CONVERT
     * this gives 20 × 1000 = 20000 ms.
     */
    private static final int GPS_UPDATE_TIME = 20;
    /**
     * 60 * SECONDS_PER_MINUTE = 3600 s. Cached fixes older than that are ignored.
     */
    private static final int LOCATION_TIME_OUT = 60; // 60 minutes
    private static final int SECONDS_PER_MINUTE = 60;
    /**
     * Upper bound on Geocoder calls; the loop stops at the first call that does not throw.
     */
    private static final int LOCATION_QUERY_TIMES = 3;
    /**
     * Chunk size in bytes for reading the web response.
     */
    private static final int ARRAY_INIT_LENGTH = 4096;
    private static final int GPS_UPDATE_TIME_CONVERT = 1000; // from second to ms
    private Intent mIntent;
    /**
     * Cleared on each start and set true just before the lookup or timer thread calls
     * onHandleIntent directly; while it is false, onHandleIntent sends nothing.
     */
    private static boolean sCanCallBack = false;
    private ResultReceiver mResultReceiver = null;
    private Context mContext = null;
    private LocationManager mLocationManager;
    /**
     * Fix being resolved: written on the location thread and read on the geocoding thread.
     */
    private Location mLocation;
    /**
     * City found by the geocoding thread; onHandleIntent sends whatever it holds, null included.
     */
    private String mCurrentCity = null;
    private MyListener mMylistener;

    public LocationIntentService() {
        super("LocationIntentService");
        Log.i(TAG, "LocationIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;
        mIntent = intent;
        sCanCallBack = false;
        // The caller's ResultReceiver arrives under the same key later used for the city; without
        // extras mResultReceiver keeps its current value.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mResultReceiver = bundle.getParcelable(PARCELABLE_FOR_LOCATION);
        }
        // A new HandlerThread per start keeps the location calls off the main thread. Its looper
        // quits once the location it waits for is in hand or the wait is over.
        MyLocationHandlerThread locationThread = new MyLocationHandlerThread("");
        locationThread.getLocation();
        Log.i(TAG, "onStartCommand");
        // super queues the intent for the IntentService worker, but the city itself goes out
        // through the direct onHandleIntent calls from the lookup or timer thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (sCanCallBack) {
            Bundle bundle = new Bundle();
            if (mCurrentCity != null) {
                bundle.putString(PARCELABLE_FOR_LOCATION, mCurrentCity);
            } else {
                // can not get city name
                bundle.putString(PARCELABLE_FOR_LOCATION, null);
            }
            // The result code is 0 in every case; a receiver tells success from failure by whether
            // the city string is null.
            mResultReceiver.send(0, bundle);
            Log.i(TAG, "onHandleIntent");
        }
    }

    private class MyLocationHandlerThread extends HandlerThread {
        private Handler mHandler;

        public MyLocationHandlerThread(String name) {
            super(name);
            // getLooper() blocks until the started thread has its looper; if the thread is no
            // longer alive it returns null, mHandler stays null and getLocation does nothing.
            start();
            final Looper looper = getLooper();
            if (looper != null)
                mHandler = new Handler(looper);
        }

        public void getLocation() {
            if (mHandler != null) {
                // The runnable runs on the location thread, so requestSingleUpdate with a null
                // looper delivers callbacks to this thread's looper, and Looper.myLooper() below
                // names it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        // A fix qualifies only when its time is strictly later than now minus 3600
                        // s; a fix 59 minutes old is used, while one 61 minutes old falls through
                        // to the next source.
                        Calendar timeThres = Calendar.getInstance();
                        // 1 hour time threshold
                        timeThres.add(Calendar.SECOND, 0 - LOCATION_TIME_OUT * SECONDS_PER_MINUTE);
                        mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        // get location from previous cache first
                        if (mLocation != null && mLocation.getTime() > timeThres.getTimeInMillis()) {
                            Log.i(TAG,
                                    "get catched location from network Latitude " + mLocation.getLatitude()
                                            + " Longitude " + mLocation.getLongitude());
                            processCityNameByLocation();
                            // On the cached paths no update was requested, so the location thread
                            // is ended at once.
                            Looper.myLooper().quit();
                        } else {
                            Log.i(TAG, "can not get catched location from network or time out");
                            mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (mLocation != null && mLocation.getTime() > timeThres.getTimeInMillis()) {
                                Log.i(TAG,
                                        "get catched location from gps Latitude "
                                                + mLocation.getLatitude() + " Longitude "
                                                + mLocation.getLongitude());
                                processCityNameByLocation();
                                Looper.myLooper().quit();
                            } else {
                                Log.i(TAG, "can not get catched location from gps or time out");
                                mMylistener = new MyListener();
                                // Network is preferred whenever it is enabled; GPS is asked only
                                // when the network provider is off.
                                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    Log.i(TAG, "get location from network");
                                    mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                                            mMylistener, null);
                                } else {
                                    Log.i(TAG, "get location from gps");
                                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                                            mMylistener, null);
                                }
                                // The timer runs alongside the request, and the looper stays alive
                                // to receive the update until the listener or the timer quits it.
                                waitThreadForLocation();
                            }
                        }
                    }
                });
            }
        }
    }

    private final class MyListener implements LocationListener {
        // Made on the location thread, whose looper delivers the fix.
        private final Looper mLooper = Looper.myLooper();

        /**
         * 当位置发生变化时调用
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "get new location");
            // The fix is stored before geocoding, which reads mLocation on its own thread; the
            // listener then stops updates and ends the location thread.
            mLocation = location;
            processCityNameByLocation();
            mLocationManager.removeUpdates(this);
            mLooper.quit();
        }

        /**
         * 当Status状态码发生变化时
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "onStatusChanged " + provider);
        }

        /**
         * 当Provider可用时调用
         */
        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "onProviderEnabled " + provider);

        }

        /**
         * 当Provider不可用时调用
         */
        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "onProviderDisabled " + provider);

        }
    }

    /**
     * Geocoding does blocking I/O, so it gets its own thread instead of the location or main
     * thread.
     */
    private void processCityNameByLocation() {
        new Thread(new MyRunnableProcessCityName()).start();
    }

    private class MyRunnableProcessCityName implements Runnable {
        /**
         * Starts false for each new runnable; only a non-null locality or a parsed web response
         * sets it true.
         */
        private boolean mAddressGotSuccess;
        @Override
        public void run() {
            Geocoder gc = new Geocoder(mContext);
            // The post-decrement test runs the body with 3, 2 and 1 left, so Geocoder is called at
            // most three times.
            int maxTimes = LOCATION_QUERY_TIMES;
            List<Address> address = null;
            // retry only when the geocoder throws
            while (maxTimes-- > 0 && gc != null) {
                try {
                    address = gc.getFromLocation(mLocation.getLatitude(), // 纬度
                            mLocation.getLongitude(), // 经度
                            1); // 获取的结果个数
                    if (null != address) {
                        Log.i(TAG, address.toString() + "address size" + address.size());
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int number = 0;
            if (null != address) {
                // One result is requested, so usually one entry is seen, and each entry overwrites
                // mCurrentCity; an empty or null list leaves success false and the web fallback
                // runs.
                for (number = 0; number < address.size(); number++) {
                    try {
                        Log.i(TAG, address.get(number).toString());
                        mCurrentCity = address.get(number).getLocality();
                        if (mCurrentCity != null) {
                            Log.i(TAG, "city" + address.get(number).getLocality());
                            mAddressGotSuccess = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "can not get city from geocoder");
                mAddressGotSuccess = false;
            }

            if (!mAddressGotSuccess) {
                // use google location api to get city name
                Log.i(TAG, "get city from googleapis");
                // For a fix at 31.2, 121.5 the query ends with latlng=31.2,121.5&sensor=true.
                String queryString = QUERYSTRING + "latlng=" + mLocation.getLatitude() + ","
                        + mLocation.getLongitude() + "&sensor=true";
                Log.i(TAG, "queryString " + queryString);
                URL url = null;
                try {
                    // Spaces become %20 before URL parsing; a malformed URL skips the web request
                    // and leaves mCurrentCity as the Geocoder stage set it.
                    queryString = queryString.replace(" ", "%20");
                    url = new URL(queryString);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mAddressGotSuccess = false;
                }
                if (url != null) {
                    InputStream is = null;
                    try {
                        is = url.openStream();

                        // The body is read in 4096-byte chunks until read returns -1, and each
                        // chunk is decoded with the platform default charset and appended.
                        byte[] byt = new byte[ARRAY_INIT_LENGTH];
                        int n = 0;
                        StringBuffer out = new StringBuffer();
                        while ((n = is.read(byt)) != -1) {
                            String str = new String(byt, 0, n);
                            out.append(str);
                            Log.i(TAG, "n = " + n);
                        }
                        Log.i(TAG, "length out " + out.length());
                        JSONObject json = new JSONObject(out.toString());
                        // Only the first entry of results is examined; a missing or empty results
                        // array throws JSONException, which marks failure and closes the stream.
                        JSONArray jsonarray = json.getJSONArray("results").getJSONObject(0)
                                .getJSONArray("address_components");
                        Log.i(TAG, jsonarray.toString());
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonObj = jsonarray.getJSONObject(i);
                            Log.i(TAG, jsonObj.toString());
                            JSONArray jsonarr = jsonObj.getJSONArray("types");
                            Log.i(TAG, jsonarr.getString(0));
                            // The first component whose first type is locality supplies
                            // short_name; if none matches, mCurrentCity keeps its Geocoder value
                            // and success is still set true.
                            if ("locality".equals(jsonarr.getString(0))) {
                                mCurrentCity = jsonObj.getString("short_name");
                                Log.i(TAG, "city name got from google api " + mCurrentCity);
                                break;
                            }
                        }
                        mAddressGotSuccess = true;
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mAddressGotSuccess = false;
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mAddressGotSuccess = false;
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "get new location");
            // After both stages the flag is set and onHandleIntent is called from this thread,
            // sending mCurrentCity, which is null if neither stage found a locality.
            sCanCallBack = true;
            onHandleIntent(mIntent);
        }
    }

    private void waitThreadForLocation() {
        // Started only on the path that requests a fresh update.
        new Thread(new MyRunnableWaitGPS()).start();
    }

    private class MyRunnableWaitGPS implements Runnable {
        // Made on the location thread, whose looper delivers the fix.
        private final Looper mLooper = Looper.myLooper();

        @Override
        public void run() {
            try {
                // Sleeps 20000 ms, then cancels the request, ends the location thread and sends
                // mCurrentCity; if the sleep is interrupted, the catch skips the callback.
                Thread.sleep(GPS_UPDATE_TIME * GPS_UPDATE_TIME_CONVERT);
                mLocationManager.removeUpdates(mMylistener);
                mLooper.quit();
                Log.i(TAG, "anyway, call back with null city name");
                sCanCallBack = true;
                onHandleIntent(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
