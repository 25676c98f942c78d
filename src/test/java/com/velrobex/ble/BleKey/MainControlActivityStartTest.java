/*
 * Starts the main activity on phones that lack something it needs, and checks how it ends. Unlike
 * the panel tests, setUp only resets statics, prepares the device and binds the services. It
 * grants no fine location and creates no fob. The three tests turn Bluetooth off, end the activity
 * before its services are bound, and remove the Bluetooth LE feature.
 */
package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the start does on a phone that is not ready for it. */
@RunWith(RobolectricTestRunner.class)
public class MainControlActivityStartTest {

    @Before
    public void setUp() throws Exception {
        KeyPanelTest.coldStart();
        AndroidHost.prepareDevice();
        AndroidHost.bindServices();
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndARefusalClosesTheApp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = AndroidHost.launch();

        // Fine location is requested first. The enable-Bluetooth request is then started for a
        // result, and cancelling it finishes the activity.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedBeforeItsServicesAreBoundItEndsWithoutThem() {
        // The activity is built directly and never idled, so its service field is still null. The
        // test passes if finishing and destroying it does not throw.
        ActivityController<MainControlActivity> start = Robolectric.buildActivity(MainControlActivity.class).create().start().resume();
        assertNull(ReflectionHelpers.getField(start.get(), "mKeyGuardProBLEService"));
        start.get().finish();
        start.destroy();
    }

    @Test
    public void withoutBluetoothLeItSaysSoAndCloses() throws Exception {
        // With BLE reported missing, launch shows the not-supported toast and the activity
        // finishes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity activity = AndroidHost.launch();

        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
