/*
 * Plays the platform's role around the hub inside one Robolectric process. start must come first:
 * it clears the hub's statics, fills the package manager, and registers the hub and plug-in
 * binders behind CrossProcess wrappers. It then runs the hub's onCreate and pumps until all
 * plug-ins are listed. After that, idle and pump drive everything: each round runs the main
 * looper, hands each new startService intent to the hub once, and lets WidgetHost deliver its own.
 * All state is static and shared by every caller in the process.
 */
package com.intel.awareness.AwareHub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.intel.awareness.AwareHub.Service.AwareHubService;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.QuickSettings.QuickSettingsHost;
import com.intel.awareness.plugin.reflected.PluginsCollector;
import com.intel.awareness.plugin.standin.AwareHubPluginService;
import com.intel.awareness.plugin.standin.Plugins;
import com.intel.identity.SigninHost;
import com.intel.privacyapplication.PrivacyHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, as Android would do it: starts AwareHubService and answers binds to its action
 * as from another process, installs the stand-in plug-in packages and answers binds to their
 * services, delivers the hub's startService intents, idles the main looper, launches activities,
 * reads the screen. Tests and AppStart use it.
 */
public final class Host {
    /**
     * This action is what clients bind with, and idle also uses it to pick out the started intents
     * meant for the hub.
     */
    public static final String HUB_ACTION = "com.intel.awareness.AwareHub.Service.IAwareHubService";
    public static final String MECHANISM_SERVICE = "com.intel.awareness.plugin.mechanism.service";
    public static final String MECHANISM_REFLECTION = "com.intel.awareness.plugin.mechanism.reflection";
    public static final String POI_PKG = "com.intel.awareness.plugin.poi";
    /** Plug-ins the stand-in packages offer: 14 by service, 2 by reflection. */
    public static final int PLUGIN_COUNT = 16;
    /** One signing key for the hub and the reflection package (PluginHelper checks they match). */
    private static final Signature HUB_KEY = new Signature("0a1b2c3d4e5f");
    /**
     * The second key goes to the packages whose signature need not match the hub's.
     */
    private static final Signature OTHER_KEY = new Signature("5f4e3d2c1b0a");
    /** Singletons of the hub's classes, cleared because Robolectric keeps statics between tests. */
    private static final String[] SINGLETONS = {
        "Service.AwareHubService", "Service.AwareHubSituationManipulator", "Service.AwareHubActionWorker",
        "Service.DescriptorManager", "Service.SituationManager", "Service.KeyValueManager",
        "Service.InstanceManagerWrapper", "Service.PluginLoader", "Service.PluginMechanismDetector",
        "Service.MechanismRemote.PluginLoaderRemote", "Service.MechanismRemote.ConnectionManagerRemote",
        "Service.MechanismReflection.PluginClassLoader", "Service.MechanismReflection.PluginLoaderReflection",
        "Plugin.InstanceManagerLocal", "SettingPanel.InfoHolder",
        "com.intel.privacyapplication.cdf.AwarePrivacyApp",
    };
    /**
     * A cached pool starts a new thread whenever all threads are busy, so a binder call made from
     * inside another one never waits for a free thread.
     */
    private static final ExecutorService BINDER_THREADS = Executors.newCachedThreadPool();

    /**
     * This stays null until start builds the hub, and idle skips delivery while it is null.
     */
    private static AwareHubService sHub;
    private static IAwareHubService sHubInterface;
    /**
     * The set compares by identity. The started-service list keeps every intent ever started, and
     * this set records which of those objects were already handed over, so a later idle does not
     * deliver them again.
     */
    private static final Set<Intent> sDelivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Counts up from 1 across all deliveries and serves as the startId of onStartCommand; reset
     * does not set it back.
     */
    private static int sStartId;

    private Host() {
    }

