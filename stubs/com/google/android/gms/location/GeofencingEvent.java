// Stand-in for Google Play services (not on this machine): reads the event that GeofencingClient,
// acting as the host, puts into the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int transition;
    private final int errorCode;

    private GeofencingEvent(int transition, int errorCode) {
        this.transition = transition;
        this.errorCode = errorCode;
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)) {
            return null;
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getIntExtra(EXTRA_ERROR_CODE, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
