/*
 * Holds one point of interest (longitude, latitude, radius in meters and a name) and converts it
 * to three forms: a Parcel for passing across a binder, an android.location.Location for distance
 * checks, and a JSONObject keyed by the FIELD_ constants. CREATOR is the entry point Android uses
 * to rebuild an instance from a Parcel. isDuplicate builds on toLocation.
 */
package com.intel.awareness.AwareHub.QuickSettings.Position;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class POI implements Parcelable{

    private double mLongitude;
    private double mLatitude;
    private float mRadius;
    private String mName;
    
    private final static float DEFAULT_RADIUS = 100;
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_MASK = "mask";
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Package appropriate write to a {@link Parcel} method for sending
     * {@link POI} over a binder.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read back by position, so this order must match readFromParcel exactly;
        // swapping the two doubles would silently swap the coordinates.
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeFloat(mRadius);
        dest.writeString(mName);
    }
    
    private void readFromParcel(Parcel in) {
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mRadius = in.readFloat();
        mName = in.readString();
    }

    private POI(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
        public POI createFromParcel(Parcel in) {
            return new POI(in);
        }

        public POI[] newArray(int size) {
            return new POI[size];
        }
    };
    
    public POI()
    {
        mRadius = DEFAULT_RADIUS;
    }
    
    public String toReadableString()
    {
        // Locale.US keeps the decimal separator a dot on any device locale, and latitude prints
        // first: latitude 31.2, longitude 121.5 gives "Location: 31.200000, 121.500000".
        return String.format(Locale.US, 
                "Location: %.6f, %.6f", 
                mLatitude, mLongitude);
    }
    
    @Override
    public String toString() {
        return String.format(Locale.US, 
                "%s [(%.6f,%.6f) %.2f]", 
                mName, mLatitude, mLongitude, mRadius);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        this.mRadius = radius;
    }

    public String getName() {
        // An unset name reads as an empty string, so toJsonObject always writes a string under
        // FIELD_NAME.
        return mName == null ? "" : mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Compares the straight-line distance in meters against the argument's radius, not this POI's:
     * if p has radius 100, points 80 m apart are duplicates and points 120 m apart are not.
     */
    public boolean isDuplicate(POI p) {
        double dist = toLocation().distanceTo(p.toLocation());
        return dist < p.getRadius();
    }

    public Location toLocation() {
        // Only latitude and longitude are set; the provider string just labels the Location, and
        // distanceTo needs nothing more.
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLongitude(mLongitude);
        loc.setLatitude(mLatitude);
        return loc;
    }
    
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jpoi = new JSONObject();
        jpoi.put(FIELD_LATITUDE, getLatitude());
        jpoi.put(FIELD_LONGITUDE, getLongitude());
        jpoi.put(FIELD_RADIUS, getRadius());
        jpoi.put(FIELD_NAME, getName());
        return jpoi;
    }
}
