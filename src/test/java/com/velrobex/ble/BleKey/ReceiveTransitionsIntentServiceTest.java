/*
 * Checks the app's ReceiveTransitionsIntentService against the geofencing client in stubs, which
 * acts as the host. setUp puts the device at 25.0, 121.0 with fine location granted and records
 * the app's local geofence broadcasts. Each test adds a 200 m fence and runs the started service,
 * then moves the device or sends an error event. It then checks the newest broadcast of each
 * action and GeofenceUtils.isExit. GeofenceUtils' disconnect state is reset in setUp because the
 * exit test switches it on.
 */
package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.host.AndroidHost;
import testsupport.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Safe-zone fences from SimpleGeofence, through the host's initial trigger, to the app's local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTransitionsIntentServiceTest {
    private Application app;
    private Recorder broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.prepareDevice();
        // Without this permission addGeofences returns a failed task and keeps no fence, so no
        // transition would ever reach the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix must come before a fence is added, because the initial trigger is chosen from
        // the last known location.
        AndroidHost.fix(25.0, 121.0);
        GeofenceUtils.setDisconnect(false);
        broadcasts = new Recorder();
        IntentFilter filter = new IntentFilter(GeofenceUtils.ACTION_GEOFENCE_TRANSITION);
        filter.addAction(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM);
        filter.addAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);
        // An intent that carries a category matches only a filter that lists it, so the popup
        // alarm's category has to be listed here.
        filter.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
        // Registered with LocalBroadcastManager rather than through Recorder.listen, because local
        // broadcasts reach only receivers registered with that manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(broadcasts, filter);
    }

    private void addSafeZoneAt(double latitude) throws Exception {
        SimpleGeofence zone = new SimpleGeofence("Home", latitude, 121.0, 200f, Geofence.NEVER_EXPIRE,
                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        // When the client sends this PendingIntent, Robolectric records it as a started service,
        // which runStartedServices then hands to the IntentService.
        PendingIntent target = PendingIntent.getService(app, 0, new Intent(app, ReceiveTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Asking for both enter and exit as the initial trigger makes the fence report at once,
        // whichever side of it the device is on.
        LocationServices.getGeofencingClient(app).addGeofences(new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofences(Collections.singletonList(zone.toGeofence())).build(), target);
        // This first idles the main looper, so the send that the client posted runs before the
        // started service is looked up.
        AndroidHost.runStartedServices();
    }

    @Test
    public void beingInsideTheZoneIsAnEnter() throws Exception {
        // 0.0015 degrees of latitude is about 167 m (at about 111 km a degree), which lies inside
        // the 200 m radius, so the initial trigger is an enter.
        addSafeZoneAt(25.0 + 0.0015);

        Intent transition = broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_TRANSITION);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, transition.getIntExtra(GeofenceUtils.EXTRA_GEOFENCE_TRANSITION_TYPE, 0));
        assertFalse(GeofenceUtils.isExit);
        // An enter never raises the popup alarm.
        assertNull(broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM));
    }

    @Test
    public void leavingTheZoneIsAnExitAndRingsTheHomeModeAlarmOnlyWhileDisconnected() throws Exception {
        addSafeZoneAt(25.0);
        // 0.0025 degrees is about 278 m, past the 200 m radius, so this fix crosses the fence that
        // began with the device inside it.
        KeyPanelTest.moveTo(25.0 + 0.0025);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_TRANSITION)
                .getIntExtra(GeofenceUtils.EXTRA_GEOFENCE_TRANSITION_TYPE, 0));
        assertTrue(GeofenceUtils.isExit);
        // While connected, an exit broadcasts the transition but no popup alarm.
        assertNull(broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM));

        GeofenceUtils.setDisconnect(true);
        // Moving back inside gives an enter, which clears isExit, so the next move is a fresh
        // exit.
        KeyPanelTest.moveTo(25.0);
        assertFalse(GeofenceUtils.isExit);
        KeyPanelTest.moveTo(25.0 + 0.0025);
        assertEquals(GeofenceUtils.CATEGORY_LOCATION_SERVICES,
                broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM).getCategories().iterator().next());
    }

    @Test
    public void anErrorEventIsReportedWithItsMessage() {
        // This intent carries only an error code and no transition.
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, ConnectionResult.NETWORK_ERROR);
        // Built directly, since no fence or PendingIntent is needed to deliver an error.
        Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, event).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so the broadcast reaches the recorder
        // only after this idle.
        AndroidHost.idle();

        assertEquals(LocationServiceErrorMessages.getErrorString(app, ConnectionResult.NETWORK_ERROR),
                broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_ERROR).getStringExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS));
        // An error event produces no transition broadcast as well.
        assertNull(broadcasts.last(GeofenceUtils.ACTION_GEOFENCE_TRANSITION));
    }
}
