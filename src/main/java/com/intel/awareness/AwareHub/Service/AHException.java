/*
 * A checked exception whose only state is a message string, made Parcelable so it can be passed in
 * a Parcel. writeToParcel and readFromParcel write and read that single string, and CREATOR
 * rebuilds instances through the private Parcel constructor.
 */
package com.intel.awareness.AwareHub.Service;

import android.os.Parcel;
import android.os.Parcelable;

public class AHException extends Exception implements Parcelable {

    private String message;

    public void setMessage (String msg) {message = msg;}

    public AHException() {
        message = "Empty default exception";
    }

    public AHException(String msg) {
        message = msg;
    }

    private AHException(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    /**
     * Must read fields in the same order that writeToParcel writes them.
     */
    public void readFromParcel(Parcel in) {
        message = in.readString();
    }

    public static final Parcelable.Creator<AHException> CREATOR
            = new Parcelable.Creator<AHException>() {
        public AHException createFromParcel(Parcel in) {
            return new AHException(in);
        }

        public AHException[] newArray(int size) {
            return new AHException[size];
        }
    };
}
