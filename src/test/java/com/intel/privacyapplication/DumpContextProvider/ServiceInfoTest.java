/*
 * Checks the rules ServiceInfo.parseSetting reads a service descriptor by, each case going through
 * parse, which asserts the return value and hands back the instance. A false return means no
 * service at all; true with null getParams means the service is kept without its parameters, which
 * is how out-of-range seek bounds and unknown elements show up.
 */
package com.intel.privacyapplication.DumpContextProvider;

import static com.intel.privacyapplication.PrivacyRun.FORECAST;
import static com.intel.privacyapplication.PrivacyRun.FORECAST_XML;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.privacyapplication.PrivacyRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a service descriptor is read by (ServiceInfo.parseSetting and the parameter forms). */
@RunWith(RobolectricTestRunner.class)
public class ServiceInfoTest {

    /**
     * Builds a descriptor with one seek parameter whose Min, Max, Interval and InitialValue are
     * taken verbatim, so bounds can be varied one at a time.
     */
    private static String seek(String min, String max, String interval, String initial) {
        return "<S><Identifier name=\"a.b.Seek\"/><Privacy>true</Privacy><Setting description=\"d\">"
                + "<Parameter type=\"seek selection\" name=\"n\" title=\"t\" description=\"d\">"
                + "<Min>" + min + "</Min><Max>" + max + "</Max><Interval>" + interval + "</Interval>"
                + "<InitialValue>" + initial + "</InitialValue></Parameter></Setting></S>";
    }

    private static ServiceInfo parse(String xml, boolean expected) {
        ServiceInfo si = new ServiceInfo();
        // The XML is the assertion message, so a failing case shows which descriptor it was.
        assertEquals(xml, expected, si.parseSetting(xml));
        return si;
    }

    @Test
    public void descriptorRules() throws Exception {
        PrivacyRun.start();
        ServiceInfo forecast = parse(FORECAST_XML, true);
        assertEquals(FORECAST, forecast.getIdentifier());
        // Without a DisplayName element the name is the identifier's last dotted segment, as
        // "Seek" is for "a.b.Seek" below.
        assertEquals("forecast", forecast.getDisplayName());
        assertEquals("1.0", forecast.getVersion());
        assertEquals("seek selection", forecast.getParams().get(2).getType());
        assertEquals("integer", forecast.getParams().get(2).getDataType());

        // the widest bounds; a value is interval * (min + position)
        assertEquals(100, ((SeekSelectForm) parse(seek("0", "100", "1", "100"), true).getParams().get(0)).getMax());
        // Worked: min 2, interval 5, initial 4 gives 5 * (2 + 2) = 20, and getProgressValue(20) =
        // 20 / 5 - 2 = 2; initial 9 gives 5 * 9 = 45.
        SeekSelectForm form = (SeekSelectForm) parse(seek("2", "10", "5", "4"), true).getParams().get(0);
        assertEquals(20, form.getInitialValue());
        assertEquals(2, form.getProgressValue(20));
        assertEquals(45, ((SeekSelectForm) parse(seek("2", "10", "5", "9"), true).getParams().get(0)).getInitialValue());

        // a normally indented descriptor with eight items in a selection
        String eight = "<Item>1</Item><Item>2</Item><Item>3</Item><Item>4</Item><Item>5</Item><Item>6</Item>"
                + "<Item>7</Item><Item>8</Item><InitialValue>1</InitialValue>";
        // Eight items in both selections and a newline with indentation between every pair of tags
        // must still yield all three parameters.
        String indented = FORECAST_XML.replace("<Item>Celsius</Item><Item>Fahrenheit</Item><InitialValue>1</InitialValue>", eight)
                .replace("<Item>Rain</Item><Item>Wind</Item><Item>Heat</Item><InitialValue>5</InitialValue>", eight)
                .replace("><", ">\n    <");
        assertEquals(3, parse(indented, true).getParams().size());

        // out of bounds: the service stays, without its parameters
        String[][] bad = {{"5", "5", "1", "5"}, {"1", "101", "1", "1"}, {"-1", "5", "1", "1"},
                {"2", "8", "1", "1"}, {"2", "8", "1", "9"}, {"2", "8", "0", "3"}};
        for (String[] b : bad) {
            ServiceInfo si = parse(seek(b[0], b[1], b[2], b[3]), true);
            assertEquals("Seek", si.getDisplayName());
            assertNull(si.getParams());
        }
        // an element a parameter does not know drops the parameters
        assertNull(parse(FORECAST_XML.replace("<Unit>min</Unit>", "<Step>2</Step>"), true).getParams());
        assertNull(parse(FORECAST_XML.replace("<Item>Rain</Item>", "<Entry>Rain</Entry>"), true).getParams());

        // no service at all without Privacy true or without an identifier
        parse(FORECAST_XML.replace("<Privacy>true</Privacy>", "<Privacy>yes</Privacy>"), false);
        // Removing the name attribute leaves the identifier without a value, which also rejects
        // the service.
        assertFalse(new ServiceInfo().parseSetting(FORECAST_XML.replace("name=\"" + FORECAST + "\"", "")));
        assertTrue(parse(FORECAST_XML.replace("<Setting", "<DisplayName>Forecast</DisplayName><Setting"), true)
                .getDisplayName().equals("Forecast"));
    }
}
