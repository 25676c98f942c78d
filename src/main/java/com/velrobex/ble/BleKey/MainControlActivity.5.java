package com.velrobex.ble.BleKey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrobex.DKBLEService2.DKBLEAttributes;
import com.velrobex.DKBLEService2.KeyGuardProBLEService;
import com.velrobex.DKBLEService2.KeyGuardProProfile;
import com.velrobex.DKBLEService2.Util;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import java.util.Collections;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements
        EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {

    class KEY2 {
        private boolean UPDATEUILOCK;
        private boolean ACCURACYDIALOG_SWITCH = true;
        private MediaPlayer mp;
        private AlertDialog mAlertDialog;

        @SuppressLint("MissingPermission")
        private void addSafeZoneDialog() {
            //引入登入版面layout，依據ui進行其他物件屬性更改
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            final LayoutInflater inflater = MainControlActivity.this.getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialogbox_addsafezone, null);
            builder.setView(view)
                    .setTitle(R.string.addSafeZoneTitle)
                    .setMessage(R.string.addSafeZoneMsg)
                    .setPositiveButton(R.string.submit, (dialog, arg1) -> {
                        dialog.dismiss();
                        EditText nText = view.findViewById(R.id.safezonename);
                        String geofenceName = nText.getText().toString();
                        // An empty name cancels the add after the dialog has closed. A name made
                        // only of spaces passes.
                        if (geofenceName.length() == 0 || geofenceName.equals("")) {
                            return;
                        }
                        // mRequestType is set to ADD before the services check, so it stays ADD
                        // even when that check returns early.
                        mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
                        if (!servicesConnected())
                            return;
                        double latitude = KeyGuardProBLEService.mlm.getLatitude();
                        double longitude = KeyGuardProBLEService.mlm.getLongitude();
                        // The radius is 200 metres around the service's current location. The
                        // fence never expires and reports both entering and leaving.
                        SimpleGeofence simpleGeofence = new SimpleGeofence(
                                geofenceName, latitude, longitude,
                                Float.valueOf("200"),
                                Geofence.NEVER_EXPIRE,
                                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                        );
                        // The new fence is added to the list before the request, and the whole
                        // list is sent again. If the request fails, the entry stays in
                        // mCurrentGeofences.
                        MainControlActivity.this.mCurrentGeofences.add(simpleGeofence.toGeofence());
                        try {
                            // One Intent is shared by both listeners. A task calls only its
                            // success or its failure listener, so the action is set just once.
                            final Intent intent = new Intent();
                            MainControlActivity.this.mGeofencingClient
                                    .addGeofences(MainControlActivity.this.getGeofencingRequest(MainControlActivity.this.mCurrentGeofences),
                                            MainControlActivity.this.getGeofencePendingIntent())
                                    .addOnSuccessListener(MainControlActivity.this, (Void v) -> {
                                        // 在 Geofences 被新增成功後，callback 會被呼叫
                                        intent.setAction(
                                                "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED"
                                        ).addCategory(
                                                "com.velrobex.DKGeoFence.CATEGORY_LOCATION_SERVICES"
                                        ).putExtra(
                                                "com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS",
                                                "SUCCESS"
                                        );
                                        LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                    })
                                    .addOnFailureListener(MainControlActivity.this, (Exception e) -> {
                                        intent.setAction(
                                                "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR"
                                        ).addCategory(
                                                "com.velrobex.DKGeoFence.CATEGORY_LOCATION_SERVICES"
                                        ).putExtra(
                                                "com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS",
                                                "FAILED"
                                        );
                                        LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                    });
                            // addGeofences is asynchronous, so the device name is stored as soon
                            // as the request is made, before its outcome is known.
                            GeofenceUtils.setDeviceName(MainControlActivity.this.mKeyGuardProBLEService2.getBleDeviceName(ADDRESS_FOR_CONNECTION_2));
                        } catch (UnsupportedOperationException e) {
                            Toast.makeText(MainControlActivity.this.mContext, "ERROR", Toast.LENGTH_LONG).show();
                        }
                        // From here on the code also runs after the catch. The UI and the device
                        // switch to safe-zone mode 3 whether or not the geofence was registered.
                        BleKeyButton mHomeKey = findViewById(R.id.ivHome2);
                        ImageView mSafeZoneBg = findViewById(R.id.mode_home_circle2);
                        ImageView proximity = findViewById(R.id.ivProximity2);
                        SeekBar progress = findViewById(R.id.seekbar2);
                        BleKeyButton mSilence = findViewById(R.id.ivSilence2);
                        mHomeKey.setImageResource(
                                Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class)
                        );
                        mSafeZoneBg.setImageResource(
                                Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class)
                        );
                        proximity.setImageResource(
                                Util.getResId("proximity_12distance3", MainControlActivity.this.mContext, R.drawable.class)
                        );
                        progress.setEnabled(false);
                        mSilence.setENABLED(false);
                        // The mode is set before writeProximityMode is called, so the write
                        // carries mode 3.
                        MainControlActivity.this.mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, 3);
                        MainControlActivity.this.mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                        MainControlActivity.this.mKeyGuardProBLEService2.addSafeZone(
                                ADDRESS_FOR_CONNECTION_2, geofenceName, latitude, longitude
                        );
                    })
                    .setOnCancelListener(DialogInterface::dismiss)
                    .setNegativeButton(R.string.cancel, (dialog, arg1) -> dialog.dismiss());

            // The dialog is kept in a local variable, so the mAlertDialog field is not updated
            // here.
            AlertDialog mAlertDialog = builder.create();
            mAlertDialog.show();
        }

        private void turnonPowerbtn() {
            TextView status = findViewById(R.id.tvStatus2);
            status.setText(MainControlActivity.this.getResources().getText(R.string.connect_search));
            // A scan is started only when ScanTrigger is false, so pressing the button again does
            // not start a second scan.
            if (!mKeyGuardProBLEService2.ScanTrigger)
                mKeyGuardProBLEService2.scanForPeripheral();
            startPowerCircleAnimation();
            // The press-key prompt appears only after a manual disconnect.
            if (mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2))
                showPressKeyDialog();
            updateKeyPageUI(KeyStauts.SCANNING);
        }

        private void turnoffPowerBtn() {
            TextView status = findViewById(R.id.tvStatus2);
            mKeyGuardProBLEService2.disconnectManually();
            // The address is cleared right after disconnectManually, so the isConnected check
            // below and every later call in this class get the empty address.
            ADDRESS_FOR_CONNECTION_2 = "";
            if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2))
                status.setText(MainControlActivity.this.getResources().getText(R.string.connect_disconnecting));
            else {
                stopPowerCircleAnimation();
                stopPowerIconAnimation();
                status.setText("");
            }
            mKeyGuardProBLEService2.stopScanForPeripheral();
        }

        private List<String> mGeofenceIdsToRemove;
        private GeofenceUtils.REQUEST_TYPE mRequestType;
        private GeofenceUtils.REMOVE_TYPE mRemoveType;

        private void removeSafeZone() {
            mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
            // Exactly one ID is removed: the service's current safe-zone name. The list is
            // immutable.
            mGeofenceIdsToRemove = Collections.singletonList(mKeyGuardProBLEService2.getSafeZoneName());
            if (!servicesConnected())
                return;
            // remove the safe zone's geofence
            try {
                final Intent intent = new Intent();
                // 利用 geofencing 相關 service 移除 geofence
                mGeofencingClient.removeGeofences(mGeofenceIdsToRemove)
                        .addOnSuccessListener(MainControlActivity.this, (Void v) -> {
                            // Geofence 被移除成功
                            intent.setAction(
                                    "com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED"
                            ).putExtra(
                                    "com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS",
                                    "remove geofence intent success"
                            );
                            LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                        })
                        .addOnFailureListener(MainControlActivity.this, (Exception e) -> {
                            intent.setAction(
                                    "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR"
                            ).putExtra(
                                    "com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS",
                                    "remove geofences intent failure"
                            );
                            LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                        });
                // The device name is cleared as soon as removal is requested, before its outcome
                // is known.
                GeofenceUtils.setDeviceName("");
            } catch (IllegalArgumentException e) {
                // An UnsupportedOperationException is swallowed without a message.
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
            }
        }

        private void stopAlarmAnimation() {
            ImageView ivAlarmAnimImg = findViewById(R.id.ivAlarmAnime2);
            // The alarm animation uses both the image and the background, so both are cleared.
            ivAlarmAnimImg.setImageResource(0);
            ivAlarmAnimImg.setBackgroundResource(0);
            ivAlarmAnimImg.clearAnimation();
        }

        private void startAlarmAnimation() {
            Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            ImageView ivAlarmAnimImg = findViewById(R.id.ivAlarmAnime2);
            ivAlarmAnimImg.setImageResource(Util.getResId("alarm_10", mContext, R.drawable.class));
            ivAlarmAnimImg.setBackgroundResource(Util.getResId("alarm_9", mContext, R.drawable.class));
            ivAlarmAnimImg.startAnimation(mAnim);
        }

        private void stopPowerCircleAnimation() {
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_circle2);
            ivPowerAnimImg.setImageResource(0);
            ivPowerAnimImg.clearAnimation();
        }

        private void startPowerCircleAnimation() {
            Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.circleanim);
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_circle2);
            // connect_14 is shown only while the safe zone is triggered and the disconnect was not
            // manual. Otherwise it shows connect_13, the same image setPowerCircleGreen sets.
            if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2) && !mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2))//Safe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_14", mContext, R.drawable.class));
            else                                                                                                            //NotSafe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_13", mContext, R.drawable.class));
            ivPowerAnimImg.startAnimation(mAnim);

        }

        private void setPowerCircleGreen() {
            ImageView animation = findViewById(R.id.ivPowerAnime_circle2);
            animation.setImageResource(Util.getResId("connect_13", mContext, R.drawable.class));
        }

        private void stopPowerIconAnimation() {
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_icon2);
            ivPowerAnimImg.setImageResource(0);
            ivPowerAnimImg.clearAnimation();
        }

        private void startPowerIconAnimation() {
            Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_icon2);
            // This uses the same rule as the circle: connect_17 in the safe zone, otherwise
            // connect_16, which matches setPowerIconGreen.
            if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2) && !mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2))//Safe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_17", mContext, R.drawable.class));
            else                                                                                                            //NotSafe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_16", mContext, R.drawable.class));
            ivPowerAnimImg.startAnimation(mAnim);
        }

        private void setPowerIconGreen() {
            ImageView ivPowerAnim = findViewById(R.id.ivPowerAnime_icon2);
            ivPowerAnim.setImageResource(Util.getResId("connect_16", mContext, R.drawable.class));
        }

        /**
         * UPDATEUILOCK is set to false only when the service is null, and set to true only when
         * the method runs to the end. The disconnected path and the empty-name return leave it
         * unchanged.
         */
        private void updateUI() {
            if (mKeyGuardProBLEService2 == null) {
                UPDATEUILOCK = false;
                return;
            }
            if (!mKeyGuardProBLEService2.isFWUpdate())
                hideProgressDialog();

            if (!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                changeUIWhenDisconnected();
                // When disconnected, the disconnected text is passed to setUpAsForeground, and
                // none of the connected-only UI below is touched.
                mKeyGuardProBLEService2.setUpAsForeground(MainControlActivity.this.getResources().getString(R.string.connect_disconnected));
                return;
            }
            changeUIWhenConnected();
            BleKeyButton mLocationKey = findViewById(R.id.ivLocation2);
            if (mKeyGuardProBLEService2.isLocationTriggered(ADDRESS_FOR_CONNECTION_2))
                mLocationKey.setImageResource(
                        Util.getResId("mode_11", mContext, R.drawable.class)
                );
            else
                mLocationKey.setImageResource(
                        Util.getResId("mode_12", mContext, R.drawable.class)
                );
            BleKeyButton mHomeKey = findViewById(R.id.ivHome2);
            ImageView mSafeZoneBg = findViewById(R.id.mode_home_circle2);
            ImageView mHomeMode = findViewById(R.id.ivProximity2);
            SeekBar progress = findViewById(R.id.seekbar2);
            KeyGuardProProfile profile = mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2);
            if (profile != null) {
                int currentMode = profile.mCurrentMode;
                // A threshold of exactly -65 takes precedence over mCurrentMode and is shown as
                // mode 4: seekbar at 0, silence button hidden.
                if (profile.mRssiAlertThreshold == -65)
                    currentMode = 4;
                // The silence button is reset to disabled with alarm_13 before the switch. Only
                // mode 1 enables it again, so a mode outside 1 to 4 leaves the seekbar where it
                // was and the button disabled.
                BleKeyButton mSilence = findViewById(R.id.ivSilence2);
                mSilence.setENABLED(false);
                mSilence.setImageResource(R.drawable.alarm_13);
                switch (currentMode) {
                    case 1:
                        progress.setProgress(80);
                        mSilence.setVisibility(View.VISIBLE);
                        mSilence.setENABLED(true);
                        if (mKeyGuardProBLEService2.isSilenceMode(ADDRESS_FOR_CONNECTION_2))
                            mSilence.setImageResource(R.drawable.alarm_12);
                        else
                            mSilence.setImageResource(R.drawable.alarm_13);
                        break;
                    case 2:
                        progress.setProgress(40);
                        mSilence.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        // Mode 3 uses the same seekbar position as mode 1, but its silence button
                        // stays visible and disabled, and its image does not follow the silence
                        // state.
                        progress.setProgress(80);
                        mSilence.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        progress.setProgress(0);
                        mSilence.setVisibility(View.INVISIBLE);
                        break;
                }
                if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2)) { //SafeZone
                    mHomeMode.setImageResource(
                            Util.getResId("proximity_12distance3", mContext, R.drawable.class)
                    );
                    progress.setEnabled(false);
                    if (mKeyGuardProBLEService2.isExitSafeZone()) {
                        mHomeKey.setImageResource(
                                Util.getResId("mode_24", mContext, R.drawable.class)
                        );
                        mSafeZoneBg.setImageResource(
                                Util.getResId("mode_22", mContext, R.drawable.class)
                        );
                    } else {
                        mHomeKey.setImageResource(
                                Util.getResId("mode_9", mContext, R.drawable.class)
                        );
                        mSafeZoneBg.setImageResource(
                                Util.getResId("mode_21", mContext, R.drawable.class)
                        );
                    }
                } else {
                    mHomeKey.setImageResource(
                            Util.getResId("mode_10", mContext, R.drawable.class)
                    );
                    mSafeZoneBg.setBackgroundResource(0);
                    mSafeZoneBg.setImageResource(0);
                    mHomeMode.setImageResource(
                            Util.getResId("proximity_12distance2", mContext, R.drawable.class)
                    );
                    progress.setEnabled(true);
                }
                setBatteryLevel(profile.mBatteryLevel);
                TextView tvDeviceName = findViewById(R.id.tvDeviceName2);
                // Returning here also skips the interval change, the accuracy check, hiding the
                // version text and setting UPDATEUILOCK, so a profile with no device name leaves
                // UPDATEUILOCK as it was.
                if (profile.mDeviceName == null || profile.mDeviceName.equals(""))
                    return;
                tvDeviceName.setText(profile.mDeviceName);
            } else {

                mHomeKey.setImageResource(
                        Util.getResId("mode_10", mContext, R.drawable.class)
                );
                mSafeZoneBg.setBackgroundResource(0);
                mSafeZoneBg.setImageResource(0);
                mHomeMode.setImageResource(
                        Util.getResId("proximity_12distance3", mContext, R.drawable.class)
                );
                progress.setEnabled(false);
            }

            // This is a one-shot flag. It is static, so it is shared by every instance and cleared
            // after the first connected update that gets this far.
            if (CHANGEINTERVAL) {
                mKeyGuardProBLEService2.changeConnectionInterval(ADDRESS_FOR_CONNECTION_2, DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND);
                CHANGEINTERVAL = false;
            }
            // The accuracy dialog is shown once for each stretch of poor accuracy.
            // ACCURACYDIALOG_SWITCH is turned back on only after a call that finds accuracy good.
            if (!KeyGuardProBLEService.mlm.isAccuracyGood()) {
                if (ACCURACYDIALOG_SWITCH) {
                    showAccuracyDenyDialog();
                    ACCURACYDIALOG_SWITCH = false;
                }
            } else {
                ACCURACYDIALOG_SWITCH = true;
            }
            AutoResizeTextView tvVersion = findViewById(R.id.tvVersion2);
            tvVersion.setVisibility(View.GONE);
            UPDATEUILOCK = true;
        }

        private void popupOutOfRangeAtHomeModeAlarm() {
            AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(MainControlActivity.this);
            alertDialog_Builder
                    .setMessage(R.string.home_mode)
                    .setPositiveButton(R.string.popup_yes, (dialog, which) -> dialog.dismiss())
                    .setOnCancelListener(DialogInterface::dismiss)
                    .show();
        }

        private void findmeAlarm() { //find me alarm
            // A player that is still playing blocks a new alarm. One that has finished, and been
            // stopped and reset by the completion listener, does not.
            if (mp != null && mp.isPlaying())
                return;
            mp = MediaPlayer.create(MainControlActivity.this, R.raw.radiate);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // This refers to the field, not the callback parameter of the same name. After
                    // completion the field stays non-null, so closing the dialog later still
                    // releases it.
                    KEY2.this.mp.stop();
                    KEY2.this.mp.reset();

                }
            });
            // A failure to start is only logged; the dialog is still shown.
            try {
                mp.start();
            } catch (Exception e) {
                Log.d("MainControlActivity", "siren noise play error");
            }
            AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(MainControlActivity.this);
            mAlertDialog = alertDialog_Builder
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(R.string.popup_yes, (dialog, which) -> {
                        dialog.dismiss();
                        // The button and the cancel listener each release the player, and
                        // whichever runs first sets mp to null, so the second release is skipped.
                        if (mp != null) {
                            mp.release();
                            mp = null;
                        }
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        if (mp != null) {
                            mp.release();
                            mp = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Both fields are static, so every instance of the activity shares them.
     */
    static boolean CHANGEINTERVAL = false;
    static String ADDRESS_FOR_CONNECTION_2 = "";

    /**
     * The Geofencing Client
     */

    private GeofencingClient mGeofencingClient;

    /**
     * The current list of geofences. A convenience to track
     * the current list of registered geofences.
     */
    List<Geofence> mCurrentGeofences;

    /**
     * The context
      */
    Context mContext;

    private KeyGuardProBLEService mKeyGuardProBLEService2;
}
