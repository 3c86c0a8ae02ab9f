/*
 * Tests PrivacyActivity's services tab under Robolectric, reading the rows of the R.id.explist
 * ExpandableListView by position. It flips the location switch and checks the effect stored under
 * privacy_ plus the service. Through PrivacyHost it restarts the app to see the stored choice
 * shown again, then registers and denies the forecast source. It opens a service's settings from
 * its description row. Finally it checks that stopping and restarting the screen leaves
 * PreferenceContextReader's observer count unchanged. open() always settles after building the
 * screen.
 */
package com.intel.privacyapplication.ui;

import static com.intel.privacyapplication.PrivacyRun.FORECAST;
import static com.intel.privacyapplication.PrivacyRun.FORECAST_XML;
import static com.intel.privacyapplication.PrivacyRun.LOCATION;
import static com.intel.privacyapplication.PrivacyRun.WEATHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.Switch;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.PrivacyHost;
import com.intel.privacyapplication.PrivacyRun;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        PrivacyHost.settle();
        return screen;
    }

    /**
     * Row 0 is taken to be the location service; getChildAt counts only the views currently laid
     * out.
     */
    private static Switch locationSwitch(Activity screen) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.explist);
        return (Switch) list.getChildAt(0).findViewById(R.id.ps_service_switch);
    }

    /** Each service that the services tab lists, with its switch, as "name=checked". */
    private static List<String> switches(Activity screen) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.explist);
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ret.add(PrivacyRun.texts(list.getChildAt(i)).get(0) + "="
                    + ((Switch) list.getChildAt(i).findViewById(R.id.ps_service_switch)).isChecked());
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * The services tab lists the registered services with their switches; switching location off
     * stores a deny policy for it, which the next start shows again; its description opens its
     * settings.
     */
    @Test
    public void servicesTabSwitchesAServiceAndOpensItsSettings() throws Exception {
        PrivacyRun.start();
        Activity screen = open();
        assertEquals(Arrays.asList("Location", "Activity", "Privacy", "Services"),
                PrivacyRun.texts(screen.getWindow().getDecorView()));
        Switch location = locationSwitch(screen);
        // Location starts out allowed.
        assertTrue(location.isChecked());

        // Off stores Deny, on stores Permit, and the third click leaves it off, so Deny is what
        // the restart must bring back.
        location.performClick();
        PrivacyHost.settle();
        assertEquals(Arrays.asList("Deny"), PrivacyRun.effects("privacy_" + LOCATION));
        location.performClick();
        PrivacyHost.settle();
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects("privacy_" + LOCATION));
        location.performClick();
        PrivacyHost.settle();

        // After PrivacyHost.restart(), AwarePrivacyApp.getInstance() is called and settled before
        // the screen opens again, so the switch reflects the stored Deny.
        PrivacyHost.restart();
        AwarePrivacyApp.getInstance();
        PrivacyHost.settle();
        screen = open();
        assertFalse(locationSwitch(screen).isChecked());

        // Another source registers, and the user denies it: each shows the access stored for it.
        Application app = RuntimeEnvironment.getApplication();
        PrivacyRun.send(app, PrivacyRun.withService(PrivacyRun.csIntent("CS_REGISTER", WEATHER), FORECAST, FORECAST_XML));
        // The newly registered forecast shows as allowed on the screen that is already open,
        // without reopening it.
        assertEquals(Arrays.asList("Activity=true", "Location=false", "forecast=true"), switches(screen));
        // The weather source's consent dialog is denied, which turns forecast's switch off.
        PrivacyRun.answer(app, PrivacyRun.withService(new Intent().putExtra("appinfo",
                PrivacyRun.appInfo("Weather", WEATHER, true, FORECAST)), FORECAST, FORECAST_XML),
                ServiceDialogActivity.class).findViewById(R.id.ps_dialogButtonDeny).performClick();
        PrivacyHost.settle();
        assertEquals(Arrays.asList("Activity=true", "Location=false", "forecast=false"), switches(screen));

        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.explist);
        // Expanding group 0 puts location's description at position 1, right under its row.
        list.expandGroup(0);
        PrivacyHost.settle();
        assertEquals("How the device position is found and how often it is updated\n More details? click here!",
                PrivacyRun.texts(list.getChildAt(1)).get(0));
        // Clicking the description starts ServiceSettingBaseActivity with the service in the
        // identifier extra.
        list.getChildAt(1).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(ServiceSettingBaseActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(LOCATION, settings.getStringExtra("identifier"));

        // Back from that page, the tab starts again and still keeps one observer on the services.
        ActivityController<PrivacyActivity> back = Robolectric.buildActivity(PrivacyActivity.class).setup();
        // The count is taken after setup; two full stop-and-restart cycles must leave it
        // unchanged, so repeated restarts do not pile up observers.
        int observers = PreferenceContextReader.getInstance().countObservers();
        back.pause().stop().restart().start().resume();
        back.pause().stop().restart().start().resume();
        assertEquals(observers, PreferenceContextReader.getInstance().countObservers());
    }
}
