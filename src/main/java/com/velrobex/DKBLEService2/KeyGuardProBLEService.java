/*
 * Runs a bound Android service that scans for, connects to and watches Bluetooth LE tag
 * peripherals, keeps a profile for each address, and raises notifications or broadcasts when a
 * tag's key is pressed, when it comes near or goes out of range, or when it disconnects. The scan
 * callbacks filter advertisements, put paged payloads back together and report them. The broadcast
 * receiver then decides whether to connect. The GATT callback drives a numbered setup sequence in
 * which each completed read or write triggers the next request. Static maps from address to GATT
 * handle and to profile are the state all these paths share, and the profiles are serialized to a
 * private file at several points. Firmware updates go through the same callbacks, which branch on
 * the superclass update state.
 */
package com.velrobex.DKBLEService2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds on DKBLEService, whose scanning, connect, read, write and update-state helpers this class
 * calls throughout.
 */
public class KeyGuardProBLEService extends DKBLEService {
	private final static String TAG = KeyGuardProBLEService.class
			.getSimpleName();
	/**
	 * Size in bytes of one firmware image block. Block n starts at byte 16 * n of FwImageData.
	 */
	private static int BYTES_PER_BLOCK = 16;
	/**
	 * One-shot switch. While it is set, the first main-application advertisement from one fixed
	 * address is reported as needing an update, and the flag is then cleared.
	 */
	static boolean TESTFLAG;
	/**
	 * Intent actions broadcast to the UI. Every one of them is also added to
	 * makeGattUpdateIntentFilter.
	 */
	public final static String DkBleKeyPressed = "com.velrobex.KeyGuardProBLEService2.DkBleKeyPressed";
	public final static String DkBleRSSIRead = "com.velrobex.KeyGuardProBLEService2.DkBleRSSIRead";
	public final static String DkBleFindmeAlarm = "com.velrobex.KeyGuardProBLEService2.DkBleFindmeAlarm";
	public final static String DkBlePopupAlarm = "com.velrobex.KeyGuardProBLEService2.DkBlePopupAlarm";
	public final static String DkBleNearAlarm = "com.velrobex.KeyGuardProBLEService2.DkBleNearAlarm";
	public final static String DkBleBatteryLevel = "com.velrobex.KeyGuardProBLEService2.DkBleBatteryLevel";
	public final static String DkBleUsed = "com.velrobex.KeyGuardProBLEService2.DkBleUsed";
	public final static String DkBleVersion = "com.velrobex.KeyGuardProBLEService2.DkBleVersion";
	/**
	 * Created once in initialize and shared. It records the location on disconnect and during
	 * periodic RSSI reads, and supplies the current fix for safe-zone distance checks.
	 */
	public static MapLocationManager mlm;
	private final int NOTIFICATION_ID = 1;
	/**
	 * Map from address to handle that also works in reverse: callbacks call inverse() to get the
	 * address back from a BluetoothGatt. Because it is static, it lives as long as the class
	 * rather than one service instance. An entry is added on connect and removed on disconnect.
	 */
	private static BiMap<String, BluetoothGatt> addressToGatt = HashBiMap
			.create();
	/**
	 * Remembered peripherals. An address with no entry counts as manually disconnected, which
	 * suppresses alarms and reconnect scans. onCreate replaces this map with the contents of the
	 * saved file.
	 */
	private static Map<String, KeyGuardProProfile> addressToProfile = new HashMap<String, KeyGuardProProfile>();
	/**
	 * Addresses already handled in the current scan window, so each advertiser is processed only
	 * once. The list is cleared 10 s after a scan starts and again when scanning stops.
	 */
	private static ArrayList<String> FoundDevice = new ArrayList<String>();
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		public KeyGuardProBLEService getService() {
			return KeyGuardProBLEService.this;
		}
	}
	/**
	 * Setup sequence for each connected address. The entry is removed on disconnect, so a late
	 * callback finds no procedure and does nothing.
	 */
	private Map<String, ConnectionProcedure> addressToCP = new HashMap<String, ConnectionProcedure>();
	private MediaPlayer mediaPlayer;
	/**
	 * Name of the private file holding the serialized address-to-profile map.
	 */
	private static final String FILETOSAVE = "KeyGuardProProfile";
	/**
	 * Runs the post-connection setup one GATT operation at a time. The next request is issued only
	 * from the completion callback of the previous one, so two operations never overlap on one
	 * link.
	 */
	private class ConnectionProcedure {
		private int mAsyncTaskStep;
		private String mAddress;

		private ConnectionProcedure(int StartPt, String mAddress) {
			mAsyncTaskStep = StartPt;
			this.mAddress = mAddress;
		}

		/**
		 * Steps back one and runs again, so the step whose request failed is issued again. There
		 * is no limit on how many times a step is retried.
		 */
		private void retry() {
			mAsyncTaskStep--;
			doAsyncTasks();
		}

		/**
		 * Setting the step to 0 means a later doAsyncTasks lands on step 1. Step 1 has no case, so
		 * it goes to default, resets to 0 and issues nothing.
		 */
		private void stop() {
			mAsyncTaskStep = 0;
		}

		/**
		 * Increments first, then dispatches. startConnectionProcedure starts at 1, so the first
		 * request is step 2. Example: when the battery read of step 6 completes,
		 * onCharacteristicRead calls this method, the step becomes 7 and the registered ID is
		 * written.
		 */
		private void doAsyncTasks() {
			mAsyncTaskStep++;

			switch (mAsyncTaskStep) {
			// A successful write in step 2 makes onCharacteristicWrite read the same
			// characteristic back. The completion of that read is what moves the sequence on to
			// step 3.
			case 2:
				changeConnectionInterval(mAddress,
						DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND);
				break;
			case 3:
				// Steps 3 to 5 enable notifications. Each one advances from onDescriptorWrite once
				// its descriptor write succeeds.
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
				// After checkVersion runs, control falls into default, which sets the step back to
				// 0 so no further requests follow.
				break;case 12:
					checkVersion(mAddress);
			default:
				mAsyncTaskStep = 0;
			}
		}
	}

	/**
	 * Posted 1 s after a first key press. If no second press cancels it in time, a single press
	 * ends up raising the find-me notification.
	 */
	Runnable OneSecPinCheck = new Runnable() {

		@Override
		public void run() {
			triggerFindmeAlarm();
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private ScanCallback mScanCallback;
	// paging tag id last seen per device
	private Map<String, Byte> ReceivedTagIDs = new HashMap<String, Byte>();
	// received advertisement pages per device, keyed by page index
	private Map<String, Map<Integer, byte[]>> DataBuffer = new HashMap<String, Map<Integer, byte[]>>();

	/**
	 * Filter for UI components that want every status broadcast sent by this service and its
	 * superclass.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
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
		intentFilter.addAction(DkBleUpdateWithoutAsk);
		intentFilter.addAction(DkBleOADUpdate);
		intentFilter.addAction(FullPathFwFileForPeripheralUpdate);
		intentFilter.addAction(FwUpdateProgress);
		intentFilter.addAction(FwUpdateDone);
		intentFilter.addAction(DkBleNearAlarm);
		intentFilter.addAction(DkBleUpdateError);
		intentFilter.addAction(DkBleUsed);
		intentFilter.addAction(DkBleVersion);
		return intentFilter;
	}

	/**
	 * Builds the callback for API 21 and later. onCreate chooses between this and initScanCallback
	 * by platform version, and both apply the same filtering and page reassembly.
	 */
	@TargetApi(21)
	private void initScanCallbackLollipop() {
		mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// Results that arrive after stopScanForPeripheral has cleared the flag are
				// ignored.
				if (!ScanTrigger)
					return;
				BluetoothDevice device = result.getDevice();
				String deviceAddress = device.getAddress();
				// Each address is processed once per window. The address is recorded before any
				// filtering, so a rejected device also stays skipped until the list is cleared.
				if (FoundDevice.contains(deviceAddress))
					return;
				FoundDevice.add(deviceAddress);
				// While the last active peripheral is still remembered, only that address gets
				// through; other tags are ignored until it is disconnected manually.
				if (!isManualDisconnect(LastActivePeripheral)
						&& !deviceAddress.equals(LastActivePeripheral))
					return;
				byte[] scanRecord = result.getScanRecord().getBytes();
				// Null means the record is not in the parsed format. Older firmware formats are
				// checked next: they either prompt for an update or start the over-the-air update.
				scanedData dexaDevice = Util.isDEXADevice(scanRecord);
				if (dexaDevice == null) {
					if (Util.isKeyFob(scanRecord) || Util.is15Version(scanRecord)) {
						stopScanForPeripheral();
						broadcastUpdate(DkBleUpdateNeeded, device);
					} else if (Util.isOLDVersionFWUpgrade(scanRecord)) {
						stopScanForPeripheral();
						// The device marked by a connect-for-update call goes ahead without
						// asking; any other device starts the flow that asks the user.
						if (deviceAddress.equals(mAddressForUpdatedDevice))
							broadcastUpdate(DkBleUpdateWithoutAsk, device);
						else
							broadcastUpdate(DkBleOADUpdate, device);
					}
					return;
				}
				// A tag already running its download image is sent straight to the update flow,
				// and scanning stops.
				if (dexaDevice.ImageType == Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID) {
					BroadcastInfo localBroadcastInfo = new BroadcastInfo();
					localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID;
					stopScanForPeripheral();
					if (deviceAddress.equals(mAddressForUpdatedDevice))
						broadcastUpdate(DkBleUpdateWithoutAsk, device);
					else
						broadcastUpdate(DkBleOADUpdate, device);
				} else if (dexaDevice.ImageType == Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID) {
					if (deviceAddress.equals("00:00:5E:00:53:01") && TESTFLAG) {
						broadcastUpdate(DkBleUpdateNeeded, device);
						TESTFLAG = false;
						return;
					}
					// If decryption throws, the exception is logged and the still-encrypted
					// payload continues through the steps below.
					if (dexaDevice.EncryptionBit == 1) {
						try {
							dexaDevice.Data = CryptoHelper.decrypt(dexaDevice.Data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Unpaged advertisement: the whole payload is reported in one DkBleFound
					// broadcast.
					if (dexaDevice.PagingInfoBit == 0) {
						BroadcastInfo localBroadcastInfo = new BroadcastInfo(dexaDevice.Data);
						localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
						broadcastUpdate(DkBleFound, device, localBroadcastInfo);
						return;
					}
					byte tagID = dexaDevice.PagingInfoHi;
					byte pageInfo = dexaDevice.PagingInfoLow;
					// The high nibble is the page count and the low nibble is this page's index.
					// For example, 0x31 means page 1 of 3.
					int totalPages = (pageInfo & 0xf0) >> 4;
					int pageIndex = pageInfo & 0xf;
					// A header of 0 pages with index 0 is handled as a single unpaged frame.
					if (totalPages == 0 && pageIndex == 0) {
						BroadcastInfo localBroadcastInfo = new BroadcastInfo(dexaDevice.Data);
						localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
						broadcastUpdate(DkBleFound, device, localBroadcastInfo);
						return;
					}
					// A different tag ID starts a new message, so pages from the old one are
					// dropped before this page is stored. The first tag seen for an address is
					// simply recorded.
					if (ReceivedTagIDs.containsKey(deviceAddress)
							&& ReceivedTagIDs.get(deviceAddress).byteValue() != tagID) {
						DataBuffer.get(deviceAddress).clear();
						ReceivedTagIDs.put(deviceAddress, tagID);
					} else if (!ReceivedTagIDs.containsKey(deviceAddress)) {
						ReceivedTagIDs.put(deviceAddress, tagID);
					}
					// Pages are keyed by their index, so a repeated page replaces itself and does
					// not raise the count.
					Map<Integer, byte[]> pages = DataBuffer.containsKey(deviceAddress) ? DataBuffer.get(deviceAddress) : new HashMap<Integer, byte[]>();
					pages.put(pageIndex, dexaDevice.Data);
					DataBuffer.put(deviceAddress, pages);
					// The message is complete once as many distinct pages are stored as the header
					// announced. Only then is a single DkBleFound sent with the joined data.
					if (isLastMissingPage(totalPages, deviceAddress)) {
						byte[] data = reorderDatafromDataBuffer(totalPages, deviceAddress);
						BroadcastInfo localBroadcastInfo = new BroadcastInfo(data);
						print_scanedData(dexaDevice);
						localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
						broadcastUpdate(DkBleFound, device, localBroadcastInfo);
					}
				}
			}

			// Joins pages 0 to totalPages-1 into a buffer of 16 bytes per page. With 3 pages the
			// result is 48 bytes: page 0, then page 1, then page 2. Every index below totalPages
			// must be present, and each page must hold at most 16 bytes.
			private byte[] reorderDatafromDataBuffer(int totalPages, String address) {
				Map<Integer, byte[]> pages = DataBuffer.get(address);
				byte[] data = new byte[totalPages * 16];
				int offset = 0;
				for (int page = 0; page < totalPages; page++) {
					byte[] pageData = pages.get(page);
					for (int j = 0; j < pageData.length; j++) {
						data[offset] = pageData[j];
						offset++;
					}
				}
				return data;
			}

			// Counts the stored pages rather than checking individual indexes.
			private boolean isLastMissingPage(int totalPages, String address) {
				return totalPages == DataBuffer.get(address).size();
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				// Clearing the flag lets a later scanForPeripheral start a new scan, since that
				// method returns early while the flag is set.
				ScanTrigger = false;
			}
		};
	}

	/**
	 * Variant for platforms before Lollipop, with the same logic as the ScanCallback above. It
	 * receives the raw scan record directly instead of taking it from a ScanResult.
	 */
	private void initScanCallback() {
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				if (!ScanTrigger)
					return;
				String deviceAddress = device.getAddress();
				if (FoundDevice.contains(deviceAddress))
					return;
				FoundDevice.add(deviceAddress);
				if (!isManualDisconnect(LastActivePeripheral)
						&& !deviceAddress.equals(LastActivePeripheral))
					return;
				// Parsing, paging and the update checks below match the Lollipop callback line for
				// line.
				scanedData dexaDevice = Util.isDEXADevice(scanRecord);
				if (dexaDevice == null) {
					if (Util.isKeyFob(scanRecord) || Util.is15Version(scanRecord)) {
						stopScanForPeripheral();
						broadcastUpdate(DkBleUpdateNeeded, device);
					} else if (Util.isOLDVersionFWUpgrade(scanRecord)) {
						stopScanForPeripheral();
						if (deviceAddress.equals(mAddressForUpdatedDevice))
							broadcastUpdate(DkBleUpdateWithoutAsk, device);
						else
							broadcastUpdate(DkBleOADUpdate, device);
					}
					return;
				}
				if (dexaDevice.ImageType == Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID) {
					BroadcastInfo localBroadcastInfo = new BroadcastInfo();
					localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_FW_DOWNLOAD_APP_ID;
					stopScanForPeripheral();
					if (deviceAddress.equals(mAddressForUpdatedDevice))
						broadcastUpdate(DkBleUpdateWithoutAsk, device);
					else
						broadcastUpdate(DkBleOADUpdate, device);
				} else if (dexaDevice.ImageType == Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID) {
					if (deviceAddress.equals("00:00:5E:00:53:01") && TESTFLAG) {
						broadcastUpdate(DkBleUpdateNeeded, device);
						TESTFLAG = false;
						return;
					}
					if (dexaDevice.EncryptionBit == 1) {
						try {
							dexaDevice.Data = CryptoHelper.decrypt(dexaDevice.Data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (dexaDevice.PagingInfoBit == 0) {
						BroadcastInfo localBroadcastInfo = new BroadcastInfo(dexaDevice.Data);
						localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
						broadcastUpdate(DkBleFound, device, localBroadcastInfo);
						return;
					}
					byte tagID = dexaDevice.PagingInfoHi;
					byte pageInfo = dexaDevice.PagingInfoLow;
					int totalPages = (pageInfo & 0xf0) >> 4;
					int pageIndex = pageInfo & 0xf;
					if (totalPages == 0 && pageIndex == 0) {
						BroadcastInfo localBroadcastInfo = new BroadcastInfo(dexaDevice.Data);
						localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
						broadcastUpdate(DkBleFound, device, localBroadcastInfo);
						return;
					}
					if (ReceivedTagIDs.containsKey(deviceAddress)
							&& ReceivedTagIDs.get(deviceAddress).byteValue() != tagID) {
						DataBuffer.get(deviceAddress).clear();
						ReceivedTagIDs.put(deviceAddress, tagID);
					} else if (!ReceivedTagIDs.containsKey(deviceAddress)) {
						ReceivedTagIDs.put(deviceAddress, tagID);
					}
					Map<Integer, byte[]> pages = DataBuffer.containsKey(deviceAddress) ? DataBuffer.get(deviceAddress) : new HashMap<Integer, byte[]>();
					pages.put(pageIndex, dexaDevice.Data);
					DataBuffer.put(deviceAddress, pages);
					if (isLastMissingPage(totalPages, deviceAddress)) {
						byte[] data = reorderDatafromDataBuffer(totalPages, deviceAddress);
						BroadcastInfo localBroadcastInfo = new BroadcastInfo(data);
						print_scanedData(dexaDevice);
						localBroadcastInfo.ImageType = (byte) Util.VELROBEX_IMAGE_MAIN_APPLICATION_ID;
						broadcastUpdate(DkBleFound, device, localBroadcastInfo);
					}
				}
			}

			// Same joining rule as the Lollipop version: 16 bytes per page, in index order.
			private byte[] reorderDatafromDataBuffer(int totalPages, String address) {
				Map<Integer, byte[]> pages = DataBuffer.get(address);
				byte[] data = new byte[totalPages * 16];
				int offset = 0;
				for (int page = 0; page < totalPages; page++) {
					byte[] pageData = pages.get(page);
					for (int j = 0; j < pageData.length; j++) {
						data[offset] = pageData[j];
						offset++;
					}
				}
				return data;
			}

			private boolean isLastMissingPage(int totalPages, String address) {
				return totalPages == DataBuffer.get(address).size();
			}
		};
	}

	/**
	 * Tracked addresses, including any device between its connect callback and its disconnect
	 * callback.
	 */
	public Set<String> getSetOfConnectedDevices() {
		return addressToGatt.keySet();
	}

	/**
	 * Returns null for an unknown address, and also when the stored object is a subclass rather
	 * than exactly a KeyGuardProProfile.
	 */
	public KeyGuardProProfile getKeyGuardProProfile(String address) {
		if (addressToProfile.containsKey(address)
				&& addressToProfile.get(address).getClass() == KeyGuardProProfile.class)
			return addressToProfile.get(address);
		else
			return null;

	}

	public void putKeyGuardProProfile(String address,
			KeyGuardProProfile profile) {
		addressToProfile.put(address, profile);
	}

	private Handler mHandler = new Handler();
	private int mInterval = 1000; // RSSI read interval in ms

	/**
	 * Creates the shared location manager once, then registers mReceiver for found devices,
	 * restart completion and adapter state changes. onTaskRemoved and onDestroy unregister it.
	 */
	@Override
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

		// Restores the remembered peripherals. readObjectFromFile returns null when the file is
		// missing or unreadable, and that falls back to an empty map.
		addressToProfile = (HashMap) readObjectFromFile(this, FILETOSAVE);
		if (addressToProfile == null) {
			addressToProfile = new HashMap<String, KeyGuardProProfile>();
		}
		// Posted 500 ms after a successful reboot write on platforms before Lollipop, to ask the
		// UI for the firmware file path.
		delay_update_signal = new Runnable() {
			@Override
			public void run() {
				broadcastUpdate(FullPathFwFileForPeripheralUpdate);
			}
		};

		if (isVersionLaterThanLollipop) {
			initScanCallbackLollipop();
		}
		else{
			initScanCallback();
		}
		// Armed for 10 s after the identify write succeeds. If no image block request has set
		// ISUPDATING by then, the marked address is cleared and an update error is broadcast.
		UpdateCheck = new Runnable() {
			
			@Override
			public void run() {
				if (ISUPDATING == false){
				mAddressForUpdatedDevice = "";
				broadcastUpdate(DkBleUpdateError);}
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns an address only when exactly one device is tracked; with no device or with several
	 * it returns null.
	 */
	public String getCurrentActivePeripheral() {
		Set<String> Devices = getSetOfConnectedDevices();
		if (Devices.size() == 1) {
			return Devices.toArray(new String[1])[0];
		} else
			return null;
	}
	/**
	 * Address of the most recent device that finished service discovery. It is not cleared on
	 * disconnect, so scan filtering and reconnects can still use it.
	 */
	public String getLastActivePeripheral(){
		return LastActivePeripheral;
	}
	
	public BluetoothDevice getCurrentActivePeripheral(String address) {
		BluetoothGatt Gatt = addressToGatt.get(address);
		return (Gatt != null) ? Gatt.getDevice() : null;
	}

	public boolean connectPeripheral(BluetoothDevice device) {
		if (device != null)
			return connect(device, mGattCallback);
		else
			return false;
	}
	/**
	 * Resets the upgrade state and marks the address, so that when this device is later found in
	 * update mode the update goes ahead without asking.
	 */
	public boolean connectPeripheralAndRequestUpdate(BluetoothDevice device){
		resetUpgradeState();
		mAddressForUpdatedDevice = device.getAddress();
		if (device != null){
			return connect(device, mGattCallback);
		}
		else
			return false;
	}//additional function to connect for update
	
	/**
	 * Sets upgrade state 1, so onServicesDiscovered calls startUpdate directly for this device
	 * instead of sending a start request first.
	 */
	public boolean connectPeripheralAndUpdate(BluetoothDevice device){
		setUpgradeState1();
		mAddressForUpdatedDevice = device.getAddress();
		if (device != null){
			return connect(device, mGattCallback);
		}
		else
			return false;
	}//additional function to connect for update

	/**
	 * Only writes paramVal to the disconnect-request characteristic. The local link and the stored
	 * profile are left as they are, and nothing happens for an untracked address.
	 */
	public void disconnectFromPeripheral(String address, int paramVal) {

		BluetoothGatt Gatt = addressToGatt.get(address);
		if (Gatt == null)
			return;
		if (writeCharacteristic(Gatt,
				DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID,
				DKBLEAttributes.DISCONNECT_REQUEST_UUID, paramVal) == false) {
			Log.e(TAG, "disconnectFromPeripheral error");
		} else
			Log.d(TAG, "disconnectFromPeripheral success");
	}
	public String getBlePeripheralUniqueIdentifier(BluetoothDevice device){
		if (device != null) {
			String address = device.getAddress();
			return address;
		} else
			return null;
		
	}

	/**
	 * True when no profile is stored, which is also the case for an unknown or null address.
	 */
	public boolean isManualDisconnect(String address) {
		return (addressToProfile.get(address)==null);
	}

	/**
	 * Profiles are cleared and saved before any link is dropped. When the disconnect callbacks
	 * run, every address therefore counts as manually disconnected, so no alarm is raised and no
	 * scan starts. Each device is asked not to advertise and then disconnected; an exception stops
	 * the loop for the devices not yet reached.
	 */
	public void disconnectManually() {
		addressToProfile.clear();
		saveProfiles();
		Set<BluetoothGatt> Gatts = addressToGatt.values();
		if (Gatts != null && !Gatts.isEmpty()) {
			Iterator<BluetoothGatt> gatt = Gatts.iterator();
			try {
				while (gatt.hasNext()) {
					BluetoothGatt mGatt = gatt.next();
					if (writeCharacteristic(
							mGatt,
							DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID,
							DKBLEAttributes.DISCONNECT_REQUEST_UUID,
							DKBLEAttributes.SYS_UTIL_PARAM_DISCONNECT_NO_ADVERTISE) == false) {
						Log.e(TAG, "disconnect faildded!");
					}
					mGatt.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Single-device version of the previous method. The profile is removed and saved first, for
	 * the same reason.
	 */
	public void disconnectManually(String address) {
		addressToProfile.remove(address);
		saveProfiles();
			BluetoothGatt mGatt = addressToGatt.get(address);
			if (mGatt == null)
				return;
			if (writeCharacteristic(
					mGatt,
					DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID,
					DKBLEAttributes.DISCONNECT_REQUEST_UUID,
					DKBLEAttributes.SYS_UTIL_PARAM_DISCONNECT_NO_ADVERTISE) == false) {
				Log.e(TAG, "disconnect faildded!");
			}
			mGatt.disconnect();
	}

	/**
	 * Receives scan results, restart completion and adapter state changes.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (DkBleFound.equals(action) == true) {
				// A found result that arrives after scanning has stopped is discarded.
				if (!isScanning()) {
					stopScanForPeripheral();
					return;
				}
				BroadcastInfo localBroadcastInfo = (BroadcastInfo) intent
						.getExtras().get(EXTRA_DATA);
				BluetoothDevice device = (BluetoothDevice) intent.getExtras()
						.get(EXTRA_DEVICE);
				if (device == null)
					return;
				String deviceAddress = device.getAddress();
				stopScanForPeripheral();
				// Registered ID advertised by the tag; 0 means it has not been claimed.
				byte rID = localBroadcastInfo.RegisteredID;
				KeyGuardProProfile profile = getKeyGuardProProfile(deviceAddress);
				// An unclaimed tag is connected. A claimed tag with no local profile belongs to
				// someone else, so scanning resumes. A claimed tag with a profile is connected
				// only if its ID equals the stored one; otherwise DkBleUsed is sent with the
				// stored name and scanning resumes.
				if ((profile == null) && (rID == 0)) {
					connectPeripheral(device);
				}
				else if ((profile == null) && (rID != 0)) {
					scanForPeripheral();
				}
				else if ((profile != null) && (rID == 0)) {
					connectPeripheral(device);
				} else if ((profile != null) && (rID != 0)) {
					if (rID == profile.mGivenRegisterID) {
						connectPeripheral(device);
					} // got matched
					else {
						broadcastUpdate(DkBleUsed,
								getBleDeviceName(deviceAddress));
						scanForPeripheral();
					}
				}
			} else if (DkBleRestartFinish.equals(action) == true) {
				// After the adapter restart that ends an update, a pending update scans again;
				// otherwise completion is reported.
				if (isFWUpdate()) {
					scanForPeripheral();
				} else {
					broadcastUpdate(FwUpdateDone);
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_OFF:
					Log.d(TAG,
							"CoreBlueToothCentralStateUpdate BluetoothAdapter is OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d(TAG,
							"CoreBlueToothCentralStateUpdate BluetoothAdapter is TURNING OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG,
							"CoreBlueToothCentralStateUpdate BluetoothAdapter is ON");
					// Reconnects only to a peripheral that is still remembered. The 1 s sleep
					// blocks the receiver's thread before the scan starts.
					if (isManualDisconnect(LastActivePeripheral) == false) {
						SystemClock.sleep(1000);
						scanForPeripheral();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d(TAG,
							"CoreBlueToothCentralStateUpdate BluetoothAdapter is TURNING ON");
					// Scanning is stopped while the adapter comes up; the STATE_ON case starts it
					// again.
					stopScanForPeripheral();
					break;
				}
			}
		}
	};

	/**
	 * Stores the activity, icon, sounds and message strings that every notification uses. Until
	 * this runs, RegisterClass is null and setUpAsForeground returns without doing anything. Only
	 * the app name, terminate text and icon are written to SharedPreferences; everything else is
	 * kept in memory.
	 */
	public void registerAlertData(Class RegisterClass, int mediaid,
			int mLittleIcon, String mAPP_NAME, String mHOMEMODE,
			String mOUTOFRANGE, String mFOUNDME, String mTERMINATE,
			int mwarnningsound, int mlowwarnningsound, String mDISCONNECTMSG,
			String mFOREGROUND_CONNECTED, String mFOREGROUND_DISCONNECTED,
			String mPIN_OK, String mPIN_NOTOK) {
		this.RegisterClass = RegisterClass;
		this.findmesound = mediaid;
		this.warnningsound = mwarnningsound;
		this.lowwarnningsound = mlowwarnningsound;
		this.KeyGuardIcon = mLittleIcon;
		this.APP_NAME = mAPP_NAME;
		this.HOMEMODE = mHOMEMODE;
		this.OUTOFRANGE = mOUTOFRANGE;
		this.FOUNDME = mFOUNDME;
		this.TERMINATE = mTERMINATE;
		this.DISCONNECTMSG = mDISCONNECTMSG;
		this.FOREGROUND_CONNECTED = mFOREGROUND_CONNECTED;
		this.FOREGROUND_DISCONNECTED = mFOREGROUND_DISCONNECTED;
		this.PIN_OK = mPIN_OK;
		this.PIN_NOTOK = mPIN_NOTOK;
		SharedPreferences sp = getSharedPreferences(STATE_SAVED_REGISTER_DATA,
				0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(STATE_SAVED_REGISTER_DATA_APP_NAME, this.APP_NAME);
		editor.putString(STATE_SAVED_REGISTER_DATA_TERMINATE, this.TERMINATE);
		editor.putInt(STATE_SAVED_REGISTER_DATA_PIC, this.KeyGuardIcon);
		editor.commit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Leaves the foreground only when no tracked device is connected, so monitoring goes on after
	 * the UI unbinds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (isAllDisconnected())
			stopForeground(true);
		return super.onUnbind(intent);
	}

	/**
	 * True when no tracked handle reports connected, which includes the case of an empty map.
	 */
	private boolean isAllDisconnected() {
		Iterator<Map.Entry<String, BluetoothGatt>> iterator = addressToGatt
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, BluetoothGatt> entry = iterator.next();
			String key = entry.getKey();
			BluetoothGatt gatt = entry.getValue();
			if (isConnected(gatt))
				return false;
		}
		return true;
	}

	/**
	 * Moves the service to the foreground with an ongoing notification whose tap opens
	 * RegisterClass. Only the text differs between the connected and disconnected versions.
	 */
	public void setUpAsForeground(String text) {
		{
			Context context = this.getApplicationContext();
			if (context == null || RegisterClass == null)
				return;
			final Intent noticeIntent = new Intent(context, RegisterClass);
			final PendingIntent intent = PendingIntent.getActivity(context, 0,
					noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new NotificationCompat.Builder(this, "112")
			.setOngoing(true)
			.setSmallIcon(KeyGuardIcon)
			.setContentTitle(APP_NAME)
			.setContentText(text)
			.setContentIntent(intent)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_SERVICE).build();
			startForeground(NOTIFICATION_ID, notification);

		}
	}

	public void setUpAsForeground() {
		setUpAsForeground(FOREGROUND_CONNECTED);
	}

	/**
	 * Appends one line of the form "time : text", creating the file first if needed. IO failures
	 * are only logged.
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

			String mText = String.format("%s : %s", Calendar.getInstance()
					.getTime(), text);
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
					true));
			buf.append(mText);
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
	 * Asks the system for the handle's GATT state instead of keeping a local flag; a null handle
	 * gives false.
	 */
	private boolean isConnected(BluetoothGatt gatt) {
		if (gatt != null)
			return (getConnectionState(gatt.getDevice(),
					BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED);
		else
			return false;
	}

	/**
	 * Null, empty or untracked addresses count as disconnected. A tracked device in any state
	 * other than disconnected, connecting included, gives false.
	 */
	public boolean isDisconnected(String address) {
		if (address == null || address.equals(""))
			return true;
		BluetoothGatt gatt = addressToGatt.get(address);
		if (gatt != null) {
			return (getConnectionState(gatt.getDevice(),
					BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED);
		}
		return true;
	}

	/**
	 * Runs when the app's task is removed. If nothing is connected, the tracking maps are cleared;
	 * otherwise the user is warned with the terminate notification.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (isAllDisconnected()) {
			addressToGatt.clear();
			addressToCP.clear();
		} else {
			triggerAccidentalTerminatedAlarm();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		this.setUpAsForeground(FOREGROUND_DISCONNECTED);
		if (!isAllDisconnected()) {
			triggerAccidentalTerminatedAlarm();
		}
		addressToGatt.clear();
		addressToCP.clear();
		super.onDestroy();
	}

	/**
	 * Every GATT event for every connection goes through this one callback, so each handler finds
	 * its address through addressToGatt.inverse().
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Time of the first press of a pending double press, or 0 when none is pending. The field
		// is shared by all devices.
		public long LastPressTime = 0;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				String newDeviceAddress = gatt.getDevice().getAddress();
				// The handle is registered before discovery so that later callbacks can find its
				// address.
				addressToGatt.put(newDeviceAddress, gatt);
				broadcastUpdate(DkBleConnecting);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The setup sequence is stopped before the entry is removed, because
				// stopAsyncTasks finds the address through addressToGatt.
				stopAsyncTasks(gatt);
				broadcastUpdate(DkBleDisconnected);
				// If the handle was never registered, the last active peripheral is used as the
				// address.
				String address = addressToGatt.inverse().get(gatt);
				if (address == null) {
					if (LastActivePeripheral != null)
						address = LastActivePeripheral;
				}
				stopRepeatingReadRSSI();
				// Alarms only for remembered devices, and then only when no safe zone is set or
				// the phone is already outside it. The location is recorded first if location
				// recording is on for the device.
				if (isManualDisconnect(address) == false) {
					if (!isSafeZoneTriggered(address) || isExitSafeZone()) {
						if (isLocationTriggered(address))
							mlm.updateLocation(1, address);
						triggerDisconnectAlarm(gatt);
					}
				}
				if (isManualDisconnect(address) == false)
					scanForPeripheral();
				addressToGatt.remove(address);
				addressToCP.remove(address);
				// On older platforms the handle is kept open while a firmware update is in
				// progress.
				if (isVersionLaterThanLollipop)
					close(gatt);
				else if (!isFWUpdate())
					close(gatt);
				setUpAsForeground(FOREGROUND_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothDevice device = gatt.getDevice();
				String deviceAddress = device.getAddress();
				// During a firmware update the normal setup is skipped. In state 1 the image
				// transfer starts. Otherwise an update-start request is sent; if it is accepted,
				// state 1 is set so the next discovery on this path starts the transfer. If it is
				// refused, an error is broadcast.
				if (isFWUpdate()){
					if (isUpgradeState1()){
						startUpdate(gatt);
					}
					else if (OADFwUpdateStartRequest(gatt) == true){
						setUpgradeState1();         
					}
					else{
						mAddressForUpdatedDevice = "";
						broadcastUpdate(DkBleUpdateError);
					}
					broadcastUpdate(DkBleConnectedAndReady, device);
				}
				else{
				KeyGuardProProfile profile = getKeyGuardProProfile(deviceAddress);
				// First connection: a new profile is created and saved at once, so the device
				// counts as remembered from then on.
				if (profile == null) { // first time connect
					profile = new KeyGuardProProfile(device, 1);
					putKeyGuardProProfile(deviceAddress, profile);
					LastActivePeripheral = deviceAddress;
					broadcastUpdate(DkBleConnectedAndReady, device);
					setUpAsForeground();
					saveProfiles();
					startConnectionProcedure(deviceAddress);
					startRepeatingReadRSSI(gatt);
				}

				else if (profile != null) {
					// A stored register ID of 256 makes the service drop the device with
					// disconnectManually instead of setting it up.
					if (profile.mGivenRegisterID == 256) {
						disconnectManually(deviceAddress);
					} else {
						LastActivePeripheral = deviceAddress;
						broadcastUpdate(DkBleConnectedAndReady, device);
						setUpAsForeground();
						startConnectionProcedure(deviceAddress);
						startRepeatingReadRSSI(gatt);
					}
				}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			UUID characteristicUUID = characteristic.getUuid();
			// A failed read runs the current setup step again.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				retryAsyncTasks(gatt);
			} else {
				String address = addressToGatt.inverse().get(gatt);
				KeyGuardProProfile profile = addressToProfile.get(address);

				if (characteristicUUID
						.equals(DKBLEAttributes.DK_BLE_PROXIMITY_REGISTER_ID_UUID)) {
					// Saved at once so the device's ID survives a restart of the service.
					profile.mGivenRegisterID = characteristic.getValue()[0];
					saveProfiles();
				} else if (characteristicUUID
						.equals(DKBLEAttributes.DEVICE_FW_VERSION_UUID)) {
					byte[] mFW = characteristic.getValue();
					// Byte 0 is the minor version and byte 1 the major; checkVersion reads both in
					// the last step.
					profile.mMinorVersion = mFW[0];
					profile.mMajorVersion = mFW[1];
					broadcastUpdate(DkBleVersion, EXTRA_DATA, address);
				} else if (characteristicUUID
						.equals(DKBLEAttributes.BATT_LEVEL_UUID)) {
					byte mBattery = characteristic.getValue()[0];
					broadcastUpdate(DkBleBatteryLevel, EXTRA_DATA, mBattery);
					profile.mBatteryLevel = mBattery;
				} else if (characteristicUUID
						.equals(DKBLEAttributes.DEVICE_NAME_UUID)) {
					String DeviceName = new String(characteristic.getValue());
					profile.mDeviceName = DeviceName;
					broadcastUpdate(DkBleDeviceName, EXTRA_DATA, DeviceName);
				}
				// Any successful read advances the setup sequence, whatever its UUID.
				addressToProfile.put(address, profile);
				doAsyncTasks(gatt);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			UUID characteristicUUID = characteristic.getUuid();
			// A failed write to any of the three update characteristics ends the update with an
			// error. Any other failed write repeats the current setup step.
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				Log.e(TAG, "onCharacteristicWrite "+characteristic.getUuid()+" ERROR, status is "+status);
				if (characteristicUUID.equals(DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID)) {
				mAddressForUpdatedDevice = "";
				broadcastUpdate(DkBleUpdateError);
				}
				else if (characteristicUUID.equals(DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID)) {
				mAddressForUpdatedDevice = "";
				broadcastUpdate(DkBleUpdateError);
				}
				else if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID
						.equals(characteristic.getUuid())) {
					mAddressForUpdatedDevice = "";
					broadcastUpdate(DkBleUpdateError);
				}
				else{
				retryAsyncTasks(gatt);
				}
			} else {// sucess
				Log.d(TAG, "onCharacteristicWrite  "+characteristic.getUuid()+" Success");
				if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID.equals(characteristic
						.getUuid())) {
					// Only platforms before Lollipop delay the file-path request after the reboot
					// write.
					if (isVersionLaterThanLollipop == false){
						mHandler.removeCallbacks(delay_update_signal); 
						mHandler.postDelayed(delay_update_signal, 500);
					}
				}
				else if (DKBLEAttributes.CONNECTION_INTERVAL_CHANGE_UUID.equals(characteristicUUID)){
					readCharacteristic(gatt, DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID, DKBLEAttributes.CONNECTION_INTERVAL_CHANGE_UUID);
				}
				else if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID.equals(characteristic.getUuid())){
					// Clearing ISUPDATING and arming UpdateCheck gives the device 10 s to ask for
					// its first image block.
					ISUPDATING = false;
				mHandler.removeCallbacks(UpdateCheck); 
				mHandler.postDelayed(UpdateCheck, 10000);
				}
				else{
				// Other successful writes, such as the register ID and the proximity mode, advance
				// the sequence.
				doAsyncTasks(gatt);}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "onDescriptorWrite "+descriptor.getUuid()+" ERROR, status is "+status);
				retryAsyncTasks(gatt);
			} else {
				Log.d(TAG, "onDescriptorWrite Success");
				// In update mode a completed descriptor write leads to sending the identify data
				// instead of advancing the setup sequence.
				if (isFWUpdate())
					sendIdentifyData(gatt);
				else
				doAsyncTasks(gatt);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "onDescriptorRead ERROR, status is "+status);
			} else {
				Log.d(TAG, "onDescriptorRead Success");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			UUID characteristicUUID = characteristic.getUuid();
			String address = addressToGatt.inverse().get(gatt);
			KeyGuardProProfile profile = getKeyGuardProProfile(address);
			// Key and find-me broadcasts go out on every key notification; the press counting
			// below runs only when the app is not in front.
			if (characteristicUUID
					.equals(DKBLEAttributes.DK_BLE_KEY_PRESSED_NOTIFICATION_UUID)) {
				byte keyCode = characteristic.getValue()[0];
				broadcastUpdate(DkBleKeyPressed, EXTRA_DATA, keyCode);
				broadcastUpdate(DkBleFindmeAlarm, EXTRA_DATA, keyCode);
				if ((!onMainScreen())) {
					if (keyCode == Util.KEY_PRESSED) {
						// The first press opens a 1 s window. A second press within 1000 ms
						// cancels the pending find-me alarm and shows the PIN result, which is
						// positive only when location recording is on; in that case the last pin
						// is also stored. Example: presses at t=0 and t=600 ms give the PIN
						// notification. With presses at t=0 and t=1500 ms, the find-me alarm
						// already fired at 1000 ms and the second press opens a new window.
						if (LastPressTime == 0) {
							LastPressTime = System.currentTimeMillis();
							mHandler.postDelayed(OneSecPinCheck, 1000);
						} else {
							mHandler.removeCallbacks(OneSecPinCheck);
							if (System.currentTimeMillis() - LastPressTime <= 1000) {
								if (isLocationTriggered(address) == true) {
									triggerPin(true);
									setLastPin(address);
								} else {
									triggerPin(false);
								}
								LastPressTime = 0;
							} else {
								LastPressTime = System.currentTimeMillis();
								mHandler.postDelayed(OneSecPinCheck, 1000);

							}

						}
					}
				}
			} else if (characteristicUUID
					.equals(DKBLEAttributes.DK_BLE_PROXIMITY_NOTIFY_UUID)) {
				// The near trigger raises the out-of-range alarm; the moving-in-safe-zone trigger
				// goes to the safe-zone handling.
				byte proximityState = characteristic.getValue()[0];
				if (proximityState == DKBLEAttributes.DKPROXIMITY_NOTIFY_NEAR_ALEART_TRIGGER) {
					triggerNearAlarm(gatt);
				} else if (proximityState == DKBLEAttributes.DKPROXIMITY_NOTIFY_MOVING_IN_SAFE_ZONE_TRIGGER) {
					triggerSafeZoneAlarm();
				}
			} else if (characteristicUUID.equals(DKBLEAttributes.BATT_LEVEL_UUID)) {
				broadcastUpdate(DkBleBatteryLevel, EXTRA_DATA,
						characteristic.getValue()[0]);
				profile.mBatteryLevel = characteristic.getValue()[0];
				addressToProfile.put(address, profile);
			} else if (DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID
					.equals(characteristicUUID)) {
				// A block request marks the update as running, which stops UpdateCheck from
				// reporting an error.
				ISUPDATING = true;
				int numblocks;
				// block index bytes followed by one image block
				byte[] buffer = new byte[18];
				byte[] characteristicvalue = characteristic.getValue();
				// Only a 2-byte request passes, since the buffer is 18 bytes and 16 of them are
				// kept for the block. The request must also name a block that lies wholly inside
				// FwImageData.
				if (characteristicvalue == null || characteristicvalue.length < 2
						|| characteristicvalue.length > buffer.length - BYTES_PER_BLOCK) {
					Log.e(TAG, "image block request has unexpected length");
					return;
				}
				// The block number is little-endian. Bytes 0x05 0x01 give 5 + 256 = 261; that
				// block starts at byte 4176 and needs an image of at least 4192 bytes.
				numblocks = (characteristicvalue[0] & 0xff) + ((characteristicvalue[1] & 0xff) << 8);
				if (FwImageData == null
						|| BYTES_PER_BLOCK * numblocks + BYTES_PER_BLOCK > FwImageData.length) {
					Log.e(TAG, "image block request out of range: " + numblocks);
					return;
				}
				// The reply repeats the 2 request bytes, followed by the 16 image bytes.
				System.arraycopy(characteristicvalue, 0, buffer, 0,
						characteristicvalue.length);
				System.arraycopy(FwImageData, BYTES_PER_BLOCK * numblocks,
						buffer, characteristicvalue.length, BYTES_PER_BLOCK);
				writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
						DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID, buffer);
				
				// Progress is the share of blocks sent. With 100 blocks, request 49 gives 0.5 and
				// request 99 gives 1.0; the cast to int reaches 1 only then, which ends the
				// update.
				float Percent = (numblocks + 1)/(float)TOTAL_BLOCKS;
				broadcastUpdate(FwUpdateProgress,Percent);
				// On Lollipop and later, completion is reported directly. Older platforms restart
				// the adapter, and DkBleRestartFinish later reports completion.
				if ((int)Percent>=1){
					
					resetUpgradeState();
					if(isVersionLaterThanLollipop)
					broadcastUpdate(FwUpdateDone);
					else{
					restartBluetoothAdapter();
					}
				}

			} else {
				broadcastUpdate(DkBleNotification);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Every successful read is broadcast; location recording goes on only for devices that
			// have location recording turned on.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(DkBleRSSIRead, EXTRA_DATA, rssi);

				String address = addressToGatt.inverse().get(gatt);
				if (isLocationTriggered(address) == false)
					return;
				if (isLocationTriggered(gatt)) {
					// MapRecordTick starts at 1800, so the first qualifying read records a
					// location at once. After that, one recording happens every 1801 reads, about
					// 30 minutes at the 1 s read interval. The counter is static and shared by all
					// devices.
					if (MapRecordTick < 1800) {
						MapRecordTick++;
					} else {
						MapRecordTick = 0;
						mlm.updateLocation(0, address);
					}
				}
			}
		}
	}; // mGattCallback

	/**
	 * Writes the whole address-to-profile map to the private file.
	 */
	private void saveProfiles() {
		writeObjectToFile(this, addressToProfile, FILETOSAVE);
	}

	/**
	 * The cached name changes only when the write request was started. The profile is not saved to
	 * file here, so the new name reaches the file only at the next saveProfiles.
	 */
	public void changeDeviceName(String address, String mDeviceName) {
		BluetoothGatt gatt = addressToGatt.get(address);
		if (gatt == null)
			return;
		if (writeCharacteristic(gatt,
				DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID,
				DKBLEAttributes.DEVICE_NAME_CHANGE_UUID, mDeviceName) == false) {
			Log.e(TAG, "DeviceNameChange error");
		} else {
			Log.d(TAG, "DeviceNameChange success");
			
			KeyGuardProProfile profile = addressToProfile.get(address);
			if (null != profile){
				profile.mDeviceName = mDeviceName;
				addressToProfile.put(address, profile);
			}
		}
	}

	public String getBleDeviceName(BluetoothDevice device) {
		return getBleDeviceName(device.getAddress());
	}

	/**
	 * Cached name, or null for an unknown address.
	 */
	public String getBleDeviceName(String deviceAddress) {
		KeyGuardProProfile profile = addressToProfile.get(deviceAddress);
		return (profile != null) ? profile.mDeviceName : null;
	}
	
	/**
	 * Starts a read of the name; the result arrives in onCharacteristicRead, which stores it in
	 * the profile and broadcasts it.
	 */
	public boolean readDeviceName(String address) {
		if (address == null || address.equals(""))
			return false;
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? readDeviceName(gatt) : false;
	}

	/**
	 * Each address version below looks up the handle and returns false for an untracked device.
	 * The handle versions return whether the request was started; the outcome arrives later in
	 * mGattCallback.
	 */
	public boolean enableKeyButtonNotification(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? enableKeyButtonNotification(gatt) : false;
	}

	public boolean enableKeyButtonNotification(BluetoothGatt gatt) {
		return (gatt != null) ? setCharacteristicNotification(
				gatt,
				DKBLEAttributes.DK_BLE_KEY_BUTTON_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_KEY_PRESSED_NOTIFICATION_UUID, true)
				: false;
	}

	public boolean enableProximityNotification(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);

		return (gatt != null) ? enableProximityNotification(gatt) : false;
	}

	public boolean enableProximityNotification(BluetoothGatt gatt) {
		return (gatt != null) ? setCharacteristicNotification(gatt,
				DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_PROXIMITY_NOTIFY_UUID, true) : false;
	}

	public boolean getProximityRegisteredID(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? getProximityRegisteredID(gatt) : false;
	}

	public boolean getProximityRegisteredID(BluetoothGatt gatt) {
		return (gatt != null) ? readCharacteristic(
				gatt,
				DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_PROXIMITY_REGISTER_ID_UUID) : false;
	}

	public boolean getPeripheralFwVersion(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? getPeripheralFwVersion(gatt) : false;
	}

	public boolean getPeripheralFwVersion(BluetoothGatt gatt) {
		return (gatt != null) ? readCharacteristic(gatt,
				DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID,
				DKBLEAttributes.DEVICE_FW_VERSION_UUID) : false;
	}

	public boolean enableBatteryNotification(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? enableBatteryNotification(gatt) : false;
	}

	public boolean enableBatteryNotification(BluetoothGatt gatt) {
		return (gatt != null) ? setCharacteristicNotification(gatt,
				DKBLEAttributes.BATT_SERVICE_UUID, DKBLEAttributes.BATT_LEVEL_UUID,
				true) : false;
	}

	public boolean getBatteryLevel(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? getBatteryLevel(gatt) : false;
	}

	public boolean getBatteryLevel(BluetoothGatt gatt) {
		return (gatt != null) ? readCharacteristic(gatt,
				DKBLEAttributes.BATT_SERVICE_UUID, DKBLEAttributes.BATT_LEVEL_UUID)
				: false;
	}

	public boolean changeConnectionInterval(String address, int value) {
		BluetoothGatt gatt = addressToGatt.get(address);
		return (gatt != null) ? changeConnectionInterval(gatt, value) : false;
	}

	/**
	 * Sends the interval as an unsigned 16-bit value.
	 */
	public boolean changeConnectionInterval(BluetoothGatt gatt, int value) {
		return (gatt != null) ? writeCharacteristic(
				gatt,
				DKBLEAttributes.SYSTEMP_UTILS_SERVICE_UUID,
				DKBLEAttributes.CONNECTION_INTERVAL_CHANGE_UUID, value,
				BluetoothGattCharacteristic.FORMAT_UINT16) : false;
	}

	/**
	 * Starts at step 1 so that the first doAsyncTasks runs step 2. Any earlier procedure for the
	 * address is replaced.
	 */
	public void startConnectionProcedure(String address) {
		ConnectionProcedure mCP = new ConnectionProcedure(1, address);
		addressToCP.put(address, mCP);
		doAsyncTasks(address);
	}

	/**
	 * The address comes from the inverse map, so a handle that has already been removed gives null
	 * and nothing runs.
	 */
	private void doAsyncTasks(BluetoothGatt gatt) {
		String address = addressToGatt.inverse().get(gatt);
		doAsyncTasks(address);
	}

	public void doAsyncTasks(String address) {
		ConnectionProcedure mCP = addressToCP.get(address);
		if (mCP != null)
			mCP.doAsyncTasks();
	}

	private void retryAsyncTasks(BluetoothGatt gatt) {
		String address = addressToGatt.inverse().get(gatt);
		ConnectionProcedure mCP = addressToCP.get(address);
		if (mCP != null)
			mCP.retry();
	}

	private void stopAsyncTasks(BluetoothGatt gatt) {
		String address = addressToGatt.inverse().get(gatt);
		ConnectionProcedure mCP = addressToCP.get(address);
		if (mCP != null)
			mCP.stop();
	}

	/**
	 * Writes a fixed 6-byte payload to the find-me characteristic. Returns false for a null, empty
	 * or untracked address, or when the write could not be started.
	 */
	public boolean alertfindme(String address) {
		if (address == null || address.equals(""))
			return false;
		final byte writeRequestData[] = new byte[] {
				10, 0, (byte)200, 0, 100, 0 };
		BluetoothGatt gatt = addressToGatt.get(address);

		return (gatt != null) ? writeCharacteristic(gatt,
				DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_PROXIMITY_FIND_ME_UUID, writeRequestData)
				: false;

	}

	public boolean isLocationTriggered(String address) {
		KeyGuardProProfile profile = addressToProfile.get(address);
		return (profile != null) ? profile.mLocationTrigger : false;
	}

	/**
	 * Resolves the handle to its address first; an unregistered handle gives false.
	 */
	public boolean isLocationTriggered(BluetoothGatt gatt) {
		if (gatt == null)
			return false;
		String address = addressToGatt.inverse().get(gatt);
		if (address == null || address.equals(""))
			return false;
		return isLocationTriggered(address);
	}

	/**
	 * Changes only the in-memory profile; the change reaches the file at the next saveProfiles
	 * call.
	 */
	public void setLocationTrigger(String address, boolean Trigger) {
		KeyGuardProProfile profile = addressToProfile.get(address);
		if (profile != null) {
			profile.mLocationTrigger = Trigger;
			addressToProfile.put(address, profile);
		}
	}

	public boolean isSafeZoneTriggered(String address) {
		// since only have one safezone
		return (safeZone != null);
	}

	/**
	 * False when no safe zone is set or no coordinate can be obtained. Otherwise true when the
	 * current fix is at least 200 m from the zone's centre.
	 */
	public boolean isExitSafeZone() {
		if (safeZone == null)
			return false;
		Location mSafeZone = new Location("SafeZone");
		mSafeZone.setLatitude(safeZone.Lat);
		mSafeZone.setLongitude(safeZone.Lon);
		mlm.checkLocationManager();
		if (!mlm.getCoordinate())
			return false;
		Location current = new Location("Here");
		current.setLatitude(mlm.getLatitude());
		current.setLongitude(mlm.getLongitude());
		return current.distanceTo(mSafeZone) >= 200;
	}

	/**
	 * Packs the profile into 10 bytes, with 16-bit fields little-endian: an update period of 1000
	 * ms becomes 0xE8 then 0x03. A profile must be stored for the address.
	 */
	public void writeProximityMode(String address) {
		BluetoothGatt gatt = addressToGatt.get(address);
		if (gatt == null)
			return;
		KeyGuardProProfile profile = addressToProfile.get(address);
		byte[] buffer = new byte[10];
		buffer[0] = (byte) profile.mCurrentMode;
		buffer[1] = (byte) profile.mRssiAlertThreshold;
		buffer[2] = (byte) (profile.mRssiUpdateMs & 0xff);
		buffer[3] = (byte) (profile.mRssiUpdateMs >> 8);
		buffer[4] = (byte) profile.mRssiCountToStartAlert;
		buffer[5] = (byte) profile.mBeepSoundCountOnDisconnect;
		buffer[6] = (byte) (profile.mBeepOffIntervalMsOnDisconnect & 0xff);
		buffer[7] = (byte) (profile.mBeepOffIntervalMsOnDisconnect >> 8);
		buffer[8] = (byte) (profile.mBeepOnIntervalMsOnDisconnect & 0xff);
		buffer[9] = (byte) (profile.mBeepOnIntervalMsOnDisconnect >> 8);
		writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_PROXIMITY_MODE_UUID, buffer);

	}

	/**
	 * Changes the mode in memory only; writeProximityMode is what sends it to the device.
	 */
	public void setProximityMode(String address, int mode) {
		KeyGuardProProfile profile = addressToProfile.get(address);
		if (profile != null) {
			profile.setMode(mode);
			addressToProfile.put(address, profile);
		}
	}

	/**
	 * Reads the RSSI and posts itself again every mInterval ms until stopRepeatingReadRSSI removes
	 * it. The results arrive in onReadRemoteRssi.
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

	MyRunnalbe mReadRSSI;

	/**
	 * Removing the previous runnable first keeps a single polling loop. run() is called directly
	 * so the first read happens immediately.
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
	 * Uses Java serialization into the app's private storage. Failures are only logged, so the
	 * caller cannot tell that a save did not happen.
	 */
	private void writeObjectToFile(Context context, Object object,
			String filePath) {

		try {
			FileOutputStream fileOutputStream = context.openFileOutput(
					filePath, Context.MODE_PRIVATE);
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOutputStream);
			objectOut.writeObject(object);
			fileOutputStream.getFD().sync();
			objectOut.close();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on any failure: a missing file, an IO error or an unknown class.
	 */
	private Object readObjectFromFile(Context context, String filePath) {
		Object temp = null;
		FileInputStream fileInputStream;
		ObjectInputStream objectIn = null;
		try {
			fileInputStream = context.getApplicationContext().openFileInput(
					filePath);
			objectIn = new ObjectInputStream(fileInputStream);
			temp = objectIn.readObject();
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
		return temp;
	}

	/**
	 * Starts at the threshold so that the first location record does not wait a full cycle.
	 */
	private static int MapRecordTick = 1800;

	/**
	 * Picks a new random ID and stores it in the profile before checking the connection.
	 * Math.random() is in [0,1), so scaling by 255, adding 1 and truncating gives 1 to 255. A
	 * profile must exist for the address.
	 */
	public void writeRegisteredID(String address) {
		KeyGuardProProfile profile = addressToProfile.get(address);
		profile.mGivenRegisterID = (int) (Math.random() * 255 + 1);
		BluetoothGatt gatt = addressToGatt.get(address);
		if (gatt == null)
			return;
		writeRegisteredID(gatt, profile.mGivenRegisterID);

	}

	private void writeRegisteredID(BluetoothGatt gatt, int RegisterID) {
		if (gatt == null)
			return;
		writeCharacteristic(gatt,
				DKBLEAttributes.DK_BLE_PROXIMITY_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_PROXIMITY_REGISTER_ID_UUID,(byte) RegisterID);
	}

	/**
	 * Silence applies only in far mode. In any other mode the flag is cleared in the profile and
	 * false is returned.
	 */
	public boolean isSilenceMode(String address) {
		
		if (address == null || address.equals(""))
			return false;
		KeyGuardProProfile profile = addressToProfile.get(address);
		if (profile != null && profile.mCurrentMode != Util.PROXIMITY_MODE_FAR) {
			profile.mSilenceMode = false;
			addressToProfile.put(address, profile);
		}
		return (profile != null) ? profile.mSilenceMode : false;
	}

	/**
	 * Outside far mode silence is always turned off, whatever DisOrEn asks for. A profile must
	 * exist for the address.
	 */
	private void setSilenceMode(String address, boolean DisOrEn) {
		if (address == null || address.equals(""))
			return;
		KeyGuardProProfile profile = addressToProfile.get(address);
		if (profile.mCurrentMode != Util.PROXIMITY_MODE_FAR) {
			profile.mSilenceMode = false;
		} else
			profile.mSilenceMode = DisOrEn;
		addressToProfile.put(address, profile);
	}

	public void enableSilenceMode(String address) {
		setSilenceMode(address, true);
	}

	public void disableSilenceMode(String address) {
		setSilenceMode(address, false);
	}
	/**
	 * Set when a block request arrives and cleared by a successful identify write; UpdateCheck
	 * reads it.
	 */
	private boolean ISUPDATING = false;
	/**
	 * Marks the address so that the update-mode device is later handled without asking.
	 */
	public boolean OADFwUpdateStartRequest(String mAddress) {
		mAddressForUpdatedDevice = mAddress;
		return OADFwUpdateStartRequest(addressToGatt.get(mAddress));
	}
	/**
	 * Combines the major and minor versions with Util.unsignedBytesToInt and compares the result
	 * with SupportedLatestFwVersion. If the firmware is older, a major version below the library's
	 * supported major makes the update required; otherwise it is recommended. Nothing is sent for
	 * firmware that is current.
	 */
	private void checkVersion(String deviceAddress){
		
		KeyGuardProProfile mprofile = addressToProfile.get(deviceAddress);
		int major = mprofile.mMajorVersion;
		int minor = mprofile.mMinorVersion;
		int Version = Util.unsignedBytesToInt((byte)major, (byte)minor);
		if (SupportedLatestFwVersion>Version){
			if (LIBRARY_SUPPORT_FW_VERSION_MAJOR>major)
				broadcastUpdate(DkBleUpdateNeeded, getCurrentActivePeripheral(deviceAddress));
			else
				broadcastUpdate(DkBleUpdateRecommended, getCurrentActivePeripheral(deviceAddress));
		}
	}
	public void startUpdate(String deviceAddress){
		startUpdate(addressToGatt.get(deviceAddress));
	}

	/**
	 * Only one safe zone is kept, so adding a new one replaces the existing one.
	 */
	public void addSafeZone(String name, String address, double lat, double lon) {
		deleteSafeZone();
		safeZone = new SafeZone(name, address, lat, lon);
	}

	/**
	 * Removes the zone only when the name matches.
	 */
	public void deleteSafeZone(String name) {
		if (safeZone != null && safeZone.Name.equals(name))
			safeZone = null;
	}

	public void deleteSafeZone() {
		deleteSafeZone(getSafeZoneName());
	}

	public String getSafeZoneName() {
		return (safeZone != null) ? safeZone.Name : null;
	}

	public String getSafeZoneAddress() {
		return (safeZone != null) ? safeZone.Address : null;
	}

	private Runnable delay_update_signal;
	private Runnable UpdateCheck;
	private static final String STATE_SAVED_REGISTER_DATA = "com.velrobex.KeyGuardProBLEService2.REGISTERDATA";
	private static final String STATE_SAVED_REGISTER_DATA_APP_NAME = "com.velrobex.KeyGuardProBLEService2.REGISTERDATA_APPNAME";
	private static final String STATE_SAVED_REGISTER_DATA_TERMINATE = "com.velrobex.KeyGuardProBLEService2.REGISTERDATA_TERMINATE";
	private static final String STATE_SAVED_REGISTER_DATA_PIC = "com.velrobex.KeyGuardProBLEService2.REGISTERDATA_PIC";

	private static final String STATE_SAVED_UNSAFE_TERMINATE = "com.velrobex.KeyGuardProBLEService2.SAFETERMINATE";

	private Class RegisterClass;
	private int KeyGuardIcon;
	private String APP_NAME;
	private String TERMINATE;
	private String HOMEMODE;
	private String OUTOFRANGE;
	private String FOUNDME;
	private int findmesound;
	private int lowwarnningsound;
	private int warnningsound;
	private String DISCONNECTMSG;
	private String FOREGROUND_CONNECTED;
	private String FOREGROUND_DISCONNECTED;
	private String PIN_OK;
	private String PIN_NOTOK;
	private SafeZone safeZone;
	private String LastActivePeripheral;
	private IntentFilter mIntentFilter;
	
	/**
	 * Warns that the service ended while a device was still connected. Nothing is shown before
	 * registerAlertData has run, or while the app is in front.
	 */
	private void triggerAccidentalTerminatedAlarm() {

		if (RegisterClass == null)
			return;
		if (!onMainScreen()) {
			Context context = this.getApplicationContext();
			final Intent noticeIntent = new Intent(context, RegisterClass);
			final PendingIntent intent = PendingIntent.getActivity(context, 0,
					noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "112")
					.setContentTitle(APP_NAME).setSmallIcon(KeyGuardIcon)
					.setAutoCancel(true).setContentIntent(intent);
			mBuilder.setContentText(TERMINATE).setSound(
					Uri.parse("android.resource://" + getPackageName() + "/"
							+ warnningsound));
			((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE))
					.notify(1, mBuilder.build());
		}
	}

	/**
	 * On Android O and later the channel is created before the notification is posted; earlier
	 * versions use the platform builder without a channel.
	 */
	private void triggerFindmeAlarm() {
		Context context = this.getApplicationContext();

				final Intent noticeIntent = new Intent(context, RegisterClass);
				final PendingIntent intent = PendingIntent.getActivity(context, 0,
						noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel chan = new NotificationChannel("112","My Background Service2",NotificationManager.IMPORTANCE_HIGH);

				chan.setLightColor(Color.BLUE);
				chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "112")
				.setOngoing(true)
				.setContentTitle(APP_NAME)// 设置通知栏title
				.setSmallIcon(KeyGuardIcon)// 设置小图标
				.setAutoCancel(true).setContentIntent(intent)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_REMINDER).setContentText(FOUNDME)
						.setSound(
								Uri.parse("android.resource://" + getPackageName()
										+ "/" + findmesound));
				Notification notification = mBuilder.build();
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(chan);
				manager.notify(1,notification);			
			}

			else {
				Notification.Builder mBuilder = new Notification.Builder(this)
				.setContentTitle(APP_NAME)
				.setSmallIcon(KeyGuardIcon)
				.setAutoCancel(true)
				.setContentIntent(intent);
		mBuilder.setContentText(FOUNDME).setSound(
				Uri.parse("android.resource://" + getPackageName() + "/"
						+ findmesound));
		NotificationManager mNotification = (NotificationManager) this
				.getSystemService(Service.NOTIFICATION_SERVICE);
		
		mNotification.notify(1, mBuilder.build());
	}}
	/**
	 * Both results play the low warning sound and differ only in their text.
	 */
	private void triggerPin(boolean correct) {
		Context context = this.getApplicationContext();
		final Intent noticeIntent = new Intent(context, RegisterClass);
		final PendingIntent intent = PendingIntent.getActivity(context, 0,
				noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "112")
				.setContentTitle(APP_NAME).setSmallIcon(KeyGuardIcon)
				.setAutoCancel(true).setContentIntent(intent);
		if (correct)
			mBuilder.setContentText(PIN_OK).setSound(
					Uri.parse("android.resource://" + getPackageName() + "/"
							+ lowwarnningsound));
		else
			mBuilder.setContentText(PIN_NOTOK).setSound(
					Uri.parse("android.resource://" + getPackageName() + "/"
							+ lowwarnningsound));
		NotificationManager mNotification = (NotificationManager) this
				.getSystemService(Service.NOTIFICATION_SERVICE);

		mNotification.notify(1, mBuilder.build());

	}

	/**
	 * Runs while the disconnected handle is still in addressToGatt, since the caller removes it
	 * afterwards. In the background it posts a notification whose text and sound depend on the
	 * safe zone and silence mode. In front it only sends the popup broadcast when the phone is
	 * inside a safe zone.
	 */
	private void triggerDisconnectAlarm(BluetoothGatt gatt) {

		if (!onMainScreen()) {
			String address = addressToGatt.inverse().get(gatt);
			if (address == null || address.equals(""))
				return;

			Context context = this.getApplicationContext();

			final Intent noticeIntent = new Intent(context, RegisterClass);
			final PendingIntent intent = PendingIntent.getActivity(context, 0,
					noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			String mDeviceName = addressToProfile.get(addressToGatt.inverse()
					.get(gatt)).mDeviceName;
			// DISCONNECTMSG is a format string whose one placeholder receives the device name.
			String disconnectMessage = String.format(DISCONNECTMSG,
					mDeviceName);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "112")
					.setContentTitle(APP_NAME).setSmallIcon(KeyGuardIcon)
					.setAutoCancel(true).setContentIntent(intent);
			if (isSafeZoneTriggered(address) && !isExitSafeZone()) {
				mBuilder.setContentText(HOMEMODE).setSound(
						Uri.parse("android.resource://" + getPackageName()
								+ "/" + lowwarnningsound));
			}
			// if is silent mode
			else if (isSilenceMode(address) == true) {
				mBuilder.setContentText(disconnectMessage).setSound(
						Uri.parse("android.resource://" + getPackageName()
								+ "/" + lowwarnningsound));
			} else {
				mBuilder.setContentText(disconnectMessage).setSound(
						Uri.parse("android.resource://" + getPackageName()
								+ "/" + warnningsound));
			}
			NotificationManager mNotification = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

			mNotification.notify(1, mBuilder.build());
		} else if (isSafeZoneTriggered(addressToGatt.inverse().get(gatt))) {
			if (!isExitSafeZone()) {
				broadcastUpdate(DkBlePopupAlarm);
			}
		}
	}

	/**
	 * In the background it notifies with the device name in the OUTOFRANGE format. In front it
	 * broadcasts only while inside a safe zone.
	 */
	private void triggerNearAlarm(BluetoothGatt gatt) {
		if (!onMainScreen()) {
			Context context = this.getApplicationContext();
			final Intent noticeIntent = new Intent(context, RegisterClass);
			final PendingIntent intent = PendingIntent.getActivity(context, 0,
					noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			String mDeviceName = addressToProfile.get(addressToGatt.inverse()
					.get(gatt)).mDeviceName;
			String nearMessage = String.format(OUTOFRANGE, mDeviceName);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "112")
					.setContentTitle(APP_NAME).setSmallIcon(KeyGuardIcon)
					.setAutoCancel(true).setContentIntent(intent);
			mBuilder.setContentText(nearMessage).setSound(
					Uri.parse("android.resource://" + getPackageName() + "/"
							+ warnningsound));
			((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE))
					.notify(1, mBuilder.build());
		} 
		else if (isSafeZoneTriggered(addressToGatt.inverse().get(gatt))) {
			if (!isExitSafeZone()) {
				broadcastUpdate(DkBleNearAlarm);
			}
		}
	}

	/**
	 * Outside the safe zone, a device in safe-zone mode is switched to far mode, the new mode is
	 * pushed to it if connected, and no alert is shown. Every other case alerts with the home-mode
	 * text or a popup broadcast.
	 */
	private void triggerSafeZoneAlarm() {
		if (isExitSafeZone()) {
			KeyGuardProProfile profile = addressToProfile
					.get(LastActivePeripheral);
			if (profile != null) {
				if (profile.mCurrentMode == Util.PROXIMITY_MODE_SAFE_ZONE) {
					setProximityMode(LastActivePeripheral, Util.PROXIMITY_MODE_FAR);
					if (isConnected(LastActivePeripheral))
						writeProximityMode(LastActivePeripheral);
					return;
				}
			}
		}
		if (!onMainScreen()) {
			Context context = this.getApplicationContext();

			final Intent noticeIntent = new Intent(context, RegisterClass);
			final PendingIntent intent = PendingIntent.getActivity(context, 0,
					noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "112")
					.setContentTitle(APP_NAME).setSmallIcon(KeyGuardIcon)
					.setAutoCancel(true).setContentIntent(intent);
			mBuilder.setContentText(HOMEMODE).setSound(
					Uri.parse("android.resource://" + getPackageName() + "/"
							+ lowwarnningsound));
			((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE))
					.notify(1, mBuilder.build());
		} else
		{
			broadcastUpdate(DkBlePopupAlarm);
		}
	}

	/**
	 * True only when this app's package owns the top task, the screen is on and isBackground
	 * reports foreground. The alarms use it to choose between a notification and an in-app
	 * broadcast.
	 */
	public boolean onMainScreen() {

		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity
				.getPackageName();
		PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
		boolean screenon = powermanager.isScreenOn();
		if ((runningActivity.equals(getApplicationContext().getPackageName()))
				&& screenon && !isBackground(getApplicationContext()))
			return true;
		else
			return false;
	}

	/**
	 * check is in background, helper method
	 */
	public static boolean isBackground(Context context) {
		// Finds this app's process. It counts as background when its importance is neither
		// foreground nor visible, or when the keyguard is blocking input. If the process is not in
		// the list, false is returned.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		KeyguardManager mKeyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE); 
		for (ActivityManager.RunningAppProcessInfo appProcess : am
				.getRunningAppProcesses()) {
			if (TextUtils.equals(appProcess.processName, context.getPackageName())) {
				boolean process = (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
						&& (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
				boolean locked = mKeyguardManager.inKeyguardRestrictedInputMode();
				if (process || locked) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing while a scan is active. The posted task clears the seen-address list after 10
	 * s, so devices that were skipped get another chance during the same scan.
	 */
	public void scanForPeripheral() {
		if (ScanTrigger)
			return;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				FoundDevice.clear();
			}
		}, 10000);
		ScanTrigger = true;
		if (isVersionLaterThanLollipop == false)
		startLeScan(mLeScanCallback);
		else{
			startLeScan(mScanCallback);
		}
	}

	/**
	 * Clearing the flag first makes callbacks still in flight return at their first check.
	 */
	public void stopScanForPeripheral() {
		ScanTrigger = false;
		if (isVersionLaterThanLollipop == false)
			stopLeScan(mLeScanCallback);
		else{
			stopLeScan(mScanCallback);
		}
		FoundDevice.clear();
	}
	/**
	 * Clearing the marked address means no device proceeds with an update without asking.
	 */
	public void stopUpdate(){
		mAddressForUpdatedDevice = "";
	}

	public boolean isScanning() {
		return ScanTrigger;
	}

	/**
	 * Passes through to the location manager.
	 */
	public void setLastPin(String address) {
		mlm.setLastPin(address);

	}

}
