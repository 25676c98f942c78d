/*
 * Holds one zone's settings in immutable fields and turns them into a Play services Geofence on
 * demand.
 */
package com.velrobex.ble.BleKey;

import com.google.android.gms.location.Geofence;

/**
 * A circular safe zone: id, centre, radius in metres, expiry in ms and transition types.
 */
public class SimpleGeofence {
	private final String mId;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final long mExpirationDuration;
	private final int mTransitionType;

	public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
			long expiration, int transition) {
		this.mId = geofenceId;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mRadius = radius;
		this.mExpirationDuration = expiration;
		this.mTransitionType = transition;
	}

	/**
	 * Builds a new Geofence on each call. mId becomes the request id that later geofencing events
	 * report, and mTransitionType picks which transitions fire.
	 */
	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(mId)
				.setTransitionTypes(mTransitionType)
				.setCircularRegion(mLatitude, mLongitude, mRadius)
				.setExpirationDuration(mExpirationDuration)
				.build();
	}
}
