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

import com.velrobex.DKBLEService.DKBLEAttributes;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.Collections;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity for the key page. The KEY1 inner class holds the tool-button behaviour and reads the
 * shared service, geofencing client and connection address from this activity.
 */
public class MainControlActivity extends Activity
        implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /******
     * Standard attribute
     ******/
    static String ADDRESS_FOR_CONNECTION = "";
    /**
     * One-shot request: updateUI changes the connection interval once when this is true, then
     * clears it.
     */
    static boolean CHANGEINTERVAL = false;

    /**
     * While true, findmeAlarm returns at once, so no siren or dialog starts.
     */
    private boolean isToOtherPage = false;
    KeyGuardProBLEService mKeyGuardProBLEService;
    private GeofencingClient mGeofencingClient;
    List<Geofence> mCurrentGeofences;
    Context mContext;


    /******
     * Key Page Tool Button Behaviour
     ******/

    class KEY1 {
        private AlertDialog mAlertDialog;

        private MediaPlayer mp;

        /**
         * Set false when the service is missing and true only when updateUI runs to its end. The
         * disconnected and empty-device-name paths return without touching it.
         */
        private boolean UPDATEUILOCK;

        private List<String> mGeofenceIdsToRemove;
        private GeofenceUtils.REMOVE_TYPE mRemoveType;
        private GeofenceUtils.REQUEST_TYPE mRequestType;

        //ACCURACYDIALOG
        private boolean ACCURACYDIALOG_SWITCH = true;

        // Asks for a safe zone name and adds a geofence at the current location
        @SuppressLint("MissingPermission")
        private void addSafeZoneDialog() {

            final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(MainControlActivity.this);

            final LayoutInflater layoutinflater = getLayoutInflater();
            final View myview = layoutinflater.inflate(R.layout.dialogbox_addsafezone, null);

            final KEY1 key = this;

            dialog_builder.setView(myview)
                    .setTitle(R.string.addSafeZoneTitle)
                    .setMessage(R.string.addSafeZoneMsg)
                    .setPositiveButton(R.string.submit, (DialogInterface dialog, int whichButton) ->
                            {
                                // The dialog is dismissed first, so every early return below still
                                // closes it.
                                dialog.dismiss();
                                EditText input = (EditText) myview.findViewById(R.id.safezonename);
                                String str = input.getText().toString();

                                // An empty name ends the handler without adding a geofence or
                                // changing the mode.
                                if (str.length() == 0 || str.equals(""))
                                    return;
                                // The request type is set before the services check, so it stays
                                // ADD even when that check fails.
                                mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;

                                // Check Google Play services on the device before going on
                                if (!servicesConnected()) {
                                    return;
                                }

                                double latitude = MainControlActivity.this.mKeyGuardProBLEService.mlm.getLatitude();
                                double longitude = MainControlActivity.this.mKeyGuardProBLEService.mlm.getLongitude();
                                SimpleGeofence NewGeofence = new SimpleGeofence(str, latitude, longitude, Float.valueOf("200"), -1L, 3);
                                // The new fence is appended to mCurrentGeofences, and the whole
                                // list goes into the request below, so earlier fences are
                                // submitted again with it.
                                MainControlActivity.this.mCurrentGeofences.add(NewGeofence.toGeofence());
                                try {
                                    // One intent is shared by both listeners. Only one of them
                                    // runs, setting the action and status and then broadcasting
                                    // locally.
                                    final Intent intent = new Intent();
                                    // Add geofences to geofence client.
                                    MainControlActivity.this.mGeofencingClient.addGeofences(MainControlActivity.this.getGeofencingRequest(MainControlActivity.this.mCurrentGeofences), MainControlActivity.this.getGeofencePendingIntent())
                                            .addOnSuccessListener(MainControlActivity.this, new OnSuccessListener<Void>()
                                            {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // Geofences added
                                                    intent.setAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED")
                                                            .putExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS", "SUCCESS");
                                                    LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                                }
                                            })
                                            .addOnFailureListener(MainControlActivity.this, new OnFailureListener()
                                            {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // Failed to add geofences
                                                    intent.setAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR");
                                                    intent.putExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS", "FAILED");
                                                    LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                                }
                                            });
                                    // The device name is stored as soon as the request is issued,
                                    // before its success or failure is known.
                                    GeofenceUtils.setDeviceName(MainControlActivity.this.mKeyGuardProBLEService.getBleDeviceName(ADDRESS_FOR_CONNECTION));
                                } catch (UnsupportedOperationException e) {
                                    // Only UnsupportedOperationException is caught here. The UI
                                    // and mode changes below still run after it.
                                    Toast.makeText(MainControlActivity.this.mContext, "ERROR", Toast.LENGTH_LONG).show();
                                }

                                // The key page switches to the safe-zone look at once, whatever
                                // the asynchronous geofence result turns out to be.
                                final BleKeyButton btn_mode = (BleKeyButton) findViewById(R.id.ivHome);
                                final ImageView modeCircle = (ImageView) findViewById(R.id.mode_home_circle);
                                final ImageView ivProximity = (ImageView) findViewById(R.id.ivProximity);
                                final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

                                final BleKeyButton ivSilence = (BleKeyButton) findViewById(R.id.ivSilence);

                                btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                                modeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                                ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));

                                seekbar.setEnabled(false);
                                ivSilence.setENABLED(false);

                                // Mode 3 is set and then written to the key. The safe zone is then
                                // recorded with the same name and coordinates used for the
                                // geofence.
                                MainControlActivity.this.mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, 3);
                                MainControlActivity.this.mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                                MainControlActivity.this.mKeyGuardProBLEService.addSafeZone(ADDRESS_FOR_CONNECTION, str, latitude, longitude);

                            }
                    )
                    .setOnCancelListener((DialogInterface dialog) ->
                            dialog.dismiss()
                    )
                    .setNegativeButton(R.string.cancel,
                            (DialogInterface dialog, int whichButton) ->
                                    dialog.dismiss()
                    );
            /* Alert dialog show*/
            AlertDialog alert = dialog_builder.create();
            alert.show();
        }


        // Starts scanning and the power button animation
        private void turnonPowerbtn() {
            TextView tvstatus = (TextView) findViewById(R.id.tvStatus);
            tvstatus.setText(getResources().getText(R.string.connect_search));

            if (!KeyGuardProBLEService.ScanTrigger) {
                mKeyGuardProBLEService.scanForPeripheral();
            }


            startPowerCircleAnimation();


            // The press-key prompt appears only when the last disconnect was a manual one.
            if (mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
                showPressKeyDialog();

            updateKeyPageUI(KeyStauts.SCANNING);

        }

        /**
         * Disconnects, clears the connection address and stops scanning. The animations stop only
         * when no connection is reported.
         */
        private void turnoffPowerBtn() {
            TextView tvstatus = (TextView) findViewById(R.id.tvStatus);

            mKeyGuardProBLEService.disconnectManually();
            ADDRESS_FOR_CONNECTION = "";

            if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                tvstatus.setText(getResources().getText(R.string.connect_disconnecting));
            } else {
                stopPowerCircleAnimation();
                stopPowerIconAnimation();
                tvstatus.setText("");
            }

            // Stop scan
            mKeyGuardProBLEService.stopScanForPeripheral();


            updateKeyPageUI(KeyStauts.DISCONNECTED);
        }

        /**
         * Removes the single geofence whose id is the service's current safe-zone name.
         */
        private void removeSafeZone() {
            mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
            mGeofenceIdsToRemove = Collections.singletonList(mKeyGuardProBLEService.getSafeZoneName());

            // Check Google Play services on the device before going on
            if (!servicesConnected()) {

                return;
            }
            try {
                final Intent intent = new Intent();
                mGeofencingClient.removeGeofences(mGeofenceIdsToRemove)
                        .addOnSuccessListener(MainControlActivity.this, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Geofences removed
                                intent.setAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED")
                                        .putExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS", "remove geofence intent success");
                                LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                            }
                        })
                        .addOnFailureListener(MainControlActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Failed to remove geofences
                                intent.setAction("com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR");

                                intent.putExtra("com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS", "remove geofences intent failure");
                                LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                            }
                        });
                // The device name is cleared right after the request is issued, before the result
                // is known.
                GeofenceUtils.setDeviceName("");
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            catch (UnsupportedOperationException e) {
                // Ignored
            }
        }

        /**
         * Both the image and the background are cleared, because startAlarmAnimation sets both.
         */
        private void stopAlarmAnimation() {
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivAlarmAnime);
            ivAnime.setImageResource(0);
            ivAnime.setBackgroundResource(0);
            ivAnime.clearAnimation();
        }

        private void startAlarmAnimation() {
            final Animation myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivAlarmAnime);

            ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("alarm_10", mContext, R.drawable.class));
            ivAnime.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_9", mContext, R.drawable.class));

            ivAnime.startAnimation(myAnimation);
        }

        private void stopPowerCircleAnimation() {
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_circle);
            ivAnime.setImageResource(0);
            ivAnime.clearAnimation();
        }

        private void startPowerCircleAnimation() {
            final Animation myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.circleanim);
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_circle);

            // The second drawable is used unless the safe zone is triggered and the last
            // disconnect was not manual. startPowerIconAnimation uses the same test.
            if (mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION) && !mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_14", mContext, R.drawable.class));
            else
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_13", mContext, R.drawable.class));

            ivAnime.startAnimation(myAnimation);
        }

        /**
         * Sets the same drawable as the fallback branch of startPowerCircleAnimation, with no
         * animation.
         */
        private void setPowerCircleGreen() {
            final ImageView circleIcon = (ImageView) findViewById(R.id.ivPowerAnime_circle);
            circleIcon.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_13", mContext, R.drawable.class));
        }

        private void stopPowerIconAnimation() {
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_icon);
            ivAnime.setImageResource(0);
            ivAnime.clearAnimation();
        }

        private void startPowerIconAnimation() {
            final Animation myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_icon);

            if (mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION) && !mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_17", mContext, R.drawable.class));
            else
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_16", mContext, R.drawable.class));

            ivAnime.startAnimation(myAnimation);
        }

        private void setPowerIconGreen() {
            final ImageView circleIcon = (ImageView) findViewById(R.id.ivPowerAnime_icon);
            circleIcon.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_16", mContext, R.drawable.class));
        }

        /**
         * Refreshes the key page from the service. Order matters: the null check, then progress,
         * then connection state, then the profile, then the one-shot interval change, then the
         * accuracy prompt.
         */
        private void updateUI() {

            // Check the null
            if (mKeyGuardProBLEService == null) {
                UPDATEUILOCK = false;
                return;
            }

            // The progress dialog stays up only while a firmware update is running.
            if (!mKeyGuardProBLEService.isFWUpdate())
                hideProgressDialog();


            // When disconnected, only the disconnected UI and foreground text are set, and the
            // method returns.
            if (!mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                changeUIWhenDisconnected();
                mKeyGuardProBLEService.setUpAsForeground(getResources().getString(R.string.connect_disconnected));
                return;
            } else {
                changeUIWhenConnected();
            }

            final BleKeyButton btnLocation = (BleKeyButton) findViewById(R.id.ivLocation);
            if (mKeyGuardProBLEService.isLocationTriggered(ADDRESS_FOR_CONNECTION))
                btnLocation.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_11", mContext, R.drawable.class));
            else
                btnLocation.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_12", mContext, R.drawable.class));


            // For Mode and Proximity
            final BleKeyButton btn_mode = (BleKeyButton) findViewById(R.id.ivHome);
            final ImageView modeCircle = (ImageView) findViewById(R.id.mode_home_circle);
            final ImageView ivProximity = (ImageView) findViewById(R.id.ivProximity);
            final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

            com.velrobex.DKBLEService.KeyGuardProProfile profile = mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION);
            if (profile != null) {

                int mode = profile.mCurrentMode;

                // A threshold of -65 overrides the profile's mode and forces case 4.
                if (profile.mRssiAlertThreshold == -65)
                    mode = 4;
                // For Alarm and Silence
                final BleKeyButton ivSilence = (BleKeyButton) findViewById(R.id.ivSilence);

                // The silence button is reset to disabled with alarm_13 before the switch. Only
                // case 1 enables it again.
                ivSilence.setENABLED(false);
                ivSilence.setImageResource(R.drawable.alarm_13);

                // A mode outside 1 to 4 leaves the seekbar position and the silence button's
                // visibility unchanged.
                switch (mode) {
                    case 1:
                        seekbar.setProgress(80);
                        ivSilence.setVisibility(View.VISIBLE);
                        ivSilence.setENABLED(true);


                        if (mKeyGuardProBLEService.isSilenceMode(ADDRESS_FOR_CONNECTION))
                            ivSilence.setImageResource(R.drawable.alarm_12);
                        else
                            ivSilence.setImageResource(R.drawable.alarm_13);
                        break;
                    case 2:
                        seekbar.setProgress(40);
                        ivSilence.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        seekbar.setProgress(80);
                        ivSilence.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        seekbar.setProgress(0);
                        ivSilence.setVisibility(View.INVISIBLE);
                        break;
                }


                // While the safe zone is triggered, the seekbar is disabled and the proximity
                // image is fixed. The mode icons follow isExitSafeZone.
                if (mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION)) {
                    ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));
                    seekbar.setEnabled(false);

                    if (mKeyGuardProBLEService.isExitSafeZone()) {
                        btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", mContext, R.drawable.class));
                        modeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", mContext, R.drawable.class));
                    } else {
                        btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                        modeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                    }
                } else {
                    btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", mContext, R.drawable.class));
                    // The background and image are cleared so no safe-zone circle stays visible.
                    modeCircle.setBackgroundResource(0);
                    modeCircle.setImageResource(0);
                    ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance2", mContext, R.drawable.class));
                    seekbar.setEnabled(true);
                }


                setBatteryLevel(profile.mBatteryLevel);

                TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
                // A missing or empty device name returns here. That skips the interval change, the
                // accuracy prompt, hiding the version and setting UPDATEUILOCK.
                if (profile.mDeviceName == null || profile.mDeviceName.equals(""))
                    return;
                tvDeviceName.setText(profile.mDeviceName);

            } else {
                // Without a profile, the non-safe-zone mode icon is shown but the seekbar is
                // disabled.
                btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", mContext, R.drawable.class));
                modeCircle.setBackgroundResource(0);
                modeCircle.setImageResource(0);
                ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));
                seekbar.setEnabled(false);
            }

            // Consumes the CHANGEINTERVAL request so the interval is changed once per request.
            if (CHANGEINTERVAL) {
                mKeyGuardProBLEService.changeConnectionInterval(ADDRESS_FOR_CONNECTION,
                        DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND);
                CHANGEINTERVAL = false;
            }


            if (!mKeyGuardProBLEService.mlm.isAccuracyGood()) {
                if (ACCURACYDIALOG_SWITCH) {
                    showAccuracyDenyDialog();
                    ACCURACYDIALOG_SWITCH = false;
                }
            } else {
                ACCURACYDIALOG_SWITCH = true;
            }

            final AutoResizeTextView tvVersion = (AutoResizeTextView) findViewById(R.id.tvVersion);
            tvVersion.setVisibility(View.GONE);

            UPDATEUILOCK = true;
        }

        private void popupOutOfRangeAtHomeModeAlarm() {
            new AlertDialog.Builder(MainControlActivity.this)
                    .setMessage(R.string.home_mode)
                    .setPositiveButton(R.string.popup_yes,
                            (DialogInterface dialog, int whichButton) ->
                                    dialog.dismiss()
                    )
                    .setOnCancelListener((DialogInterface dialog) ->
                        dialog.dismiss()
                    ).show();
        }

        /**
         * Plays the siren and shows a dialog. A call while the siren is already playing returns
         * early, so the dialogs don't stack.
         */
        private void findmeAlarm() {
            if (isToOtherPage)
                return;


            Log.d("MainControlActivity", "Robin_Photo findmeAlarm: " + hasCameraAndStoragePermission());

            if (mp != null && mp.isPlaying()) {
                return;
            }

            mp = MediaPlayer.create(MainControlActivity.this, R.raw.radiate);
            // On completion the player is stopped and reset but kept. Only the dialog's button or
            // cancel releases it.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    mp.stop();
                    mp.reset();
                }
            });
            // A failure to start is only logged, and the dialog is still shown.
            try {
                mp.start();
            } catch (Exception e) {
                Log.d("MainControlActivity", "siren noise play error");
            }

            // The dialog callbacks use key to release this instance's player and null the field,
            // so the next alarm creates a new one.
            final KEY1 key = this;

            mAlertDialog = new AlertDialog.Builder(MainControlActivity.this)
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(R.string.popup_yes,
                            (DialogInterface dialog, int whichButton) ->
                                    {
                                        dialog.dismiss();
                                        if (key.mp != null) {
                                            key.mp.release();
                                            key.mp = null;
                                        }
                                    }
                    )
                    .setOnCancelListener((DialogInterface dialog) ->
                    {
                        dialog.dismiss();
                        if (key.mp != null) {
                            key.mp.release();
                            key.mp = null;
                        }
                    }
                    ).show();
        }
    }
}
