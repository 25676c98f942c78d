/*
 * A plain holder for one stored location row. MapLocationManager sets its package-private fields
 * directly from query results, and the getters expose them read-only.
 */
package com.velrobex.DKBLEService2;

public class LocationRecord {
    double mLat;
    double mLon;
    boolean mDisconnect;
    /**
     * A display string already formatted from the stored millisecond time. It is not a parseable
     * timestamp.
     */
    String mDate;

    public LocationRecord() {
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public boolean isDisconnect() {
        return mDisconnect;
    }

    public String getDate() {
        return mDate;
    }
}
