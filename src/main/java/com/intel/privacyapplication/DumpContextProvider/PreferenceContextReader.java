/*
 * Keeps an in-memory view of the context services listed in one shared preferences file and tells
 * observers when it changes. On creation the singleton registers a change listener, so any edit to
 * the file calls refresh. refresh parses every stored value into a ServiceInfo keyed by its
 * identifier, carries each service's access flag over from the previous map, rebuilds the list and
 * notifies observers. updateServiceAccess sets access flags from policies on the current objects
 * and notifies as well; refresh replaces the map, while both methods replace the list.
 */
package com.intel.privacyapplication.DumpContextProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.policies.PolicyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * This class is the entry of initializing and using Context Provider to check its supporting
 * services. It reads the services through shared preferences.
 *
 */
public final class PreferenceContextReader extends Observable {
    private static final String TAG = "AWARE_PRIVACY";

    /**
     * Created lazily by getInstance and never reset by the code here.
     */
    private static PreferenceContextReader sInstance = null;

    /**
     * The application context, so the singleton keeps no activity alive.
     */
    private Context mContext = null;
    private SharedPreferences mSP;
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSPListener;

    /**
     * Keyed by the identifier parsed from each setting, not by the preference key.
     */
    private Map<String, ServiceInfo> mServices = new HashMap<String, ServiceInfo>();

    /**
     * Derived from mServices by updateServicesList and rebuilt after every refresh and access
     * update.
     */
    private List<ServiceInfo> mServicesList = new ArrayList<ServiceInfo>();

    private static final String PREFERENCE_FILE = "ContextSources";

    /**
     * There is only one instance of this class, should use this interface to get instance.
     *
     * @return the instance of PreferenceContextReader
     */
    public static synchronized PreferenceContextReader getInstance() {
        // The method is synchronized, so the null check and the creation cannot interleave and two
        // threads cannot build two readers with two listeners.
        if (sInstance == null) {
            sInstance = new PreferenceContextReader();
        }
        return sInstance;
    }

    /**
     * Builds a new list from the map values, in HashMap iteration order.
     */
    private List<ServiceInfo> updateServicesList() {
        mServicesList = new ArrayList<ServiceInfo>();

        if (mServices == null) {
            return mServicesList;
        }

        for (ServiceInfo item : mServices.values()) {
            mServicesList.add(item);
        }

        return mServicesList;
    }

    private PreferenceContextReader() {
        // Only the change listener is registered here. mServices stays empty until refresh first
        // runs.
        registerSourceProvider();
    }

