package com.intel.awareness.AwareHub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.intel.awareness.plugin.standin.Plugins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host piece for the screens: on Android an installed package's apk exists, and the situation
 * screens load a plug-in's class from it (PluginClassLoader) to describe its instances. The
 * stand-in plug-in package's apk becomes such a file; its classes are on the app's class path.
 */
public final class PluginApkHost {
    private PluginApkHost() {
    }

    public static void install(Application app) {
        File apk = new File(app.getFilesDir(), Plugins.PKG + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(Plugins.PKG)
                .applicationInfo.sourceDir = apk.getPath();
    }
}
