/*
 * Exercises the scene widget end to end through Robolectric's AppWidgetManager shadow: place
 * broadcasts, weather for the current location, today's calendar events, top apps and top sites,
 * and the taps on them. setUp clears the app's static singletons and quits the previous worker
 * thread, because they outlive a test in the sandbox. After that, most checks poll through await:
 * it runs the main looper, waits for one pass of the widget's worker thread and delivers started
 * services, until the widget's views show the expected state. Collection factories are bound by
 * hand and their items applied the way a widget host would.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.SceneWidget.usage.AppUsage;
import com.intel.awareness.AwareHub.SceneWidget.usage.BrowserUsage;
import com.intel.awareness.AwareHub.SceneWidget.usage.CalendarUsage;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.WorldWeatherOnLine;
import com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.WorldWeatherOnLineHandler;
import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.WidgetHost;
import com.intel.context.service.Accessor;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.RecordTuple;
import com.worldweatheronline.WeatherFeedServer;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class SceneWidgetTest {
    /**
     * The action of the place broadcast the widget listens for. sendPlace adds the place under
     * key_place.
     */
    private static final String PLACE = "com.intel.aware.awareness.PLACE_CONTEXT_CHANGED";
    private Application mApp;
    private AppWidgetManager mManager;

    @Before
    public void setUp() throws Exception {
        // the app's singletons outlive a test in Robolectric's sandbox: start each test afresh
        Field worker = AwareSceneWidgetUpdater.class.getDeclaredField("sInstance");
        worker.setAccessible(true);
        if (worker.get(null) != null) {
            // The worker's HandlerThread is quit before sInstance is cleared below. Clearing it
            // first would lose the only reference to a thread that keeps running from the previous
            // test.
            Field thread = AwareSceneWidgetUpdater.class.getDeclaredField("mWorker");
            thread.setAccessible(true);
            ((HandlerThread) thread.get(worker.get(null))).quit();
        }
        for (Class<?> c : new Class<?>[] {AwareSceneWidgetUpdater.class, AppUsage.class,
                BrowserUsage.class, CalendarUsage.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            // With sInstance null, the next getInstance call builds a new object for this test.
            f.set(null, null);
        }
        // the manifest's receiver, made with the app, already holds the StatusHolder
        StatusHolder.getInstance().setPlace(StatusHolder.PLACE_OUTSIDE);
        // Cleared because a null city asks the weather code for the last city, which would
        // otherwise carry over from an earlier test.
        WorldWeatherOnLine.sCurrentCity = null;
        mApp = RuntimeEnvironment.getApplication();
        WidgetHost.install(mApp);
        mManager = AppWidgetManager.getInstance(mApp);
    }

    // ---- helpers ----

    private void await(Callable<Boolean> done) throws Exception {
        await(done, 10000);
    }

    private void await(Callable<Boolean> done, long millis) throws Exception {
        // Each round does all the work that could move the widget forward before checking the
        // condition, then sleeps 25 ms. When millis runs out the test fails with "timed out".
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            workerDone();
            // Started services are delivered here, inside the loop, so a location service that the
            // worker started during this round gets to run and answer.
            WidgetHost.deliverStartedServices(mApp);
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits until the widget's worker has finished its current pass. Robolectric hands a
     * ResultReceiver's result over at once on the sender's thread, where Android posts it to the
     * receiver's handler, the worker: so a location request is answered only after its pass.
     */
    private static void workerDone() throws Exception {
        Field instance = AwareSceneWidgetUpdater.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field thread = AwareSceneWidgetUpdater.class.getDeclaredField("mWorker");
            thread.setAccessible(true);
            CountDownLatch passed = new CountDownLatch(1);
            // A Handler runs its messages in order, so when this countDown runs, everything posted
            // to the worker before it has finished. The result of the 10 s await is ignored, so a
            // worker that stays busy only delays the loop.
            new Handler(((HandlerThread) thread.get(instance.get(null))).getLooper()).post(passed::countDown);
            passed.await(10, TimeUnit.SECONDS);
        }
    }

    private int addWidget() {
        // The shadow creates the widget from the provider and layout and calls the provider's
        // update for the new id, which starts the widget's rounds.
        return shadowOf(mManager).createWidget(AwareSceneWidgetProvider.class, R.layout.aware_scene_widget);
    }

    private String text(int widgetId, int viewId) {
        TextView v = shadowOf(mManager).getViewFor(widgetId).findViewById(viewId);
        // Returns null while the view is missing, for example while the worker is rebuilding the
        // widget, so await keeps polling instead of throwing.
        return v == null ? null : v.getText().toString();
    }

    /** The image's resource, or 0 while the worker thread is setting it or the view. */
    private int imageRes(int widgetId, int viewId) {
        ImageView v = shadowOf(mManager).getViewFor(widgetId).findViewById(viewId);
        Drawable d = v == null ? null : v.getDrawable();
        // getCreatedFromResId gives the drawable resource the image was loaded from, so images can
        // be compared by resource id.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private void setLocation(double lat, double lng) {
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // The fix is stamped with the current time.
        loc.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
    }

    /** Adds the widget and waits for the weather round to end with the given description. */
    private int addWidgetAndWaitForWeather(String description) throws Exception {
        int id = addWidget();
        await(() -> description.equals(text(id, R.id.weather_description)));
        return id;
    }

    /** What the widget host does for a collection: binds the service and loads its factory. */
    private RemoteViewsService.RemoteViewsFactory bindFactory(
            Class<? extends RemoteViewsService> cls, int widgetId) {
        Intent intent = new Intent(mApp, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Binding the service this way skips the widget host, so onCreate and onDataSetChanged are
        // called here in the order a host uses. Without them getCount would not reflect the data.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(cls).onGetViewFactory(intent);
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    /** A collection item as the widget host shows it. */
    private View apply(RemoteViews rv) {
        // RemoteViews applies click fill-in intents only to collection children, so without this
        // flag the item's click would not be wired as it is inside the widget.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(mApp, new FrameLayout(mApp));
    }

    /**
     * A tap on a collection item as the widget host gives it: the factory's views shown in the
     * widget's collection, then a click on the item's view.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void tapItem(int widgetId, int collectionId, RemoteViewsService.RemoteViewsFactory f,
            int position, int clickedId) {
        AdapterView collection = shadowOf(mManager).getViewFor(widgetId).findViewById(collectionId);
        List<View> items = new ArrayList<View>();
        // Stops at the first null view as well as at getCount. The browser factory's count and its
        // views can differ, as the top-sites test shows.
        for (int i = 0; i < f.getCount() && f.getViewAt(i) != null; i++) {
            items.add(apply(f.getViewAt(i)));
        }
        collection.setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int i) {
                return items.get(i);
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View convertView, ViewGroup parent) {
                return items.get(i);
            }
        });
        // An AdapterView creates child views only during layout, so it is measured and laid out at
        // a fixed 1000×1000 before getChildAt can return the item.
        collection.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        collection.layout(0, 0, 1000, 1000);
        View item = collection.getChildAt(position);
        // performClick returns false when the item's view has no click handler. The fallback goes
        // through the collection's item click, which fires the widget's pending intent template.
        // Either way, running the main looper afterwards records the started activity.
        if (!item.findViewById(clickedId).performClick()) {
            collection.performItemClick(item, position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void storeHistory(String type, String value) throws Exception {
        // Passing null for the context works here. getDataSet returns an empty string when no data
        // set exists for the type, and a new store is created; otherwise the first id in the JSON
        // "dataSet" array is reused, so two calls with one type store into the same data set.
        Historical h = new Accessor(null).getHistoricalInterface();
        RecordTuple t = new RecordTuple();
        t.setIdentifier(type);
        String dataSets = h.getDataSet(t, "");
        String dataSet;
        if (dataSets.isEmpty()) {
            DataStoreTuple d = new DataStoreTuple();
            d.setType(type);
            dataSet = h.createDataStore(d);
        } else {
            dataSet = new org.json.JSONObject(dataSets).getJSONArray("dataSet").getString(0);
        }
        Item item = new Item();
        item.setValue(value);
        h.storeData(dataSet, item);
    }

    private void sendPlace(String place) {
        Intent i = new Intent(PLACE);
        if (place != null) {
            i.putExtra("key_place", place);
        }
        mApp.sendBroadcast(i);
        // Running the main looper lets the registered receivers handle the broadcast before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void placeBroadcastShowsThePlaceItsImageAndTime() throws Exception {
        int id = addWidget();
        // Places the widget does not know ("park") and a broadcast without a place both show as
        // OutSide. The second "home" after them checks that the widget switches back.
        String[] places = {"home", "office", "park", "home", null};
        String[] shown = {"Home", "Office", "OutSide", "Home", "OutSide"};
        int[] images = {R.drawable.ic_scene_home, R.drawable.ic_scene_office,
                R.drawable.ic_scene_outside, R.drawable.ic_scene_home, R.drawable.ic_scene_outside};
        for (int i = 0; i < places.length; i++) {
            String expected = shown[i];
            sendPlace(places[i]);
            int image = images[i];
            await(() -> expected.equals(text(id, R.id.places_description))
                    && image == imageRes(id, R.id.places_img));
            assertTrue(text(id, R.id.trigger_time).matches("Since \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void weatherForTheCityOfTheLocation() throws Exception {
        // Location threads that already exist, possibly left behind by earlier tests, are recorded
        // so that the end of this test only waits for its own threads.
        Set<Thread> earlier = locationThreads();
        setLocation(48.85, 2.35);
        WidgetHost.geocode().addPlace(48.85, 2.35, "Paris", "France");
        WidgetHost.geocode().addPlace(51.5, -0.12, "London", "UK");
        WidgetHost.weather().putWeather("Paris", "Paris, France", 12, "Partly Cloudy ",
                new WeatherFeedServer.Day("2013-02-05", 14, 6, "Sunny "),
                new WeatherFeedServer.Day("2013-02-06", 15, 7, "Cloudy "));
        WidgetHost.weather().putWeather("London", "London, UK", 4, "Mist ");
        // two widgets placed: each shows the weather
        int[] ids = shadowOf(mManager).createWidgets(AwareSceneWidgetProvider.class, R.layout.aware_scene_widget, 2);
        int id = ids[0];
        await(() -> R.drawable.ic_weather_partly_cloudy == imageRes(id, R.id.weather_icon)
                && "Partly Cloudy Paris".equals(text(id, R.id.weather_description))
                && "Partly Cloudy Paris".equals(text(ids[1], R.id.weather_description)));
        // one location request served both widgets; rounds without end would ask again after each
        // weather pass
        assertEquals(1, locationStarts());
        View view = shadowOf(mManager).getViewFor(id);
        assertEquals("12°C", text(id, R.id.degree));
        assertEquals(new java.text.SimpleDateFormat("MMM dd, yyyy E").format(new java.util.Date()),
                text(id, R.id.date));
        // the weather view is there once, however many times the widget was pushed
        assertEquals(1, ((FrameLayout) view.findViewById(R.id.weather_container)).getChildCount());
        // the location threads of this test end once the location is in hand (earlier tests' ones
        // may still wait for a fix)
        await(() -> earlier.containsAll(locationThreads()));
    }

    private int locationStarts() {
        int n = 0;
        for (Intent i : Host.startedServices(mApp)) {
            // The component check skips started intents that have no explicit component.
            if (i.getComponent() != null && LocationIntentService.class.getName().equals(i.getComponent().getClassName())) {
                n++;
            }
        }
        return n;
    }

    private static Set<Thread> locationThreads() {
        Set<Thread> ret = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matched by the end of the class name, because the thread class is nested in the
            // location service.
            if (t.getClass().getName().endsWith("LocationIntentService$MyLocationHandlerThread")) {
                ret.add(t);
            }
        }
        return ret;
    }

    @Test
    public void weatherParserReadsTheFeed() throws Exception {
        WidgetHost.weather().putWeather("Oslo", "Oslo, Norway", -3, "Light drizzle ",
                new WeatherFeedServer.Day("2013-02-05", 1, -5, "Sunny "),
                new WeatherFeedServer.Day("2013-02-06", 2, -4, "Mist "));
        com.intel.awareness.AwareHub.SceneWidget.worldweatheronline.Weather w =
                WorldWeatherOnLine.getWeather("oslo");
        assertEquals("Oslo", w.getCity());
        assertEquals(-3, w.getCurrentCondition().getTempCelsius());
        // -3 °C is 26.6 °F, so 27 is the rounded value, not the truncated one.
        assertEquals(27, w.getCurrentCondition().getTempFahrenheit());
        assertEquals("Light drizzle ", w.getCurrentCondition().getCondition());
        assertEquals(2, w.getForecastConditions().size());
        // The next day is the second of the two forecast days.
        assertEquals("Mist ", w.getNextDayCondition().getCondition());
        assertEquals(2, w.getNextDayCondition().getMaxTempCelsius());
        assertEquals(-4, w.getNextDayCondition().getMinTempCelsius());
        // a null city asks again for the last one
        assertEquals("Oslo", WorldWeatherOnLine.getWeather(null).getCity());
        // the feed's error for a city it does not know: no conditions
        assertNull(WorldWeatherOnLine.getWeather("Atlantis").getCurrentCondition());

        // an indented feed: the text between the elements belongs to none of them
        String feed = "<data>\n <request>\n  <query>Oslo, Norway</query>\n </request>\n <current_condition>\n"
                + "  <temp_C>-3</temp_C>\n  <weatherDesc><![CDATA[Mist ]]></weatherDesc>\n </current_condition>\n"
                + " <weather>\n  <tempMaxC>2</tempMaxC>\n </weather>\n</data>\n";
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        WorldWeatherOnLineHandler handler = new WorldWeatherOnLineHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(feed)));
        w = handler.getWeather();
        assertEquals("Oslo", w.getCity());
        assertEquals(-3, w.getCurrentCondition().getTempCelsius());
        assertEquals("Mist ", w.getCurrentCondition().getCondition());
        assertEquals(2, w.getLastForecastCondition().getMaxTempCelsius());
    }

    @Test
    public void unknownCityShowsTheFailureAndATapRefreshes() throws Exception {
        setLocation(10.0, 10.0);
        WidgetHost.geocode().addPlace(10.0, 10.0, "Atlantis", "Sea");
        int id = addWidgetAndWaitForWeather(mApp.getString(R.string.as_failed_to_get_weather));
        View icon = shadowOf(mManager).getViewFor(id).findViewById(R.id.weather_icon);
        // On failure, the weather icon turns into the refresh selector and the degree shows a
        // single space.
        await(() -> R.drawable.selector_refresh == imageRes(id, R.id.weather_icon));
        assertEquals(" ", text(id, R.id.degree));

        // the city is known now: the tap on the icon fetches it
        WidgetHost.weather().putWeather("Atlantis", "Atlantis, Sea", 25, "Sunny ");
        // Only the tap makes the widget ask again: the city became known after the failed round,
        // and the new description appears after this click.
        icon.performClick();
        await(() -> "Sunny Atlantis".equals(text(id, R.id.weather_description)));
        assertEquals("25°C", text(id, R.id.degree));
    }

    @Test
    public void noLocationShowsTheFailure() throws Exception {
        // neither a cached fix nor a live one: the service answers after its 20 s wait
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int id = addWidget();
        String failed = mApp.getString(R.string.as_failed_to_get_weather);
        // Both the failure text and the refresh icon must appear. The 30 s limit is longer than
        // the default 10 s to cover the service's wait.
        await(() -> failed.equals(text(id, R.id.weather_description))
                && R.drawable.selector_refresh == imageRes(id, R.id.weather_icon), 30000);
    }

    @Test
    public void todaysEventsAndATapOpensTheEvent() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Event times are offsets in hours from today's local midnight. Yesterday's event runs
        // from 15 h before it to 14 h before it, and Tomorrow's from 26 h to 27 h after it, so
        // only Stand-up at 9 and the event at 14 fall on today.
        long midnight = day.getTimeInMillis();
        long hour = 3600 * 1000L;
        Uri events = Uri.parse("content://com.android.calendar/events");
        Object[][] rows = {{"Stand-up", 9}, {"Yesterday", -15}, {"Review", 14}, {"Tomorrow", 26}};
        Uri review = null;
        for (Object[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("title", (String) row[0]);
            v.put("dtstart", midnight + (Integer) row[1] * hour);
            v.put("dtend", midnight + ((Integer) row[1] + 1) * hour);
            v.put("eventTimezone", "UTC");
            Uri u = mApp.getContentResolver().insert(events, v);
            if ("Review".equals(row[0])) {
                review = u;
            }
        }
        int id = addWidget();
        RemoteViewsService.RemoteViewsFactory f = bindFactory(CalendarFactoryService.class, id);
        // Two items: today's events only, listed in start order, with times shown in local time
        // (09:00).
        assertEquals(2, f.getCount());
        View first = apply(f.getViewAt(0));
        View second = apply(f.getViewAt(1));
        assertEquals("Stand-up", ((TextView) first.findViewById(R.id.calendar_item_title)).getText());
        assertEquals("09:00", ((TextView) first.findViewById(R.id.calendar_item_time)).getText());
        assertEquals("Review", ((TextView) second.findViewById(R.id.calendar_item_title)).getText());

        // Position 1 is the event at 14:00, whose insert URI was kept for the check of the opened
        // intent.
        tapItem(id, R.id.calendar_list, f, 1, R.id.calendar_item);
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content://com.android.calendar/events/" + review.getLastPathSegment(),
                opened.getDataString());
        // The intent opens the event's own URI in the calendar provider, with the event MIME type.
        assertEquals("vnd.android.cursor.item/event", opened.getType());
    }

    @Test
    public void noEventsGiveAnEmptyList() throws Exception {
        assertEquals(0, bindFactory(CalendarFactoryService.class, addWidget()).getCount());
    }

    private void installApp(String pkg, String label, boolean launcher) {
        ShadowPackageManager spm = shadowOf(mApp.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(pi);
        // Only packages given a MAIN/LAUNCHER activity named <package>.Main can be started from
        // the widget.
        if (launcher) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            spm.addActivityIfNotPresent(c);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(c, filter);
        }
    }

    @Test
    public void topAppsForThePlaceAndATapStartsTheApp() throws Exception {
        installApp("com.example.mail", "Mail", true);
        installApp("com.example.maps", "Maps", true);
        installApp("com.example.sync", "Sync", false);
        // At home, sync has 9, gone 8, mail 7 and maps 3 uses. sync has no launcher entry and gone
        // is not installed, so the list starts Mail (7), then Maps (3). The office record for maps
        // is not counted at home.
        storeHistory("Historical.Usage", "{\"usage\":[{\"pm\":\"com.example.maps\",\"time\":10,\"count\":3},"
                + "{\"pm\":\"com.example.sync\",\"time\":10,\"count\":9},"
                + "{\"pm\":\"com.example.gone\",\"time\":10,\"count\":8},"
                + "{\"pm\":\"com.example.mail\",\"time\":10,\"count\":7}],\"scene\":\"home\",\"active\":true}");
        storeHistory("Historical.Usage", "{\"usage\":[{\"pm\":\"com.example.maps\",\"time\":10,\"count\":1}],"
                + "\"scene\":\"office\",\"active\":true}");
        int id = addWidget();
        RemoteViewsService.RemoteViewsFactory f = bindFactory(AppHistoryFactoryService.class, id);
        sendPlace("home");
        // The data is reloaded by hand after the place broadcast, as the host would do when told
        // the data changed.
        f.onDataSetChanged();
        assertEquals(3, f.getCount());
        View mail = apply(f.getViewAt(0));
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.app_browser_text)).getText());
        assertEquals("Maps", ((TextView) apply(f.getViewAt(1)).findViewById(R.id.app_browser_text)).getText());
        // the other cells are filled with launcher apps, each app once
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (int i = 0; i < f.getCount(); i++) {
            labels.add(((TextView) apply(f.getViewAt(i)).findViewById(R.id.app_browser_text)).getText());
        }
        // The one cell left is filled with a launcher app not already shown; here only the app's
        // own entry remains.
        assertEquals("[Mail, Maps, AwareHub]", labels.toString());

        tapItem(id, R.id.app_browser_app, f, 0, R.id.app_browser_item);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());

        // a place broadcast without a place counts as outside: nothing stored there, launcher apps only
        sendPlace(null);
        f.onDataSetChanged();
        // A broadcast with no place still gives a first cell, so the list is not left empty.
        assertTrue(f.getViewAt(0) != null);
    }

    @Test
    public void topSitesThenBookmarksAndATapOpensThePage() throws Exception {
        storeHistory("Historical.BrowserHistory", "{\"value\":[{\"url\":\"http://a.example/\",\"title\":\"A\","
                + "\"lasttime\":1,\"totaltime\":50},{\"url\":\"http://b.example/\",\"title\":\"B\","
                + "\"lasttime\":2,\"totaltime\":90}],\"scene\":\"office\",\"active\":true}");
        // Each row holds a title, the bookmark flag and the favicon bytes. Only Marked, with both
        // the flag and a favicon, appears after the history.
        Object[][] marks = {{"Plain", 1, null}, {"Visited", 0, new byte[] {1}}, {"Marked", 1, new byte[] {1}}};
        for (Object[] m : marks) {
            ContentValues v = new ContentValues();
            v.put("url", "http://" + m[0] + ".example/");
            v.put("title", (String) m[0]);
            v.put("bookmark", (Integer) m[1]);
            v.put("favicon", (byte[]) m[2]);
            mApp.getContentResolver().insert(Browser.BOOKMARKS_URI, v);
        }
        int id = addWidget();
        // the factory starts at the office
        RemoteViewsService.RemoteViewsFactory f = bindFactory(BrowserHistoryFactoryService.class, id);
        String[] titles = {"B", "A", "Marked"};
        for (int i = 0; i < titles.length; i++) {
            // History comes first in totaltime order, B at 90 ahead of A at 50, then the single
            // bookmark that qualifies.
            assertEquals(titles[i], ((TextView) apply(f.getViewAt(i)).findViewById(R.id.app_browser_text)).getText());
        }
        // getViewAt past the end returns null, and the count matches the three items.
        assertNull(f.getViewAt(3));
        assertEquals(3, f.getCount());

        tapItem(id, R.id.app_browser_browser, f, 0, R.id.app_browser_item);
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // A tap on the first item opens B's URL.
        assertEquals("http://b.example/", opened.getDataString());
    }

    @Test
    public void updateAndRefreshRebuildTheWidget() throws Exception {
        int id = addWidget();
        await(() -> "OutSide".equals(text(id, R.id.places_description)));
        // The place is set on StatusHolder directly, with no place broadcast, so the widget
        // changes only if the refresh broadcast rebuilds it from StatusHolder.
        StatusHolder.getInstance().setPlace(StatusHolder.PLACE_OFFICE);
        mApp.sendBroadcast(new Intent("com.intel.aware.awareness.REFRESH")
                .setComponent(new ComponentName(mApp, AwareSceneWidgetProvider.class)));
        await(() -> "Office".equals(text(id, R.id.places_description)));
        StatusHolder.getInstance().setPlace(StatusHolder.PLACE_HOME);
        // A standard update for this widget id rebuilds the widget the same way, now showing Home.
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        await(() -> "Home".equals(text(id, R.id.places_description)));
    }
}
