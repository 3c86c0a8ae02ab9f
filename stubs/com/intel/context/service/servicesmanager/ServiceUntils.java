// Stand-in for the context framework (com.intel.context.service.servicesmanager): adds the
// descriptors of the framework's own context services (location, activity) to a register intent,
// in the format ServicesManager reads (see there).
package com.intel.context.service.servicesmanager;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class ServiceUntils {

    private static final String[][] NATIVE_SERVICES = {
        {
            "com.intel.context.provider.location",
            "<ContextService><Identifier name=\"com.intel.context.provider.location\"/>"
                + "<Privacy>true</Privacy><DisplayName>Location</DisplayName>"
                + "<Setting description=\"How the device position is found and how often it is updated\">"
                + "<Parameter type=\"single selection\" name=\"source\" title=\"Location source\""
                + " description=\"Where the position comes from\">"
                + "<Item>GPS</Item><Item>Network</Item><Item>Passive</Item><InitialValue>2</InitialValue></Parameter>"
                + "<Parameter type=\"seek selection\" name=\"interval\" title=\"Update interval\""
                + " description=\"Time between two position updates\">"
                + "<Min>1</Min><Max>12</Max><Interval>5</Interval><Unit>min</Unit><DataType>integer</DataType>"
                + "<InitialValue>2</InitialValue></Parameter>"
                + "</Setting></ContextService>"
        },
        {
            "com.intel.context.provider.activity",
            "<ContextService><Identifier name=\"com.intel.context.provider.activity\"/>"
                + "<Privacy>true</Privacy><DisplayName>Activity</DisplayName>"
                + "<Setting description=\"Which physical activities are recognised and how often\">"
                + "<Parameter type=\"multi selection\" name=\"activities\" title=\"Recognised activities\""
                + " description=\"Activities the service reports\">"
                + "<Item>Walking</Item><Item>Running</Item><Item>In car</Item><Item>Still</Item>"
                + "<InitialValue>7</InitialValue></Parameter>"
                + "<Parameter type=\"seek selection\" name=\"sampling\" title=\"Sampling period\""
                + " description=\"Time between two readings of the motion sensors\">"
                + "<Min>1</Min><Max>12</Max><Interval>10</Interval><Unit>s</Unit><DataType>integer</DataType>"
                + "<InitialValue>2</InitialValue></Parameter>"
                + "</Setting></ContextService>"
        }
    };

    private ServiceUntils() {
    }

    public static void addNativeServices(Context context, Intent intent, String pkg) {
        ArrayList<String> identifiers = intent.getStringArrayListExtra(ServicesManager.EXTRA_IDENTIFIERS);
        if (identifiers == null) {
            identifiers = new ArrayList<String>();
        }
        for (String[] service : NATIVE_SERVICES) {
            identifiers.add(service[0]);
            intent.putExtra(service[0], service[1]);
        }
        intent.putStringArrayListExtra(ServicesManager.EXTRA_IDENTIFIERS, identifiers);
    }
}
