/*
 * Builds a ranked list of app icons and labels for a scene. getTopApp reads per-place usage counts
 * from the context service's historical interface, drops entries whose installed package has no
 * launch intent, and orders the rest by usage count. It then turns the first top of them into
 * AppBlock entries, each holding a rendered icon bitmap, a label and a package name. When history
 * is skipped or gives too few blocks, launcher activities from the PackageManager fill the
 * remaining slots. The first getInstance call creates the shared instance and keeps the Context
 * passed then.
 */
package com.intel.awareness.AwareHub.SceneWidget.usage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;

import java.util.ArrayList;
import java.util.List;

public final class AppUsage {
    private PackageManager mPackageManager;

    private static final String TAG = "AppUsage";
    private Context mContext = null;
    private Accessor mAccessor = null;
    private Historical mHistorical = null;
    private static final String PACKAGE_NAME_CONTACTS = "com.android.contacts";
    private static final String PACKAGE_NAME_PHONE = "com.android.phone";

    private static AppUsage sInstance = null;

    public static final String SHARED_PREFERENCES_ITEM = "item";

    public static final String SHARED_PREFERENCES_NAME_FOR_WAKE_UP = "SharedPreferenceswakeup";

    private AppUsage(Context context) {
        this.mContext = context;
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Later calls return the first instance whatever context they pass.
     */
    public static AppUsage getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new AppUsage(context);
        }   
        return sInstance;
    }

    /**
     * One display entry: mBitmap is the app icon drawn at its intrinsic size, and mAppPkgName is
     * the package the entry came from.
     */
    public static class AppBlock {
        public Bitmap mBitmap;
        public String mAppLabel;
        public String mAppPkgName;
    }

    /**
     * Returns at most top blocks, history-ranked ones first, then launcher fill-ins. count is
     * raised before each candidate and lowered again when that candidate is skipped, so it equals
     * the number of blocks added and a break fires only when one more block would exceed top. A
     * top of zero or less gives an empty list. place only selects which history is read.
     */
    public ArrayList<AppBlock> getTopApp(String place, int top, boolean useStub) {
        Log.i(TAG, "place = " + place);
        int count = 0;
        ArrayList<AppBlock> ret = new ArrayList<AppBlock>();
        if (!useStub) {
            Log.i(TAG, "use db");
            try {
                // A new Accessor is built on every non-stub call; if it throws CFException, the
                // trace is printed and mHistorical keeps its earlier value, which is null before
                // any success.
                mAccessor = new Accessor(mContext.getApplicationContext());
                mHistorical = mAccessor.getHistoricalInterface();
            } catch (CFException e) {
                e.printStackTrace();
            }

            if (mHistorical != null) {
                ArrayList<HistoricalHelperForScene.AppUsage> list = HistoricalHelperForScene.getAppUsageForScene(mHistorical, place);
                
                // remove irrelative items, those which don't have launch intent
                PackageManager pm = mContext.getPackageManager();                
                // The loop is driven by installed packages, so history entries for packages that
                // are not installed stay in the list here and are dropped later when
                // getApplicationInfo throws.
                List<PackageInfo> packages = pm.getInstalledPackages(0); 
                for (PackageInfo packageInfo : packages) {
                    // The launch intent depends only on the package, so the first matching entry
                    // either clears bRemove and breaks, or no match does and temp ends as the last
                    // match; only that one entry is removed per installed package.
                    boolean bRemove = true;
                    HistoricalHelperForScene.AppUsage temp = null;
                    for (HistoricalHelperForScene.AppUsage au : list) {
                        if (packageInfo.packageName.equals(au.mPackageName)) {
                            temp = au;
                            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                                bRemove = false;
                                break;
                            }
                        }
                    }
                    if (bRemove && temp != null) {
                        Log.i(TAG, "remove " + temp.mPackageName);
                        list.remove(temp);
                    }
                }
                
                // sort it, a bubble sort
                for (int i=0; i<list.size(); i++) {
                    // Descending bubble sort by mUsageCount: each pass carries the largest
                    // remaining count from the end down to slot i, so the log shows the final i-th
                    // place, and the strict comparison keeps equal counts in history order.
                    // Example: [3, 7, 5] becomes [7, 3, 5] after pass 0 and [7, 5, 3] after pass
                    // 1.
                    for (int j=list.size()-1; j>i; j--) {
                        if (list.get(j).mUsageCount > list.get(j-1).mUsageCount) {
                            // swap
                            HistoricalHelperForScene.AppUsage temp = list.get(j);
                            list.set(j, list.get(j-1));
                            list.set(j-1, temp);
                        }
                    }
                    Log.i(TAG, "after sort with mUsageCount" + i + list.get(i).mPackageName + " " + list.get(i).mUsageCount);
                }
                
                for (HistoricalHelperForScene.AppUsage usage : list) {
                    if (++count > top) {
                        break;
                    }
                    String packageName = usage.mPackageName;
                    ApplicationInfo ai;
                    try {
                        ai = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        // Contacts entries show the phone app's icon and label but keep the
                        // contacts package name; if the phone package is missing, the contacts
                        // entry is skipped too.
                        if (packageName.equals(PACKAGE_NAME_CONTACTS)) {
                            ai = mPackageManager.getApplicationInfo(PACKAGE_NAME_PHONE, PackageManager.GET_META_DATA);
                        }
                    } catch (PackageManager.NameNotFoundException e) {            
                        // An unknown package gives its slot back so a later entry can take it.
                        --count;
                        continue;
                    }
                    Drawable icon = mPackageManager.getApplicationIcon(ai);
                    String label = mPackageManager.getApplicationLabel(ai).toString();
            
                    AppBlock ab = new AppBlock();
            
                    // The icon is rasterised into an ARGB_8888 bitmap of its intrinsic size;
                    // setBounds makes the drawable fill that bitmap.
                    Bitmap bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), 
                                           icon.getIntrinsicHeight(),
                                           android.graphics.Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);

                    ab.mBitmap = bmp;
                    ab.mAppLabel = label;
                    ab.mAppPkgName = packageName;
                    // The launcher package is skipped only after its icon has been drawn, and its
                    // slot is given back.
                    if (packageName.equals("com.android.launcher")) {
                        --count;
                        continue;
                    }
                    Log.i(TAG, ab.mAppPkgName);
                    ret.add(ab);
                }
            }
        }

        // fill up with launchable apps when the stub is requested or
        // fewer than top apps came from the history
        if (useStub || count <= top) {
            Log.i(TAG, "use stub");
            Intent baseIntent = new Intent(Intent.ACTION_MAIN);
            baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // One ResolveInfo per MAIN/LAUNCHER activity, so a package with several launcher
            // activities appears several times.
            List<ResolveInfo> list = mPackageManager.queryIntentActivities(baseIntent, PackageManager.GET_SIGNATURES);
            Log.i(TAG, "Number of Activity can be launched is " + list.size());
            // The installed-package list is fetched here only for the count it logs.
            List<PackageInfo> packages = mPackageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            Log.i(TAG, "Number of packages is " + packages.size()); 

            // Example: top=4 and two history blocks leave count=2, so two new packages raise it to
            // 3 and 4 and the fifth increment breaks. If history already gave top blocks, the
            // first increment breaks at once. With useStub, count starts at 0.
            for (ResolveInfo ri : list) {
                if (++count > top) {
                    break;
                }
                String packageName = ri.activityInfo.packageName;
                // A package already shown, from the history or for another of its launcher
                // activities, keeps its one block.
                boolean shown = false;
                for (AppBlock b : ret) {
                    if (b.mAppPkgName.equals(packageName)) {
                        shown = true;
                        break;
                    }
                }
                if (shown) {
                    --count;
                    continue;
                }
                ApplicationInfo ai;
                try {
                    // Fill-ins use their own application info, without the contacts-to-phone
                    // substitution.
                    ai = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    --count;
                    continue;
                }
                Drawable icon = mPackageManager.getApplicationIcon(ai);
                String label = mPackageManager.getApplicationLabel(ai).toString();

                AppBlock ab = new AppBlock();
                Bitmap bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), 
                                       icon.getIntrinsicHeight(),
                                       android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);

                ab.mBitmap = bmp;
                ab.mAppLabel = label;
                ab.mAppPkgName = packageName;
                Log.i(TAG, ab.mAppPkgName + " in useStub");
                ret.add(ab);
            }
        }
        return ret;
    }
}
