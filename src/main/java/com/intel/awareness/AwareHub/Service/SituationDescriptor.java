/*
 * Holds a whole situation: its own settings plus one optional trigger and ordered lists of state
 * and action instances. It crosses processes as a Parcelable, with the trigger written behind a 1
 * or 0 presence marker and the lists as typed lists, and the Parcel constructor reads the same
 * sequence back. duplicate gives a deep copy that can be edited without touching the original.
 * sameAs compares content while ignoring database ids, so an edited copy can be checked against
 * the stored situation.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Parcel;
import android.os.Parcelable;

import com.intel.aware.utils.L;

import java.util.ArrayList;

/**
 * The stored form of a situation: one row of situations plus its trigger, states and actions.
 * The state and action lists are never null, and neither is mUniqueNumber.
 */
public class SituationDescriptor implements Parcelable {
    private static final String TAG = "SituationDescriptor";

    /**
     * -1 means new: setting it adds a situation instead of updating one.
     */
    public int mDBId;
    public String mName;
    /**
     * Category id; -1 means uncategorised.
     */
    public int mType;
    /**
     * 1 means a template, which is never activated.
     */
    public int mTemplate;
    public String mUniqueNumber;
    public int mOn;
    public int mRevertAction;
    public int mExpired;
    public String mDescription;
    public InstanceDescriptor mTrigger;
    private ArrayList<InstanceDescriptor> mStates;
    private ArrayList<InstanceDescriptor> mActions;

