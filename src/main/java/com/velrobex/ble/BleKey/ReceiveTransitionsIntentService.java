/*
 * Handles each geofencing intent in turn on the IntentService worker thread. A null event is
 * dropped. An error is logged and broadcast locally with its readable message. An enter or exit is
 * stored in GeofenceUtils.isExit and broadcast with its transition type, and any other transition
 * is only logged.
 */
package com.velrobex.ble.BleKey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Target of the geofence PendingIntent. Turns each geofencing event into the app's local
 * broadcasts: an error, or a transition (and the home-mode popup alarm on an exit while the key is
 * disconnected).
 */
public class ReceiveTransitionsIntentService extends IntentService {

	public ReceiveTransitionsIntentService() {
		super("ReceiveTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event == null) {
			return;
		}
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		if (event.hasError()) {
			String errorMessage = LocationServiceErrorMessages.getErrorString(this, event.getErrorCode());
			Log.e(GeofenceUtils.APPTAG, errorMessage);
			broadcastManager.sendBroadcast(new Intent(GeofenceUtils.ACTION_GEOFENCE_ERROR)
					.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES)
					.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, errorMessage));
			return;
		}
		int transition = event.getGeofenceTransition();
		// Only enter and exit pass; a dwell or any other value stops here with no broadcast.
		if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
			Log.e(GeofenceUtils.APPTAG, "invalid geofence transition " + transition);
			return;
		}
		// Set before the broadcasts, so a receiver that reads this shared static sees the current
		// transition.
		GeofenceUtils.isExit = transition == Geofence.GEOFENCE_TRANSITION_EXIT;
		broadcastManager.sendBroadcast(new Intent(GeofenceUtils.ACTION_GEOFENCE_TRANSITION)
				.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES)
				.putExtra(GeofenceUtils.EXTRA_GEOFENCE_TRANSITION_TYPE, transition));
		// The popup alarm needs both an exit and isDisconnect() returning true; an entry never
		// raises it.
		if (GeofenceUtils.isExit && GeofenceUtils.isDisconnect()) {
			broadcastManager.sendBroadcast(new Intent(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM)
					.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES));
		}
	}
}
