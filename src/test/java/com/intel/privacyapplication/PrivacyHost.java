/*
 * Resets the static state of the privacy application and of the framework's Accessor by
 * reflection, so each test starts as a fresh process. install replaces Accessor's history and
 * access-control objects with new instances made through their private no-argument constructors,
 * then calls restart, which drops only the app's own singletons; restart alone keeps what the
 * framework stored. installApp, settle and sent let a test add packages, run queued work and read
 * back broadcasts.
 */
package com.intel.privacyapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.intel.awareness.AwareHub.Host;
import com.intel.context.service.Accessor;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The host's part for the privacy application, as Android would do it: each run is a fresh process
 * (the privacy singletons of an earlier test dropped; the context framework, a separate service,
 * starts empty; Host.start calls install) and the consumer apps a run names are installed.
 * restart() ends the app's process only, so the framework keeps its policies and stored settings.
 */
public final class PrivacyHost {

    private PrivacyHost() {
    }

    public static void install(Application app) throws Exception {
        reset(Accessor.class, "sHistorical", newInstance("com.intel.context.service.Historical"));
        reset(Accessor.class, "sAccessControl",
                newInstance("com.intel.context.service.AccessControl"));
        restart();
    }

    /** The app's process ends: its singletons go, the framework and the preferences stay. */
    public static void restart() throws Exception {
        // Accessor's fields are left untouched here, so policies and settings stored before the
        // restart are still there afterwards.
        reset(AwarePrivacyApp.class, "sApplication", null);
        reset(PreferenceContextReader.class, "sInstance", null);
        reset(AppInformationReader.class, "sInstance", null);
    }

    /** Installs a consumer app with its label and icon, as its package would be on the device. */
    public static void installApp(Application app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Both name and nonLocalizedLabel carry the label, so it is reported without any string
        // resource.
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF4C9A2A));
    }

    /** Runs the queued AsyncTasks and the main looper until neither has work left. */
    public static void settle() throws Exception {
        // Four rounds let work one round queues, such as a task posting to the looper that then
        // starts another task, run in the next; anything still queued after the fourth stays
        // queued.
        for (int i = 0; i < 4; i++) {
            Host.tasksDone();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The broadcasts sent so far with this action. */
    public static ArrayList<Intent> sent(Application app, String action) {
        ArrayList<Intent> ret = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without an action never match; the action argument itself must be
            // non-null.
            if (action.equals(intent.getAction())) {
                ret.add(intent);
            }
        }
        return ret;
    }

    private static Object newInstance(String className) throws Exception {
        Constructor<?> c = Class.forName(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * Only static fields can be reset, since set is given null as the object.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
