/*
 * Runs as a bound Android service that finds, connects to and watches BLE tag peripherals,
 * building on the GATT helpers of DKBLEService. Scan callbacks filter advertisements, rebuild
 * paged advertising payloads for each address and broadcast DkBleFound. The internal receiver then
 * decides whether to connect, based on the stored profile and the registered ID the tag
 * advertises. After service discovery, a ConnectionProcedure for that address runs a chain of GATT
 * requests, and each completion callback advances it by one step. Per-address profiles live in a
 * static map that is serialized to a private file, and disconnects, key presses, proximity events
 * and firmware block requests become notifications or broadcasts.
 */
package com.velrobex.DKBLEService;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KeyGuardProBLEService extends DKBLEService {
    private final static String TAG = KeyGuardProBLEService.class.getSimpleName();
    /**
     * Name of the private app file holding the serialized addressToProfile map. saveProfiles
     * writes it and onCreate reads it back.
     */
    private static final String FILETOSAVE = "KeyGuardProProfile";

    /**
     * While true, the next main-application advertisement from one fixed address gets
     * DkBleUpdateNeeded instead of normal handling, and the flag then clears itself.
     */
    static boolean TESTFLAG=false;
    /**
     * Bidirectional map, because GATT callbacks receive only a BluetoothGatt and recover its
     * address through inverse(). An entry is added on STATE_CONNECTED and removed on
     * STATE_DISCONNECTED.
     */
    private static BiMap<String, BluetoothGatt> addressToGatt = HashBiMap.create();
    /**
     * Static, so it outlives a single service instance in the process; onCreate replaces it with
     * the file contents. A missing entry for an address is what isManualDisconnect treats as a
     * deliberate disconnect, which suppresses alarms and rescans.
     */
    private static Map<String, KeyGuardProProfile> addressToProfile = new HashMap<>();
    /**
     * Data bytes per firmware block sent in reply to an OAD block request. Each reply is 2 index
     * bytes plus these 16 bytes, so 18 bytes in total.
     */
    private static int BYTES_PER_BLOCK = 16;
    /**
     * Counts successful RSSI reads while location tracking is on. It starts at 1800, so the first
     * qualifying read records a location and resets it to 0; after that a location is recorded
     * every 1801 reads, about every 30 minutes at the 1000 ms read interval.
     */
    private static int MapRecordTick = 60*30;
    /**
     * Shared location helper, created once in initialize. It records locations on disconnect and
     * periodically, supplies the current position for the safe-zone distance check, and stores pin
     * locations.
     */
    public static MapLocationManager mlm;
    /**
     * Addresses already handled in the current scan window. Both scan callbacks skip any address
     * listed here until stopScanForPeripheral or the 10-second timer set in scanForPeripheral
     * clears it.
     */
    private static ArrayList<String> FoundDevice = new ArrayList<>();
    // 添加自定义广播消息,都需设置 public static final String
    public final static String DkBleBatteryLevel = "com.velrobex.KeyGuardProBLEService.DkBleBatteryLevel";
    /**
     * Sent with the first byte of every key-button notification, right before the matching
     * DkBleFindmeAlarm broadcast.
     */
    public final static String DkBleKeyPressed = "com.velrobex.KeyGuardProBLEService.DkBleKeyPressed";
    public final static String DkBleFindmeAlarm = "com.velrobex.KeyGuardProBLEService.DkBleFindmeAlarm";
    public final static String DkBleNearAlarm = "com.velrobex.KeyGuardProBLEService.DkBleNearAlarm";
    /**
     * Sent instead of a notification when the app's own screen is in front and the phone is still
     * inside the safe zone.
     */
    public final static String DkBlePopupAlarm = "com.velrobex.KeyGuardProBLEService.DkBlePopupAlarm";
    /**
     * Sent with the stored device name when a known tag advertises a registered ID different from
     * the one saved in its profile.
     */
    public final static String DkBleUsed = "com.velrobex.KeyGuardProBLEService.DkBleUsed";
    public final static String DkBleRSSIRead = "com.velrobex.KeyGuardProBLEService.DkBleRSSIRead";
    public final static String DkBleVersion = "com.velrobex.KeyGuardProBLEService.DkBleVersion";

    /**
     * Only one of these two callbacks is created, chosen in onCreate by
     * isVersionLaterThanLollipop; scanForPeripheral and stopScanForPeripheral pick the same one.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;

    /**
     * Address of the last tag that finished service discovery. It gates which advertisements are
     * processed and is the fallback address when a disconnecting gatt is no longer in
     * addressToGatt.
     */
    private String LastActivePeripheral;
    private IntentFilter mIntentFilter;
    /**
     * Posted 10 s after the image-identify write succeeds. If no block request has set ISUPDATING
     * by then, the update address is cleared and DkBleUpdateError is broadcast.
     */
    private Runnable UpdateCheck;
    /**
     * Posted 500 ms after a successful reboot write on pre-Lollipop devices, to ask listeners for
     * the firmware file path.
     */
    private Runnable delay_update_signal;
    private MediaPlayer mp;
    /**
     * Set by every OAD block request notification and cleared when the identify write succeeds;
     * UpdateCheck reads it to tell whether the peripheral started pulling blocks.
     */
    private boolean ISUPDATING = false;
    /**
     * For each address, the PagingInfoHi byte of the paged advertisement set being assembled. A
     * different value marks a new set and discards the pages buffered so far.
     */
    private Map<String, Byte> ReceivedTagIDs = new HashMap<>();
    /**
     * For each address, received advertisement pages keyed by sequence number (low nibble of
     * PagingInfoLow), kept until all pages of the set are present.
     */
    private Map<String, Map<Integer, byte[]>> DataBuffer = new HashMap<>();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Per-address step counters for the post-connection setup chain; entries are replaced by
     * startConnectionProcedure and removed on disconnect.
     */
    private Map<String, ConnectionProcedure> addressToCP = new HashMap<>();
    /**
     * Scheduled 1 s after a first key press. If no second press cancels it in time, the press
     * counts as a single press and raises the find-me notification.
     */
    Runnable OneSecPinCheck = new Runnable() {
        @Override
        public void run() {
            triggerFindmeAlarm();
        }
    };

    /**
     * Returned from onBind so in-process clients can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public KeyGuardProBLEService getService() {
            return KeyGuardProBLEService.this;
        }
    }

    /**
     * Static so activities can build the filter for every status broadcast without a service
     * instance. DkBleFound is absent here; the service's own receiver handles it in initialize.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // 添加自定义广播消息 addAction
        intentFilter.addAction(DkBleConnecting);
        intentFilter.addAction(DkBleDisconnected);
        intentFilter.addAction(DkBleConnectedAndReady);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(DkBleScanFailed);
        intentFilter.addAction(DkBleNotification);
        intentFilter.addAction(DkBleFindmeAlarm);
        intentFilter.addAction(DkBlePopupAlarm);
        intentFilter.addAction(DkBleDeviceName);
        intentFilter.addAction(DkBleBatteryLevel);
        intentFilter.addAction(DkBleKeyPressed);
        intentFilter.addAction(DkBleRSSIRead);
        intentFilter.addAction(DkBleUpdateNeeded);
        intentFilter.addAction(DkBleUpdateRecommended);
        intentFilter.addAction(DkBleFwUpdateWithoutAsk);
        intentFilter.addAction(DkBleOADUpdate);
        intentFilter.addAction(DkBleFullPathFwFileForPeripheralUpdate);
        intentFilter.addAction(DkBleFwUpdateProgress);
        intentFilter.addAction(DkBleFwUpdateDone);
        intentFilter.addAction(DkBleNearAlarm);
        intentFilter.addAction(DkBleUpdateError);
        intentFilter.addAction(DkBleUsed);
        intentFilter.addAction(DkBleVersion);


        return intentFilter;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallbackLollipop() {

        // Lollipop-and-later scan path. It takes the raw advertisement from the ScanResult and
        // then follows the same decision sequence as the older callback below.
        mScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // ScanTrigger is cleared by stopScanForPeripheral and onScanFailed, so results
                // that arrive after a stop are dropped.
                if (!ScanTrigger) {
                    return;
                }

                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();

                // Each address is processed once per scan window, which keeps paged advertisements
                // of one device from being handled by several results at the same moment.
                if (FoundDevice.contains(address)) {
                    return;
                }

                FoundDevice.add(address);

                // Non-short-circuit OR, so both sides are evaluated. The check passes when no
                // profile is stored for LastActivePeripheral, including when it is null, or when
                // this advertiser is that peripheral; once a remembered tag exists, other tags are
                // ignored.
                if (isManualDisconnect(LastActivePeripheral) | address.equals(LastActivePeripheral)) {
                    byte[] broadcastBytes = result.getScanRecord().getBytes();
                    // A null result means the advertisement is not in the current format, so the
                    // older formats are tested next and anything else is dropped.
                    scanedData sd = Util.isDEXADevice(broadcastBytes);
                    if (sd == null) {
                        // Legacy key-fob or 1.5 format advertisers need new firmware: scanning
                        // stops and DkBleUpdateNeeded is sent for the device.
                        if (Util.isKeyFob(broadcastBytes) | Util.is15Version(broadcastBytes)) {
                            stopScanForPeripheral();
                            broadcastUpdate(DkBleUpdateNeeded, device);
                        } else if (Util.isOLDVersionFWUpgrade(broadcastBytes)) {
                            stopScanForPeripheral();
                            // mAddressForUpdatedDevice is set when an update was already requested
                            // for this tag, so the update continues without asking; any other
                            // device triggers DkBleOADUpdate so the user can be asked.
                            if (address.equals(mAddressForUpdatedDevice) ) {
                                broadcastUpdate(DkBleFwUpdateWithoutAsk, device);
                            } else
                                broadcastUpdate(DkBleOADUpdate, device);
                        }
                        return;
                    }
                    // The tag is advertising from its firmware-download image, so it is in update
                    // mode and is handed to the update flow rather than connected normally.
                    if (sd.ImageType == Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID) {
                        BroadcastInfo binfo = new BroadcastInfo();
                        binfo.ImageType = (byte) Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID;
                        stopScanForPeripheral();
                        if (address.equals(mAddressForUpdatedDevice) ) {
                            broadcastUpdate(DkBleFwUpdateWithoutAsk, device);
                        } else
                            broadcastUpdate(DkBleOADUpdate, device);
                    } else if (sd.ImageType == Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID) {
                        if(address.equals("78:A5:04:62:19:8E") & TESTFLAG)
                        {
                            broadcastUpdate(DkBleUpdateNeeded,device);
                            TESTFLAG=false;
                            return;
                        }
                        // If decryption throws, sd.Data keeps its encrypted bytes and processing
                        // continues with them.
                        if (sd.EncryptionBit == 1) {
                            try {
                                sd.Data = CryptoHelper.decrypt(sd.Data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Unpaged advertisement: the whole payload is in this packet and is
                        // reported at once.
                        if (sd.PagingInfoBit == 0) {
                            BroadcastInfo binfo = new BroadcastInfo(sd.Data);
                            binfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;

                            broadcastUpdate(DkBleFound, device, binfo);
                        } else {
                            byte b1, b2;
                            b1 = sd.PagingInfoHi;
                            b2 = sd.PagingInfoLow;
                            int iTotal, iSeqNo;
                            // Worked example: PagingInfoLow 0x31 gives iTotal 3 (high nibble) and
                            // iSeqNo 1 (low nibble), so this is the second of three pages.
                            iTotal = ((b2 & 0xF0) >> 4);
                            iSeqNo = b2 & 0xF;
                            // A zero total with sequence 0 is treated like an unpaged packet, so
                            // it is reported directly and nothing is buffered.
                            if (iTotal == 0 & iSeqNo == 0) {
                                BroadcastInfo binfo = new BroadcastInfo(sd.Data);
                                binfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
                                broadcastUpdate(DkBleFound, device, binfo);
                                return;
                            }

                            // The tag ID in PagingInfoHi identifies one set of pages. A change
                            // clears the buffer so pages from two different sets are never
                            // combined.
                            if (ReceivedTagIDs.containsKey(address)) {
                                int id_val = ReceivedTagIDs.get(address);
                                if (id_val != b1) {
                                    DataBuffer.get(address).clear();
                                    ReceivedTagIDs.put(address, b1);
                                }
                            } else {
                                ReceivedTagIDs.put(address, b1);
                            }
                            // Reuses the address's page map or creates one. Storing by sequence
                            // number means a repeated page overwrites itself instead of being
                            // counted twice.
                            Map<Integer, byte[]> aBuf = DataBuffer.containsKey(address) ? DataBuffer.get(address) : new HashMap<Integer, byte[]>();
                            aBuf.put(iSeqNo, sd.Data);
                            DataBuffer.put(address, aBuf);
                            // The set is complete when the count of distinct sequence numbers
                            // equals the advertised total; for total 3, pages 2, 0 and 1 in any
                            // order complete it.
                            if (isLastMissingPage(iTotal, address)) {
                                byte[] mydata = reorderDatafromDataBuffer(iTotal, address);
                                BroadcastInfo binfo;
                                binfo = new BroadcastInfo(mydata);
                                print_scanedData(sd);
                                binfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
                                broadcastUpdate(DkBleFound, device, binfo);
                            }
                        }
                    }
                }
            }

            // Joins pages 0 to total-1 in sequence order, not arrival order. The buffer is 16
            // bytes per page, so with three 16-byte pages page 1 fills offsets 16 to 31 and the
            // result is 48 bytes.
            private byte[] reorderDatafromDataBuffer(int total_paging, String address) {
                Map<Integer, byte[]> aDataBuffer = DataBuffer.get(address);
                byte[] Data = new byte[total_paging * 16];
                int mIndex = 0;
                for (int k = 0; k < total_paging; k++) {
                    byte[] a = aDataBuffer.get(k);
                    for (byte anA : a) {
                        Data[mIndex++] = anA;
                    }
                }

                return Data;
            }

            // True once the buffer holds as many pages as the set declares, which means the packet
            // just stored was the last one missing.
            private boolean isLastMissingPage(int total_paging, String address) {
                Map<Integer, byte[]> aDataBuffer = DataBuffer.get(address);
                if (total_paging == aDataBuffer.size()) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                //api 21 supports
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Clearing ScanTrigger lets a later scanForPeripheral call start a new scan;
                // otherwise its early return would block restarting.
                ScanTrigger = false;
                //api 21 supports
            }
        };
    }


    /**
     * Pre-Lollipop scan path. It receives the raw advertising bytes directly and applies the same
     * filtering, update detection, decryption and page reassembly as the Lollipop callback.
     */
    private void initScanCallback() {

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] broadcastBytes) {
                // Drops callbacks delivered after scanning was stopped.
                if (!ScanTrigger) {
                    return;
                }
                String address = device.getAddress();
                // Each address is handled once per scan window, until FoundDevice is cleared.
                if (FoundDevice.contains(address)) {
                    return;
                }
                FoundDevice.add(address);
                // Same gate as the Lollipop path: either no remembered tag has a profile, or this
                // is the remembered tag.
                if (isManualDisconnect(LastActivePeripheral) | address.equals(LastActivePeripheral)) {
                    // A null result sends the packet through the legacy-format checks below.
                    scanedData sd = Util.isDEXADevice(broadcastBytes);
                    if (sd == null) {
                        if (Util.isKeyFob(broadcastBytes) | Util.is15Version(broadcastBytes)) {
                            stopScanForPeripheral();
                            broadcastUpdate(DkBleUpdateNeeded, device);
                        } else if (Util.isOLDVersionFWUpgrade(broadcastBytes)) {
                            stopScanForPeripheral();
                            if (address.equals(mAddressForUpdatedDevice) ) {
                                broadcastUpdate(DkBleFwUpdateWithoutAsk, device);
                            } else
                                broadcastUpdate(DkBleOADUpdate, device);
                        }
                        return;
                    }
                    // A tag in firmware-download mode goes to the update flow; a matching
                    // mAddressForUpdatedDevice skips the prompt.
                    if (sd.ImageType == Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID) {
                        BroadcastInfo binfo = new BroadcastInfo();
                        binfo.ImageType = (byte) Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID;
                        stopScanForPeripheral();
                        if (address.equals(mAddressForUpdatedDevice) ) {
                            broadcastUpdate(DkBleFwUpdateWithoutAsk, device);
                        } else
                            broadcastUpdate(DkBleOADUpdate, device);
                    } else if (sd.ImageType == Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID) {
                        // Test hook controlled by TESTFLAG; it fires once and then clears the
                        // flag.
                        if(address.equals("78:A5:04:62:19:8E") & TESTFLAG)
                        {
                            broadcastUpdate(DkBleUpdateNeeded,device);
                            TESTFLAG=false;
                            return;
                        }
                        // A decryption failure leaves the encrypted bytes in sd.Data.
                        if (sd.EncryptionBit == 1) {
                            try {
                                sd.Data = CryptoHelper.decrypt(sd.Data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (sd.PagingInfoBit == 0) {
                            BroadcastInfo binfo = new BroadcastInfo(sd.Data);
                            binfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;

                            broadcastUpdate(DkBleFound, device, binfo);
                        } else {
                            byte b1, b2;
                            b1 = sd.PagingInfoHi;
                            b2 = sd.PagingInfoLow;
                            int iTotal, iSeqNo;
                            // High nibble is the page count and low nibble the sequence number;
                            // 0x20 means page 0 of 2.
                            iTotal = ((b2 & 0xF0) >> 4);
                            iSeqNo = b2 & 0xF;
                            if (iTotal == 0 & iSeqNo == 0) {
                                BroadcastInfo binfo = new BroadcastInfo(sd.Data);
                                binfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
                                broadcastUpdate(DkBleFound, device, binfo);
                                return;
                            }

                            // A new tag ID in PagingInfoHi discards pages buffered for the
                            // previous set from this address.
                            if (ReceivedTagIDs.containsKey(address)) {
                                int id_val = ReceivedTagIDs.get(address);
                                if (id_val != b1) {
                                    DataBuffer.get(address).clear();
                                    ReceivedTagIDs.put(address, b1);
                                }
                            } else {
                                ReceivedTagIDs.put(address, b1);
                            }
                            Map<Integer, byte[]> aBuf = DataBuffer.containsKey(address) ? DataBuffer.get(address) : new HashMap<Integer, byte[]>();
                            aBuf.put(iSeqNo, sd.Data);
                            DataBuffer.put(address, aBuf);
                            // Emits DkBleFound once every page from 0 to iTotal-1 has arrived.
                            if (isLastMissingPage(iTotal, address)) {
                                byte[] mydata = reorderDatafromDataBuffer(iTotal, address);
                                BroadcastInfo binfo;
                                binfo = new BroadcastInfo(mydata);
                                print_scanedData(sd);
                                binfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
                                broadcastUpdate(DkBleFound, device, binfo);
                            }
                        }
                    }
                }
            }

            // Copies pages back to back in sequence order into a buffer sized at 16 bytes per
            // page.
            private byte[] reorderDatafromDataBuffer(int total_paging, String address) {
                Map<Integer, byte[]> aDataBuffer = DataBuffer.get(address);
                byte[] Data = new byte[total_paging * 16];
                int mIndex = 0;
                for (int k = 0; k < total_paging; k++) {
                    byte[] a = aDataBuffer.get(k);
                    for (byte anA : a) {
                        Data[mIndex++] = anA;
                    }
                }

                return Data;
            }

            // Compares the number of distinct buffered sequence numbers with the declared total.
            private boolean isLastMissingPage(int total_paging, String address) {
                Map<Integer, byte[]> aDataBuffer = DataBuffer.get(address);
                if (total_paging == aDataBuffer.size()) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Returns the key set of addressToGatt itself, which follows later connects and disconnects,
     * not a snapshot.
     */
    public Set<String> getSetOfConnectedDevices() {
        return addressToGatt.keySet();
    }

    public KeyGuardProProfile getKeyGuardProProfile(String address) {
        // Exact class comparison, so an instance of a subclass stored under the address yields
        // null.
        if ((addressToProfile.containsKey(address)) && (addressToProfile.get(address).getClass() == KeyGuardProProfile.class)) {
            KeyGuardProProfile p = addressToProfile.get(address);
            return p;
        } else {
            return null;
        }
    }

    public void putKeyGuardProProfile(String address, KeyGuardProProfile mKeyGuardProProfile) {
        addressToProfile.put(address, mKeyGuardProProfile);
    }


    /**
     * Must be called before scan results can lead to connections, because DkBleFound is handled by
     * mReceiver, which is registered here. The location helper is created only once across
     * instances because mlm is static.
     */
    public boolean initialize() {
        super.initialize();
        if (mlm == null) {
            mlm = new MapLocationManager(this);
        }

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(DkBleFound);
        mIntentFilter.addAction(DkBleRestartFinish);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, mIntentFilter);

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Restores saved profiles. The result is null when the file is missing or cannot be
        // deserialized, and the next line replaces null with an empty map.
        addressToProfile = (HashMap<String, KeyGuardProProfile>) readObjectFromFile(this, FILETOSAVE);
        if (addressToProfile == null) addressToProfile = new HashMap<>();
        delay_update_signal = new Runnable() {
            @Override
            public void run() {
                broadcastUpdate(DkBleFullPathFwFileForPeripheralUpdate);
            }
        };
        // Builds the scan callback matching the platform level; the other callback field stays
        // null.
        if (isVersionLaterThanLollipop) initScanCallbackLollipop();
        else {
            initScanCallback();
        }
        // Guard for a firmware update that never starts: posted 10 s after the identify write, it
        // gives up unless a block request set ISUPDATING in the meantime.
        UpdateCheck = new Runnable() {
            @Override
            public void run() {
                if(!ISUPDATING) {
                    mAddressForUpdatedDevice = "";
                    broadcastUpdate(DkBleUpdateError);
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns an address only when exactly one gatt is mapped; with none or several it returns
     * null, so callers cannot pick one.
     */
    public String getCurrentActivePeripheral() {
        Set<String> mp = getSetOfConnectedDevices();
        if (mp.size() == 1) {
            String[] ppp = mp.toArray(new String[1]);
            return ppp[0];
        }
        return null;
    }

    public String getLastActivePeripheral() {
        return LastActivePeripheral;
    }

    /**
     * Looks up the BluetoothDevice behind a mapped gatt; unmapped addresses give null.
     */
    public BluetoothDevice getCurrentActivePeripheral(String address) {
        BluetoothGatt bt = addressToGatt.get(address);
        if (bt != null)
            return bt.getDevice();
        else
            return null;
    }

    /**
     * Connects with this service's GATT callback, so all later events for the device flow through
     * mGattCallback.
     */
    public boolean connectPeripheral(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        return connect(device, mGattCallback);
    }

    /**
     * Clears the upgrade state, then remembers the address so the download-mode advertisement from
     * this tag continues the update without another prompt.
     */
    public boolean connectPeripheralAndRequestUpdate(BluetoothDevice device) {
        resetUpgradeState();
        mAddressForUpdatedDevice = device.getAddress();
        if (device == null) return false;
        return connect(device, mGattCallback);
    }

    /**
     * Marks upgrade state 1 before connecting, so onServicesDiscovered calls startUpdate directly
     * instead of sending the OAD start request.
     */
    public boolean connectPeripheralAndUpdate(BluetoothDevice device) {
        setUpgradeState1();
        mAddressForUpdatedDevice = device.getAddress();
        if (device == null) return false;
        return connect(device, mGattCallback);
    }

    /**
     * Only writes discon_mode to the peripheral's disconnect-request characteristic. The profile
     * is kept and the phone-side link is not closed here, so when the link drops the disconnect
     * counts as unplanned.
     */
    public void disconnectFromPeripheral(String address, int discon_mode) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt == null) return;
        boolean requestsuccess = writeCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.DISCONNECT_REQUEST_UUID, discon_mode);
        if (!requestsuccess) {
            Log.e(TAG, "disconnectFromPeripheral error");
            return;
        } else {
            Log.d(TAG, "disconnectFromPeripheral success");
        }
    }


    // no stored profile for the address means the user disconnected it on purpose
    public boolean isManualDisconnect(String address) {
        // An address with no stored profile, including a null address, returns true.
        KeyGuardProProfile p = addressToProfile.get(address);
        return p == null;
    }

    /**
     * Profiles are cleared and saved before the links are closed, so the STATE_DISCONNECTED
     * callbacks that follow see isManualDisconnect as true and neither alarm nor rescan.
     */
    public void disconnectManually() {
        addressToProfile.clear();
        saveProfiles();
        Set<BluetoothGatt> gattSet = addressToGatt.values();
        if (gattSet == null || gattSet.isEmpty())
            return;
        try {
            for (BluetoothGatt gatt : gattSet) {
                // Asks each peripheral to disconnect without advertising, then drops the link
                // locally even if that request could not be sent.
                boolean requestsuccess = writeCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.DISCONNECT_REQUEST_UUID, DKBLEAttributes.SYS_UTIL_PARAM_DISCONNECT_NO_ADVERTISE);
                if (!requestsuccess) {
                    Log.e(TAG, "disconnect failed!");
                }
                gatt.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ordering as the bulk version: the profile goes first so the disconnect callback treats
     * this address as a manual disconnect.
     */
    public void disconnectManually(String address) {
        addressToProfile.remove(address);
        saveProfiles();
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt == null) return;
        boolean requestsuccess = writeCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.DISCONNECT_REQUEST_UUID, DKBLEAttributes.SYS_UTIL_PARAM_DISCONNECT_NO_ADVERTISE);
        if (!requestsuccess) {
            Log.e(TAG, "disconnect faildded!");
        }
        gatt.disconnect();
    }


    /**
     * Activity and resources supplied by registerAlertData; notifications open RegisterClass and
     * use these sounds, icon and texts.
     */
    private Class RegisterClass;
    private int findmesound;
    private int warnningsound;
    private int lowwarnningsound;
    private int KeyGuardIcon;
    private String APP_NAME;
    private String HOMEMODE;
    private String OUTOFRANGE;
    private String FOUNDME;
    private String TERMINATE;
    private String DISCONNECTMSG;
    private String FOREGROUND_CONNECTED;
    private String FOREGROUND_DISCONNECTED;
    private String PIN_OK;
    private String PIN_NOTOK;
    /**
     * SharedPreferences file and keys; registerAlertData writes the app name, terminate text and
     * icon resource under them.
     */
    private static final String STATE_SAVED_REGISTER_DATA = "com.velrobex.KeyGuardProBLEService.REGISTERDATA";
    private static final String STATE_SAVED_REGISTER_DATA_APP_NAME = "com.velrobex.KeyGuardProBLEService.REGISTERDATA_APPNAME";
    private static final String STATE_SAVED_REGISTER_DATA_TERMINATE = "com.velrobex.KeyGuardProBLEService.REGISTERDATA_TERMINATE";
    private static final String STATE_SAVED_REGISTER_DATA_PIC = "com.velrobex.KeyGuardProBLEService.REGISTERDATA_PIC";
    private static final String STATE_SAVED_UNSAFE_TERMINATE = "com.velrobex.KeyGuardProBLEService.SAFETERMINATE";

    /**
     * Must be called before alarms can show. setUpAsForeground and
     * triggerAccidentalTerminatedAlarm return early while RegisterClass is null. DISCONNECTMSG and
     * OUTOFRANGE are used as String.format patterns with the device name as the single argument.
     */
    public void registerAlertData(Class mclass, int findmefile, int iconRes, String appname, String homemode, String outofrange, String findme,String terminate, int warningfile, int lowwarningfile, String disconnect, String FGConnected, String FGDisconnected, String PINOK, String PINNOTOK) {
        this.RegisterClass = mclass;
        this.findmesound = findmefile;
        this.warnningsound = warningfile;
        this.lowwarnningsound = lowwarningfile;
        this.KeyGuardIcon = iconRes;
        this.APP_NAME = appname;
        this.HOMEMODE = homemode;
        this.OUTOFRANGE = outofrange;
        this.FOUNDME = findme;
        this.TERMINATE = terminate;
        this.DISCONNECTMSG = disconnect;
        this.FOREGROUND_CONNECTED =FGConnected;
        this.FOREGROUND_DISCONNECTED =FGDisconnected;
        this.PIN_OK=PINOK;
        this.PIN_NOTOK=PINNOTOK;
        SharedPreferences preferences = getSharedPreferences(STATE_SAVED_REGISTER_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(STATE_SAVED_REGISTER_DATA_APP_NAME, APP_NAME);
        editor.putString(STATE_SAVED_REGISTER_DATA_TERMINATE, TERMINATE);
        editor.putInt(STATE_SAVED_REGISTER_DATA_PIC, KeyGuardIcon);
        editor.commit();
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Leaves foreground mode when no mapped gatt reports a connected state, so a client unbinding
     * does not drop a live connection's foreground service.
     */
    public boolean onUnbind(Intent intent) {

        if (isAllDisconnected()) {
            stopForeground(true);
        }
        return super.onUnbind(intent);
    }

    /**
     * Also true when addressToGatt is empty; it stops at the first connected entry.
     */
    private boolean isAllDisconnected() {
        boolean retVal = true;
        for (Map.Entry<String, BluetoothGatt> pairs : addressToGatt.entrySet()) {
            String address = pairs.getKey().toString();
            if (isConnected(pairs.getValue())) {
                retVal = false;
                break;

            }
        }
        return retVal;
    }

    public void setUpAsForeground(String mes) {
        Context context = getApplicationContext();
        if (context == null) return;
        if (RegisterClass == null) {

            return;
        }
        // Tapping the notification opens the registered activity; FLAG_UPDATE_CURRENT reuses the
        // same PendingIntent for request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, RegisterClass), PendingIntent.FLAG_UPDATE_CURRENT);
        // Channel id "111" matches the channel the alarm methods create on Android O and later.
        Notification notification = new NotificationCompat.Builder(this, "111")
                .setOngoing(true)
                .setSmallIcon(KeyGuardIcon)
                .setContentTitle(APP_NAME)
                .setContentText(mes)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // NOTIFICATION_ID is 1, the same id the alarm methods pass to notify, so each alarm
        // replaces whatever is shown under that id.
        startForeground(NOTIFICATION_ID, notification);
    }

    public void setUpAsForeground() {
        setUpAsForeground(FOREGROUND_CONNECTED);
    }

    /**
     * Appends a timestamped line to a text file in shared storage, creating the file first if
     * needed; IO errors are printed and otherwise ignored.
     */
    public void appendLog(String text) {
        File logFile = new File("sdcard/keyguard_logfile.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            String dateinfo = Calendar.getInstance().getTime().toString();
            text = String.format("%s : %s", dateinfo, text);
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected(String address) {
        return isConnected(addressToGatt.get(address));
    }

    /**
     * Asks the base class for the GATT profile state of the gatt's device; a null gatt counts as
     * not connected.
     */
    private boolean isConnected(BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothDevice device = gatt.getDevice();
            if (getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Connecting and disconnecting states count as not disconnected; a null, empty or unmapped
     * address counts as disconnected.
     */
    public boolean isDisconnected(String address) {
        if ((address == null) || address.equals("")) return true;
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            BluetoothDevice device = gatt.getDevice();
            if (getConnectionState(device, BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * When the app's task is swiped away, the receiver is dropped. With nothing connected the maps
     * are cleared; otherwise the user is warned that monitoring stopped while a tag was connected.
     */
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isAllDisconnected()) {
            addressToGatt.clear();
            addressToCP.clear();
        } else {
            triggerAccidentalTerminatedAlarm();
        }
    }

    /**
     * The receiver is unregistered here only on Android O and later; the disconnected foreground
     * text is set before checking whether any tag is still connected.
     */
    public void onDestroy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setUpAsForeground(FOREGROUND_DISCONNECTED);
        if (!isAllDisconnected()) {

            triggerAccidentalTerminatedAlarm();
        }
        addressToGatt.clear();
        addressToCP.clear();
        super.onDestroy();
    }

    /**
     * Persists the whole profile map to FILETOSAVE; callers that change a profile without calling
     * this leave the file behind the in-memory map.
     */
    private void saveProfiles() {
        writeObjectToFile(KeyGuardProBLEService.this, addressToProfile, FILETOSAVE);
    }

    /**
     * The profile name changes only when the write request was accepted, and the change is kept in
     * memory without saving the file.
     */
    public void changeDeviceName(String address, String newname) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt == null) return;
        boolean requestsuccess = writeCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.DEVICE_NAME_CHANGE_UUID, newname);
        if (!requestsuccess) {
            Log.e(TAG, "DeviceNameChange error");
        } else {
            Log.d(TAG, "DeviceNameChange success");
            KeyGuardProProfile p = addressToProfile.get(address);
            if (p != null) {
                p.mDeviceName = newname;
                addressToProfile.put(address, p);
            }
        }
    }

    public String getBlePeripheralUniqueIdentifier(BluetoothDevice device) {
        if (device != null) {
            return device.getAddress();
        }

        return null;
    }

    /**
     * The device overload dereferences dev without a null check; the name comes from the stored
     * profile, not from the radio.
     */
    public String getBleDeviceName(BluetoothDevice dev) {
        return getBleDeviceName(dev.getAddress());
    }

    public String getBleDeviceName(String address) {
        KeyGuardProProfile p = addressToProfile.get(address);
        if (p != null)
            return p.mDeviceName;
        else
            return null;
    }

    /**
     * Returns whether a read request could be issued; the name itself arrives in
     * onCharacteristicRead, which stores it and broadcasts DkBleDeviceName.
     */
    public boolean readDeviceName(String address) {
        if ((address == null) || address.equals("")) return false;
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return readDeviceName(gatt);
        } else {
            return false;
        }
    }

    /**
     * Address overloads here and below follow one pattern: look up the gatt and delegate,
     * returning false when the address is not mapped. The return value only says whether the
     * request was issued; its completion arrives in mGattCallback, which advances
     * ConnectionProcedure.
     */
    public boolean enableKeyButtonNotification(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return enableKeyButtonNotification(gatt);
        } else {
            return false;
        }
    }

    /**
     * Step 3 of the connection procedure: turns on key-press notifications, which arrive in
     * onCharacteristicChanged.
     */
    public boolean enableKeyButtonNotification(BluetoothGatt gatt) {
        if (gatt != null) {
            return setCharacteristicNotification(gatt, DKBLEAttributes.DK_BLE_KEY_BUTTON_SERVICE_UUID, DKBLEAttributes.DK_BLE_KEY_PRESSED_NOTIFICATION_UUID, true);
        } else {
            return false;
        }
    }

    public boolean enableProximityNotification(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return enableProximityNotification(gatt);
        } else {
            return false;
        }
    }

    /**
     * Step 4: turns on proximity notifications carrying near-alert and safe-zone events.
     */
    public boolean enableProximityNotification(BluetoothGatt gatt) {
        if (gatt != null) {
            return setCharacteristicNotification(gatt, DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID, DKBLEAttributes.DK_BLE_PROXIMITY_NOTIFY_UUID, true);
        } else {
            return false;
        }
    }

    public boolean getProximityRegisteredID(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return getProximityRegisteredID(gatt);
        } else {
            return false;
        }
    }

    /**
     * Step 10: reads back the registered ID, which onCharacteristicRead stores in the profile and
     * saves.
     */
    public boolean getProximityRegisteredID(BluetoothGatt gatt) {
        if (gatt != null) {
            return readCharacteristic(gatt, DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID, DKBLEAttributes.DK_BLE_PROXIMITY_REGISTER_ID_UUID);
        } else
            return false;
    }

    public boolean getPeripheralFwVersion(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return getPeripheralFwVersion(gatt);
        } else {
            return false;
        }
    }

    /**
     * Step 9: reads the firmware version, which onCharacteristicRead splits into minor and major
     * bytes for checkVersion.
     */
    public boolean getPeripheralFwVersion(BluetoothGatt gatt) {
        if (gatt != null) {
            return readCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.DEVICE_FW_VERSION_UUID);
        } else
            return false;
    }

    public boolean enableBatteryNotification(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return enableBatteryNotification(gatt);
        } else {
            return false;
        }
    }

    /**
     * Step 5: turns on battery-level notifications.
     */
    public boolean enableBatteryNotification(BluetoothGatt gatt) {
        if (gatt != null) {
            return setCharacteristicNotification(gatt, DKBLEAttributes.BATT_SERVICE_UUID, DKBLEAttributes.BATT_LEVEL_UUID, true);
        } else {
            return false;
        }
    }

    public boolean getBatteryLevel(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return getBatteryLevel(gatt);
        } else {
            return false;
        }
    }

    /**
     * Step 6: one-time battery read so a level is known before the first notification.
     */
    public boolean getBatteryLevel(BluetoothGatt gatt) {
        if (gatt != null) {
            return readCharacteristic(gatt, DKBLEAttributes.BATT_SERVICE_UUID, DKBLEAttributes.BATT_LEVEL_UUID);
        } else
            return false;
    }

    public boolean changeConnectionInterval(String address, int interval) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return changeConnectionInterval(gatt, interval);
        } else {
            return false;
        }
    }

    /**
     * Writes the interval as an unsigned 16-bit value; the success callback confirms it with a
     * read of the same characteristic.
     */
    public boolean changeConnectionInterval(BluetoothGatt gatt, int interval) {
        if (gatt != null) {
            return writeCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.CONNECTION_INTERVAL_CHANGE_UUID, interval, BluetoothGattCharacteristic.FORMAT_UINT16);
        } else
            return false;
    }

    /**
     * Starts at step 1 because doAsyncTasks increments before switching, so the first request
     * issued is step 2, the interval change. Replacing the map entry restarts setup for a
     * reconnected address.
     */
    public void startConnectionProcedure(String address) {
        ConnectionProcedure cp = new ConnectionProcedure(1, address);
        addressToCP.put(address, cp);
        this.doAsyncTasks(address);
    }

    /**
     * Converts a callback's gatt into its address; an unmapped gatt gives a null address and no
     * procedure.
     */
    private void doAsyncTasks(BluetoothGatt gatt) {
        String address = addressToGatt.inverse().get(gatt);
        doAsyncTasks(address);
    }

    public void doAsyncTasks(String address) {
        ConnectionProcedure cp = addressToCP.get(address);
        if (cp != null) {
            cp.doAsyncTasks();
        }
    }

    /**
     * Steps back one and re-runs the same step: a failure at step 5 sets the counter to 4 and the
     * increment makes it 5 again. No retry limit is applied here.
     */
    private void retryAsyncTasks(BluetoothGatt gatt) {
        String address = addressToGatt.inverse().get(gatt);
        ConnectionProcedure cp = addressToCP.get(address);
        if (cp != null) {
            cp.retry();
        }
    }

    /**
     * Parks the procedure at step 0 when its link drops.
     */
    private void stopAsyncTasks(BluetoothGatt gatt) {
        String address = addressToGatt.inverse().get(gatt);
        ConnectionProcedure cp = addressToCP.get(address);
        if (cp != null) {
            cp.stop();
        }
    }

    /*Make the peripheral beep so it can be found*/
    public boolean alertfindme(String address) {
        if ((address == null) || address.equals("")) return false;
        byte[] findme = {10, 0, -56, 0, 100, 0};
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            return writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID, DKBLEAttributes.DK_BLE_PROXIMITY_FIND_ME_UUID, findme);
        } else {
            return false;
        }
    }

	
