/*
 * Three connection states for the BLE key: scanning, connected, disconnected.
 */
package com.velrobex.ble.BleKey;

public enum KeyStauts{
    SCANNING,
    CONNECTED,
    DISCONNECTED
}
