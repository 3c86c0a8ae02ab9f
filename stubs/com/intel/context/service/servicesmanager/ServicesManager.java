// Stand-in for the context framework (com.intel.context.service.servicesmanager): the registry of
// context services. It keeps the service descriptors that register intents carry in the
// SharedPreferences file "ContextSources", one entry per service, key "<package>/<identifier>"
// (PolicyManager.deleteAccessRequest finds a package's services by it).
// Intent format (shared with ServiceUntils): a String ArrayList extra "identifiers" names the
// services, and a String extra named by each identifier holds that service's descriptor XML.
package com.intel.context.service.servicesmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ServicesManager {

    static final String EXTRA_IDENTIFIERS = "identifiers";
    private static final String PREFERENCE_FILE = "ContextSources";

    private static ServicesManager sInstance;

    private ServicesManager() {
    }

    public static synchronized ServicesManager getInstance() {
        if (sInstance == null) {
            sInstance = new ServicesManager();
        }
        return sInstance;
    }

    public void registerToSharedPreference(Context context, Intent intent, String pkg) {
        List<String> identifiers = registeredIdentifiers(intent);
        if (identifiers.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String identifier : identifiers) {
            editor.putString(pkg + "/" + identifier, intent.getStringExtra(identifier));
        }
        editor.commit();
    }

    /** JSON array of the identifiers the intent registers, "" when none. */
    public String getRegistServices(Intent intent) {
        List<String> identifiers = registeredIdentifiers(intent);
        return identifiers.isEmpty() ? "" : new JSONArray(identifiers).toString();
    }

    public void unRegisterToSharedPreference(Context context, String pkg) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(pkg + "/")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /** The identifiers listed in the intent that come with a descriptor. */
    private static List<String> registeredIdentifiers(Intent intent) {
        List<String> ret = new ArrayList<String>();
        ArrayList<String> identifiers = intent.getStringArrayListExtra(EXTRA_IDENTIFIERS);
        if (identifiers != null) {
            for (String identifier : identifiers) {
                if (intent.getStringExtra(identifier) != null) {
                    ret.add(identifier);
                }
            }
        }
        return ret;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }
}
