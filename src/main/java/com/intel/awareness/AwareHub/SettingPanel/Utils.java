/*
 * Gathers the defaults for new situations and categories and the three ways of opening the editor.
 * A template becomes a new situation by being copied with its ids cleared, so saving adds rows
 * instead of changing the template. A stored situation is opened by id, so the editor loads its
 * current version, and a blank one needs no extra. The unique number, a random UUID string, lets
 * getSituationOfUniqueNumber find a situation without knowing its database id.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.content.Context;
import android.content.Intent;

import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.util.HashMap;
import java.util.UUID;

/**
 * Helpers shared by the setting panel and the quick settings: new descriptors and the ways of
 * starting ActivitySituationEditor.
 */
public final class Utils {
    /**
     * Extras and start modes read by ActivitySituationEditor.onCreate.
     */
    private static final String KEY_SITUATION_EDIT_TYPE = "key_situation_edit_type";
    private static final String KEY_SITUATION_DESCRIPTOR = "key_situation_descriptor";
    private static final String KEY_SITUATION_ID = "key_situation_id";
    private static final int EDIT_TYPE_NEW = 0;
    private static final int EDIT_TYPE_DUPLICATE_RESET_IDS = 1;
    private static final int EDIT_TYPE_EDIT_BY_ID = 3;

    private Utils() { }

    private static String newUniqueNumber() {
        return UUID.randomUUID().toString();
    }

    /**
     * An empty new situation: no category, not a template, on, reverting its actions when the
     * conditions stop holding, with empty state and action lists and a fresh unique number.
     */
    public static SituationDescriptor newSituationDescriptor() {
        // Arguments in order: id -1, name "", category -1, template 0, unique number, on 1, revert
        // 1, expired 0, description "", no trigger, and null lists that the constructor turns into
        // empty ones.
        return new SituationDescriptor(-1, "", -1, 0, newUniqueNumber(), 1, 1, 0, "", null,
                null, null);
    }

    /**
     * A new, mutable and visible category; the caller sets the name.
     */
    public static SituationCategory newSituationCategory() {
        return new SituationCategory(-1, "", 0, 1);
    }

    /**
     * Makes sd a new situation, so that saving it adds rows: every DB id becomes -1, it is no
     * longer a template and it gets a unique number of its own.
     */
    public static void resetSituationIds(SituationDescriptor sd) {
        sd.mDBId = -1;
        sd.mTemplate = 0;
        // A fresh number keeps the copy from being found in place of the template by
        // getSituationOfUniqueNumber.
        sd.mUniqueNumber = newUniqueNumber();
        if (sd.mTrigger != null) {
            resetInstanceIds(sd.mTrigger);
        }
        for (InstanceDescriptor isd : sd.getStates()) {
            resetInstanceIds(isd);
        }
        for (InstanceDescriptor isd : sd.getActions()) {
            resetInstanceIds(isd);
        }
    }

    /**
     * Only the ids change; plugin, name, param, type and description stay, so the instances keep
     * the same plugins and parameters.
     */
    private static void resetInstanceIds(InstanceDescriptor isd) {
        isd.mDBId = -1;
        isd.mSituationId = -1;
    }

    public static boolean isTemplateSituation(SituationDescriptor sd) {
        // Any value other than 1 counts as not a template.
        return sd.mTemplate == 1;
    }

    /**
     * Opens the editor on the stored situation of sd's id; the editor fetches it from the hub.
     */
    public static void editSituation(Context context, SituationDescriptor sd) {
        Intent intent = new Intent(context, ActivitySituationEditor.class);
        intent.putExtra(KEY_SITUATION_EDIT_TYPE, EDIT_TYPE_EDIT_BY_ID);
        // Only the id travels, so sd must already be stored; an unsaved one would send -1.
        intent.putExtra(KEY_SITUATION_ID, sd.mDBId);
        context.startActivity(intent);
    }

    public static void newSituationFromScratch(Context context) {
        Intent intent = new Intent(context, ActivitySituationEditor.class);
        intent.putExtra(KEY_SITUATION_EDIT_TYPE, EDIT_TYPE_NEW);
        context.startActivity(intent);
    }

    /**
     * Opens the editor on a copy of the template, with its ids reset.
     */
    public static void newSituationFromTemplate(Context context, SituationDescriptor template) {
        Intent intent = new Intent(context, ActivitySituationEditor.class);
        intent.putExtra(KEY_SITUATION_EDIT_TYPE, EDIT_TYPE_DUPLICATE_RESET_IDS);
        // The template is passed unchanged; only the edit type asks the editor to copy it and
        // reset its ids.
        intent.putExtra(KEY_SITUATION_DESCRIPTOR, template);
        context.startActivity(intent);
    }

    /**
     * The first situation with this unique number, or null when there is none or the map is
     * null.
     */
    public static SituationDescriptor getSituationOfUniqueNumber(
            HashMap<Integer, SituationDescriptor> allSituations, String uniqueNumber) {
        SituationDescriptor ret = null;
        if (allSituations != null) {
            for (SituationDescriptor sd : allSituations.values()) {
                // uniqueNumber must not be null, since equals is called on it; when several
                // situations match, which one comes back depends on HashMap iteration order.
                if (uniqueNumber.equals(sd.mUniqueNumber)) {
                    ret = sd;
                    break;
                }
            }
        }
        return ret;
    }
}
