// Stand-in for Google Play services (not on this machine): keeps the app's fences as the host
// would and, for the initial trigger, sends the app's PendingIntent with an enter or an exit
// according to where the device's last known location lies.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** The host's fences, by request id. */
    static final Map<String, Geofence.Circle> FENCES = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Task.forException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        }
        for (Geofence geofence : request.geofences) {
            FENCES.put(geofence.getRequestId(), (Geofence.Circle) geofence);
        }
        Location here = lastKnownLocation();
        if (here != null) {
            for (Geofence geofence : request.geofences) {
                triggerInitially((Geofence.Circle) geofence, here, request.initialTrigger, pendingIntent);
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        FENCES.keySet().removeAll(requestIds);
        return Task.forResult(null);
    }

    private void triggerInitially(Geofence.Circle fence, Location here, int initialTrigger,
                                  PendingIntent pendingIntent) {
        float[] distance = new float[1];
        Location.distanceBetween(fence.latitude, fence.longitude, here.getLatitude(), here.getLongitude(), distance);
        boolean inside = distance[0] <= fence.radius;
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        int trigger = inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
        if ((initialTrigger & trigger) == 0 || (fence.transitionTypes & transition) == 0) {
            return;
        }
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                pendingIntent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                FENCES.remove(fence.requestId);
            }
        });
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
