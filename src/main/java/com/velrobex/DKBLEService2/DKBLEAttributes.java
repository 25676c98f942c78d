/*
 * Gathers the GATT service, characteristic and descriptor UUIDs and the parameter values used to
 * talk to the devices. Each UUID comes from replacing the "FFFF" slot of a base string with a
 * 16-bit code. Standard services use the Bluetooth base UUID, and vendor services use their own
 * base. The int constants are modes, flags, lengths and intervals shared across the service.
 */
package com.velrobex.DKBLEService2;

import java.util.UUID;

public class DKBLEAttributes {
    /**
     * String.replace is case-sensitive, so only the uppercase slot is swapped and the lowercase
     * tail stays as it is: "2A19" gives 00002A19-0000-1000-8000-00805f9b34fb.
     */
    static final String DEFAULT_16BIT_BASE_LONG_UUID = "0000FFFF-0000-1000-8000-00805f9b34fb";
    /**
     * "FFFF" appears here exactly once, so "FA01" yields 0D27FA01-F0D4-469D-AFD3-605A6EBBDB13.
     * UUID.fromString accepts the mixed letter case.
     */
    static final String VELROBEX_BASE_LONG_UUID = "0D27FFFF-F0D4-469D-AFD3-605A6EBBDB13";

    // Velrobex Deviecs only.
    static final UUID SYSTEMP_UTILS_SERVICE_UUID             = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FA01"));
    /**
     * These codes are not in numeric order (FB17 is listed before FB13), so each one has to be
     * taken by name.
     */
    static final UUID DISCONNECT_REQUEST_UUID                = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB10"));
    static final UUID ADVERTISE_OFF_TIME_UUID                = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB11"));
    static final UUID CONNECTION_INTERVAL_CHANGE_UUID        = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB17"));
    static final UUID DEVICE_NAME_CHANGE_UUID                = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB13"));
    static final UUID DEVICE_FW_VERSION_UUID                 = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB21"));

    public static final int SYSTEM_UTILS_DEV_NAME_LEN_MAX    = 19;

    public static final int SYSTEM_UTILS_READ_LEN            = 1;

    //Velrobex Defined Disconnect Params
    public static final int SYS_UTIL_PARAM_DISCONNECT_NO_ADVERTISE      = 0;
    public static final int SYS_UTIL_PARAM_DISCONNECT_BUT_ADVERTISE     = 1;

    /**
     * The background value is ten times the foreground one.
     */
    public static final int CONNECTION_INTERVAL_IN_BACKGROUND           = 1000;
    public static final int CONNECTION_INTERVAL_IN_FOREGROUND           = 100;

    //Battery Service
    static final UUID BATT_SERVICE_UUID = UUID.fromString(DEFAULT_16BIT_BASE_LONG_UUID.replace("FFFF", "180F"));
    /**
     * This is the standard Battery Level characteristic (0x2A19) inside the Battery Service
     * (0x180F).
     */
    static final UUID BATT_LEVEL_UUID = UUID.fromString(DEFAULT_16BIT_BASE_LONG_UUID.replace("FFFF", "2A19"));

    /**
     * Battery Level is one byte holding a percentage, which is why the read length is 1.
     */
    static final int BATT_LEVEL_SERVICE_READ_LEN = 1;


    //OAD Service
    static final UUID DK_BLE_OAD_SERVICE_UUID               = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FFC0"));
    /**
     * The OAD characteristics follow the service code FFC0 in order: FFC1, FFC2 and FFC3.
     */
    static final UUID DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID     = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FFC1"));
    static final UUID DK_BLE_OAD_CHAR_IMG_BLOCK_UUID        = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FFC2"));
    static final UUID DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID= UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FFC3"));

    //DK_BLE_KEY_BUTTON_SERVICE
    static final UUID DK_BLE_KEY_BUTTON_SERVICE_UUID        = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "1100"));

    /**
     * This code sits one above its service: 1100 becomes 1101.
     */
    static final UUID DK_BLE_KEY_PRESSED_NOTIFICATION_UUID   = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "1101"));

    /**
     * The two key values are distinct single bits, 0b0010 and 0b0100.
     */
    static final int DK_BLE_KEY_PUSHED_RIGHT    = 0x02;
    static final int DK_BLE_KEY_PUSHED_RIGHT_ALARM_OFF  = 0x04;


    //Provide VelrobexProximty service Member Var
    static final UUID   DK_BLE_PROXIMITY_SERVICE_UUID            = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FA60"));

    static final UUID   DK_BLE_PROXIMITY_FIND_ME_UUID            = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB60"));

    static final UUID   DK_BLE_PROXIMITY_MODE_UUID               = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB61"));

    static final UUID   DK_BLE_PROXIMITY_NOTIFY_UUID              = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB62"));

    static final UUID   DK_BLE_PROXIMITY_REGISTER_ID_UUID         = UUID.fromString(VELROBEX_BASE_LONG_UUID.replace("FFFF", "FB63"));

    static final int DK_PROXIMITY_MODE_FAR_DISCONNECT = 0x01;
    static final int DK_PROXIMITY_MODE_NEAR_ALERT = 0x02;
    /**
     * 0x003 is plain 3, so the three modes are 1, 2 and 3.
     */
    static final int DK_PROXIMITY_MODE_SAFE_ZONE = 0x003;

    static final int DKPROXIMITY_NOTIFY_NEAR_ALEART_TRIGGER = 0x01;
    static final int DKPROXIMITY_NOTIFY_MOVING_IN_SAFE_ZONE_TRIGGER = 0x02;

    // Sample Services.
    static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID.fromString(DEFAULT_16BIT_BASE_LONG_UUID.replace("FFFF", "1800"));

    /**
     * This is the standard Device Name characteristic (0x2A00) of Generic Access (0x1800).
     */
    static final UUID DEVICE_NAME_UUID = UUID.fromString(DEFAULT_16BIT_BASE_LONG_UUID.replace("FFFF", "2A00"));

    /**
     * This is the standard descriptor 0x2902. Writing it on a characteristic turns that
     * characteristic's notifications or indications on or off.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(DEFAULT_16BIT_BASE_LONG_UUID.replace("FFFF", "2902"));
}
