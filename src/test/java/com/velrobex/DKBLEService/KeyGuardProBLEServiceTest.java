/*
 * Robolectric tests that run one KeyGuardProBLEService, from creation and initialize(), against a
 * KeyFob on ADDRESS. They check what the app would see: broadcasts, profile fields, notifications,
 * location pins and safe-zone state. Most tests call pair(), which scans and runs the host until
 * the key is connected. They then act on the fob (range, button, alerts, firmware) and run the
 * host again before asserting. The Recorder is opened on the service's own intent filter before
 * the service exists. Static fields on the service, KeyFob and DKBLEService are cleared around
 * each test, so nothing carries into the next one.
 */
package com.velrobex.DKBLEService;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.AndroidHost;
import stubs.keyfob.KeyFob;
import testsupport.PostedNotifications;
import testsupport.Recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Key 1's service as the app joins it (started, bound, initialize()), driving the key fob stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyGuardProBLEServiceTest {
    /**
     * Every KeyFob here is built with this address, because pair() and the connection checks look
     * the key up by it.
     */
    private static final String ADDRESS = "00:11:22:33:44:01";
    private KeyGuardProBLEService service;
    /**
     * Collects, in order, every broadcast matching the service's GATT update filter; the tests
     * read the newest of one action with last().
     */
    private Recorder broadcasts;

    @Before
    public void setUp() {
        AndroidHost.prepareDevice();
        // Granted before the service is built, so any location work it starts finds fine location
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // mlm is static, so without this the previous test's location manager and its pins would
        // carry over.
        KeyGuardProBLEService.mlm = null;
        // Listening starts before the service is created, so broadcasts sent during create() and
        // initialize() are recorded too.
        broadcasts = Recorder.listen(KeyGuardProBLEService.makeGattUpdateIntentFilter());
        service = Robolectric.buildService(KeyGuardProBLEService.class).create().get();
        service.initialize();
    }

    @After
    public void tearDown() {
        // Stopping the scan before onDestroy keeps a scan from one test running into the next.
        service.stopScanForPeripheral();
        service.onDestroy();
        // KeyFob keeps static state and mAddressForUpdatedDevice is static too; both are cleared
        // so the next test starts from scratch.
        KeyFob.reset();
        DKBLEService.mAddressForUpdatedDevice = null;
    }

    private KeyFob pair(KeyFob fob) {
        // The fob argument is already built when this runs, since Java evaluates it first, so it
        // can be found as soon as scanning begins. The 2000 ms must cover discovery and the whole
        // connection procedure.
        service.scanForPeripheral();
        AndroidHost.run(2000);
        assertTrue(service.isConnected(ADDRESS));
        return fob;
    }

    @Test
    public void plainAdvertisementLeadsThroughTheConnectionProcedure() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));

        Intent ready = broadcasts.last(DKBLEService.DkBleConnectedAndReady);
        assertEquals(ADDRESS, ((android.bluetooth.BluetoothDevice) ready.getParcelableExtra(DKBLEService.EXTRA_DEVICE)).getAddress());
        KeyGuardProProfile profile = service.getKeyGuardProProfile(ADDRESS);
        assertEquals(fob.registeredId, profile.mGivenRegisterID);
        // Equality alone would pass if neither side had an id, so the id is also checked to be
        // nonzero.
        assertTrue(fob.registeredId != 0);
        // A fresh service instance reads the same id, so the registration outlives the instance
        // that made it.
        assertEquals(fob.registeredId, Robolectric.buildService(KeyGuardProBLEService.class).create().get()
                .getKeyGuardProProfile(ADDRESS).mGivenRegisterID);
        // With the app in the foreground, the service sets the foreground connection interval on
        // the key.
        assertEquals(DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND, fob.connectionInterval);
        assertEquals("Car", profile.mDeviceName);
        assertEquals(90, profile.mBatteryLevel);
        assertEquals(1, profile.mMajorVersion);
        assertEquals(3, profile.mMinorVersion);
        // The name and the battery level are also broadcast, each in EXTRA_DATA.
        assertEquals("Car", broadcasts.last(DKBLEService.DkBleDeviceName).getStringExtra(DKBLEService.EXTRA_DATA));
        assertEquals(90, broadcasts.last(KeyGuardProBLEService.DkBleBatteryLevel).getIntExtra(DKBLEService.EXTRA_DATA, 0));
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 3, 0x2C, 1, (byte) 0xBC, 2}, fob.mode);
        // Once the key is connected, scanning has stopped.
        assertFalse(service.isScanning());
    }

    @Test
    public void encryptedPagedAdvertisementOfAKeyRegisteredElsewhereIsReportedAsUsed() {
        KeyFob fob = new KeyFob(ADDRESS, "Bag", CryptoHelper.AES_KEY);
        // Paged advertising with the AES key puts the service on the encrypted advertisement path.
        fob.paged = true;
        pair(fob);
        // The key drops out for 1000 ms, then returns advertising a registration id that is not
        // this phone's.
        fob.goOutOfRange();
        AndroidHost.run(1000);
        fob.registeredId = (byte) (fob.registeredId == 1 ? 2 : 1); // another phone's id; 0 would be none
        fob.comeBack();
        AndroidHost.run(2000);

        // The service names the key as used and does not connect to it.
        assertEquals("Bag", broadcasts.last(KeyGuardProBLEService.DkBleUsed).getStringExtra(DKBLEService.EXTRA_DATA));
        assertFalse(service.isConnected(ADDRESS));
    }

    @Test
    public void aTwoPageAdvertisementIsAssembledFromPagesSeenInTurn() {
        KeyFob fob = new KeyFob(ADDRESS, "Bag", CryptoHelper.AES_KEY);
        fob.paged = true;
        // With two pages, the page the key shows first is not enough for a connection on its own.
        fob.pages = 2;
        service.scanForPeripheral();
        AndroidHost.run(2000);
        assertFalse(service.isConnected(ADDRESS));
        // Switching the advertised page to 1 lets the service see both pages; 12000 ms gives it
        // room to put them together and connect.
        fob.page = 1;
        AndroidHost.run(12000);
        assertTrue(service.isConnected(ADDRESS));
    }

    @Test
    public void advertisementHelpersKeepToTheirRecordsAndBlocks() throws Exception {
        // A short record that none of the three advertisement checks accepts.
        byte[] record = {2, 0x01, 0x06, (byte) 0x80, 0x02, 0x00, 0x18};
        assertFalse(Util.isKeyFob(record));
        assertFalse(Util.is15Version(record));
        assertFalse(Util.isOLDVersionFWUpgrade(record));
        // toLittleEndian reverses byte order: {1,2,3,4} becomes {4,3,2,1}.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Util.toLittleEndian(new byte[]{1, 2, 3, 4}));
        // A 16-byte block with one nonzero byte must come back unchanged from encrypt then
        // decrypt.
        byte[] block = new byte[16];
        block[0] = 8;
        assertArrayEquals(block, CryptoHelper.decrypt(CryptoHelper.encrypt(block)));
    }

    @Test
    public void findMeRenameAndProximityModeReachTheKey() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));

        assertTrue(service.alertfindme(ADDRESS));
        service.changeDeviceName(ADDRESS, "Wallet");
        service.setProximityMode(ADDRESS, 4);
        service.writeProximityMode(ADDRESS);
        // Lets the queued find-me, rename and mode writes reach the fob before its state is
        // checked.
        AndroidHost.idle();

        assertArrayEquals(new byte[]{10, 0, -56, 0, 100, 0}, fob.findMeWrites.get(0));
        assertEquals("Wallet", fob.name);
        // The service's own record of the name follows the rename.
        assertEquals("Wallet", service.getBleDeviceName(ADDRESS));
        assertArrayEquals(new byte[]{2, -65, (byte) 0xF4, 1, 4, 8, 0x2C, 1, (byte) 0xBC, 2}, fob.mode);
        // Going from mode 4 to mode 2 changes only the second byte of the mode block the fob
        // receives.
        service.setProximityMode(ADDRESS, 2);
        service.writeProximityMode(ADDRESS);
        AndroidHost.idle();
        assertArrayEquals(new byte[]{2, -79, (byte) 0xF4, 1, 4, 8, 0x2C, 1, (byte) 0xBC, 2}, fob.mode);
    }

    @Test
    public void silenceHoldsOnlyInModeOne() {
        pair(new KeyFob(ADDRESS, "Car", null));

        // Silence holds in mode 1. Switching to mode 2 clears it, and a second enable in mode 2
        // does not take.
        service.enableSilenceMode(ADDRESS);
        assertTrue(service.isSilenceMode(ADDRESS));
        service.setProximityMode(ADDRESS, 2);
        assertFalse(service.isSilenceMode(ADDRESS));
        service.enableSilenceMode(ADDRESS);
        assertFalse(service.isSilenceMode(ADDRESS));
    }

    @Test
    public void manualDisconnectWritesTheRequestAndForgetsTheKey() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));

        // A manual disconnect writes the no-advertise request to the key, drops its profile and
        // marks it manual. Unlike an unexpected loss, no reconnect scan follows.
        service.disconnectManually(ADDRESS);
        AndroidHost.run(2000);

        assertEquals(DKBLEAttributes.SYS_UTIL_PARAM_DISCONNECT_NO_ADVERTISE, fob.disconnectRequest);
        assertNull(service.getKeyGuardProProfile(ADDRESS));
        assertTrue(service.isManualDisconnect(ADDRESS));
        assertFalse(service.isConnected(ADDRESS));
        assertFalse(service.isScanning());
        assertTrue(broadcasts.actions().contains(DKBLEService.DkBleDisconnected));
    }

    @Test
    public void unexpectedDisconnectRecordsALocationOnlyWhileTrackingAndReconnects() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));
        // A fix is in place and the location manager is pointed at this key before the key is
        // lost.
        AndroidHost.fix(25.0330, 121.5654);
        KeyGuardProBLEService.mlm.updateAddress(ADDRESS);

        // With tracking off, losing the key restarts scanning but records no pin.
        fob.goOutOfRange();
        AndroidHost.run(1000);
        assertTrue(service.isScanning());
        assertEquals(0, KeyGuardProBLEService.mlm.getPins().size());

        // Coming back within 2000 ms reconnects the key.
        fob.comeBack();
        AndroidHost.run(2000);
        assertTrue(service.isConnected(ADDRESS));
        // As the location page does: it opens on a fix and then turns tracking on.
        assertTrue(KeyGuardProBLEService.mlm.getCoordinate());
        // With a fix taken and tracking on, the next loss adds exactly one pin, flagged as a
        // disconnect, at the fix's latitude.
        service.setLocationTrigger(ADDRESS, true);
        fob.goOutOfRange();
        AndroidHost.run(1000);

        List<LocationRecord> pins = KeyGuardProBLEService.mlm.getPins();
        assertEquals(1, pins.size());
        assertTrue(pins.get(0).isDisconnect());
        assertEquals(25.0330, pins.get(0).getLat(), 1e-6);
    }

    @Test
    public void keyButtonIsBroadcastWithItsValue() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));

        // Pressing sends DkBleKeyPressed and DkBleFindmeAlarm, both carrying 2, and releasing
        // sends DkBleKeyPressed with 0. The -1 default would show a missing extra.
        fob.press();
        AndroidHost.idle();
        assertEquals(2, broadcasts.last(KeyGuardProBLEService.DkBleKeyPressed).getIntExtra(DKBLEService.EXTRA_DATA, -1));
        assertEquals(2, broadcasts.last(KeyGuardProBLEService.DkBleFindmeAlarm).getIntExtra(DKBLEService.EXTRA_DATA, -1));
        fob.release();
        AndroidHost.idle();
        assertEquals(0, broadcasts.last(KeyGuardProBLEService.DkBleKeyPressed).getIntExtra(DKBLEService.EXTRA_DATA, -1));
    }

    /** The alert texts and sounds as the main screen registers them, then the app leaves the screen. */
    private void goToTheBackground() {
        // The key's name is filled into "%s far", so the proximity alert later reads "Car far".
        service.registerAlertData(KeyGuardProBLEService.class, 1, android.R.drawable.ic_dialog_info, "App", "home",
                "%s far", "found me", "terminated", 2, 3, "%s lost", "on", "off", "pin ok", "pin not ok");
        AndroidHost.setForeground(false);
    }

    @Test
    public void inTheBackgroundASinglePressNotifiesAndADoublePressMarksThePin() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));
        goToTheBackground();
        AndroidHost.fix(25.0, 121.0);
        // Tracking is on with a fix, so a double press has a location to pin.
        service.setLocationTrigger(ADDRESS, true);

        fob.press();
        // After one press, 1500 ms pass with no second press before the found-me text is checked.
        AndroidHost.run(1500);
        assertEquals("found me", lastNotificationText());

        // Two presses with no wait between them mark a pin and post the pin-ok text.
        fob.press();
        AndroidHost.idle();
        fob.press();
        AndroidHost.idle();
        assertEquals("pin ok", lastNotificationText());
        // The last pin is kept per key, so the manager is pointed at this key before reading it.
        KeyGuardProBLEService.mlm.updateAddress(ADDRESS);
        assertNotNull(KeyGuardProBLEService.mlm.getLastPin());
    }

    @Test
    @Config(shadows = PostedNotifications.class)
    public void inTheBackgroundNearSafeZoneAndTerminationAlarmsNotify() {
        KeyFob fob = pair(new KeyFob(ADDRESS, "Car", null));
        goToTheBackground();

        // The foreground notification carries the registered title.
        service.setUpAsForeground();
        assertEquals("App", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Proximity alert 1 posts the far text with the key's name; alert 2 posts the safe-zone
        // text.
        fob.proximityAlert(1);
        AndroidHost.idle();
        assertEquals("Car far", lastNotificationText());
        fob.proximityAlert(2);
        AndroidHost.idle();
        assertEquals("home", lastNotificationText());
        service.onTaskRemoved(new Intent());
        assertEquals("terminated", lastNotificationText());
        // Emptied so the check below sees only what onDestroy posts, which is the termination text
        // again.
        PostedNotifications.ALL.clear();
        service.onDestroy();
        Notification last = PostedNotifications.ALL.get(PostedNotifications.ALL.size() - 1);
        assertEquals("terminated", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    }

    private String lastNotificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Reads the newest of all posted notifications; with none posted, get throws and the test
        // fails.
        return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void firmwareUpdateAnswersEachBlockFromTheImageUntilDone() throws Exception {
        KeyFob fob = new KeyFob(ADDRESS, "Car", null);
        // A firmware minor of 2 is below the 3 seen after pairing elsewhere, so the service
        // recommends an update once connected.
        fob.fwMinor = 2;
        pair(fob);
        assertNotNull(broadcasts.last(DKBLEService.DkBleUpdateRecommended));

        // Asking for the update yields DkBleFwUpdateWithoutAsk, and its device extra is passed
        // straight to connectPeripheralAndUpdate.
        service.connectPeripheralAndRequestUpdate(fob.device);
        AndroidHost.run(4000);
        Intent withoutAsk = broadcasts.last(DKBLEService.DkBleFwUpdateWithoutAsk);
        assertNotNull(withoutAsk);
        service.connectPeripheralAndUpdate(withoutAsk.getParcelableExtra(DKBLEService.EXTRA_DEVICE));
        AndroidHost.run(4000);

        // Gathers progress values in broadcast order. For the 256-byte image there are 16 of them,
        // running from 1/16 up to 1.
        List<Float> progress = new ArrayList<>();
        for (Intent intent : broadcasts.intents) {
            if (DKBLEService.DkBleFwUpdateProgress.equals(intent.getAction())) {
                progress.add(intent.getFloatExtra(DKBLEService.EXTRA_DATA, 0));
            }
        }
        assertEquals(16, progress.size());
        assertEquals(1f / 16, progress.get(0), 1e-6);
        assertEquals(1f, progress.get(15), 1e-6);
        assertTrue(broadcasts.actions().contains(DKBLEService.DkBleFwUpdateDone));
        // The fob's received bytes must equal the 256-byte asset exactly, and one read must fill
        // the whole buffer.
        byte[] image = new byte[256];
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("keyguard2gen.bin")) {
            assertEquals(256, in.read(image));
        }
        assertArrayEquals(image, fob.image.toByteArray());
        // Afterwards the update flag is clear, the fob reports minor 3, and the key is connected
        // again.
        assertFalse(service.isFWUpdate());
        assertEquals(3, fob.fwMinor);
        assertTrue(service.isConnected(ADDRESS));
    }

    @Test
    public void safeZoneIsLeftAt200Metres() {
        // The fixes below keep the zone's longitude, so only latitude moves the device.
        service.addSafeZone("Home", ADDRESS, 25.0, 121.0);
        // 0.0018 degrees of latitude is about 200 m.
        AndroidHost.fix(25.0 + 0.0018 * 0.9, 121.0);
        // At 0.9 × 0.0018°, about 180 m, the device is still inside.
        assertFalse(service.isExitSafeZone());
        AndroidHost.fix(25.0 + 0.0018 * 1.1, 121.0);
        // At 1.1 × 0.0018°, about 220 m, it is outside.
        assertTrue(service.isExitSafeZone());
        // Deleting the zone clears the exit state and removes its name from the list.
        service.deleteSafeZone();
        assertFalse(service.isExitSafeZone());
        assertFalse(Arrays.asList(service.getSafeZoneName()).contains("Home"));
    }
}
