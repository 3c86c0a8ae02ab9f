/*
 * Acts as the other packages of a run and reads its results. start brings up the privacy app
 * through Host.start; send broadcasts an intent and settles, so its effects are in place before
 * the next step; answer replies to GET_APP_INFO and opens the consent screen it starts, and
 * plannerConsents combines installApp, answer and a button click. policies and effects read the
 * stored policies back through the connector and XACMLParser, and texts walks a view tree for what
 * is on screen.
 */
package com.intel.privacyapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.awareness.AwareHub.Host;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.policies.XACMLParser;
import com.intel.privacyapplication.ui.DialogActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the other packages of a run do: a context source ("com.example.weather", one service with a
 * parameter of each kind and no display name) and a consumer app ("com.example.planner") register,
 * answer GET_APP_INFO and go; and what a run reads back: the policies in the framework, screen texts.
 */
public final class PrivacyRun {
    public static final String WEATHER = "com.example.weather";
    public static final String FORECAST = "com.example.weather.forecast";
    public static final String PLANNER = "com.example.planner";
    public static final String LOCATION = "com.intel.context.provider.location";
    public static final String ACTIVITY = "com.intel.context.provider.activity";
    /**
     * One parameter of each kind: single selection with initial 1, multi selection with initial 5,
     * and seek with min 1, max 6 and interval 10, whose initial 2 is the value 10 * 2 = 20.
     */
    public static final String FORECAST_XML = "<ContextService><Identifier name=\"" + FORECAST + "\"/>"
            + "<Privacy>true</Privacy><Setting description=\"Forecast for where you are\">"
            + "<Parameter type=\"single selection\" name=\"units\" title=\"Units\" description=\"u\">"
            + "<Item>Celsius</Item><Item>Fahrenheit</Item><InitialValue>1</InitialValue></Parameter>"
            + "<Parameter type=\"multi selection\" name=\"alerts\" title=\"Alerts\" description=\"a\">"
            + "<Item>Rain</Item><Item>Wind</Item><Item>Heat</Item><InitialValue>5</InitialValue></Parameter>"
            + "<Parameter type=\"seek selection\" name=\"refresh\" title=\"Refresh\" description=\"r\">"
            + "<Min>1</Min><Max>6</Max><Interval>10</Interval><Unit>min</Unit>"
            + "<InitialValue>2</InitialValue></Parameter></Setting></ContextService>";

    private PrivacyRun() {
    }

    /** A fresh process in which AwareHubService has started the privacy application. */
    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start();
        PrivacyHost.settle();
        return app;
    }

    public static Intent withService(Intent intent, String id, String xml) {
        // The descriptor goes under an extra keyed by the very identifier listed in "identifiers",
        // one service per intent.
        intent.putStringArrayListExtra("identifiers", new ArrayList<String>(Arrays.asList(id)));
        intent.putExtra(id, xml);
        return intent;
    }

    public static void send(Application app, Intent intent) throws Exception {
        app.sendBroadcast(intent);
        PrivacyHost.settle();
    }

    public static Intent csIntent(String action, String pkg) {
        // The action is the app's package prefix plus the given name, and the package goes under
        // "packageName".
        return new Intent("com.intel.privacyapplication." + action).putExtra("packageName", pkg);
    }

    public static String appInfo(String name, String pkg, boolean source, String... services) {
        // Values go in without JSON escaping, so they must not contain quotes or backslashes; the
        // certificate is always empty and every service is private with an empty display name.
        StringBuilder sb = new StringBuilder("{\"appName\":\"" + name + "\",\"appPackage\":\"" + pkg
                + "\",\"certificate\":\"\",\"contextsource\":" + source + ",\"services\":[");
        for (int i = 0; i < services.length; i++) {
            // The comma goes before every service but the first, so no services gives an empty
            // array.
            sb.append(i == 0 ? "" : ",").append("{\"resourceUri\":\"").append(services[i])
                    .append("\",\"resourceDisplayName\":\"\",\"privacy\":true}");
        }
        return sb.append("]}").toString();
    }

    /** The package answers GET_APP_INFO; returns the consent screen the answer opens. */
    public static <T extends Activity> T answer(Application app, Intent reply, Class<T> screen) throws Exception {
        // Whatever action the reply had is replaced with APP_INFO, and send settles so the consent
        // screen has been started before it is looked for.
        send(app, reply.setAction("com.intel.privacyapplication.APP_INFO"));
        // Null when no activity was started, which fails with NullPointerException on the next
        // line.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The planner app, installed, asks for location and the user answers. */
    public static void plannerConsents(Application app, int button) throws Exception {
        // Installed before the reply is sent, so the package is known by the time the reply is
        // handled.
        PrivacyHost.installApp(app, PLANNER, "Planner");
        Activity dialog = answer(app, new Intent().putExtra("appinfo",
                appInfo("Planner", PLANNER, false, LOCATION)), DialogActivity.class);
        // button is a view id on DialogActivity, such as its deny button; settle runs whatever the
        // click queued.
        dialog.findViewById(button).performClick();
        PrivacyHost.settle();
    }

    /** The stored policies, read back as the app reads them. */
    public static List<XACMLParser> policies() throws Exception {
        List<XACMLParser> ret = new ArrayList<XACMLParser>();
        for (String xml : AwarePrivacyApp.getInstance().getConnector().getAccessRequests()) {
            XACMLParser parser = new XACMLParser();
            parser.parse(xml);
            ret.add(parser);
        }
        return ret;
    }

    /** "Permit"/"Deny" of each stored policy of the permission, e.g. "privacy_<id>_<pkg>". */
    public static List<String> effects(String permissionId) throws Exception {
        List<String> ret = new ArrayList<String>();
        for (XACMLParser p : policies()) {
            // The colon keeps an id from matching one it is a prefix of: "privacy_a" does not pick
            // up "privacy_ab:1".
            if (p.getPolicyId().startsWith(permissionId + ":")) {
                ret.add(p.isPermit() ? "Permit" : "Deny");
            }
        }
        return ret;
    }

    /** The texts on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> ret = new ArrayList<String>();
        // Only shown, non-empty TextViews count, which includes buttons; isShown also checks
        // ancestors, so hidden subtrees add nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            ret.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, so a view's own text comes before its children's and siblings keep
                // layout order.
                ret.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return ret;
    }
}
