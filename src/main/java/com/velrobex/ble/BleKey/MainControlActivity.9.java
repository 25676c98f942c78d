package com.velrobex.ble.BleKey;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity for the main controls. It receives the EasyPermissions callbacks for the camera and
 * storage request.
 */
public class MainControlActivity extends Activity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private boolean isToOtherPage = false;

    // permissions for Camera activity
    private static final String[] CAMERA_AND_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };


    /**
     * Static, so it is shared by every instance of the activity, and empty until an address is
     * assigned.
     */
    static String ADDRESS_FOR_CONNECTION = "";
    static String ADDRESS_FOR_CONNECTION_2 = "";

    KeyGuardProBLEService mKeyGuardProBLEService;
    private com.velrobex.DKBLEService2.KeyGuardProBLEService mKeyGuardProBLEService2;
    private Handler mHandler;
    private KEY1 mKey1;
    private KEY2 mKey2;

    List<Geofence> mCurrentGeofences;
    Context mContext;

    /**
     * Wires the main control screen for the first key. Every button here talks to
     * mKeyGuardProBLEService using ADDRESS_FOR_CONNECTION; the key page also reads the second
     * service with ADDRESS_FOR_CONNECTION_2.
     */
    class KEY1 {
        private AlertDialog mChangeNameDialog;
        private Runnable mStopAlarmAnimation;
        private GeofenceReceiver mGeofenceReceiver;
        private IntentFilter mIntentFilter;

        /**
         * Builds the geofence receiver and its filter with five actions and one category, but does
         * not register the receiver. Each call also replaces mCurrentGeofences with a new empty
         * list.
         */
        private void init() {
            mGeofenceReceiver = new GeofenceReceiver();
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR");

            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCE_POPUPALARM");
            mIntentFilter.addAction("com.velrobex.DKGeoFence.ACTION_GEOFENCE_TRANSITION");

            mIntentFilter.addCategory("com.velrobex.DKGeoFence.CATEGORY_LOCATION_SERVICES");

            mCurrentGeofences = new ArrayList<>();

            TextView deviceName = (TextView) findViewById(R.id.tvDeviceName);
            deviceName.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
                LayoutInflater inflater = MainControlActivity.this.getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialogbox_changename, null);
                builder.setView(dialogView)
                        .setMessage(R.string.change_device_name)
                        .setTitle(R.string.change_device_name_title)
                        .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText et = (EditText) dialogView.findViewById(R.id.edit_name);
                                // The label and input field change only when setDeviceName returns
                                // true, and the dialog is dismissed either way. A new dialog view
                                // is inflated on every tap.
                                if (MainControlActivity.this.mKeyGuardProBLEService.setDeviceName(et.getText().toString(), ADDRESS_FOR_CONNECTION)) {
                                    TextView dName = (TextView) MainControlActivity.this.findViewById(R.id.tvDeviceName);
                                    dName.setText(et.getText().toString());
                                    et.setText("");
                                }
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mChangeNameDialog = builder.create();
                mChangeNameDialog.show();
            });

            BleKeyButton ivAlarm = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivAlarm);
            ivAlarm.setOnClickListener(v -> {
                // The button is looked up again inside the click, so its current enabled state
                // decides the action.
                if (((BleKeyButton) MainControlActivity.this.findViewById(R.id.ivAlarm)).isENABLED()) {
                    // The animation starts on every enabled tap, and the timed stop is scheduled
                    // only when the service exists.
                    startAlarmAnimation();
                    if (mKeyGuardProBLEService != null) {
                        mKeyGuardProBLEService.alertfindme(ADDRESS_FOR_CONNECTION);
                        // Removing the pending stop first means repeated taps restart the 3000 ms
                        // window. Without it, an older tap would end the animation early.
                        mHandler.removeCallbacks(mStopAlarmAnimation);
                        mHandler.postDelayed(mStopAlarmAnimation, 3000);
                    }
                }
            });


            ivAlarm.setOnTouchListener((v, event) -> {
                BleKeyButton alarmButton = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivAlarm);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        alarmButton.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        alarmButton.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                // Returning false leaves the event unconsumed, so the view still handles it and
                // the click listener fires. Only DOWN and UP change the drawable; other actions
                // leave it as it is.
                return false;
            });

            BleKeyButton ivLocation = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivLocation);
            ivLocation.setOnClickListener(v -> {
                // The location manager check runs before getCoordinate. With no coordinate, the
                // deny dialog is shown and LocationActivity is not opened.
                mKeyGuardProBLEService.mlm.checkLocationManager();
                if (!mKeyGuardProBLEService.mlm.getCoordinate()) {
                    Log.d("MainControlActivity", "Kimi_GPS showLocationActivityDenyDialog 1: ");
                    showLocationActivityDenyDialog();
                    return;
                }

                Intent intent = new Intent(MainControlActivity.this.mContext, LocationActivity.class);
                // LocationActivity receives the key 1 address under this extra key.
                intent.putExtra("com.velrobex.KeyGuardProBLEService.EXTRA_DATA", ADDRESS_FOR_CONNECTION);
                MainControlActivity.this.startActivity(intent);

                // Marks that this screen was left for another activity. The camera path sets the
                // same flag.
                isToOtherPage = true;
            });

            ivLocation.setOnTouchListener((v, event) -> {
                ImageView modeUpper = (ImageView) MainControlActivity.this.findViewById(R.id.mode_upper);
                ImageView ivLocation1 = (ImageView) MainControlActivity.this.findViewById(R.id.ivLocation);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        modeUpper.setVisibility(View.VISIBLE);
                        ivLocation1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_11", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        modeUpper.setVisibility(View.GONE);
                        // On release the idle image comes back only when location is not
                        // triggered, so a triggered state keeps the image it already shows.
                        if (!MainControlActivity.this.mKeyGuardProBLEService.isLocationTriggered(ADDRESS_FOR_CONNECTION)) {
                            ivLocation1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_12", MainControlActivity.this.mContext, R.drawable.class));
                        }
                        break;
                }
                return false;
            });

            ImageView ivCamera = (ImageView) MainControlActivity.this.findViewById(R.id.ivCamera);
            ivCamera.setOnClickListener(v -> {
                // Camera does nothing while key 1 is not connected.
                if (!MainControlActivity.this.mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    return;
                }
                checkCameraPermission_1();
            });

            ivCamera.setOnTouchListener((v, event) -> {
                ImageView modeLower = (ImageView) MainControlActivity.this.findViewById(R.id.mode_lower);
                ImageView ivCamera1 = (ImageView) MainControlActivity.this.findViewById(R.id.ivCamera);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        modeLower.setVisibility(View.VISIBLE);
                        ivCamera1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_13", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        modeLower.setVisibility(View.GONE);
                        ivCamera1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_14", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            BleKeyButton ivHome = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
            ivHome.setOnClickListener(v -> {
                if (((BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome)).isENABLED()) {
                    // A triggered safe zone makes this button offer deletion. Otherwise a new zone
                    // needs a coordinate and then acceptable accuracy, checked in that order, and
                    // each failing check shows its own dialog.
                    if (MainControlActivity.this.mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION)) {
                        deleteSafeZoneDialog();
                    } else {
                        mKeyGuardProBLEService.mlm.checkLocationManager();
                        if (!mKeyGuardProBLEService.mlm.getCoordinate()) {
                            showSafeZoneDenyDialog();
                            return;
                        }
                        if (!mKeyGuardProBLEService.mlm.isAccuracyGood()) {
                            showAccuracyDenyDialog();
                            return;
                        }
                        addSafeZoneDialog();
                    }
                }
            });

            ivHome.setOnTouchListener((v, event) -> {
                BleKeyButton ivHome1 = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                ImageView modeHomeCircle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivHome1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class));
                        modeHomeCircle.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("mode_18", MainControlActivity.this.mContext, R.drawable.class));
                        modeHomeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        ivHome1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", MainControlActivity.this.mContext, R.drawable.class));
                        modeHomeCircle.setBackgroundResource(0);
                        modeHomeCircle.setImageResource(0);
                        break;
                }
                return false;
            });

            BleKeyButton ivPower = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivPower);
            // The power button is enabled here unconditionally, unlike alarm and home, whose
            // clicks do nothing while disabled.
            ivPower.setENABLED(true);
            ivPower.setOnClickListener(v -> {
                // Power turns off when connected, or when scanning after a manual disconnect.
                // Every other state turns it on.
                if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    turnoffPowerBtn();
                } else if (mKeyGuardProBLEService.isScanning() && mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION)) {
                        turnoffPowerBtn();
                } else {
                    turnonPowerbtn();
                }
            });

            ivPower.setOnTouchListener((v, event) -> {
                BleKeyButton ivPower1 = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivPower);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivPower1.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("connect_12", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        ivPower1.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("connect_11", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            // proximity mode: snaps the seekbar to 0 / 40 / 80 and sends the matching mode
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
            // The bar starts disabled on the 80 stop, which matches mode 0x01. Confirming
            // deleteSafeZoneDialog enables it, and cancelling that dialog disables it again.
            seekBar.setProgress(80);
            seekBar.setEnabled(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the last progress reported and starts at 0. The setProgress calls in
                // onStopTrackingTouch feed the snapped value back through onProgressChanged.
                int mSeekBarProgress = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mSeekBarProgress = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    BleKeyButton mSilenceSwitch=( BleKeyButton )findViewById(R.id.ivSilence);
                    byte mProximityMode;
                    // Release points snap to three stops. Progress up to 20 goes to 0 with mode
                    // 0x04, 21 to 59 goes to 40 with mode 0x02, and 60 and above goes to 80 with
                    // mode 0x01. For example, letting go at 55 lands on 40 and sends 0x02, while
                    // letting go at 60 lands on 80 and sends 0x01. Only the 80 stop shows and
                    // enables the silence button; the other two hide it and reset its image.
                    if (mSeekBarProgress <= 20) {
                        seekBar.setProgress(0);
                        mProximityMode=0x04;
                        mSilenceSwitch.setENABLED(false);
                        mSilenceSwitch.setImageResource(R.drawable.alarm_13);
                        mSilenceSwitch.setVisibility(View.INVISIBLE);
                    } else if (mSeekBarProgress < 60) {
                        seekBar.setProgress(40);
                        mProximityMode=0x02;
                        mSilenceSwitch.setENABLED(false);
                        mSilenceSwitch.setImageResource(R.drawable.alarm_13);
                        mSilenceSwitch.setVisibility(View.INVISIBLE);
                    } else {
                        seekBar.setProgress(80);
                        mProximityMode=0x01;
                        mSilenceSwitch.setENABLED(true);
                        mSilenceSwitch.setVisibility(View.VISIBLE);
                    }
                    // The mode is set for the key 1 address and then written, in that order, on
                    // every release, even when the snapped stop did not change.
                    mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, mProximityMode);
                    mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                }
            });

            //silence
            BleKeyButton mSilenceSwitch=( BleKeyButton )findViewById(R.id.ivSilence);
            mSilenceSwitch.setOnClickListener(v -> {
                BleKeyButton silenceSwitch2 = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);
                // Silence toggles only while enabled. Here that happens at the 80 stop, or when a
                // safe zone is deleted at that stop. isSilenceMode is read as the current state,
                // and the image is switched before the service call.
                if (silenceSwitch2.isENABLED()) {
                    if (mKeyGuardProBLEService != null) {
                        if (mKeyGuardProBLEService.isSilenceMode(ADDRESS_FOR_CONNECTION)) {
                            silenceSwitch2.setImageResource(R.drawable.alarm_13);
                            mKeyGuardProBLEService.disableSilenceMode(ADDRESS_FOR_CONNECTION);
                        } else {
                            silenceSwitch2.setImageResource(R.drawable.alarm_12);
                            mKeyGuardProBLEService.enableSilenceMode(ADDRESS_FOR_CONNECTION);
                        }
                    }
                }
            });
            //анимация кнопки
            mSilenceSwitch.setOnTouchListener((v, event)->{
                BleKeyButton sound = (BleKeyButton) findViewById(R.id.ivSilence);
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        sound.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        sound.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            //KeyPage
            ImageView ivKeyPage = (ImageView) MainControlActivity.this.findViewById(R.id.ivKeyPage);
            LinearLayout keypage = (LinearLayout) MainControlActivity.this.findViewById(R.id.keypage);

            final Animation slideInAnimation = AnimationUtils.loadAnimation(MainControlActivity.this, R.anim.slide_in);
            ivKeyPage.setOnClickListener(v -> {
                keypage.bringToFront();
                keypage.setVisibility(View.VISIBLE);

                keypage.setClickable(true);
                keypage.setAnimation(slideInAnimation);
                keypage.animate();


                // Key 2 is refreshed before key 1. For each key, connected wins over scanning and
                // scanning wins over disconnected; if none holds, that key's page is left as it
                // was. Scanning is checked for the whole service, not per address.
                if (MainControlActivity.this.mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    MainControlActivity.this.mKey2.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (MainControlActivity.this.mKeyGuardProBLEService2.isScanning()) {
                    MainControlActivity.this.mKey2.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (MainControlActivity.this.mKeyGuardProBLEService2.isDisconnected(ADDRESS_FOR_CONNECTION_2)) {
                    MainControlActivity.this.mKey2.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }

                if (MainControlActivity.this.mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    MainControlActivity.this.mKey1.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (MainControlActivity.this.mKeyGuardProBLEService.isScanning()) {
                    MainControlActivity.this.mKey1.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (MainControlActivity.this.mKeyGuardProBLEService.isDisconnected(ADDRESS_FOR_CONNECTION)) {
                    MainControlActivity.this.mKey1.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }

                slideInAnimation.start();
            });
        }

        /**
         * Slides the view by its own width over 500 ms: leftwards when isRight is true, rightwards
         * otherwise. With a width of 300 and isRight true, the view moves by -300 px.
         */
        public void myTranslateAnimation(View view, final boolean isRight) {

            int distanceX = isRight ? (0 - (view.getWidth())) : view.getWidth();

            TranslateAnimation anim = new TranslateAnimation(0, distanceX, 0, 0);
            anim.setDuration(500);
            // fillAfter keeps the translated frame after the end. onAnimationEnd clears it before
            // applying margins, so the shift is not added on top of the new margins.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // 清除动画效果
                    view.clearAnimation();

                    // 改变view的位置
                    int left = view.getTop();
                    // setMargins takes left, top, right, bottom. The value read from getTop goes
                    // into the top slot and the negative width into the right slot. With width 300
                    // and top 50, isRight gives margins 300, 50, -300, 0; otherwise they are 0,
                    // 50, -300, 0.
                    int top = (0 - view.getWidth());
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                    if (isRight) {
                        margin.setMargins(view.getWidth(), left, top, 0);
                    } else {
                        margin.setMargins(0, left, top, 0);
                    }
                    view.setLayoutParams(margin);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            view.startAnimation(anim);
        }

        //CAMERA

        @AfterPermissionGranted(112)
        public void checkCameraPermission_1() {
            // Both camera and storage permissions are required before CameraActivity opens.
            if (hasCameraAndStoragePermission()) {
                Intent intent = new Intent(MainControlActivity.this.mContext, CameraActivity.class);
                startActivity(intent);

                isToOtherPage = true;

            } else {

                // The request code 112 is the same value as the annotation on this method, so both
                // must change together.
                EasyPermissions.requestPermissions(MainControlActivity.this,
                        "Please enable Camera and Storage service",
                        112, CAMERA_AND_STORAGE);
            }
        }

        private void deleteSafeZoneDialog() {
            // The zone name fills the placeholder in the disable message.
            String safeZoneName = mKeyGuardProBLEService.getSafeZoneName();
            String message = String.format(getString(R.string.disablesz_msg), safeZoneName);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.disablesz_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        BleKeyButton homeImage = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                        ImageView homeCirle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                        ImageView remindme = (ImageView) MainControlActivity.this.findViewById(R.id.ivProximity);
                        SeekBar remindmeSB = (SeekBar) MainControlActivity.this.findViewById(R.id.seekbar);
                        BleKeyButton silenceMe = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);

                        homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", MainControlActivity.this.mContext, R.drawable.class));
                        homeCirle.setBackgroundResource(0);
                        homeCirle.setImageResource(0);

                        remindme.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance2", MainControlActivity.this.mContext, R.drawable.class));
                        // Recomputes the mode from the snapped stop with the same mapping as the
                        // seekbar: 0 gives 0x04, 40 gives 0x02, and 80 keeps the default 0x01 and
                        // re-enables silence. Any other progress value also keeps 0x01 but leaves
                        // silence unchanged.
                        byte mProximityMode = 0x01;
                        remindmeSB.setEnabled(true);
                        int progress = remindmeSB.getProgress();
                        if (progress == 0) {
                            mProximityMode = 0x04;
                        } else if (progress == 40) {
                            mProximityMode = 0x02;
                        } else if (progress == 80) {
                            silenceMe.setENABLED(true);
                        }
                        MainControlActivity.this.mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, mProximityMode);
                        MainControlActivity.this.mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);

                        // The zone is cleared only after the restored proximity mode has been
                        // written.
                        removeSafeZone();
                        mKeyGuardProBLEService.deleteSafeZone();
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        BleKeyButton homeImage = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                        ImageView homeCirle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                        ImageView remindme = (ImageView) MainControlActivity.this.findViewById(R.id.ivProximity);
                        SeekBar remindmeSB = (SeekBar) MainControlActivity.this.findViewById(R.id.seekbar);
                        BleKeyButton silenceMe = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);

                        if (mKeyGuardProBLEService.isExitSafeZone()) {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", MainControlActivity.this.mContext, R.drawable.class));
                        } else {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class));
                        }

                        remindme.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", MainControlActivity.this.mContext, R.drawable.class));

                        remindmeSB.setEnabled(false);
                        silenceMe.setENABLED(false);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                        BleKeyButton homeImage = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                        ImageView homeCirle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                        ImageView remindme = (ImageView) MainControlActivity.this.findViewById(R.id.ivProximity);
                        SeekBar remindmeSB = (SeekBar) MainControlActivity.this.findViewById(R.id.seekbar);
                        BleKeyButton silenceMe = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);


                        if (mKeyGuardProBLEService.isExitSafeZone()) {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", MainControlActivity.this.mContext, R.drawable.class));
                        } else {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class));
                        }

                        remindme.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", MainControlActivity.this.mContext, R.drawable.class));

                        remindmeSB.setEnabled(false);
                        silenceMe.setENABLED(false);
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }
}
