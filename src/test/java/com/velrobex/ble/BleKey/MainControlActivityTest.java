/*
 * Runs the main screen against a simulated fob for each key's panel. It covers pairing and
 * unpairing, status, battery and signal, alarms and notifications, presses, renaming, proximity
 * modes, safe zones, firmware updates and the key page. Most tests pair first, then change fields
 * on the fob (range, rssi, battery, firmware, registered id, button) and advance host time so the
 * app and its service react. They then read the panel's views, dialogs, toasts, notifications,
 * saved preferences or what the fob received. The service is called by reflection for state the
 * screen does not show.
 */
package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.location.GeofencingEvent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.host.AndroidHost;
import testsupport.PostedNotifications;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as launched from the launcher, for key 1's panel and for key 2's. */
public class MainControlActivityTest extends KeyPanelTest {
    public MainControlActivityTest(int key) {
        super(key);
    }

    @Test
    public void startBindsTheServiceAndDrawsThePanelAndTheKeyPage() {
        // The key's service is bound and its notification channel exists: "111" for key 1 and
        // "112" for key 2.
        assertNotNull(ReflectionHelpers.getField(activity, key == 1 ? "mKeyGuardProBLEService" : "mKeyGuardProBLEService2"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(key == 1 ? "111" : "112"));
        assertEquals(View.VISIBLE, view("main").getVisibility());
        assertEquals(View.GONE, activity.findViewById(key == 1 ? R.id.main2 : R.id.main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keypage).getVisibility());
        // An unpaired panel shows connect_15 on the power button.
        assertEquals(R.drawable.connect_15, imageOf(view("ivPower")));
        assertEquals(activity.getString(R.string.proximity), ((TextView) view("tvProximity")).getText().toString());

        // The key page is hidden until its button is pressed, and it then offers this key's add
        // button.
        click("ivKeyPage");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keypage).getVisibility());
        assertEquals(View.VISIBLE, view("addKeyButon").getVisibility());
    }

    @Test
    public void powerPairsTheKeyAndUnpairsIt() {
        view("ivPower").performClick();
        // The search status shows right after the click, before host time runs.
        assertEquals(activity.getString(R.string.connect_search), ((TextView) view("tvStatus")).getText().toString());
        AndroidHost.run(2000);

        assertEquals(activity.getString(R.string.connect_connected), ((TextView) view("tvStatus")).getText().toString());
        assertEquals("Car", ((TextView) view("tvDeviceName")).getText().toString());
        // The first read gives the fullest battery and signal images.
        assertEquals(R.drawable.battery_04bg, imageOf(view("ivBattery")));
        assertEquals(R.drawable.signal_05, imageOf(view("ivSignal")));
        assertEquals("Car", ((TextView) view("key_name")).getText().toString());
        assertEquals(R.drawable.n5_02, imageOf(view("keyindicator")));
        assertEquals("Car", saved().getString("KEY_INFO_NAME", null));
        assertEquals(fob.getAddress(), saved().getString("KEY_INFO_MAC", null));

        // A weaker rssi of -80 and a 30 battery level show after the next 1.5 s as battery_01bg
        // and signal_02.
        fob.rssi = -80;
        fob.setBattery(30);
        AndroidHost.run(1500);
        assertEquals(R.drawable.battery_01bg, imageOf(view("ivBattery")));
        assertEquals(R.drawable.signal_02, imageOf(view("ivSignal")));

        // Pressing power again unpairs: the fob stays disconnected, the status text is emptied and
        // the icon returns to connect_15.
        click("ivPower");
        AndroidHost.run(1000);
        assertEquals(0, fob.disconnectRequest);
        assertFalse(connected());
        assertEquals("", ((TextView) view("tvStatus")).getText().toString());
        assertEquals(R.drawable.connect_15, imageOf(view("ivPower")));
    }

    @Test
    @Config(shadows = PostedNotifications.class)
    public void aKeyLostInTheBackgroundAlarmsOnTheKeysChannelThenTheServiceReadsDisconnected() {
        pair();
        // The app is put in the background before the key goes out of range, so the loss is
        // reported as a notification.
        AndroidHost.setForeground(false);
        PostedNotifications.ALL.clear();
        fob.goOutOfRange();
        AndroidHost.run(1000);

        Notification alarm = PostedNotifications.ALL.get(0);
        assertEquals("Car is disconnected.", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(key == 1 ? "111" : "112", alarm.getChannelId());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's own notification, id 1, now reads disconnected.
        assertEquals(activity.getString(R.string.connect_disconnected),
                shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aRecreatedScreenFindsTheKeyStillConnected() {
        pair();
        // Recreating the activity must not drop the connection.
        activity.recreate();
        AndroidHost.idle();
        assertTrue(connected());
    }

    @Test
    public void aSleepingKeyAsksForItsButtonAndAKeyRegisteredElsewhereIsReportedAsUsed() {
        // A sleeping fob does not connect by itself, so the pair dialog stays up through two
        // seconds of host time.
        fob.asleep = true;
        click("ivPower");
        Dialog pressKey = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pairdialogbox_title), shadowOf((AlertDialog) pressKey).getTitle().toString());
        AndroidHost.run(2000);
        assertFalse(connected());

        // A button press wakes the fob, and it connects and dismisses the dialog.
        fob.press();
        AndroidHost.run(2000);
        assertTrue(connected());
        assertFalse(pressKey.isShowing());

        fob.goOutOfRange();
        AndroidHost.run(1000);
        fob.registeredId = (byte) (fob.registeredId == 1 ? 2 : 1); // another phone's id; 0 would be none
        fob.comeBack();
        // Coming back registered to another phone gives the repair message naming the key, and no
        // connection.
        AndroidHost.run(2000);
        assertEquals(String.format(activity.getString(R.string.repair_msg), "Car"), messageOf(ShadowDialog.getLatestDialog()));
        assertFalse(connected());
    }

    @Test
    public void alarmButtonSendsFindMeAndAnimatesForThreeSeconds() {
        pair();
        click("ivAlarm");

        // One find-me write reaches the fob, and the alarm image animates.
        assertEquals(1, fob.findMeWrites.size());
        assertEquals(R.drawable.alarm_10, imageOf(view("ivAlarmAnime")));
        assertNotNull(view("ivAlarmAnime").getAnimation());
        AndroidHost.run(3000);
        // After three seconds the animation and image are cleared.
        assertNull(view("ivAlarmAnime").getAnimation());
        assertEquals(0, imageOf(view("ivAlarmAnime")));
    }

    @Test
    public void aSinglePressRingsAndADoublePressMarksAPinOnlyWhileTracking() {
        pair();
        fob.press();
        // A single press, given 1.5 s to count as single, shows the ring dialog.
        AndroidHost.run(1500);
        Dialog ring = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.popup_message), messageOf(ring));
        ring.cancel();

        // A double press with tracking off shows the disable toast and opens no new dialog.
        fob.press();
        AndroidHost.idle();
        fob.press();
        AndroidHost.run(1500);
        assertEquals(activity.getString(R.string.title_disableMarkLocation), ShadowToast.getTextOfLatestToast());
        assertTrue(ring == ShadowDialog.getLatestDialog());

        // A fix and the location trigger are set first, so the double press now marks a pin.
        AndroidHost.fix(25.0, 121.0);
        service("setLocationTrigger", fob.getAddress(), true);
        fob.press();
        AndroidHost.idle();
        fob.press();
        AndroidHost.run(1500);
        assertEquals(activity.getString(R.string.title_MarkLocation), ShadowToast.getTextOfLatestToast());
        assertNotNull(lastPin());
    }

    private Object lastPin() {
        if (key == 1) {
            // updateAddress selects the fob's key first, because getLastPin returns the pin of the
            // selected key only.
            com.velrobex.DKBLEService.KeyGuardProBLEService.mlm.updateAddress(fob.getAddress());
            return com.velrobex.DKBLEService.KeyGuardProBLEService.mlm.getLastPin();
        }
        com.velrobex.DKBLEService2.KeyGuardProBLEService.mlm.updateAddress(fob.getAddress());
        return com.velrobex.DKBLEService2.KeyGuardProBLEService.mlm.getLastPin();
    }

    /** Opens a view's dialog, types into its one field and confirms. */
    private void fillInDialog(String opener, int field, String text) {
        click(opener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // The positive button confirms whatever was typed, including an empty string.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
    }

    private void rename(String name) {
        fillInDialog("tvDeviceName", R.id.newdevicename, name);
    }

    @Test
    public void renamingSendsTheNameToTheKey() {
        pair();
        // The new name is written to the fob and shown on the panel.
        rename("Wallet");
        assertEquals("Wallet", fob.name);
        assertEquals("Wallet", ((TextView) view("tvDeviceName")).getText().toString());
        if (key == 2) {
            // On key 2's panel a non-ASCII name and a 20-character name are each refused with
            // their own toast, and the fob keeps "Wallet".
            rename("Schlüssel");
            assertEquals(activity.getString(R.string.detail_NewdeviceName_char_unsupport), ShadowToast.getTextOfLatestToast());
            rename("ABCDEFGHIJKLMNOPQRST");
            assertEquals(activity.getString(R.string.detail_NewdeviceName_maxlen), ShadowToast.getTextOfLatestToast());
            assertEquals("Wallet", fob.name);
        }
    }

    private void slideTo(int progress) {
        SeekBar seekBar = view("seekbar");
        seekBar.setProgress(progress);
        // setProgress alone does not reach onStopTrackingTouch, so the listener is called
        // directly, as a finished drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AndroidHost.idle();
    }

    @Test
    public void sliderSnapsToThreeModesAndSilenceWorksOnlyAtTheFarOne() {
        pair();
        assertTrue(view("seekbar").isEnabled());

        // The slider snaps to 0, 40 or 80. 15 goes to 0, 55 to 40 (15 away instead of 25), and 65
        // to 80.
        slideTo(15);
        assertEquals(0, ((SeekBar) view("seekbar")).getProgress());
        // At 0 the fob's proximity value is -65, and the silence button is hidden.
        assertEquals(-65, fob.mode[1]);
        assertEquals(View.INVISIBLE, view("ivSilence").getVisibility());
        slideTo(55);
        assertEquals(40, ((SeekBar) view("seekbar")).getProgress());
        assertEquals(-79, fob.mode[1]);
        // At 40 (-79) the silence button is not hidden but does nothing.
        click("ivSilence");
        assertFalse((Boolean) service("isSilenceMode", fob.getAddress()));

        slideTo(65);
        assertEquals(80, ((SeekBar) view("seekbar")).getProgress());
        // At 80 the fob is put in mode 1 and silence toggles on and off, switching between
        // alarm_12 and alarm_13.
        assertEquals(1, fob.mode[0]);
        assertEquals(View.VISIBLE, view("ivSilence").getVisibility());
        click("ivSilence");
        assertTrue((Boolean) service("isSilenceMode", fob.getAddress()));
        assertEquals(R.drawable.alarm_12, imageOf(view("ivSilence")));
        click("ivSilence");
        assertFalse((Boolean) service("isSilenceMode", fob.getAddress()));
        assertEquals(R.drawable.alarm_13, imageOf(view("ivSilence")));
    }

    private void addSafeZone(String name) {
        fillInDialog("ivHome", R.id.safezonename, name);
    }

    private String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void aSafeZoneNeedsAFixGoodAccuracyAndANameAndPutsTheKeyInModeThree() throws Exception {
        pair();
        // With no fix, the home button shows the restricted dialog instead of the name dialog.
        click("ivHome");
        assertEquals(activity.getString(R.string.safezonerestricted_title), latestTitle());

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With a fix but the network provider off, the accuracy dialog shows instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AndroidHost.fix(25.0, 121.0);
        click("ivHome");
        assertEquals(activity.getString(R.string.locationaccuracy_title), latestTitle());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // An empty zone name is ignored: the fob stays in mode 1 and the home icon stays mode_10.
        addSafeZone("");
        assertEquals(1, fob.mode[0]);
        assertEquals(R.drawable.mode_10, imageOf(view("ivHome")));

        // A named zone puts the fob in mode 3, changes both home images and disables the slider.
        addSafeZone("Home");
        assertEquals(3, fob.mode[0]);
        assertEquals(R.drawable.mode_9, imageOf(view("ivHome")));
        assertEquals(R.drawable.mode_21, imageOf(view("mode_home_circle")));
        assertFalse(view("seekbar").isEnabled());
        AndroidHost.idle();
        Intent enter = null;
        // Keeps the last started service that carries a geofence transition. Transition 1 is
        // Geofence.GEOFENCE_TRANSITION_ENTER, sent to ReceiveTransitionsIntentService.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.hasExtra(GeofencingEvent.EXTRA_TRANSITION)) {
                enter = started;
            }
        }
        assertEquals(ReceiveTransitionsIntentService.class.getName(), enter.getComponent().getClassName());
        assertEquals(1, enter.getIntExtra(GeofencingEvent.EXTRA_TRANSITION, 0));
    }

    @Test
    public void aSafeZoneTheHostRefusesIsReportedWithItsStatus() {
        pair();
        AndroidHost.fix(25.0, 121.0);
        // Fine location is revoked before adding the zone, so the host refuses the geofence and
        // its status "FAILED" is toasted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        addSafeZone("Home");
        AndroidHost.idle();
        assertEquals("FAILED", ShadowToast.getTextOfLatestToast());

        int toasts = toastsForAGeofenceError();
        // A pause and resume must not change how many toasts one error broadcast gives.
        getInstrumentation().callActivityOnPause(activity);
        getInstrumentation().callActivityOnResume(activity);
        assertEquals("as many after a pause", toasts, toastsForAGeofenceError());
    }

    private int toastsForAGeofenceError() {
        // Resets the toast count, sends one geofence error with status "FAILED" through the local
        // broadcast manager, and counts the toasts it caused.
        ShadowToast.reset();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GeofenceUtils.ACTION_GEOFENCE_ERROR)
                .putExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS", "FAILED"));
        AndroidHost.idle();
        return ShadowToast.shownToastCount();
    }

    @Test
    public void leavingTheZoneAlarmsADisconnectedKeyAndDeletingTheZoneRestoresTheSlider() throws Exception {
        pair();
        AndroidHost.fix(25.0, 121.0);
        addSafeZone("Home");
        // Running the started services lets the zone's services take the new zone before the key
        // is lost.
        AndroidHost.runStartedServices();

        fob.goOutOfRange();
        AndroidHost.run(1000);
        moveTo(25.01); // about 1.1 km north
        // Leaving the zone with the key disconnected shows the home-mode alarm and switches both
        // home images.
        assertEquals(activity.getString(R.string.home_mode), messageOf(ShadowDialog.getLatestDialog()));
        assertEquals(R.drawable.mode_24, imageOf(view("ivHome")));
        assertEquals(R.drawable.mode_22, imageOf(view("mode_home_circle")));
        moveTo(25.0);
        // Returning to 25.0 shows the inside icon again.
        assertEquals(R.drawable.mode_9, imageOf(view("ivHome")));

        fob.comeBack();
        AndroidHost.run(2000);
        assertTrue(connected());
        click("ivHome");
        // Pressing home while connected offers to disable the named zone. Confirming puts the fob
        // back in mode 1, enables the slider and clears the service's zone name.
        assertEquals(String.format(activity.getString(R.string.disablesz_msg), "Home"), messageOf(ShadowDialog.getLatestDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertEquals(1, fob.mode[0]);
        assertTrue(view("seekbar").isEnabled());
        assertEquals(R.drawable.mode_10, imageOf(view("ivHome")));
        assertNull(service("getSafeZoneName"));
    }

    private ProgressDialog progressDialog() {
        // Reads mProgressDialog from the panel object stored in mKey1 or mKey2.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mKey" + key), "mProgressDialog");
    }

    @Test
    public void anOfferedUpdateRunsWithProgressToDone() {
        // Minor version 2 is older than the offered image, so pairing recommends an update.
        fob.fwMinor = 2;
        pair();
        assertEquals(activity.getString(R.string.updaterecommanded_msg), messageOf(ShadowDialog.getLatestDialog()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.run(3000);

        // The progress dialog was shown, reached 1000, and is closed once the fob reports minor
        // version 3 and is connected again.
        assertTrue(ShadowDialog.getShownDialogs().contains(progressDialog()));
        assertEquals(1000, progressDialog().getProgress());
        assertFalse(progressDialog().isShowing());
        assertEquals(3, fob.fwMinor);
        assertTrue(connected());
    }

    @Test
    public void anOldKeyIsToldToUpdateAndAnUpdateTheKeyRefusesIsReportedAsFailed() {
        // A fob with legacy advertising is told to update as soon as it is found.
        fob.legacyAdvertising = true;
        click("ivPower");
        AndroidHost.run(1000);
        assertEquals(activity.getString(R.string.updatedialogbox_msg), messageOf(ShadowDialog.getLatestDialog()));

        // The fob switches to new advertising at minor version 2 and rejects images. Declining
        // lets it pair, and the recommended-update dialog is then accepted.
        fob.legacyAdvertising = false;
        fob.fwMinor = 2;
        fob.acceptsImages = false;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AndroidHost.run(2000);
        assertTrue(connected());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.run(15000);
        // After 15 s of host time the refused update shows the error dialog and the progress
        // dialog is closed.
        assertEquals(activity.getString(R.string.updateerror_title), latestTitle());
        assertFalse(progressDialog().isShowing());
    }

    @Test
    public void theKeyPageIndicatorShowsThePanelAndClearForgetsTheKey() {
        pair();
        click("ivKeyPage");
        // The key page shows the paired key's indicator, and clicking it brings back only this
        // key's panel.
        assertEquals(R.drawable.n5_02, imageOf(view("keyindicator")));
        click("keyindicator");
        assertEquals(View.VISIBLE, view("main").getVisibility());
        assertEquals(View.GONE, activity.findViewById(key == 1 ? R.id.main2 : R.id.main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keypage).getVisibility());

        click("ivKeyPage");
        // The options button reveals this key's remove button.
        activity.findViewById(R.id.keypage_option).performClick();
        assertEquals(View.VISIBLE, view("key_subKeyButon").getVisibility());
        click("key_subKeyButon");
        AndroidHost.run(1000);
        // Removing the key empties its saved name and address and shows the add button again.
        assertEquals("", saved().getString("KEY_INFO_NAME", null));
        assertEquals("", saved().getString("KEY_INFO_MAC", null));
        assertEquals(0, fob.disconnectRequest);
        assertEquals(View.VISIBLE, view("addKeyButon").getVisibility());
    }
}
