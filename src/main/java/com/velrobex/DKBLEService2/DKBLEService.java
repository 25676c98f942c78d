/*
 * Runs as a bound Android service that wraps Bluetooth LE work: scanning, GATT connect and
 * disconnect, characteristic reads and writes, notification setup, and the steps of an
 * over-the-air firmware update. Clients bind, take the instance from LocalBinder, call
 * initialize() to obtain the manager, adapter and (on API 21+) scanner, then pass their own
 * BluetoothGatt and callback into the helpers. Most helpers only queue a request, and results
 * arrive through the caller's callback rather than through return values. On creation the service
 * loads a firmware image from the app's assets into FwImageData, which ImageHeader and the block
 * count read later. Progress and outcomes go out as broadcast intents using the action and extra
 * strings declared at the top.
 */
package com.velrobex.DKBLEService2;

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

    private final static String TAG               = DKBLEService.class.getSimpleName();
    public static boolean       ScanTrigger       = false;

    /**
     * Action strings for broadcasts sent by this service; receivers must filter for these exact
     * values.
     */
    public static final String DkBleOADUpdate = "com.velrobex.KeyGuardProBLEService2.DkBleOADUpdate";
    public static final String DkBleRestartFinish = "com.velrobex.KeyGuardProBLEService2.DkBleRestartFinish";
    public static final String DkBleUpdateError = "com.velrobex.KeyGuardProBLEService2.DkBleUpdateError";

    public final static String DkBleFound          = "com.velrobex.KeyGuardProBLEService2.DkBleFound";
    public final static String DkBleScanFailed     = "com.velrobex.KeyGuardProBLEService2.DkBleScanFailed";
    public final static String DkBleConnecting     = "com.velrobex.KeyGuardProBLEService2.DkBleConnecting";
    public static final String DkBleNotification   = "com.velrobex.KeyGuardProBLEService2.DkBleNotification";
    public static final String DkBleDisconnected = "com.velrobex.KeyGuardProBLEService2.DkBleDisconnected";
    public static final String DkBleUpdateNeeded = "com.velrobex.KeyGuardProBLEService2.DkBleUpdateNeeded";
    public static final String DkBleUpdateRecommended = "com.velrobex.KeyGuardProBLEService2.DkBleUpdateRecommended";
    public static final String DkBleConnectedAndReady = "com.velrobex.KeyGuardProBLEService2.DkBleConnectedAndReady";
    public static final String DkBleDeviceName = "com.velrobex.KeyGuardProBLEService2.DkBleDeviceName";
    public static final String ACTION_DATA_AVAILABLE = "com.velrobex.KeyGuardProBLEService2.ACTION_DATA_AVAILABLE";

    /**
     * Intent extra keys. EXTRA_DATA carries a float, a BroadcastInfo or a String, depending on
     * which broadcastUpdate overload sent it.
     */
    public static final String EXTRA_DATA          = "com.velrobex.KeyGuardProBLEService2.EXTRA_DATA";
    public static final String EXTRA_DEVICE        = "com.velrobex.KeyGuardProBLEService2.EXTRA_DEVICE";

    public static final String DkBleUpdateWithoutAsk = "com.velrobex.DKBLEService2.FwUpdateWithoutAsk";
    public static final String FwUpdateDone          = "com.velrobex.DKBLEService2.FwUpdateDone";
    public static final String FwUpdateProgress      = "com.velrobex.DKBLEService2.FwUpdateProgress";
    public static final String FullPathFwFileForPeripheralUpdate = "com.velrobex.DKBLEService.FullPathFwFileForPeripheralUpdate";

    /**
     * The same binder is returned from every onBind call, so all bound clients share this one
     * service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager    mBluetoothManager;
    private BluetoothAdapter    mBluetoothAdapter;
    private BluetoothLeScanner  mBluetoothLeScanner;

    /**
     * Created in onCreate on the service's main thread; it runs the delayed Bluetooth re-enable
     * attempts, and enableBTAdapter holds the current attempt runnable so it can remove its own
     * pending posts.
     */
    private Handler             mHandler;
    private Runnable            enableBTAdapter;

    /**
     * Static, so the recorded address outlives a service instance; isFWUpdate treats null and the
     * empty string alike as no update in progress.
     */
    static String mAddressForUpdatedDevice;
    /**
     * 0 by default and after resetUpgradeState, 1 after setUpgradeState1; no other value is
     * assigned in this class.
     */
    private int  mUpdateState;

    /**
     * Set only when setFwFile reads the asset without an IOException; otherwise they keep their
     * previous values, 0 by default.
     */
    static int LIBRARY_SUPPORT_FW_VERSION_MAJOR;
    static int LIBRARY_SUPPORT_FW_VERSION_MINOR;

    static int SupportedLatestFwVersion;

    /**
     * Derived in setFwFile from image bytes 6 and 7, divided by 4.
     */
    static int TOTAL_BLOCKS;

    /**
     * Holds the firmware image; setFwFile reads at most 256 KiB into it, and any bytes the read
     * does not fill stay zero. The initializer may use FILE_BUFFER_SIZE declared below because it
     * is a compile-time constant.
     */
    byte[] FwImageData = new byte[FILE_BUFFER_SIZE];

    private static final int FILE_BUFFER_SIZE = 1024*256;

    /**
     * True on API 21 and above, set in onCreate. It selects the scanner API, the cache refresh
     * after connect, and whether a failed update start falls back to restarting the adapter.
     */
    boolean isVersionLaterThanLollipop = false;

    /**
     * Logs each field of a parsed advertisement record as hex for debugging; it has no effect
     * beyond logcat.
     */
    public static void print_scanedData(scanedData scanedData)
    {
        Log.d(TAG,"PRINT SCANED DATA");
        Log.d(TAG, "Broadcast Info is : \n" +
                "scanedData.ImageType : 0x" + Util.byteToHex(scanedData.ImageType) + "\n" +
                "scanedData.CompanyID : 0x" + Util.byteToHex(scanedData.CompanyIDLow) + "\n" +
                "scanedData.CompanyID : 0x" + Util.byteToHex(scanedData.CompanyIDHi) + "\n" +
                "scanedData.ProductID : 0x" + Util.byteToHex(scanedData.ProductID) + "\n" +
                "scanedData.ImageType : 0x" + Util.byteToHex(scanedData.ImageType) + "\n" +
                "scanedData.EncryptionBit : 0x" + Util.byteToHex(scanedData.EncryptionBit) + "\n" +
                "scanedData.PagingInfoBit : 0x" + Util.byteToHex(scanedData.PagingInfoBit) + "\n" +
                "scanedData.BatteryInfoBit : 0x" + Util.byteToHex(scanedData.BatteryInfoBit) + "\n" +
                "scanedData.SolutionId_4 : 0x" + Util.byteToHex(scanedData.SolutionId_4) + "\n" +
                "scanedData.SolutionId_5 : 0x" + Util.byteToHex(scanedData.SolutionId_5) + "\n" +
                "scanedData.SolutionId_6 : 0x" + Util.byteToHex(scanedData.SolutionId_6) + "\n" +
                "scanedData.PairedBit : 0x" + Util.byteToHex(scanedData.PairedBit) + "\n" +
                "scanedData.Reserved_8 : 0x" + Util.byteToHex(scanedData.Reserved_8) + "\n" +
                "scanedData.Reserved_9 : 0x" + Util.byteToHex(scanedData.Reserved_9) + "\n" +
                "scanedData.Reserved_10 : 0x" + Util.byteToHex(scanedData.Reserved_10) + "\n" +
                "scanedData.Reserved_11 : 0x" + Util.byteToHex(scanedData.Reserved_11) + "\n" +
                "scanedData.Reserved_12 : 0x" + Util.byteToHex(scanedData.Reserved_12) + "\n" +
                "scanedData.Reserved_13 : 0x" + Util.byteToHex(scanedData.Reserved_13) + "\n" +
                "scanedData.Reserved_14 : 0x" + Util.byteToHex(scanedData.Reserved_14) + "\n" +
                "scanedData.ExtDKFlagBit : 0x" + Util.byteToHex(scanedData.ExtDKFlagBit) + "\n" +
                "scanedData.ExtDKFlag: 0x" + Util.byteToHex(scanedData.ExtDKFlag) + "\n" +
                "scanedData.BatteryInfo : 0x" + Util.byteToHex(scanedData.BatteryInfo) + "\n" +
                "scanedData.PagingInfoLow : 0x" + Util.byteToHex(scanedData.PagingInfoLow) + "\n" +
                "scanedData.PagingInfoHi : 0x" + Util.byteToHex(scanedData.PagingInfoHi) + "\n" +
                "scanedData.Data : " + scanedData.Data + "\n");
    }

    /**
     * Each broadcastUpdate overload builds an Intent with the given action, attaches its values
     * and sends a normal broadcast; only the extras differ. This one puts the firmware update
     * progress under EXTRA_DATA as a float.
     */
    void broadcastUpdate(final String action, float progress){
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, progress);
        sendBroadcast(intent);
    }

    void broadcastUpdate(final String action, BluetoothDevice device, BroadcastInfo info) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, info);
        intent.putExtra(EXTRA_DEVICE, device);
        sendBroadcast(intent);
    }

    /**
     * Here the caller chooses the extra key, unlike the overloads that use EXTRA_DATA or
     * EXTRA_DEVICE.
     */
    void broadcastUpdate(final String action, String intentString, String para) {
        final Intent intent = new Intent(action);
        intent.putExtra(intentString, para);
        sendBroadcast(intent);
    }

    void broadcastUpdate(final String action, String intentString, int para) {
        final Intent intent = new Intent(action);
        intent.putExtra(intentString, para);
        sendBroadcast(intent);
    }

    void broadcastUpdate(final String action, String intentString, byte[] para) {
        final Intent intent = new Intent(action);
        intent.putExtra(intentString, para);
        sendBroadcast(intent);
    }

    void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    void broadcastUpdate(final String action, String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    void broadcastUpdate(final String action, BluetoothDevice device) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE, device);
        sendBroadcast(intent);
    }

    /**
     * Lets clients in the same process get the service object directly after binding, with no IPC
     * in between.
     */
    public class LocalBinder extends Binder {
        public DKBLEService getService() {
            return DKBLEService.this;
        }
    }

    @TargetApi(21)
    public boolean initialize() {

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
            // The scanner is null while Bluetooth is off; the scans fetch it again until it is had.
            if (isVersionLaterThanLollipop)
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the thread running onCreate, which for a service is the main thread, so the
        // adapter retry runnables run there.
        mHandler = new Handler();
        // Loads the firmware first so that FwImageData, TOTAL_BLOCKS and the version numbers are
        // ready before any client binds.
        setFwFile();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            isVersionLaterThanLollipop = false;
        } else
            isVersionLaterThanLollipop = true;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true as soon as the connect is queued on the main looper; the real outcome arrives
     * in gattCallback's connection state change. The BluetoothGatt made here is not returned, so
     * callers take it from the callback arguments. autoConnect is false, so the platform makes one
     * direct attempt.
     */
    boolean connect(final BluetoothDevice device, final BluetoothGattCallback gattCallback) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = device.connectGatt(getApplicationContext(), false, gattCallback);
                if (isVersionLaterThanLollipop){
                    // Clears the platform's cached service table for the device straight after
                    // connecting, so that later discovery does not reuse a stale layout.
                    refreshDeviceCache(gatt);
                }
            }
        });

        return true;
    }

    /**
     * Posted to the main looper like connect, and completion comes through the callback's
     * connection state change. The gatt is not closed here, so close must follow to release the
     * client.
     */
    void disconnect(final BluetoothGatt gatt){
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if(gatt == null) {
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
     * Releases the GATT client, after which the object must not be used again. Exceptions are
     * printed and swallowed so teardown does not throw to the caller.
     */
    void close(final BluetoothGatt gatt){
        if(gatt == null)
            return;
        try{
            gatt.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the service, then the characteristic, and queues the read. True only means the
     * request was accepted; the value arrives in onCharacteristicRead of the connect callback.
     * Returns false for a missing adapter, gatt, service or characteristic.
     */
    public boolean readCharacteristic(BluetoothGatt gatt, UUID uuidService, UUID uuidChar) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        BluetoothGattService mBluetoothGattService = gatt.getService(uuidService);
        if(mBluetoothGattService == null){
            Log.d(TAG, " readCharacteristic service not found!");
            return false;
        }
        BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(uuidChar);
        if(mBluetoothGattCharacteristic == null){
            Log.d(TAG, "readCharacteristic characteristic not found!");
            return false;
        }
        return gatt.readCharacteristic(mBluetoothGattCharacteristic);
    }

    /**
     * Writes raw bytes without response, with the same lookup and failure rules as
     * readCharacteristic.
     */
    boolean writeCharacteristicNoResponse(BluetoothGatt gatt, UUID uuidService, UUID uuidChar, byte[] rawData){
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if(gatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return false;
        }

        BluetoothGattService gattService = gatt.getService(uuidService);
        if( gattService == null ) {
            Log.e(TAG, "no such service uuid to write");
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuidChar);
        if( gattChar == null ) {
            Log.e(TAG, "no such service characteristic to write");
            return false;
        }

        gattChar.setValue(rawData);
        gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(gattChar);
    }

    /**
     * Packs value at offset 0 in the given format and sends it without response; for example,
     * FORMAT_UINT16 with 0x0102 stores bytes 0x02, 0x01 (little-endian).
     */
    boolean writeCharacteristic(BluetoothGatt gatt, UUID uuidService, UUID uuidChar, int value, int formatType) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if(gatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return false;
        }

        BluetoothGattService gattService = gatt.getService(uuidService);
        if( gattService == null ) {
            Log.e(TAG, "no such service uuid to write " + uuidService);
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuidChar);
        if( gattChar == null ) {
            Log.e(TAG, "no such service characteristic to write");
            return false;
        }

        gattChar.setValue(value, formatType, 0);
        gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(gattChar);
    }

    /**
     * Writes value as one unsigned byte, so only its low 8 bits go out; for example, 0x1FF sends
     * 0xFF.
     */
    boolean writeCharacteristic(final BluetoothGatt gatt, final UUID uuidService, final UUID uuidChar, final int value) {
        if (mBluetoothAdapter == null){
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
		}

        if(gatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return false;
        }

        BluetoothGattService gattService = gatt.getService(uuidService);
        if(gattService == null) {
            Log.e(TAG, "no such service uuid to write " + uuidService);
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuidChar);
        if(gattChar == null) {
            Log.e(TAG, "no such service characteristic to write");
            return false;
        }

        gattChar.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(gattChar);
    }

    /**
     * Unlike the other writers, this sets no write type, so the write uses whatever type the
     * characteristic object already carries; completion is reported in onCharacteristicWrite.
     */
    boolean writeCharacteristic(BluetoothGatt gatt, UUID uuidService, UUID uuidChar, byte[] rawData) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        BluetoothGattService gattService = gatt.getService(uuidService);
        if( gattService == null ) {
            Log.e(TAG, "no such service uuid to write " + uuidService);
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuidChar);
        if( gattChar == null ) {
            Log.e(TAG, "no such service characteristic to write");
            return false;
        }

        gattChar.setValue(rawData);
        return gatt.writeCharacteristic(gattChar);
    }

    /**
     * Stores the string's bytes through setValue(String) and writes them without response.
     */
    boolean writeCharacteristic(BluetoothGatt gatt, UUID uuidService, UUID uuidChar, String data) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        BluetoothGattService gattService = gatt.getService(uuidService);
        if( gattService == null ) {
            Log.e(TAG, "no such service uuid to write " + uuidService);
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuidChar);
        if( gattChar == null ) {
            Log.e(TAG, "no such service characteristic to write");
            return false;
        }

        gattChar.setValue(data);
        gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(gattChar);
    }

    /**
     * Both steps are needed: the local flag routes incoming notifications to
     * onCharacteristicChanged, and the descriptor write tells the peripheral to start or stop
     * sending them. The return value reflects only whether the descriptor write was queued; the
     * result of the local flag call is ignored here.
     */
    boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          boolean enabled) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DKBLEAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    boolean setCharacteristicNotification(BluetoothGatt gatt, UUID uuidService, UUID uuidChar,
                                          boolean enabled) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        BluetoothGattService gattService = gatt.getService(uuidService);
        if( gattService == null ) {
            Log.e(TAG, "no such service uuid to enable");
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuidChar);
        if( gattChar == null ) {
            Log.e(TAG, "no such service characteristic to enable");
            return false;
        }

        // Unlike the overload above, a refused local registration returns here before any
        // descriptor write is queued.
        if(gatt.setCharacteristicNotification(gattChar, enabled) == false) {
            Log.e(TAG, "setCharacteristicNotification error");
            return false;
        }

        BluetoothGattDescriptor descriptor = gattChar.getDescriptor(DKBLEAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Returns null for a null gatt; otherwise it returns the services found by the last discovery,
     * an empty list before discovery finishes.
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
        if (gatt == null) return null;

        return gatt.getServices();
    }

    /**
     * Turns Bluetooth off, then after one second starts attempts that call enable() and check
     * isEnabled(). The tryEnable counter lives in the one runnable instance, so it survives
     * reposts. Attempts run at 1 s and then every 10 s while tryEnable goes from 0 to 6, which
     * gives seven attempts before DkBleUpdateError is broadcast. Success at any attempt broadcasts
     * DkBleRestartFinish. Needs initialize to have set mBluetoothAdapter.
     */
    public void restartBluetoothAdapter(){
        if(mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.disable();
            Log.d(TAG,"disable adapter");
        } else{
            Log.d(TAG,"BluetoothAdapter is already disabled");
        }

        enableBTAdapter = new Runnable()	{
            public int tryEnable;

            public void run() {
                // Removing before reposting keeps at most one pending copy of this runnable in the
                // queue.
                mHandler.removeCallbacks(enableBTAdapter);
                mBluetoothAdapter.enable();
                if(!mBluetoothAdapter.isEnabled()){
                    if(tryEnable <=5){
                        tryEnable++;
                        mHandler.removeCallbacks(enableBTAdapter);
                        mHandler.postDelayed(enableBTAdapter, 10000);
                    } else{
                        tryEnable = 0;
                        broadcastUpdate(DkBleUpdateError);
                    }
                } else {
                    broadcastUpdate(DkBleRestartFinish);
                }
            }
        };
        //delay 1 sec
        mHandler.removeCallbacks(enableBTAdapter);
        mHandler.postDelayed(enableBTAdapter, 1000);
    }

    /**
     * -1 signals that no manager was found; real results are the BluetoothProfile STATE_
     * constants, which are never negative.
     */
    int getConnectionState(final BluetoothDevice device, final int profile){
        if( mBluetoothManager == null  ) {
            return -1;
        } else {
            return mBluetoothManager.getConnectionState(device, profile);
        }
    }

    /**
     * Reads the standard Device Name characteristic of the Generic Access service; the name
     * arrives in onCharacteristicRead.
     */
    public boolean readDeviceName(BluetoothGatt gatt){
        return readCharacteristic(gatt, DKBLEAttributes.GENERIC_ACCESS_SERVICE_UUID,
                DKBLEAttributes.DEVICE_NAME_UUID);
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
     * Starts the firmware update by writing a single zero byte, without response, to the reboot
     * characteristic of the update service. If the write is refused below API 21, the adapter is
     * also restarted; the caller gets false in either case.
     */
    boolean OADFwUpdateStartRequest(BluetoothGatt gatt){
        if(writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
                DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_UPDATE_REBOOT_UUID, 0) == false){
            Log.e(TAG,"OADFwUpdateStartRequest error");
            if(!isVersionLaterThanLollipop)
            restartBluetoothAdapter();
            return false;
        } else{
            return true;
        }
    }

    /**
     * Below API 21 this restarts the adapter, and DkBleRestartFinish reports completion; on API 21
     * and above the call does nothing.
     */
    public void ConnectPeripheralAndStartFwUpdate(){
        if(!isVersionLaterThanLollipop)
            restartBluetoothAdapter();
    }

    /**
     * Reads up to FILE_BUFFER_SIZE bytes of the bundled image in a single read call, then sets the
     * supported version. The block count is bytes 6 and 7 taken as a little-endian 16-bit value
     * and divided by 4; for example, byte 6 = 0x00 and byte 7 = 0x10 give 0x1000 = 4096, so
     * TOTAL_BLOCKS is 1024.
     */
    public void setFwFile(){
        try {
            InputStream inputStream = getAssets().open("keyguard2gen.bin");
            inputStream.read(FwImageData, 0, FwImageData.length);
            inputStream.close();
            LIBRARY_SUPPORT_FW_VERSION_MAJOR = 1;
            LIBRARY_SUPPORT_FW_VERSION_MINOR = 3;
            SupportedLatestFwVersion= Util.unsignedBytesToInt((byte)LIBRARY_SUPPORT_FW_VERSION_MAJOR,
                    (byte)LIBRARY_SUPPORT_FW_VERSION_MINOR);
            // The 0x00ff mask undoes sign extension: without it, a byte such as 0x80 would become
            // a negative int.
            TOTAL_BLOCKS = 0x00ff & FwImageData[6];
            // Shifting and then masking with 0xff00 keeps only the 8 bits of byte 7, even when it
            // is negative.
            TOTAL_BLOCKS += 0xff00 &  (FwImageData[7]<<8);
            TOTAL_BLOCKS /= 4;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while an address is recorded; resetUpgradeState writes the empty string, which this
     * treats as no update.
     */
    public boolean isFWUpdate(){
        return mAddressForUpdatedDevice != null && !mAddressForUpdatedDevice.equals("");
    }

    /**
     * Clears both the state number and the recorded address, so isUpgradeState1 and isFWUpdate
     * both turn false.
     */
    void resetUpgradeState(){
        mUpdateState = 0;
        mAddressForUpdatedDevice = "";
    }

    boolean isUpgradeState1(){
        return mUpdateState == 1;
    }

    void setUpgradeState1(){
        mUpdateState = 1;
    }

    /**
     * Enables notifications on the image-block characteristic; the descriptor write result and
     * later traffic arrive through the connect callback. If this is refused, the adapter is
     * restarted on every API level and DkBleUpdateError is broadcast.
     */
    void startUpdate(BluetoothGatt gatt){

        if(setCharacteristicNotification(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
                DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_BLOCK_UUID, true) == false){
            Log.e(TAG, "setCharacteristicNotification ERROR");
            restartBluetoothAdapter();

            broadcastUpdate(DkBleUpdateError);
            return ;
        }
    }

    /**
     * Sends the 8-byte image identity: bytes 4 and 5 (version), 6 and 7 (length) and 8 to 11 (uid)
     * of FwImageData, copied in that order so the payload equals image bytes 4 through 11. It uses
     * the byte-array writer, so the characteristic's existing write type applies. A refused write
     * broadcasts DkBleUpdateError.
     */
    void sendIdentifyData(BluetoothGatt gatt){

        ImageHeader mImageHeader = new ImageHeader();

        byte[] rawData = new byte[8];
        System.arraycopy(mImageHeader.Version,0,rawData,0,mImageHeader.Version.length);
        System.arraycopy(mImageHeader.Len,0,rawData,mImageHeader.Version.length,mImageHeader.Len.length);
        System.arraycopy(mImageHeader.Uid,0,rawData,mImageHeader.Version.length+mImageHeader.Len.length,mImageHeader.Uid.length);



        if(writeCharacteristic(gatt, DKBLEAttributes.DK_BLE_OAD_SERVICE_UUID,
                DKBLEAttributes.DK_BLE_OAD_CHAR_IMG_IDENTIFY_UUID, rawData) == false){

            Log.e(TAG, "writeCharacteristic ERROR");

            broadcastUpdate(DkBleUpdateError);
            return ;
        }
        return ;
    }

    /**
     * Its fields copy bytes from FwImageData when an instance is created, so it reflects the image
     * loaded by setFwFile. If the asset failed to open, those bytes are zero.
     */
    private class ImageHeader {
        byte[] Version = { FwImageData[4], FwImageData[5]};
        byte[] Len = { FwImageData[6], FwImageData[7]};
        byte[] Uid = { FwImageData[8], FwImageData[9], FwImageData[10], FwImageData[11]};
    }

	@Override
	public void onTaskRemoved(Intent intent) {
	    super.onTaskRemoved(intent);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Android creates services through this no-argument constructor; setup happens in onCreate.
     */
    public DKBLEService() {
    }

    /**
     * Legacy scan API for devices below API 21; it requires initialize to have set
     * mBluetoothAdapter.
     */
    void startLeScan(BluetoothAdapter.LeScanCallback callback){
        mBluetoothAdapter.startLeScan(callback);
    }

    @TargetApi(21)
    void startLeScan(ScanCallback callback){
        if (mBluetoothLeScanner == null)
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothLeScanner.startScan(callback);
    }

    void stopLeScan(BluetoothAdapter.LeScanCallback callback){
        mBluetoothAdapter.stopLeScan(callback);
    }

    @TargetApi(21)
    void stopLeScan(ScanCallback callback){
        if (mBluetoothLeScanner == null)
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner != null)
            mBluetoothLeScanner.stopScan(callback);
    }

    /**
     * Calls BluetoothGatt's hidden refresh method through reflection to drop the cached services
     * for the device. Any exception, such as the method not existing, is logged and gives false;
     * otherwise the method's own Boolean result is returned.
     */
    boolean refreshDeviceCache(BluetoothGatt gatt){

        try {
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
