/*
 * Holds one key page entry: its kind and, optionally, a name and Mac.
 */
package com.velrobex.ble.BleKey.keypage;

public class KeyPageItem {
	KeyPageItemType ItemType;
	String Name;
	String Mac;
	
	public KeyPageItem(KeyPageItemType type, String name, String mac)
	{
		this.ItemType = type;
		this.Name = name;
		this.Mac = mac;
	}
	
	/**
	 * Name and Mac stay null with this constructor.
	 */
	public KeyPageItem(KeyPageItemType type)
	{
		this.ItemType = type;
	}
}