/*Steps run one by one after a peripheral is connected*/
private class ConnectionProcedure{
	/**
	 * Address the steps act on; each step goes through the address overloads, so a step finding no
	 * gatt issues nothing.
	 */
	private String mAddress;
	/**
	 * Number of the last step issued; 0 means idle.
	 */
	private int mAsyncTaskStep;

	private ConnectionProcedure(int initStep, String address){
		mAsyncTaskStep=initStep;
		mAddress=address;
    }

    /**
     * Runs again the step whose request failed; called from failed read, write and descriptor
     * callbacks.
     */
    private void retry(){
        mAsyncTaskStep--;
        doAsyncTasks();
    }

    /**
     * Zero means idle: a later doAsyncTasks moves to step 1, which matches no case and falls to
     * default, setting the step back to 0.
     */
    private void stop(){
        mAsyncTaskStep=0;
    }

    /**
     * Each call issues exactly one GATT request, and its completion callback calls back in for the
     * next step, so requests never overlap. Steps run from 2 to 12.
     */
    private void doAsyncTasks(){
        mAsyncTaskStep++;
        switch (mAsyncTaskStep){
            case 2:
                changeConnectionInterval(mAddress, DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND);
                break;
            case 3:
                enableKeyButtonNotification(mAddress);
                break;
            case 4:
                enableProximityNotification(mAddress);
                break;
            case 5:
                enableBatteryNotification(mAddress);
                break;
            case 6:
                getBatteryLevel(mAddress);
                break;
            case 7:
                writeRegisteredID(mAddress);
                break;
            case 8:
                writeProximityMode(mAddress);
                break;
            case 9:
                getPeripheralFwVersion(mAddress);
                break;
            case 10:
                getProximityRegisteredID(mAddress);
                break;
            case 11:
                readDeviceName(mAddress);
                break;
            case 12:
                // checkVersion issues no GATT request, so nothing would advance the chain further;
                // the missing break falls into default and returns the procedure to idle.
                checkVersion(mAddress);
            default:
                mAsyncTaskStep = 0;
            break;
        }
    }
}
	
	
    /**
     * Single callback shared by all connections; every handler maps the gatt back to an address
     * through addressToGatt.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Holds the time of an unmatched first key press; 0 means none is pending.
        public long LastPressTime=0;
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connecting");
                String address = gatt.getDevice().getAddress();
                // Mapped before discovery so onServicesDiscovered and later callbacks can resolve
                // the address.
                addressToGatt.put(address, gatt);
                // 广播连接状态更新
                broadcastUpdate(DkBleConnecting);
                // 发现服务 discoverServices
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Stops the setup chain so late callbacks for this link do not issue further
                // requests.
                stopAsyncTasks(gatt);
                // 广播断开连接状态更新
                broadcastUpdate(DkBleDisconnected);
                // Falls back to LastActivePeripheral when the gatt was never mapped or was already
                // removed.
                String address = addressToGatt.inverse().get(gatt);
                if ((address == null) && (LastActivePeripheral != null)) {
                    address = LastActivePeripheral;
                }
                stopRepeatingReadRSSI();
                if (!isManualDisconnect(address)) {
                    // Alarms only for tags with a stored profile, and then only when no safe zone
                    // is set or the phone is at least 200 m from it.
                    if (!isSafeZoneTriggered(address) || isExitSafeZone()) {
                        if (isLocationTriggered(address)) {
                            mlm.updateLocation(1, address);
                        }
						// Must run before the address is removed at the next steps, because
						// triggerDisconnectAlarm looks the address up from the gatt.
						triggerDisconnectAlarm(gatt);

                    }
                }
                // Scans again to reconnect tags the user did not disconnect on purpose.
                if (!isManualDisconnect(address))
                    scanForPeripheral();
                addressToGatt.remove(address);
                addressToCP.remove(address);
                // Releases the gatt, except on pre-Lollipop devices during a firmware update,
                // where it stays open.
                if (isVersionLaterThanLollipop) close(gatt);
                else {
                    if (!isFWUpdate()) close(gatt);
                }
                setUpAsForeground(FOREGROUND_DISCONNECTED);
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 判断状态
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final BluetoothDevice device = gatt.getDevice();
                String address = device.getAddress();
                // During an update the normal setup is skipped: state 1 starts sending the image
                // right away, otherwise an OAD start request is sent and a successful send moves
                // to state 1 for the next discovery.
                if (isFWUpdate()) {
                    if (isUpgradeState1()) {
                        startUpdate(gatt);
                    } else {
                        boolean srequest = OADFwUpdateStartRequest(gatt);
                        if (srequest) {
                            setUpgradeState1();
                        } else {
                            mAddressForUpdatedDevice = "";
							broadcastUpdate(DkBleUpdateError);

                        }
                    }

                    // 广播已准备就绪的状态
                    broadcastUpdate(DkBleConnectedAndReady, device);


                    return;
                }
                // A tag seen for the first time gets a new profile, created with 1 as its second
                // argument, which is saved immediately so it survives a restart.
                KeyGuardProProfile p = getKeyGuardProProfile(address);
                if ((p == null))
                {
                    p = new KeyGuardProProfile(device, 1);
                    putKeyGuardProProfile(address, p);
                    LastActivePeripheral = address;
                    // 广播已准备就绪的状态
                    broadcastUpdate(DkBleConnectedAndReady, device);
                    // 设置前台服务
                    setUpAsForeground();
                    saveProfiles();
					startConnectionProcedure(address);
					startRepeatingReadRSSI(gatt);
                }
                else
                {
                // A stored register ID of 256 drops the profile and asks the tag to disconnect
                // instead of running setup.
                if (p.mGivenRegisterID == 256) {
                    disconnectManually(address);
                } else {
                    LastActivePeripheral = address;
                    // 广播已准备就绪的状态
                    broadcastUpdate(DkBleConnectedAndReady, device);
                    setUpAsForeground();

                    startConnectionProcedure(address);

                    //Start reading the RSSI value of the device while connected.
                    startRepeatingReadRSSI(gatt);

                }
                }
            }
        }

        // A failed read repeats the current setup step; a successful read updates the profile and
        // advances the chain.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                retryAsyncTasks(gatt);
            } else {
                String address = addressToGatt.inverse().get(gatt);
                KeyGuardProProfile p = addressToProfile.get(address);

				/**Compose the device profile information*/
                if (uuid.equals(DKBLEAttributes.DK_BLE_PROXIMITY_REGISTER_ID_UUID)) {
                    byte[] regid = characteristic.getValue();
                    // The first byte is stored as a signed Java byte, so a stored ID above 127
                    // reads back as a negative number.
                    p.mGivenRegisterID = regid[0];
                    saveProfiles();
                } else if (uuid.equals(DKBLEAttributes.DEVICE_FW_VERSION_UUID)) {
                    byte[] fw_version = characteristic.getValue();
                    // Byte 0 is the minor and byte 1 the major version; checkVersion combines them
                    // at step 12.
                    p.mMinorVersion = fw_version[0];
                    p.mMajorVersion = fw_version[1];

                    broadcastUpdate(DkBleVersion, EXTRA_DATA, address);
                } else if (uuid.equals(DKBLEAttributes.BATT_LEVEL_UUID)) {
                    byte[] val = characteristic.getValue();
                    byte batt_level = val[0];            // signed byte
                    broadcastUpdate(DkBleBatteryLevel, EXTRA_DATA, batt_level);
                    p.mBatteryLevel = batt_level;
                } else if (uuid.equals(DKBLEAttributes.DEVICE_NAME_UUID)) {
                    String name = new String(characteristic.getValue());
                    p.mDeviceName = name;
                    broadcastUpdate(DkBleDeviceName, EXTRA_DATA, name);
                }

				/*Feed the updated device profile object value for the particular device*/
                addressToProfile.put(address, p);
				
				/*Continue doing connection procedure*/
                doAsyncTasks(gatt);
            }
        }

        // A failed write to one of the three OAD characteristics ends the update and reports an
        // error; any other failed write repeats the current setup step.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicWrite " + characteristic.getUuid() + " ERROR, status is " + status);
                if (uuid.equals(DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID)) {
                    mAddressForUpdatedDevice = "";
                    broadcastUpdate(DkBleUpdateError);
                } else if (uuid.equals(DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID)) {
                    mAddressForUpdatedDevice = "";
                    broadcastUpdate(DkBleUpdateError);
                } else if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID.equals(characteristic.getUuid())) {
                    mAddressForUpdatedDevice = "";
                    broadcastUpdate(DkBleUpdateError);
                } else retryAsyncTasks(gatt);

            } else {
                Log.d(TAG, "onCharacteristicWrite  " + characteristic.getUuid() + " Success");
                if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID.equals(characteristic.getUuid())) {
                    // On pre-Lollipop devices the file-path request is sent 500 ms after the
                    // reboot write; removing first keeps repeated writes from queuing more than
                    // one.
                    if (!isVersionLaterThanLollipop) {
                        mHandler.removeCallbacks(delay_update_signal);
                        mHandler.postDelayed(delay_update_signal, 500);
                    }

                } else if (DKBLEAttributes.CONNECTION_INTERVAL_CHANGE_UUID.equals(characteristic.getUuid())) {
					/*Adding one more connection interval change confirmation*/
                    readCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.CONNECTION_INTERVAL_CHANGE_UUID);
                } else if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID.equals(characteristic.getUuid())) {
                    // The image header was accepted; ISUPDATING stays false until the first block
                    // request arrives.
                    ISUPDATING = false;
					
					/*Adding confirmation of the success of FW update.*/
                    mHandler.removeCallbacks(UpdateCheck);
                    mHandler.postDelayed(UpdateCheck, 10000);
                } else {
                    // Any other successful write, such as the registered ID or proximity mode,
                    // advances the setup chain.
                    doAsyncTasks(gatt);
                }
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onDescriptorWrite " + descriptor.getUuid() + " ERROR, status is " + status);
                retryAsyncTasks(gatt);
            } else {
                Log.d(TAG, "onDescriptorWrite Success");
                // While updating, a successful descriptor write leads to sending the image
                // identify data instead of the next setup step.
                if (isFWUpdate()) {
                    sendIdentifyData(gatt);
                } else {
					/*If it is not during the FW update, continue doing connection procedure*/
                    doAsyncTasks(gatt);
                }
            }
        }

        // Descriptor reads are only logged and do not advance anything.
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onDescriptorRead ERROR, status is " + status);
            } else {
                Log.d(TAG, "onDescriptorRead Success");
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            String address = addressToGatt.inverse().get(gatt);
            // p is null for unmapped gatts or removed profiles; only the battery branch uses it.
            KeyGuardProProfile p = getKeyGuardProProfile(address);
            if (uuid.equals(DKBLEAttributes.DK_BLE_KEY_PRESSED_NOTIFICATION_UUID)) {
                Log.d(TAG,"Alex_Sample onCharacteristicChanged: 1");
                byte[] keypressed = characteristic.getValue();
                byte KeyPress = keypressed[0];
                broadcastUpdate(DkBleKeyPressed, EXTRA_DATA, KeyPress);
                broadcastUpdate(DkBleFindmeAlarm, EXTRA_DATA, KeyPress);
                // Press timing runs only when the app's screen is not in front. Trace: a press at
                // t=0 stores 0 ms and schedules find-me at 1000 ms; a second press at 600 ms
                // cancels it, 600 is at most 1000, so a pin is raised and the state resets. A
                // second press at 1500 ms starts a new first press.
                if (!onMainScreen()) {
                    if(KeyPress==Util.KEY_PRESSED)
                    {
                        if(LastPressTime==0)
                        {
                            LastPressTime= System.currentTimeMillis();
                            mHandler.postDelayed(OneSecPinCheck,1000);

                        }
                        else
                        {
                            mHandler.removeCallbacks(OneSecPinCheck);
                            if (System.currentTimeMillis()-LastPressTime<=1000)
                            {

                                // A double press counts as a good pin, and its location is
                                // recorded, only when location tracking is on for the tag.
                                if(isLocationTriggered(address))
                                {
                                    triggerPin(true);
                                    setLastPin(address);
                                }
                                else
                                {
                                    triggerPin(false);
                                }
                               LastPressTime=0;

                            }
                            else
                            {
                                LastPressTime= System.currentTimeMillis();
                                mHandler.postDelayed(OneSecPinCheck,1000);
                            }
                        }

                    }
                }
            } else if (uuid.equals(DKBLEAttributes.DK_BLE_PROXIMITY_NOTIFY_UUID)) {
                Log.d(TAG,"Alex_Sample onCharacteristicChanged: 2");
                byte[] proximityvalue = characteristic.getValue();
                byte proximityalert = proximityvalue[0];
                // The first byte selects the event: a near alert or movement inside the safe zone;
                // other values are ignored.
                if (proximityalert == DKBLEAttributes.DKPROXIMITY_NOTIFY_NEAR_ALEART_TRIGGER) {
                    Log.d(TAG,"Alex_Sample onCharacteristicChanged: 2-1");
                    triggerNearAlarm(gatt);

                } else if (proximityalert == DKBLEAttributes.DKPROXIMITY_NOTIFY_MOVING_IN_SAFE_ZONE_TRIGGER) {
                    Log.d(TAG,"Alex_Sample onCharacteristicChanged: 2-2");
                    triggerSafeZoneAlarm();
                }

            } else if (uuid.equals(DKBLEAttributes.BATT_LEVEL_UUID)) {
                Log.d(TAG,"Alex_Sample onCharacteristicChanged: 3");
                broadcastUpdate(DkBleBatteryLevel, EXTRA_DATA, characteristic.getValue()[0]);
                // The profile's level is updated in memory only; it is not saved to the file here.
                p.mBatteryLevel = characteristic.getValue()[0];
                addressToProfile.put(address, p);
            } else if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID.equals(uuid)) {
                Log.d(TAG,"Alex_Sample onCharacteristicChanged: 4");
                // Each block request proves the peripheral is pulling the image, which satisfies
                // UpdateCheck.
                ISUPDATING = true;
                byte[] oldData = characteristic.getValue();
                // Ignores requests too short to carry a block index and requests that arrive
                // before an image is loaded.
                if (oldData == null || oldData.length < 2 || FwImageData == null) {
                    Log.e(TAG, "OAD block request has invalid length");
                    return;
                }
                byte[] newData = new byte[2 + BYTES_PER_BLOCK];
                // The index is little-endian: bytes 0x05 and 0x01 give 5 + 256 = 261, so the block
                // starts at offset 261 * 16 = 4176.
                int iBlocks = ((oldData[0] & 0xFF) + (((oldData[1] & 0xFF) << 8)));
                int blockOffset = iBlocks * BYTES_PER_BLOCK;
                // Rejects an index whose 16 bytes would run past the end of the image.
                if (blockOffset + BYTES_PER_BLOCK > FwImageData.length) {
                    Log.e(TAG, "OAD block request out of image range: " + iBlocks);
                    return;
                }
                // The reply repeats the two index bytes, then the 16 image bytes, so the
                // peripheral can match it to its request.
                System.arraycopy(oldData, 0, newData, 0, 2);
                System.arraycopy(FwImageData, blockOffset, newData, 2, BYTES_PER_BLOCK);
                writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID, DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID, newData);
                // Progress as a fraction of TOTAL_BLOCKS: block index 99 of 200 gives 100/200 =
                // 0.5.
                float value = (float) (iBlocks + 1) / TOTAL_BLOCKS;
                // 广播自定义状态变化
                broadcastUpdate(DkBleFwUpdateProgress, value);

                // The int cast truncates, so completion is detected only when the last block
                // (index TOTAL_BLOCKS - 1) has been sent.
                if ((int) value >= 1) {
                    resetUpgradeState();
                    if (isVersionLaterThanLollipop) broadcastUpdate(DkBleFwUpdateDone);
                    else {
                        // Pre-Lollipop devices restart the adapter; the DkBleRestartFinish
                        // broadcast handled in mReceiver then scans again or reports completion.
                        restartBluetoothAdapter();
                    }
                }
            } else {
                broadcastUpdate(DkBleNotification);
            }
        }

        // Every successful read is broadcast; location sampling runs only for tags with location
        // tracking on.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 广播自定义状态
                broadcastUpdate(DkBleRSSIRead, EXTRA_DATA, rssi);

                String addr = addressToGatt.inverse().get(gatt);

                if (!isLocationTriggered(addr))
                    return;

                if (isLocationTriggered(gatt)) {
                    // Counts up to 1800 and then records a location and restarts, spacing records
                    // about 30 minutes apart at one read per second.
                    if (MapRecordTick < 60 * 30) {
                        MapRecordTick++;
                    } else {
                        MapRecordTick = 0;
                        mlm.updateLocation(0, addr);
                    }

                }
            }
        }
    };


    public void enableSilenceMode(String address) {
        setSilenceMode(address, true);
    }

    public void disableSilenceMode(String address) {
        setSilenceMode(address, false);
    }

    /**
     * Silence is honoured only in far mode: the call clears the stored flag whenever the profile
     * is in any other mode, so leaving far mode cancels silence.
     */
    public boolean isSilenceMode(String address) {
        boolean retval;
        if ((address == null) || address.equals("")) return false;
        KeyGuardProProfile p = addressToProfile.get(address);
        if (p != null && p.mCurrentMode != Util.PROXIMITY_MODE_FAR) {
            p.mSilenceMode = false;
        }
        if (p != null)
            retval = p.mSilenceMode;
        else
            retval = false;
        return retval;
    }

    /**
     * Packs the proximity settings into 10 bytes, with 16-bit fields little-endian: an
     * mRssiUpdateMs of 1000 (0x03E8) goes out as 0xE8, 0x03. Step 8 of the setup chain; an
     * unmapped address sends nothing.
     */
    public void writeProximityMode(String address) {
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            KeyGuardProProfile p = addressToProfile.get(address);
            byte[] mode_write = new byte[10];
            mode_write[0] = (byte) p.mCurrentMode;
            mode_write[1] = (byte) p.mRssiAlertThreshold;
            mode_write[2] = (byte) (p.mRssiUpdateMs & 0x00FF);
            mode_write[3] = (byte) ((p.mRssiUpdateMs & 0xFF00) >> 8);
            mode_write[4] = (byte) p.mRssiCountToStartAlert;
            mode_write[5] = (byte) p.mBeepSoundCountOnDisconnect;
            mode_write[6] = (byte) (p.mBeepOffIntervalMsOnDisconnect & 0x00FF);
            mode_write[7] = (byte) ((p.mBeepOffIntervalMsOnDisconnect & 0xFF00) >> 8);
            mode_write[8] = (byte) (p.mBeepOnIntervalMsOnDisconnect & 0x00FF);
            mode_write[9] = (byte) ((p.mBeepOnIntervalMsOnDisconnect & 0xFF00) >> 8);
            writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID, DKBLEAttributes.DK_BLE_PROXIMITY_MODE_UUID, mode_write);
        } else {
            return;
        }
    }

    /**
     * Changes the mode in memory only; writeProximityMode must be called to send it to the tag.
     */
    public void setProximityMode(String address, int mCurrentMode) {
        KeyGuardProProfile p = addressToProfile.get(address);
        if (p != null) {
            p.setMode(mCurrentMode);
            addressToProfile.put(address, p);
        } else {
            return;
        }
    }

    /**
     * Delay in milliseconds between RSSI reads.
     */
    private int mInterval = 1000;
    /**
     * Created when the service object is built, so posted runnables run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    MyRunnalbe mReadRSSI;

    /**
     * Reads RSSI and reschedules itself, so the loop continues until stopRepeatingReadRSSI removes
     * it.
     */
    public class MyRunnalbe implements Runnable {
        private BluetoothGatt gatt;

        public MyRunnalbe(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            gatt.readRemoteRssi();
            mHandler.postDelayed(this, mInterval);
        }
    }

    /**
     * The previous loop is cancelled first so only one read loop is scheduled; the first read runs
     * immediately.
     */
    void startRepeatingReadRSSI(BluetoothGatt gatt) {
        mHandler.removeCallbacks(mReadRSSI);
        mReadRSSI = new MyRunnalbe(gatt);
        mReadRSSI.run();
    }

    void stopRepeatingReadRSSI() {
        mHandler.removeCallbacks(mReadRSSI);
    }

    /**
     * Overwrites the file each time and syncs it to storage before closing; IO errors are printed
     * and otherwise ignored.
     */
    private void writeObjectToFile(Context context, Object objectToWrite, String filename) {
        ObjectOutputStream objectOut = null;
        try {
            FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(objectToWrite);
            fileOut.getFD().sync();
            objectOut.close();
            fileOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a missing file, a read error or an unknown class, and closes the stream in
     * every case where it was opened.
     */
    private Object readObjectFromFile(Context context, String filename) {
        Object retVal = null;
        ObjectInputStream objectIn = null;
        try {
            FileInputStream fileIn = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileIn);
            retVal = objectIn.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Math.random() is in [0,1), so the ID lies in [1,256) and truncates to 1 to 255. It is stored
     * in the profile before the write, and saved only when step 10 reads it back.
     */
    public void writeRegisteredID(String address) {
        KeyGuardProProfile p = addressToProfile.get(address);
        int registered_id = (int) (Math.random() * 255 + 1);
        p.mGivenRegisterID = registered_id;
        BluetoothGatt gatt = addressToGatt.get(address);
        if (gatt != null) {
            writeRegisteredID(gatt, registered_id);
        } else {
            return;
        }
    }

    /**
     * The ID is sent as a single byte.
     */
    private void writeRegisteredID(BluetoothGatt gatt, int id) {
        if (gatt != null) {
            writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID, DKBLEAttributes.DK_BLE_PROXIMITY_REGISTER_ID_UUID, (byte) id);
        } else {
            return;
        }
    }

    /*Set device to silence mode*/
    private void setSilenceMode(String address, boolean silence) {
        if ((address == null) || address.equals("")) return;
        // Only far mode keeps the requested value; any other mode forces silence off.
        if (addressToProfile.get(address).mCurrentMode != Util.PROXIMITY_MODE_FAR) {
            addressToProfile.get(address).mSilenceMode = false;
        } else
            addressToProfile.get(address).mSilenceMode = silence;
        addressToProfile.put(address, addressToProfile.get(address));
    }

    /**
     * Records the address as the one being updated before sending the start request to its gatt.
     */
    public boolean OADFwUpdateStartRequest(String addr) {
        mAddressForUpdatedDevice = addr;
        BluetoothGatt gatt = addressToGatt.get(mAddressForUpdatedDevice);
        return OADFwUpdateStartRequest(gatt);
    }

    /**
     * Step 12: combines the stored major and minor bytes with Util.unsignedBytesToInt and compares
     * the result with SupportedLatestFwVersion. An older major than the library's reports an
     * update as needed, otherwise as recommended.
     */
    private void checkVersion(String address) {

		/*Start checking the firmware version*/
        KeyGuardProProfile p = addressToProfile.get(address);
        int major = p.mMajorVersion;
        int minor = p.mMinorVersion;
        int currentV = Util.unsignedBytesToInt((byte) major, (byte) minor);
        if (SupportedLatestFwVersion > currentV) {
            if (LIBRARY_SUPPORT_FW_VERSION_MAJOR > major) {
                broadcastUpdate(DkBleUpdateNeeded, getCurrentActivePeripheral(address));
            } else broadcastUpdate(DkBleUpdateRecommended, getCurrentActivePeripheral(address));
        }
    }

    public void startUpdate(String address) {
        startUpdate(addressToGatt.get(address));
    }

    /**
     * At most one safe zone exists; addSafeZone replaces it.
     */
    private SafeZone safeZone;
    private final int NOTIFICATION_ID=1;
    /**
     * Handles the service's own DkBleFound results, the restart signal after an update, and
     * Bluetooth adapter state changes.
     */
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String address = null;
            if (DkBleFound.equals(action)) {
                // A found result that arrives after scanning has stopped is dropped, and the scan
                // state is reset.
                if(!isScanning())
                {
                    stopScanForPeripheral();
                    return;
                }
                BroadcastInfo mbi = (BroadcastInfo) intent.getExtras().get(EXTRA_DATA);
                BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                address = device.getAddress();
                // Scanning stops before the decision; branches that do not connect start a new
                // scan.
                stopScanForPeripheral();

                byte registeredId = mbi.RegisteredID;
                KeyGuardProProfile p = getKeyGuardProProfile(address);
                // Registered ID 0 means the tag advertises as unregistered and may be connected. A
                // nonzero ID is accepted only when it equals the stored profile's ID; an unknown
                // tag with an ID rescans, and a mismatch reports DkBleUsed before rescanning.
                if ((p == null) && (registeredId == 0)) {
                    connectPeripheral(device);
                } else if ((p == null) && (registeredId != 0)) {
                    scanForPeripheral();
                } else if ((p != null) && (registeredId == 0)) {
                    connectPeripheral(device);
                } else if ((p != null) && (registeredId != 0)) {
                    if (registeredId != p.mGivenRegisterID) {
                        broadcastUpdate(DkBleUsed,getBleDeviceName(address));
                        scanForPeripheral();
                    } else {
                        connectPeripheral(device);
                    }
                }
            } else if (DkBleRestartFinish.equals(action)) {
                // After the adapter restart, an update still in progress rescans to find the tag;
                // otherwise completion is reported.
                if (isFWUpdate()) {
                    scanForPeripheral();
                } else broadcastUpdate(DkBleFwUpdateDone);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "CoreBlueToothCentralStateUpdate BluetoothAdapter is OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "CoreBlueToothCentralStateUpdate BluetoothAdapter is TURNING OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "CoreBlueToothCentralStateUpdate BluetoothAdapter is ON");
                        // When Bluetooth comes back on, waits 1 s on the receiver's thread and
                        // rescans if the last tag still has a profile.
                        if (!isManualDisconnect(LastActivePeripheral)) {
                            SystemClock.sleep(1000);
                            scanForPeripheral();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "CoreBlueToothCentralStateUpdate BluetoothAdapter is TURNING ON");
                        // Stops scanning while the adapter is starting, so a fresh scan begins
                        // once it reports on.
                        stopScanForPeripheral();
                        break;
                }
            }
        }
    };

    /**
     * False when the address has no profile.
     */
    public boolean isLocationTriggered(String address) {
        KeyGuardProProfile p = addressToProfile.get(address);
        return (p != null) && (p.mLocationTrigger);
    }

    /**
     * Resolves the address from the gatt; unmapped gatts give false.
     */
    public boolean isLocationTriggered(BluetoothGatt gatt) {
        if (gatt == null) return false;
        String address = addressToGatt.inverse().get(gatt);
        if ((address == null) || address.equals("")) return false;
        return isLocationTriggered(address);
    }

    /*set current location where device been triggered as area alert zone*/
    public void setLocationTrigger(String address, boolean enable) {
        // Ignored for addresses without a profile; not saved to the file here.
        KeyGuardProProfile p = addressToProfile.get(address);
        if (p != null) {
            p.mLocationTrigger = enable;
            addressToProfile.put(address, p);
        } else return;
    }
	
	/*check whether a safe zone is set*/
    public boolean isSafeZoneTriggered(String address) {
        // The address is not used: any set safe zone counts.
        return safeZone != null;
    }
	
	/*check if the phone is 200 m or more away from the safe zone*/
    public boolean isExitSafeZone() {
        // False when no zone is set or the location helper has no fix, so disconnect alarms fall
        // back to treating the phone as outside the zone.
        if (safeZone == null) return false;
        Location org = new Location("SafeZone");
        org.setLatitude(safeZone.Lat);
        org.setLongitude(safeZone.Lon);

        mlm.checkLocationManager();

        if (mlm.getCoordinate() == false) return false;
        Location dest = new Location("Here");
        dest.setLatitude(mlm.getLatitude());
        dest.setLongitude(mlm.getLongitude());

        // distanceTo returns metres, so 200 means at least 200 m from the zone centre.
        if (dest.distanceTo(org) >= 200)
            return true;
        else
            return false;
    }


