/*
 * Builds policies the way the app does and reads them back. request makes a permission request
 * text with PermissionBuilder and parses it with PermissionParser; the parser's permissions,
 * package and certificate go to XACMLBuilder, and XACMLParser reads the XML back so each field can
 * be compared. The last test goes through the running app instead: it stores policies of each
 * level, checks how getAllAccessRequests files them, then restarts the process and checks the
 * access each stored policy set on an app or a service.
 */
package com.intel.privacyapplication.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.PrivacyHost;
import com.intel.privacyapplication.PrivacyRun;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.utils.ServicesInfo;
import com.intel.privacyapplication.utils.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request goes PermissionBuilder -> PermissionParser -> XACMLBuilder, as in AccessRequests, and
 * the policy text is read back with XACMLParser (android.util.Xml, hence Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class XACMLBuilderTest {

    private static final String LOCATION = "com.x.location";
    private static final String CALENDAR = "com.x.calendar";
    private static final String PKG = "com.example.sink";
    /**
     * Contains '+', '/' and '=', so it must come back unchanged through both the request text and
     * the policy XML.
     */
    private static final String CERT = "MIIB+a/b=";

    private static PermissionParser request(String id, String pkg, String cert, boolean access)
            throws Exception {
        Map<String, ServicesInfo> resources = new HashMap<String, ServicesInfo>();
        resources.put(LOCATION, new ServicesInfo(access, "Location", true));
        // A null package means a service-level request with LOCATION only; an app request adds
        // CALENDAR, so the target set shows which level was built.
        if (pkg != null) {
            resources.put(CALENDAR, new ServicesInfo(access, "Calendar", true));
        }
        // Both verbs must reach the policy, which the first test checks as create and read
        // attribute values.
        List<String> verbs = new ArrayList<String>(Arrays.asList(
                PermissionParser.PERMISSION_CREATE, PermissionParser.PERMISSION_READ));
        return new PermissionParser(
                new PermissionBuilder(id, "Sink", pkg, cert, resources, verbs).toString());
    }

    private static XACMLParser parse(String xml) throws Exception {
        XACMLParser parser = new XACMLParser();
        parser.parse(xml);
        return parser;
    }

    @Test
    public void permitAndDenyForAnApplication() throws Exception {
        // Both rounds use the same request and builder, so only the effect should differ between
        // them.
        for (boolean permit : new boolean[] {true, false}) {
            PermissionParser p = request("privacy_x_" + PKG, PKG, CERT, permit);
            // The ":1234" suffix follows the permission id, the form stored policies are filed by
            // (text before the first colon).
            String policyId = p.getId() + ":1234";
            String xml = new XACMLBuilder(policyId, p.getAccessPermissions(),
                    p.getApplicationPackageName(), p.getApplicationCertificate(), "", permit)
                    .toString();

            XACMLParser x = parse(xml);
            assertEquals(policyId, x.getPolicyId());
            assertEquals(permit, x.isPermit());
            assertEquals(new HashSet<String>(Arrays.asList(LOCATION, CALENDAR)),
                    new HashSet<String>(x.getTargets()));
            assertEquals(PKG, x.getApplication());
            assertEquals(PKG, x.getRequestor().get(XACMLParser.PARSE_KEY_APPLICATION));
            assertEquals(CERT, x.getRequestor().get(XACMLParser.PARSE_KEY_CERTIFICATE));
            // With an empty fifth argument the requestor carries no user entry.
            assertFalse(x.getRequestor().containsKey(XACMLParser.PARSE_KEY_USER));
            assertTrue(xml.contains(">create</AttributeValue>"));
            assertTrue(xml.contains(">read</AttributeValue>"));
        }
    }

    @Test
    public void serviceLevelPolicyHasNoApplication() throws Exception {
        PermissionParser p = request("privacy_" + LOCATION, null, null, false);
        // A null package and certificate come back from the parser as empty strings, not null.
        assertEquals("", p.getApplicationPackageName());
        assertEquals("", p.getApplicationCertificate());

        XACMLParser x = parse(new XACMLBuilder(p.getId() + ":5678", p.getAccessPermissions(),
                p.getApplicationPackageName(), p.getApplicationCertificate(), "", false)
                .toString());
        assertFalse(x.isPermit());
        // With an empty package the policy names no application and getApplication is null.
        assertNull(x.getApplication());
        assertFalse(x.getRequestor().containsKey(XACMLParser.PARSE_KEY_APPLICATION));
        assertFalse(x.getRequestor().containsKey(XACMLParser.PARSE_KEY_CERTIFICATE));
        PolicyInfo info = new PolicyInfo(x.getPolicyId(), x.getApplication(), x.getTargets(),
                x.isPermit());
        // LOCATION is the only target, so it is the primary service.
        assertEquals(LOCATION, info.getPrimaryService());
    }

    /**
     * The stored policies are filed by the text before the first ':' of their id (others are
     * dropped) and, on the next start, a policy naming an app sets that app, one naming none sets
     * the service.
     */
    @Test
    public void storedPoliciesAreFiledByPermissionIdAndLevel() throws Exception {
        Application app = PrivacyRun.start();
        // The planner's request for location is denied, which stores a policy named for both
        // location and the planner.
        PrivacyRun.plannerConsents(app, R.id.ps_dialogButtonDeny);
        // A null app makes this a service-level policy for the activity service, with no access.
        AwarePrivacyApp.getInstance().getPolicyManager().modifyAccessRequest(PrivacyRun.ACTIVITY, null, false);
        // "foreign" has no colon, so getAllAccessRequests drops it.
        AwarePrivacyApp.getInstance().getConnector().addAccessRequest(new XACMLBuilder("foreign",
                new HashMap<String, AccessInterface>(), PKG, "", "", true).toString());

        Map<String, PolicyInfo> stored = AwarePrivacyApp.getInstance().getAccessRequests()
                .getAllAccessRequests(new Token("ABCDE"));
        String appLevel = "privacy_" + PrivacyRun.LOCATION + "_" + PrivacyRun.PLANNER;
        // Keys are the text before the first colon of each id; the app's own policy files under
        // aware_system.
        assertEquals(new HashSet<String>(Arrays.asList("aware_system", appLevel,
                "privacy_" + PrivacyRun.ACTIVITY)), stored.keySet());
        assertEquals(PrivacyRun.PLANNER, stored.get(appLevel).getApplication());
        assertEquals(PrivacyRun.LOCATION, stored.get(appLevel).getPrimaryService());

        PrivacyHost.restart();
        AwarePrivacyApp.getInstance();
        PrivacyHost.settle();
        // After the restart location keeps access, since only the planner's app-level policy
        // denied it, while the activity service and the planner have none.
        assertTrue(PreferenceContextReader.getInstance().getService(PrivacyRun.LOCATION).isAccess());
        assertFalse(PreferenceContextReader.getInstance().getService(PrivacyRun.ACTIVITY).isAccess());
        assertFalse(AppInformationReader.getInstance().getAppCustomInfo(PrivacyRun.PLANNER).isAccess());
    }
}
