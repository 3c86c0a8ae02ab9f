package com.intel.awareness.AwareHub.SceneWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.WidgetHost;
import com.worldweatheronline.WeatherFeedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneWidgetTest {
    private Application mApp;
    private AppWidgetManager mManager;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mApp = RuntimeEnvironment.getApplication();
        WidgetHost.install(mApp);
        mManager = AppWidgetManager.getInstance(mApp);
    }

    private static void dump(View v, String indent) {
        String s = indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? Integer.toHexString(v.getId()) : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void explore() throws Exception {
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(48.85);
        loc.setLongitude(2.35);
        loc.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        WidgetHost.geocode().addPlace(48.85, 2.35, "Paris", "France");
        WidgetHost.weather().putWeather("Paris", "Paris, France", 12, "Partly Cloudy ",
                new WeatherFeedServer.Day("2024-01-01", 14, 6, "Sunny "),
                new WeatherFeedServer.Day("2024-01-02", 15, 7, "Cloudy "));
        int id = shadowOf(mManager).createWidget(AwareSceneWidgetProvider.class, R.layout.aware_scene_widget);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WidgetHost.runStartedServices(mApp);
            Thread.sleep(50);
            View v = shadowOf(mManager).getViewFor(id);
            TextView d = v.findViewById(R.id.degree);
            if (d != null && d.getText().length() > 1) break;
        }
        dump(shadowOf(mManager).getViewFor(id), "");
    }
}
