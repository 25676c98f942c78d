/*
 * Holds the serializable alert settings for one tracked Bluetooth device. The constructor records
 * the device name and then calls setMode. setMode maps a proximity mode to a fixed set of
 * signal-strength and beep parameters, and every call replaces all of them. The fields are public
 * and mutable, so callers can change single values after setMode without the mode changing.
 */
package com.velrobex.DKBLEService2;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class KeyGuardProProfile implements Serializable {
    public String mDeviceName;
    public int mCurrentMode;
    public boolean mSilenceMode;
    public boolean mLocationTrigger;
    public int mGivenRegisterID;
    public int mBatteryLevel;
    public int mMajorVersion;
    public int mMinorVersion;
    public int mRssiAlertThreshold;
    public int mRssiCountToStartAlert;
    public int mRssiUpdateMs;
    public int mBeepSoundCountOnDisconnect;
    public int mBeepOffIntervalMsOnDisconnect;
    public int mBeepOnIntervalMsOnDisconnect;

    public KeyGuardProProfile(BluetoothDevice device, int mode) {
        // A null device gives an empty name rather than null, so mDeviceName is never null after
        // construction.
        if (device != null)
            mDeviceName = device.getName();
        else
            mDeviceName = "";
        mSilenceMode = false;
        mBatteryLevel = 0;
        setMode(mode);
    }

    public void setMode(int mode) {
        switch (mode) {
            // Because default sits directly before the FAR case, any unknown mode value gets the
            // FAR settings and has FAR stored in mCurrentMode.
            default:
            case Util.PROXIMITY_MODE_FAR:
                mCurrentMode = Util.PROXIMITY_MODE_FAR;
                // A signal threshold, count and update period of zero in this branch mean no
                // signal-strength monitoring values are set. Only the disconnect beeps are
                // configured: 3 beeps, each 700 ms on and 300 ms off.
                mRssiAlertThreshold = 0;
                mRssiCountToStartAlert = 0;
                mRssiUpdateMs = 0;
                mBeepSoundCountOnDisconnect = 3;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
            case Util.PROXIMITY_MODE_NEAR:
                mCurrentMode = Util.PROXIMITY_MODE_NEAR;
                mRssiAlertThreshold = Util.PROXIMITY_NEAR_RANGE_ALERT_TOL;
                mRssiCountToStartAlert = 4;
                mRssiUpdateMs = 500;
                mBeepSoundCountOnDisconnect = 8;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
            // In safe-zone mode every parameter is zero, so nothing is set for either signal
            // alerts or disconnect beeps.
            case Util.PROXIMITY_MODE_SAFE_ZONE:
                mCurrentMode = Util.PROXIMITY_MODE_SAFE_ZONE;
                mRssiAlertThreshold = 0;
                mRssiCountToStartAlert = 0;
                mRssiUpdateMs = 0;
                mBeepSoundCountOnDisconnect = 0;
                mBeepOffIntervalMsOnDisconnect = 0;
                mBeepOnIntervalMsOnDisconnect = 0;
                break;
            case Util.PROXIMITY_MODE_CLOSE:
                // Higher sensitivity variant of mode 2
                mCurrentMode = Util.PROXIMITY_MODE_NEAR;
                mRssiAlertThreshold = Util.PROXIMITY_CLOSE_RANGE_ALERT_TOL;
                mRssiCountToStartAlert = 4;
                mRssiUpdateMs = 500;
                mBeepSoundCountOnDisconnect = 8;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
        }
    }
}
