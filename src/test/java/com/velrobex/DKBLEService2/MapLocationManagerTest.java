/*
 * Drives one MapLocationManager directly, with no activity, to check how it turns location updates
 * into a track for each key. Each test first moves the stubbed device with moveTo and then calls
 * updateLocation with a disconnect flag and a key address. The tests make the last point look
 * older by changing last_update_time instead of waiting. They read the track back through getPins,
 * which the last test shows follows the key selected with updateAddress.
 */
package com.velrobex.DKBLEService2;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Key 2's location track: a point every 30 minutes at 100 m or more, at most 24 per key, one last pin per key. */
@RunWith(RobolectricTestRunner.class)
public class MapLocationManagerTest {
    private static final String KEY = "00:11:22:33:44:02";
    private static final String OTHER_KEY = "00:11:22:33:44:09";
    /**
     * One unit past the tracking period. Subtracting it from last_update_time makes the last point
     * look older than the period, so the time rule passes.
     */
    private static final long HALF_AN_HOUR = MapLocationManager.TRACKING_PERIOD + 1;
    private MapLocationManager mlm;

    @Before
    public void setUp() {
        AndroidHost.prepareDevice();
        // Fine location is granted before the manager is built, so it is in place before any fix
        // is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mlm = new MapLocationManager(RuntimeEnvironment.getApplication());
    }

    /** Moves the device; the manager takes the fix the next time it asks for one. */
    private void moveTo(double latitude) {
        mlm.checkLocationManager();
        AndroidHost.fix(latitude, 121.0);
    }

    @Test
    public void aPointNeedsHalfAnHourAndAHundredMetresUnlessTheKeyDisconnected() {
        // A first argument of 1 reports a disconnect. With no fix yet it adds nothing, but the
        // same call after a fix adds a point at once.
        mlm.updateLocation(1, KEY);
        assertEquals("a disconnect before any fix", 0, mlm.getPins().size());
        moveTo(25.0);
        mlm.updateLocation(0, KEY);
        assertEquals(1, mlm.getPins().size());

        // 25.01 is about 1.1 km north (0.01° of latitude at roughly 111 km per degree), so only
        // the time rule can hold this point back.
        moveTo(25.01);
        mlm.updateLocation(0, KEY);
        assertEquals("within half an hour", 1, mlm.getPins().size());

        mlm.last_update_time -= HALF_AN_HOUR;
        // Time is now past the period, but 0.0005° north is only about 55 m from the kept point at
        // 25.0, which is under 100 m.
        moveTo(25.0 + 0.0005);
        mlm.updateLocation(0, KEY);
        assertEquals("about 55 m away", 1, mlm.getPins().size());

        // The timer is not aged again, so the test relies on the rejected 55 m fix leaving it
        // alone. 0.0010° is about 111 m and is kept.
        moveTo(25.0 + 0.0010);
        mlm.updateLocation(0, KEY);
        assertEquals("about 110 m away", 2, mlm.getPins().size());

        // A disconnect adds a point at once, ignoring both rules, and marks it as a disconnect.
        mlm.updateLocation(1, KEY);
        List<LocationRecord> pins = mlm.getPins();
        assertEquals(3, pins.size());
        assertTrue(pins.get(2).isDisconnect());
    }

    @Test
    public void aKeyKeepsAtMost24PointsDroppingItsOldest() throws InterruptedException {
        moveTo(24.0);
        // OTHER_KEY gets the oldest point of all. The 2 ms sleeps keep every point's wall-clock
        // time apart.
        mlm.updateLocation(0, OTHER_KEY);
        Thread.sleep(2);
        for (int i = 0; i < 30; i++) {
            // Zeroing the timer meets the time rule, and each 0.01° step (about 1.1 km) meets the
            // distance rule, so all 30 fixes qualify.
            mlm.last_update_time = 0;
            moveTo(25.0 + i * 0.01);
            mlm.updateLocation(0, KEY);
            Thread.sleep(2);
        }
        List<LocationRecord> pins = mlm.getPins();
        assertTrue(pins.size() <= MapLocationManager.MAXIMUM_TRACK_RECORD);
        // The newest point is the 30th fix, 25.0 + 29 × 0.01 = 25.29. With 24 kept, the oldest
        // left would be 25.06, so the check only asks that points up to 25.05 are gone.
        assertEquals(25.29, pins.get(pins.size() - 1).getLat(), 1e-6);
        assertTrue(pins.get(0).getLat() > 25.05);
        // Trimming KEY's track must not remove OTHER_KEY's point, even though that point is older
        // than every KEY point.
        mlm.updateAddress(OTHER_KEY);
        assertEquals("another key's older point stays", 1, mlm.getPins().size());
    }

    @Test
    public void lastPinAndDeletionBelongToOneKey() {
        moveTo(25.0);
        mlm.updateLocation(0, KEY);
        mlm.setLastPin(KEY);
        // The pin set for KEY, and KEY's points, are hidden while OTHER_KEY is selected.
        mlm.updateAddress(OTHER_KEY);
        assertNull(mlm.getLastPin());
        assertEquals(0, mlm.getPins().size());

        mlm.updateAddress(KEY);
        assertEquals(25.0, mlm.getLastPin().getLat(), 1e-6);
        // deleteTracking clears the selected key's last pin and its points together.
        mlm.deleteTracking();
        assertNull(mlm.getLastPin());
        assertEquals(0, mlm.getPins().size());
    }
}
