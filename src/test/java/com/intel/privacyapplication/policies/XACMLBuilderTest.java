package com.intel.privacyapplication.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.privacyapplication.utils.ServicesInfo;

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
    private static final String CERT = "MIIB+a/b=";

    private static PermissionParser request(String id, String pkg, String cert, boolean access)
            throws Exception {
        Map<String, ServicesInfo> resources = new HashMap<String, ServicesInfo>();
        resources.put(LOCATION, new ServicesInfo(access, "Location", true));
        if (pkg != null) {
            resources.put(CALENDAR, new ServicesInfo(access, "Calendar", true));
        }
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
        for (boolean permit : new boolean[] {true, false}) {
            PermissionParser p = request("privacy_x_" + PKG, PKG, CERT, permit);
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
            assertFalse(x.getRequestor().containsKey(XACMLParser.PARSE_KEY_USER));
            assertTrue(xml.contains(">create</AttributeValue>"));
            assertTrue(xml.contains(">read</AttributeValue>"));
        }
    }

    @Test
    public void serviceLevelPolicyHasNoApplication() throws Exception {
        PermissionParser p = request("privacy_" + LOCATION, null, null, false);
        assertEquals("", p.getApplicationPackageName());
        assertEquals("", p.getApplicationCertificate());

        XACMLParser x = parse(new XACMLBuilder(p.getId() + ":5678", p.getAccessPermissions(),
                p.getApplicationPackageName(), p.getApplicationCertificate(), "", false)
                .toString());
        assertFalse(x.isPermit());
        assertNull(x.getApplication());
        assertFalse(x.getRequestor().containsKey(XACMLParser.PARSE_KEY_APPLICATION));
        assertFalse(x.getRequestor().containsKey(XACMLParser.PARSE_KEY_CERTIFICATE));
        PolicyInfo info = new PolicyInfo(x.getPolicyId(), x.getApplication(), x.getTargets(),
                x.isPermit());
        assertEquals(LOCATION, info.getPrimaryService());
    }
}
