/*
 * Works the situations screens under Robolectric by what they show, as a user would. Views are
 * found by their visible text, list rows are tapped through their AdapterView, and dialog items
 * and spinner entries are chosen by label. Activities a screen started are turned into live ones
 * with next(), and configure() answers a configurator started for a result. Each simulated input
 * is followed by Host.idle so queued work runs before the next step. Waits poll through Host.pump
 * for at most 10 s and fail with what was seen. The hub from Host.start() is kept in mHub for
 * reading stored situations.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the situations screens' tests share: the started hub and ways to work the screens. */
public abstract class Screens {
    static final int ASSISTANT = 1, AT_WORK = 2; // the prefetched categories (immutable, mutable)
    IAwareHubService mHub;

    @Before
    public void startHub() throws Exception {
        mHub = Host.start();
    }

    /** The situations screen as launched, its groups opened and its rows shown. */
    static Activity situationsScreen() throws Exception {
        // The category header shows first; situation rows appear only after the groups are
        // expanded, hence the second wait for a row.
        Activity list = Host.launch(null);
        awaitText(list, "At work");
        Host.expandAll(list.getWindow().getDecorView());
        awaitText(list, "Quiet in meetings");
        return list;
    }

    /** Taps the item showing text in the last dialog (a list dialog or a context menu). */
    static void pick(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            // Context menus hand out MenuItems, compared by title, while list dialogs compare by
            // toString; the first matching item wins.
            if (text.equals(item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : item.toString())) {
                shadowOf(dialog).clickOnItem(i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in the dialog");
    }

    static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches only entries equal to the String text, so the spinner's items must be the
            // labels themselves.
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " to select");
    }

    /** Taps the list row showing text, as the list hands taps on. */
    static void tap(Activity activity, String text) {
        View row = row(activity, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Goes through performItemClick with the row's own position and id 0, so the list's
        // item-click listener runs just as for a real tap.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Host.idle();
    }

    static String text(View row, int id) {
        // The view with that id must exist and be a TextView, or this throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Idles until done holds; fails the test if it never does. */
    static void await(String what, BooleanSupplier done) {
        // Host.pump gives up after 10000 ms and returns false, which becomes a failure naming what
        // was awaited.
        if (!Host.pump(done, 10000)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    static void awaitToast(String text) {
        if (!Host.pump(() -> ShadowToast.showedToast(text), 10000)) {
            // The failure message carries the latest toast's text, showing what appeared instead.
            throw new AssertionError("no toast " + text + "; last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void awaitText(Activity activity, String text) {
        await("text " + text, () -> Host.texts(activity).contains(text));
    }

    /** The row (a direct child of a list) showing text, or the view itself outside lists. */
    static View row(Activity activity, String text) {
        // Searches depth-first from the window's decor view and takes the first visible TextView
        // whose text equals text.
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no row shows " + text + ": " + Host.texts(activity));
        }
        // Walks up from the matched view until its parent is an AdapterView. A TextView inside a
        // row layout inside a ListView thus yields the row layout; with no AdapterView above, the
        // matched view itself is returned.
        for (View r = v; r.getParent() instanceof View; r = (View) r.getParent()) {
            if (r.getParent() instanceof AdapterView) {
                return r;
            }
        }
        return v;
    }

    private static View find(View v, String text) {
        // Views not shown are skipped, so hidden copies of the same text never match.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the activity the given one started last, as Android would. */
    static Activity next(Activity from) {
        // Robolectric removes the intent from the started queue, so each call moves on to the next
        // activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started from " + from);
        }
        // setup() takes the activity through creation to resumed with the very intent that started
        // it.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        Host.idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's explicit component; an intent without one cannot
            // be resolved here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the configurator the activity started for result last, as the user would: the
     * stand-in plug-in's activity runs on that intent, gets param typed in, and its result goes back.
     */
    static void configure(Activity from, String param) {
        // Consumes the last start-for-result, unlike peekNextStartedActivityForResult, which
        // leaves it for this call.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("no configurator started from " + from);
        }
        Activity configurator = Robolectric.buildActivity(activityClass(started.intent), started.intent)
                .setup().get();
        ((EditText) byClass(configurator.getWindow().getDecorView(), EditText.class)).setText(param);
        row(configurator, "Done").performClick();
        // Feeds the configurator's result code and intent back to from, matched on the starting
        // intent, so from's result handling runs as if the configurator had finished.
        shadowOf(from).receiveResult(started.intent, shadowOf(configurator).getResultCode(),
                shadowOf(configurator).getResultIntent());
        Host.idle();
    }

    private static View byClass(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        // The ViewGroup check sits in the loop condition, so a plain view ends the search at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byClass(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    SituationDescriptor stored(int id) throws Exception {
        return (SituationDescriptor) mHub.getSituationDescriptors().get(id);
    }

    /** The stored situation named name, or null. */
    SituationDescriptor named(String name) throws Exception {
        for (Object o : mHub.getSituationDescriptors().values()) {
            // Entries with a non-zero mTemplate are skipped, so a situation copied from a template
            // is found rather than the template with the same name.
            if (name.equals(((SituationDescriptor) o).mName) && ((SituationDescriptor) o).mTemplate == 0) {
                return (SituationDescriptor) o;
            }
        }
        return null;
    }

    /** Idles until the stored situation id passes check (null while it is absent). */
    void awaitStored(String what, int id, Predicate<SituationDescriptor> check) {
        // A hub call that throws counts as not yet, and polling goes on until the 10 s limit.
        await(what, () -> {
            try {
                return check.test(stored(id));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
