/*
 * Static helpers for walking BLE advertisement scan records, plus shared constants: thresholds,
 * mode codes and drawable-style resource names. Most record checks walk the length-type-data
 * structures by the same index arithmetic. Each stops at the first zero length byte or when fewer
 * than three bytes remain. isDEXADevice instead tests fixed offsets and hands a matching record to
 * scanedData for parsing. The remaining methods convert bytes and ints between signed, unsigned,
 * big-endian and little-endian forms. Two instance methods log byte dumps under the runtime
 * class's simple name.
 */
package com.velrobex.DKBLEService;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Util {
	/**
	 * Instance field, so only the two instance logging methods can use it; the static helpers have
	 * no access to it.
	 */
	private final String TAG = this.getClass().getSimpleName();

	//Broadcast mode flag
   	final static int GAP_ADTYPE_FLAGS							= 0x01;
   	/**
   	 * AD type byte matched by isKeyFob and is15Version; in is15Version its data is read as a list
   	 * of little-endian 16-bit entries.
   	 */
   	final static int GAP_ADTYPE_16BIT_MORE						= 0x02;
   	/**
   	 * isDEXADevice compares the high byte against record index 6 and the low byte against index 5,
   	 * so the low byte comes first in the record.
   	 */
   	final static int DEXA_COMPANY_ID_HIGH_BYTE					= 0xD0;
   	final static int DEXA_COMPANY_ID_LOW_BYTE					= 0xD1;
   	/**
   	 * Only this value at record index 7 makes isDEXADevice return parsed data; any other value
   	 * there, including OLD_PRODUCT_ID, gives null.
   	 */
   	final static int PRODUCT_ID									= 1;
   	public final static int OLD_PRODUCT_ID						= 2;
   	/**
   	 * ANDed with the first data byte of a flags structure; either of the two low bits set counts
   	 * as broadcast mode.
   	 */
   	final static int LIMITED_AND_GENERAL_DISC_MASK				= 0x03;
   	final static int GAP_ADTYPE_MANUFACTURER_SPECIFIC			= 0xFF;
   	final static int OLD_GAP_ADTYPE_MANUFACTURER_SPECIFIC		= 0x02;
   	final static int HEADER_IDENTIFIER							= 0xA0;
   	/**
   	 * isOLDVersionFWUpgrade requires this as the first data byte of a 0xFF-type structure.
   	 */
   	public final static int OLD_HEADER_IDENTIFIER				= 0x90;
   	/**
   	 * isKeyFob accepts only a structure whose length byte is exactly this value.
   	 */
   	final static int SECOND_LENGTH								= 9;
   	
   	/**
   	 * isOLDVersionFWUpgrade compares the second data byte of the old-header structure against the
   	 * download-app id.
   	 */
   	final public static int VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID = 1;
   	final public static int VELROBEX_IMAGE_MAIN_APPLICATION_ID = 0;
   	
   	/**
   	 * Battery lower bounds fall in descending order: 80, 60, 40, 15, 0.
   	 */
   	public static final int BATTERY_LEVEL_FULL_MIN = 80;
	public static final int BATTERY_LEVEL_GOOD_MIN = 60;
	public static final int BATTERY_LEVEL_HALF_MIN = 40;
    public static final int BATTERY_LEVEL_LOW_MIN  = 15;
    public static final int BATTERY_LEVEL_VERY_LOW_MIN = 0x00;
    public static final int BATTERY_LEVEL_CHECK_TIME_IN_SEC = 5;

	public final static int PROXIMITY_MODE_FAR 				   = 1;
	public final static int PROXIMITY_MODE_NEAR				   = 2;
	public final static int PROXIMITY_MODE_SAFE_ZONE 		   = 3;
	public final static int PROXIMITY_MODE_CLOSE 			   = 4;
	public final static int PROXIMITY_CLOSE_RANGE_ALERT_TOL    = -65;
	public final static int PROXIMITY_NEAR_RANGE_ALERT_TOL     = -79;

	public static final int KEY_RELEASED = 0x00;
	public static final int KEY_PRESSED  = 0x02;

    /**
     * Signal lower bounds are negative and descend from -60 to -82, with 0 as the last value.
     */
    public static final int SIGNAL_LEVEL_STRONG_MIN = -60;
	public static final int SIGNAL_LEVEL_GOOD_MIN = -67;
	public static final int SIGNAL_LEVEL_HALF_MIN = -75;
    public static final int SIGNAL_LEVEL_LOW_MIN  = -82;
    public static final int SIGNAL_LEVEL_VERY_LOW_MIN = 0x00;

	/**
	 * Resource names kept as strings; getResId can turn such a name into an int id by looking up a
	 * field of that name.
	 */
	public static final String BATTERY_FULL_IMAGE_FILE_NAME 		  = "battery_04bg";
	public static final String BATTERY_GOOD_IMAGE_FILE_NAME 		  = "battery_03bg";
	public static final String BATTERY_HALF_IMAGE_FILE_NAME 		  = "battery_02bg";
    public static final String BATTERY_LOW_IMAGE_FILE_NAME            = "battery_01bg";
    public static final String BATTERY_VERY_LOW_IMAGE_FILE_NAME       = "battery_01rbg";

	public static final String SIGNAL_FULL_IMAGE_FILE_NAME 			  = "signal_05";
	public static final String SIGNAL_GOOD_IMAGE_FILE_NAME 			  = "signal_04";
	public static final String SIGNAL_HALF_IMAGE_FILE_NAME 			  = "signal_03";
    public static final String SIGNAL_LOW_IMAGE_FILE_NAME             = "signal_02";
    public static final String SIGNAL_VERY_LOW_IMAGE_FILE_NAME        = "signal_01";

	public final static String ALARM = "alarm_11";

	public final static String ALARM_BG = "alarm_7";
	public final static String ALARM_BG_PRESSED = "alarm_8";
	public final static String ALARM_BG_CIRCLE = "alarm_9";
	public final static String ALARM_HIGHTLIGHT = "alarm_10";

	public final static String SILENCE_BG = "alarm_7";
	public final static String SILENCE_BG_PRESSED = "alarm_8";
	public final static String SILENCE_BG_CIRCLE = "alarm_9";
	public final static String SILENCE_HIGHTLIGHT = "alarm_12";

	public final static String SILENCE = "alarm_13";

	public final static String POWER_GREY = "connect_15";
	public final static String POWER_GREEN = "connect_16";
	public final static String POWER_YELLOW = "connect_17";

	public final static String POWER_BG = "connect_11";
	public final static String POWER_BG_GREY = "connect_8";
	public final static String POWER_BG_YELLOW = "connect_9";
	public final static String POWER_BG_GREEN = "connect_10";
	public final static String POWER_BG_GREEN_CIRCLE = "connect_13";
	public final static String POWER_BG_PRESSED = "connect_12";
	public final static String POWER_BG_YELLOW_CIRCLE = "connect_14";

	public final static String MODE_BG = "mode_17";
	public final static String MODE_MIDDLE_CIRCLE = "mode_18";
	public final static String MODE_UPPDER = "mode_19";
	public final static String MODE_LOWER = "mode_20";
	public final static String MODE_OUTER_CIRCLE = "mode_21";
	public final static String MODE_OUTER_CIRCLE_YELLOW = "mode_22";
	public final static String MODE_MIDDLE_CIRCLE_YELLOW = "mode_23";
	public final static String HOME_YELLOW = "mode_24";

	public final static String PROXIMITY = "proximity_12distance3";
	public final static String PROXIMITY_HIGHTLIGHT = "proximity_12distance2";

	public final static String HOME = "mode_10";
	public final static String HOME_HIGHTLIGHT = "mode_9";
	public final static String LOCATION = "mode_12";
	public final static String LOCATION_HIGHTLIGHT = "mode_11";
	public final static String CAMERA = "mode_14";
	public final static String CAMERA_HIGHTLIGHT = "mode_13";

	public final static String SIGNAL_BG = "signalbg_00";
	public final static String SIGNAL_BG_HL = "signalbg_01";

	/**
	 * Looks up a field named resName on class t and returns its int value, or -1 on any exception,
	 * such as a missing name or a non-int field.
	 */
	public static int getResId(String resName, Context c, Class<?> t)
	{
		try {
			Field idField = t.getDeclaredField(resName);
			// For a static field the object passed to getInt is ignored, so passing the Field
			// itself still works.
			int reid = idField.getInt(idField);
			return reid;
		}catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Scans structures until it meets a flags structure, then reports whether either discoverable
	 * bit is set; with no flags structure the result is false.
	 */
	protected static boolean isBroadcastMode(byte[] scanRecord)
	{		
		int length = 0;
	   	
		// i points at a length byte at the top of each pass; the loop body advances it past length
		// and type before adding the remaining length.
		for (int i = 0; i < scanRecord.length - 2; i+=length) // BroadcastPacket type length
		{
			// AD field length
			length = scanRecord[i++] & 0xFF;
			// A zero length byte marks padding or the end of the data, so nothing after it is
			// parsed.
			if (length == 0)
				break;				

			switch (scanRecord[i++])
			{			       
	       		// Flags
	           	case GAP_ADTYPE_FLAGS: 
	           	{           		           		
	           		// A length of at least 2 guarantees one flags data byte after the type byte.
	           		// Example: bytes 02 01 06 give 0x06 & 0x03 = 2, so the method returns true.
	           		if (length >= 2)
	           		{
	       				return 0 < (scanRecord[i] & LIMITED_AND_GENERAL_DISC_MASK);
	           		}
	           		break;
	           	}
			}

			// The length byte counts the type byte, which i has already passed, so one is
			// subtracted. Example: a structure at 0 with length 2 moves i from 2 to 3, the next
			// length byte.
			length--;
		}
			
		return false;
	}
	
	/**
	 * No zero padding is added: 0x0A gives "a" and 0xFF gives "ff".
	 */
	public static String byteToHex(byte b) {
		int x = b & 0xFF;
		return Integer.toHexString(x);
	}
	
	/**
	 * Example: 0x01020304 becomes {04, 03, 02, 01}.
	 */
	static byte[] toLittleEndian(int i) 
	{
	    ByteBuffer bb = ByteBuffer.allocate( 4 );
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(i);
	    // flip rewinds the position to 0 so that get copies all 4 written bytes.
	    bb.flip();
	    byte[] littleEndian = new byte[bb.capacity()];
	    bb.get(littleEndian, 0, littleEndian.length);
	    return littleEndian;
	}	
	
	/**
	 * Reads the first four bytes as big-endian, then writes them little-endian, which reverses
	 * them; the input needs at least 4 bytes and any extra bytes are ignored.
	 */
	static byte[] toLittleEndian(byte[] i) 
	{
	    ByteBuffer bb = ByteBuffer.allocate( 4 );
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(byteArrayToInt(i));
	    bb.flip();
	    byte[] littleEndian = new byte[bb.capacity()];
	    bb.get(littleEndian, 0, littleEndian.length);
	    return littleEndian;
	}	
	
	 /**
	  * Big-endian: {12, 34, 56, 78} gives 0x12345678.
	  */
	 static int byteArrayToInt(byte[] b) 
	 {	 
		 return (b[3] & 0xFF) | ((b[2] & 0xFF) << 8) | ((b[1] & 0xFF) << 16) | ((b[0] & 0xFF) << 24);
	 }	 
	
	public static int unsignedByteToInt(byte b) 
	{
	    return (int) b & 0xFF;
	}
	
	/**
	 * b0 is the high byte; the 0xff00 mask strips the sign extension of b0 << 8. Example: (0xFA,
	 * 0x00) gives 64000.
	 */
	public static int unsignedBytesToInt(byte b0, byte b1) 
	{
		return (int)( (0xff00 & (b0 << 8)) | (0xff & b1) );
	}
	
	/**
	 * Requires isBroadcastMode first, then looks for a structure of length 9 with type 0x02 whose
	 * first data byte is 0x03.
	 */
	public static boolean isKeyFob(byte[] scanRecord)
	{
		if( !isBroadcastMode(scanRecord) )
			return false;
		
        int Length = 0;
        final int ManufacturerSpecificMask = 0x03;

		for (int i = 0; i < scanRecord.length - 2; i += Length) // BroadcastPacket type length
		{
			// AD field length
			Length = scanRecord[i++] & 0xFF;
			// The type byte is read with i++ after the zero check on every pass, so the stride
			// stays correct even when the match fails.
			if (Length == 0)
				break;
			else if ((GAP_ADTYPE_16BIT_MORE == scanRecord[i++]) // 0x02
					&& (ManufacturerSpecificMask == scanRecord[i]) // 0x03
					&& (Length == SECOND_LENGTH))
			{
				return true;
            }

			Length--;
		}

		return false;
	}
	
	/**
	 * True when any 16-bit entry in a type-0x02 structure equals 64000.
	 */
	protected static boolean is15Version(byte[] scanRecord) {
		int Length = 0;

		for (int i = 0; i < scanRecord.length - 2; i += Length) // BroadcastPacket
																// type length
		{
			// AD field length
			Length = scanRecord[i++] & 0xFF;
			if (Length == 0)
				break;

			switch (scanRecord[i++]) {
			// 16-bit UUID list, each entry little-endian
			case GAP_ADTYPE_16BIT_MORE: {

				// The j bound keeps the pair inside both the structure and the array; an odd
				// trailing byte is skipped.
				for (int j = 0; j < Length - 1 && i + j + 1 < scanRecord.length; j += 2) {

					// Entries are little-endian, so the byte at i + j + 1 is passed as the high
					// byte: 0x00 followed by 0xFA gives 64000.
					int ID = unsignedBytesToInt(scanRecord[i + j + 1],
							scanRecord[i + j]);

					if (ID == 64000) {
						return true;
					}
				}
			}

			}

			Length--;

		}// for
		return false;
	}
	
	/**
	 * Checks fixed offsets 4 to 7 rather than walking structures, so the record needs at least 8
	 * bytes; a match returns new scanedData parsed from the same array.
	 */
	protected static scanedData isDEXADevice(byte[] scanRecord)
	{		
       	if ( GAP_ADTYPE_MANUFACTURER_SPECIFIC == unsignedByteToInt(scanRecord[4]) )
       	{
       		if ( DEXA_COMPANY_ID_LOW_BYTE == unsignedByteToInt(scanRecord[5]) )
       		{
		    		if ( DEXA_COMPANY_ID_HIGH_BYTE == unsignedByteToInt(scanRecord[6]))
		    		{		    							    			
		    			// Check if is new product or old product. new product ===> return parsed data 
		    			if ( PRODUCT_ID == unsignedByteToInt(scanRecord[7]))
		    			{
		    				return new scanedData(scanRecord);
		    			}		    						
		    		}	       		
       		}       	
       	}
		
		
		return null;
	}

	//Check old version main application or FW upgrade APP
	public static boolean isOLDVersionFWUpgrade(byte[] scanRecord)
	{		
			
		// True when a 0xFF-type structure starts with OLD_HEADER_IDENTIFIER and its next byte
		// equals VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID.
		int Length = 0;
		
		for (int i = 0; i < scanRecord.length - 2; i += Length) // BroadcastPacket type length
		{
			// AD field length
			Length = scanRecord[i++] & 0xFF;
			if (Length == 0)
				break;
				
			// Manufacturer specific field
			if( (GAP_ADTYPE_MANUFACTURER_SPECIFIC == unsignedByteToInt(scanRecord[i++]) ) &&  ( OLD_HEADER_IDENTIFIER == unsignedByteToInt(scanRecord[i])) ) 
			{  				
				//Check if it is EEPROM image version
				if ( VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID == unsignedByteToInt(scanRecord[i+1]) )
				{
					return true;
				}
			}

			Length--;		
		}
		
		return false;	
	}

	/**
	 * Logs every byte as "index:0xhex" on one line; the StringBuffer size is only an initial
	 * capacity.
	 */
	void print_buffer(byte[] buffer)
	{
		int i;
		StringBuffer sb = new StringBuffer(buffer.length);
		for(i=0;i<buffer.length;i++)
		{
			sb.append((String.valueOf(i) + ":0x" + String.format("%s",byteToHex(buffer[i])) + "   "));
		}
		Log.d(TAG, sb.toString());
	}

	/**
	 * Logs the device name on one line, then the same byte dump as print_buffer.
	 */
	void print_scanRecord(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		int i;
		StringBuffer sb = new StringBuffer(scanRecord.length);
		for(i=0;i<scanRecord.length;i++)
		{
			sb.append((String.valueOf(i) + ":0x" + String.format("%s",byteToHex(scanRecord[i])) + "   "));
		}
		Log.d(TAG, "Device name is " + device.getName());
		Log.d(TAG, sb.toString());
	}
}
