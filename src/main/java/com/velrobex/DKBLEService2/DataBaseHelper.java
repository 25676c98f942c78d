/*
 * Defines the SQLite database that stores location history. onCreate makes two tables, both keyed
 * only by an address column: a location-history table with a disconnect flag, and a last-pin
 * table. onUpgrade drops both tables and rebuilds them, so any version change erases all stored
 * rows.
 */
package com.velrobex.DKBLEService2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATION_INFO = "KeyGuardProLocationInfo";
    public static final String TABLE_LAST_PIN = "KeyGuardProLocationLastPin";
    public static final String DB_NAME = "KeyGuardProLocationInfo";

    public DataBaseHelper(Context context) {
        // Version 2 is compared with the version stored on the device. A difference triggers
        // onUpgrade, which wipes both tables.
        super(context, DB_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("LOCATION", "DB onCreate");
        // The columns have no declared types, so SQLite stores whatever values are bound. Readers
        // depend on this column order when they use SELECT * and read columns by index.
        db.execSQL("CREATE TABLE " + TABLE_LOCATION_INFO + " (address, time, latitude, longitude, mDisconnect)");
        db.execSQL("CREATE TABLE " + TABLE_LAST_PIN + " (address, time, latitude, longitude)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("LOCATION", "DB onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_PIN);
        onCreate(db);
    }
}
