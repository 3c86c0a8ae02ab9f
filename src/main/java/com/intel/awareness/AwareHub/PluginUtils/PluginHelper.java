/*
 * Finds installed packages that offer plugins and decides how each one is loaded. A package is a
 * candidate when one of its activities answers the plugin action and category. Its application
 * meta-data then names the mechanism, and reflection is accepted only if the package passes a
 * signature match with the AwareHub package. pluginPackages joins both steps into a list without
 * duplicates, and isPluginPackage rebuilds that list on every call, so results follow the packages
 * installed at that moment.
 */
package com.intel.awareness.AwareHub.PluginUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.intel.aware.utils.L;

import java.util.ArrayList;
import java.util.List;

public final class PluginHelper {
    private static final String ACTION_PLUGIN = "com.intel.awareness.action.PLUGIN";
    private static final String CATEGORY_PLUGIN = "com.intel.awareness.category.PLUGIN";
    private static final String META_KEY_PLUGIN_MECHANISM = "com.intel.awareness.plugin.mechanism";
    private static final String META_VALUE_PLUGIN_MECHANISM_REFLECTION = "com.intel.awareness.plugin.mechanism.reflection";
    private static final String META_VALUE_PLUGIN_MECHANISM_SERVICE = "com.intel.awareness.plugin.mechanism.service";

    private static final String TAG = "PluginHelper";
    private static final String AWARE_HUB_PACKAGE_NAME = "com.intel.awareness.AwareHub";

    public enum PluginMechanism {
        REFLECTION, SERVICE, INVALID
    }

    /**
     * Asks the package manager for activities that match both the plugin action and the plugin
     * category; if there is no package manager the list is empty.
     */
    private static List<ResolveInfo> matchIntentFilter(Context context) {
        List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return activities;
        }
        Intent intent = new Intent(ACTION_PLUGIN);
        intent.addCategory(CATEGORY_PLUGIN);
        activities = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        return activities;
    }

    /**
     * One entry per matching activity, so a package with several plugin activities appears more
     * than once here.
     */
    private static ArrayList<String> intentFilterPackages(Context context) {
        ArrayList<String> packages = new ArrayList<String>();
        List<ResolveInfo> activities = matchIntentFilter(context);
        for (ResolveInfo info : activities) {
            L.i(TAG, "Found potential plugin package "
                    + info.activityInfo.packageName);
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    /**
     * Reads the mechanism string from the package's meta-data. The service value is accepted as it
     * is; the reflection value also needs checkSignatures to return SIGNATURE_MATCH against the
     * AwareHub package. A missing package, missing meta-data, unknown value, null argument or
     * absent package manager all give INVALID.
     */
    public static PluginMechanism pluginMechanism(Context context, String pkgName) {
        PluginMechanism mechanism = PluginMechanism.INVALID;
        if (context == null || pkgName == null) {
            return mechanism;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            L.e(TAG, "Retrieve PackageManager Failed!");
            return mechanism;
        }
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                L.e(TAG, "Package " + pkgName + " has NO MetaData");
                return mechanism;
            }
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "getApplicationInfo for " + pkgName + " Failed! " + e.toString());
            return mechanism;
        }
        String value = info.metaData.getString(META_KEY_PLUGIN_MECHANISM);
        L.i(TAG, "Mechanism of " + pkgName + " is " + value);
        if (META_VALUE_PLUGIN_MECHANISM_REFLECTION.equals(value)) {
            if (pm.checkSignatures(AWARE_HUB_PACKAGE_NAME, pkgName) == PackageManager.SIGNATURE_MATCH) {
                mechanism = PluginMechanism.REFLECTION;
            } else {
                mechanism = PluginMechanism.INVALID;
                L.e(TAG, "Signature of package " + pkgName
                        + " does not match aware hub");
            }
        } else if (META_VALUE_PLUGIN_MECHANISM_SERVICE.equals(value)) {
            mechanism = PluginMechanism.SERVICE;
        } else {
            mechanism = PluginMechanism.INVALID;
        }
        return mechanism;
    }
    
    /**
     * Rebuilds the whole plugin package list, querying the package manager again, and then
     * searches it; a null context gives false.
     */
    public static boolean isPluginPackage(Context context, String pkg) {
        boolean ret = false;
        ArrayList<String> packages = pluginPackages(context);
        for (String pkgName : packages) {
            if (pkg.equals(pkgName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    public static ArrayList<String> pluginPackages(Context context) {
        ArrayList<String> packages = new ArrayList<String>();
        if (context == null) {
            return packages;
        }
        // Phase 1: use intent filter get potential packages.
        ArrayList<String> potentialPackages = intentFilterPackages(context);
        // Keeps only packages whose mechanism is not INVALID and adds each one once, even if
        // several of its activities matched; the order follows the query results.
        for (String pkgName : potentialPackages) {
            PluginMechanism mechanism = pluginMechanism(context, pkgName);
            if (PluginMechanism.INVALID != mechanism) {
                boolean added = false;
                for (String pkg : packages) {
                    if (pkg.equals(pkgName)) {
                        added = true;
                    }
                }
                if (added == false) {
                    packages.add(pkgName);
                }
            }
        }
        // Logging only; the list is returned as built.
        if (packages.size() > 0) {
            L.i(TAG, "Found following packages that contain plugins");
            for (String pkg : packages) {
                L.i(TAG, "Package " + pkg);
            }
        }
        return packages;
    }

    private PluginHelper() {
    }
}
