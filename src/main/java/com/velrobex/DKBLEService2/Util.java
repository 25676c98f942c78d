/*
 * Recognizes and decodes raw BLE advertising payloads, and holds the constants that the rest of
 * the service uses for display and device state. The scan checks walk the length-type-value AD
 * structures of a scan record. Each structure begins with a length byte, and that length counts
 * the type byte plus its payload. isKeyFob first requires isBroadcastMode to pass, and
 * isDEXADevice hands a matching record to scanedData for field decoding. The byte helpers support
 * those checks, and getResId turns a field name into that field's int value by reflection. The
 * only non-constant state is the per-instance log tag used by the two print methods.
 */
package com.velrobex.DKBLEService2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Util {
    /**
     * Built from the runtime class's simple name per instance, which is why the two print methods
     * are instance methods rather than static.
     */
    private final String TAG = getClass().getSimpleName();

    static final int PRODUCT_ID = 0x01;
    /**
     * isKeyFob requires an AD length of exactly this value: one type byte plus eight payload
     * bytes.
     */
    static final int SECOND_LENGTH = 9;
    static final int HEADER_IDENTIFIER = 0xa0;

    public static final int OLD_PRODUCT_ID = 0x02;
    public static final int OLD_HEADER_IDENTIFIER = 0x90;
    /**
     * Has the same value as GAP_ADTYPE_16BIT_MORE, so isKeyFob and is15Version inspect the same AD
     * type and differ only in the length and payload they test.
     */
    static final int OLD_GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0x02;

    /**
     * In the record, isDEXADevice expects the low byte at offset 5, before the high byte at offset
     * 6.
     */
    static final int DEXA_COMPANY_ID_HIGH_BYTE = 0xd0;
    static final int DEXA_COMPANY_ID_LOW_BYTE = 0xd1;

    static final int GAP_ADTYPE_FLAGS = 0x01;
    /**
     * Type bytes read from the record are signed, so comparisons cast this to byte, giving -1,
     * before matching.
     */
    static final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xff;
    static final int GAP_ADTYPE_16BIT_MORE = 0x02;
    /**
     * Keeps bits 0 and 1 of the flags payload, and either bit set counts as discoverable: 0x06 &
     * 0x03 = 0x02, which is nonzero.
     */
    static final int LIMITED_AND_GENERAL_DISC_MASK = 0x03;

    public static final int VELROBEX_IMAGE_MAIN_APPLICATION_ID = 0x00;
    /**
     * isOLDVersionFWUpgrade compares this against the byte that follows OLD_HEADER_IDENTIFIER in a
     * manufacturer entry.
     */
    public static final int VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID = 0x01;

    public static final int BATTERY_LEVEL_FULL_MIN = 80;
    public static final int BATTERY_LEVEL_GOOD_MIN = 60;
    public static final int BATTERY_LEVEL_HALF_MIN = 40;
    public static final int BATTERY_LEVEL_LOW_MIN = 15;
    public static final int BATTERY_LEVEL_VERY_LOW_MIN = 0;

    public static final int SIGNAL_LEVEL_STRONG_MIN = -60;
    public static final int SIGNAL_LEVEL_GOOD_MIN = -67;
    public static final int SIGNAL_LEVEL_HALF_MIN = -75;
    public static final int SIGNAL_LEVEL_LOW_MIN = -82;
    public static final int SIGNAL_LEVEL_VERY_LOW_MIN = 0;  //less than SIGNAL_LEVEL_LOW
    
    public static final String SIGNAL_FULL_IMAGE_FILE_NAME = "signal_05";
    public static final String SIGNAL_GOOD_IMAGE_FILE_NAME = "signal_04";
    public static final String SIGNAL_HALF_IMAGE_FILE_NAME = "signal_03";

    public static final String SIGNAL_LOW_IMAGE_FILE_NAME = "signal_02";
    public static final String SIGNAL_VERY_LOW_IMAGE_FILE_NAME = "signal_01";

    public static final String BATTERY_FULL_IMAGE_FILE_NAME = "battery_04bg";
    public static final String BATTERY_GOOD_IMAGE_FILE_NAME = "battery_03bg";
    public static final String BATTERY_HALF_IMAGE_FILE_NAME = "battery_02bg";

    public static final String BATTERY_LOW_IMAGE_FILE_NAME = "battery_01bg";

    public static final String BATTERY_VERY_LOW_IMAGE_FILE_NAME = "battery_01rbg";

    
    public static final String PROXIMITY_HIGHTLIGHT = "proximity_12distance2";
    public static final String PROXIMITY = "proximity_12distance3";
    public static final String HOME = "mode_10";
    public static final String HOME_HIGHTLIGHT = "mode_9";
    public static final String HOME_YELLOW = "mode_24";
    public static final String LOCATION = "mode_12";
    public static final String LOCATION_HIGHTLIGHT = "mode_11";
    public static final String CAMERA = "mode_14";
    public static final String CAMERA_HIGHTLIGHT = "mode_13";
    public static final String ALARM = "alarm_11";
    public static final String ALARM_HIGHTLIGHT = "alarm_10";
    public static final String SILENCE = "alarm_13";
    public static final String SILENCE_HIGHTLIGHT = "alarm_12";
    public static final String MODE_BG = "mode_17";
    public static final String MODE_MIDDLE_CIRCLE = "mode_18";
    public static final String MODE_MIDDLE_CIRCLE_YELLOW = "mode_23";
    public static final String MODE_OUTER_CIRCLE = "mode_21";
    public static final String MODE_OUTER_CIRCLE_YELLOW = "mode_22";
    public static final String MODE_UPPDER = "mode_19";
    public static final String MODE_LOWER = "mode_20";
    public static final String POWER_BG = "connect_11";
    public static final String POWER_BG_GREEN = "connect_10";
    public static final String POWER_BG_YELLOW = "connect_9";
    public static final String POWER_BG_GREEN_CIRCLE = "connect_13";
    public static final String POWER_BG_YELLOW_CIRCLE = "connect_14";
    public static final String POWER_BG_GREY = "connect_8";
    public static final String POWER_BG_PRESSED = "connect_12";
    public static final String POWER_GREEN = "connect_16";
    public static final String POWER_YELLOW = "connect_17";
    public static final String POWER_GREY = "connect_15";
    public static final String ALARM_BG = "alarm_7";
    public static final String ALARM_BG_CIRCLE = "alarm_9";
    public static final String ALARM_BG_PRESSED = "alarm_8";
    public static final String SILENCE_BG = "alarm_7";
    public static final String SILENCE_BG_CIRCLE = "alarm_9";
    public static final String SILENCE_BG_PRESSED = "alarm_8";
    public static final String SIGNAL_BG = "signalbg_00";
    public static final String SIGNAL_BG_HL = "signalbg_01";

    
    
    public static final int BATTERY_LEVEL_CHECK_TIME_IN_SEC = 5;

    
    public static final int KEY_RELEASED = 0X00;
    public static final int KEY_PRESSED = 0X02;

    public static final int PROXIMITY_MODE_FAR = 0X01;
    public static final int PROXIMITY_MODE_NEAR = 0X02;
    public static final int PROXIMITY_MODE_SAFE_ZONE = 0X03;
    public static final int PROXIMITY_MODE_CLOSE = 0X04;
    public static final int PROXIMITY_CLOSE_RANGE_ALERT_TOL = -65;
    public static final int PROXIMITY_NEAR_RANGE_ALERT_TOL = -79;
    
    /**
     * Looks up a declared field named resName on clazz and returns its int value, so a name string
     * becomes the int constant held by that field.
     */
    public static int getResId(String resName, Context c, Class<?> clazz) {

        try {
            Class<?> drawable = clazz;
            Field field = drawable.getDeclaredField(resName);

            // For a static field, getInt ignores its argument. A non-static or non-int field
            // throws, which falls into the catch below.
            return field.getInt(field);
        } catch (Exception exception) {
            exception.printStackTrace();
            // Returns -1 when the name is missing or unreadable, so callers must check for it
            // before using the value.
            return -1;
        }

    }

    /**
     * Returns true only when the first AD flags entry with a payload has a limited or general
     * discoverable bit set. For example, the bytes 02 01 06 give length 2, type 1 and payload
     * 0x06, which is true.
     */
    protected static boolean isBroadcastMode(byte[] data) {
        boolean ret = false;
        int index = 0;

        // Stops two bytes early so that reading the length and type bytes stays inside the array.
        while (index < (data.length - 2)) {
            int length = data[index++] & 0xFF;

            // A zero length marks trailing padding, so parsing ends there.
            if (0 == length) {
                break;
            }
            // Read without masking, so a type byte of 0xFF becomes -1.
            int type = data[index++];
            if (Util.GAP_ADTYPE_FLAGS == type) {
                if (length >= 2) {
                    ret = (0 < (Util.LIMITED_AND_GENERAL_DISC_MASK & (data[index])));
                    break;
                } else if (1 == length) {
                    continue;
                }
            }
            // Skips the payload, which is length minus the type byte, landing on the next entry's
            // length byte.
            index += (length - 1);
        }

        return ret;
    }

    /**
     * Returns true for a broadcast-mode record that also holds an AD entry of type 0x02 with
     * length 9 whose first payload byte is 0x03.
     */
    public static boolean isKeyFob(byte[] data) {
        if (isBroadcastMode(data) == false) {
            return false;
        }
        
        int index = 0;

        while (index < (data.length - 2)) {
            int length = data[index++] & 0xFF;

            if (0 == length) {
                break;
            }

            int type = data[index++];

            // All three conditions must hold on the same entry; otherwise its payload is skipped
            // and the scan moves on.
            if ((OLD_GAP_ADTYPE_MANUFACTURER_SPECIFIC == type) && (0x03 == data[index]) && (length == SECOND_LENGTH)) {
                return true;
            }
            index += (length - 1);
        }

        return false;
    }

    /**
     * The result has no zero padding: 0x0A gives "a" and 0xF0 gives "f0".
     */
    public static String byteToHex(byte b) {
        return Integer.toHexString(unsignedByteToInt(b));
    }

    // converter a int value to little edian bytes array
    static byte[] toLittleEndian(int value) {
        // For example, 0x01020304 yields {04, 03, 02, 01}.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);

        b.putInt(value);

        // Resets the position to 0, so the following get copies all four written bytes from the
        // start.
        b.flip();

        byte[] resultLE = new byte[b.capacity()];
        b.get(resultLE, 0, resultLE.length);

        return resultLE;
    }

    /**
     * Reads the first four bytes as a big-endian int and then reverses them, so {01,02,03,04}
     * gives {04,03,02,01}. It needs at least four bytes, and any extra bytes are ignored.
     */
    static byte[] toLittleEndian(byte[] value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);

        b.putInt(byteArrayToInt(value));

        b.flip();

        byte[] resultLE = new byte[b.capacity()];
        b.get(resultLE, 0, resultLE.length);

        return resultLE;
    }

    /**
     * Treats bytes[0] as the most significant byte, with masking so each byte adds 0–255 without
     * sign extension.
     */
    static int byteArrayToInt(byte[] bytes) {
        return ((bytes[3] & 0xFF) |
                ((bytes[2] & 0xFF) << 8) |
                ((bytes[1] & 0xFF) << 16) |
                ((bytes[0] & 0xFF) << 24));
    }

    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * Combines b1 as the high byte and b2 as the low byte into 0–65535. For example, 0xFA and 0x00
     * give 64000.
     */
    public static int unsignedBytesToInt(byte b1, byte b2) {
        int result = unsignedByteToInt(b1);
        result <<= 8;
        result &= 0xFF00;

        result |= unsignedByteToInt(b2);
        return result;
    }

    /**
     * Looks for the indicator ID 64000 (little endian) in the 16-bit UUID
     * entries of the advertising data.
     */
    protected static boolean is15Version(byte[] data) {
        int index = 0;
        boolean ret = false;

        while (index < (data.length - 2)) {
            int length = data[index++] & 0xFF;

            if (0 == length) {
                break;
            }

            int type = data[index++];

            if (type == GAP_ADTYPE_16BIT_MORE) {
                int tData = index;
                int tlength = length;
                // Steps through the payload in 2-byte pairs and stops at the array end, even if
                // the entry length claims more.
                for (int i = 0; i < tlength - 1 && tData + 1 < data.length; i += 2) {
                    // The second byte of each pair is passed as the high byte, which reads the
                    // pair little-endian.
                    int IndicatorID = unsignedBytesToInt(data[tData + 1], data[tData]);
                    if (IndicatorID == 64000) {
                        return true;
                    }
                    tData += 2;

                }
            }
            index += (length - 1);
        }

        return false;
    }

    /**
     * Matches only fixed offsets: the type at 4, the company ID at 5 and 6, and the product at 7.
     * So it succeeds only when the manufacturer entry's length byte sits at index 3. The array
     * needs at least 8 bytes, and returns null for any other record.
     */
    protected static scanedData isDEXADevice(byte[] data) {
        if ((data[4] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC) && (DEXA_COMPANY_ID_LOW_BYTE == unsignedByteToInt(data[5]))
                && (DEXA_COMPANY_ID_HIGH_BYTE == unsignedByteToInt(data[6]))
                && (PRODUCT_ID == unsignedByteToInt(data[7]))) {
            return new scanedData(data);

        } else {
            return null;
        }
    }

    /**
     * Returns true when a manufacturer-specific entry starts with OLD_HEADER_IDENTIFIER followed
     * by VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID. Entries of every other type are skipped by their
     * length.
     */
    public static boolean isOLDVersionFWUpgrade(byte[] data) {
        int index = 0;

        while (index < (data.length - 2)) {
            int length = data[index++] & 0xFF;

            if (0 == length) {
                break;
            }

            int type = data[index++];

            if (((byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC == type)
                    && (OLD_HEADER_IDENTIFIER == unsignedByteToInt(data[index]))
                    && (VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID == unsignedByteToInt(data[index + 1]))) {
                return true;
            }
            index += (length - 1);
        }

        return false;
    }

    /**
     * Logs each byte as "index:0xhex" separated by three spaces. The capacity given to
     * StringBuffer is only an initial size and grows as needed.
     */
    void print_buffer(byte[] data) {

        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            sb.append(Integer.toString(i) + ":" + "0x" + String.format("%s", Util.byteToHex(data[i]))
                    + "   ");
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * Logs the device name on one line and the byte dump in the same format as print_buffer on the
     * next.
     */
    void print_scanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
        StringBuffer sb = new StringBuffer(scanRecord.length);
        for (int i = 0; i < scanRecord.length; i++) {
            sb.append(Integer.toString(i) + ":" + "0x" + String.format("%s", Util.byteToHex(scanRecord[i]))
                    + "   ");
        }
        Log.d(TAG, "Device name is " + device.getName());
        Log.d(TAG, sb.toString());
    }

}
