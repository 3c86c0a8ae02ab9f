/*
 * Carries a stored key and its row id across processes as a Parcelable: writeToParcel writes the
 * id and then the key, and the Parcel constructor reads them back in that same order, so the two
 * must change together.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored key; passing it to the *WithKey calls bypasses the mutability checks.
 */
public class AwareHubKey implements Parcelable {
    public int mDBId;
    public String mKey;

    public AwareHubKey(int id, String key) {
        this.mDBId = id;
        this.mKey = key;
    }

    public AwareHubKey(Parcel in) {
        mDBId = in.readInt();
        mKey = in.readString();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDBId);
        dest.writeString(mKey);
    }

    public static final Parcelable.Creator<AwareHubKey> CREATOR = new Parcelable.Creator<AwareHubKey>() {
        public AwareHubKey createFromParcel(Parcel in) {
            return new AwareHubKey(in);
        }

        public AwareHubKey[] newArray(int size) {
            return new AwareHubKey[size];
        }
    };
}