    /**
     * The lists are kept as given (not copied); null lists become empty ones and a null unique
     * number becomes "".
     */
    public SituationDescriptor(int id, String name, int type, int template, String uniqueNumber,
            int on, int revertAction, int expired, String description, InstanceDescriptor trigger,
            ArrayList<InstanceDescriptor> states, ArrayList<InstanceDescriptor> actions) {
        this.mDBId = id;
        this.mName = name;
        this.mType = type;
        this.mTemplate = template;
        this.mUniqueNumber = uniqueNumber != null ? uniqueNumber : "";
        this.mOn = on;
        this.mRevertAction = revertAction;
        this.mExpired = expired;
        this.mDescription = description;
        this.mTrigger = trigger;
        setStates(states);
        setActions(actions);
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public SituationDescriptor(Parcel in) {
        mDBId = in.readInt();
        mName = in.readString();
        mType = in.readInt();
        mTemplate = in.readInt();
        mUniqueNumber = in.readString();
        // mUniqueNumber is a public field and may have been set to null, which writeString passes
        // on as null, so it is reset to "" here to keep the non-null rule.
        if (mUniqueNumber == null) {
            mUniqueNumber = "";
        }
        mOn = in.readInt();
        mRevertAction = in.readInt();
        mExpired = in.readInt();
        mDescription = in.readString();
        // Presence marker from writeToParcel: 1 means a trigger follows, 0 means none.
        if (in.readInt() != 0) {
            mTrigger = InstanceDescriptor.CREATOR.createFromParcel(in);
        } else {
            mTrigger = null;
        }
        // A list written as null would come back null; writeToParcel never writes one, because the
        // setters keep both lists non-null.
        mStates = in.createTypedArrayList(InstanceDescriptor.CREATOR);
        mActions = in.createTypedArrayList(InstanceDescriptor.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDBId);
        dest.writeString(mName);
        dest.writeInt(mType);
        dest.writeInt(mTemplate);
        dest.writeString(mUniqueNumber);
        dest.writeInt(mOn);
        dest.writeInt(mRevertAction);
        dest.writeInt(mExpired);
        dest.writeString(mDescription);
        if (mTrigger != null) {
            dest.writeInt(1);
            // Written inline, with no class name, so the reader must know the type; the Parcel
            // constructor reads it with InstanceDescriptor.CREATOR.
            mTrigger.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        // Order is preserved, which matters because sameAs compares states and actions by
        // position.
        dest.writeTypedList(mStates);
        dest.writeTypedList(mActions);
    }

    public static final Parcelable.Creator<SituationDescriptor> CREATOR = new Parcelable.Creator<SituationDescriptor>() {
        public SituationDescriptor createFromParcel(Parcel in) {
            return new SituationDescriptor(in);
        }

        public SituationDescriptor[] newArray(int size) {
            return new SituationDescriptor[size];
        }
    };

    /**
     * The live list: changes to it change this descriptor.
     */
    public ArrayList<InstanceDescriptor> getStates() {
        // To edit without changing this object, call duplicate first.
        return mStates;
    }

    /**
     * The live list: changes to it change this descriptor.
     */
    public ArrayList<InstanceDescriptor> getActions() {
        return mActions;
    }

    /**
     * Null becomes a fresh empty list so that duplicate, sameAs, dump and Utils.resetSituationIds
     * can loop without a null check; a non-null list is stored by reference.
     */
    public void setStates(ArrayList<InstanceDescriptor> states) {
        mStates = states != null ? states : new ArrayList<InstanceDescriptor>();
    }

    public void setActions(ArrayList<InstanceDescriptor> actions) {
        mActions = actions != null ? actions : new ArrayList<InstanceDescriptor>();
    }

    /**
     * Deep copy: the trigger and every state and action are copied too.
     */
    public SituationDescriptor duplicate() {
        InstanceDescriptor trigger = mTrigger != null ? mTrigger.duplicate() : null;
        ArrayList<InstanceDescriptor> states = new ArrayList<InstanceDescriptor>();
        for (InstanceDescriptor isd : mStates) {
            states.add(isd.duplicate());
        }
        ArrayList<InstanceDescriptor> actions = new ArrayList<InstanceDescriptor>();
        for (InstanceDescriptor isd : mActions) {
            actions.add(isd.duplicate());
        }
        // The ids and unique number are kept, so the copy still matches the stored rows;
        // Utils.resetSituationIds turns it into a new situation.
        return new SituationDescriptor(mDBId, mName, mType, mTemplate, mUniqueNumber, mOn,
                mRevertAction, mExpired, mDescription, trigger, states, actions);
    }

    /**
     * Content equality: every field of the situation and of its trigger, states and actions
     * (in order), except the DB ids (mDBId, and mSituationId of the instances).
     */
    public boolean sameAs(SituationDescriptor sd) {
        // Strings go through same because public fields such as mName and mDescription may hold
        // null.
        if (!same(mName, sd.mName) || mType != sd.mType || mTemplate != sd.mTemplate
                || !same(mUniqueNumber, sd.mUniqueNumber) || mOn != sd.mOn
                || mRevertAction != sd.mRevertAction || mExpired != sd.mExpired
                || !same(mDescription, sd.mDescription)) {
            return false;
        }
        // When either trigger is missing, they match only if both are: with a trigger on one side
        // and null on the other, the references differ and the result is false.
        if (mTrigger == null || sd.mTrigger == null) {
            if (mTrigger != sd.mTrigger) {
                return false;
            }
        } else if (!sameInstance(mTrigger, sd.mTrigger)) {
            return false;
        }
        return sameInstances(mStates, sd.mStates) && sameInstances(mActions, sd.mActions);
    }

    /**
     * Two nulls match; null against a string does not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean sameInstance(InstanceDescriptor a, InstanceDescriptor b) {
        // mDBId and mSituationId are left out, so a copy whose ids were reset still counts as the
        // same instance.
        return a.mPluginId == b.mPluginId && a.mType == b.mType && same(a.mName, b.mName)
                && same(a.mParam, b.mParam) && same(a.mDescription, b.mDescription);
    }

    private static boolean sameInstances(ArrayList<InstanceDescriptor> a,
            ArrayList<InstanceDescriptor> b) {
        // Different sizes differ at once; equal sizes are compared pair by pair, so [A, B] and [B,
        // A] are not the same.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!sameInstance(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes every field to the log at info level, then the trigger, states and actions.
     */
    public void dump() {
        L.i(TAG, "Dumping Situation Descriptor");
        L.i(TAG, "    ID = " + mDBId);
        L.i(TAG, "    Name = " + mName);
        L.i(TAG, "    Type = " + mType);
        L.i(TAG, "    Template = " + mTemplate);
        L.i(TAG, "    UniqueNumber = " + mUniqueNumber);
        L.i(TAG, "    On = " + mOn);
        L.i(TAG, "    RevertAction = " + mRevertAction);
        L.i(TAG, "    Expired = " + mExpired);
        L.i(TAG, "    Description = " + mDescription);
        if (mTrigger != null) {
            // The prefix labels each line, e.g. a trigger with id 5 logs "    Trigger id = 5".
            mTrigger.dump("    Trigger");
        }
        for (InstanceDescriptor isd : mStates) {
            isd.dump("    State");
        }
        for (InstanceDescriptor isd : mActions) {
            isd.dump("    Action");
        }
    }
}
