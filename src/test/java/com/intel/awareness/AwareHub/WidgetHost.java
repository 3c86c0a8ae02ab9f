package com.intel.awareness.AwareHub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.android.browser.provider.BrowserProvider;
import com.android.providers.calendar.CalendarProvider;
import com.google.maps.GeocodeServer;
import com.intel.awareness.AwareHub.SceneWidget.LocationIntentService;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.WorldWeatherOnLine;
import com.worldweatheronline.WeatherFeedServer;

import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The host's part for the scene widget: the calendar and browser-bookmarks providers, the
 * geocoding and weather servers on this machine with the app's URL settings pointed at them, and
 * the start of the services the widget asks for (Robolectric only records startService).
 */
public final class WidgetHost {

    private static GeocodeServer sGeocode;
    private static WeatherFeedServer sWeather;

    private WidgetHost() {
    }

    public static void install(Application app) {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        if (sGeocode == null) {
            try {
                sGeocode = new GeocodeServer();
                sWeather = new WeatherFeedServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        LocationIntentService.QUERYSTRING = sGeocode.getUrl();
        WorldWeatherOnLine.QUERYSTRING = sWeather.getUrl();
    }

    public static GeocodeServer geocode() {
        return sGeocode;
    }

    public static WeatherFeedServer weather() {
        return sWeather;
    }

    /** Starts, on the calling (main) thread, each of the app's services that it asked to start. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) {
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
