/*
 * Tests the template list and the situation editor end to end against the prefetched hub data.
 * They cover copying a template, building a situation through plug-in configurators, editing or
 * cancelling an existing one, and the editor's refusals. Each test starts from situationsScreen(),
 * follows started activities with next() and answers configurators with configure(). Results are
 * checked both on screen and through the hub's stored descriptors. The @Config qualifiers run
 * every test on a 400 by 900 dp screen.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The template list and the situation editor, reached from the situations screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class SituationEditorTest extends Screens {

    @Test
    public void aTemplateIsCopiedIntoANewSituation() throws Exception {
        Activity list = situationsScreen();
        // The left button opens the template list, which next() then brings up.
        list.findViewById(R.id.left).performClick();
        Activity templates = next(list);
        awaitText(templates, "Unlock the screen when arriving home");
        assertTrue(Host.texts(templates).contains("Mark sleeping time while asleep at night"));
        // trigger, arrow, action
        assertEquals(3, ((LinearLayout) row(templates, "Unlock the screen when arriving home")
                .findViewById(R.id.situation_icons)).getChildCount());

        tap(templates, "Unlock the screen when arriving home");
        Activity editor = next(templates);
        // The editor opened from a template shows the template's trigger and action descriptions
        // before anything is saved.
        awaitText(editor, "PlaceCondition {\"place\":\"home\"}");
        assertTrue(Host.texts(editor).contains("Arrive home"));
        assertTrue(Host.texts(editor).contains("PlaceAction {\"place\":\"home\"}"));
        // action_left saves: a toast confirms the add, and the editor finishes.
        editor.findViewById(R.id.action_left).performClick();
        awaitToast("Situation added");
        assertTrue(editor.isFinishing());
        SituationDescriptor copy = named("Arrive home");
        assertNotNull(copy);
        // The copy is stored under a new id, while entry 6 stays a template (mTemplate 1); named()
        // skips templates, so copy is the new situation.
        assertNotEquals(6, copy.mDBId);
        assertEquals("{\"place\":\"home\"}", copy.mTrigger.mParam);
        assertEquals(1, stored(6).mTemplate);
    }

    @Test
    public void aNewSituationIsBuiltThroughThePluginConfigurators() throws Exception {
        Activity list = situationsScreen();
        // The right button opens an empty editor for a new situation.
        list.findViewById(R.id.right).performClick();
        Activity editor = next(list);
        awaitText(editor, "No conditions yet: add a trigger or a state.");
        assertTrue(Host.texts(editor).contains("Add"));

        editor.findViewById(R.id.bt_add_conditions).performClick();
        // Each add button opens a list dialog of plug-ins; the chosen one's configurator is then
        // answered with its parameter.
        pick("Location Plug-in");
        configure(editor, "[\"office\"]");
        editor.findViewById(R.id.bt_add_conditions).performClick();
        pick("Phone State Plug-in");
        configure(editor, "{\"busy\":true}");
        editor.findViewById(R.id.bt_add_actions).performClick();
        pick("SMS Sender Plug-in");
        configure(editor, "{\"key-content\":\"Leaving\"}");
        awaitText(editor, "SmsSender {\"key-content\":\"Leaving\"}");
        // Adding the Phone State condition hides the empty-states placeholder, so it became a
        // state, not a second trigger.
        assertEquals(View.GONE, editor.findViewById(R.id.states_empty_view).getVisibility());
        ((EditText) editor.findViewById(R.id.title_situation)).setText("Leaving work");
        // At work is category AT_WORK (2), which the stored sd.mType is checked against below.
        select((Spinner) editor.findViewById(R.id.categories), "At work");
        editor.findViewById(R.id.action_left).performClick();
        awaitToast("Situation added");

        SituationDescriptor sd = named("Leaving work");
        assertEquals(AT_WORK, sd.mType);
        // The first condition added is stored as the trigger and the second as a state.
        assertEquals("Location Plug-in", sd.mTrigger.mName);
        assertEquals("[\"office\"]", sd.mTrigger.mParam);
        assertEquals("{\"busy\":true}", sd.getStates().get(0).mParam);
        assertEquals("SMS Sender Plug-in", sd.getActions().get(0).mName);
        // The action's description is the text the editor listed for it.
        assertEquals("SmsSender {\"key-content\":\"Leaving\"}", sd.getActions().get(0).mDescription);
    }

    @Test
    public void aTappedSituationIsEditedAndUpdatedOrLeftOnCancel() throws Exception {
        Activity list = situationsScreen();
        tap(list, "Quiet in meetings");
        Activity editor = next(list);
        awaitText(editor, "CalendarMeetingState none");
        assertTrue(Host.texts(editor).contains("Update"));

        // Tapping an existing condition reopens its configurator with the current parameter as the
        // "iplugin-param-extra" extra; peeking leaves that start for configure to consume.
        tap(editor, "CalendarMeetingState none");
        assertEquals("none", shadowOf(editor).peekNextStartedActivityForResult().intent
                .getStringExtra("iplugin-param-extra"));
        configure(editor, "busy");
        awaitText(editor, "CalendarMeetingState busy");
        // The delete icon on the only action row empties the actions list.
        row(editor, "Phone Controller Plug-in").findViewById(R.id.img_plugin_instance_list_item_delete)
                .performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the slide-out
        awaitText(editor, "No actions yet: add what should happen.");
        editor.findViewById(R.id.bt_add_actions).performClick();
        pick("Place Action Plug-in");
        configure(editor, "{\"place\":\"office\"}");
        editor.findViewById(R.id.action_left).performClick();
        awaitToast("Situation updated");
        // Quiet in meetings is stored under id 1, so the update replaced its state parameter and
        // its single action.
        SituationDescriptor sd = stored(1);
        assertEquals("busy", sd.getStates().get(0).mParam);
        assertEquals(1, sd.getActions().size());
        assertEquals("Place Action Plug-in", sd.getActions().get(0).mName);

        tap(list, "Quiet in meetings");
        editor = next(list);
        awaitText(editor, "CalendarMeetingState busy");
        ((EditText) editor.findViewById(R.id.title_situation)).setText("Renamed");
        // action_right cancels: the editor finishes without saving the new title.
        editor.findViewById(R.id.action_right).performClick();
        assertTrue(editor.isFinishing());
        // Settling 300 ms lets any late save land before the name is checked as unchanged.
        Host.settle(300);
        assertEquals("Quiet in meetings", stored(1).mName);
    }

    @Test
    public void addButtonsDoNothingWithoutASituation() throws Exception {
        // The intent carries no edit type, so the editor has no situation to add to.
        Intent noEditType = new Intent(RuntimeEnvironment.getApplication(), ActivitySituationEditor.class);
        Activity editor = Robolectric.buildActivity(ActivitySituationEditor.class, noEditType).setup().get();
        Host.idle();
        editor.findViewById(R.id.bt_add_conditions).performClick();
        editor.findViewById(R.id.bt_add_actions).performClick();
        // No dialog was shown at all, so neither add button did anything.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theEditorRefusesWhatCannotBeSaved() throws Exception {
        Activity list = situationsScreen();
        list.findViewById(R.id.right).performClick();
        Activity editor = next(list);
        awaitText(editor, "Uncategorized");
        View save = editor.findViewById(R.id.action_left);
        // Checks come in order: conditions, then actions, then a name, each toast only once the
        // previous need is met; the editor stays open throughout.
        save.performClick();
        awaitToast("A situation needs at least one condition");
        editor.findViewById(R.id.bt_add_conditions).performClick();
        pick("Phone State Plug-in");
        configure(editor, "{}");
        save.performClick();
        awaitToast("A situation needs at least one action");
        editor.findViewById(R.id.bt_add_actions).performClick();
        pick("Phone Controller Plug-in");
        configure(editor, "{}");
        save.performClick();
        awaitToast("Please give the situation a name");
        assertTrue(!editor.isFinishing());

        Spinner categories = (Spinner) editor.findViewById(R.id.categories);
        select(categories, "Aware Assistant");
        // Aware Assistant is the ASSISTANT category, which cannot be chosen for a mutable
        // situation.
        awaitToast("Category Aware Assistant belongs to the system and cannot be changed");
        // A blank name is refused as empty, and Uncategorized is refused as taken. At work is
        // expected to get past those checks and fail at creation. Evening succeeds.
        createCategory(categories, " ");
        awaitToast("The category name cannot be empty");
        createCategory(categories, "Uncategorized");
        awaitToast("That name is taken; choose another one");
        createCategory(categories, "At work");
        awaitToast("Failed to create the category");
        createCategory(categories, "Evening");
        awaitToast("Category created");
        // The new category reaches the spinner asynchronously, so its entry is polled for.
        await("Evening listed", () -> {
            for (int i = 0; i < categories.getCount(); i++) {
                if ("Evening".equals(categories.getItemAtPosition(i))) {
                    return true;
                }
            }
            return false;
        });

        // A situation gone from the hub when the editor opens on it: a new one is started.
        SituationDescriptor gone = Utils.newSituationDescriptor();
        // No situation is stored under id 99, so the editor reports that and opens as for a new
        // situation, showing Add.
        gone.mDBId = 99;
        Utils.editSituation(list, gone);
        Activity ghost = next(list);
        awaitToast("No such situation; starting a new one");
        assertTrue(Host.texts(ghost).contains("Add"));
    }

    private static void createCategory(Spinner categories, String name) {
        // Choosing the New category… entry opens the naming dialog; its positive button submits
        // the typed name.
        select(categories, "New category…");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.category_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
