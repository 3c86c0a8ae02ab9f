package com.intel.awareness.AwareHub.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.SettingPanel.Utils;
import com.intel.awareness.plugin.standin.Plugins;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the hub's jobs rest on: what a stored situation or category must be, who may change it. */
@RunWith(RobolectricTestRunner.class)
public class HubRulesTest extends HubTestBase {

    SituationDescriptor valid() throws Exception {
        return situation("Valid", AT_WORK, instance("Location Plug-in", "[]"),
                new ArrayList<InstanceDescriptor>(), instance("Phone Controller Plug-in", "p"));
    }

    @Test
    public void situationDescriptorsAreValidatedBeforeStoring() throws Exception {
        int before = mHub.getSituationDescriptors().size();
        SituationDescriptor sd = valid();
        sd.mName = "1234567890123456789012345678901";  // 31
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
        sd.mTrigger.mDBId = 5;                          // a new situation with a stored instance
        assertNull(mHub.setSituationDescriptor(sd));
        sd = valid();
        sd.mType = 99;                                  // no such category
        assertNull(mHub.setSituationDescriptor(sd));
        assertEquals(before, mHub.getSituationDescriptors().size());

        sd = valid();
        sd.mName = "  123456789012345678901234567890  "; // 30 once trimmed
        assertNotNull(mHub.setSituationDescriptor(sd));
    }

    @Test
    public void immutableCategoryNeedsTheKey() throws Exception {
        SituationDescriptor sd = valid();
        sd.mType = ASSISTANT;
        assertNull(mHub.setSituationDescriptor(sd));
        assertNotNull(mHub.setSituationDescriptorWithKey(sd, KEY));

        SituationDescriptor mine = mHub.setSituationDescriptor(valid());
        mine.mType = ASSISTANT;                          // moving into it
        assertNull(mHub.setSituationDescriptor(mine));
        assertEquals(AT_WORK, stored(mine.mDBId).mType);
        assertTrue(mHub.disableSituationCategory(ASSISTANT)); // switching is not editing
    }

    @Test
    public void categoriesNeedAFreeNameAndFlags() throws Exception {
        SituationCategory c = Utils.newSituationCategory();
        c.mName = " At work ";                           // taken, once trimmed
        assertNull(mHub.setSituationCategory(c));
        c.mName = "   ";
        assertNull(mHub.setSituationCategory(c));
        c.mName = "Home";
        c.mHidden = 2;
        assertNull(mHub.setSituationCategory(c));
        c.mHidden = 0;
        SituationCategory home = mHub.setSituationCategory(c);
        assertNotNull(home);
        assertNotNull(mHub.setSituationCategory(home));  // its own name is no conflict
        assertEquals(3, mHub.getSituationCategories().size());
    }

    @Test
    public void anExactDuplicateIsRefused() throws Exception {
        SituationDescriptor sd = valid();
        assertNotNull(mHub.setSituationDescriptor(sd));
        assertNull(mHub.setSituationDescriptor(sd));
        sd.mUniqueNumber = "another";
        assertNotNull(mHub.setSituationDescriptor(sd));
    }

    @Test
    public void historyKeepsTheLatest200() throws Exception {
        SituationDescriptor sd = mHub.setSituationDescriptor(situation("Often", -1,
                instance("Reflected Trigger Plug-in", ""), new ArrayList<InstanceDescriptor>(),
                instance("Reflected Action Plug-in", "")));
        assertTrue(done("active Tick " + sd.mTrigger.mDBId + " "));
        for (int i = 0; i < 205; i++) {
            tell(Plugins.ACTION_FIRE, sd.mTrigger.mDBId, false);
        }
        assertTrue(Host.pump(() -> {
            try {
                return mHub.getSituationHistory().containsKey(205); // the 205th row
            } catch (Exception e) {
                return false;
            }
        }, 30000));
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Object id : mHub.getSituationHistory().keySet()) {
            ids.add((Integer) id);
        }
        Collections.sort(ids);
        assertEquals(200, ids.size());
        assertEquals(Integer.valueOf(6), ids.get(0));     // the oldest five went
        assertEquals(Integer.valueOf(205), ids.get(199));
    }
}
