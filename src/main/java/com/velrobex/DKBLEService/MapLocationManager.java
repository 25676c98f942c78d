/*
 * Samples the phone's position and stores it in SQLite, keyed by Bluetooth device address.
 * Listeners registered by checkLocationManager put the newest fix into mLocation. getCoordinate
 * copies that fix into current_location, which saveLocation and saveLastPin write. updateLocation
 * spaces out routine points by TRACKING_PERIOD and METERS_PER_UPDATE, but saves disconnect points
 * at once. getPins and getLastPin filter by the colon-stripped address, or read every device when
 * none is set.
 */
package com.velrobex.DKBLEService;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MapLocationManager {
	private static final String TAG = "MapLocationManager";
	private Context mContext;
	private static final String NETWORK = "network";
	/**
	 * Routine points closer than this to the last saved point are skipped.
	 */
	public static final float METERS_PER_UPDATE = 100; // minimum distance to
														// track
	public static final int MAXIMUM_TRACK_RECORD = 24;
	/**
	 * 60 * 1000 * 30 = 1,800,000 ms, which is 30 minutes between routine saves.
	 */
	public static final int TRACKING_PERIOD = 60 * 1000 * 30; // unit must be
																// ms
	private Location current_location;
	/**
	 * Holds the last saved point. It is set by saveLocation and cleared by deleteTracking, and
	 * together with last_update_time it drives the throttle in updateLocation.
	 */
	private Location last_update_location;
	public long last_update_time;
	private long current_time; // current time
	private String mLocationProvider;
	private LocationManager lm;
	/**
	 * Stores the address without colons. While empty, the readers return every device and
	 * deleteTracking does nothing.
	 */
	private String mDeviceAddress = "";
	DataBaseHelper dbhelper;

	/**
	 * checkLocationManager runs before lm and dbhelper are assigned, so it must not depend on
	 * either of them.
	 */
	MapLocationManager(Context context) {
		this.mContext = context;
		this.checkLocationManager();
		lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		dbhelper = new DataBaseHelper(this.mContext);
	}

	/**
	 * Only sets current_time; mContext, lm and dbhelper stay null.
	 */
	public MapLocationManager() {
		current_time = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Reads the allowed-providers setting and asks each listed provider for updates with no
	 * minimum time or distance. When network is listed and neither location permission is granted,
	 * it returns before making any request. Any exception, such as one from a null setting string,
	 * is printed and swallowed.
	 */
	public void checkLocationManager() {
		LocationManager locationManager;
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			String locationProviders = Settings.Secure.getString(
					mContext.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (locationProviders.contains(NETWORK)) {
				if (ActivityCompat.checkSelfPermission(this.mContext,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this.mContext,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				locationManager.requestLocationUpdates(NETWORK, 0, 0.f,
						locationListener);
			}
			if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0.f, locationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every callback only logs, except onLocationChanged, which keeps the fix in mLocation.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "Kimi_GPS onLocationChanged 4: ");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "Kimi_GPS onLocationChanged 3: ");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "Kimi_GPS onLocationChanged 2: ");
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Kimi_GPS onLocationChanged 1: ");
			mLocation = location;
			// one fix is enough; stop listening until the next request
			lm.removeUpdates(locationListener);
		}
	};

	/**
	 * Returns false and leaves current_location unchanged while no fix has arrived.
	 */
	public boolean getCoordinate() {

		if (mLocation == null)
			return false;
		else
			current_location = mLocation;

		return true; 
	}

	public void updateLocation(int Disconnect, String address) {
		if (address == null || address.equals(""))
			return;
		// Colons are stripped so stored keys match the ones that updateAddress and setLastPin
		// build the same way.
		mDeviceAddress = address.replace(":", "");
		current_time = Calendar.getInstance().getTimeInMillis();
		// Saves at once with whatever current_location already holds, or the newest fix when it holds
		// none; without any fix nothing is saved. No time or distance check applies.
		if (Disconnect == 1) { // disconnect from device
			if (current_location == null && !getCoordinate())
				return;
			saveLocation(Disconnect);
			return;
		}
		// Example: a last save at t=0 and a call at t=1,800,000 ms differ by exactly
		// TRACKING_PERIOD, so the call is still skipped; the gap must exceed it. last_update_time
		// starts at 0, so the first routine call passes.
		if ((current_time - last_update_time) <= TRACKING_PERIOD) {
			return;
		}

		// This re-registers the listeners, but the fix used below is whatever mLocation already
		// held. A newer fix arrives through the listener later.
		checkLocationManager();
		if (!getCoordinate())
			return;

		// Disconnect is not 1 here. A value of 0 needs at least 100 m of movement from the last
		// saved point, while other values skip the distance check.
		if ((Disconnect == 0)
				&& ((last_update_location != null) && current_location
						.distanceTo(last_update_location) < METERS_PER_UPDATE))
			return;

		saveLocation(Disconnect);
	}

	void saveLocation(int Disconnect) {

		// Inserts a point, then trims. Once this device has 24 or more rows, its rows holding its
		// earliest time are deleted.
		if (dbhelper.getReadableDatabase() == null)
			return;
		// The numbers are formatted into the SQL with Locale.ENGLISH so the decimal separator is a
		// dot. %f keeps six decimals, so 37.1234567 is stored as 37.123457. Only the address is
		// bound as a parameter.
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.execSQL(String
				.format(Locale.ENGLISH,
						"INSERT INTO "
								+ dbhelper.TABLE_LOCATION_INFO
								+ " (address, time, latitude, longitude, mDisconnect) Values (?, %d, %f, %f, %d)",
						current_time,
						current_location.getLatitude(),
						current_location.getLongitude(), Disconnect),
				new Object[] { mDeviceAddress });
		Cursor cursor = db.rawQuery(
				"SELECT * FROM " + dbhelper.TABLE_LOCATION_INFO
						+ " where address = ?", new String[] { mDeviceAddress });
		// The count includes the row just inserted. For example, 23 earlier rows plus this one
		// make 24, and removing the earliest-time row leaves 23 when times are distinct.
		if (cursor.getCount() >= MAXIMUM_TRACK_RECORD) {
			db.execSQL(String
					.format("DELETE FROM " + dbhelper.TABLE_LOCATION_INFO
							+ " where address = ? and time = " + "(SELECT min(time) FROM "
							+ dbhelper.TABLE_LOCATION_INFO + " where address = ?)"),
					new Object[] { mDeviceAddress, mDeviceAddress });
		}
		db.close();
		// The throttle state moves only after a save, so skipped calls never reset the time period
		// or the distance baseline.
		last_update_location = current_location;
		last_update_time = current_time;
		cursor.close();
	}

	/**
	 * Removes both the track and the last pin of the current device. It also resets the throttle,
	 * so the next routine update saves as soon as a fix exists.
	 */
	public void deleteTracking() {
		if (mDeviceAddress.equals(""))
			return;
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.execSQL("DELETE FROM " + dbhelper.TABLE_LOCATION_INFO
				+ " where address = ?;", new Object[] { mDeviceAddress });
		db.execSQL("DELETE FROM " + dbhelper.TABLE_LAST_PIN
				+ " where address = ?;", new Object[] { mDeviceAddress });
		db.close();
		last_update_location = null;
		last_update_time = 0;
	}

	/**
	 * Reads mLocation directly, so a fix must exist first; getCoordinate reports whether one does.
	 */
	public double getLatitude() {
		return mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation.getLongitude();
	}

	/**
	 * Returns stored points oldest first, for the current device or for all devices. It returns
	 * null when no database or query result is available.
	 */
	public ArrayList<LocationRecord> getPins() {
		LocationRecord location_record = null;
		ArrayList<LocationRecord> arrayOfLocation = new ArrayList<>();
		String date;
		Cursor cursor = null;
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		if (db == null)
			return null;

		try {
			if (mDeviceAddress.equals(""))
				cursor = db.rawQuery(
						"SELECT * FROM " + dbhelper.TABLE_LOCATION_INFO
								+ " order by time", null);
			else
				cursor = db.rawQuery("SELECT * FROM "
						+ dbhelper.TABLE_LOCATION_INFO
						+ " where address = ? order by time",
						new String[] { mDeviceAddress });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		// Reading also re-requests location updates as a side effect.
		checkLocationManager();
		if (cursor == null)
			return null;
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			location_record = new LocationRecord();
			// Column 1 holds epoch milliseconds. The text is the full localized date followed by
			// an AM/PM marker, 12-hour time and the long zone name in brackets.
			date = DateFormat
					.getDateInstance(DateFormat.FULL, Locale.getDefault())
					.format(Long.parseLong(cursor.getString(1))).toString();
			DateFormat fmt = new SimpleDateFormat(" a hh:mm:ss '['zzzz']'",
					Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cursor.getLong(1));
			date += fmt.format(calendar.getTime());
			location_record.mLat = cursor.getDouble(2);
			location_record.mLon = cursor.getDouble(3);
			location_record.mDate = date;

			// Only the value 1 in column 4 marks a disconnect point.
			if (cursor.getInt(4) == 1) {
				location_record.mDisconnect = true;
			} else
				location_record.mDisconnect = false;

			cursor.moveToNext();

			arrayOfLocation.add(location_record);
		}

		db.close();              
		cursor.close();
		return arrayOfLocation;
	}

	/**
	 * Returns true only when network is listed as an allowed provider; GPS alone gives false.
	 */
	public boolean isAccuracyGood() {

		String locationProviders = Settings.Secure.getString(
				mContext.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (locationProviders.contains(NETWORK)) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps one pin per address by deleting and then inserting. It uses current_location, which
	 * setLastPin fills through getCoordinate first.
	 */
	void saveLastPin(String DeviceAddress) {
		if (dbhelper.getReadableDatabase() == null)
			return;
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		db.execSQL(String.format("DELETE FROM " + dbhelper.TABLE_LAST_PIN
				+ " where address = ?;"), new Object[] { DeviceAddress });

		db.execSQL(String
				.format(Locale.ENGLISH,
						"INSERT INTO "
								+ dbhelper.TABLE_LAST_PIN
								+ " (address, time, latitude, longitude) Values (?, %d, %f, %f)",
						System.currentTimeMillis(),
						current_location.getLatitude(),
						current_location.getLongitude()),
				new Object[] { DeviceAddress });
		db.close();
	}

	/**
	 * Returns the earliest-timed pin that matches, or null when none does. The date is formatted
	 * as in getPins, and mDisconnect stays false.
	 */
	public LocationRecord getLastPin() {
		LocationRecord location_record = null;
		String date;
		Cursor cursor = null;

		SQLiteDatabase db = dbhelper.getReadableDatabase();
		if (db == null)
			return null;

		try {
			if (mDeviceAddress.equals(""))
				cursor = db.rawQuery(
						"SELECT * FROM " + dbhelper.TABLE_LAST_PIN
								+ " order by time", null);
			else
				cursor = db.rawQuery("SELECT * FROM "
						+ dbhelper.TABLE_LAST_PIN
						+ " where address = ? order by time",
						new String[] { mDeviceAddress });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		checkLocationManager();
		if (cursor == null)
			return null;
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			db.close();
			cursor.close();
			return null;
		}

		location_record = new LocationRecord();
		date = DateFormat
				.getDateInstance(DateFormat.FULL, Locale.getDefault())
				.format(Long.parseLong(cursor.getString(1))).toString();
		DateFormat fmt = new SimpleDateFormat(" a hh:mm:ss '['zzzz']'",
				Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(cursor.getLong(1));
		date += fmt.format(calendar.getTime());
		location_record.mLat = cursor.getDouble(2);
		location_record.mLon = cursor.getDouble(3);
		location_record.mDate = date;

		cursor.moveToNext();

		db.close();
		cursor.close();
		return location_record;
	}

	/**
	 * Saves under the given address and leaves mDeviceAddress unchanged.
	 */
	public void setLastPin(String address) {
		if (address == null || address.equals(""))
			return;

		checkLocationManager();
		if (!getCoordinate())
			return;

		saveLastPin(address.replace(":", ""));
	}

	/**
	 * Selects the device used by getPins, getLastPin and deleteTracking, without saving anything.
	 */
	public void updateAddress(String address) {
		if (address == null || address.equals(""))
			return;
		mDeviceAddress = address.replace(":", "");
	}
	
	/**
	 * Holds the newest fix from the listener and stays null until the first callback.
	 */
	Location mLocation;
}
