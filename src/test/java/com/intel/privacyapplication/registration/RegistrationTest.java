/*
 * Drives source registration, app consent and new-app notifications in the privacy app under
 * Robolectric, using the PrivacyRun and PrivacyHost helpers. A test starts the app with
 * PrivacyRun.start() and sends a register or unregister intent. It reads back the GET_APP_INFO
 * request the app sent, answers it to open the consent dialog, clicks a button and runs
 * PrivacyHost.settle() before reading results. Policies are checked through the effects stored
 * under privacy_ plus the service, or privacy_ plus service, underscore and app package for a
 * single app.
 */
package com.intel.privacyapplication.registration;

import static com.intel.privacyapplication.PrivacyRun.FORECAST;
import static com.intel.privacyapplication.PrivacyRun.FORECAST_XML;
import static com.intel.privacyapplication.PrivacyRun.LOCATION;
import static com.intel.privacyapplication.PrivacyRun.PLANNER;
import static com.intel.privacyapplication.PrivacyRun.WEATHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.PrivacyHost;
import com.intel.privacyapplication.PrivacyRun;
import com.intel.privacyapplication.ui.Notify;
import com.intel.privacyapplication.ui.ServiceDialogActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * A context source registers its service, is asked for its app info, answers as a source and
     * the user allows its service; when it unregisters, its service and its policy go.
     */
    @Test
    public void contextSourceRegistersIsAllowedAndUnregisters() throws Exception {
        Application app = PrivacyRun.start();
        // The registration carries the forecast service and its XML, so right after it
        // PreferenceContextReader knows the service under that identifier, with display name
        // forecast.
        PrivacyRun.send(app, PrivacyRun.withService(PrivacyRun.csIntent("CS_REGISTER", WEATHER), FORECAST, FORECAST_XML));
        assertEquals("forecast", PreferenceContextReader.getInstance().getService(FORECAST).getDisplayName());
        // Takes the first intent sent to the weather package's GET_APP_INFO action; get(0) fails
        // if the registration sent none.
        Intent ask = PrivacyHost.sent(app, WEATHER + ".GET_APP_INFO").get(0);
        assertEquals(WEATHER, ask.getStringExtra("packageName"));
        // The request names both the source being asked and this app's own package, which the
        // reply has to reach.
        assertEquals(app.getPackageName(), ask.getStringExtra("privacyPackageName"));

        // The reply carries the source's app info and the service again; answer() returns the
        // ServiceDialogActivity it opens.
        Activity consent = PrivacyRun.answer(app, PrivacyRun.withService(new Intent().putExtra("appinfo",
                PrivacyRun.appInfo("Weather", WEATHER, true, FORECAST)), FORECAST, FORECAST_XML),
                ServiceDialogActivity.class);
        assertEquals(Arrays.asList("below context source will be able to load on your phone:",
                FORECAST + "\n", "Deny", "Allow"), PrivacyRun.texts(consent.findViewById(android.R.id.content)));
        // settle() runs after the click so that the finishing dialog and the stored policy are
        // read once the click has been handled.
        consent.findViewById(R.id.ps_dialogButtonAllow).performClick();
        PrivacyHost.settle();
        assertTrue(consent.isFinishing());
        // A list with one Permit: a duplicate policy would show as a second entry.
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects("privacy_" + FORECAST));
        // The policy at index 1 names no application, so the permit covers the service itself
        // rather than one app.
        assertNull(PrivacyRun.policies().get(1).getApplication());

        // Unregistering needs only the package; the service and its stored effects both go.
        PrivacyRun.send(app, PrivacyRun.csIntent("CS_UNREGISTER", WEATHER));
        assertNull(PreferenceContextReader.getInstance().getService(FORECAST));
        assertEquals(Collections.emptyList(), PrivacyRun.effects("privacy_" + FORECAST));
    }

    /**
     * An app that asks for location is allowed (permit policy, listed for the service); once it
     * unregisters, it leaves no policy behind; denied, it gets a deny policy.
     */
    @Test
    public void appConsentIsStoredAndGoesWithTheApp() throws Exception {
        Application app = PrivacyRun.start();
        String permission = "privacy_" + LOCATION + "_" + PLANNER;
        PrivacyRun.plannerConsents(app, R.id.ps_dialogButtonAllow);
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects(permission));
        // asked again (e.g. after an update) and allowed again: the policy stays, listed once
        PrivacyRun.plannerConsents(app, R.id.ps_dialogButtonAllow);
        assertEquals(Arrays.asList("Permit"), PrivacyRun.effects(permission));
        assertEquals(1, AppInformationReader.getInstance().getRegisteredAppList(LOCATION).size());
        assertEquals(PLANNER, AppInformationReader.getInstance().getRegisteredAppList(LOCATION).get(0).getAppPackage());

        // Unregistering the planner removes it from the location service's app list and clears its
        // policy, so the next consent starts from nothing.
        PrivacyRun.send(app, PrivacyRun.csIntent("CS_UNREGISTER", PLANNER));
        assertTrue(AppInformationReader.getInstance().getRegisteredAppList(LOCATION).isEmpty());
        assertEquals(Collections.emptyList(), PrivacyRun.effects(permission));

        // Deny replaces nothing left over, and denying twice still leaves a single Deny.
        PrivacyRun.plannerConsents(app, R.id.ps_dialogButtonDeny);
        assertEquals(Arrays.asList("Deny"), PrivacyRun.effects(permission));
        PrivacyRun.plannerConsents(app, R.id.ps_dialogButtonDeny);
        assertEquals(Arrays.asList("Deny"), PrivacyRun.effects(permission));
    }

    /** Two apps are installed in a row: each one's notification still opens its consent. */
    @Test
    public void eachNewAppNotificationOpensItsConsent() throws Exception {
        Application app = PrivacyRun.start();
        String planner = PrivacyRun.appInfo("Planner", PLANNER, false, LOCATION);
        Notify.newNotification(app, 1, planner);
        Notify.newNotification(app, 2, PrivacyRun.appInfo("Weather", WEATHER, true, FORECAST));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is opened after notification 2 was posted; the started activity must
        // still carry the planner's app info, not the weather source's, in its appInfo extra.
        shadowOf(nm).getNotification(1).contentIntent.send();
        assertEquals(planner, shadowOf(app).getNextStartedActivity().getStringExtra("appInfo"));
    }
}
