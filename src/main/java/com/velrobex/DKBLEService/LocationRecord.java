/*
 * Holds one stored point for display. MapLocationManager's readers set the fields directly, and
 * callers read them through the getters.
 */
package com.velrobex.DKBLEService;

public class LocationRecord {
    double mLat;
    double mLon;
    String mDate;
    boolean mDisconnect;

    public double getLat() { return mLat; }
    public double getLon() { return mLon; }
    public boolean isDisconnect() { return mDisconnect; }
    public String getDate() {return mDate; }
}
