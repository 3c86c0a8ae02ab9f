/*
 * Holds one condition or action instance of a situation and moves it between processes as a
 * Parcelable. The seven fields are written and read back in one fixed order, so a new field has to
 * go into writeToParcel and the Parcel constructor at the same position, and also into the full
 * constructor, duplicate and dump. duplicate makes an independent object with the same ids, and
 * dump logs every field.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Parcel;
import android.os.Parcelable;

import com.intel.aware.utils.L;

/**
 * One trigger, state or action instance of a situation: one row of trigger_conditions,
 * state_conditions or actions. mDBId is also the instance id handed to the plugin.
 */
public class InstanceDescriptor implements Parcelable {
    private static final String TAG = "InstanceDescriptor";

    /**
     * -1 means not stored yet.
     */
    public int mDBId = -1;
    /**
     * Like mDBId, -1 until the instance is linked to a stored situation; Utils.resetInstanceIds
     * puts both back to -1.
     */
    public int mSituationId = -1;
    public int mPluginId;
    public String mName;
    public String mParam;
    /**
     * PluginDescriptor.TYPE.*.VALUE.
     */
    public int mType;
    public String mDescription;

    /**
     * Leaves mDBId and mSituationId at -1, the other ints at 0 and the strings null.
     */
    public InstanceDescriptor() {
    }

    public InstanceDescriptor(int id, int situationId, int pluginId, String name, String param,
            int type, String description) {
        this.mDBId = id;
        this.mSituationId = situationId;
        this.mPluginId = pluginId;
        this.mName = name;
        this.mParam = param;
        this.mType = type;
        this.mDescription = description;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public InstanceDescriptor(Parcel in) {
        mDBId = in.readInt();
        mSituationId = in.readInt();
        mPluginId = in.readInt();
        mName = in.readString();
        mParam = in.readString();
        mType = in.readInt();
        mDescription = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDBId);
        dest.writeInt(mSituationId);
        dest.writeInt(mPluginId);
        dest.writeString(mName);
        dest.writeString(mParam);
        dest.writeInt(mType);
        dest.writeString(mDescription);
    }

    /**
     * SituationDescriptor also uses this creator directly to read its trigger, states and actions.
     */
    public static final Parcelable.Creator<InstanceDescriptor> CREATOR = new Parcelable.Creator<InstanceDescriptor>() {
        public InstanceDescriptor createFromParcel(Parcel in) {
            return new InstanceDescriptor(in);
        }

        public InstanceDescriptor[] newArray(int size) {
            return new InstanceDescriptor[size];
        }
    };

    /**
     * The strings are shared, which needs no copying because they are immutable. The ids are kept
     * too, so the copy still refers to the same rows until they are reset.
     */
    public InstanceDescriptor duplicate() {
        return new InstanceDescriptor(mDBId, mSituationId, mPluginId, mName, mParam, mType,
                mDescription);
    }

    /**
     * Writes every field to the log at info level, each line starting with prefix.
     */
    public void dump(String prefix) {
        L.i(TAG, prefix + " id = " + mDBId);
        L.i(TAG, prefix + " situation id = " + mSituationId);
        L.i(TAG, prefix + " plugin id = " + mPluginId);
        L.i(TAG, prefix + " name = " + mName);
        L.i(TAG, prefix + " param = " + mParam);
        L.i(TAG, prefix + " type = " + mType);
        L.i(TAG, prefix + " description = " + mDescription);
    }
}
