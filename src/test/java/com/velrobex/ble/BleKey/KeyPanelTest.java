/*
 * Base for the panel tests. The parameterized runner runs every subclass test twice, once for key
 * 1 and once for key 2. setUp resets the app's static state, prepares the stubbed device, grants
 * fine location, binds the services and launches the main activity. It then creates a fob whose
 * address ends in the key number, and opens key 2's panel through the key page when needed. The
 * helpers let a test reach a panel's views by key 1's id names, call the key's bound service by
 * reflection, pair the fob, and read images, dialog messages and the key's saved preferences.
 */
package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import stubs.host.AndroidHost;
import stubs.keyfob.KeyFob;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app launched from the launcher with a key fob near, seen from key 1's panel or key 2's. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class KeyPanelTest {
    protected final int key;
    protected final String suffix;
    protected MainControlActivity activity;
    protected KeyFob fob;

    @Parameters(name = "key {0}")
    public static List<Object[]> keys() {
        return Arrays.asList(new Object[][]{{1}, {2}});
    }

    protected KeyPanelTest(int key) {
        this.key = key;
        // Key 2's views carry key 1's id names with a trailing 2, so "ivPower" becomes "ivPower2".
        this.suffix = key == 1 ? "" : "2";
    }

    @Before
    public void setUp() throws Exception {
        coldStart();
        AndroidHost.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AndroidHost.bindServices();
        activity = (MainControlActivity) AndroidHost.launch();
        // The fob address is 00:11:22:33:44:01 for key 1 and ...:02 for key 2, and the fob reports
        // the name "Car".
        fob = new KeyFob("00:11:22:33:44:0" + key, "Car", null);
        if (key == 2) {
            showPanel();
        }
    }

    /** The app's static state as a new process holds it. */
    static void coldStart() {
        // Every launch starts from what a fresh process would hold: no remembered addresses, no
        // scan trigger, no track manager in either service and no disconnect flag.
        MainControlActivity.ADDRESS_FOR_CONNECTION = "";
        MainControlActivity.ADDRESS_FOR_CONNECTION_2 = "";
        com.velrobex.DKBLEService.DKBLEService.ScanTrigger = false;
        com.velrobex.DKBLEService2.DKBLEService.ScanTrigger = false;
        com.velrobex.DKBLEService.KeyGuardProBLEService.mlm = null;
        com.velrobex.DKBLEService2.KeyGuardProBLEService.mlm = null;
        GeofenceUtils.setDisconnect(false);
    }

    /** The phone carried to a place, with the services that the host starts there run. */
    static void moveTo(double latitude) throws Exception {
        AndroidHost.fix(latitude, 121.0);
        // Running the started services after the fix lets the services the host started react to
        // the new position.
        AndroidHost.runStartedServices();
    }

    @After
    public void tearDown() {
        // The activity is finished and idled first. The key's service is then stopped and
        // destroyed by direct calls, and the fob is reset last.
        activity.finish();
        AndroidHost.idle();
        service("stopScanForPeripheral");
        service("stopUpdate");
        service("onDestroy");
        KeyFob.reset();
    }

    protected <T extends View> T view(String id) {
        // The id is looked up by name at run time. A name with no view gives 0, and the lookup
        // then finds nothing.
        return activity.findViewById(activity.getResources().getIdentifier(id + suffix, "id", activity.getPackageName()));
    }

    protected void click(String id) {
        view(id).performClick();
        AndroidHost.idle();
    }

    /** Opens the key page and picks this key's panel. */
    protected void showPanel() {
        activity.findViewById(R.id.ivKeyPage).performClick();
        click("keyindicator");
    }

    protected Object service(String method, Object... args) {
        // Reads the key's bound service from the activity's field. Boolean and Integer arguments
        // are matched as boolean and int parameters and all others by their runtime class, so a
        // null argument cannot be passed.
        Object service = ReflectionHelpers.getField(activity, key == 1 ? "mKeyGuardProBLEService" : "mKeyGuardProBLEService2");
        ReflectionHelpers.ClassParameter<?>[] parameters = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = args[i] instanceof Boolean ? boolean.class : args[i] instanceof Integer ? int.class : args[i].getClass();
            parameters[i] = ReflectionHelpers.ClassParameter.from((Class) type, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(service, method, parameters);
    }

    protected boolean connected() {
        return (Boolean) service("isConnected", fob.getAddress());
    }

    protected void pair() {
        click("ivPower");
        // Two seconds of host time are allowed for the connection before it is checked.
        AndroidHost.run(2000);
        assertTrue(connected());
    }

    protected static int imageOf(ImageView view) {
        // Returns 0 when the view shows no drawable, otherwise the resource it was created from,
        // so tests compare it with R.drawable constants.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    protected static String messageOf(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    protected SharedPreferences saved() {
        // Each key keeps its details in its own preferences file, KEY_1_INFO or KEY_2_INFO.
        return activity.getSharedPreferences("KEY_" + key + "_INFO", Context.MODE_PRIVATE);
    }
}
