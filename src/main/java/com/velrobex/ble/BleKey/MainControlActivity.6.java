package com.velrobex.ble.BleKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.velrobex.DKBLEService2.KeyGuardProProfile;
import com.velrobex.DKBLEService2.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity
        implements EasyPermissions.PermissionCallbacks
        ,EasyPermissions.RationaleCallbacks
        {
    private KEY2 mKey2;

    /**
     * This address is static, so every instance of the activity shares it. It stays empty until it
     * is assigned.
     */
    static String ADDRESS_FOR_CONNECTION_2 = "";

    private com.velrobex.DKBLEService2.KeyGuardProBLEService mKeyGuardProBLEService2;

    Context mContext;

    class KEY1 {
        /**
         * The binder is cast to the local service of the first key and initialized before any
         * connection is attempted.
         */
        private final ServiceConnection mBLEServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mKeyGuardProBLEService1 = ((KeyGuardProBLEService.LocalBinder) iBinder).getService();
                if (!mKeyGuardProBLEService1.initialize()) {
                    Log.e("onCreate", "Unable to initialize Bluetooth");
                    finish();
                }
                // Automatically connects to the device upon successful start-up initialization.
                if (ADDRESS_FOR_CONNECTION_1 != null) {
                    mKeyGuardProBLEService1.connect(ADDRESS_FOR_CONNECTION_1);
                    mKeyGuardProBLEService1.setIsManualConnect(ADDRESS_FOR_CONNECTION_1);
                    Log.d("onServiceConnected", "Key 1 connect GattServer");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // The reference is cleared so that no code keeps using a service that has been
                // unbound.
                mKeyGuardProBLEService1 = null;
                Log.e("onServiceConnected", "service unbind");
            }
        };
        private Intent gattServiceIntent;

        private MediaPlayer mp;
        private boolean isShowKeyPage;

        private boolean CancelFlag;

        private boolean ACCURACYDIALOG_SWITCH = true;

        private AlertDialog mChangeNameDialog, mUpdateDialog, mDialog, mCancelUpgradeDialog, mAlertDialog;
        private ProgressDialog mProgressDialog;
        private Runnable mStopAlarmAnimation, mRefreshPowerButton;
        private BroadcastReceiver mReceiver;
        private IntentFilter mIntentFilter;
        private boolean UPDATEUILOCK;
        private GeofenceReceiver mGeofenceReceiver;
        private GeofenceUtils.REQUEST_TYPE mRequestType;
        private GeofenceUtils.REMOVE_TYPE mRemoveType;
        private List<String> mGeofenceIdsToRemove;
        Runnable OneSecPinCheck;

    }

    class KEY2 {

        private AlertDialog mDialog, mUpdateDialog, mCancelUpgradeDialog;
        private ProgressDialog mProgressDialog;
        private boolean CancelFlag;

        /**
         * This resets every key 2 widget to its disconnected look and disables the alarm, home,
         * silence and seek-bar controls.
         */
        private void changeUIWhenDisconnected() {
            BleKeyButton displayPower =(BleKeyButton) findViewById(R.id.ivPower2);
            displayPower.setImageResource(Util.getResId("connect_15",mContext,R.drawable.class));
            TextView tvStatus = (TextView) findViewById(R.id.tvStatus2);
            stopPowerCircleAnimation();
            stopPowerIconAnimation();
            tvStatus.setText("");
            ImageView ivBattery = (ImageView) findViewById(R.id.ivBattery2);
            // Resource id 0 clears the image.
            ivBattery.setImageResource(0);
            ImageView ivSignal = (ImageView) findViewById(R.id.ivSignal2);
            ivSignal.setBackgroundResource(Util.getResId("signalbg_00",mContext,R.drawable.class));
            ivSignal.setImageResource(0);
            BleKeyButton displayAlarm =(BleKeyButton) findViewById(R.id.ivAlarm2);
            displayAlarm.setENABLED(false);

            TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName2);
            tvDeviceName.setText("");
            BleKeyButton displayHome = (BleKeyButton) findViewById(R.id.ivHome2);
            displayHome.setENABLED(false);
            displayHome.setImageResource(Util.getResId("mode_10",mContext,R.drawable.class));
            ImageView homeBackGround = (ImageView) findViewById(R.id.mode_home_circle2);
            homeBackGround.setBackgroundResource(0);
            homeBackGround.setImageResource(0);
            ImageView displayProximity = (ImageView) findViewById(R.id.ivProximity2);
            displayProximity.setImageResource(Util.getResId("proximity_12distance3",mContext,R.drawable.class));
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar2);
            BleKeyButton displaySilence =(BleKeyButton) findViewById(R.id.ivSilence2);
            seekBar.setEnabled(false);
            displaySilence.setENABLED(false);
            displaySilence.setImageResource(R.drawable.alarm_13);
            // If the disconnect was not manual, the power button stays on and the home-mode icon
            // shows whether the device is inside or outside the safe zone. After a manual
            // disconnect, the button is turned on only while a scan is running.
            if (!mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
                turnonPowerbtn();

                if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2)) {
                    BleKeyButton mHomeModeButton = (BleKeyButton) findViewById(R.id.ivHome2);
                    ImageView mHomeModeCircleBG = (ImageView) findViewById(R.id.mode_home_circle2);

                    // These image pairs must match the ones set in handleGeofenceTransition:
                    // mode_24/mode_22 after an exit, and mode_9/mode_21 after an entry.
                    if (mKeyGuardProBLEService2.isExitSafeZone()){
                        mHomeModeButton.setImageResource(Util.getResId("mode_24",mContext,R.drawable.class));
                        mHomeModeCircleBG.setImageResource(Util.getResId("mode_22",mContext,R.drawable.class));
                    }else {
                        mHomeModeButton.setImageResource(Util.getResId("mode_9",mContext,R.drawable.class));
                        mHomeModeCircleBG.setImageResource(Util.getResId("mode_21",mContext,R.drawable.class));
                    }
                }
            }else{
                if (mKeyGuardProBLEService2.isScanning()){
                    turnonPowerbtn();
                }
            }
            AutoResizeTextView mKey2Version = (AutoResizeTextView) findViewById(R.id.tvVersion2);
            mKey2Version.setVisibility(View.GONE);
        }


        /**
         * The running power animations are stopped before the icon and circle are set to green, so
         * the animation cannot overwrite the green state.
         */
        private void changeUIWhenConnected(){
            BleKeyButton displayAlarm =(BleKeyButton) findViewById(R.id.ivAlarm2);
            displayAlarm.setENABLED(true);
            TextView tvStatus = (TextView) findViewById(R.id.tvStatus2);
            tvStatus.setText(getResources().getText(R.string.connect_connected));
            stopPowerCircleAnimation();
            stopPowerIconAnimation();
            setPowerIconGreen();
            setPowerCircleGreen();
            BleKeyButton displayHome = (BleKeyButton) findViewById(R.id.ivHome2);
            displayHome.setENABLED(true);
        }

        /**
         * mUpdateDialog is shared by the update, recommended-upgrade and error dialogs, so any
         * dialog it holds is dismissed before it is replaced. The press-key dialog is closed too.
         */
        private void showOADUpdateConfirmDialog(final BluetoothDevice bleDevice) {
            hideOADUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                // This dialog calls connectPeripheralAndUpdate, while the two
                                // upgrade dialogs call connectPeripheralAndRequestUpdate.
                                outerActivity().mKeyGuardProBLEService2.connectPeripheralAndUpdate(bleDevice);
                                showProgressDialog();
                            }
                    ).setOnCancelListener((DialogInterface dialog) -> {
                dialog.dismiss();
                if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                }
            })
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }

        /**
         * This dismisses whatever mUpdateDialog currently holds, whichever show method created it.
         */
        private void hideOADUpgradeConfirmDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }

        /**
         * The flow is the same as showOADUpdateConfirmDialog, but the message differs and the
         * confirm button asks the device to request the update.
         */
        private void showUpgradeRecommendedConfirmDialog(final BluetoothDevice bleDevice) {
            hideUpgradeRecommandedConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updaterecommanded_msg)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                outerActivity().mKeyGuardProBLEService2.connectPeripheralAndRequestUpdate(bleDevice);
                                showProgressDialog();

                            }
                    ).setOnCancelListener((DialogInterface dialog) -> {
                dialog.dismiss();
                if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                }
            })
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }


        /**
         * This is the same as hideOADUpgradeConfirmDialog, because both act on mUpdateDialog.
         */
        private void hideUpgradeRecommandedConfirmDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }

        /**
         * This has the same message as the OAD dialog but the same confirm action as the
         * recommended-upgrade dialog.
         */
        private void showUpgradeConfirmDialog(final BluetoothDevice bleDevice) {
            hideUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                outerActivity().mKeyGuardProBLEService2.connectPeripheralAndRequestUpdate(bleDevice);
                                showProgressDialog();
                            }
                    ).setOnCancelListener((DialogInterface dialog) -> {
                dialog.dismiss();
                if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                }
            })
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }


        private void hideUpgradeConfirmDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }


        /**
         * The dialog has no buttons and closes only through cancel, which also turns the power
         * button off.
         */
        private void showPressKeyDialog() {
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.pairdialogbox_title)
                    .setMessage(R.string.pairdialogbox_msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                        turnoffPowerBtn();
                    });
            mDialog = builder.create();
            mDialog.show();
        }

        private void hidePressKeyDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        // Reports true whether or not Google Play services are available.
        private boolean servicesConnected() {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainControlActivity.this);

            if (resultCode == ConnectionResult.SUCCESS) {
                Log.d("Geofence Detection", "SERVICE IS OK");
                return true;
            } else {
                return true;
            }
        }


        /**
         * This starts the firmware update through key 2's service.
         */
        private void FullPathFwFileForPeripheralUpdate(){
            mKeyGuardProBLEService2.ConnectPeripheralAndStartFwUpdate();
        }

        /**
         * Any progress or press-key dialog is cleared first, so the error is the only dialog left
         * on screen.
         */
        private void showUpdateErrorDialog() {
            hideProgressDialog();
            hidePressKeyDialog();
            hideUpdateErrorDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updateerror_title)
                    .setMessage(R.string.updateerror_msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }

        private void hideUpdateErrorDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }
        /**
         * CancelFlag is checked only after the progress and error dialogs are hidden. While the
         * flag is set, a call here therefore removes the progress dialog and shows nothing in its
         * place.
         */
        private void showProgressDialog() {
            hideProgressDialog();
            hideUpdateErrorDialog();

            if (CancelFlag) {
                return;
            }

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(MainControlActivity.this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgress(0);
            mProgressDialog.setMessage(MainControlActivity.this.getResources().getString(R.string.update_msg));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            // Cancelling the progress dialog does not stop the update. It only opens the
            // confirmation, and only the confirm button there stops the transfer.
            mProgressDialog.setOnCancelListener((DialogInterface dialog) -> {
                showCancelUpgradeConfirmDialog();
            });
            // Progress is measured on a 0 to 1000 scale, so a value of 250 fills a quarter of the
            // bar.
            mProgressDialog.setMax(1000);
            mProgressDialog.show();
        }

        private void hideProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        /**
         * This dialog and the press-key dialog share mDialog, so each hide method dismisses
         * whichever of the two is showing.
         */
        private void showUsedDialog(String name) {
            hidePressKeyDialog();
            hideUsedDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            // A null or empty name is replaced by the default device-name string before it is
            // formatted into the message.
            if (name == null || name.equals("")){
                name = getResources().getString(R.string.devicename);
            }
            String msg = String.format(getResources().getString(R.string.repair_msg),name);

            builder.setTitle(R.string.repair_title)
                    .setMessage(msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                    });
            mDialog = builder.create();
            mDialog.show();
        }

        private void hideUsedDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        /**
         * This listener only dismisses the dialog.
         */
        class DialogCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        /**
         * CancelFlag keeps these alerts from stacking. A second call does nothing until the open
         * alert is answered with yes or cancelled.
         */
        void NearAlarm() {
            if (!CancelFlag) {
                CancelFlag = true;
                String deviceName;
                deviceName = mKeyGuardProBLEService2.getBleDeviceName(ADDRESS_FOR_CONNECTION_2);
                String noticeMessage = String.format(getResources().getString(R.string.out_of_range), deviceName);
                new android.app.AlertDialog.Builder(MainControlActivity.this)
                        .setMessage(noticeMessage)
                        .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> {
                            dialog.dismiss();
                            CancelFlag = false;
                        })
                        .setOnCancelListener((DialogInterface dialog) -> {
                            dialog.dismiss();
                            CancelFlag = false;
                        })
                        .show();
            }
        }

        /**
         * Dismissing this dialog closes the whole activity.
         */
        private void showBTDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.bt_notenable_title)
                    .setMessage(R.string.bt_notenable_msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                        outerActivity().finish();
                    });
            builder.create().show();
        }
        private void showLocationActivityDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.cldenied_title)
                    .setMessage(R.string.cldenied_msg)
                    .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());
            builder.create().show();
        }
        private void showSafeZoneDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.safezonerestricted_title)
                    .setMessage(R.string.safezonerestricted_msg)
                    .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());
            builder.create().show();
        }

        private void showAccuracyDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.locationaccuracy_title)
                    .setMessage(R.string.locationaccuracy_msg)
                    .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());
            builder.create().show();
        }

        /**
         * CancelFlag stays true while this dialog is open. NearAlarm reads the same flag, so no
         * out-of-range alert can appear during the confirmation. In the same way, an open
         * out-of-range alert keeps showProgressDialog from showing anything.
         */
        private void showCancelUpgradeConfirmDialog() {
            hideCancelDialog();
            CancelFlag = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.cancelupgrade_title)
                    .setMessage(R.string.cancelupgrade_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                // The update is stopped before the manual disconnect, and only
                                // then is the progress bar removed.
                                outerActivity().mKeyGuardProBLEService2.stopUpdate();
                                outerActivity().mKeyGuardProBLEService2.disconnectManually();
                                hideProgressDialog();
                                dialog.dismiss();
                                CancelFlag = false;
                            }
                    )
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                CancelFlag = false;
                            }
                    );
            mCancelUpgradeDialog = builder.create();
            mCancelUpgradeDialog.show();
        }

        /**
         * This clears CancelFlag even when no cancel dialog was ever shown.
         */
        private void hideCancelDialog() {
            if (mCancelUpgradeDialog != null) {
                mCancelUpgradeDialog.dismiss();
            }
            CancelFlag = false;
        }


        /**
         * The receiver dispatches on the broadcast action string, and any action it does not
         * recognize is shown as a toast.
         */
        public class GeofenceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the broadcast action
                String action = intent.getAction();
                if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR")) {
                    handleGeofenceError(context, intent);
                } else if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED")
                        || TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED")) {
                    handleGeofenceStatus(context, intent);
                } else if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCE_TRANSITION")) {
                    handleGeofenceTransition(context, intent);
                } else if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCE_POPUPALARM")) {
                    // The out-of-range alarm pops up only while key 2 is disconnected.
                    if (!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                        mKey2.popupOutOfRangeAtHomeModeAlarm();
                    }
                } else {
                    Toast.makeText(context, "invalid action", Toast.LENGTH_LONG).show();
                }
            }

            private void handleGeofenceStatus(Context context, Intent intent) {
                Log.d("MainControlActivity", "handle Status");
            }

            private void handleGeofenceTransition(Context context, Intent intent) {
                BleKeyButton mHomeModeButton =(BleKeyButton) findViewById(R.id.ivHome2);
                ImageView mHomeModeCircleBG = (ImageView) findViewById(R.id.mode_home_circle2);

                Bundle b = intent.getExtras();
                int geofenceTransition = b.getInt("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_TRANSITION_TYPE");
                // Transition types other than enter and exit leave the mode and the icons
                // unchanged.
                switch (geofenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        // On entry, proximity mode is set to 3. It is written to the device only
                        // while the device is connected.
                        mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2,3);
                        if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                        }
                        mHomeModeButton.setImageResource(Util.getResId("mode_9",mContext,R.drawable.class));
                        mHomeModeCircleBG.setImageResource(Util.getResId("mode_21",mContext,R.drawable.class));
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        // On exit, the mode goes back to the profile's mCurrentMode. With no
                        // profile, neither the mode nor the icons change.
                        KeyGuardProProfile keyGuardProProfile = mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2);
                        if (keyGuardProProfile != null) {
                            mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, keyGuardProProfile.mCurrentMode);
                            if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                                mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                            }
                            mHomeModeButton.setImageResource(Util.getResId("mode_24",mContext,R.drawable.class));
                            mHomeModeCircleBG.setImageResource(Util.getResId("mode_22",mContext,R.drawable.class));
                        }
                        break;
                }
            }

            private void handleGeofenceError(Context context, Intent intent) {
                String msg = intent.getStringExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS");
                Log.e("Geofence Detection", msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The lambdas in the dialogs use this to reach the activity's service field and finish().
         */
        private MainControlActivity outerActivity() {
            return MainControlActivity.this;
        }
    }
}
