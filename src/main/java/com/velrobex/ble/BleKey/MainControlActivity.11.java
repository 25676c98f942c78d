package com.velrobex.ble.BleKey;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.velrobex.DKBLEService.KeyGuardProProfile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements EasyPermissions.PermissionCallbacks
		   ,EasyPermissions.RationaleCallbacks{

	KeyGuardProBLEService mKeyGuardProBLEService;
	Context mContext;

	static String ADDRESS_FOR_CONNECTION = "";

    private KEY1 mKey1;

    // class for UI control
    class KEY1 {
        /**
         * The update, upgrade-recommended, upgrade and error dialogs all share mUpdateDialog. Any
         * of their hide methods dismisses whichever of them is showing, and showing one replaces
         * the last.
         */
        private AlertDialog mUpdateDialog;
        private AlertDialog mDialog;
        private ProgressDialog mProgressDialog;
        private AlertDialog mCancelUpgradeDialog;
        /**
         * Set while the out-of-range alert or the cancel-upgrade confirmation is open. While it is
         * true, showProgressDialog returns without showing anything.
         */
        private boolean CancelFlag;

    	class DialogCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Whichever button was pressed, this only dismisses the dialog.
				dialog.dismiss();
			}
		}

		/**
		 * UI controlled by BLE Service
		 */

        //region Main UI Control
        private void changeUIWhenDisconnected() {
            BleKeyButton BfBtnPower = (BleKeyButton) findViewById(R.id.ivPower);
            BfBtnPower.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_15", mContext, R.drawable.class));

            TextView tvStatus = (TextView) findViewById(R.id.tvStatus);

            stopPowerCircleAnimation();
            stopPowerIconAnimation();
            tvStatus.setText("");

            ImageView ivBattery = (ImageView) findViewById(R.id.ivBattery);
            // Resource id 0 clears the image, so no battery level is shown while disconnected.
            ivBattery.setImageResource(0);

            ImageView ivSignal = (ImageView) findViewById(R.id.ivSignal);
            ivSignal.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("signalbg_00", mContext, R.drawable.class));
            ivSignal.setImageResource(0);

            BleKeyButton BfBtnAlert = (BleKeyButton) findViewById(R.id.ivAlarm);
            // Alarm, home, silence and the seekbar are disabled while disconnected and enabled
            // again in changeUIWhenConnected. The silence button and seekbar are not re-enabled
            // there.
            BfBtnAlert.setENABLED(false);

            TextView tvName = (TextView) findViewById(R.id.tvDeviceName);
            tvName.setText("");

            BleKeyButton buttonHome = ((BleKeyButton) findViewById(R.id.ivHome));
            buttonHome.setENABLED(false);
            buttonHome.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", mContext, R.drawable.class));

            ImageView homecircle = (ImageView) findViewById(R.id.mode_home_circle);
            homecircle.setBackgroundResource(0);
            homecircle.setImageResource(0);

            ImageView ivProximity = (ImageView) findViewById(R.id.ivProximity);
            ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));

            SeekBar seekbar=(SeekBar) findViewById(R.id.seekbar);
            seekbar.setEnabled(false);

            BleKeyButton ivSilence=(BleKeyButton) findViewById(R.id.ivSilence);
            ivSilence.setENABLED(false);
			ivSilence.setImageResource(R.drawable.alarm_13);

            // The power button is turned back on when the link dropped without a manual
            // disconnect. After a manual disconnect, it is turned on only while the service is
            // scanning.
            if (mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION) == false) {
                turnonPowerbtn();
                if(mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION)){
                    // The home icons show the safe-zone side, outside or inside, only when the
                    // safe zone has been triggered for this address.
                    if(mKeyGuardProBLEService.isExitSafeZone()) {
                        ((BleKeyButton) findViewById(R.id.ivHome)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", mContext, R.drawable.class));
                        ((ImageView) findViewById(R.id.mode_home_circle)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", mContext, R.drawable.class));
                    } else {
                        ((BleKeyButton) findViewById(R.id.ivHome)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                        ((ImageView) findViewById(R.id.mode_home_circle)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                    }
                }
            }else {
                if (mKeyGuardProBLEService.isScanning() == true) {
                    turnonPowerbtn();
                }
            }

            AutoResizeTextView tvVersion =(AutoResizeTextView) MainControlActivity.this.findViewById(R.id.tvVersion);
            // The version text is hidden whenever the link is down.
            tvVersion.setVisibility(View.GONE);

        }

        private void changeUIWhenConnected() {
        	BleKeyButton BfBtnAlert = (BleKeyButton) findViewById(R.id.ivAlarm);
        	BfBtnAlert.setENABLED(true);

        	TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
        	tvStatus.setText(getResources().getText(R.string.connect_connected));
        	// Both power animations are stopped before the green icon and circle are set, so the
        	// green state is not overwritten by a running animation.
        	stopPowerCircleAnimation();
        	stopPowerIconAnimation();
        	setPowerIconGreen();
        	setPowerCircleGreen();

			BleKeyButton buttonHome = ((BleKeyButton) findViewById(R.id.ivHome));
			buttonHome.setENABLED(true);
		}

        //endregion

        //region OAD Mode
        private void showOADUpdateConfirmDialog(final BluetoothDevice device) {
            // Hiding first keeps only one update dialog and one press-key dialog on screen when
            // this is called again.
            hideOADUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        // The dialog is dismissed before the connect-and-update request. The
                        // progress dialog is shown last, so it sits on top.
                        dialogInterface.dismiss();

                        outerActivity().mKeyGuardProBLEService.connectPeripheralAndUpdate(device);

                        showProgressDialog();

                    })
                    .setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();


                        // Declining only restarts the scan when the address is not connected. A
                        // live connection is left as it is.
                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    });
            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideOADUpgradeConfirmDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }
        //endregion

        //region Platform Upgrade Recommanded
        private void showUpgradeRecommendedConfirmDialog(final BluetoothDevice device) {
            // This shares mUpdateDialog with the other update dialogs, so any update dialog
            // already showing is dismissed here.
            hideUpgradeRecommandedConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updaterecommanded_msg)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        // This requests an update, while the OAD dialog calls
                        // connectPeripheralAndUpdate directly.
                        outerActivity().mKeyGuardProBLEService.connectPeripheralAndRequestUpdate(device);

                        showProgressDialog();

                    })
                    .setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    });
            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideUpgradeRecommandedConfirmDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }

        //endregion

        //region Platform Upgrade Control
        private void showUpgradeConfirmDialog(final BluetoothDevice device) {
            // Like the recommended dialog, only the message differs, and the same request is made
            // on confirm.
            hideUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        outerActivity().mKeyGuardProBLEService.connectPeripheralAndRequestUpdate(device);

                        showProgressDialog();

                    })
                    .setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    });
            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideUpgradeConfirmDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }

        //endregion

        //region Pair Control
        private void showPressKeyDialog() {
            // mDialog is shared with the used-device dialog, so showing this one dismisses that
            // one.
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.pairdialogbox_title)
                    .setMessage(R.string.pairdialogbox_msg)
                                        .setOnCancelListener(dialogInterface -> {
											dialogInterface.dismiss();

											// Cancelling the pairing prompt turns the power button
											// off.
											turnoffPowerBtn();
										})
            ;
			mDialog = dialog.create();
            mDialog.show();
        }

        private void hidePressKeyDialog() {
            if (mDialog != null)
                mDialog.dismiss();
        }
        //endregion

        private boolean servicesConnected() {
            if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainControlActivity.this) == ConnectionResult.SUCCESS) {
                Log.d("Geofence Detection", "SERVICE IS OK");
                return true;
            }
            else {
                return true;
            }
        }

        private void FullPathFwFileForPeripheralUpdate() {
            mKeyGuardProBLEService.ConnectPeripheralAndStartFwUpdate();
        }

        //region Platform Upgrade ERROR Dialog
        private void showUpdateErrorDialog() {
            // The progress, press-key and any other update dialog are dismissed, so the error is
            // the only dialog left.
            hideProgressDialog();
            hidePressKeyDialog();
            hideUpdateErrorDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updateerror_title)
                    .setMessage(R.string.updateerror_msg)
                    .setOnCancelListener(dialogInterface -> dialogInterface.dismiss());

            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideUpdateErrorDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }

        //endregion

        //region Progress Dialog


        private void showProgressDialog() {
            hideProgressDialog();
            hideUpdateErrorDialog();

			// While the cancel-upgrade confirmation or the out-of-range alert is open, no progress
			// dialog is shown. The hides above still run first.
			if(CancelFlag)
				return;

			// The dialog is created once and reused. Every field below is reset on each show, so
			// no progress or listener carries over from the last update.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MainControlActivity.this);
			}


			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(0);

			mProgressDialog.setMessage(getResources().getString(R.string.update_msg));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			// Cancelling with back or an outside tap does not stop the update. It asks for
			// confirmation first.
			mProgressDialog.setOnCancelListener((dlg) -> {
                showCancelUpgradeConfirmDialog();
            });
			// Progress values are read against 1000, so setProgress(500) fills half the bar.
			mProgressDialog.setMax(1000);
			mProgressDialog.show();

        }

        private void hideProgressDialog() {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }


        //endregion

        //region Used Dialog Control
        private void showUsedDialog(String DeviceName) {
            // mDialog is shared with the press-key dialog, so only one of the two is ever showing.
            hidePressKeyDialog();
            hideUsedDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

			// A null or empty name falls back to the default device-name string before it is put
			// into the repair message.
			if (DeviceName == null || DeviceName.equals("")) {
				DeviceName = getResources().getString(R.string.devicename);
			}
			String repairString = String.format(getResources().getString(R.string.repair_msg), DeviceName);

			dialog.setTitle(R.string.repair_title)
					.setMessage(repairString)
                    .setOnCancelListener(dlg -> {
                        dlg.dismiss();
                    });
			mDialog = dialog.create();
            mDialog.show();
        }

        private void hideUsedDialog() {
            if (mDialog != null)
                mDialog.dismiss();
        }
        //endregion

		//region Distance control
		void NearAlarm() {
			// The flag stops repeated calls from stacking alerts. Only yes or cancel clears it.
			// While this alert is open, progress dialogs are suppressed as well.
			if (CancelFlag == false) {
				CancelFlag = true;
				String name = mKeyGuardProBLEService.getBleDeviceName(ADDRESS_FOR_CONNECTION);
				String msg = String.format(getResources().getString(R.string.out_of_range), name);
				new android.app.AlertDialog.Builder(MainControlActivity.this)
						.setMessage(msg)
						.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
												dialogInterface.dismiss();
												CancelFlag = false;
											})
						.setOnCancelListener(dialogInterface -> {
									dialogInterface.dismiss();
									CancelFlag = false;
								}
						).show();
			}
		}

        //endregion

        private void showBTDenyDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.bt_notenable_title)
					.setMessage(R.string.bt_notenable_msg)
					.setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();

                        // Cancelling the Bluetooth prompt closes the whole activity.
                        outerActivity().finish();
                    });
			dialog.create().show();
        }

        private void showLocationActivityDenyDialog() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.cldenied_title)
					.setMessage(R.string.cldenied_msg)
					.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
					.setOnCancelListener(dialogInterface -> {
                            dialogInterface.dismiss();
                        });
			dialog.create().show();
        }

        private void showSafeZoneDenyDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.safezonerestricted_title)
					.setMessage(R.string.safezonerestricted_msg)
					.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
					.setOnCancelListener(dialogInterface -> {
                            dialogInterface.dismiss();
                        });
			dialog.create().show();
        }

        private void showAccuracyDenyDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.locationaccuracy_title)
					.setMessage(R.string.locationaccuracy_msg)
					.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
					.setOnCancelListener(dialogInterface -> {
                            dialogInterface.dismiss();
                        });
			dialog.create().show();
        }

        //region Cancel Upgrade
        private void showCancelUpgradeConfirmDialog() {
            // This also clears CancelFlag, so the flag must be set after this call.
            hideCancelDialog();

            CancelFlag = true;

            AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.cancelupgrade_title)
					.setMessage(R.string.cancelupgrade_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        // The update is stopped before the manual disconnect. That disconnect is
                        // what changeUIWhenDisconnected checks, so the power button is only turned
                        // back on if a scan is running.
                        outerActivity().mKeyGuardProBLEService.stopUpdate();
                        outerActivity().mKeyGuardProBLEService.disconnectManually();

                        hideProgressDialog();
                        dialogInterface.dismiss();

                        CancelFlag = false;
                    })
					.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        CancelFlag = false;
                    });
			mCancelUpgradeDialog = dialog.create();
            mCancelUpgradeDialog.show();
        }

        private void hideCancelDialog() {
            // CancelFlag is cleared even when no confirmation dialog exists yet.
            if (mCancelUpgradeDialog != null) {
                mCancelUpgradeDialog.dismiss();
            }
			CancelFlag = false;
        }


		private void stopKeyPageKeyIconAnimation() {
			ImageView iv = (ImageView) findViewById(R.id.keyindicator);

			// The image is cleared as well as the animation, so the indicator ends up blank rather
			// than frozen on a frame.
			iv.setImageResource(0);
			iv.clearAnimation();
		}

		private void startKeyPageKeyIconAnimation() {

			// The animation is loaded again on each call and restarts on the chosen icon.
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
			ImageView iv = (ImageView) findViewById(R.id.keyindicator);
			// The n5_04 icon needs both a triggered safe zone and no manual disconnect. Any other
			// state shows n5_02.
			if(mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION) && !mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
				iv.setImageResource(R.drawable.n5_04);
			else
				iv.setImageResource(R.drawable.n5_02);
			iv.startAnimation(anim);

		}


        private MainControlActivity outerActivity() {
            // Lambdas inside KEY1 need this to reach the activity's service field and finish().
            return MainControlActivity.this;
        }


        //endregion

        // receives the geofence broadcasts
        public class GeofenceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Actions are compared with TextUtils.equals, so a null action matches none of
                // them and ends in the toast.
                if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR")) {
                    handleGeofenceError(context, intent);
                } else if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED")
                        || TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED")) {
                    handleGeofenceStatus(context, intent);
                } else if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCE_TRANSITION")) {
                    handleGeofenceTransition(context, intent);
                } else if (TextUtils.equals(action, "com.velrobex.DKGeoFence.ACTION_GEOFENCE_POPUPALARM")) {
                    // The popup alarm is forwarded only while this address is disconnected.
                    // Broadcasts that arrive while connected are dropped.
                    if (!mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                        mKey1.popupOutOfRangeAtHomeModeAlarm();
                    }
                } else {
                    // Any action not matched above shows a toast instead of being ignored
                    // silently.
                    Toast.makeText(context, "invalid action", Toast.LENGTH_LONG).show();
                }
            }

            private void handleGeofenceStatus(Context context, Intent intent) {
                Log.d("MainControlActivity", "handle Status");
            }

            private void handleGeofenceTransition(Context context, Intent intent) {

                BleKeyButton ivHome = (BleKeyButton) findViewById(R.id.ivHome);
                ImageView home_circle = (ImageView) findViewById(R.id.mode_home_circle);
                // Only 1 and 2 are acted on. Any other value falls through to default and changes
                // nothing.
                int state = intent.getExtras().getInt("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_TRANSITION_TYPE");

                switch (state) {
                    // entered the safe zone
                    case 1:
                        // Entering the safe zone forces mode 3 for this address. The mode is
                        // written to the peripheral only while connected; otherwise it is only
                        // stored in the service.
                        mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, 3);

                        if(mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                        }

                        ivHome.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                        home_circle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                        break;

                    // left the safe zone
                    case 2:
                        // Leaving the safe zone restores the profile's current mode. If there is
                        // no profile, neither the mode nor the home icons change.
                        KeyGuardProProfile profile = mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION);
                        if(profile != null)
                        {
                            mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, profile.mCurrentMode);

                            if(mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                                mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                            }

                            ivHome.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", mContext, R.drawable.class));
                            home_circle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", mContext, R.drawable.class));
                        }
                        break;

                    default:
                        break;
                }
            }

            private void handleGeofenceError(Context context, Intent intent) {
                String errorMsg = intent.getStringExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS");
                Log.e("Geofence Detection", errorMsg);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
