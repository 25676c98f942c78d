/*
 * Lists the two kinds a KeyPageItem can take: ADD_KEY or KEY.
 */
package com.velrobex.ble.BleKey.keypage;

public enum KeyPageItemType  {
	ADD_KEY,
	KEY
}
