package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.velrobex.DKBLEService2.KeyGuardProProfile;
import com.velrobex.DKBLEService2.Util;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {

    Context mContext;

    private com.velrobex.DKBLEService2.KeyGuardProBLEService mKeyGuardProBLEService2;

    private static final String[] CAMERA_AND_STORAGE = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // BLE
    static String ADDRESS_FOR_CONNECTION = ""; // last connected key mac address
    static String ADDRESS_FOR_CONNECTION_2 = ""; // mac address of the second key

    private Handler mHandler;

    private String getDataKey1_Name() {
        SharedPreferences sharedPreferences = getSharedPreferences("KEY_1_INFO",Activity.MODE_PRIVATE);
        String key_name = sharedPreferences.getString("KEY_INFO_NAME","");
        Log.d("MainControlActivity", "getDataKey1_Name: " + key_name);
        // Besides returning the name, this overwrites the static ADDRESS_FOR_CONNECTION with the
        // stored MAC, or with "" when none is saved.
        ADDRESS_FOR_CONNECTION = sharedPreferences.getString("KEY_INFO_MAC","");
        return key_name;
    }

    private String getDataKey2_Name() {
        SharedPreferences sharedPreferences = getSharedPreferences("KEY_2_INFO",Activity.MODE_PRIVATE);
        String key_name = sharedPreferences.getString("KEY_INFO_NAME","");
        Log.d("MainControlActivity", "getDataKey2_Name: " + key_name);
        ADDRESS_FOR_CONNECTION = sharedPreferences.getString("KEY_INFO_MAC","");
        return key_name;
    }

    private void stopKeyPageKeyIconAnimation() {
        ImageView keyindicator = (ImageView) findViewById(R.id.keyindicator2);
        // Resource id 0 clears the image, so callers that want an icon must set it after this
        // call.
        keyindicator.setImageResource(0);
        keyindicator.clearAnimation();
    }

    private void startKeyPageKeyIconAnimation() {
        final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
        ImageView keyindicator = (ImageView) findViewById(R.id.keyindicator2);

        // The warning icon n5_04 is shown only while the safe zone is triggered for the second key
        // and that key was not disconnected by hand; every other case gets n5_02.
        if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2) &&
                !mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
            keyindicator.setImageResource(R.drawable.n5_04);
        } else {
            keyindicator.setImageResource(R.drawable.n5_02);
        }
        keyindicator.startAnimation(animation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions needs the raw result to run the granted or denied callbacks and to rerun
        // methods annotated with a matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d("MainControlActivity", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d("MainControlActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // A normal request can no longer show the system prompt once a permission is permanently
        // denied, so the only way left is the app settings screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d("MainControlActivity", "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d("MainControlActivity", "onRationaleDenied:" + requestCode);
    }

    private boolean hasLocationPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean hasCameraAndStoragePermission() {
        return EasyPermissions.hasPermissions(this, CAMERA_AND_STORAGE);
    }

    /**
     * EasyPermissions calls this again after a grant only if the request code below is also 111.
     */
    @AfterPermissionGranted(111)
    public void checkLocation() {
        if (!hasLocationPermission()) {
            EasyPermissions.requestPermissions(this, "Please enable Location service", 111,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * A non-static inner class, so it reaches the activity's views, mHandler and the shared
     * mKeyGuardProBLEService2 field directly.
     */
    class KEY2{

        private GeofenceUtils.REQUEST_TYPE mRequestType;
        private GeofenceUtils.REMOVE_TYPE mRemoveType;
        private List<String> mGeofenceIdsToRemove;

        private boolean ACCURACYDIALOG_SWITCH = true;

        private boolean UPDATEUILOCK;// when set, updateUI is skipped on service connect

        private final ServiceConnection mBLEServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder service) {
                mKeyGuardProBLEService2 = ((com.velrobex.DKBLEService2.KeyGuardProBLEService.LocalBinder) service)
                        .getService();
                // If Bluetooth cannot be initialized, the whole activity closes rather than
                // running with an unusable service.
                if (!mKeyGuardProBLEService2.initialize()) {
                    Log.e("MainControlActivity", "Unable to initialize Bluetooth");
                    finish();
                } else {
                    String lastActiveDeviceAddr = mKeyGuardProBLEService2.getLastActivePeripheral();
                    // With no last active peripheral, updateUI is skipped entirely and the second
                    // key address stays as it is.
                    if (lastActiveDeviceAddr == null || lastActiveDeviceAddr.equals(""))
                        return;

                    // An address already chosen for the second key is kept; the service's last
                    // active peripheral only fills an empty slot.
                    if (ADDRESS_FOR_CONNECTION_2.equals(""))
                        ADDRESS_FOR_CONNECTION_2 = lastActiveDeviceAddr;
                    if (!UPDATEUILOCK) {
                        updateUI();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mKeyGuardProBLEService2 = null;
            }
        };

        private IntentFilter mIntentFilter;

        /*
         * Define Broadcast Receiver for handling BLE related information
         * */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            // Time of the first pin press in a possible double press; 0 means no press is pending.
            public long LastPressTime;//used with PIN

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.velrobex.KeyGuardProBLEService2.DkBleScanFailed".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService2.DkBleScanFailed");
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleConnecting".equals(action)) {
                    hidePressKeyDialog();
                    hideOADUpgradeConfirmDialog();
                    hideUpdateErrorDialog();

                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService2.DkBleConnecting");

                    BleKeyButton buttonPower = (BleKeyButton) findViewById(R.id.ivPower2);


                    TextView tv = (TextView) findViewById(R.id.tvStatus2);
                    stopPowerCircleAnimation();
                    startPowerIconAnimation();
                    setPowerCircleGreen();

                    tv.setText(getResources().getText(R.string.connect_connecting));
                    mKeyGuardProBLEService2.stopScanForPeripheral();
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleDisconnected".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService2.DkBleDisconnected");
                    changeUIWhenDisconnected();

                    // Only an unexpected disconnect schedules the power button click; a manual one
                    // clears the address so the next service connect can adopt the last active
                    // peripheral.
                    if (!mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
                        // The retry is skipped only when a firmware update and a scan are both
                        // running.
                        if (!mKeyGuardProBLEService2.isFWUpdate() || !mKeyGuardProBLEService2.isScanning()) {
                            // Removing first keeps at most one pending click, even if several
                            // disconnect broadcasts arrive within 500 ms.
                            mHandler.removeCallbacks(mRefreshPowerButton);
                            mHandler.postDelayed(mRefreshPowerButton, 500);
                        }
                    } else {
                        ADDRESS_FOR_CONNECTION_2 = "";
                    }
                    GeofenceUtils.setDisconnect(true);
                    hideProgressDialog();
                    updateKeyPageUI(KeyStauts.DISCONNECTED);
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleConnectedAndReady".equals(action)) {

                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService2.DkBleConnectedAndReady");
                    // The ready broadcast is where the second key address gets its device value;
                    // later steps and saveDataKey2 rely on it.
                    ADDRESS_FOR_CONNECTION_2 = ((BluetoothDevice) intent.getExtras().get("com.velrobex.KeyGuardProBLEService2.EXTRA_DEVICE")).getAddress();
                    mKeyGuardProBLEService2.stopScanForPeripheral();
                    updateUI();


                /* Register for Handling Alert Message in Background */
                    mKeyGuardProBLEService2.registerAlertData(MainControlActivity.class,
                            R.raw.radiate,
                            R.drawable.ic_stat_notify_pic,
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.home_mode),
                            getResources().getString(R.string.out_of_range),
                            getResources().getString(R.string.popup_message),
                            getResources().getString(R.string.terminated),
                            R.raw.presto,
                            R.raw.keys,
                            getResources().getString(R.string.disconnect_msg),
                            getResources().getString(R.string.connect_connected),
                            getResources().getString(R.string.connect_disconnected),
                            getResources().getString(R.string.title_MarkLocation)
                            , getResources().getString(R.string.title_disableMarkLocation)
                    );

                    // Cleared only after the alert data is registered, mirroring
                    // setDisconnect(true) in the disconnected branch.
                    GeofenceUtils.setDisconnect(false);
                    updateKeyPageUI(KeyStauts.CONNECTED);
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleNotification".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService2.DkBleNotification");

                } else if ("com.velrobex.KeyGuardProBLEService2.DkBlePopupAlarm".equals(action)) {

                    popupOutOfRangeAtHomeModeAlarm();

                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleBatteryLevel".equals(action)) {
                    int battery = intent.getExtras().getInt("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA");
                    setBatteryLevel(battery);
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleDeviceName".equals(action)) {
                    ((TextView) findViewById(R.id.tvDeviceName2)).setText(intent.getStringExtra("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA"));
                    TextView key_name = (TextView) findViewById(R.id.key_name2);
                    key_name.setText(intent.getStringExtra("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA"));
                    // The name is saved under whatever address the second key currently holds,
                    // which may still be "" if no ready broadcast has arrived yet.
                    saveDataKey2(key_name.getText().toString(), ADDRESS_FOR_CONNECTION_2);
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleRSSIRead".equals(action)) {
                    int rssi = intent.getExtras().getInt("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA");
                    setRSSI(rssi);
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleFindmeAlarm".equals(action)) {
                    int alertLevel = intent.getExtras().getInt("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA");
                    switch (alertLevel) {
                        case 0:
                            stopAlarmAnimation();
                            break;
                        case 2://Pin is pressed
                            // A first press starts a one-second window; if no second press comes,
                            // OneSecPinCheck runs findmeAlarm. Example: presses at 0 ms and 700 ms
                            // count as a double press; a second press at 1500 ms opens a new
                            // window from 1500 ms instead.
                            if (LastPressTime == 0) {
                                LastPressTime = System.currentTimeMillis();
                                mHandler.postDelayed(OneSecPinCheck, 1000);
                            } else if (LastPressTime != 0) {
                                // The second press cancels the pending single-press alarm before
                                // deciding whether it falls inside the window.
                                mHandler.removeCallbacks(OneSecPinCheck);
                                if ((System.currentTimeMillis() - LastPressTime) <= 1000)//double click timing
                                {
                                    if (mKeyGuardProBLEService2.isLocationTriggered(ADDRESS_FOR_CONNECTION_2)) {
                                        Toast.makeText(MainControlActivity.this, R.string.title_MarkLocation, Toast.LENGTH_LONG).show();
                                        mKeyGuardProBLEService2.setLastPin(ADDRESS_FOR_CONNECTION_2);
                                    } else {
                                        Toast.makeText(MainControlActivity.this, R.string.title_disableMarkLocation, Toast.LENGTH_LONG).show();
                                    }
                                    // Resetting to 0 means a third press starts a fresh window
                                    // rather than pairing with the second one.
                                    LastPressTime = 0;
                                } else {
                                    LastPressTime = System.currentTimeMillis();
                                    mHandler.postDelayed(OneSecPinCheck, 1000);
                                }
                            }
                            break;
                    }
                } else if ("com.velrobex.DKBLEService.FullPathFwFileForPeripheralUpdate".equals(action)) {
                    FullPathFwFileForPeripheralUpdate();
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleNearAlarm".equals(action)) {
                    NearAlarm();
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleUsed".equals(action)) {
                    String address = intent.getExtras().getString("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA");
                    showUsedDialog(address);
                } else if ("com.velrobex.KeyGuardProBLEService2.DkBleVersion".equals(action)) {
                    String address = intent.getExtras().getString("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA");
                    KeyGuardProProfile Keyprofile = mKeyGuardProBLEService2.getKeyGuardProProfile(address);
                    AutoResizeTextView tvVersion = (AutoResizeTextView) findViewById(R.id.tvVersion2);
                    tvVersion.setText("V" + Keyprofile.mMajorVersion + "." + Keyprofile.mMinorVersion);
                    // The version text is filled in but the view is hidden right away.
                    tvVersion.setVisibility(View.GONE);
                }
            }
        };
        /*
         * Make Intent Receiver Filter
         */
        public IntentFilter makeBackgroundIntenFilter() {
            // Only these four actions pass this filter; the receiver's other branches get nothing
            // through it, and DkBleFound has no branch in the receiver.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService2.DkBleConnectedAndReady");
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService2.DkBleDisconnected");
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService2.DkBleConnecting");
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService2.DkBleFound");
            return intentFilter;
        }

        private ProgressDialog mProgressDialog;
        private AlertDialog mUpdateDialog;
        private AlertDialog mChangeNameDialog;
        private AlertDialog mCancelUpgradeDialog;

        private AlertDialog mDialog;
        private boolean CancelFlag;

        Runnable OneSecPinCheck = new Runnable() {
            @Override
            public void run() {
                findmeAlarm();
            }
        };
        private MediaPlayer mp;


        private void updateKeyPageUI(KeyStauts KeyStatus) {
            TextView key_name = (TextView) findViewById(R.id.key_name2);
            ImageView keyindicator = (ImageView) findViewById(R.id.keyindicator2);
            ImageView addKeyButon = (ImageView) findViewById(R.id.addKeyButon2);
            TextView tvDeviceName2 = (TextView) findViewById(R.id.tvDeviceName2);

            switch (KeyStatus) {
                case DISCONNECTED:
                    // The stored name is read twice here, and each call also rewrites
                    // ADDRESS_FOR_CONNECTION from the KEY_2_INFO preferences.
                    if (getDataKey2_Name().equals("")) {
                        addKeyButon.setVisibility(View.VISIBLE);
                        keyindicator.setVisibility(View.INVISIBLE);
                        key_name.setText("");
                    } else {
                        addKeyButon.setVisibility(View.INVISIBLE);
                        keyindicator.setVisibility(View.VISIBLE);
                        keyindicator.setImageResource(R.drawable.n5_01);
                        key_name.setText(getDataKey2_Name());
                    }
                    // update name !!
                    tvDeviceName2.setText(key_name.getText());
                    break;
                case CONNECTED:
                    // Stopping first matters because it clears the image to 0; n5_02 is set again
                    // right after.
                    stopKeyPageKeyIconAnimation();
                    keyindicator.setImageResource(R.drawable.n5_02);
                    // During a firmware update, or when no profile exists yet, the previous name
                    // is kept and nothing is saved.
                    if (!mKeyGuardProBLEService2.isFWUpdate() && mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2) != null) {
                        key_name.setText(mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2).mDeviceName);
                        // update name !!
                        saveDataKey2(key_name.getText().toString(),ADDRESS_FOR_CONNECTION_2);
                    }
                    keyindicator.setVisibility(View.VISIBLE);
                    addKeyButon.setVisibility(View.INVISIBLE);
                    break;
                case SCANNING:
                    keyindicator.setImageResource(R.drawable.n5_02);
                    startKeyPageKeyIconAnimation();
                    keyindicator.setVisibility(View.VISIBLE);
                    addKeyButon.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private void setRSSI(int rssi) {
            ImageView iv = (ImageView) findViewById(R.id.ivSignal2);

            // Thresholds are strict: -55 gives signal_05, -70 gives signal_03, and exactly -82
            // falls through to signal_01.
            if (rssi > -60) {
                int res_id = Util.getResId("signal_05", mContext, R.drawable.class);
                // A -1 id leaves the current image unchanged.
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (rssi > -67) {
                int res_id = Util.getResId("signal_04", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (rssi > -75) {
                int res_id = Util.getResId("signal_03", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (rssi > -82) {
                int res_id = Util.getResId("signal_02", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else {
                int res_id = Util.getResId("signal_01", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            }

            iv.setBackgroundResource(Util.getResId("signalbg_01", mContext, R.drawable.class));
        }

        private void setBatteryLevel(int battery) {
            ImageView iv = (ImageView) findViewById(R.id.ivBattery2);
            // Thresholds are strict: 80 gives battery_03bg, 15 gives the red battery_01rbg, and 0
            // or less changes nothing and only logs.
            if (battery > 80) {
                int res_id = Util.getResId("battery_04bg", mContext, R.drawable.class);
                if (res_id != -1) {
                    iv.setImageResource(res_id);
                }
            } else if (battery > 60) {
                int res_id = Util.getResId("battery_03bg", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (battery > 40) {
                int res_id = Util.getResId("battery_02bg", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (battery > 15) {
                int res_id = Util.getResId("battery_01bg", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (battery > 0) {
                int res_id = Util.getResId("battery_01rbg", mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else {
                Log.d("MainControlActivity", "battery level error");
            }
        }


        private AlertDialog mAlertDialog;

        private Intent gattServiceIntent;


        private GeofenceReceiver mGeofenceReceiver;


        // clicks the power button; posted with a 0.5 sec delay if the device disconnected unexpectedly
        private Runnable mRefreshPowerButton = new Runnable() {
            @Override
            public void run() {
                ((BleKeyButton) findViewById(R.id.ivPower2)).performClick();
            }

        };

        /** Stops the alarm animation **/
        private Runnable mStopAlarmAnimation = new Runnable() {

            @Override
            public void run() {
                stopAlarmAnimation();
            }
        };
    }
}
