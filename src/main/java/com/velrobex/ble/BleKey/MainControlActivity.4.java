package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.velrobex.DKBLEService2.Util;
import com.google.android.gms.location.Geofence;
import com.google.common.base.CharMatcher;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {
	static String ADDRESS_FOR_CONNECTION = "";
    static String ADDRESS_FOR_CONNECTION_2 = "";

    List<Geofence> mCurrentGeofences;

    KeyGuardProBLEService mKeyGuardProBLEService;
    private com.velrobex.DKBLEService2.KeyGuardProBLEService mKeyGuardProBLEService2;
    private boolean isToOtherPage = false;

	//camera permission
	private static final String[] CAMERA_AND_STORAGE =
            {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private KEY2 mKey2;
	private KEY1 mKey1;
	private Handler mHandler;

	Context mContext;

    /**
     * Binds the second key's controls to mKeyGuardProBLEService2 and ADDRESS_FOR_CONNECTION_2.
     * Every listener reads that field at event time, so a later change of address takes effect
     * without rebinding.
     */
    class KEY2 {
        private AlertDialog mChangeNameDialog;

        private GeofenceReceiver mGeofenceReceiver;
        private IntentFilter mIntentFilter;

        // Resets the alarm button after the find-me alert has been sent
        private Runnable mStopAlarmAnimation = new Runnable() {
            @Override
            public void run() {
                stopAlarmAnimation();
            }
        };

        private void init () {

            mGeofenceReceiver = new MainControlActivity.GeofenceReceiver();
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCE_POPUPALARM");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCE_TRANSITION");
            // Only intents carrying this category, or no category, match this filter. All five
            // geofence actions share it.
            mIntentFilter.addCategory("com.velrobex.DKGeoFence.CATEGORY_LOCATION_SERVICES");
            // Geofence list starts empty each time init runs.
            mCurrentGeofences = new ArrayList<>();

            ((TextView) findViewById(R.id.tvDeviceName2)).setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialogbox_changename, null);
                builder.setView(dialogView)
                        .setMessage(R.string.change_device_name)
                        .setTitle(R.string.change_device_name_title)
                        .setPositiveButton(R.string.submit, (dialogInterface, i) -> {
                            // The dialog is dismissed before validation, so a rejected name shows
                            // only a toast and the user must reopen the dialog.
                            dialogInterface.dismiss();
                            String newDeviceName = ((EditText) dialogView
                                    .findViewById(R.id.newdevicename)).getText().toString();
                            // An empty name closes the dialog silently. Otherwise a name must be
                            // all ASCII and at most 19 characters. For example, a 20-character
                            // ASCII name is rejected with the max-length toast, and nothing is
                            // sent to the device.
                            if(newDeviceName.length()==0 || newDeviceName.equals("")) {
                                return;
                            } else if (CharMatcher.ASCII.matchesAllOf(newDeviceName)==false) {
                                Toast toast = Toast.makeText(mContext,
                                        getResources().
                                                getString(R.string.detail_NewdeviceName_char_unsupport), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            } else if (newDeviceName.length() > 19) {
                                Toast toast = Toast.makeText(mContext,
                                        getResources().
                                                getString(R.string.detail_NewdeviceName_maxlen), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }

                            ((TextView) findViewById(R.id.tvDeviceName2)).
                                    setText(newDeviceName);
                            // The new name is shown, sent to the device, and then saved from the
                            // key-name label, so the saved name is the text in that label.
                            mKeyGuardProBLEService2.changeDeviceName(ADDRESS_FOR_CONNECTION_2, newDeviceName);
                            TextView keyNameText = findViewById(R.id.key_name2);
                            keyNameText.setText(newDeviceName);
                            saveDataKey2(keyNameText.getText().toString(), ADDRESS_FOR_CONNECTION_2);
                        })
                        .setOnCancelListener(dialogInterface -> dialogInterface.dismiss())
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());

                mChangeNameDialog = builder.create();
                mChangeNameDialog.show();
            });

            BleKeyButton mBtnKeyFinder = findViewById(R.id.ivAlarm2);
            mBtnKeyFinder.setOnClickListener(view -> {
                if(((BleKeyButton)findViewById(R.id.ivAlarm2)).isENABLED()) {
                    startAlarmAnimation();
                    if(mKeyGuardProBLEService2 != null) {
                        mKeyGuardProBLEService2.alertfindme(ADDRESS_FOR_CONNECTION_2);
                        // Removing any pending stop before posting means repeated taps restart the
                        // 3000 ms window instead of stopping the animation early. If the service
                        // is null, the animation starts but nothing is posted to stop it.
                        mHandler.removeCallbacks(mStopAlarmAnimation);
                        mHandler.postDelayed(mStopAlarmAnimation, 3000);
                    }
                }
            });
            mBtnKeyFinder.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton foundMeAlarmBtn = findViewById(R.id.ivAlarm2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        foundMeAlarmBtn.setBackgroundResource(Util.
                                getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        foundMeAlarmBtn.setBackgroundResource(Util.
                                getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still runs
                // after the pressed-state artwork is swapped.
                return false;
            });

            BleKeyButton mBtnLcation = findViewById(R.id.ivLocation2);
            mBtnLcation.setOnClickListener(view -> {
                // The location manager is checked before asking for a coordinate. Without a
                // coordinate, the location page is not opened.
                mKeyGuardProBLEService2.mlm.checkLocationManager();
                if (mKeyGuardProBLEService2.mlm.getCoordinate()) {
                    Intent intent = new Intent(mContext, LocationActivity2.class);
                    intent.putExtra("com.velrobex.KeyGuardProBLEService2.EXTRA_DATA", ADDRESS_FOR_CONNECTION_2);
                    startActivity(intent);

                    // Marks that this activity is leaving for one of its own pages.
                    isToOtherPage = true;
                } else {
                    showLocationActivityDenyDialog();
                }
            });
            mBtnLcation.setOnTouchListener((view, motionEvent) -> {
                ImageView modeUpper = findViewById(R.id.mode_upper2);
                ImageView btnLocation = findViewById(R.id.ivLocation2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        modeUpper.setVisibility(View.VISIBLE);
                        btnLocation.setImageResource(Util.
                                getResId("mode_11", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        modeUpper.setVisibility(View.GONE);
                        // On release, the idle icon is restored only when location is not
                        // triggered, so the triggered icon stays visible.
                        if (!mKeyGuardProBLEService2.isLocationTriggered(ADDRESS_FOR_CONNECTION_2)) {
                            btnLocation.setImageResource(Util.
                                    getResId("mode_12", mContext, R.drawable.class));
                        }
                        break;
                }
                return false;
            });

            ImageView mBtnCamera = findViewById(R.id.ivCamera2);
            mBtnCamera.setOnClickListener(view -> {
                // The camera is offered only while the second key is connected. Otherwise the tap
                // is ignored.
                if (!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    return;
                } else {
                    checkCameraPermission_2();
                }
            });
            mBtnCamera.setOnTouchListener((view, motionEvent) -> {
                ImageView ivModeLower = findViewById(R.id.mode_lower2);
                ImageView btnCamera = findViewById(R.id.ivCamera2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivModeLower.setVisibility(View.VISIBLE);
                        btnCamera.setImageResource(Util.
                                getResId("mode_13", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        ivModeLower.setVisibility(View.GONE);
                        btnCamera.setImageResource(Util.
                                getResId("mode_14", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            BleKeyButton mBtnHome = findViewById(R.id.ivHome2);
            mBtnHome.setOnClickListener(view -> {
                if (mBtnHome.isENABLED() ) {
                    // A triggered safe zone can only be deleted from here. Adding one needs a
                    // coordinate first and then good accuracy, each refused with its own dialog.
                    if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2)) {
                        deleteSafeZoneDialog();
                    } else {
                        mKeyGuardProBLEService2.mlm.checkLocationManager();
                        if (!mKeyGuardProBLEService2.mlm.getCoordinate()) {
                            showSafeZoneDenyDialog();
                            return;
                        }
                        if (!mKeyGuardProBLEService2.mlm.isAccuracyGood()) {
                            showAccuracyDenyDialog();
                            return;
                        }
                        addSafeZoneDialog();
                    }
                }
            });
            mBtnHome.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton btnHome = findViewById(R.id.ivHome2);
                ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnHome.setImageResource(Util.
                                getResId("mode_9", mContext, R.drawable.class));
                        ivHomeCircle.setBackgroundResource(Util.
                                getResId("mode_18", mContext, R.drawable.class));
                        ivHomeCircle.setImageResource(Util.
                                getResId("mode_21", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnHome.setImageResource(Util.
                                getResId("mode_10", mContext, R.drawable.class));
                        // A resource id of 0 clears the circle's background and image on release.
                        ivHomeCircle.setBackgroundResource(0);
                        ivHomeCircle.setImageResource(0);
                        break;
                }
                return false;
            });

            BleKeyButton mBtnPower = findViewById(R.id.ivPower2);
            mBtnPower.setENABLED(true);
            mBtnPower.setOnClickListener(view -> {
                // Connected, or scanning after a manual disconnect, means the button turns power
                // off. Scanning without a manual disconnect, or any other state, turns it on.
                if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    turnoffPowerBtn();
                } else if (mKeyGuardProBLEService2.isScanning()) {
                    if (mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
                        turnoffPowerBtn();
                    } else {
                        turnonPowerbtn();
                    }
                } else {
                    turnonPowerbtn();
                }
            });
            mBtnPower.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton btn = findViewById(R.id.ivPower2);
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn.setBackgroundResource(Util.
                                getResId("connect_12", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn.setBackgroundResource(Util.
                                getResId("connect_11", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            SeekBar seekbar = findViewById(R.id.seekbar2);
            // The slider starts on the top step (mode 1) and stays disabled until a safe zone is
            // deleted.
            seekbar.setProgress(80);
            seekbar.setEnabled(false);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the last progress reported by onProgressChanged. A touch that never moves
                // the thumb leaves the earlier value, which is 0 before any change.
                int mSeekBarProgress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekBarProgress, boolean b) {
                    mSeekBarProgress = seekBarProgress;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snap to the nearest step and send the matching proximity mode
                    BleKeyButton mute = findViewById(R.id.ivSilence2);
                    int proximityTreeSold;
                    // Thresholds split the track into three steps: up to 20 snaps to 0 (mode 4),
                    // 21 to 59 snaps to 40 (mode 2), and 60 or more snaps to 80 (mode 1). For
                    // example, a release at 55 lands on 40 and sends mode 2. The mute button is
                    // usable only on the 80 step.
                    if (mSeekBarProgress <= 20) {
                        seekBar.setProgress(0);
                        mute.setENABLED(false);
                        mute.setImageResource(R.drawable.alarm_13);
                        mute.setVisibility(View.INVISIBLE);
                        proximityTreeSold = 4;
                    } else if (mSeekBarProgress < 60) {
                        seekBar.setProgress(40);
                        mute.setENABLED(false);
                        mute.setImageResource(R.drawable.alarm_13);
                        mute.setVisibility(View.INVISIBLE);
                        proximityTreeSold = 2;
                    } else {
                        seekBar.setProgress(80);
                        mute.setENABLED(true);
                        mute.setVisibility(View.VISIBLE);
                        proximityTreeSold = 1;
                    }
                    // The mode is stored before the write call, which takes only the address.
                    // Swapping these two calls would send the previous mode.
                    mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, proximityTreeSold);
                    mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                }
            });

            BleKeyButton mBtnSilence = findViewById(R.id.ivSilence2);
            mBtnSilence.setOnClickListener(view -> {
                BleKeyButton btnSilence = findViewById(R.id.ivSilence2);
                // The toggle reads the current silence state from the service. The icon is updated
                // before the service call.
                if (btnSilence.isENABLED() && mKeyGuardProBLEService2 != null) {
                    if (mKeyGuardProBLEService2.isSilenceMode(ADDRESS_FOR_CONNECTION_2)) {
                        btnSilence.setImageResource(R.drawable.alarm_13);
                        mKeyGuardProBLEService2.disableSilenceMode(ADDRESS_FOR_CONNECTION_2);
                    } else {
                        btnSilence.setImageResource(R.drawable.alarm_12); // Set this alarm icon to enabled status
                        mKeyGuardProBLEService2.enableSilenceMode(ADDRESS_FOR_CONNECTION_2);
                    }
                }
            });
            mBtnSilence.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton btnAlarm = findViewById(R.id.ivSilence2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnAlarm.setBackgroundResource(Util.
                                getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnAlarm.setBackgroundResource(Util.
                                getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            ImageView imgKeyPage = findViewById(R.id.ivKeyPage2);
            final LinearLayout layout = findViewById(R.id.keypage);
            final Animation animSlideIn = AnimationUtils.loadAnimation(MainControlActivity.this, R.anim.slide_in);
            imgKeyPage.setOnClickListener(view -> {
                // The layout is brought to the front and made clickable so taps do not fall
                // through to the controls behind it.
                layout.bringToFront();
                layout.setVisibility(View.VISIBLE);
                layout.setClickable(true);
                layout.setAnimation(animSlideIn);
                layout.animate();
                // Refreshes the key page for both keys. When none of the three states matches,
                // that key's page is left unchanged.
                if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    mKey2.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (mKeyGuardProBLEService2.isScanning()) {
                    mKey2.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (mKeyGuardProBLEService2.isDisconnected(ADDRESS_FOR_CONNECTION_2)) {
                    mKey2.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }
                if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    mKey1.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (mKeyGuardProBLEService.isScanning()) {
                    mKey1.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (mKeyGuardProBLEService.isDisconnected(ADDRESS_FOR_CONNECTION)) {
                    mKey1.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }
                animSlideIn.start();
            });
        }

        /**
         * EasyPermissions calls the method annotated with this request code again once all
         * requested permissions are granted. The code must match the one passed to
         * requestPermissions below.
         */
        @AfterPermissionGranted(113)
        public void checkCameraPermission_2() {
            if (hasCameraAndStoragePermission()) {
                Intent intent = new Intent(mContext, CameraActivity2.class);
                startActivity(intent);
                isToOtherPage = true;
            } else {
                EasyPermissions.requestPermissions(MainControlActivity.this, "Please enable Camera and Storage service", 113, CAMERA_AND_STORAGE);
            }
        }

        private void deleteSafeZoneDialog() {
            String safeZoneName = mKeyGuardProBLEService2.getSafeZoneName();
            String deleteSafeZoneMessageFilled = String.format(getString(R.string.disablesz_msg), safeZoneName);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.disablesz_title).setMessage(deleteSafeZoneMessageFilled)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        BleKeyButton homeBtn = findViewById(R.id.ivHome2);
                        ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                        ImageView proximityImg = findViewById(R.id.ivProximity2);
                        SeekBar seekbar = findViewById(R.id.seekbar2);
                        BleKeyButton mute = findViewById(R.id.ivSilence2);
                        homeBtn.setImageResource(Util.
                                getResId("mode_10", mContext, R.drawable.class));
                        ivHomeCircle.setBackgroundResource(0);
                        ivHomeCircle.setImageResource(0);
                        proximityImg.setImageResource(Util.
                                getResId("proximity_12distance2", mContext, R.drawable.class));

                        // Deleting the safe zone is the only place here that enables the slider.
                        // init leaves it disabled at 80.
                        seekbar.setEnabled(true);
                        int progress = seekbar.getProgress();
                        int proximityTreeSold;
                        // Maps the snapped progress back to a mode using the same steps as the
                        // slider. Any other value falls back to mode 1. Only the 80 step
                        // re-enables mute, matching the slider's own rule.
                        if (progress == 0) {
                            proximityTreeSold = 4;
                        } else if(progress == 40) {
                            proximityTreeSold = 2;
                        } else if(progress == 80) {
                            proximityTreeSold = 1;
                            mute.setENABLED(true);
                        } else {
                            proximityTreeSold = 1;
                        }
                        mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, proximityTreeSold);
                        mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                        // The UI and proximity mode are restored first, then the safe zone is
                        // removed locally and in the service.
                        removeSafeZone();
                        mKeyGuardProBLEService2.deleteSafeZone();
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        BleKeyButton homeBtn = findViewById(R.id.ivHome2);
                        ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                        ImageView proximityImg = findViewById(R.id.ivProximity2);
                        SeekBar seekbar = findViewById(R.id.seekbar2);
                        BleKeyButton mute = findViewById(R.id.ivSilence2);
                        // Cancel and the negative button both restore the active safe-zone look,
                        // keeping the slider and mute disabled. The icon depends on whether the
                        // key is currently outside the zone.
                        if (mKeyGuardProBLEService2.isExitSafeZone()) {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_24", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_22", mContext, R.drawable.class));
                        } else {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_9", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_21", mContext, R.drawable.class));
                        }
                        proximityImg.setImageResource(Util.
                                getResId("proximity_12distance3", mContext, R.drawable.class));
                        seekbar.setEnabled(false);
                        mute.setENABLED(false);
                    }).setNegativeButton(R.string.cancel, (dialog, id) -> {
                        dialog.dismiss();
                        BleKeyButton homeBtn = findViewById(R.id.ivHome2);
                        ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                        ImageView proximityImg = findViewById(R.id.ivProximity2);
                        SeekBar seekbar = findViewById(R.id.seekbar2);
                        BleKeyButton mute = findViewById(R.id.ivSilence2);
                        if (mKeyGuardProBLEService2.isExitSafeZone()) {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_24", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_22", mContext, R.drawable.class));
                        } else {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_9", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_21", mContext, R.drawable.class));
                        }
                        proximityImg.setImageResource(Util.
                                getResId("proximity_12distance3", mContext, R.drawable.class));
                        seekbar.setEnabled(false);
                        mute.setENABLED(false);
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
