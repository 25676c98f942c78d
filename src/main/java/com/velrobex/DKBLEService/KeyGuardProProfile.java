/*
 * Holds per-device alert settings and is Serializable so the profile can be passed or stored as
 * one object. The constructor keeps the device name, or an empty string when the device is null,
 * and clears silence mode and battery level. It then lets setMode fill every RSSI and beep field
 * from a fixed preset for the mode.
 */
package com.velrobex.DKBLEService;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class KeyGuardProProfile implements Serializable {
    /**
     * This can differ from the mode passed to setMode. The close preset stores NEAR here, and any
     * unknown mode stores FAR.
     */
    public int mCurrentMode;
    public int mMajorVersion;
    public int mMinorVersion;
    public int mRssiAlertThreshold;
    public int mRssiCountToStartAlert;
    public int mRssiUpdateMs;
    public int mBeepSoundCountOnDisconnect;
    public int mBeepOffIntervalMsOnDisconnect;
    public int mBeepOnIntervalMsOnDisconnect;
    public int mBatteryLevel;
    public int mGivenRegisterID;
    public boolean mSilenceMode;
    public boolean mLocationTrigger;
    public String mDeviceName;

    public KeyGuardProProfile(BluetoothDevice device, int given_mode) {
        if (device != null)
            mDeviceName = device.getName();
        else
            mDeviceName="";
        mSilenceMode = false;
        mBatteryLevel = 0;
        setMode(given_mode);
    }

    /**
     * Every branch writes the same seven fields, so a later call fully replaces the earlier
     * preset. The name, version, battery, register id, silence and location-trigger fields are
     * left as they were.
     */
    public void setMode(int mode) {
        switch (mode) {
            case Util.PROXIMITY_MODE_FAR:
                mCurrentMode = mode;
                mRssiAlertThreshold = 0;
                mRssiCountToStartAlert = 0;
                mRssiUpdateMs = 0;
                mBeepSoundCountOnDisconnect = 3;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
            case Util.PROXIMITY_MODE_NEAR:
                mCurrentMode = Util.PROXIMITY_MODE_NEAR;
                // The near and close presets differ only in this threshold, both taken from Util.
                mRssiAlertThreshold = Util.PROXIMITY_NEAR_RANGE_ALERT_TOL;
                mRssiCountToStartAlert = 4;
                mRssiUpdateMs = 500;
                mBeepSoundCountOnDisconnect = 8;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
            // Safe zone sets every RSSI and beep value to zero.
            case Util.PROXIMITY_MODE_SAFE_ZONE:
                mCurrentMode =  mode;
                mRssiAlertThreshold = 0;
                mRssiCountToStartAlert = 0;
                mRssiUpdateMs = 0;
                mBeepSoundCountOnDisconnect = 0;
                mBeepOffIntervalMsOnDisconnect = 0;
                mBeepOnIntervalMsOnDisconnect = 0;
                break;
            // Because this stores NEAR, mCurrentMode alone cannot tell close from near; only
            // mRssiAlertThreshold tells them apart.
            case Util.PROXIMITY_MODE_CLOSE:
                mCurrentMode = Util.PROXIMITY_MODE_NEAR;
                mRssiAlertThreshold = Util.PROXIMITY_CLOSE_RANGE_ALERT_TOL;
                mRssiCountToStartAlert = 4;
                mRssiUpdateMs = 500;
                mBeepSoundCountOnDisconnect = 8;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
            // Unknown modes fall back to the same values as the far preset.
            default:
                mCurrentMode = Util.PROXIMITY_MODE_FAR;
                mRssiAlertThreshold = 0;
                mRssiCountToStartAlert = 0;
                mRssiUpdateMs = 0;
                mBeepSoundCountOnDisconnect = 3;
                mBeepOffIntervalMsOnDisconnect = 300;
                mBeepOnIntervalMsOnDisconnect = 700;
                break;
        }
    }
}
