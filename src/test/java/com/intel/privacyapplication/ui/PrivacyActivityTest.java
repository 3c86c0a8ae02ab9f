package com.intel.privacyapplication.ui;

import static com.intel.privacyapplication.PrivacyRun.LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.Switch;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.PrivacyHost;
import com.intel.privacyapplication.PrivacyRun;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        PrivacyHost.settle();
        return screen;
    }

    private static Switch locationSwitch(Activity screen) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.explist);
        return (Switch) list.getChildAt(0).findViewById(R.id.ps_service_switch);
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
        assertTrue(location.isChecked());

        location.performClick();
        PrivacyHost.settle();
        assertEquals(Arrays.asList("Deny"), PrivacyRun.effects("privacy_" + LOCATION));
        location.performClick();
        PrivacyHost.settle();
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects("privacy_" + LOCATION));
        location.performClick();
        PrivacyHost.settle();

        PrivacyHost.restart();
        AwarePrivacyApp.getInstance();
        PrivacyHost.settle();
        screen = open();
        assertFalse(locationSwitch(screen).isChecked());

        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.explist);
        list.expandGroup(0);
        PrivacyHost.settle();
        assertEquals("How the device position is found and how often it is updated\n More details? click here!",
                PrivacyRun.texts(list.getChildAt(1)).get(0));
        list.getChildAt(1).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(ServiceSettingBaseActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(LOCATION, settings.getStringExtra("identifier"));
    }
}