    private void registerSourceProvider() {
        // getSharedPreferencesFile and getAndroidSetting both use this context, so it is set
        // before the preferences are opened.
        mContext = AwarePrivacyApp.getInstance().getApplicationContext();
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        mOnSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.i(TAG, "== refresh ==");
                // A change to any key reloads the whole file.
                refresh();
            }
        };

        mSP = getSharedPreferencesFile();
        mSP.registerOnSharedPreferenceChangeListener(mOnSPListener);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "AWARE PRIVACY unregister prefrence");
        if (mSP != null) {
            mSP.unregisterOnSharedPreferenceChangeListener(mOnSPListener);
        }
    }

    /**
     * Refresh the back data and notify observers
     */
    public void refresh() {
        Log.d(TAG, "Refresh the services");
        // The map is rebuilt first because the list is derived from it. Each service keeps the
        // access that the policies gave it; a new one starts as its setting says.
        Map<String, ServiceInfo> old = mServices;
        mServices = updateServices();
        for (ServiceInfo si : mServices.values()) {
            // Services no longer in the file are dropped along with their access; only identifiers
            // present in both maps carry it over.
            if (old.containsKey(si.getIdentifier())) {
                // Example: a policy set the old object for identifier X to no access, and the file
                // still lists X with access; the new X object is set to no access.
                si.setAccess(old.get(si.getIdentifier()).isAccess());
            }
        }
        mServicesList = updateServicesList();
        // Observable sends nothing unless setChanged runs before notifyObservers.
        setChanged();
        notifyObservers();
    }

    /**
     * Get the available services
     *
     * @return
     */
    public List<ServiceInfo> getServicesList() {
        // The list is replaced on each refresh, so a reference held by a caller does not see later
        // updates.
        return mServicesList;
    };

    /**
     * Get the available services
     *
     * @return
     */
    public Map<String, ServiceInfo> getServices() {
        return mServices;
    }

    /**
     * Get the number of available services
     *
     * @return
     */
    public int getServicesSize() {
        // Zero when there is no map, so isEmpty is true both before any service is loaded and
        // after a file with no parsable settings.
        return ((mServices == null) ? 0 : mServices.size());
    }

    /**
     * return whether has available services
     *
     * @return true if 0 services, <br>
     *         false: services >0 <br>
     */
    public boolean isEmpty() {
        return (getServicesSize() == 0) ? true : false;
    }

    /**
     * Get the detail information with the key of the service
     *
     * @param identifier ---key
     * @return
     */
    public ServiceInfo getService(String identifier) {
        if (mServices == null) {
            Log.d(TAG, "services map is null");
            return null;
        }
        // Null for an unknown identifier too; the key is the parsed identifier, not the preference
        // key.
        return mServices.get(identifier);
    }

    private String getConfigureFileName() {
        String name = PREFERENCE_FILE;
        Log.i(TAG, "preference file name:" + name);
        return name;
    }

    private String getAndroidSetting() {
        // The language code of the current locale, e.g. "en".
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Get the shared preferences file that holds the services
     *
     * @return
     */
    public SharedPreferences getSharedPreferencesFile() {
        // MODE_PRIVATE keeps the file to this app.
        return mContext.getSharedPreferences(getConfigureFileName(),
                Context.MODE_PRIVATE);
    }

    private Map<String, ServiceInfo> updateServices() {
        Log.d(TAG, "updateServices");
        Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();

        SharedPreferences sp = getSharedPreferencesFile();
        // Preference keys are ignored; every value is cast to String and parsed.
        Map<String, String> datas = (Map<String, String>) sp.getAll();

        for (String setting : datas.values()) {
            ServiceInfo si = new ServiceInfo();
            boolean ret = si.parseSetting(setting);
            // A value that does not parse is skipped, so one bad entry does not keep the others
            // from loading.
            if (!ret) {
                Log.e(TAG, "can't get sevice info from setting");
            } else {
                Log.d(TAG, "store identifier:" + si.getIdentifier());
                // If two settings share an identifier, the one iterated later overwrites the
                // other.
                services.put(si.getIdentifier(), si);
            }
        }
        return services;
    }

    /**
     * update services meta information according the policy data
     *
     * @param mPolicyMap
     */
    public void updateServiceAccess(Map<String, PolicyInfo> mPolicyMap) {
        Log.d(TAG, "updateServices according policymap");
        if (mServicesList == null) {
            return;
        }
        // mPolicyMap must not be null; an empty map still rebuilds the list and notifies
        // observers.
        for (PolicyInfo pi : mPolicyMap.values()) {
            // only policies without an application apply to the context source itself
            if (pi.getApplication() != null) {
                continue;
            }
            // The policy's primary service is looked up as a service identifier.
            String ident = pi.getPrimaryService();
            // The lookup goes through the map, whose values the list holds, so the change is seen
            // through both.
            ServiceInfo si = mServices.get(ident);
            if (si == null) {
                Log.i(TAG, "don't exsited context source" + ident);
                continue;
            }
            // refresh carries this access over to the objects it parses anew.
            si.setAccess(pi.isAccess());
        }

        // Observers are notified even when no policy matched a service.
        mServicesList = updateServicesList();
        setChanged();
        notifyObservers();
    }
}
