package com.intel.awareness.AwareHub.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.Plugin.InstanceManagerLocal;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.SettingPanel.Utils;
import com.intel.awareness.plugin.standin.Plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** The rules the hub's jobs rest on: what a stored situation or category must be, who may change it. */
@RunWith(RobolectricTestRunner.class)
public class HubRulesTest extends HubTestBase {

    /**
     * Returns a fresh, acceptable situation: a Location trigger, no states and one Phone
     * Controller action in AT_WORK. Each case calls it again so an earlier change cannot leak into
     * the next.
     */
    SituationDescriptor valid() throws Exception {
        return situation("Valid", AT_WORK, instance("Location Plug-in", "[]"),
                new ArrayList<InstanceDescriptor>(), instance("Phone Controller Plug-in", "p"));
    }

    @Test
    public void situationDescriptorsAreValidatedBeforeStoring() throws Exception {
        // The count taken here lets the check at the end prove that no refused call stored
        // anything.
        int before = mHub.getSituationDescriptors().size();
        SituationDescriptor sd = valid();
        sd.mName = "1234567890123456789012345678901";  // 31
        // A null return is the hub's refusal. A 31-character name is one more than the 30 the
        // trimmed case at the end gets accepted with.
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        sd.mTrigger = null;                             // no trigger and no state
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        sd.getActions().clear();                        // no action
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        sd.mTrigger = instance("Phone State Plug-in", "{}"); // a state as trigger
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        sd.getActions().get(0).mPluginId = 999;         // no such plug-in
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        // A situation that is not yet stored may not point at an instance that already carries a
        // database id.
        sd.mTrigger.mDBId = 5;                          // a new situation with a stored instance
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        sd.mType = 99;                                  // no such category
        assertNull(mHub.setSituationDescriptor(sd));
        assertEquals(before, mHub.getSituationDescriptors().size());

        sd = valid();
        // The padded name is 34 characters but 30 after trimming, and it is accepted, so the
        // length limit applies to the trimmed name.
        sd.mName = "  123456789012345678901234567890  "; // 30 once trimmed
        assertNotNull(mHub.setSituationDescriptor(sd));
    }

    @Test
    public void immutableCategoryNeedsTheKey() throws Exception {
        SituationDescriptor sd = valid();
        // ASSISTANT is locked: creating a situation in it is refused without the key and accepted
        // with KEY.
        sd.mType = ASSISTANT;
        assertNull(mHub.setSituationDescriptor(sd));
        assertNotNull(mHub.setSituationDescriptorWithKey(sd, KEY));

        SituationDescriptor mine = mHub.setSituationDescriptor(valid());
        // This is an edit of a stored AT_WORK situation that only changes its category, and it is
        // refused the same way.
        mine.mType = ASSISTANT;                          // moving into it
        assertNull(mHub.setSituationDescriptor(mine));
        // The refused update leaves the stored row in AT_WORK, so nothing was half written.
        assertEquals(AT_WORK, stored(mine.mDBId).mType);
        assertTrue(mHub.disableSituationCategory(ASSISTANT)); // switching is not editing
    }

    @Test
    public void categoriesNeedAFreeNameAndFlags() throws Exception {
        SituationCategory c = Utils.newSituationCategory();
        // Names are compared after trimming, so the padded name collides with the existing "At
        // work" category.
        c.mName = " At work ";                           // taken, once trimmed
        assertNull(mHub.setSituationCategory(c));
        c.mName = "   ";
        assertNull(mHub.setSituationCategory(c));
        c.mName = "Home";
        // 2 is not a value the hub accepts for mHidden. It takes 0 here, and 1 with the key in
        // HubServiceTest.
        c.mHidden = 2;
        assertNull(mHub.setSituationCategory(c));
        c.mHidden = 0;
        SituationCategory home = mHub.setSituationCategory(c);
        assertNotNull(home);
        // Saving the stored category again under its own name counts as an update, not a name
        // clash.
        assertNotNull(mHub.setSituationCategory(home));  // its own name is no conflict
        // The hub's two starting categories plus Home.
        assertEquals(3, mHub.getSituationCategories().size());
    }

    @Test
    public void anExactDuplicateIsRefused() throws Exception {
        SituationDescriptor sd = valid();
        assertNotNull(mHub.setSituationDescriptor(sd));
        // Submitting the identical descriptor a second time is refused. Changing only
        // mUniqueNumber makes it distinct, so that field takes part in the duplicate check.
        assertNull(mHub.setSituationDescriptor(sd));
        sd.mUniqueNumber = "another";
        assertNotNull(mHub.setSituationDescriptor(sd));
    }