    /**
     * Starts the hub as Android would on a device with the stand-in plug-in packages installed,
     * waits until it has loaded their plug-ins, and returns its interface as a client gets it.
     */
    public static IAwareHubService start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Statics are cleared before anything is installed, so the hub built below picks up no
        // objects from an earlier run.
        reset();
        installPackages(app);
        // Other parts' host pieces (providers, servers, accounts) go here: XxxHost.install(app);
        SigninHost.newProcess(); // the SDK's statics as a new process has them
        SigninHost.install(app);
        WidgetHost.install(app);
        PrivacyHost.install(app);
        QuickSettingsHost.install(app);
        // The hub's binder exists from construction; it answers once onCreate has run, as on Android.
        ServiceController<AwareHubService> hub = Robolectric.buildService(AwareHubService.class);
        sHub = hub.get();
        // The hub's binder is wrapped, and both the bind answer and the returned interface use
        // that wrapper, so every client call crosses threads the way it would cross processes.
        CrossProcess hubBinder = new CrossProcess(sHub.onBind(new Intent(HUB_ACTION)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(HUB_ACTION),
                new ComponentName(app, AwareHubService.class), hubBinder);
        // The plug-in service is created and registered before hub.create, so a bind the hub makes
        // from onCreate finds an answer.
        AwareHubPluginService plugins = Robolectric.buildService(AwareHubPluginService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Plugins.PKG + ".AwareHubPluginService"),
                new ComponentName(Plugins.PKG, AwareHubPluginService.class.getName()),
                new CrossProcess(plugins.onBind(new Intent(Plugins.PKG + ".AwareHubPluginService"))));
        hub.create();
        sHubInterface = IAwareHubService.Stub.asInterface(hubBinder);
        // Pumps for up to 30 seconds. pluginCount gives 0 on a RemoteException, so a failing call
        // just keeps the loop going until all plug-ins are in or time runs out.
        if (!pump(() -> pluginCount() >= PLUGIN_COUNT, 30000)) {
            throw new AssertionError("the hub did not load the stand-in plug-ins");
        }
        return sHubInterface;
    }

    /** The running hub service object (for what a client cannot reach, e.g. its receivers). */
    public static AwareHubService hub() {
        return sHub;
    }

    /** The hub's interface as a client that bound to it gets it. */
    public static IAwareHubService hubInterface() {
        return sHubInterface;
    }

    private static int pluginCount() {
        try {
            return sHubInterface.getAllPlugins().size();
        } catch (RemoteException e) {
            return 0;
        }
    }

    private static void reset() {
        // Plugins.DONE and sDelivered hold the previous run's state and are emptied first.
        Plugins.DONE.clear();
        sDelivered.clear();
        // Nulls every static field that is neither final nor primitive in each listed class. Names
        // starting with "com." are full names; the rest are relative to
        // com.intel.awareness.AwareHub. Final fields and primitive values keep their values. A
        // class that cannot be found, or a field that cannot be set, stops the run with an
        // AssertionError.
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName(name.startsWith("com.") ? name
                        : "com.intel.awareness.AwareHub." + name);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Installs the stand-in plug-in packages in the package manager: the service-mechanism package,
     * the reflection-mechanism package (signed like the hub) and the POI configurator's package. The
     * plug-in packages' apk path is a file whose classes the app's class loader already has: the
     * hub and the screens load plug-in classes from it.
     */
    private static void installPackages(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The app's own package gets HUB_KEY so that its signature matches the reflection package
        // installed below.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {HUB_KEY};
        // A one-byte file is written so that the apk path names a file that exists.
        File apk = new File(app.getFilesDir(), "reflected.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        installPackage(Plugins.PKG, MECHANISM_SERVICE, OTHER_KEY, apk.getPath(),
                Plugins.PKG + ".ConfigureActivity", true);
        installPackage(PluginsCollector.PKG, MECHANISM_REFLECTION, HUB_KEY, apk.getPath(),
                PluginsCollector.PKG + ".ConfigureActivity", true);
        // The POI package gets no mechanism entry and no plug-in filter, and its apk path is only
        // a string with no file made for it.
        installPackage(POI_PKG, null, OTHER_KEY, "/data/app/" + POI_PKG + ".apk",
                POI_PKG + ".PoiPluginConfigureActivity", false);
    }

    /** Puts a package in the package manager (no broadcast; see {@link #packageChanged}). */
    public static void installPackage(String pkg, String mechanism, Signature key, String apkPath,
            String activity, boolean plugin) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {key};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apkPath;
        // Without a mechanism there is no metaData bundle at all, rather than an empty one.
        if (mechanism != null) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("com.intel.awareness.plugin.mechanism", mechanism);
        }
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, activity);
        // The activity is marked exported so that other packages may start it.
        pm.addActivityIfNotPresent(component).exported = true;
        Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // Each package gets a fixed colour from its name: the mask keeps each colour byte at most
        // 0x7F, and 0xFF000000 makes it opaque. For example, a hash of 0x12FFAB01 gives
        // 0xFF7F2B01.
        icon.eraseColor(0xFF000000 | (pkg.hashCode() & 0x7F7F7F));
        pm.addActivityIcon(component, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
        // Only plug-in packages answer the plug-in action and category, through the same activity
        // component added above.
        if (plugin) {
            IntentFilter filter = new IntentFilter("com.intel.awareness.action.PLUGIN");
            filter.addCategory("com.intel.awareness.category.PLUGIN");
            pm.addIntentFilterForActivity(new ComponentName(pkg, activity), filter);
        }
    }

    /** Sends the package broadcast Android sends (e.g. Intent.ACTION_PACKAGE_ADDED) and idles. */
    public static void packageChanged(String action, String pkg, boolean replacing) {
        // The data is a package: URI, as in the platform's own package broadcasts, and idle runs
        // the receivers before this returns.
        Intent intent = new Intent(action, android.net.Uri.parse("package:" + pkg));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * Idles the main looper and delivers the hub's startService intents until done holds or
     * timeoutMs pass; returns whether it held. Off the main thread it only waits.
     */
    public static boolean pump(BooleanSupplier done, long timeoutMs) {
        // done is checked after each idle and before the clock, so it is tried at least once even
        // with a zero timeout. Rounds are 5 ms apart, and an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + timeoutMs;
        // Only the main thread may idle the main looper; any other thread just polls done.
        boolean main = Looper.myLooper() == Looper.getMainLooper();
        while (true) {
            if (main) {
                idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits, without running the main looper, until the AsyncTasks queued so far have run. */
    public static boolean tasksDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so the countdown runs only after every
        // task queued before it. A false result means 30 seconds passed first.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        return done.await(30, TimeUnit.SECONDS);
    }

    /** Runs what is due on the main looper and hands the hub the intents started for it. */
    public static void idle() {
        // The looper runs before the intents are collected, so services started by what just ran
        // are seen in this same call.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i : startedServices(app)) {
            boolean forHub = HUB_ACTION.equals(i.getAction()) || (i.getComponent() != null
                    && AwareHubService.class.getName().equals(i.getComponent().getClassName()));
            // The intent must name the hub by action or by class, and sDelivered.add is false for
            // an object already handed over. The looper is idled after each delivery so that what
            // onStartCommand posted runs before the next intent.
            if (forHub && sHub != null && sDelivered.add(i)) {
                sHub.onStartCommand(i, 0, ++sStartId);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        WidgetHost.deliverStartedServices(app);
    }

    /**
     * The services started so far. Robolectric keeps them in a synchronized list but copies it
     * without its lock, so a start or bind on another thread could break the copy: it is taken
     * here under that list's lock.
     */
    public static List<Intent> startedServices(Application app) {
        try {
            // The private field is read by name; if it is missing, the run stops with an
            // IllegalStateException.
            Field f = ShadowInstrumentation.class.getDeclaredField("startedServices");
            f.setAccessible(true);
            Object list = f.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            synchronized (list) {
                return shadowOf(app).getAllStartedServices();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits (idling) until the hub and the plug-ins have had time to handle what is queued. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition turns true only once ms have passed, and the extra second of timeout keeps
        // pump from ending on its timeout first. On the main thread the whole time is spent
        // idling.
        pump(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    /** Launches an activity by class name, or the app's MAIN/LAUNCHER activity for null. */
    public static Activity launch(String className) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (className == null) {
            className = firstLauncher(app);
        }
        // The class name is taken within the app's package, and Class.forName throws
        // ClassNotFoundException for an unknown name.
        intent = new Intent().setClassName(app, className);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume until it is visible, then idle
        // delivers what that started.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The first MAIN/LAUNCHER activity in manifest order (the app's own entry). */
    private static String firstLauncher(Application app) {
        PackageManager pm = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> launchers = new ArrayList<String>();
        // These results are used only as a set; the order comes from the package's activity list,
        // which follows the manifest.
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            launchers.add(ri.activityInfo.name);
        }
        try {
            for (ActivityInfo ai : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (launchers.contains(ai.name)) {
                    return ai.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // Reached when no activity of the app's package answers MAIN with LAUNCHER.
        throw new AssertionError("no launcher activity");
    }

    /** The texts of the shown TextViews (buttons and fields included), in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false for a view that is hidden or under a hidden parent, so whole hidden
        // subtrees are skipped.
        if (!v.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews, so their text counts too; null and empty texts
        // are left out.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Expands every group of the expandable lists under v. */
    public static void expandAll(View v) {
        // The children of an ExpandableListView are not searched further, and a list without an
        // adapter is left as it is.
        if (v instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) v;
            for (int i = 0; list.getExpandableListAdapter() != null
                    && i < list.getExpandableListAdapter().getGroupCount(); i++) {
                list.expandGroup(i);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                expandAll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps createBitmap from failing on a zero-sized window that has not
        // been laid out, which then yields a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the parent folder if needed. Quality 100 is passed to compress, but PNG
        // is lossless and ignores it.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * A binder as a client in another process holds it: each call runs the real binder's transact
     * on a binder thread while the caller waits (the main thread keeps idling meanwhile, as the
     * other process's main thread would run). Stub.asInterface on it gives the Proxy.
     */
    public static final class CrossProcess extends Binder {
        private final IBinder mTarget;

        public CrossProcess(IBinder target) {
            mTarget = target;
        }

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            // The real transact runs on a pool thread while the calling thread waits below.
            Future<Boolean> call = BINDER_THREADS.submit(() -> mTarget.transact(code, data, reply, flags));
            // On the main thread the wait idles the looper for up to 120 seconds, so work the
            // target posts to the main thread can run. call.get then still blocks until the call
            // ends.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                pump(call::isDone, 120000);
            }
            try {
                return call.get();
            } catch (ExecutionException e) {
                // A RemoteException or RuntimeException from the target is rethrown unchanged, so
                // the caller sees what a direct call would throw; any other throwable becomes an
                // AssertionError.
                Throwable cause = e.getCause();
                if (cause instanceof RemoteException) {
                    throw (RemoteException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new AssertionError(cause);
            } catch (InterruptedException e) {
                // An interrupted wait reaches the caller as a RemoteException, as a failed remote
                // call would.
                throw new RemoteException("interrupted");
            }
        }
    }
}
