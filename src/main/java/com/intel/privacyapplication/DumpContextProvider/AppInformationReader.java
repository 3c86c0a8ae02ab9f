package com.intel.privacyapplication.DumpContextProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.policies.PolicyInfo;
import com.intel.privacyapplication.ui.CustomApplicationInfo;
import com.intel.privacyapplication.utils.ServicesInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process app information for activity
 *
 */
public final class AppInformationReader extends Observable {
    private static final String TAG = "AWARE_PRIVACY";

    /**
     * Created lazily on the first getInstance call. Every caller shares this one instance and its
     * maps.
     */
    private static AppInformationReader sInstance = null;
    private Map<String, List<CustomApplicationInfo>> mServicesAppMap = new HashMap<String, List<CustomApplicationInfo>>();
    private Map<String, CustomApplicationInfo> mAppMap = new HashMap<String, CustomApplicationInfo>();

    private SharedPreferences mPreferences;
    private Context mContext;

    // keys for app information
    private static final String KEY_PACKAGE_NAME = "APP_PACKAGE_NAME";
    private static final String KEY_CERT = "APP_PACKAGE_CERT";
    private static final String KEY_SERVICES = "APP_REGUIRED_SERVICES";
    private static final String KEY_VERSION = "APP_PACKAGE_VERSION";

    /**
     * Get the instance for AppInfoReader
     *
     * @return
     */
    public static synchronized AppInformationReader getInstance() {
        if (sInstance == null) {
            sInstance = new AppInformationReader();
        }
        return sInstance;
    }

    private AppInformationReader() {
        // The application context is used so that the singleton does not hold an activity.
        mContext = AwarePrivacyApp.getInstance().getApplicationContext();
        mPreferences = mContext.getSharedPreferences("AppInforePreferences",
                Context.MODE_PRIVATE);
        // Stored apps are loaded before the first caller gets the instance.
        initial();
    }

    private void initial() {
        // Each preference key is a package name and each value is the JSON built by
        // packageCustomApp. The cast assumes every stored value is a String.
        Map<String, String> appinfos = (Map<String, String>) mPreferences.getAll();
        if (appinfos != null) {
            for (Map.Entry<String, String> tmp : appinfos.entrySet()) {
                String key = tmp.getKey();
                String value = tmp.getValue();

                // change it to custom application information
                CustomApplicationInfo cai = unPackageCustomApp(value);
                // An entry whose JSON fails to parse is skipped here but stays in the preference
                // file.
                if (cai != null) {
                    mAppMap.put(key, cai);
                    // registerApplication notifies observers, so loading sends one notification
                    // per stored app that has services.
                    registerApplication(key, cai);
                }
            }
        }
    }

    /**
     * Refresh the back data and notify observers
     */
    public void refresh() {
        Log.d(TAG, "Refresh the services");
        setChanged();
        notifyObservers();
    }

    /**
     * According to context source identifier to return the list application that has been registed
     *
     * @param identifier
     * @return
     */
    public List<CustomApplicationInfo> getRegisteredAppList(String identifier) {
        // Returns null when no app is registered for the identifier. Otherwise it returns the live
        // internal list.
        return mServicesAppMap.get(identifier);
    }

    /**
     * Get the applicaion information according to the package name
     *
     * @param name, package name
     * @return
     */
    public String getAppInfo(String name) {
        return mPreferences.getString(name, null);
    }

    /**
     * Get the custom application information for the package name
     *
     * @param packageName
     * @return
     */
    public CustomApplicationInfo getAppCustomInfo(String packageName) {
        return mAppMap.get(packageName);
    }

    /**
     * According to the services information, register each context sources.
     *
     * @param packageName
     * @param cai
     */
    public void registerApplication(String packageName, CustomApplicationInfo cai) {
        // Each service id gets this app appended to its list. Registering the same package again
        // adds a second entry.
        Map<String, ServicesInfo> services = cai.getServicesMap();
        if (services == null) {
            Log.e(TAG, "application requried none application" + packageName);
        } else {
            for (String id : services.keySet()) {
                List<CustomApplicationInfo> appList = mServicesAppMap.get(id);
                if (appList == null) {
                    List<CustomApplicationInfo> newAppList = new ArrayList<CustomApplicationInfo>();
                    newAppList.add(cai);
                    mServicesAppMap.put(id, newAppList);
                } else {
                    appList.add(cai);
                    Log.d("HLJ", "has existed and set");
                }
            }
            // Observers are notified only when the app has a services map.
            refresh();
        }
    }

    /**
     * Unregister the application from every context source
     *
     * @param packageName
     */
    public void unRegisterApplication(String packageName) {
        // Only the first matching entry in each list is removed.
        for (List<CustomApplicationInfo> appList : mServicesAppMap.values()) {
            for (CustomApplicationInfo cai : appList) {
                if (cai.getAppPackage().equals(packageName)) {
                    appList.remove(cai);
                    // The break ends the for-each right after remove, so the iterator is never
                    // advanced past a modified list.
                    break;
                }
            }
        }
        refresh();
    }