    @Test
    public void historyKeepsTheLatest200AndListsWhileWritten() throws Exception {
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Often", -1,
                instance("Reflected Trigger Plug-in", ""), new ArrayList<InstanceDescriptor>(),
                instance("Reflected Action Plug-in", "")));
        // Fires are sent only after the trigger's activation is recorded, so each one reaches an
        // active instance and adds one history row.
        assertTrue(done("active Tick " + sd.mTrigger.mDBId + " "));
        for (int i = 0; i < 520; i++) { // past row 512, where a HashMap's first key is no longer the oldest
            tell(Plugins.ACTION_FIRE, sd.mTrigger.mDBId, false);
            mHub.getSituationHistory(); // listed as the worker writes rows
        }
        // Rows are written on the hub's worker thread, so the test polls for up to 30 s for row id
        // 520, the row written by the last fire.
        assertTrue(Host.pump(() -> {
            try {
                return mHub.getSituationHistory().containsKey(520); // the 520th row
            } catch (Exception e) {
                return false;
            }
        }, 30000));
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The history map is keyed by row id. Sorting the ids shows which rows survived.
        for (Object id : mHub.getSituationHistory().keySet()) {
            ids.add((Integer) id);
        }
        Collections.sort(ids);
        // Only the newest 200 rows are kept: of 520 rows, 320 were deleted, so the lowest
        // remaining id is 321.
        assertEquals(200, ids.size());
        assertEquals(Integer.valueOf(321), ids.get(0));     // the oldest 320 went
        assertEquals(Integer.valueOf(520), ids.get(199));
    }

    @Test
    public void aDatabaseOfAnOlderVersionIsMadeAnew() throws Exception {
        // The hub starts with stored situations, so if they are gone later, the restart removed
        // them.
        assertFalse(mHub.getSituationDescriptors().isEmpty());
        // The hub's database file is opened directly and given a different schema version, as a
        // file left by an older release would have.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("awarehub.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(7); // as an older release left it
        db.close();
        // A hub started on that file is expected to recreate the database, dropping every
        // situation.
        mHub = Host.start();
        assertTrue(mHub.getSituationDescriptors().isEmpty());
    }

    @Test
    public void aPluginUpdateDropsOnlyThatPluginsInstances() throws Exception {
        PluginDescriptor sms = plugin("SMS Sender Plug-in"), phone = plugin("Phone Controller Plug-in");
        InstanceManagerLocal plugins = InstanceManagerLocal.getInstance(RuntimeEnvironment.getApplication());
        InstanceDescriptor doorbell = new InstanceDescriptor(900, 90, sms.mDBId, "d", "d", sms.mType, "");
        InstanceDescriptor porch = new InstanceDescriptor(901, 91, phone.mDBId, "p", "p", phone.mType, "");
        // This gives the plug-in id and an instance id the same value, so the invalidation must
        // select by plug-in and not by any matching id.
        phone.mDBId = doorbell.mDBId; // a plug-in whose id is another plug-in's instance id
        // The calls run on another thread, as the plug-in service's binder thread would make them.
        // Blocking on get() means all of them have finished before the assertions run.
        Executors.newSingleThreadExecutor().submit(() -> { // as the plug-in service's binder thread
            plugins.createAction(doorbell, sms);
            plugins.createAction(porch, phone);
            // Invalidating phone between create and take must drop porch from the cache and keep
            // doorbell. The two takes then show which instance survived.
            plugins.invalidateCacheForPlugin(phone);
            plugins.takeAction(doorbell);
            plugins.takeAction(porch);
            return null;
        }).get();
        assertTrue(done("take SmsSender 900 d"));
        assertFalse(Plugins.DONE.contains("take PhoneController 901 p"));
    }

    @Test
    public void enabledSituationsRunAfterARestartThatFindsAnExpiryChanged() throws Exception {
        SituationDescriptor frost = phoneSituation("Frost warning");
        // Marking the trigger instance expired and then firing it makes the hub store the
        // situation with mExpired 1. The test polls for this because the hub writes it
        // asynchronously.
        tell(Plugins.ACTION_EXPIRE, frost.mTrigger.mDBId, false);
        tell(Plugins.ACTION_FIRE, frost.mTrigger.mDBId, false);
        assertTrue(Host.pump(() -> {
            try {
                return stored(frost.mDBId).mExpired == 1;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        SituationDescriptor dawn = phoneSituation("Sprinkler at dawn");
        mHub = Host.start(); // its new instances of Frost warning have not expired
        // After the restart the second situation's trigger is activated, so the expired situation
        // did not stop the others from starting.
        assertTrue(done("active Location " + dawn.mTrigger.mDBId + " []"));
        // The restart rebuilt Frost warning on new instances, which clears its stored expired
        // flag.
        assertEquals(0, stored(frost.mDBId).mExpired);
    }
}
