/*
 * Carries one situation category between processes as a Parcelable, writing the id, name, hidden
 * flag and mutable flag in that order and reading them back in the same order.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the situation category table. mType of a SituationDescriptor holds mDBId.
 */
public class SituationCategory implements Parcelable {
    /**
     * -1 means new.
     */
    public int mDBId;
    public String mName;
    /**
     * 1 hides the category's situations in the UI.
     */
    public int mHidden;
    /**
     * 0 means the category and its situations can only be changed with a key.
     */
    public int mMutable;

    /**
     * No defaults or checks: the flags are stored as given, so callers pass 0 or 1 themselves, as
     * Utils.newSituationCategory does with hidden 0 and mutable 1.
     */
    public SituationCategory(int id, String name, int hidden, int mutable) {
        this.mDBId = id;
        this.mName = name;
        this.mHidden = hidden;
        this.mMutable = mutable;
    }

    /**
     * Must read in the order writeToParcel writes, or the values land in the wrong fields.
     */
    public SituationCategory(Parcel in) {
        mDBId = in.readInt();
        mName = in.readString();
        mHidden = in.readInt();
        mMutable = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDBId);
        dest.writeString(mName);
        dest.writeInt(mHidden);
        dest.writeInt(mMutable);
    }

    public static final Parcelable.Creator<SituationCategory> CREATOR = new Parcelable.Creator<SituationCategory>() {
        public SituationCategory createFromParcel(Parcel in) {
            return new SituationCategory(in);
        }

        public SituationCategory[] newArray(int size) {
            return new SituationCategory[size];
        }
    };
}
