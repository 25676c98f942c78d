package com.velrobex.ble.BleKey;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    Context mContext;
    static String ADDRESS_FOR_CONNECTION = "";

    KeyGuardProBLEService mKeyGuardProBLEService;

    private Handler mHandler;

    class KEY1 {
        private boolean UPDATEUILOCK;
        private boolean isShowKeyPage = false;

        private final ServiceConnection mBLEServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mKeyGuardProBLEService = ((KeyGuardProBLEService.LocalBinder) service).getService();
                // If Bluetooth cannot be initialized the activity closes, so nothing below runs
                // without a working service.
                if (!mKeyGuardProBLEService.initialize()) {
                    Log.e("MainControlActivity", "Unable to initialize Bluetooth");
                    finish();
                } else {
                    // Fall back to the last active peripheral when no address is selected yet
                    String address = mKeyGuardProBLEService.getLastActivePeripheral();
                    // With no stored peripheral the method returns before the UI refresh, so the
                    // screen keeps its current state.
                    if (address == null || address.equals("")) {
                        return;
                    }
                    // An address that is already selected is kept; the stored peripheral only
                    // fills an empty selection.
                    if (ADDRESS_FOR_CONNECTION.equals(""))
                        ADDRESS_FOR_CONNECTION = address;
                    // While UPDATEUILOCK is set, the connection still completes but the screen is
                    // not refreshed here.
                    if (!UPDATEUILOCK) {
                        updateUI();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mKeyGuardProBLEService = null;
            }
        };

        Runnable OneSecPinCheck = new Runnable() {
            @Override
            public void run() {
                findmeAlarm();
            }
        };

        /**
         * This filter lists only four of the actions the receiver below handles.
         */
        public IntentFilter makeBackgroundIntenFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService.DkBleConnectedAndReady");
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService.DkBleDisconnected");
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService.DkBleConnecting");
            intentFilter.addAction("com.velrobex.KeyGuardProBLEService.DkBleFound");

            return intentFilter;
        }

        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            // Zero means no press is waiting for a partner; any other value is the time of the
            // first press in milliseconds.
            public long LastPressTime = 0;

            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                Intent serviceIntent = new Intent(context, KEY1.class);
                context.startService(serviceIntent);

                if ("com.velrobex.KeyGuardProBLEService.DkBleScanFailed".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService.DkBleScanFailed");
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleConnecting".equals(action)) {
                    //UI
                    hidePressKeyDialog();
                    hideOADUpgradeConfirmDialog();
                    hideUpdateErrorDialog();
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService.DkBleConnecting");
                    final BleKeyButton ivPower = (BleKeyButton) findViewById(R.id.ivPower);
                    final TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
                    stopPowerCircleAnimation();
                    startPowerIconAnimation();
                    setPowerCircleGreen();
                    tvStatus.setText(getResources().getText(R.string.connect_connecting));
                    // Scanning stops as soon as a connection attempt begins.
                    mKeyGuardProBLEService.stopScanForPeripheral();

                } else if ("com.velrobex.KeyGuardProBLEService.DkBleDisconnected".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService.DkBleDisconnected");

                    changeUIWhenDisconnected();

                    // A manual disconnect clears the selected address, so no reconnect is
                    // attempted for it.
                    if (!mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION)) {
                        // The reconnect is skipped only when a firmware update and a scan are both
                        // in progress.
                        if (!mKeyGuardProBLEService.isFWUpdate() || !mKeyGuardProBLEService.isScanning()) {
                            // Removing before posting makes several quick disconnects produce a
                            // single power-button click 500 ms later.
                            mHandler.removeCallbacks(mRefreshPowerButton);
                            mHandler.postDelayed(mRefreshPowerButton, 500);
                        }
                    } else {
                        ADDRESS_FOR_CONNECTION = "";
                    }
                    GeofenceUtils.setDisconnect(true);
                    hideProgressDialog();

                    updateKeyPageUI(KeyStauts.DISCONNECTED);
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleConnectedAndReady".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService.DkBleConnectedAndReady");
                    // The connected device's address replaces any earlier selection.
                    ADDRESS_FOR_CONNECTION = ((BluetoothDevice) intent.getExtras().get("com.velrobex.KeyGuardProBLEService.EXTRA_DEVICE")).getAddress();

                    //Stop Scan
                    mKeyGuardProBLEService.stopScanForPeripheral();

                    updateUI();
                    // Register Auto Alarm Setting
                    mKeyGuardProBLEService.registerAlertData(
                            MainControlActivity.class, R.raw.radiate, R.drawable.ic_stat_notify_pic,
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
                            getResources().getString(R.string.title_MarkLocation),
                            getResources().getString(R.string.title_disableMarkLocation)
                    );
                    //UI
                    GeofenceUtils.setDisconnect(false);
                    updateKeyPageUI(KeyStauts.CONNECTED);
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleNotification".equals(action)) {
                    Log.d("MainControlActivity", "com.velrobex.KeyGuardProBLEService.DkBleNotification");
                } else if ("com.velrobex.KeyGuardProBLEService.DkBlePopupAlarm".equals(action)) {
                    popupOutOfRangeAtHomeModeAlarm();
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleBatteryLevel".equals(action)) {
                    int level = intent.getExtras().getInt("com.velrobex.KeyGuardProBLEService.EXTRA_DATA");
                    setBatteryLevel(level);
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleDeviceName".equals(action)) {
                    final TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
                    tvDeviceName.setText(intent.getStringExtra("com.velrobex.KeyGuardProBLEService.EXTRA_DATA"));
                    final TextView key_name = (TextView) findViewById(R.id.key_name);
                    key_name.setText(intent.getStringExtra("com.velrobex.KeyGuardProBLEService.EXTRA_DATA"));
                    // The name is stored under the current address, so it is reused when the key
                    // is later shown as disconnected.
                    saveDataKey1(key_name.getText().toString(), ADDRESS_FOR_CONNECTION);
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleRSSIRead".equals(action)) {
                    int rssi = intent.getExtras().getInt("com.velrobex.KeyGuardProBLEService.EXTRA_DATA");
                    setRSSI(rssi);
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleFindmeAlarm".equals(action)) {
                    int level = intent.getExtras().getInt("com.velrobex.KeyGuardProBLEService.EXTRA_DATA");
                    if (level == 0) {
                        stopAlarmAnimation();
                    } else if (level == 2) {
                        // A second press within one second marks the location; otherwise the find-me alarm runs after one second
                        if (LastPressTime == 0) {
                            // The first press records its time and schedules the find-me alarm for
                            // one second later.
                            LastPressTime = System.currentTimeMillis();
                            mHandler.postDelayed(OneSecPinCheck, 1000);
                        } else {
                            // A second press cancels the pending alarm, so a double press never
                            // also rings.
                            mHandler.removeCallbacks(OneSecPinCheck);
                            // For example, presses at 0 ms and 800 ms give 800, which is at most
                            // 1000 and marks the location.
                            if (System.currentTimeMillis() - LastPressTime <= 1000) {
                                if (mKeyGuardProBLEService.isLocationTriggered(ADDRESS_FOR_CONNECTION)) {
                                    Toast.makeText(MainControlActivity.this, R.string.title_MarkLocation, Toast.LENGTH_LONG).show();
                                    mKeyGuardProBLEService.setLastPin(ADDRESS_FOR_CONNECTION);
                                } else {
                                    Toast.makeText(MainControlActivity.this, R.string.title_disableMarkLocation, Toast.LENGTH_LONG).show();
                                }

                                // Resetting to zero makes the next press start a new pair.
                                LastPressTime = 0;
                            } else {
                                // LastPressTime is reset only after a mark, so a press 1500 ms
                                // after a single press lands here and starts a new one-second
                                // window.
                                LastPressTime = System.currentTimeMillis();
                                mHandler.postDelayed(OneSecPinCheck, 1000);
                            }
                        }

                    }
                } else if ("com.velrobex.DKBLEService.FullPathFwFileForPeripheralUpdate".equals(action)) {
                    FullPathFwFileForPeripheralUpdate();
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleNearAlarm".equals(action)) {
                    NearAlarm();
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleUsed".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    String strTagSN = bundle.getString("com.velrobex.KeyGuardProBLEService.EXTRA_DATA");
                    showUsedDialog(strTagSN);
                } else if ("com.velrobex.KeyGuardProBLEService.DkBleVersion".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    String strTagSN = bundle.getString("com.velrobex.KeyGuardProBLEService.EXTRA_DATA");
                    com.velrobex.DKBLEService.KeyGuardProProfile profile = mKeyGuardProBLEService.getKeyGuardProProfile(strTagSN);
                    AutoResizeTextView tv = (AutoResizeTextView) findViewById(R.id.tvVersion);
                    tv.setText("V" + profile.mMajorVersion + "." + profile.mMinorVersion);
                    tv.setVisibility(View.GONE);
                }
            }
        };

        /**
         * A delayed click on the power button starts a reconnect through the button's own handler.
         */
        private Runnable mRefreshPowerButton = new Runnable() {
            @Override
            public void run() {
                ((BleKeyButton) findViewById(R.id.ivPower)).performClick();
            }
        };

        private Runnable mStopAlarmAnimation = new Runnable() {
            @Override
            public void run() {
                stopAlarmAnimation();
            }
        };

        private void setRSSI(int rssi) {

            ImageView ivSignal = (ImageView) findViewById(R.id.ivSignal);

            // The comparisons are strict, so -60 shows signal_04 and -82 shows signal_01; for
            // example, -70 shows signal_03.
            if (rssi > -60) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("signal_05", mContext, R.drawable.class);
                // A result of -1 leaves the current image in place.
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else if (rssi > -67) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("signal_04", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else if (rssi > -75) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("signal_03", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else if (rssi > -82) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("signal_02", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("signal_01", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            }

            int backgroundResource = com.velrobex.DKBLEService.Util.getResId("signalbg_01", mContext, R.drawable.class);
            ivSignal.setBackgroundResource(backgroundResource);

        }

        private void setBatteryLevel(int level) {
            ImageView ivBattery = (ImageView) findViewById(R.id.ivBattery);
            // The comparisons are strict: 80 shows battery_03bg, and 15 shows the red
            // battery_01rbg, which covers levels 1 to 15.
            if (level > 80) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("battery_04bg", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > 60) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("battery_03bg", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > 40) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("battery_02bg", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > 15) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("battery_01bg", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > 0) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId("battery_01rbg", mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else {
                // A level of zero or below only logs, and the battery image keeps its last state.
                Log.d("MainControlActivity", "battery level error");
            }
        }

        /**
         * Sets the key page for one connection state; for DISCONNECTED, the stored key name
         * decides between the key icon and the add-key icon.
         */
        private void updateKeyPageUI(KeyStauts status){
            TextView key_name = (TextView)findViewById(R.id.key_name);
            ImageView keyIcon = (ImageView)findViewById(R.id.keyindicator) ;
            ImageView addkeyicon = (ImageView) findViewById(R.id.addKeyButon);
            TextView tvDeviceName = (TextView)findViewById(R.id.tvDeviceName);
            switch (status){
                case CONNECTED: {
                    stopKeyPageKeyIconAnimation();
                    keyIcon.setImageResource(R.drawable.n5_02);
                    // The name comes from the profile only when no firmware update is running and
                    // a profile exists; otherwise the label keeps its text.
                    if(!mKeyGuardProBLEService.isFWUpdate() && mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION) != null){
                        key_name.setText(mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION).mDeviceName);
                        saveDataKey1(key_name.getText().toString(), ADDRESS_FOR_CONNECTION);
                    }
                    keyIcon.setVisibility(View.VISIBLE);
                    addkeyicon.setVisibility(View.INVISIBLE);
                    break;
                }
                case DISCONNECTED: {
                    // An empty stored name means no key was saved, so the add-key icon is shown
                    // instead of the key.
                    if(getDataKey1_Name().equals("")){
                        addkeyicon.setVisibility(View.VISIBLE);
                        keyIcon.setVisibility(View.INVISIBLE);
                        key_name.setText("");
                    }else {
                        addkeyicon.setVisibility(View.INVISIBLE);
                        keyIcon.setVisibility(View.VISIBLE);
                        keyIcon.setImageResource(R.drawable.n5_01);
                        key_name.setText(getDataKey1_Name());
                    }
                    // The device-name label mirrors the key page label in both the saved-key and
                    // the no-key case.
                    tvDeviceName.setText(key_name.getText());
                    break;
                }
                // SCANNING is the last case, so reaching the end of the switch needs no break.
                case SCANNING:{
                    keyIcon.setImageResource(R.drawable.n5_02);
                    startKeyPageKeyIconAnimation();
                    keyIcon.setVisibility(View.VISIBLE);
                    addkeyicon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
