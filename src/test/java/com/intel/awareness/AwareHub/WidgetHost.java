/*
 * Prepares the scene widget's surroundings for a Robolectric test. install registers the calendar
 * and browser content providers, starts the local geocoding and weather servers once per JVM, and
 * points the app's query URLs at them. deliverStartedServices must then be called, as often as
 * needed, to actually run LocationIntentService for the intents the widget started. sDelivered
 * keeps each intent from being run twice and is emptied by install.
 */
package com.intel.awareness.AwareHub;

import android.app.Application;
import android.content.Intent;

import com.android.browser.provider.BrowserProvider;
import com.android.providers.calendar.CalendarProvider;
import com.google.maps.GeocodeServer;
import com.intel.awareness.AwareHub.SceneWidget.LocationIntentService;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.WorldWeatherOnLine;
import com.worldweatheronline.WeatherFeedServer;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * The host's part for the scene widget: the calendar and browser-bookmarks providers, the
 * geocoding and weather servers on this machine with the app's URL settings pointed at them, and
 * the start of the services the widget asks for (Robolectric only records startService).
 */
public final class WidgetHost {

    private static GeocodeServer sGeocode;
    private static WeatherFeedServer sWeather;
    /**
     * This is an identity set: an Intent counts as delivered by reference, not by equals, so two
     * equal intents started separately are each delivered.
     */
    private static final Set<Intent> sDelivered =
            Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    private WidgetHost() {
    }

    public static void install(Application app) {
        sDelivered.clear();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        // The servers are created only on the first install and reused by later tests, so their
        // URLs stay the same, while the providers are set up again on every call.
        if (sGeocode == null) {
            try {
                sGeocode = new GeocodeServer();
                sWeather = new WeatherFeedServer();
            } catch (IOException e) {
                // A server that cannot start becomes an unchecked failure, so install need not
                // declare IOException.
                throw new IllegalStateException(e);
            }
        }
        // These static URL fields are reassigned on every install, which undoes any change an
        // earlier test made to them.
        LocationIntentService.QUERYSTRING = sGeocode.getUrl();
        WorldWeatherOnLine.QUERYSTRING = sWeather.getUrl();
    }

    public static GeocodeServer geocode() {
        return sGeocode;
    }

    public static WeatherFeedServer weather() {
        return sWeather;
    }

    /**
     * Starts, on the calling (main) thread, each LocationIntentService start the widget asked for
     * and that was not yet delivered (Robolectric only records startService).
     */
    public static void deliverStartedServices(Application app) {
        for (Intent intent : Host.startedServices(app)) {
            if (intent.getComponent() != null && LocationIntentService.class.getName().equals(
                    intent.getComponent().getClassName()) && sDelivered.add(intent)) {
                // The start id is the number of intents delivered so far, so successive starts
                // since the last install get 1, 2, 3.
                Robolectric.buildService(LocationIntentService.class, intent).create()
                        .startCommand(0, sDelivered.size());
            }
        }
    }
}
