/*
 * Runs the contacts, environment and position quick-settings screens the way a user would, against
 * a hub started through Host, and checks two things: what the screens show, and the situation
 * descriptors the hub holds afterwards. A screen is opened fresh by class. Moving to a screen it
 * started and back again goes through Robolectric's record of started activities, and results
 * reach the caller only for activities kept in the static FOR_RESULT list. Reads of the hub all go
 * through mHub, which is null until startHub runs, so every test that reads the hub must start it
 * first.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.intel.aware.utils.ResourceManager;
import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.QuickSettings.Scene.ActivitySceneSummary;
import com.intel.awareness.AwareHub.QuickSettings.Scene.ActivitySelectWifi;
import com.intel.awareness.AwareHub.QuickSettings.Scene.HistoricalHelper;
import com.intel.awareness.AwareHub.QuickSettings.VIP.MultiContactsActivity;
import com.intel.awareness.AwareHub.QuickSettings.VIP.VIPEditorActivity;
import com.intel.awareness.AwareHub.Service.AwareHubService;
import com.intel.awareness.AwareHub.Service.ContextDeployer;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.Service.SituationHistory;
import com.intel.awareness.AwareHub.SettingPanel.ActivitySituationEditor;
import com.intel.awareness.plugin.poi.PoiPluginConfigureActivity;
import com.intel.awareness.plugin.standin.ConfigureActivity;
import com.intel.awareness.plugin.standin.Plugins;
import com.intel.context.service.Accessor;
import com.intel.context.service.Historical;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The quick-settings screens, run from their launcher entries on the hub with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {
    /**
     * The mType that every situation created by these screens is expected to carry. The tests only
     * compare against it.
     */
    private static final int AWARE_ASSISTANT = 1;
    /**
     * The number of situations the hub holds before any quick-settings screen has run.
     * withoutAHubKeyNothingIsCreated expects exactly this count after two screens, and the
     * contacts test expects it plus the five situations that screen creates.
     */
    private static final int PREFETCHED_SITUATIONS = 6;
    /**
     * Static, so it outlives a single test. follow adds a controller when its activity was started
     * for a result. The entry is removed either in back or by hand, as in the places step of the
     * environment test, and only removed entries get their result delivered.
     */
    private static final List<ActivityController<?>> FOR_RESULT = new ArrayList<ActivityController<?>>();
    private Application mApp;
    /**
     * Reassigned when the hub is started again (see the position test), so that later reads of
     * situations reach the current hub and not a stale binder.
     */
    private IAwareHubService mHub;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private void startHub() throws Exception {
        // The hub must be running before any screen launches; otherwise the screens find nothing
        // to create situations in, as the last test relies on.
        mHub = Host.start();
    }

    // ---- the screens as a user goes through them ----

    private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // The intent names the class inside the app's own package, so the activity sees the same
        // component a launcher entry would give it. setup() takes it through create, start and
        // resume to visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent().setClassName(mApp, cls.getName())).setup();
        // A longer settle than the 1000–1500 ms used after clicks, because a first launch also
        // creates the screen's situations in the hub.
        Host.settle(2000);
        return c;
    }

    /** Starts the activity that from asked for, from stopped behind it. */
    private static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> cls) {
        // The peek must come before getNextStartedActivity, which consumes the entry. Robolectric
        // reports a plain startActivity with request code -1, so only a real
        // startActivityForResult counts; if nothing was started the peek gives null and this line
        // throws.
        boolean forResult = shadowOf(from.get()).peekNextStartedActivityForResult().requestCode >= 0;
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // Fails at once if the screen opened a different activity than the test expects to follow.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The caller is paused and stopped before the new activity is set up, in the order Android
        // uses when one activity covers another. back later relies on the caller being stopped so
        // that it can restart it.
        from.pause().stop();
        // Built with the very intent the caller sent, so the new activity reads the caller's
        // extras, and back can hand that intent over with the result.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        if (forResult) {
            FOR_RESULT.add(c);
        }
        Host.settle(1000);
        return c;
    }

    /**
     * Back from a finished activity to the one below, with its result as Android delivers it. The
     * background work that the restart began (a scene screen's reload in onStart) ends before the
     * result comes, so that the two don't share the scene maps at once.
     */
    private static void back(ActivityController<?> to, ActivityController<?> from) throws Exception {
        ShadowActivity done = shadowOf(from.get());
        // The activity must have called finish itself, for example from its Done, Save or Cancel
        // button; back does not finish it.
        assertTrue(from.get().isFinishing());
        // Restarting first runs the caller's onRestart and onStart, which in the scene screens
        // begin a background reload. Host.tasksDone must report that work over before the result
        // is delivered.
        to.restart();
        assertTrue(Host.tasksDone());
        // remove returns true only for activities started for a result, so an activity opened with
        // a plain startActivity returns without onActivityResult being called.
        if (FOR_RESULT.remove(from)) {
            // The original request intent, the result code and the result data go back to the
            // caller exactly as the finished activity set them.
            shadowOf(to.get()).receiveResult(from.getIntent(), done.getResultCode(), done.getResultIntent());
        }
        to.resume();
        // The finished activity is torn down only after the caller has resumed, mirroring the
        // order in which Android destroys a finished activity.
        from.pause().stop().destroy();
        Host.settle(1500);
    }

    /** Types into a stand-in configurator and taps Done; returns what it was given. */
    private static String configure(Activity configurator, String param) {
        // mParam is read by reflection from the configurator. Its current text is whatever
        // parameter the calling screen put into the launch intent, and the test returns it so it
        // can assert on it.
        EditText field = ReflectionHelpers.getField(configurator, "mParam");
        String given = field.getText().toString();
        field.setText(param);
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        return given;
    }

    private static void click(ActivityController<?> c, int id) {
        // Throws a NullPointerException when the id is not in the current layout, which makes a
        // missing control fail the test.
        c.get().findViewById(id).performClick();
        Host.settle(1500);
    }

    private static boolean checked(ActivityController<?> c, int id) {
        return ((CompoundButton) c.get().findViewById(id)).isChecked();
    }

    private static View row(View list, int position, int id) {
        // ListView.getChildAt counts only the rows that are laid out on screen, so position is
        // relative to the first visible row; a row beyond them gives null.
        return ((ListView) list).getChildAt(position).findViewById(id);
    }

    private void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The provider returns the new contact's URI, and its last path segment is the row id. The
        // phone row below uses that id to attach the number to the contact.
        Uri uri = mApp.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, uri.getLastPathSegment());
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        mApp.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    // ---- what the hub holds ----

    private List<SituationDescriptor> situations() throws Exception {
        List<SituationDescriptor> ret = new ArrayList<SituationDescriptor>();
        // getSituationDescriptors returns a raw map, so each value is cast. The map's keys are not
        // used; situation looks descriptors up by mUniqueNumber instead.
        for (Object sd : mHub.getSituationDescriptors().values()) {
            ret.add((SituationDescriptor) sd);
        }
        return ret;
    }

    private SituationDescriptor situation(String uniqueNumber) throws Exception {
        for (SituationDescriptor sd : situations()) {
            // Calling equals on the argument keeps a descriptor with a null mUniqueNumber from
            // throwing. When nothing matches, the method returns null, which assertNull checks for
            // in the position test.
            if (uniqueNumber.equals(sd.mUniqueNumber)) {
                return sd;
            }
        }
        return null;
    }

    private static String names(List<InstanceDescriptor> list) {
        String ret = "";
        for (InstanceDescriptor isd : list) {
            // Each name is followed by a semicolon, so two plug-ins give "A;B;" and an empty list
            // gives "". The expected strings in the tests are written in this form and in the
            // descriptor's own order.
            ret += isd.mName + ";";
        }
        return ret;
    }

    private static JSONObject param(SituationDescriptor sd, String plugin) throws Exception {
        // States are searched before actions, and the first instance whose mName matches wins.
        // mParam must hold a JSON object, or the constructor below throws.
        List<InstanceDescriptor> all = new ArrayList<InstanceDescriptor>(sd.getStates());
        all.addAll(sd.getActions());
        for (InstanceDescriptor isd : all) {
            if (plugin.equals(isd.mName)) {
                return new JSONObject(isd.mParam);
            }
        }
        return null;
    }

    @Test
    public void contactsScreenStoresItsSituationsAndShowsThemAgain() throws Exception {
        startHub();
        ActivityController<ActivityContactsSensible> c = launch(ActivityContactsSensible.class);
        // The situations must already exist right after the screen launches, with mOn 0 until the
        // user turns them on.
        SituationDescriptor meeting = situation("unique_key_no_disturb_while_meeting");
        assertEquals(AWARE_ASSISTANT, meeting.mType);
        assertEquals(0, meeting.mOn);
        assertEquals("Phone State Plug-in;Meeting Context State Plug-in;", names(meeting.getStates()));
        assertEquals("Phone Controller Plug-in;", names(meeting.getActions()));
        // Compared as a whole string, so both the key order and the empty key-selected-numbers
        // array that the screen writes are part of what is checked.
        assertEquals("{\"key-version\":1,\"key-given-phone-state\":1,\"key-is-all\":true,\"key-is-from-vip\":false,"
                + "\"key-is-not-from-vip\":false,\"key-selected-numbers\":[]}",
                param(meeting, "Phone State Plug-in").toString());
        assertEquals("Phone State Plug-in;Activity Plug-in;",
                names(situation("unique_key_no_disturb_while_driving").getStates()));
        assertEquals("Sleeping Context State Plug-in",
                situation("unique_key_no_disturb_while_sleeping").getStates().get(1).mName);
        assertEquals("Meeting Context Writer Plug-in;",
                names(situation("unique_key_meeting_detection").getActions()));
        assertEquals("22:00", param(situation("unique_key_sleeping_detection"), "TimePeriod Plug-in").get("top"));
        assertEquals(PREFETCHED_SITUATIONS + 5, situations().size());

        // One switch turns on both the no-disturb situation and its detection situation, as the
        // two mOn checks below show.
        click(c, R.id.qs_no_disturb_meeting_switch);
        click(c, R.id.qs_allow_vip_sleeping);
        click(c, R.id.qs_set_sleep_time_from);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        // The picker opens at 22, the hour of the stored "top" value 22:00; after it is set to
        // 23:05, only "top" changes and "bottom" stays 06:00.
        assertEquals(22, (int) picker.getCurrentHour());
        picker.setCurrentHour(23);
        picker.setCurrentMinute(5);
        dialog.findViewById(R.id.btn_ok).performClick();
        Host.settle(1500);

        assertEquals(1, situation("unique_key_no_disturb_while_meeting").mOn);
        assertEquals(1, situation("unique_key_meeting_detection").mOn);
        JSONObject phone = param(situation("unique_key_no_disturb_while_sleeping"), "Phone State Plug-in");
        assertFalse(phone.getBoolean("key-is-all"));
        assertTrue(phone.getBoolean("key-is-not-from-vip"));
        JSONObject period = param(situation("unique_key_sleeping_detection"), "TimePeriod Plug-in");
        assertEquals("23:05", period.get("top"));
        assertEquals("06:00", period.get("bottom"));

        // A second, fresh instance of the screen must rebuild every control from the hub. The
        // unchanged situation count shows that it reuses the stored situations instead of adding
        // new ones.
        ActivityController<ActivityContactsSensible> again = launch(ActivityContactsSensible.class);
        assertTrue(checked(again, R.id.qs_no_disturb_meeting_switch));
        assertFalse(checked(again, R.id.qs_allow_vip_meeting));
        assertTrue(checked(again, R.id.qs_allow_vip_sleeping));
        assertFalse(checked(again, R.id.qs_no_disturb_sleeping_switch));
        assertEquals("23:05", ((TextView) again.get().findViewById(R.id.qs_set_sleep_time_from)).getText());
        assertEquals(PREFETCHED_SITUATIONS + 5, situations().size());
    }

    @Test
    public void vipEditorAndPickerPutTheNumbersIntoTheNoDisturbSituations() throws Exception {
        startHub();
        // The numbers contain a dash and spaces on purpose: the picker lists "555-12 34" as
        // 5551234 and "666 000" as 666000, so the screens strip everything except digits.
        contact("Ann", "555-12 34");
        contact("Bob", "666 000");
        contact("Cid", "777");
        ActivityController<ActivityContactsSensible> screen = launch(ActivityContactsSensible.class);
        click(screen, R.id.qs_no_disturb_driving_manage_vip);
        ActivityController<VIPEditorActivity> editor = follow(screen, VIPEditorActivity.class);
        // Host.texts lists the screen's visible texts in order. At this point the editor has no
        // VIPs yet, so only the Save button and the title remain.
        assertEquals(Arrays.asList("Save", "AwareHub"), Host.texts(editor.get()));

        // The picker: tick Ann and Cid, Done.
        click(editor, R.id.aware_vip_contacts_select_button);
        ActivityController<MultiContactsActivity> picker = follow(editor, MultiContactsActivity.class);
        ListView all = ((ListActivity) picker.get()).getListView();
        assertEquals(Arrays.asList("Ann", "5551234", "Bob", "666000", "Cid", "777", "Done", "Cancel", "AwareHub"),
                Host.texts(picker.get()));
        // Rows 0 and 2 are Ann and Cid in the order the contacts were inserted, so Bob is left
        // unticked.
        row(all, 0, R.id.aware_vip_list_item_choose_vip_check).performClick();
        row(all, 2, R.id.aware_vip_list_item_choose_vip_check).performClick();
        click(picker, R.id.contacts_select_done_button);
        back(editor, picker);
        assertEquals(Arrays.asList("Ann", "5551234", "Cid", "777", "Save", "AwareHub"), Host.texts(editor.get()));

        // Ticks left with Cancel are not kept.
        click(editor, R.id.aware_vip_contacts_select_button);
        picker = follow(editor, MultiContactsActivity.class);
        // Row 1 is Bob. After Cancel and back, the editor list is the same as before, so ticks
        // made in a cancelled picker are dropped.
        row(((ListActivity) picker.get()).getListView(), 1, R.id.aware_vip_list_item_choose_vip_check).performClick();
        click(picker, R.id.contacts_cancel_button);
        back(editor, picker);
        assertEquals(Arrays.asList("Ann", "5551234", "Cid", "777", "Save", "AwareHub"), Host.texts(editor.get()));

        // Auto-complete offers the contacts that are not VIPs; a tap on Bob's line adds him.
        AutoCompleteTextView edit = (AutoCompleteTextView) editor.get().findViewById(R.id.aware_vip_editor_edit);
        edit.setText("B");
        Host.settle(500);
        edit.showDropDown();
        // The suggestion list is reached through the framework's private mPopup field. Only one
        // row appears for "B" because Ann and Cid are already VIPs and Bob is the only remaining
        // contact that matches.
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(edit, "mPopup")).getListView();
        assertEquals(1, drop.getAdapter().getCount());
        drop.performItemClick(drop.getAdapter().getView(0, null, drop), 0, 0);
        Host.settle(500);
        View list = editor.get().findViewById(R.id.aware_vip_editor_list);
        // After Bob is added, the list reads Ann, Cid, Bob, so row 1 is Cid. Deleting him leaves
        // Ann and Bob, as the next assertion shows.
        row(list, 1, R.id.aware_vip_editor_item_delete_button).performClick();
        Host.settle(500);
        assertEquals(Arrays.asList("Ann", "5551234", "Bob", "666000", "Save", "AwareHub"), Host.texts(editor.get()));

        click(editor, R.id.aware_vip_editor_save);
        // The editor was opened from the driving entry, but Save writes the same numbers into all
        // three no-disturb situations.
        for (String key : new String[] {"meeting", "sleeping", "driving"}) {
            JSONObject phone = param(situation("unique_key_no_disturb_while_" + key), "Phone State Plug-in");
            assertEquals("[\"5551234\",\"666000\"]", phone.get("key-selected-numbers").toString());
        }

        // The hub goes away after the editor found its situations; Save then stores the list alone.
        ServiceConnection hub = ReflectionHelpers.getField(editor.get(), "mConnection");
        // The disconnect is delivered by calling the editor's own ServiceConnection, taken from
        // its mConnection field. This time only the screen's list is checked, because the hub is
        // no longer reachable from the editor.
        hub.onServiceDisconnected(new ComponentName(mApp, AwareHubService.class));
        row(list, 1, R.id.aware_vip_editor_item_delete_button).performClick();
        click(editor, R.id.aware_vip_editor_save);
        assertEquals(Arrays.asList("Ann", "5551234", "Save", "AwareHub"), Host.texts(editor.get()));
    }

    @Test
    public void environmentScreenPlacesSecurityWifiAndWidgetTutorial() throws Exception {
        startHub();
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in quotes, while the scan result carries it bare. The
        // selection screen still matches the two and shows HomeNet as Connected.
        home.SSID = "\"HomeNet\"";
        home.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(home);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:56", "", -40, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:55", "", -50, 2412)));
        ActivityController<ActivityEnvironmentSensible> env = launch(ActivityEnvironmentSensible.class);
        SituationDescriptor place = situation(ActivityEnvironmentSensible.UNIQUE_KEY_PLACE_UPDATE);
        assertEquals(AWARE_ASSISTANT, place.mType);
        assertEquals("Place Condition Plug-in", place.mTrigger.mName);
        assertEquals("Place Action Plug-in;", names(place.getActions()));
        SituationDescriptor security = situation(ActivityEnvironmentSensible.UNIQUE_KEY_SECURITY_CONTROLLER);
        assertEquals("Place Condition Plug-in", security.mTrigger.mName);
        assertEquals("Screen Security Controller Plug-in;", names(security.getActions()));

        click(env, R.id.toggle_environment_indentifier);
        assertEquals(1, situation(ActivityEnvironmentSensible.UNIQUE_KEY_PLACE_UPDATE).mOn);
        assertTrue(checked(env, R.id.toggle_environment_indentifier));

        // The security controller's configurator; its result goes to the hub on the next load.
        click(env, R.id.bt_set_security_controller);
        ActivityController<ConfigureActivity> cfg = follow(env, ConfigureActivity.class);
        // The returned text is the parameter the environment screen sent to the configurator. The
        // test answers with that JSON plus "lock":true, and the stored action param must contain
        // the lock after the toggle.
        assertEquals("{\"special for scene\":\"yes\"}", configure(cfg.get(), "{\"special for scene\":\"yes\",\"lock\":true}"));
        back(env, cfg);
        click(env, R.id.toggle_setcurity_controller);
        security = situation(ActivityEnvironmentSensible.UNIQUE_KEY_SECURITY_CONTROLLER);
        assertEquals(1, security.mOn);
        assertTrue(param(security, "Screen Security Controller Plug-in").getBoolean("lock"));
        assertTrue(checked(env, R.id.toggle_setcurity_controller));

        // Set home: the summary, its Wi-Fi list (configured and scanned networks), its places.
        click(env, R.id.bt_set_home_indentifier);
        ActivityController<ActivitySceneSummary> summary = follow(env, ActivitySceneSummary.class);
        // Before any edit, both sections are empty, so only their headings and Edit buttons show.
        assertEquals(Arrays.asList("Home Wi-Fi networks", "Edit", "Home places", "Edit", "AwareHub"),
                Host.texts(summary.get()));
        click(summary, R.id.as_bt_edit_ssid);
        ActivityController<ActivitySelectWifi> select = follow(summary, ActivitySelectWifi.class);
        assertEquals(Arrays.asList("HomeNet", "Connected", "Cafe", "Disabled", "Save", "Cancel", "AwareHub", "Refresh"),
                Host.texts(select.get()));
        // Row 0 is HomeNet. Once it is saved and the test comes back, the summary lists it under
        // the Wi-Fi heading.
        row(select.get().findViewById(R.id.listview_select_from_ssid), 0, R.id.check).performClick();
        click(select, R.id.save);
        back(summary, select);
        assertEquals(Arrays.asList("Home Wi-Fi networks", "HomeNet", "Edit", "Home places", "Edit", "AwareHub"),
                Host.texts(summary.get()));
        click(summary, R.id.as_bt_edit_poi);
        ActivityController<PoiPluginConfigureActivity> poi = follow(summary, PoiPluginConfigureActivity.class);
        // "[]" means the place configurator was opened with no places for home yet.
        assertEquals("[]", configure(poi.get(), "[{\"latitude\":31.2,\"longitude\":121.5,\"radius\":200,\"name\":\"Flat\"}]"));
        // The places come back while the reload that the summary's restart began waits for the store.
        Historical store = new Accessor(mApp).getHistoricalInterface();
        // While the test thread holds the store's monitor, any thread that synchronizes on the
        // store blocks. Host.pump runs until waitsFor sees such a thread, or until 10 s pass, and
        // only then is the result delivered, so it arrives while the restart's reload is still
        // held. Leaving the block lets the reload go on.
        synchronized (store) {
            summary.restart();
            assertTrue(Host.pump(() -> waitsFor(store), 10000));
            // back is not used here, so the entry is removed by hand; otherwise it would stay in
            // the static list.
            FOR_RESULT.remove(poi);
            shadowOf(summary.get()).receiveResult(poi.getIntent(), shadowOf(poi.get()).getResultCode(),
                    shadowOf(poi.get()).getResultIntent());
        }
        summary.resume();
        poi.pause().stop().destroy();
        Host.settle(1500);
        // onBackPressed finishes the summary, which back below requires.
        summary.get().onBackPressed();
        back(env, summary);
        // Each saved home value is listed on the environment screen followed by "; ".
        assertEquals(Arrays.asList("Place update", "HomeNet; ", "Flat; ", "Set home", "Set office", "Security controller",
                "Set security controller", "Add the widget", "Environment"), Host.texts(env.get()));

        click(env, R.id.bt_add_the_widget);
        ActivityController<ActivityAddWidgetTutorial> tutorial = follow(env, ActivityAddWidgetTutorial.class);
        VideoView video = (VideoView) tutorial.get().findViewById(R.id.video_anim);
        assertEquals("android.resource://com.intel.awareness.AwareHub/raw/anim_add_widget",
                shadowOf(video).getVideoURIString());
        // Pausing first means that the START state checked next can only have come from the replay
        // button.
        video.pause();
        click(tutorial, R.id.bt_replay);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    /** Whether a thread waits to enter the lock. */
    private static boolean waitsFor(Object lock) {
        // Both false arguments skip the collection of locked monitors and synchronizers.
        // getLockInfo is still filled in for the lock a thread is waiting on.
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            // Only BLOCKED threads count, meaning threads waiting to enter the monitor. Threads in
            // wait() on the same object are WAITING and are skipped.
            if (t.getLockInfo() != null && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock)
                    && t.getThreadState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sceneWithoutPlacesIsReadBack() throws Exception {
        startHub();
        Historical store = new Accessor(mApp).getHistoricalInterface();
        // insertScene must report true, and the scene must read back as a single scene even though
        // the last constructor argument is null.
        assertTrue(HistoricalHelper.insertScene(store, new HistoricalHelper.Scene(0, "office", "ssid", "Work", null)));
        List<HistoricalHelper.Scene> all = HistoricalHelper.getAllScenes(store);
        assertEquals(1, all.size());
        assertEquals("Work", all.get(0).mSsid);
    }

    @Test
    public void positionScreenSharesPositionBySms() throws Exception {
        startHub();
        ActivityController<ActivityPositionSensible> pos = launch(ActivityPositionSensible.class);
        // The share toggle stays disabled until the share situation has been stored.
        assertFalse(pos.get().findViewById(R.id.toggle_share_position).isEnabled());
        click(pos, R.id.bt_add_poi);
        ActivityController<ConfigureActivity> cfg = follow(pos, ConfigureActivity.class);
        configure(cfg.get(), "[{\"latitude\":31.2,\"longitude\":121.5,\"radius\":200,\"name\":\"Office\"}]");
        back(pos, cfg);
        // Places on their own store nothing; the situation is created only once the message is set
        // as well.
        assertNull(situation(ActivityPositionSensible.UNIQUE_KEY_SHARE_POSITION));
        click(pos, R.id.bt_edit_sms);
        cfg = follow(pos, ConfigureActivity.class);
        configure(cfg.get(), "{\"key-contacts-to-show\":\"Ann\",\"key-content\":\"I am here\"}");
        back(pos, cfg);
        SituationDescriptor share = situation(ActivityPositionSensible.UNIQUE_KEY_SHARE_POSITION);
        assertEquals(AWARE_ASSISTANT, share.mType);
        assertEquals("Location Plug-in", share.mTrigger.mName);
        assertEquals("SMS Sender Plug-in;", names(share.getActions()));
        assertEquals(0, share.getStates().size());

        click(pos, R.id.toggle_share_position);
        assertEquals(1, situation(ActivityPositionSensible.UNIQUE_KEY_SHARE_POSITION).mOn);
        // The broadcast asks the plug-in package to fire the instance whose database id is the
        // trigger's mDBId, which runs the situation's actions.
        mApp.sendBroadcast(new Intent(Plugins.ACTION_FIRE).putExtra(Plugins.EXTRA_INSTANCE, share.mTrigger.mDBId));
        Host.settle(1500);
        // The first finished action ends with the exact SMS parameter the configurator returned,
        // so the stored parameter reached the action unchanged.
        assertTrue(Plugins.DONE.get(0).endsWith("{\"key-contacts-to-show\":\"Ann\",\"key-content\":\"I am here\"}"));
        String sent = ((SituationHistory) mHub.getSituationHistory().values().iterator().next()).mOnTime;
        // The history entry's mOnTime text must show up on the screen that is still open, without
        // relaunching it.
        assertTrue(Host.texts(pos.get()).contains(sent)); // listed by the open screen

        // Edits of the stored situation: places first, then the message.
        click(pos, R.id.bt_add_poi);
        cfg = follow(pos, ConfigureActivity.class);
        configure(cfg.get(), "[{\"latitude\":31.2,\"longitude\":121.5,\"radius\":300,\"name\":\"Office\"}]");
        back(pos, cfg);
        // The hub starts again and the screen comes back to it: the params it reads are the hub's new copies.
        mHub = Host.start();
        pos.pause().stop().restart().resume();
        Host.settle(1500);
        click(pos, R.id.bt_edit_sms);
        cfg = follow(pos, ConfigureActivity.class);
        configure(cfg.get(), "{\"key-contacts-to-show\":\"Bob\",\"key-content\":\"Late\"}");
        back(pos, cfg);
        share = situation(ActivityPositionSensible.UNIQUE_KEY_SHARE_POSITION);
        // The radius from the edit before the restart survives the later message edit, so that
        // edit started from the hub's current trigger and not from an older copy.
        assertTrue(share.mTrigger.mParam.contains("\"radius\":300"));
        assertEquals("Late", param(share, "SMS Sender Plug-in").get("key-content"));
        assertEquals(Arrays.asList("Share position with your friends", "Office", "in 300.0 meters range", "Places",
                "Bob", "Late", "Message and contacts", "Messages sent", sent, "More situations", "Position"),
                Host.texts(pos.get()));

        click(pos, R.id.rl_more_situation);
        Intent editor = shadowOf(pos.get()).getNextStartedActivity();
        assertEquals(ActivitySituationEditor.class.getName(), editor.getComponent().getClassName());
        // The extra's value is only compared here; the test does not interpret it.
        assertEquals(0, editor.getIntExtra("key_situation_edit_type", -1));
        shadowOf(pos.get()).clickMenuItem(R.id.reset_situation);
        Host.settle(1500);
        // The reset menu item deletes the stored situation, then finishes the screen and starts it
        // again, as the next two assertions show.
        assertNull(situation(ActivityPositionSensible.UNIQUE_KEY_SHARE_POSITION));
        assertTrue(pos.get().isFinishing());
        assertEquals(ActivityPositionSensible.class.getName(),
                shadowOf(pos.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutThePluginPackageNothingIsCreatedAndTheControlsStayOff() throws Exception {
        startHub();
        // The package is removed from the package manager, and then Host is told of the removal
        // the way a package broadcast would tell it.
        shadowOf(mApp.getPackageManager()).removePackage(Plugins.PKG);
        Host.packageChanged(Intent.ACTION_PACKAGE_REMOVED, Plugins.PKG, false);
        // The poll waits up to 10 s until the hub lists exactly two plug-ins, meaning the removal
        // has taken effect before any screen launches.
        assertTrue(Host.pump(() -> pluginCount(2), 10000));
        int left = situations().size();
        ActivityController<ActivityContactsSensible> contacts = launch(ActivityContactsSensible.class);
        ActivityController<ActivityEnvironmentSensible> env = launch(ActivityEnvironmentSensible.class);
        ActivityController<ActivityPositionSensible> pos = launch(ActivityPositionSensible.class);
        assertEquals(left, situations().size());
        assertFalse(contacts.get().findViewById(R.id.qs_no_disturb_meeting_switch).isEnabled());
        assertFalse(env.get().findViewById(R.id.toggle_environment_indentifier).isEnabled());
        assertFalse(pos.get().findViewById(R.id.bt_add_poi).isEnabled());
        // The hub was asked for nothing it fails on.
        assertFalse(ResourceManager.getExceptionLogFile(mApp).exists());
    }

    private boolean pluginCount(int plugins) {
        try {
            // Exceptions count as false so that Host.pump keeps polling while the hub cannot
            // answer yet.
            return mHub.getAllPlugins().size() == plugins;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void withoutAHubKeyNothingIsCreated() throws Exception {
        // The database is deployed before the hub starts, so the hub reads it without any rows in
        // the "key" table.
        new ContextDeployer(mApp).deploy();
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE. The handle is closed before the hub starts, so
        // the hub opens the file itself.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("awarehub.db").getPath(), null, 0);
        db.delete("key", null, null);
        db.close();
        startHub();
        ActivityController<ActivityContactsSensible> contacts = launch(ActivityContactsSensible.class);
        launch(ActivityEnvironmentSensible.class);
        // Two screens launched, yet the count stays at the prefetched situations. The VIP control
        // is disabled as well.
        assertEquals(PREFETCHED_SITUATIONS, situations().size());
        assertFalse(contacts.get().findViewById(R.id.qs_allow_vip_meeting).isEnabled());
    }
}
