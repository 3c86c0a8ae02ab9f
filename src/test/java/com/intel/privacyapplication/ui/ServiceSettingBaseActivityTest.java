/*
 * Tests ServiceSettingBaseActivity, the per-service settings page opened with an identifier extra,
 * under Robolectric. The first test gives the planner a consent for location and checks that the
 * service switch and the app switch write separate policies: privacy_ plus the service, and
 * privacy_ plus service and app. The second registers the forecast source and edits its three
 * parameters through a single-choice dialog, a multi-choice dialog and a seek bar dialog. It then
 * syncs them and reads them back from the setting engine, from a reopened page and from a
 * recreated one. click() always settles after the click.
 */
package com.intel.privacyapplication.ui;

import static com.intel.privacyapplication.PrivacyRun.FORECAST;
import static com.intel.privacyapplication.PrivacyRun.LOCATION;
import static com.intel.privacyapplication.PrivacyRun.PLANNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.PrivacyHost;
import com.intel.privacyapplication.PrivacyRun;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingBaseActivityTest {

    /**
     * The page takes its service from the identifier extra and is settled before it is returned.
     */
    private static Activity open(String identifier) throws Exception {
        Activity page = Robolectric.buildActivity(ServiceSettingBaseActivity.class,
                new Intent().putExtra("identifier", identifier)).setup().get();
        PrivacyHost.settle();
        return page;
    }

    private static void click(View view) throws Exception {
        view.performClick();
        PrivacyHost.settle();
    }

    /**
     * The location page shows the service, its switch and the planner app with its own switch:
     * the app switch writes the app's policy; the service switch writes the service's policy and
     * disables the apps' switches without changing the apps' policies.
     */
    @Test
    public void serviceAndAppSwitches() throws Exception {
        Application app = PrivacyRun.start();
        // The planner's allowed consent gives the page one app row, backed by a Permit policy.
        PrivacyRun.plannerConsents(app, R.id.ps_dialogButtonAllow);
        Activity page = open(LOCATION);
        assertEquals("Location Management", page.getActionBar().getTitle());
        // Texts in order: service name and description, the app, then the location parameters and
        // the Sync button.
        assertEquals(Arrays.asList("Location", "How the device position is found and how often it is updated",
                "Planner", "Location source", "Network", "Update interval", "10 min", "Sync"),
                PrivacyRun.texts(page.findViewById(android.R.id.content)));
        // findViewById returns the first match, which here is the only app row's switch.
        Switch service = (Switch) page.findViewById(R.id.ps_setting_switch);
        Switch planner = (Switch) page.findViewById(R.id.ps_setting_app_switch);
        String permission = "privacy_" + LOCATION + "_" + PLANNER;
        assertTrue(planner.isChecked());

        // The app switch writes only the app's policy: off stores Deny, and on stores Permit
        // again.
        click(planner);
        assertEquals(Arrays.asList("Deny"), PrivacyRun.effects(permission));
        click(planner);
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects(permission));

        click(service);
        // Looked up again so that the check reads the row shown after the click, not the view held
        // before it.
        planner = (Switch) page.findViewById(R.id.ps_setting_app_switch);
        // With the service denied, the app switch shows off and cannot be clicked, while the app's
        // stored policy stays Permit.
        assertFalse(planner.isChecked());
        assertFalse(planner.isClickable());
        assertEquals(Arrays.asList("Deny"), PrivacyRun.effects("privacy_" + LOCATION));
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects(permission));

        // Turning the service back on shows the app switch on again, taken from its unchanged
        // Permit.
        click(service);
        assertTrue(((Switch) page.findViewById(R.id.ps_setting_app_switch)).isChecked());
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects(permission));
    }

    /**
     * The forecast's parameters are changed through their dialogs, synced to the framework and
     * shown again when the page is opened again.
     */
    @Test
    public void parametersAreEditedSyncedAndShownOnReopening() throws Exception {
        Application app = PrivacyRun.start();
        // Registering with FORECAST_XML gives the page the forecast's parameters and their
        // defaults: Celsius, Rain and Heat, 20 min.
        PrivacyRun.send(app, PrivacyRun.withService(PrivacyRun.csIntent("CS_REGISTER", PrivacyRun.WEATHER),
                FORECAST, PrivacyRun.FORECAST_XML));
        Activity page = open(FORECAST);
        ListView params = (ListView) page.findViewById(R.id.ps_setting_param_list);
        // Read from the list's parent so that the Sync button below the list is included.
        assertEquals(Arrays.asList("Units", "Celsius", "Alerts", "Rain, Heat", "Refresh", "20 min", "Sync"),
                PrivacyRun.texts((View) params.getParent()));

        // Item 1 of the units dialog picks Fahrenheit, which is stored as 2 after the sync.
        click(params.getChildAt(0).findViewById(R.id.ps_setting_param_more));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        PrivacyHost.settle();

        // Item 1 of the alerts dialog adds Wind and the positive button confirms it; 7 is stored
        // after the sync.
        click(params.getChildAt(1).findViewById(R.id.ps_setting_param_more));
        AlertDialog multi = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(multi).clickOnItem(1);
        click(multi.getButton(AlertDialog.BUTTON_POSITIVE));

        click(params.getChildAt(2).findViewById(R.id.ps_setting_param_more));
        Dialog seek = ShadowDialog.getLatestDialog();
        ((SeekBar) seek.findViewById(R.id.ps_param_seekbar)).setProgress(4);
        assertEquals("50 min", PrivacyRun.texts(seek.findViewById(R.id.ps_seek_value)).get(0));
        click(seek.findViewById(R.id.ps_seek_ok));

        // The refresh button syncs the edited values to the setting engine and reports with a
        // toast.
        click(page.findViewById(R.id.ps_setting_param_refresh));
        assertEquals("Parameters have been updated", ShadowToast.getTextOfLatestToast());
        // The engine returns the forecast's parameters for version 1.0 as a JSON string.
        JSONObject stored = new JSONObject(AwarePrivacyApp.getInstance().getSettingEngine().getParams(FORECAST, "1.0"));
        assertEquals(2, stored.getInt("units"));
        assertEquals(7, stored.getInt("alerts"));
        assertEquals(50, stored.getInt("refresh"));

        page.finish();
        // A new page shows the synced values; reading the list alone leaves out the Sync button.
        params = (ListView) open(FORECAST).findViewById(R.id.ps_setting_param_list);
        assertEquals(Arrays.asList("Units", "Fahrenheit", "Alerts", "Rain, Wind, Heat", "Refresh", "50 min"),
                PrivacyRun.texts(params));

        // turned while shown: the page comes back with the same parameters
        Activity turned = Robolectric.buildActivity(ServiceSettingBaseActivity.class,
                new Intent().putExtra("identifier", FORECAST)).setup().recreate().get();
        PrivacyHost.settle();
        assertEquals(Arrays.asList("Units", "Fahrenheit", "Alerts", "Rain, Wind, Heat", "Refresh", "50 min"),
                PrivacyRun.texts(turned.findViewById(R.id.ps_setting_param_list)));
    }
}
