/*
 * Works out how a package's plugin descriptors differ from those already known. The add and update
 * paths first check through PluginHelper that the package is a plugin package and then ask the
 * PluginLoader singleton for its current descriptors; the delete path filters a map of known
 * descriptors by package name. generateChangeSet compares old and new entries by class name and
 * fills add, delete and update lists that the caller supplies.
 */
package com.intel.awareness.AwareHub.PluginUtils;

import android.content.Context;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Service.PluginLoader;

import java.util.ArrayList;
import java.util.Map;

public final class PluginComparator {
    private static final String TAG = "PluginComparator";
    private static final int PACKAGE_HEAD_LENGTH = "package:".length();

    private PluginComparator() {
    }

    /**
     * Returns an empty list, without asking the loader, for a null context or package or a package
     * not recognised as a plugin package.
     */
    public static ArrayList<PluginDescriptor> pluginsToAdd(Context context, String pkg) {
        ArrayList<PluginDescriptor> pds = new ArrayList<PluginDescriptor>();
        if (pkg == null || (context == null) || !PluginHelper.isPluginPackage(context, pkg)) {
            return pds;
        }
        pds = PluginLoader.getInstance().getPlugins(context, pkg, 5);
        return pds;
    }

    /**
     * Collects every descriptor in the map whose package name equals pkg; null inputs give an
     * empty list.
     */
    public static ArrayList<PluginDescriptor> pluginsToDelete(Map<Integer, PluginDescriptor> pds,
            String pkg) {
        ArrayList<PluginDescriptor> ret_pds = new ArrayList<PluginDescriptor>();
        if (pkg == null || pds == null) {
            return ret_pds;
        }
		if (pkg != null) {
			ArrayList<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();
            for (Integer id : pds.keySet()) {
                if (pkg.equals(pds.get(id).mPkgName)) {
                    plugins.add(pds.get(id));
                }
            }
            ret_pds = plugins;
        }
        return ret_pds;
    }

    /**
     * Matches entries only by class name. An old entry whose class is in the new list goes to
     * updateList when sameAs reports a difference, as a copy of the new entry carrying the old
     * database id; an old entry with no match goes to deleteList; a new entry with no old match
     * goes to addList. Example: old A (id 3) and B (id 4), new A with a higher version plus C,
     * gives update A with id 3, delete B, add C. The lists are cleared first, but any null
     * argument leaves them as they were.
     */
    public static void generateChangeSet(ArrayList<PluginDescriptor> oldPluginList,
            ArrayList<PluginDescriptor> newPluginList, ArrayList<PluginDescriptor> addList,
            ArrayList<PluginDescriptor> deleteList, ArrayList<PluginDescriptor> updateList) {
        if (oldPluginList == null || newPluginList == null || addList == null
                || deleteList == null || updateList == null) {
            return;
        }

        addList.clear();
        deleteList.clear();
        updateList.clear();

        PluginDescriptor pdMatch = null;
        PluginDescriptor pdUpdate = null;
        for (PluginDescriptor pdOld : oldPluginList) {
            pdMatch = null;
            // If several new entries share a class name, only the first one is used.
            for (PluginDescriptor pd : newPluginList) {
                if (pdOld.mClassName.equals(pd.mClassName)) {
                    pdMatch = pd;
                    break;
                }
            }
            if (pdMatch != null) {
                if (pdOld.sameAs(pdMatch) == false) {
                    // keep the database id of the existing entry
                    pdUpdate = pdMatch.dumplicate();
                    pdUpdate.mDBId = pdOld.mDBId;
                    updateList.add(pdUpdate);
                }
            } else {
                deleteList.add(pdOld);
            }
        }

        for (PluginDescriptor pdNew : newPluginList) {
            boolean isNew = true;
            for (PluginDescriptor pdOld : oldPluginList) {
                if (pdNew.mClassName.equals(pdOld.mClassName)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                addList.add(pdNew);
            }
        }
        L.i(TAG, "Add list below");
        for (PluginDescriptor pd : addList) {
            L.i(TAG, "Will add " + pd.mPluginName);
        }
        L.i(TAG, "Update list below");
        for (PluginDescriptor pd : updateList) {
            L.i(TAG, "Will update " + pd.mPluginName);
        }
        L.i(TAG, "Delete list below");
        for (PluginDescriptor pd : deleteList) {
            L.i(TAG, "Will delete " + pd.mPluginName);
        }
    }

    /**
     * Leaves the three lists untouched when the package is not a plugin package, which includes a
     * null context; otherwise the map's entries for pkg are compared with what the loader reports
     * now.
     */
    public static void pluginsToUpdate(Map<Integer, PluginDescriptor> pds, Context context,
            String pkg, ArrayList<PluginDescriptor> addPluginList,
            ArrayList<PluginDescriptor> deletePluginList, ArrayList<PluginDescriptor> updatePluginList) {
        if (pkg == null || pds == null || addPluginList == null || deletePluginList == null
                || updatePluginList == null) {
            return;
        }
        if (PluginHelper.isPluginPackage(context, pkg)) {
            // needs update
            ArrayList<PluginDescriptor> oldPluginList = new ArrayList<PluginDescriptor>();
            for (PluginDescriptor pd : pds.values()) {
                if (pd.mPkgName.equals(pkg)) {
                    oldPluginList.add(pd);
                }
            }
            ArrayList<PluginDescriptor> newPluginList = PluginLoader.getInstance().getPlugins(
                    context, pkg, 5);
            generateChangeSet(oldPluginList, newPluginList, addPluginList, deletePluginList,
                    updatePluginList);
        }
    }
    
    /**
     * Removes the first eight characters, the length of "package:"; for "package:com.example.app"
     * it returns "com.example.app".
     */
    public static String trimPkgName(String pkg) {
        return pkg.substring(PACKAGE_HEAD_LENGTH);
    }
}
