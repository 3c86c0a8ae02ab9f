/*
 * Checks the privacy app's start-up as the service host drives it: the policy it adds for itself,
 * the registration and GET_APP_INFO broadcasts it sends, the framework services it then knows with
 * their stored initial settings, and that a second start replaces its policy instead of adding
 * one. PrivacyRun.start gives a fresh process, while PrivacyHost.restart keeps the framework's
 * stored state, which the last assertion relies on.
 */
package com.intel.privacyapplication.cdf;

import static com.intel.privacyapplication.PrivacyRun.ACTIVITY;
import static com.intel.privacyapplication.PrivacyRun.LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.intel.context.service.Historical;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.PrivacyHost;
import com.intel.privacyapplication.PrivacyRun;
import com.intel.privacyapplication.policies.XACMLParser;
import com.intel.privacyapplication.settingwrapper.SettingEngine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AwarePrivacyAppTest {

    /**
     * AwareHubService.onCreate (Host.start) calls AwarePrivacyApp.getInstance(): the app connects,
     * adds its own policy and registers its own package with the framework's services, which then
     * show with their initial settings stored; a later start replaces its policy, adds no other.
     */
    @Test
    public void startRegistersTheOwnPackageWithTheNativeServices() throws Exception {
        Application app = PrivacyRun.start();
        AwarePrivacyApp privacy = AwarePrivacyApp.getInstance();
        assertNotNull(privacy.getPolicyManager());

        List<XACMLParser> policies = PrivacyRun.policies();
        // The app's own policy is the only one: a permit naming its package with no targets.
        assertEquals(1, policies.size());
        XACMLParser aware = policies.get(0);
        assertTrue(aware.isPermit());
        assertEquals(app.getPackageName(), aware.getApplication());
        assertTrue(aware.getTargets().isEmpty());

        List<Intent> register = PrivacyHost.sent(app, "com.intel.privacyapplication.CS_REGISTER");
        assertEquals(1, register.size());
        assertEquals(app.getPackageName(), register.get(0).getStringExtra("packageName"));
        // Order matters: location is registered before activity.
        assertEquals(Arrays.asList(LOCATION, ACTIVITY), register.get(0).getStringArrayListExtra("identifiers"));
        // The request goes to an action built from the app's own package name and names that
        // package as the one to answer.
        Intent ask = PrivacyHost.sent(app, app.getPackageName() + ".GET_APP_INFO").get(0);
        assertEquals(app.getPackageName(), ask.getStringExtra("privacyPackageName"));

        PreferenceContextReader services = PreferenceContextReader.getInstance();
        assertEquals(new HashSet<String>(Arrays.asList(LOCATION, ACTIVITY)), services.getServices().keySet());
        assertEquals("Location", services.getService(LOCATION).getDisplayName());
        JSONObject stored = new JSONObject(privacy.getSettingEngine().getParams(LOCATION, "1.0"));
        // The stored initial location settings: source 2, interval 10, and no activities key.
        assertEquals(2, stored.getInt("source"));
        assertEquals(10, stored.getInt("interval"));
        assertNull(stored.opt("activities"));
        // an engine whose connection failed stores and finds nothing
        SettingEngine unconnected = new SettingEngine((Historical) null);
        assertNull(unconnected.getParams(LOCATION, "1.0"));
        assertFalse(unconnected.storeInitialValue("{}", LOCATION, "1.0", services.getService(LOCATION).getParams()));

        PrivacyHost.restart();
        AwarePrivacyApp.getInstance();
        PrivacyHost.settle();
        // Still one policy after the second start, so the app's policy was replaced, not added
        // again.
        assertEquals(1, PrivacyRun.policies().size());
    }
}
