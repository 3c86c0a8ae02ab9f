/*
 * Records one switch of a situation, on or off, as a Parcelable: the id, situation id and two time
 * strings are written and read back in the same order, and duplicate returns a new object with the
 * same values.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One on or off event of a situation. Exactly one of mOnTime and mOffTime is set, as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class SituationHistory implements Parcelable {
    public int mDBId;
    /**
     * Id of the situation that switched.
     */
    public int mSituationId;
    public String mOnTime;
    public String mOffTime;

    public SituationHistory(int id, int situationId, String onTime, String offTime) {
        this.mDBId = id;
        this.mSituationId = situationId;
        this.mOnTime = onTime;
        this.mOffTime = offTime;
    }

    public SituationHistory(Parcel in) {
        mDBId = in.readInt();
        mSituationId = in.readInt();
        // writeString and readString carry a null time through as null, so the unset time stays
        // unset after crossing processes.
        mOnTime = in.readString();
        mOffTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDBId);
        dest.writeInt(mSituationId);
        dest.writeString(mOnTime);
        dest.writeString(mOffTime);
    }

    public static final Parcelable.Creator<SituationHistory> CREATOR = new Parcelable.Creator<SituationHistory>() {
        public SituationHistory createFromParcel(Parcel in) {
            return new SituationHistory(in);
        }

        public SituationHistory[] newArray(int size) {
            return new SituationHistory[size];
        }
    };

    public SituationHistory duplicate() {
        return new SituationHistory(mDBId, mSituationId, mOnTime, mOffTime);
    }
}
