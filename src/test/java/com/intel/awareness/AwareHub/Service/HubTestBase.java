/*
 * Gives each hub test a running hub and helpers that build, store and observe situations. Before
 * every test, start() puts the hub returned by Host.start() into mHub, and every other instance
 * helper goes through it. plugin(), instance() and situation() assemble descriptors from the
 * plug-ins the hub lists, and phoneSituation() stores one. tell() drives a plug-in by broadcast.
 * done() and historyReaches() then poll through Host.pump until the expected result shows or a
 * timeout passes.
 */
package com.intel.awareness.AwareHub.Service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.SettingPanel.Utils;
import com.intel.awareness.plugin.standin.Plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the hub tests share: the started hub, and situations built on the stand-in plug-ins. */
public abstract class HubTestBase {
    static final String KEY = "aware-hub-key-7f3a"; // the prefetched database's key
    static final int ASSISTANT = 1, AT_WORK = 2;    // its categories (immutable, mutable)
    IAwareHubService mHub;

    @Before
    public void start() throws Exception {
        mHub = Host.start();
    }

    /**
     * Scans every plug-in the hub lists and returns the first whose mPluginName equals name; a
     * name the hub does not list fails the test with an AssertionError carrying that name.
     */
    PluginDescriptor plugin(String name) throws Exception {
        for (Object o : mHub.getAllPlugins().values()) {
            if (((PluginDescriptor) o).mPluginName.equals(name)) {
                return (PluginDescriptor) o;
            }
        }
        throw new AssertionError(name);
    }

    InstanceDescriptor instance(String plugin, String param) throws Exception {
        PluginDescriptor pd = plugin(plugin);
        // The DB id and type come from the hub's own descriptor for the plug-in, so the instance
        // refers to a plug-in the hub really has; the two leading -1 values and the empty last
        // string are passed as they stand.
        return new InstanceDescriptor(-1, -1, pd.mDBId, plugin, param, pd.mType, "");
    }

    SituationDescriptor situation(String name, int category, InstanceDescriptor trigger,
            List<InstanceDescriptor> states, InstanceDescriptor... actions) {
        // The states and actions are appended to the lists the new descriptor already holds, so
        // anything Utils.newSituationDescriptor puts there stays in front.
        SituationDescriptor sd = Utils.newSituationDescriptor();
        sd.mName = name;
        sd.mType = category;
        sd.mTrigger = trigger;
        sd.getStates().addAll(states);
        sd.getActions().addAll(Arrays.asList(actions));
        return sd;
    }

    /** A stored, enabled situation: Location trigger, Phone State, Phone Controller action. */
    SituationDescriptor phoneSituation(String name) throws Exception {
        // Category -1 and the situation name as the Phone Controller's parameter. The returned
        // descriptor, not the one passed in, is what callers get, and a null from the hub fails
        // the test here.
        SituationDescriptor sd = mHub.setSituationDescriptor(situation(name, -1,
                instance("Location Plug-in", "[]"),
                Arrays.asList(instance("Phone State Plug-in", "{}")),
                instance("Phone Controller Plug-in", name)));
        assertNotNull(sd);
        return sd;
    }

    static void tell(String action, int instance, boolean state) {
        // The plug-in instance id and its new state travel as extras; Host.idle runs the receivers
        // before this returns, so callers see the broadcast handled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(Plugins.EXTRA_INSTANCE, instance).putExtra(Plugins.EXTRA_STATE, state));
        Host.idle();
    }

    /** Waits until the hub's callback thread has handled all that the plug-ins told it so far. */
    static void hubIdle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers are picked by thread name, so only the hub's callback thread is idled; if no
            // such thread exists yet, nothing runs.
            if ("callbackHandlerThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    static boolean done(String line) {
        // Well inside the plug-in side's 5 s call timeout: a plug-in call that stalls fails here.
        return Host.pump(() -> Plugins.DONE.contains(line), 4000);
    }

    /**
     * Keeps only the hub's history rows for one situation, in the order the hub's map yields them.
     */
    List<SituationHistory> history(int situationId) throws Exception {
        List<SituationHistory> ret = new ArrayList<SituationHistory>();
        for (Object o : mHub.getSituationHistory().values()) {
            if (((SituationHistory) o).mSituationId == situationId) {
                ret.add((SituationHistory) o);
            }
        }
        return ret;
    }

    boolean historyReaches(int situationId, int rows) {
        // Holds only when the count equals rows exactly, so too many rows also keeps it polling; a
        // hub call that throws counts as not yet, and after 5000 ms the result is false.
        return Host.pump(() -> {
            try {
                return history(situationId).size() == rows;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    SituationDescriptor stored(int id) throws Exception {
        // Returns whatever the hub's map holds under id, cast to a situation.
        return (SituationDescriptor) mHub.getSituationDescriptors().get(id);
    }

    /**
     * Gives -1 instead of throwing, so it can be called where no checked exception may escape.
     */
    int count() {
        try {
            return mHub.getAllPlugins().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
