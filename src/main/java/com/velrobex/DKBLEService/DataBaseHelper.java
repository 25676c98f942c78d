/*
 * Defines the SQLite schema for tracked location points and a per-device last pin. The constructor
 * names the database and its version, onCreate builds two tables, and onUpgrade drops both tables
 * and recreates them empty.
 */
package com.velrobex.DKBLEService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run on existing installs, which deletes every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DB_NAME = "KeyGuardProLocationInfo";
	public static final String TABLE_LOCATION_INFO = "KeyGuardProLocationInfo";
	public static final String TABLE_LAST_PIN = "KeyGuardProLocationLastPin";

	public DataBaseHelper(Context context){
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("LOCATION", "DB onCreate");
		// The columns have no types or keys. mDisconnect holds the flag that MapLocationManager
		// writes, where 1 marks a disconnect point.
		db.execSQL("CREATE TABLE " + TABLE_LOCATION_INFO + " (address, time, latitude, longitude, mDisconnect)");
		db.execSQL("CREATE TABLE " + TABLE_LAST_PIN + " (address, time, latitude, longitude)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int i1) {
		Log.d("LOCATION", "DB onUpgrade");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_PIN);
		onCreate(db);
	}

}
