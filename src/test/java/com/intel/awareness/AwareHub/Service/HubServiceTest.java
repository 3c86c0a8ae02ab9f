package com.intel.awareness.AwareHub.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.intel.aware.utils.ResourceManager;
import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.Plugin.IAwareHubPluginService;
import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Service.MechanismRemote.ConnectionManagerRemote;
import com.intel.awareness.AwareHub.SettingPanel.Utils;
import com.intel.awareness.plugin.reflected.PluginsCollector;
import com.intel.awareness.plugin.standin.Plugins;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The hub's jobs, through IAwareHubService as a client bound to the started hub calls it. */
@RunWith(RobolectricTestRunner.class)
public class HubServiceTest extends HubTestBase {
    @Test
    public void pluginsFollowPackageChanges() throws Exception {
        // The hub starts knowing all Host.PLUGIN_COUNT plug-ins. The removals and re-adds below
        // are measured against this number.
        assertEquals(Host.PLUGIN_COUNT, mHub.getAllPlugins().size());
        // This situation is built only from plug-ins in the reflected package, so removing that
        // package must delete it.
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Reflected", -1,
                instance("Reflected Trigger Plug-in", ""), new ArrayList<InstanceDescriptor>(),
                instance("Reflected Action Plug-in", "note")));
        // The action's activation shows the situation was fully built before the package goes.
        assertTrue(done("active Note " + sd.getActions().get(0).mDBId + " note"));

        // Clearing first means the PLUGIN_CHANGED check below can only match an intent sent
        // because of the removal.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        for (int round = 0; round < 2; round++) { // remove, add, remove, add: none repeats the one before
            // The package manager drops the package before the hub is told, so the hub finds it
            // gone. PLUGIN_COUNT - 2 shows the package supplied exactly two plug-ins.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PluginsCollector.PKG);
            Host.packageChanged(Intent.ACTION_PACKAGE_REMOVED, PluginsCollector.PKG, false);
            assertTrue(Host.pump(() -> count() == Host.PLUGIN_COUNT - 2, 10000));
            // Situations built on removed plug-ins are deleted with them.
            assertNull(stored(sd.mDBId));
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                    i -> "com.intel.aware.awarehub.action.PLUGIN_CHANGED".equals(i.getAction())));

            // The package is reinstalled with the app's own signature, the reflection mechanism,
            // its apk path and its configure activity before the addition is announced, so the hub
            // can load it again.
            Host.installPackage(PluginsCollector.PKG, Host.MECHANISM_REFLECTION,
                    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                            RuntimeEnvironment.getApplication().getPackageName(), 0).signatures[0],
                    RuntimeEnvironment.getApplication().getFilesDir() + "/reflected.apk",
                    PluginsCollector.PKG + ".ConfigureActivity", true);
            Host.packageChanged(Intent.ACTION_PACKAGE_ADDED, PluginsCollector.PKG, false);
            // The count returns to full. The second round then shows that a package that was added
            // again can still be removed.
            assertTrue(Host.pump(() -> count() == Host.PLUGIN_COUNT, 10000));
        }

        Map<?, ?> before = mHub.getAllPlugins();
        Host.packageChanged(Intent.ACTION_PACKAGE_REPLACED, Plugins.PKG, true);
        Host.settle(500);
        assertEquals(before.keySet(), mHub.getAllPlugins().keySet());
        assertNotNull(stored(1));
    }

    @Test
    public void aPackageWhosePluginServiceCannotBeBoundIsNotWaitedFor() throws Exception {
        String pkg = "com.example.noservice"; // has no AwareHubPluginService
        // Binding to this package's AwareHubPluginService is declared impossible, so the connect
        // call can never receive a service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(pkg + ".AwareHubPluginService");
        Future<IAwareHubPluginService> connect = Executors.newSingleThreadExecutor().submit(
                () -> ConnectionManagerRemote.inst().connect(RuntimeEnvironment.getApplication(), pkg));
        try {
            // connect must give up and return null within 5 s rather than wait forever. Cancelling
            // in finally stops the thread if it does block, so the run cannot hang.
            assertNull(connect.get(5, TimeUnit.SECONDS));
        } finally {
            connect.cancel(true);
        }
    }

    @Test
    public void situationCreateUpdateEnableDisableDelete() throws Exception {
        // phoneSituation builds a situation with a Location trigger, one state and a Phone
        // Controller action whose parameter is the situation's name, as the take records below
        // show.
        SituationDescriptor sd = phoneSituation("Calls");
        int trigger = sd.mTrigger.mDBId;
        assertTrue(done("active Location " + trigger + " []"));
        // A new situation is stored enabled, with mOn 1.
        assertEquals(1, stored(sd.mDBId).mOn);

        sd.getActions().get(0).mParam = "changed";
        // Sending the stored descriptor back with a changed parameter is an update, and the new
        // parameter is what gets stored.
        SituationDescriptor updated = mHub.setSituationDescriptor(sd);
        assertNotNull(updated);
        assertEquals("changed", stored(sd.mDBId).getActions().get(0).mParam);

        assertTrue(mHub.disableSituation(sd.mDBId));
        assertEquals(0, stored(sd.mDBId).mOn);
        assertTrue(mHub.enableSituation(sd.mDBId));
        assertEquals(1, stored(sd.mDBId).mOn);
        // The situation's executor is fetched before removal, because removal takes the situation
        // out of the manager's map.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) SituationManager.getInstance(
                RuntimeEnvironment.getApplication(), null).getSituations().get(sd.mDBId).mExecutorService;
        assertTrue(mHub.removeSituation(sd.mDBId));
        assertNull(stored(sd.mDBId));
        assertTrue(Host.pump(() -> pool.getPoolSize() == 0, 10000)); // its plug-in call threads end
    }

    @Test
    public void keyUnlocksImmutableSituationsAndCategories() throws Exception {
        // The hub reports KEY at index 1 of getKeys.
        assertEquals(KEY, ((AwareHubKey) mHub.getKeys().get(1)).mKey);
        SituationDescriptor mine = stored(3); // in "Aware Assistant"
        mine.mName = "Renamed";
        // A locked situation cannot be edited without the key, and a wrong key is refused as well.
        // Removal follows the same rule.
        assertNull(mHub.setSituationDescriptor(mine));
        assertNull(mHub.setSituationDescriptorWithKey(mine, "wrong"));
        assertNotNull(mHub.setSituationDescriptorWithKey(mine, KEY));
        assertEquals("Renamed", stored(3).mName);
        assertFalse(mHub.removeSituation(3));
        assertTrue(mHub.removeSituationWithKey(3, KEY));

        // The locked category itself follows the same rule: changing its mHidden or removing it
        // needs KEY. After removal, looking it up returns null.
        SituationCategory assistant = (SituationCategory) mHub.getSituationCategories().get(ASSISTANT);
        assistant.mHidden = 1;
        assertNull(mHub.setSituationCategory(assistant));
        assertNotNull(mHub.setSituationCategoryWithKey(assistant, KEY));
        assertFalse(mHub.removeSituationCategory(ASSISTANT));
        assertTrue(mHub.removeSituationCategoryWithKey(ASSISTANT, KEY));
        assertNull(mHub.getSituationCategories().get(ASSISTANT));
    }

    @Test
    public void categories() throws Exception {
        // The hub starts with two categories.
        assertEquals(2, mHub.getSituationCategories().size());
        SituationCategory evening = Utils.newSituationCategory();
        evening.mName = "Evening";
        evening = mHub.setSituationCategory(evening);
        assertNotNull(evening);
        SituationDescriptor sd = phoneSituation("Evening calls");
        sd.mType = evening.mDBId;
        assertNotNull(mHub.setSituationDescriptor(sd));

        // Disabling a category turns off its situations (mOn 0) and enabling it turns them back
        // on. Removing it deletes the situations as well.
        assertTrue(mHub.disableSituationCategory(evening.mDBId));
        assertEquals(0, stored(sd.mDBId).mOn);
        assertTrue(mHub.enableSituationCategory(evening.mDBId));
        assertEquals(1, stored(sd.mDBId).mOn);
        assertTrue(mHub.removeSituationCategory(evening.mDBId));
        assertNull(mHub.getSituationCategories().get(evening.mDBId));
        assertNull(stored(sd.mDBId));
    }

    @Test
    public void triggerStatesActionsAndRevert() throws Exception {
        SituationDescriptor sd = phoneSituation("Revert");
        int trigger = sd.mTrigger.mDBId, state = sd.getStates().get(0).mDBId;
        int action = sd.getActions().get(0).mDBId;
        assertTrue(done("active Location " + trigger + " []"));

        tell(Plugins.ACTION_FIRE, trigger, false);  // state false: nothing taken
        hubIdle(); // the hub reads the state when it handles the trigger, so it must read it now
        // Settling gives a wrongly taken action time to be recorded before its absence is
        // asserted.
        Host.settle(300);
        assertFalse(Plugins.DONE.contains("take PhoneController " + action + " Revert"));
        // Once the state is true, the same fire takes the action.
        tell(Plugins.ACTION_STATE, state, true);
        tell(Plugins.ACTION_FIRE, trigger, false);
        assertTrue(done("take PhoneController " + action + " Revert"));
        tell(Plugins.ACTION_STATE, state, false);
        tell(Plugins.ACTION_FIRE, trigger, false);
        // A fire with the state false again reverts the action that was taken, recorded as a
        // revoke.
        assertTrue(done("revoke PhoneController " + action + " Revert"));
        // Both events are written to history. The take's row has only an on time and the revoke's
        // row has only an off time.
        assertTrue(historyReaches(sd.mDBId, 2));
        List<SituationHistory> rows = history(sd.mDBId);
        assertEquals(1, rows.stream().filter(h -> h.mOnTime != null && h.mOffTime == null).count());
        assertEquals(1, rows.stream().filter(h -> h.mOffTime != null && h.mOnTime == null).count());
    }

    @Test
    public void triggerlessSituationWorksThroughItsStates() throws Exception {
        // This situation has no trigger, so its state alone decides: true takes the action and
        // false revokes it.
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Meeting", -1, null,
                Arrays.asList(instance("Meeting Context State Plug-in", "{}")),
                instance("Meeting Context Writer Plug-in", "w")));
        int state = sd.getStates().get(0).mDBId, action = sd.getActions().get(0).mDBId;
        assertTrue(done("active MeetingContextState " + state + " {}"));
        tell(Plugins.ACTION_STATE, state, true);
        assertTrue(done("take MeetingContextWriter " + action + " w"));
        tell(Plugins.ACTION_STATE, state, false);
        assertTrue(done("revoke MeetingContextWriter " + action + " w"));
    }

    @Test
    public void reflectionPluginsRunInTheHub() throws Exception {
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Reflected", -1,
                instance("Reflected Trigger Plug-in", ""), new ArrayList<InstanceDescriptor>(),
                instance("Reflected Action Plug-in", "note")));
        // The reflected plug-ins run inside the hub, and their trigger and action still appear in
        // the record as Tick and Note.
        assertTrue(done("active Tick " + sd.mTrigger.mDBId + " "));
        tell(Plugins.ACTION_FIRE, sd.mTrigger.mDBId, false);
        assertTrue(done("take Note " + sd.getActions().get(0).mDBId + " note"));
    }

    @Test
    public void actionsOutlastingTheWakeLockLeaveTheWorkerRunning() throws Exception {
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Slow", -1,
                instance("Reflected Trigger Plug-in", ""), new ArrayList<InstanceDescriptor>(),
                instance("Reflected Action Plug-in", "slow")));
        String take = "take Note " + sd.getActions().get(0).mDBId + " slow";
        assertTrue(done("active Tick " + sd.mTrigger.mDBId + " "));
        // This is the wake lock the hub took most recently. The test checks that it is held while
        // the fire is being handled.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        synchronized (Plugins.DONE) { // the action cannot record its take, so it runs on
            tell(Plugins.ACTION_FIRE, sd.mTrigger.mDBId, false);
            assertTrue(Host.pump(lock::isHeld, 5000));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31)); // past the lock's 30 s timeout
        }
        // Once the monitor is released, the slow take still completes even though the lock's
        // timeout has passed.
        assertTrue(done(take));
        Plugins.DONE.clear();
        // A second fire after that is handled too, so the worker did not stop when the lock
        // expired.
        tell(Plugins.ACTION_FIRE, sd.mTrigger.mDBId, false);
        assertTrue(done(take));
    }

    @Test
    public void expiredSituationStops() throws Exception {
        SituationDescriptor sd = phoneSituation("Expiring");
        int trigger = sd.mTrigger.mDBId;
        assertTrue(done("active Location " + trigger + " []"));
        // Marking the trigger expired and then firing it makes the hub store the situation as
        // expired. The test polls for this because the write is asynchronous.
        tell(Plugins.ACTION_EXPIRE, trigger, false);
        tell(Plugins.ACTION_FIRE, trigger, false);
        assertTrue(Host.pump(() -> {
            try {
                return stored(sd.mDBId).mExpired == 1;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertTrue(mHub.disableSituation(sd.mDBId));
        // An expired situation can be disabled but not enabled again.
        assertFalse(mHub.enableSituation(sd.mDBId));

        // Edited, it is built anew on plug-in instances that have not expired: it runs again.
        SituationDescriptor edited = stored(sd.mDBId);
        // The edited situation is sent with mOn 1. The hub stores it with the expired flag cleared
        // and activates its new trigger.
        edited.mOn = 1;
        edited.getActions().get(0).mParam = "edited";
        Plugins.DONE.clear();
        edited = mHub.setSituationDescriptor(edited);
        assertNotNull(edited);
        assertEquals(0, stored(sd.mDBId).mExpired);
        assertEquals(1, stored(sd.mDBId).mOn);
        assertTrue(done("active Location " + edited.mTrigger.mDBId + " []"));
    }

    @Test
    public void historyListDeleteOneDeleteAll() throws Exception {
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Meeting", -1, null,
                Arrays.asList(instance("Meeting Context State Plug-in", "{}")),
                instance("Meeting Context Writer Plug-in", "w")));
        int state = sd.getStates().get(0).mDBId;
        assertTrue(done("active MeetingContextState " + state + " {}"));
        // The three state changes true, false, true each add one history row. The test waits for
        // each row before sending the next state.
        boolean[] states = {true, false, true};
        for (int i = 0; i < states.length; i++) {
            tell(Plugins.ACTION_STATE, state, states[i]);
            // The hub reads the state when it handles the event: its row comes before the next state.
            assertTrue(historyReaches(sd.mDBId, i + 1));
        }
        int first = history(sd.mDBId).get(0).mDBId;
        // removeSituationHistory returns the number of rows removed. removeAllSituationHistory
        // then removes, and returns, the two that remain.
        assertEquals(1, mHub.removeSituationHistory(first));
        assertEquals(2, mHub.getSituationHistory().size());
        assertEquals(2, mHub.removeAllSituationHistory());
        assertTrue(mHub.getSituationHistory().isEmpty());
    }

    @Test
    public void dataPostedByTriggerReachesAction() throws Exception {
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Text", -1,
                instance("Location Plug-in", "[]"), new ArrayList<InstanceDescriptor>(),
                instance("SMS Sender Plug-in", IPlugin.MIME_TYPE_SMS_TEXT)));
        int trigger = sd.mTrigger.mDBId;
        assertTrue(done("active Location " + trigger + " []"));
        // The fire carries an SMS text MIME type and a value. The SMS Sender's take record ends
        // with "got on my way", showing that the action received the value.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Plugins.ACTION_FIRE)
                .putExtra(Plugins.EXTRA_INSTANCE, trigger)
                .putExtra(IPlugin.KEY_MIME_TYPE, IPlugin.MIME_TYPE_SMS_TEXT)
                .putExtra(IPlugin.KEY_VALUE, "on my way"));
        assertTrue(done("take SmsSender " + sd.getActions().get(0).mDBId + " "
                + IPlugin.MIME_TYPE_SMS_TEXT + " got on my way"));
        // The same value can also be read through the plug-in callback, by situation id and MIME
        // type.
        List<Bundle> data = mHub.getAwareHubServicePluginCallback().getData(sd.mDBId,
                new ArrayList<String>(Arrays.asList(IPlugin.MIME_TYPE_SMS_TEXT)));
        assertEquals("on my way", data.get(0).getString(IPlugin.KEY_VALUE));
    }

    @Test
    public void restartOnRequestAndWhenContextFrameworkDies() throws Exception {
        SituationDescriptor sd = phoneSituation("Restart");
        String active = "active Location " + sd.mTrigger.mDBId + " []";
        assertTrue(done(active));
        IAwareHubServicePluginCallback callback = mHub.getAwareHubServicePluginCallback();
        Plugins.DONE.clear();
        // restartSituation deactivates and then reactivates the trigger. The index comparison
        // below proves that order.
        callback.restartSituation(sd.mDBId);
        assertTrue(done(active));
        hubIdle(); // the restart has left the hub's queue, so the next request isn't taken for it
        assertTrue(Plugins.DONE.indexOf("deActive Location " + sd.mTrigger.mDBId + " []") < Plugins.DONE.indexOf(active));

        // A registered situation is restarted when the context service reports that it has
        // disconnected.
        callback.registerRestart(sd.mDBId);
        Plugins.DONE.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.intel.context.service.SERVICE_DICONNECTED"));
        assertTrue(done(active));
        // After unregistering, the same broadcast restarts nothing. The test settles because it is
        // waiting for something not to happen.
        callback.unRegisterRestart(sd.mDBId);
        Plugins.DONE.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.intel.context.service.SERVICE_DICONNECTED"));
        Host.settle(500);
        assertFalse(Plugins.DONE.contains(active));
    }

    @Test
    public void valuesAreKeptByKey() throws Exception {
        // An unknown key reads as null. A stored value is returned under the key it was set with.
        assertNull(mHub.getValue("place"));
        mHub.setValue("place", "home");
        assertEquals("home", mHub.getValue("place"));
    }

    @Test
    public void exceptionsAreLoggedWhereResourceManagerSays() throws Exception {
        try {
            // The null descriptor's NullPointerException reaches the caller and is also written to
            // the log file at ResourceManager's path.
            mHub.setSituationDescriptor(null);
            fail();
        } catch (NullPointerException expected) {
        }
        String log = new String(Files.readAllBytes(
                ResourceManager.getExceptionLogFile(RuntimeEnvironment.getApplication()).toPath()));
        assertTrue(log.contains("NullPointerException"));

        // An exception escaping a plain thread also reaches that log, so logging covers uncaught
        // exceptions too.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        crash.start();
        crash.join();
        log = new String(Files.readAllBytes(
                ResourceManager.getExceptionLogFile(RuntimeEnvironment.getApplication()).toPath()));
        assertTrue(log.contains("crash for the log"));
    }

    @Test
    public void changesAreBroadcast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        SituationDescriptor sd = phoneSituation("Broadcasts");
        SituationCategory c = Utils.newSituationCategory();
        c.mName = "Broadcasts";
        mHub.setSituationCategory(c);
        mHub.removeAllSituationHistory();
        tell(Plugins.ACTION_STATE, sd.getStates().get(0).mDBId, true);
        tell(Plugins.ACTION_FIRE, sd.mTrigger.mDBId, true);
        assertTrue(done("take PhoneController " + sd.getActions().get(0).mDBId + " Broadcasts"));
        List<String> sent = new ArrayList<String>();
        // The history row is written asynchronously, so the test polls until HISTORY_CHANGED
        // appears. The situation and category broadcasts are then checked in the same collected
        // list.
        assertTrue(Host.pump(() -> {
            sent.clear();
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                sent.add(i.getAction());
            }
            return sent.contains("com.intel.aware.awarehub.action.HISTORY_CHANGED");
        }, 5000));
        assertTrue(sent.contains("com.intel.aware.awarehub.action.SITUATION_CHANGED"));
        assertTrue(sent.contains("com.intel.aware.awarehub.action.SITUATION_CATEGPRU_CHANGED"));
    }
}
