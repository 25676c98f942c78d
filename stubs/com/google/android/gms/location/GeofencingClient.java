// Stand-in for Google Play services (not on this machine): keeps the app's fences as the host
// would, sends the app's PendingIntent with an enter or an exit for the initial trigger according
// to where the device's last known location lies, and then watches the device's location fixes,
// sending an enter or an exit whenever a fix crosses a kept fence.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** The host's fences, by request id. */
    private static final Map<String, Fence> FENCES = new LinkedHashMap<>();
    /** The application whose fences are kept and whose device's fixes are watched; another one starts afresh. */
    private static Context host;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    /** A kept fence, the intent it sends, and whether the device was inside it at the last fix (null: not known). */
    private static final class Fence {
        final Geofence.Circle circle;
        final PendingIntent pendingIntent;
        Boolean inside;

        Fence(Geofence.Circle circle, PendingIntent pendingIntent) {
            this.circle = circle;
            this.pendingIntent = pendingIntent;
        }

        boolean contains(Location here) {
            float[] distance = new float[1];
            Location.distanceBetween(circle.latitude, circle.longitude, here.getLatitude(), here.getLongitude(), distance);
            return distance[0] <= circle.radius;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Task.forException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        }
        watchFixes();
        Location here = lastKnownLocation();
        for (Geofence geofence : request.geofences) {
            Fence fence = new Fence((Geofence.Circle) geofence, pendingIntent);
            FENCES.put(geofence.getRequestId(), fence);
            if (here != null) {
                fence.inside = fence.contains(here);
                int trigger = fence.inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                if ((request.initialTrigger & trigger) != 0) {
                    send(fence);
                }
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        FENCES.keySet().removeAll(requestIds);
        return Task.forResult(null);
    }

    private void watchFixes() {
        if (host == context.getApplicationContext()) {
            return;
        }
        host = context.getApplicationContext();
        FENCES.clear();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            lm.requestLocationUpdates(provider, 0, 0, GeofencingClient::moved, Looper.getMainLooper());
        }
    }

    private static void moved(Location here) {
        for (Fence fence : new ArrayList<>(FENCES.values())) {
            boolean inside = fence.contains(here);
            boolean crossed = fence.inside != null && fence.inside != inside;
            fence.inside = inside;
            if (crossed) {
                send(fence);
            }
        }
    }

    /** Sends the transition into or out of the fence, where the fence asks for it. */
    private static void send(Fence fence) {
        int transition = fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if ((fence.circle.transitionTypes & transition) == 0) {
            return;
        }
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                fence.pendingIntent.send(host, 0, event);
            } catch (PendingIntent.CanceledException e) {
                FENCES.remove(fence.circle.requestId);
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