    /**
     * Update the access status of the applications according to the policy data
     */
    public void updateApplicationAccess(Map<String, PolicyInfo> policyMap) {
        Log.d(TAG, "updateApplicationAccess!!!");
        // Policies naming no application are ignored here. Apps absent from mAppMap are logged and
        // skipped.
        for (PolicyInfo pi : policyMap.values()) {
            String app = pi.getApplication();
            if (app != null) {
                CustomApplicationInfo cai = mAppMap.get(app);
                if (cai == null) {
                    Log.i(TAG, "don't exist app" + app);
                } else {
                    cai.setAccessStatus(pi.isAccess());
                }
            }
        }

        // Rebuilding calls registerApplication once per app, so observers are notified once per
        // app and again below.
        updateAppListInfo();
        setChanged();
        notifyObservers();
    }

    private void updateAppListInfo() {
        // A fresh map replaces the old one. Lists obtained earlier from getRegisteredAppList stop
        // receiving updates.
        mServicesAppMap = new HashMap<String, List<CustomApplicationInfo>>();

        for (Map.Entry<String, CustomApplicationInfo> tmp : mAppMap.entrySet()) {
            String key = tmp.getKey();
            CustomApplicationInfo value = tmp.getValue();
            registerApplication(key, value);
        }

    }

    /**
     * Save the custom application information
     *
     * @param cai
     */
    public void addCustomApp(CustomApplicationInfo cai) {
        if (checkValid(cai)) {
            // The in-memory map is updated first, then the preference file. Registering last means
            // observers are notified after both hold the app. A package stored before (e.g. an
            // update) leaves its old registrations first, so each list holds it once.
            if (mAppMap.containsKey(cai.getAppPackage())) {
                unRegisterApplication(cai.getAppPackage());
            }
            mAppMap.put(cai.getAppPackage(), cai);
            writePreference(cai.getAppPackage(), cai);
            registerApplication(cai.getAppPackage(), cai);
        }
    }

    private boolean checkValid(CustomApplicationInfo cai) {
        return true;
    }

    public void removeCustomApp(String packageName) {
        mAppMap.remove(packageName);
        erasePreference(packageName);
        unRegisterApplication(packageName);
    }

    private void writePreference(String appName, CustomApplicationInfo cai) {
        String caiJsonString = packageCustomApp(cai);
        mPreferences.edit().putString(appName, caiJsonString).commit();
    }

    /**
     * Stored form: {"APP_PACKAGE_NAME":…, "APP_PACKAGE_CERT":…, "APP_PACKAGE_VERSION":…,
     * "APP_REGUIRED_SERVICES":[ids]}. Only service ids are kept, not the ServicesInfo flags.
     */
    private String packageCustomApp(CustomApplicationInfo cai) {
        if (cai == null) {
            Log.i(TAG, "custom application information is null");
            return null;
        } else {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put(KEY_PACKAGE_NAME, cai.getAppPackage());
                jobj.put(KEY_CERT, cai.getAppCert());
                jobj.put(KEY_VERSION, cai.getVersionName());
                JSONArray jarray = new JSONArray();
                // A null services map (an app that requires none) is stored as an empty list.
                if (cai.getServicesMap() != null) {
                    Set<String> services = cai.getServicesMap().keySet();
                    for (String id : services) {
                        jarray.put(id);
                    }
                }
                jobj.put(KEY_SERVICES, jarray);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "package custom application information error");
            }
            // After a JSONException, the partly filled object is still returned.
            return jobj.toString();
        }
    }

    private CustomApplicationInfo unPackageCustomApp(String info) {
        if (info == null) {
            Log.i(TAG, "custom application info is null");
            return null;
        } else {
            Log.d(TAG, "customapplication unpackage:" + info);
            CustomApplicationInfo cai = new CustomApplicationInfo();
            try {
                JSONObject jobj = new JSONObject(info);
                // Package name, cert and services are required; a missing key throws and the
                // method returns null. The version is optional and defaults to "0.1".
                cai.setAppPackage(jobj.getString(KEY_PACKAGE_NAME));
                cai.setAppCert(jobj.getString(KEY_CERT));
                cai.setVersionName(jobj.optString(KEY_VERSION, "0.1"));
                // getString returns an array value as its JSON text, which is then parsed back
                // into an array.
                JSONArray jarray = new JSONArray(jobj.getString(KEY_SERVICES));
                Map<String, ServicesInfo> services = new HashMap<String, ServicesInfo>();
                for (int i = 0; i < jarray.length(); i++) {
                    String id = jarray.getString(i);
                    // Every restored service gets ServicesInfo(true, id, true), whatever flags it
                    // had before saving.
                    ServicesInfo si = new ServicesInfo(true, id, true);
                    services.put(id, si);
                }
                cai.setAppServices(services);
                return cai;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private void erasePreference(String appName) {
        mPreferences.edit().remove(appName).commit();
    }

}