/*Add alert zone governed by this service in the background*/
    public void addSafeZone(String Name, String address, double Lat, double Lon) {
		/*clean alert zone*/
        deleteSafeZone();
		/*add zone name, peripheral address, latitude and longitude*/
        safeZone = new SafeZone(Name, address, Lat, Lon);
    }

/*clean alert zone*/
    public void deleteSafeZone(String Name) {
        // Clears the zone only when the name matches; a null name with a set zone does not match.
        if ((safeZone != null) && safeZone.Name.equals(Name)) {
            safeZone = null;
        }
    }

/*clean alert zone*/
    public void deleteSafeZone() {
        // Clears the current zone whatever its name.
        deleteSafeZone(getSafeZoneName());
    }

/*get current safe zone name*/
    public String getSafeZoneName() {
        if (safeZone != null)
            return safeZone.Name;
        else
            return null;
    }
/*get peripheral's address*/
    public String getSafeZoneAddress() {
        if (safeZone != null)
            return safeZone.Address;
        else
            return null;
    }
/*whether a scan is running*/
    public boolean isScanning() {
        // Reflects ScanTrigger, which the scan methods and onScanFailed keep up to date.
        return ScanTrigger;
    }

    /**
     * Warns that the service ended while a tag was connected; shown only when an activity is
     * registered and the app's screen is not in front.
     */
    private void triggerAccidentalTerminatedAlarm() {
        if (RegisterClass == null) {
            return;
        }
        else if (!onMainScreen()) {
            Context context = getApplicationContext();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, RegisterClass), PendingIntent.FLAG_UPDATE_CURRENT
            );
            Notification notification =
                    new NotificationCompat.Builder(this, "111")
                            .setOngoing(true)
                            .setContentTitle(APP_NAME)
                            .setSmallIcon(KeyGuardIcon)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setContentText(TERMINATE)
                            .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound))
                            .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Fired by OneSecPinCheck after a single key press. On O and later it creates channel "111"
     * with the find-me sound before posting; older versions put the sound on the notification
     * itself.
     */
    private void triggerFindmeAlarm() {
        Context context = getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, RegisterClass), PendingIntent.FLAG_UPDATE_CURRENT
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                    .build();
            NotificationChannel channel =
                    new NotificationChannel("111", "My Background Service",
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + findmesound), mAudioAttributes);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            Notification notification =
                    new NotificationCompat.Builder(this, "111")
                            .setOngoing(true)
                            .setContentTitle(APP_NAME)
                            .setSmallIcon(KeyGuardIcon)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setContentText(FOUNDME)
                            .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + findmesound))
                            .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(1, notification);

        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(APP_NAME)
                    .setSmallIcon(KeyGuardIcon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
            ;
            builder.setContentText(FOUNDME)
                    .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + findmesound));
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Fired by a double key press; isGood picks PIN_OK or PIN_NOTOK, and both use the low warning
     * sound.
     */
    private void triggerPin(boolean isGood) {
        Context context = getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, RegisterClass), PendingIntent.FLAG_UPDATE_CURRENT
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                    .build();
            NotificationChannel channel =
                    new NotificationChannel("111", "My Background Service",
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound), mAudioAttributes);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            Notification notification;
            if (isGood) {
                notification =
                        new NotificationCompat.Builder(this,"111")
                                .setOngoing(true)
                                .setContentTitle(APP_NAME)
                                .setSmallIcon(KeyGuardIcon)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setContentText(PIN_OK)
                                .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound))
                                .build();
            } else {
                notification =
                        new NotificationCompat.Builder(this,"111")
                                .setOngoing(true)
                                .setContentTitle(APP_NAME)
                                .setSmallIcon(KeyGuardIcon)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setContentText(PIN_NOTOK)
                                .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound))
                                .build();
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(1, notification);

        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(APP_NAME)
                    .setSmallIcon(KeyGuardIcon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
            ;
            if (isGood) {
                builder.setContentText(PIN_OK)
                        .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound));

            } else {
                builder.setContentText(PIN_NOTOK)
                        .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound));

            }


            notificationManager.notify(1, builder.build());
        }
    }
	

    /**
     * Chooses among three disconnect notifications: inside the safe zone shows HOMEMODE with the
     * low sound, silence mode shows the formatted message with the low sound, and otherwise the
     * full warning sound is used.
     */
    private void triggerDisconnectAlarm(BluetoothGatt gatt) {
        if (!onMainScreen()) {
            Class mRegisterClass = RegisterClass;
            String address = addressToGatt.inverse().get(gatt);
            if ((address == null) || address.equals("")) return;
            Context context = getApplicationContext();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, mRegisterClass), PendingIntent.FLAG_UPDATE_CURRENT
            );
            KeyGuardProProfile p = addressToProfile.get(addressToGatt.inverse().get(gatt));
            // Inserts the tag's stored name into the registered disconnect text.
            String mes = String.format(DISCONNECTMSG, p.mDeviceName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                        .build();
                NotificationChannel channel =
                        new NotificationChannel("111", "My Background Service",
                                NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound), mAudioAttributes);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                Notification notification;
                if (isSafeZoneTriggered(address) && !isExitSafeZone()) {
                    notification =
                            new NotificationCompat.Builder(this,"111")
                                    .setOngoing(true)
                                    .setContentTitle(APP_NAME)
                                    .setSmallIcon(KeyGuardIcon)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setCategory(Notification.CATEGORY_SERVICE)
                                    .setContentText(HOMEMODE)
                                    .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound))
                                    .build();
                } else if (isSilenceMode(address)) {
                    notification =
                            new NotificationCompat.Builder(this,"111")
                                    .setOngoing(true)
                                    .setContentTitle(APP_NAME)
                                    .setSmallIcon(KeyGuardIcon)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setCategory(Notification.CATEGORY_SERVICE)
                                    .setContentText(mes)
                                    .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound))
                                    .build();
                } else {
                    notification =
                            new NotificationCompat.Builder(this,"111")
                                    .setOngoing(true)
                                    .setContentTitle(APP_NAME)
                                    .setSmallIcon(KeyGuardIcon)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setCategory(Notification.CATEGORY_SERVICE)
                                    .setContentText(mes)
                                    .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound))
                                    .build();
                    // The louder sound is set on the channel object here, before the channel is
                    // created below.
                    channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound), mAudioAttributes);
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(1, notification);

            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle(APP_NAME)
                        .setSmallIcon(KeyGuardIcon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                ;
                if (isSafeZoneTriggered(address) && !isExitSafeZone()) {
                    builder.setContentText(HOMEMODE)
                            .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound));
                } else if (isSilenceMode(address)) {
                    builder.setContentText(mes)
                            .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound));
                } else {
                    builder.setContentText(mes)
                            .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound));
                }
                notificationManager.notify(1, builder.build());
            }
        } else if (isSafeZoneTriggered(addressToGatt.inverse().get(gatt)) && !isExitSafeZone()) {
            broadcastUpdate(DkBlePopupAlarm);
        }
    }

    /**
     * Proximity near-alert handler: a notification with the warning sound when the app is not in
     * front, otherwise a DkBleNearAlarm broadcast while not outside the safe zone.
     */
    private void triggerNearAlarm(BluetoothGatt gatt) {
        if (!onMainScreen()) {
            Class mRegisterClass = RegisterClass;
            Context context = getApplicationContext();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, mRegisterClass), PendingIntent.FLAG_UPDATE_CURRENT
            );
            KeyGuardProProfile p = addressToProfile.get(addressToGatt.inverse().get(gatt));
            // Inserts the tag's stored name into the registered out-of-range text.
            String mes = String.format(OUTOFRANGE, p.mDeviceName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                        .build();
                NotificationChannel channel =
                        new NotificationChannel("111", "My Background Service",
                                NotificationManager.IMPORTANCE_HIGH);

                channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound), mAudioAttributes);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


                Notification notification =
                        new NotificationCompat.Builder(this,"111")
                                .setOngoing(true)
                                .setContentTitle(APP_NAME)
                                .setSmallIcon(KeyGuardIcon)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setContentText(mes)
                                .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound))
                                .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(1, notification);

            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle(APP_NAME)
                        .setSmallIcon(KeyGuardIcon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                ;
                builder.setContentText(mes)
                        .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + warnningsound));

                notificationManager.notify(1, builder.build());
            }
        } else if (!isExitSafeZone()) broadcastUpdate(DkBleNearAlarm);
    }


    /**
     * If the phone has left the zone while the last tag is in safe-zone mode, the tag is switched
     * to far mode, the mode is pushed if it is connected, and no alarm is shown.
     */
    private void triggerSafeZoneAlarm() {
        if (isExitSafeZone()) {
            KeyGuardProProfile p = addressToProfile.get(LastActivePeripheral);
            if ((p != null) && (p.mCurrentMode == Util.PROXIMITY_MODE_SAFE_ZONE)) {
                setProximityMode(LastActivePeripheral, Util.PROXIMITY_MODE_FAR);
                if (isConnected(LastActivePeripheral))
                    writeProximityMode(LastActivePeripheral);
                return;
            }
        }
        if (!onMainScreen()) {
            Class mRegisterClass = RegisterClass;
            Context context = getApplicationContext();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, mRegisterClass), PendingIntent.FLAG_UPDATE_CURRENT
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                        .build();
                NotificationChannel channel =
                        new NotificationChannel("111", "My Background Service",
                                NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound), mAudioAttributes);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


                Notification notification =
                        new NotificationCompat.Builder(this,"111")
                                .setOngoing(true)
                                .setContentTitle(APP_NAME)
                                .setSmallIcon(KeyGuardIcon)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setContentText(HOMEMODE)
                                .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound))
                                .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(1, notification);

            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle(APP_NAME)
                        .setSmallIcon(KeyGuardIcon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                ;

                builder.setContentText(HOMEMODE)
                        .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + lowwarnningsound));

                notificationManager.notify(1, builder.build());
            }
        } else broadcastUpdate(DkBlePopupAlarm);
    }

    /**
     * True when the top task belongs to this app, the screen is on, and isBackground reports
     * neither a background state nor a locked screen. It reads the first running task, so it
     * depends on getRunningTasks returning at least one entry.
     */
    public boolean onMainScreen() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        final String packageName = cn.getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final boolean screenOn = pm.isScreenOn();
        if (packageName.equals(getApplicationContext().getPackageName()) && screenOn
                && !isBackground(getApplicationContext()))
            return true;
        else
            return false;
    }

    /**
     * Counts the app as in the background when its process importance is neither foreground nor
     * visible, or when the lock screen is up. Returns false when no process with this package name
     * is listed.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (TextUtils.equals(appProcess.processName, context.getPackageName())) {
                /*
                BACKGROUND=400 EMPTY=500 FOREGROUND=100
                GONE=1000 PERCEPTIBLE=130 SERVICE=300 VISIBLE=200
                 */
                boolean isbackground = ((appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
                boolean islocking = km.inKeyguardRestrictedInputMode();
                if (isbackground || islocking) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
	
	
/*scan BLE device*/
    public void scanForPeripheral() {
        // Returns early while a scan is running, so repeated calls do not stack scans.
        if (ScanTrigger)
            return;
        // Each started scan clears the found list after 10 s, so devices skipped as already seen
        // are considered again in a long scan.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
				/*clean recognized device after 10s*/
                FoundDevice.clear();
            }
        }, 10000);
		/*change scan status (status transfer)*/
		ScanTrigger = true;
		
		/*start scanning with the callback matching the API level*/
        if (isVersionLaterThanLollipop) startLeScan(mScanCallback);
        else
            startLeScan(mLeScanCallback);
    }
/*stop scanning ble device*/
    public void stopScanForPeripheral() {
		/*change scan status (status transfer)*/
        ScanTrigger = false;
		/*stop scanning (status transfer)*/
        if (isVersionLaterThanLollipop) stopLeScan(mScanCallback);
        else
            stopLeScan(mLeScanCallback);
        /*clean found list*/
        FoundDevice.clear();
    }

    /**
     * Clears the remembered update target, so a later firmware-download advertisement prompts the
     * user instead of updating automatically.
     */
    public void stopUpdate() {
        mAddressForUpdatedDevice = "";
    }

    /**
     * Records the pin location for the address through the shared location helper.
     */
    public void setLastPin(String address)
    {
        mlm.setLastPin(address);
    }
}
