/*
 * Runs the whole start-up once under Robolectric. Host.start brings up the hub and its plug-ins,
 * then the chosen activity is launched and left to settle. The output is the screen's texts and a
 * PNG of the screen. Nothing is asserted, so the run fails only if a step throws.
 */
package com.intel.awareness.AwareHub;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part, then the MAIN/LAUNCHER activity (or -Dstart.activity=<class>),
 * its texts printed and a screenshot written to target/start-<activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        String name = System.getProperty("start.activity");
        // An unset or empty property gives null, which makes Host.launch pick the launcher
        // activity.
        Activity activity = Host.launch(name == null || name.isEmpty() ? null : name);
        Host.settle(2000);
        // As a user's first taps: open the groups of expandable lists, so their rows show too.
        Host.expandAll(activity.getWindow().getDecorView());
        Host.settle(500);
        System.out.println("== " + activity.getClass().getName());
        for (String text : Host.texts(activity)) {
            System.out.println(text);
        }
        File png = Host.screenshot(activity,
                new File("target/start-" + activity.getClass().getSimpleName() + ".png"));
        System.out.println("== screenshot " + png.getAbsolutePath());
    }
}
