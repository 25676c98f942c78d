/*
 * A bound Android service that wraps the platform Bluetooth Low Energy API for one app. It scans,
 * connects, reads and writes GATT characteristics by service and characteristic UUID, and enables
 * notifications on them, reporting events to the rest of the app as broadcast intents. Clients
 * bind through LocalBinder and must call initialize after binding, because the GATT helpers return
 * false or log while the adapter field is still null. In onCreate a firmware image is loaded from
 * the app's assets, and its header feeds the over-the-air update steps: notification on the image
 * block characteristic, the identify write and the reboot request. Update progress is tracked
 * through a static device address and an instance state flag, and failures can trigger an adapter
 * off and on cycle.
 */
package com.velrobex.DKBLEService;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class DKBLEService extends Service {
	private static final String TAG = DKBLEService.class.getSimpleName();
	/**
	 * Filled lazily by initialize. All three stay null until it succeeds, and the scanner also
	 * stays null below API 21.
	 */
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;

	/**
	 * EXTRA_DATA carries the payload in the broadcast overloads that take no key of their own.
	 * EXTRA_DEVICE carries the BluetoothDevice.
	 */
	public static final String ACTION_DATA_AVAILABLE = "com.velrobex.KeyGuardProBLEService.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.velrobex.KeyGuardProBLEService.EXTRA_DATA";
	public final static String EXTRA_DEVICE = "com.velrobex.KeyGuardProBLEService.EXTRA_DEVICE";

	public final static String DkBleNotification = "com.velrobex.KeyGuardProBLEService.DkBleNotification";
	public final static String DkBleDisconnected = "com.velrobex.KeyGuardProBLEService.DkBleDisconnected";
	public final static String DkBleDeviceName = "com.velrobex.KeyGuardProBLEService.DkBleDeviceName";
	public final static String DkBleConnectedAndReady = "com.velrobex.KeyGuardProBLEService.DkBleConnectedAndReady";
	public final static String DkBleFound = "com.velrobex.KeyGuardProBLEService.DkBleFound";
	public final static String DkBleConnecting = "com.velrobex.KeyGuardProBLEService.DkBleConnecting";
	public final static String DkBleScanFailed = "com.velrobex.KeyGuardProBLEService.DkBleScanFailed";
	public final static String DkBleOADUpdate = "com.velrobex.KeyGuardProBLEService.DkBleOADUpdate";
	public final static String DkBleUpdateNeeded = "com.velrobex.KeyGuardProBLEService.DkBleUpdateNeeded";
	public final static String DkBleUpdateRecommended = "com.velrobex.KeyGuardProBLEService.DkBleUpdateRecommended";
	public final static String DkBleUpdateError = "com.velrobex.KeyGuardProBLEService.DkBleUpdateError";
	/**
	 * These three actions use the DKBLEService prefix, not the KeyGuardProBLEService prefix of the
	 * others, so receivers must match each string exactly.
	 */
	public final static String DkBleFwUpdateWithoutAsk = "com.velrobex.DKBLEService.FwUpdateWithoutAsk";
	public final static String DkBleFwUpdateDone = "com.velrobex.DKBLEService.FwUpdateDone";
	public final static String DkBleFwUpdateProgress = "com.velrobex.DKBLEService.FwUpdateProgress";
	public final static String DkBleFullPathFwFileForPeripheralUpdate = "com.velrobex.DKBLEService.FullPathFwFileForPeripheralUpdate";
	public final static String DkBleRestartFinish = "com.velrobex.KeyGuardProBLEService.DkBleRestartFinish";
	private final IBinder mBinder = new LocalBinder();

	/**
	 * 256 KiB, that is 262144 bytes. setFwFile reads at most this many bytes of the asset into
	 * FwImageData, and the header fields read by ImageHeader sit in its first twelve bytes.
	 */
	private static final int FILE_BUFFER_SIZE = 1024*256;
	byte[] FwImageData = new byte[FILE_BUFFER_SIZE];
	/**
	 * Static, so the value is shared by all instances. setFwFile sets it from the image header,
	 * and it stays 0 if the asset was never read.
	 */
	static int TOTAL_BLOCKS;

	/**
	 * Set in onCreate for API 21 and later. initialize, connect and the update helpers branch on
	 * it, so it must be set before initialize runs.
	 */
	boolean isVersionLaterThanLollipop = false;

	/**
	 * Static, so it outlives a single service instance. isFWUpdate treats null or empty as no
	 * update in progress, and resetUpgradeState sets it to empty.
	 */
	static String mAddressForUpdatedDevice;
	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted to it, such as the
	 * adapter re-enable retry, run on the main looper.
	 */
	private Handler mHandler;
	public static boolean ScanTrigger;

	/**
	 * Each overload builds a fresh Intent for the action, adds at most two extras and sends it as
	 * an ordinary broadcast. The overloads differ only in extra key and type, so receivers must
	 * use the matching getter, for example getFloatExtra for this one.
	 */
	void broadcastUpdate(final String action, float value) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, value);
		sendBroadcast(intent);
	}

	void broadcastUpdate(final String action, final BluetoothDevice device,final BroadcastInfo broadcastInfo) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, broadcastInfo);
		intent.putExtra(EXTRA_DEVICE, device);
		sendBroadcast(intent);
	}

	/**
	 * Here the caller chooses the extra key instead of EXTRA_DATA.
	 */
	void broadcastUpdate(final String action, String name, String value) {
		final Intent intent = new Intent(action);
		intent.putExtra(name, value);
		sendBroadcast(intent);
	}

	void broadcastUpdate(final String action, String name, int value) {
		final Intent intent = new Intent(action);
		intent.putExtra(name, value);
		sendBroadcast(intent);
	}

	void broadcastUpdate(final String action, String name,
			byte[] byteNotification) {
		final Intent intent = new Intent(action);
		intent.putExtra(name, byteNotification);
		sendBroadcast(intent);
	}

	/**
	 * Action only, with no extras. Used for the restart-finished and update-error signals.
	 */
	void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	void broadcastUpdate(final String action, String value) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, value);
		sendBroadcast(intent);
	}

	void broadcastUpdate(final String action, final BluetoothDevice device) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DEVICE, device);
		sendBroadcast(intent);
	}

	/**
	 * Idempotent: each field is fetched only while it is still null, so a call after an earlier
	 * success returns true at once. Returns false if the system service or the adapter is missing,
	 * which leaves the later fields null. For example, with the manager already set but no
	 * adapter, only getAdapter is retried.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}

			// On API 21 and later. The scanner is null while Bluetooth is off; the ScanCallback
			// overloads of startLeScan and stopLeScan fetch it again until it is had.
			if (isVersionLaterThanLollipop) {
				mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			}
		}
		return true;
	}

	/**
	 * Loads the firmware image first, so the static header values exist by the time a client
	 * binds. Then records whether the device runs API 21 or later.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mHandler = new Handler();
		setFwFile();

		if (android.os.Build.VERSION.SDK_INT >= 21) {
			isVersionLaterThanLollipop = true;
		} else {
			isVersionLaterThanLollipop = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}



    /*
     * BLE.
     */
	boolean connect(final BluetoothDevice device,
			final BluetoothGattCallback gattCallback) {

		// The connect is posted to the main looper, so this returns true before connectGatt runs
		// and even if the connect later fails. The BluetoothGatt is not returned here; it reaches
		// the caller only through gattCallback. autoConnect false requests a direct connection
		// attempt.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				final BluetoothGatt gatt = device.connectGatt(getApplicationContext(), false, gattCallback);
				if (isVersionLaterThanLollipop) {
					// On API 21 and later, the cached services of the device are cleared right
					// after connecting, so a later service discovery reads them from the
					// peripheral.
					refreshDeviceCache(gatt);
				}
			}
		});

		return true;
	}

	/**
	 * Needs initialize to have run. The disconnect itself is posted to the main looper, so its
	 * result arrives later through onConnectionStateChange on the callback given to connect. It
	 * does not release the gatt; close does that.
	 */
	void disconnect(final BluetoothGatt gatt) {
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		if (gatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				gatt.disconnect();
			}
		});

	}

	/**
	 * Runs at once, unlike disconnect. Null is ignored, and any exception is printed and
	 * swallowed. The gatt must not be used after this call.
	 */
	void close(final BluetoothGatt gatt) {
		if (gatt == null) {
			return;
		}

		try {
			gatt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request a read on the characteristic identified by the given service and
	 * characteristic UUIDs. The read result is reported asynchronously through
	 * the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 */
	public boolean readCharacteristic(BluetoothGatt gatt, UUID mServiceUuid, UUID mCharacteristicUuid) {
		// Returns false without reading when the adapter is not initialized, the gatt is null, or
		// the service or characteristic is absent. getService finds nothing until service
		// discovery has finished.
		if (mBluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattService mService;
		mService = gatt.getService(mServiceUuid);
		if(mService == null){
			Log.d(TAG," readCharacteristic service not found!");
			return false;
		}
		mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
		if(mCharacteristic ==null){
			Log.d(TAG, "readCharacteristic characteristic not found!");
			return false;
		}

		// True only means the read was queued. The value arrives in onCharacteristicRead.
		return gatt.readCharacteristic(mCharacteristic);
	}


    /**
     * Same lookup steps as readCharacteristic. Sends the raw bytes as a write without response, so
     * the result only tells whether the stack accepted the write.
     */
    boolean writeCharacteristicNoResponse(BluetoothGatt gatt, UUID mServiceUuid, UUID mCharacteristicUuid,byte[] data)
   {
       	BluetoothGattCharacteristic mCharacteristic;
    	BluetoothGattService mService;

    	if (mBluetoothAdapter == null)
    	{
            Log.e(TAG, "BluetoothAdapter not initialized");
            return false;
    	}
        if (gatt == null)
        {
                Log.w(TAG, "BluetoothGatt not initialized");
                return false;
        }

        mService = gatt.getService(mServiceUuid);
        if (mService== null)
        {
            Log.e(TAG, "no such service uuid to write");
            return false;
        }

        mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
        if (mCharacteristic == null)
        {
            Log.e(TAG, "no such service characteristic to write");
            return false;
        }
        mCharacteristic.setValue(data);
		mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(mCharacteristic);
    }

	/**
	 * Packs value at offset 0 in the given BluetoothGattCharacteristic format. For example,
	 * FORMAT_UINT16 stores two little-endian bytes, so 0x0102 is sent as 02 01.
	 */
	boolean writeCharacteristic(BluetoothGatt gatt, UUID mServiceUuid, UUID mCharacteristicUuid,
								int value, int mFiledFormat) {
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattService mService;

		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		if (gatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return false;
		}

		mService = gatt.getService(mServiceUuid);
		if (mService == null) {
			Log.e(TAG, "no such service uuid to write " + mServiceUuid);
			return false;
		}

		mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
		if (mCharacteristic == null) {
			Log.e(TAG, "no such service characteristic to write");
			return false;
		}
		mCharacteristic.setValue(value, mFiledFormat, 0);
		mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return gatt.writeCharacteristic(mCharacteristic);
	}

	/**
	 * Sends value as one unsigned byte through FORMAT_UINT8. OADFwUpdateStartRequest reaches this
	 * overload because its byte argument widens to int.
	 */
	boolean writeCharacteristic(BluetoothGatt gatt, UUID mServiceUuid, UUID mCharacteristicUuid, int value) {
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattService mService;

		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		if (gatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return false;
		}
		mService = gatt.getService(mServiceUuid);
		if (mService == null) {
			Log.e(TAG, "no such service uuid to write " + mServiceUuid);
			return false;
		}
		mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
		if (mCharacteristic == null) {
			Log.e(TAG, "no such service characteristic to write");
			return false;
		}
		// FORMAT_UINT8 keeps only the low eight bits, so 0x1FF would be sent as 0xFF.
		mCharacteristic.setValue(value,
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return gatt.writeCharacteristic(mCharacteristic);
	}

	/**
	 * Unlike the other write overloads, this one sets no write type, so the characteristic keeps
	 * whatever type it already has. sendIdentifyData uses this overload.
	 */
	boolean writeCharacteristic(BluetoothGatt gatt, UUID mServiceUuid, UUID mCharacteristicUuid,
								byte[] data) {
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattService mService;

		if (mBluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		mService = gatt.getService(mServiceUuid);
		if (mService == null) {
			Log.e(TAG, "no such service uuid to write " + mServiceUuid);
			return false;
		}

		mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
		if (mCharacteristic == null) {
			Log.e(TAG, "no such service characteristic to write");
			return false;
		}
		mCharacteristic.setValue(data);
		return gatt.writeCharacteristic(mCharacteristic);
	}

	boolean writeCharacteristic(BluetoothGatt gatt, UUID mServiceUuid,
								UUID mCharacteristicUuid, String value) {
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattService mService;

		if (mBluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		mService = gatt.getService(mServiceUuid);
		if (mService == null) {
			Log.e(TAG, "no such service uuid to write " + mServiceUuid);
			return false;
		}

		mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
		if (mCharacteristic == null) {
			Log.e(TAG, "no such service characteristic to write");
			return false;
		}
		// setValue(String) stores the UTF-8 bytes of the string, so a non-ASCII character takes
		// more than one byte.
		mCharacteristic.setValue(value);
		mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return gatt.writeCharacteristic(mCharacteristic);
	}

	/**
	 * Sets local notification on a characteristic and writes the enable or disable value
	 * to its client characteristic configuration descriptor.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            Local notification state passed to the gatt.
	 */
	boolean setCharacteristicNotification(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				boolean enabled) {

		if (mBluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		// Unlike the UUID overload, this one does not check the local enable result. The
		// descriptor write is what tells the peripheral itself to start or stop sending
		// notifications.
		gatt.setCharacteristicNotification(characteristic, enabled);
		final BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(DKBLEAttributes.CLIENT_CHARACTERISTIC_CONFIG);
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// Only one GATT operation can be outstanding at a time. This returns false if the stack
		// refuses the write; otherwise the outcome arrives in onDescriptorWrite.
		return gatt.writeDescriptor(descriptor);
	}

	boolean setCharacteristicNotification(BluetoothGatt gatt, UUID mServiceUuid,
			UUID mCharacteristicUuid, boolean enabled) {
		BluetoothGattCharacteristic mCharacteristic;
		BluetoothGattService mService;

		if (mBluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		mService = gatt.getService(mServiceUuid);
		if (mService == null) {
			Log.e(TAG, "no such service uuid to enable");
			return false;
		}

		mCharacteristic = mService.getCharacteristic(mCharacteristicUuid);
		if (mCharacteristic == null) {
			Log.e(TAG, "no such service characteristic to enable");
			return false;
		}

		// Stops before the descriptor write if the local registration fails.
		if (!gatt.setCharacteristicNotification(mCharacteristic, enabled)) {
			Log.e(TAG, "setCharacteristicNotification error");
			return false;
		}

		final BluetoothGattDescriptor descriptor = mCharacteristic
				.getDescriptor(DKBLEAttributes.CLIENT_CHARACTERISTIC_CONFIG);
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// startUpdate uses this result to decide whether to restart the adapter.
		return gatt.writeDescriptor(descriptor);
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
		// Returns null rather than an empty list when the gatt is null.
		if (gatt == null) {
			return null;
		}
		return gatt.getServices();
	}

	int getConnectionState(BluetoothDevice device, int connectionProfile) {
		// -1 signals that initialize has not run. Otherwise the result is one of the
		// BluetoothProfile connection states for the given profile, such as GATT.
		if (mBluetoothManager == null) {
			return -1;
		}
		
		return mBluetoothManager.getConnectionState(device,
				connectionProfile);
	}

    public  boolean readDeviceName(BluetoothGatt gatt)
    {
    	// Reads the standard Device Name characteristic of the Generic Access service. The name
    	// arrives in onCharacteristicRead like any other read.
    	return readCharacteristic(gatt, DKBLEAttributes.GENERIC_ACCESS_SERVICE_UUID, DKBLEAttributes.DEVICE_NAME_UUID);
    }

	/**
	 * For debugging only: logs each field of the scanned record after a 0x label through
	 * Util.byteToHex, and logs the Data field by string concatenation. It changes no state.
	 */
	public static void print_scanedData(final scanedData scanedData_temp) {

		Log.d(TAG, "PRINT SCANED DATA");

		Log.d(TAG,
				"Broadcast Info is : "	+ "\n" + "scanedData.ImageType : 0x"
							+ Util.byteToHex(scanedData_temp.ImageType)
							+ "\n"
							+ "scanedData.CompanyID : 0x"
							+ Util.byteToHex(scanedData_temp.CompanyIDLow)
							+ "\n"
							+ "scanedData.CompanyID : 0x"
							+ Util.byteToHex(scanedData_temp.CompanyIDHi)
							+ "\n"
							+ "scanedData.ProductID : 0x"
							+ Util.byteToHex(scanedData_temp.ProductID)
							+ "\n"
							+ "scanedData.ImageType : 0x"
							+ Util.byteToHex(scanedData_temp.ImageType)
							+ "\n"
							+ "scanedData.EncryptionBit : 0x"
							+ Util.byteToHex(scanedData_temp.EncryptionBit)
							+ "\n"
							+ "scanedData.PagingInfoBit : 0x"
							+ Util.byteToHex(scanedData_temp.PagingInfoBit)
							+ "\n"
							+ "scanedData.BatteryInfoBit : 0x"
							+ Util.byteToHex(scanedData_temp.BatteryInfoBit)
							+ "\n"
							+ "scanedData.SolutionId_4 : 0x"
							+ Util.byteToHex(scanedData_temp.SolutionId_4) + "\n"
							+ "scanedData.SolutionId_5 : 0x"
							+ Util.byteToHex(scanedData_temp.SolutionId_5) + "\n"
							+ "scanedData.SolutionId_6 : 0x"
							+ Util.byteToHex(scanedData_temp.SolutionId_6) + "\n"
							+ "scanedData.PairedBit : 0x"
							+ Util.byteToHex(scanedData_temp.PairedBit)
							+ "\n"
							+ "scanedData.Reserved_8 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_8)
							+ "\n"
							+ "scanedData.Reserved_9 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_9)
							+ "\n"
							+ "scanedData.Reserved_10 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_10)
							+ "\n"
							+ "scanedData.Reserved_11 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_11)
							+ "\n"
							+ "scanedData.Reserved_12 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_12)
							+ "\n"
							+ "scanedData.Reserved_13 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_13)
							+ "\n"
							+ "scanedData.Reserved_14 : 0x"
							+ Util.byteToHex(scanedData_temp.Reserved_14)
							+ "\n"
							+ "scanedData.ExtDKFlagBit : 0x"
							+ Util.byteToHex(scanedData_temp.ExtDKFlagBit)
							+ "\n"
							+ "scanedData.ExtDKFlag: 0x"
							+ Util.byteToHex(scanedData_temp.ExtDKFlag)
							+ "\n"
							+ "scanedData.BatteryInfo : 0x"
							+ Util.byteToHex(scanedData_temp.BatteryInfo)
							+ "\n"
							+ "scanedData.PagingInfoLow : 0x"
							+ Util.byteToHex(scanedData_temp.PagingInfoLow)
							+ "\n"
							+ "scanedData.PagingInfoHi : 0x"
							+ Util.byteToHex(scanedData_temp.PagingInfoHi)
							+ "\n"
							+ "scanedData.Data : "
							+ scanedData_temp.Data
							+ "\n"
					);
		}

    /**
     * Needs initialize first, since it uses mBluetoothAdapter directly. disable and enable only
     * start the state change, so the re-enable is delayed by one second and checked again later.
     */
    public  void restartBluetoothAdapter() {



		if (mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
			Log.d(TAG, "disable adapter");
		} else {
			Log.d(TAG, "BluetoothAdapter is already disabled");
		}

		// Re-enable the adapter, retrying every 10 s before reporting an error.
		enableBTAdapter = new Runnable() {
			// A counter that belongs to each runnable and starts at 0, so every restart call gets
			// a fresh count.
			public int tryEnable;

			@Override
			public void run() {
				// Drops any queued copy of this runnable, so only the repost below can be pending.
				mHandler.removeCallbacks(enableBTAdapter);
				mBluetoothAdapter.enable();
				// Trace: the first run comes 1 s after the restart. Each failed check with
				// tryEnable from 0 to 5 increments it and reposts after 10 s, so after six retries
				// the seventh failed check resets the count and broadcasts DkBleUpdateError.
				// isEnabled can still read false just after enable, because the adapter turns on
				// asynchronously.
				if (!mBluetoothAdapter.isEnabled()) {
					if (tryEnable <=5) {
						tryEnable++;
						mHandler.removeCallbacks(enableBTAdapter);
						mHandler.postDelayed(enableBTAdapter, 10000);
					} else {
						tryEnable = 0;
						broadcastUpdate(DkBleUpdateError);
					}
				} else {
					broadcastUpdate(DkBleRestartFinish);
				}
			}
		};
		// Clears any queued copy of the current runnable before posting, so the first attempt runs
		// once, one second later.
		mHandler.removeCallbacks(enableBTAdapter);
		mHandler.postDelayed(enableBTAdapter, 1000);
    }

	/**
	 * Kept in a field so removeCallbacks can name the same runnable. Each restart call replaces
	 * it.
	 */
	private Runnable enableBTAdapter;


	/**
	 * Lets a client bound in the same process through onBind get this instance and call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public DKBLEService getService() {
			return DKBLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Writes a single 0x00 byte, without response, to the OAD image update reboot characteristic.
	 * On failure below API 21 the adapter is also cycled, and the caller still gets false at once.
	 */
	boolean OADFwUpdateStartRequest(BluetoothGatt gatt) {
		if (!writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID, (byte)0x00)) {
			Log.e(TAG, "OADFwUpdateStartRequest error");
			if (!isVersionLaterThanLollipop) {
				restartBluetoothAdapter();
			}
			return false;
		}

		return true;
	}

	/**
	 * Does nothing on API 21 and later. Below that it only cycles the adapter, and completion is
	 * reported through DkBleRestartFinish or DkBleUpdateError.
	 */
	public void ConnectPeripheralAndStartFwUpdate() {
		if (!isVersionLaterThanLollipop) {
			restartBluetoothAdapter();
		}
	}

    /**
     * Set by setFwFile, and only after the asset was read. SupportedLatestFwVersion combines major
     * 1 and minor 3 through Util.unsignedBytesToInt.
     */
    static int LIBRARY_SUPPORT_FW_VERSION_MAJOR;
    static int LIBRARY_SUPPORT_FW_VERSION_MINOR;
    static int SupportedLatestFwVersion;

	public void setFwFile() {
		try {
			// Runs from onCreate. If open or read throws, the version statics and TOTAL_BLOCKS
			// keep their previous values, which are 0 on the first load.
			InputStream fi2 = getAssets().open("keyguard2gen.bin");
			fi2.read(FwImageData, 0, FwImageData.length);
			fi2.close();

			LIBRARY_SUPPORT_FW_VERSION_MAJOR = 1;
			LIBRARY_SUPPORT_FW_VERSION_MINOR = 3;
			SupportedLatestFwVersion = Util
					.unsignedBytesToInt(
							(byte) LIBRARY_SUPPORT_FW_VERSION_MAJOR,
							(byte) LIBRARY_SUPPORT_FW_VERSION_MINOR);

			// Bytes 6 and 7 hold the image length, low byte first. Masking with 0xFF and 0xFF00
			// undoes sign extension, so bytes 0x00 and 0x80 give 0x8000 = 32768, not a negative
			// value.
			int lenLower = FwImageData[6] & 0x00FF;
			int lenHigher = (FwImageData[7] << 8) & 0xFF00;

			int fileLength = lenHigher | lenLower;
			// Integer division: a length of 4096 gives 1024 blocks, and 4099 also gives 1024.
			TOTAL_BLOCKS = fileLength / 4;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True while an update target address is set. The address is static, so every instance gives
	 * the same answer.
	 */
	public boolean isFWUpdate() {
		boolean isUpdateState = false;
		if (mAddressForUpdatedDevice!= null && !mAddressForUpdatedDevice.equals("")) {
			isUpdateState = true;
		}

		return isUpdateState;
	}



	/**
	 * mUpdateState is 0 after construction or resetUpgradeState, and 1 after setUpgradeState1. No
	 * other value is set here.
	 */
	boolean isUpgradeState1() {
		boolean isUpdateState = false;
		if (mUpdateState == 1) {
			isUpdateState = true;
		}
		return isUpdateState;
	}

	void setUpgradeState1() {
		mUpdateState = 1;
	}

	/**
	 * Clears both the state flag and the address, so isFWUpdate and isUpgradeState1 both return
	 * false afterwards.
	 */
	void resetUpgradeState() {
		mUpdateState = 0;
		mAddressForUpdatedDevice = "";
	}

	private int mUpdateState;

	/**
	 * Only enables notifications on the image block characteristic; on success nothing more
	 * happens here. A refused request cycles the adapter and broadcasts DkBleUpdateError at once,
	 * and restartBluetoothAdapter may later broadcast a second error or DkBleRestartFinish.
	 */
	void startUpdate(BluetoothGatt gatt) {

		boolean resultRoot =  setCharacteristicNotification(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID, true);

		if (!resultRoot) {
			Log.e(TAG, "setCharacteristicNotification ERROR");
			restartBluetoothAdapter();
			broadcastUpdate(DkBleUpdateError);
			return;
		}
	}

	/**
	 * The field initializers copy header bytes out of FwImageData when each instance is built, so
	 * it reflects the image as loaded at that moment: Version from bytes 4-5, Len from 6-7 and Uid
	 * from 8-11.
	 */
	private class ImageHeader {
		byte Version[] = { FwImageData[4], FwImageData[5] };
		byte Len[] = { FwImageData[6], FwImageData[7] };
		byte Uid[] = { FwImageData[8], FwImageData[9],
				FwImageData[10], FwImageData[11] };

	}

	/**
	 * Builds the 8-byte identify payload in header order, with bytes 0-1 Version, 2-3 Len and 4-7
	 * Uid, copied as stored without byte swapping. It then writes the payload with the byte[]
	 * overload. A refused write broadcasts DkBleUpdateError; success broadcasts nothing.
	 */
	void sendIdentifyData(BluetoothGatt gatt) {
		ImageHeader file_header = new ImageHeader();
		byte[] data = new byte[8];
		System.arraycopy(file_header.Version, 0, data, 0,
				file_header.Version.length);
		System.arraycopy(file_header.Len, 0, data, file_header.Version.length,
				file_header.Len.length);
		System.arraycopy(file_header.Uid, 0, data, file_header.Version.length
				+ file_header.Len.length, file_header.Uid.length);

		if (!writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
				DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID, data)) {
			Log.e(TAG, "writeCharacteristic ERROR");
			broadcastUpdate(DkBleUpdateError);
			return;
		}
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Only defers to the base class. It releases no gatt and stops no scan.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Start leScan
	 */
	void startLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
		// Uses the adapter-level scan API, which exists before API 21. Needs initialize to have
		// set the adapter.
		mBluetoothAdapter.startLeScan(leScanCallback);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void startLeScan(ScanCallback scanCallback) {
		if (mBluetoothLeScanner == null)
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		mBluetoothLeScanner.startScan(scanCallback);
	}

	/**
	 * Stop leScan
	 */
	void stopLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
		mBluetoothAdapter.stopLeScan(leScanCallback);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void stopLeScan(ScanCallback scanCallback) {
		if (mBluetoothLeScanner == null)
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		// A second check, because the scanner is still null while Bluetooth is off; in that case
		// stopping does nothing.
		if (mBluetoothLeScanner != null)
			mBluetoothLeScanner.stopScan(scanCallback);
	}

	// Calls the hidden BluetoothGatt.refresh() through reflection.
	boolean refreshDeviceCache(BluetoothGatt gatt){
		try {
			// A missing refresh method makes getMethod throw NoSuchMethodException, which the
			// catch turns into false, as it does any invoke failure. Otherwise the result is
			// whatever refresh returns.
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null) {
				return (Boolean) refresh.invoke(gatt);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return false;
	}
}
