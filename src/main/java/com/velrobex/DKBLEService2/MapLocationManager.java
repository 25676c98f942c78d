/*
 * Tracks a device's phone-side location and keeps a short history per Bluetooth address.
 * checkLocationManager registers a listener that records one fix into mLocation and then
 * unregisters itself. getCoordinate copies that fix into current_location, and saveLocation or
 * saveLastPin write current_location to the database. updateLocation throttles history writes by
 * time and distance and bypasses both on disconnect. mDeviceAddress, set by updateLocation or
 * updateAddress, is the colon-free address that every read and delete filters on.
 */
package com.velrobex.DKBLEService2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MapLocationManager {
    // The minimum distance to change updates in meters
    public static final float METERS_PER_UPDATE = 100.0f;

    private Context mContext;
    private Location current_location;
    private Location last_update_location;
    private long current_time;
    /**
     * This starts at 0, so the first non-disconnect update always passes the tracking-period
     * check.
     */
    public long last_update_time;

    private static final String TAG = "MapLocationManager";
    public static final int TRACKING_PERIOD = 1800000; //30min,1000 * 60 * 30 = 1800000ms
    /**
     * saveLocation trims after each insert once the count reaches this value. Tracing it: 23 rows
     * plus an insert makes 24, the oldest row is deleted, and 23 rows remain.
     */
    public static final int MAXIMUM_TRACK_RECORD = 24;

    private LocationManager lm;

    DataBaseHelper dbhelper;

    private String mDeviceAddress = "";

    /**
     * Only current_time is set here. mContext, lm and dbhelper stay null, so every other method
     * needs the Context constructor.
     */
    public MapLocationManager() {
        current_time = Calendar.getInstance().getTimeInMillis();
    }

    MapLocationManager(Context context) {
        mContext = context;
        // checkLocationManager looks up its own LocationManager, so it can run before lm is
        // assigned.
        checkLocationManager();
        lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        dbhelper = new DataBaseHelper(mContext);
    }

    public void checkLocationManager() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The setting is a comma-separated provider list, tested by substring. A null setting,
            // or a SecurityException from requestLocationUpdates, is caught and only printed.
            String provider = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (provider.contains("network")) {
                // A minimum time and distance of 0 ask for every fix. The listener removes itself
                // after the first one from either provider, so each call yields at most one new
                // fix.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
            if (provider.contains("gps")) { //if gps is enabled
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private String mLocationProvider;

    Location mLocation;
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // mLocation is only ever overwritten, never cleared. After the first fix it keeps the
            // most recent one, however old.
            mLocation = location;
            lm.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Returns false only before any fix has arrived. After that it copies the newest held fix into
     * current_location and returns true.
     */
    public boolean getCoordinate() {
        if (mLocation == null) {
            return false;
        } else {
            current_location = mLocation;
            return true;
        }
    }

    public void updateLocation(int disconnect, String address) {
        if (address == null || address.equals("")) {
            return;
        }

        // Colons are removed, so "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF". The same form is
        // used by every query.
        mDeviceAddress = address.replace(":", "");

        current_time = Calendar.getInstance().getTimeInMillis();
        // A disconnect saves at once. It skips the tracking period and the distance check, and uses
        // the current_location already held, or the newest fix when none is held; without a fix it
        // saves nothing.
        if(disconnect == 1) {
            if (current_location == null && !getCoordinate()) {
                return;
            }
            saveLocation(disconnect);
            return;
        }
        // With a save at time T, a call at T+10 min returns here. A call at T+31 min goes on.
        // Exactly T+30 min also returns, because the test is <=.
        if((current_time - last_update_time) <= TRACKING_PERIOD) {
            return;
        }
        // The fix requested here arrives later through the listener, so the getCoordinate call
        // below uses the fix received earlier.
        checkLocationManager();

        if (getCoordinate() == false) {
            return;
        }

        // Only disconnect == 0 is distance-checked; any value other than 0 or 1 skips the check. A
        // move of 80 m returns without saving and leaves last_update_time unchanged, so the next
        // call runs the check again straight away.
        if (disconnect == 0 && last_update_location != null) {
            float distance = current_location.distanceTo(last_update_location);
            if (distance < METERS_PER_UPDATE) {
                return;
            }
        }

        saveLocation(disconnect);
    }

    /**
     * Requires current_location to be set, which updateLocation makes sure of before calling.
     */
    void saveLocation(int disconnect) {
        if (dbhelper.getReadableDatabase() == null)
            return;
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // Locale.ENGLISH keeps '.' as the decimal separator in %f, which writes six decimals. The
        // address is bound through ? rather than formatted into the SQL text.
        db.execSQL(String.format(Locale.ENGLISH,
                "INSERT INTO " + dbhelper.TABLE_LOCATION_INFO +
                        " (address, time, latitude, longitude, mDisconnect) Values (?, %d, %f, %f, %d)",
                current_time, current_location.getLatitude(), current_location.getLongitude(), disconnect),
                new Object[]{mDeviceAddress});

        Cursor c = db.rawQuery("SELECT * FROM " + dbhelper.TABLE_LOCATION_INFO + " where address = ?", new String[]{mDeviceAddress});

        if (c.getCount() >= MAXIMUM_TRACK_RECORD) {
            // Deletes every row for this address that has the smallest time. Equal times would
            // remove more than one row.
            db.execSQL(String.format("DELETE FROM " + dbhelper.TABLE_LOCATION_INFO + " where address = ? and time = " +
                    "(SELECT min(time) FROM " + dbhelper.TABLE_LOCATION_INFO + " where address = ?)"),
                    new Object[]{mDeviceAddress, mDeviceAddress});
        }

        db.close();

        // The throttle state moves forward only after a successful save.
        last_update_location = current_location;
        last_update_time = current_time;
        c.close();
    }

    /**
     * Clears both tables for the current address and resets the throttle, so the next
     * updateLocation saves without waiting.
     */
    public void deleteTracking() {
        if (mDeviceAddress.equals(""))
            return;
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + dbhelper.TABLE_LOCATION_INFO + " where address = ?;", new Object[]{mDeviceAddress});
        db.execSQL("DELETE FROM " + dbhelper.TABLE_LAST_PIN + " where address = ?;", new Object[]{mDeviceAddress});
        db.close();

        last_update_location = null;
        last_update_time = 0;
    }

    /**
     * This reads mLocation, not current_location. It needs at least one fix, because mLocation
     * stays null until the listener first fires.
     */
    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    /**
     * Returns null if the database or the query is unavailable, and an empty list if there are no
     * rows. An empty mDeviceAddress returns every device's rows, oldest first.
     */
    public ArrayList<LocationRecord> getPins() {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        ArrayList<LocationRecord> pin =  new ArrayList<>();

        if (db == null)
            return null;
        Cursor c;
        try {
            if (mDeviceAddress.equals(""))
                c = db.rawQuery("SELECT * FROM " + dbhelper.TABLE_LOCATION_INFO + " order by time", null);
            else
                c = db.rawQuery("SELECT * FROM " + dbhelper.TABLE_LOCATION_INFO + " where address = ? order by time", new String[]{mDeviceAddress});
        } catch (SQLiteException e) {
            e.printStackTrace();
            c = null;
        }
        // This has the side effect of requesting a fresh fix for later reads.
        checkLocationManager();

        String ts;

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                LocationRecord r = new LocationRecord();
                // The display date is the full date in the default locale, followed by a 12-hour
                // time with an AM/PM marker and the full zone name in brackets. Both come from the
                // millisecond value in column 1.
                ts = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(Long.parseLong(c.getString(1))).toString();
                DateFormat format = new SimpleDateFormat(" a hh:mm:ss '['zzzz']'", Locale.getDefault());
                Calendar acqDate = Calendar.getInstance();
                acqDate.setTimeInMillis(c.getLong(1));
                ts = ts + format.format(acqDate.getTime());
                r.mLat = c.getDouble(2);
                r.mLon = c.getDouble(3);
                r.mDate = ts;
                // Only the stored integer 1 counts as a disconnect. Every other value reads as
                // false.
                if (c.getInt(4) == 1) {
                    r.mDisconnect = true;
                }
                else {
                    r.mDisconnect = false;
                }
                c.moveToNext();
                pin.add(r);
            }
        } else {
            return null;
        }
        db.close();
        c.close();
        return pin;
    }

    /**
     * Returns true only when the network provider is allowed. GPS alone returns false.
     */
    public boolean isAccuracyGood() {
        String provider = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.contains("network")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deleting before inserting keeps at most one last-pin row per address. The time written is
     * the current clock, not current_time.
     */
    void saveLastPin(String addressStr) {
        if (dbhelper.getReadableDatabase() == null)
            return;
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        db.execSQL("DELETE FROM " + dbhelper.TABLE_LAST_PIN + " where address = ?;", new Object[]{addressStr});

        db.execSQL(String.format(Locale.ENGLISH,
                "INSERT INTO " + dbhelper.TABLE_LAST_PIN +
                        " (address, time, latitude, longitude) Values (?, %d, %f, %f)",
                System.currentTimeMillis(),
                current_location.getLatitude(), current_location.getLongitude()),
                new Object[]{addressStr});

        db.close();
    }

    /**
     * Returns the oldest row for the current address, or for all addresses when none is set.
     * mDisconnect is left false. Returns null when there are no rows.
     */
    public LocationRecord getLastPin() {
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        if (db == null)
            return null;
        Cursor c;
        try {
            if (mDeviceAddress.equals(""))
                c = db.rawQuery("SELECT * FROM " + dbhelper.TABLE_LAST_PIN + " order by time", null);
            else
                c = db.rawQuery("SELECT * FROM " + dbhelper.TABLE_LAST_PIN + " where address = ? order by time", new String[]{mDeviceAddress});
        } catch (SQLiteException e) {
            e.printStackTrace();
            c = null;
        }
        checkLocationManager();

        String ts;

        if (c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                LocationRecord result = new LocationRecord();
                ts = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(Long.parseLong(c.getString(1))).toString();
                DateFormat format = new SimpleDateFormat(" a hh:mm:ss '['zzzz']'", Locale.getDefault());
                Calendar acqDate = Calendar.getInstance();
                acqDate.setTimeInMillis(c.getLong(1));
                ts = ts + format.format(acqDate.getTime());
                result.mLat = c.getDouble(2);
                result.mLon = c.getDouble(3);
                result.mDate = ts;
                c.moveToNext();
                db.close();
                c.close();
                return result;
            }
            c.close();
        }
        db.close();
        return null;
    }

    /**
     * Saves the newest held fix as the last pin for this address without changing mDeviceAddress.
     * Nothing is saved before the first fix.
     */
    public void setLastPin(String addressStr) {
        if (addressStr == null || addressStr.equals("")) {
            return;
        }

        checkLocationManager();

        if (getCoordinate() == false) {
            return;
        }

        saveLastPin(addressStr.replace(":", ""));
    }

    /**
     * This only changes which address later reads and deleteTracking use. It stores nothing.
     */
    public void updateAddress(String addressStr) {
        if (addressStr == null || addressStr.equals("")) {
            return;
        }

        mDeviceAddress = addressStr.replace(":", "");
    }
}
