/*
 * Covers each key's location page and camera page, opened from the panel's own buttons. The
 * location tests capture the page's GoogleMap through the map fragment's callback. They then read
 * the markers' icons and positions and the camera target as fixes, fob presses, range changes, the
 * tracking switch and the cleaner change the track. The camera tests cover the permission request,
 * the camera activity for each key, a picture on a short press and a camera switch on a hold. Some
 * steps pause and resume a page to check what fob presses do around that.
 */
package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.host.AndroidHost;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location page and the camera page, opened from each key's panel. */
public class LocationAndCameraPageTest extends KeyPanelTest {
    private GoogleMap map;

    public LocationAndCameraPageTest(int key) {
        super(key);
    }

    private Activity openLocationPage() throws Exception {
        click("ivLocation");
        Activity page = AndroidHost.startNextActivity(activity);
        MapFragment fragment = (MapFragment) page.getFragmentManager().findFragmentById(R.id.map);
        // The map arrives through the callback, and idling lets the callback run so map is set
        // before the page is returned.
        fragment.getMapAsync(googleMap -> map = googleMap);
        AndroidHost.idle();
        return page;
    }

    private List<Integer> icons() {
        List<Integer> icons = new ArrayList<>();
        for (MarkerOptions marker : map.getMarkers()) {
            // Icons are listed in marker order, so index 0 is the first marker added and the last
            // index is the newest.
            icons.add(marker.getIcon().getResourceId());
        }
        return icons;
    }

    private static void assertAt(double latitude, LatLng position) {
        assertEquals(latitude, position.latitude, 1e-6);
        assertEquals(121.0, position.longitude, 1e-6);
    }

    private void doublePress() {
        fob.press();
        AndroidHost.idle();
        fob.press();
        AndroidHost.idle();
    }

    @Test
    public void withoutAFixTheLocationButtonShowsItsDialog() {
        // The key is paired but no fix is set, so the button shows the location dialog and starts
        // no page.
        pair();
        click("ivLocation");
        assertEquals(activity.getString(R.string.cldenied_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theMapShowsTheTrackAndAimsAtTheLastPinElseTheNewestPointElseTheFix() throws Exception {
        pair();
        // The fix is set before the page opens, so with no track yet the camera aims at (25.0,
        // 121.0).
        AndroidHost.fix(25.0, 121.0);
        Activity page = openLocationPage();
        assertTrue(map.getMarkers().isEmpty());
        assertAt(25.0, map.getCameraTarget());

        ((Switch) page.findViewById(R.id.Switch)).setChecked(true);
        AndroidHost.idle();
        assertEquals(R.drawable.track_5, (int) icons().get(0));
        assertFalse(map.getMarkers().get(0).getTitle().isEmpty());
        assertAt(25.0, map.getCameraTarget());

        // The key is out of range for one second and then back for three, so it is connected again
        // before the presses below.
        fob.goOutOfRange();
        AndroidHost.run(1000);
        fob.comeBack();
        AndroidHost.run(3000);
        assertTrue(connected());
        AndroidHost.fix(25.01, 121.0);
        // The fix moves to 25.01 and the page is paused and resumed. After that a single press
        // must not place a track_6 pin.
        getInstrumentation().callActivityOnPause(page);
        getInstrumentation().callActivityOnResume(page);
        fob.press();
        AndroidHost.run(1500);
        assertFalse("one press after a pause marks nothing", icons().contains(R.drawable.track_6));
        // A double press marks the pin at 25.01. It is the last marker, and the camera moves onto
        // it.
        doublePress();
        assertEquals(page.getString(R.string.title_MarkLocation), ShadowToast.getTextOfLatestToast());
        assertTrue(icons().contains(R.drawable.track_4));
        MarkerOptions lastPin = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(R.drawable.track_6, lastPin.getIcon().getResourceId());
        assertAt(25.01, lastPin.getPosition());
        assertAt(25.01, map.getCameraTarget());
    }

    @Test
    public void theSwitchTurnsTrackingOnAndOffTheCleanerEmptiesTheTrackAndTheMenuShowsTheNotices() throws Exception {
        pair();
        AndroidHost.fix(25.0, 121.0);
        Activity page = openLocationPage();
        Switch tracking = page.findViewById(R.id.Switch);

        tracking.setChecked(true);
        AndroidHost.idle();
        // Switching on sets the service's location trigger for the fob's address and adds one
        // point. Switching off clears the trigger.
        assertTrue((Boolean) service("isLocationTriggered", fob.getAddress()));
        assertEquals(1, map.getMarkers().size());
        tracking.setChecked(false);
        assertFalse((Boolean) service("isLocationTriggered", fob.getAddress()));

        // The cleaner empties the map, and turning tracking back on starts a new track of one
        // point.
        page.findViewById(R.id.ivCleaner).performClick();
        assertTrue(map.getMarkers().isEmpty());
        tracking.setChecked(true);
        AndroidHost.idle();
        assertEquals("a cleared track starts again", 1, map.getMarkers().size());

        // The legal notices menu item opens a dialog titled with the same string.
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_legalnotices));
        assertEquals(page.getString(R.string.menu_legalnotices),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theSwitchAndTheCleanerWaitForTheServiceAndTheMap() throws Exception {
        pair();
        AndroidHost.fix(25.0, 121.0);
        click("ivLocation");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only create() runs, so the page is neither started nor resumed when the switch and
        // cleaner are used.
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).create().get();
        ((Switch) page.findViewById(R.id.Switch)).setChecked(true);
        page.findViewById(R.id.ivCleaner).performClick();
        AndroidHost.idle();
        // After idling, the switch reads off, so a switch flipped that early does not stay on.
        assertFalse(((Switch) page.findViewById(R.id.Switch)).isChecked());
    }

    @Test
    public void theCameraPageNeedsTheKeyAndOpensWhenBothPermissionsAreGranted() throws Exception {
        // Before pairing, the camera button starts nothing.
        click("ivCamera");
        assertNull(shadowOf(activity).getNextStartedActivity());

        pair();
        click("ivCamera");
        // After pairing, the camera permission is asked for, and Robolectric records the request
        // as a started permission activity.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code depends on the key: 112 for key 1 and 113 for key 2.
        assertEquals(111 + key, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // permission is reported granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertEquals(key == 1 ? CameraActivity.class.getName() : CameraActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortPressTakesAPictureAndAHoldOverTwoSecondsSwitchesCamera() throws Exception {
        pair();
        // With both permissions granted up front, the button opens the camera page directly, and
        // camera 0 is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("ivCamera");
        Activity page = AndroidHost.startNextActivity(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // A press and release while the page is paused must take no picture. The single file
        // counted below checks this.
        getInstrumentation().callActivityOnPause(page);
        fob.press();
        AndroidHost.idle();
        fob.release();
        AndroidHost.idle();
        getInstrumentation().callActivityOnResume(page);

        fob.press();
        // A half-second press is short enough to take one picture.
        AndroidHost.run(500);
        fob.release();
        AndroidHost.idle();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Polls every 100 ms, at most 50 times (5 s), until a file appears in DCIM/Camera.
        for (int wait = 0; wait < 50 && (pictures.list() == null || pictures.list().length == 0); wait++) {
            Thread.sleep(100);
        }
        assertEquals(1, pictures.list().length);
        assertTrue(pictures.list()[0].endsWith(".jpg"));

        fob.press();
        AndroidHost.idle();
        // The page times the hold by the wall clock.
        Thread.sleep(2100);
        fob.release();
        AndroidHost.idle();
        // The long hold switches to camera 1 and adds no second picture.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, pictures.list().length);
    }
}
