/*
 * Drives the situations launcher screen through Robolectric, using the Screens base class's
 * helpers to open it, find rows by their text, wait for stored descriptors, toasts and texts, and
 * reach the hub as mHub. Each test starts from the base's fixture, which the assertions treat as
 * an "At work" category holding two situations plus system-owned entries that refuse changes.
 * Clicks and long presses go through the real views, so their effects arrive asynchronously and
 * are awaited, never asserted at once. Writes made straight to the hub reach the screen only
 * through the hub's change broadcast.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.plugin.standin.Plugins;
import com.intel.privacyapplication.ui.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The situations screen (the launcher): grouped list, switches, deletes, history, menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class SituationsScreenTest extends Screens {

    @Test
    public void switchesTurnSituationsAndCategoriesOnAndOffAndTheListFollowsTheHub() throws Exception {
        // The "/ 2" label is the category's total number of situations; the active count is a
        // separate view checked below.
        Activity list = situationsScreen();
        assertEquals("/ 2", text(row(list, "At work"), R.id.situation_count));

        // Clicking one situation's switch stores it with mOn set to 1, but the write is
        // asynchronous, so descriptor 1 is polled rather than read at once.
        row(list, "Quiet in meetings").findViewById(R.id.situation_switch).performClick();
        awaitStored("situation on", 1, sd -> sd.mOn == 1);
        // The category row's active count is redrawn only after the hub reports the change, so it
        // is awaited as well.
        await("active count 1", () -> "1".equals(text(row(list, "At work"), R.id.situation_active_count)));

        View category = row(list, "At work").findViewById(R.id.situation_category_switch);
        category.performClick(); // shown on (one is on): switches the category off
        awaitStored("situation off", 1, sd -> sd.mOn == 0);
        // With no situation on now, a second category click turns every situation in it on, which
        // is why descriptor 2 and descriptor 1 both end with mOn 1.
        row(list, "At work").findViewById(R.id.situation_category_switch).performClick();
        awaitStored("whole category on", 2, sd -> sd.mOn == 1);
        assertEquals(1, stored(1).mOn);
        await("active count 2", () -> "2".equals(text(row(list, "At work"), R.id.situation_active_count)));

        // Another client adds a situation: the hub's change broadcast brings it to the list.
        SituationDescriptor copy = stored(1).duplicate();
        // The ids copied from descriptor 1 are reset so the hub stores the copy as an additional
        // situation, which is why the count then rises from 2 to 3.
        Utils.resetSituationIds(copy);
        copy.mName = "Quiet at lunch";
        assertNotNull(mHub.setSituationDescriptor(copy));
        awaitText(list, "Quiet at lunch");
        assertEquals("/ 3", text(row(list, "At work"), R.id.situation_count));
    }

    @Test
    public void longPressDeletesButImmutableOnesAreRefused() throws Exception {
        Activity list = situationsScreen();
        // A system-owned situation refuses the delete with two toasts in turn: the ownership
        // reason first, then the generic failure.
        row(list, "Tell home I am on my way").performLongClick();
        pick("Delete");
        awaitToast("This situation belongs to the system and cannot be changed");
        awaitToast("Could not delete the situation");
        // A system category is refused the same way, and stored(3) is still present afterwards, so
        // neither refusal removed anything.
        row(list, "Aware Assistant").performLongClick();
        pick("Delete");
        awaitToast("Category Aware Assistant belongs to the system and cannot be changed");
        awaitToast("Could not delete the category");
        assertNotNull(stored(3));

        // A user situation deletes at once, and its row leaves the list once the hub confirms.
        row(list, "Lock the screen at work").performLongClick();
        pick("Delete");
        awaitToast("Situation deleted");
        await("row gone", () -> !Host.texts(list).contains("Lock the screen at work"));
        // Deleting the category removes it from the hub's map along with its remaining situations,
        // so descriptor 1 then reads back as null.
        row(list, "At work").performLongClick();
        pick("Delete");
        awaitToast("Category deleted");
        await("group gone", () -> !Host.texts(list).contains("At work"));
        assertFalse(mHub.getSituationCategories().containsKey(AT_WORK));
        assertEquals(null, stored(1));
    }

    @Test
    public void historyShowsActivationsAndClearsAll() throws Exception {
        Activity list = situationsScreen();
        row(list, "Quiet in meetings").findViewById(R.id.situation_switch).performClick();
        awaitStored("situation on", 1, sd -> sd.mOn == 1);
        Host.settle(300);
        // The broadcast reports plug-in instance 1's condition as met; because the situation is
        // on, the hub takes its action, and Plugins.DONE records that action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Plugins.ACTION_STATE)
                .putExtra(Plugins.EXTRA_INSTANCE, 1).putExtra(Plugins.EXTRA_STATE, true));
        // The expected text is the recorded action, its instance and its JSON settings exactly, so
        // any change to the action's parameters changes this string.
        await("action taken", () -> Plugins.DONE.contains("take PhoneController 1 {\"key-version\":1,\"key-phone-control\":1}"));

        // The awarelog item opens the history inside the same activity, as the logs view becoming
        // visible shows.
        shadowOf(list).clickMenuItem(R.id.awarelog);
        awaitText(list, "Quiet in meetings activated");
        assertEquals(View.VISIBLE, list.findViewById(R.id.logs).getVisibility());
        // Clearing empties the hub's history as well as the list, and the test checks this through
        // mHub afterwards.
        list.findViewById(R.id.clear_all_history).performClick();
        awaitToast("All history deleted");
        await("log emptied", () -> !Host.texts(list).contains("Quiet in meetings activated"));
        assertTrue(mHub.getSituationHistory().isEmpty());

        list.onBackPressed(); // closes the log, not the screen
        assertEquals(View.GONE, list.findViewById(R.id.logs).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aScreenStoppedBeforeTheHubAnswersUnbinds() throws Exception {
        // The screen is created and started, but the looper is never given time to run, so the
        // hub's answer to the bind is still queued when stop is called.
        ActivityController<ActivityAwareHubSituations> screen =
                Robolectric.buildActivity(ActivityAwareHubSituations.class).create().start();
        screen.stop(); // the hub's answer is still queued
        // No bound connection may remain whose class is ActivitySituationBase or a nested or
        // anonymous class of it, all of whose names start with the outer name; such a connection
        // would outlive the stopped screen.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .noneMatch(c -> c.getClass().getName().startsWith(ActivitySituationBase.class.getName())));
    }

    @Test
    public void menusOpenTheHelpPagerAndPrivacy() throws Exception {
        Activity list = situationsScreen();
        // The privacy item starts PrivacyActivity, but Robolectric only records the intent, so the
        // started activity is read from the shadow.
        shadowOf(list).clickMenuItem(R.id.ps_privacy_edit);
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.menu_helper);
        Activity help = next(list);
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        LinearLayout dots = (LinearLayout) help.findViewById(R.id.indicator);
        // The help pager has five pages and one indicator dot per page; the dot for the current
        // page has background level 1 and the others level 0.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertTrue(Host.texts(help).contains("Aware Hub"));
        assertEquals(1, dots.getChildAt(0).getBackground().getLevel());
        // The dots update only after the main looper runs its queued work, hence the idle before
        // the levels are read.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dots.getChildAt(0).getBackground().getLevel());
        assertEquals(1, dots.getChildAt(4).getBackground().getLevel());
        awaitText(help, "Get started");
        // The last page's Start button finishes the help activity.
        row(help, "Start").performClick();
        assertTrue(help.isFinishing());
    }
}
