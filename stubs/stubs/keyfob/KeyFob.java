// Stand-in for the key fob, a Bluetooth LE device that is not on these machines. It plays the key
// over Robolectric's Bluetooth shadows: it advertises in the key's format while awake and not
// connected, accepts connections, serves the key's services with its own state, keeps what the
// phone writes to it, runs a firmware update block by block, and can press its button and send
// proximity notifications.
package stubs.keyfob;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each key registers itself in the static list ALL and installs a connection interceptor on its
 * device, so a phone's connect to that address lands in accept, which records the GATT in BY_GATT
 * (looked up by KeyFobGatt through of) and joins clients after the link delay. Reads, writes and
 * descriptor writes are honoured only for GATT objects in clients, and each answer is posted to
 * the main looper. Written values reach the key's state through written. Notifications go out only
 * for characteristics enabled through their CCC descriptor, and dropping the links clears both
 * clients and those enabled characteristics. Because ALL and BY_GATT are shared by every key,
 * reset must run between tests.
 */
public class KeyFob {
    private static final String BASE = "0D27FFFF-F0D4-469D-AFD3-605A6EBBDB13";
    private static final String SIG_BASE = "0000FFFF-0000-1000-8000-00805f9b34fb";

    public static final UUID SYSTEM = uuid(BASE, "FA01");
    public static final UUID DISCONNECT_REQUEST = uuid(BASE, "FB10");
    public static final UUID CONNECTION_INTERVAL = uuid(BASE, "FB17");
    public static final UUID NAME_CHANGE = uuid(BASE, "FB13");
    public static final UUID FW_VERSION = uuid(BASE, "FB21");
    public static final UUID BATTERY = uuid(SIG_BASE, "180F");
    public static final UUID BATTERY_LEVEL = uuid(SIG_BASE, "2A19");
    public static final UUID OAD = uuid(BASE, "FFC0");
    public static final UUID OAD_IDENTIFY = uuid(BASE, "FFC1");
    public static final UUID OAD_BLOCK = uuid(BASE, "FFC2");
    public static final UUID OAD_REBOOT = uuid(BASE, "FFC3");
    public static final UUID KEY = uuid(BASE, "1100");
    public static final UUID KEY_PRESSED = uuid(BASE, "1101");
    public static final UUID PROXIMITY = uuid(BASE, "FA60");
    public static final UUID FIND_ME = uuid(BASE, "FB60");
    public static final UUID MODE = uuid(BASE, "FB61");
    public static final UUID PROXIMITY_NOTIFY = uuid(BASE, "FB62");
    public static final UUID REGISTER_ID = uuid(BASE, "FB63");
    public static final UUID GENERIC_ACCESS = uuid(SIG_BASE, "1800");
    public static final UUID DEVICE_NAME = uuid(SIG_BASE, "2A00");
    public static final UUID CCC = uuid(SIG_BASE, "2902");

    private static final long ADVERTISING_INTERVAL_MS = 500;
    /** How long a link takes to come up. */
    private static final long CONNECTION_DELAY_MS = 1000;
    private static final Map<BluetoothGatt, KeyFob> BY_GATT = new HashMap<>();
    private static final List<KeyFob> ALL = new ArrayList<>();

    public final BluetoothDevice device;
    private final byte[] aesKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<BluetoothGatt> clients = new HashSet<>();
    private final Set<UUID> notifying = new HashSet<>();

    // The key's own state.
    public String name;
    public int battery = 90;
    public int fwMajor = 1;
    public int fwMinor = 3;
    public byte registeredId;
    public int rssi = -55;
    public boolean paged;
    /** When paged: the data takes this many pages, and the key advertises page {@code page}. */
    public int pages = 1;
    public int page;
    /** Advertises the first generation's format, which says only that an update is needed. */
    public boolean legacyAdvertising;
    /** Sleeping after a disconnect request without advertising, until its button is pressed. */
    public boolean asleep;
    public boolean inRange = true;
    /** Running the firmware download image instead of the main application. */
    public boolean downloadImage;
    /** Asks for an identified image block by block; otherwise lets the update time out. */
    public boolean acceptsImages = true;

    // What the phone wrote.
    public final List<byte[]> findMeWrites = new ArrayList<>();
    public byte[] mode;
    public int connectionInterval;
    public int disconnectRequest = -1;
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private byte[] imageHeader;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (isAdvertising()) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
                    // Every registered scan callback gets every advertisement as an all-matches
                    // result; unlike the platform scanner, which delivers only results that match
                    // the scan's filters, this loop applies none.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** A key at the given address; aesKey null advertises in plain form. */
    public KeyFob(String address, String name, byte[] aesKey) {
        this.name = name;
        this.aesKey = aesKey;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ALL.add(this);
        handler.post(advertise);
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isConnected() {
        return !clients.isEmpty();
    }

    public boolean isAdvertising() {
        return inRange && !asleep && clients.isEmpty();
    }

    /** The key's button: wakes a sleeping key, else tells the phone (2 pressed, 0 released). */
    public void press() {
        if (asleep) {
            asleep = false;
            return;
        }
        notifyPhone(KEY_PRESSED, new byte[]{2});
    }

    public void release() {
        notifyPhone(KEY_PRESSED, new byte[]{0});
    }

    public void setBattery(int level) {
        battery = level;
        notifyPhone(BATTERY_LEVEL, new byte[]{(byte) level});
    }

    /** 1: the phone is out of the near range; 2: the key moves inside the safe zone. */
    public void proximityAlert(int code) {
        notifyPhone(PROXIMITY_NOTIFY, new byte[]{(byte) code});
    }

    /** The link breaks as when the key is carried away; it advertises again once back in range. */
    public void goOutOfRange() {
        inRange = false;
        dropClients();
    }

    public void comeBack() {
        inRange = true;
    }

    static KeyFob of(BluetoothGatt gatt) {
        return BY_GATT.get(gatt);
    }

    /** Forgets every key and the connections the phone holds to them. */
    public static void reset() {
        for (KeyFob fob : ALL) {
            fob.handler.removeCallbacksAndMessages(null);
        }
        ALL.clear();
        BY_GATT.clear();
        ShadowBluetoothManager.reset();
    }

    private void accept(BluetoothGatt gatt) {
        BY_GATT.put(gatt, this);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        for (BluetoothGattService service : services()) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        handler.postDelayed(() -> {
            if (!inRange || asleep) {
                return;
            }
            clients.add(gatt);
            updateConnectionState();
            shadowGatt.notifyConnection(getAddress());
        }, CONNECTION_DELAY_MS);
    }

    /** The phone closes the link. */
    void disconnect(BluetoothGatt gatt) {
        handler.post(() -> {
            if (clients.remove(gatt)) {
                updateConnectionState();
                callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = valueOf(characteristic.getUuid());
        if (value == null || !clients.contains(gatt)) {
            return false;
        }
        handler.post(() -> {
            characteristic.setValue(value);
            callback(gatt).onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    boolean readRssi(BluetoothGatt gatt) {
        if (!clients.contains(gatt)) {
            return false;
        }
        handler.post(() -> callback(gatt).onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!clients.contains(gatt)) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        handler.post(() -> {
            callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            written(characteristic.getUuid(), value);
        });
        return true;
    }

    boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (!clients.contains(gatt)) {
            return false;
        }
        // Any value other than the enable value leaves the set unchanged. A GATT server following
        // the Bluetooth specification turns notifications off when the disable value is written,
        // and keeps that setting for each client. Here one set is shared by every connected phone.
        boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        handler.post(() -> {
            if (enable) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(DISCONNECT_REQUEST)) {
            disconnectRequest = value[0];
            asleep = value[0] == 0;
        } else if (uuid.equals(CONNECTION_INTERVAL)) {
            connectionInterval = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
        } else if (uuid.equals(NAME_CHANGE)) {
            name = new String(value, StandardCharsets.UTF_8);
        } else if (uuid.equals(FIND_ME)) {
            findMeWrites.add(value);
        } else if (uuid.equals(MODE)) {
            mode = value;
        } else if (uuid.equals(REGISTER_ID)) {
            registeredId = value[0];
        } else if (uuid.equals(OAD_REBOOT)) {
            reboot(true);
        } else if (uuid.equals(OAD_IDENTIFY)) {
            imageHeader = value;
            image.reset();
            if (acceptsImages) {
                requestBlock(0);
            }
        } else if (uuid.equals(OAD_BLOCK)) {
            int block = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            image.write(value, 2, value.length - 2);
            int totalBlocks = ((imageHeader[2] & 0xFF) | (imageHeader[3] & 0xFF) << 8) / 4;
            if (block + 1 < totalBlocks) {
                requestBlock(block + 1);
            } else {
                // The new image's version sits in the header's first two bytes, minor first.
                fwMinor = imageHeader[0];
                fwMajor = imageHeader[1];
                imageHeader = null;
                reboot(false);
            }
        }
    }

    private void requestBlock(int block) {
        notifyPhone(OAD_BLOCK, new byte[]{(byte) block, (byte) (block >> 8)});
    }

    private void reboot(boolean intoDownloadImage) {
        downloadImage = intoDownloadImage;
        dropClients();
    }

    private void dropClients() {
        List<BluetoothGatt> dropped = new ArrayList<>(clients);
        clients.clear();
        notifying.clear();
        updateConnectionState();
        for (BluetoothGatt gatt : dropped) {
            handler.post(() -> callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private void notifyPhone(UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) {
            return;
        }
        for (BluetoothGatt gatt : new ArrayList<>(clients)) {
            BluetoothGattCharacteristic characteristic = characteristicOf(gatt, uuid);
            handler.post(() -> {
                characteristic.setValue(value);
                callback(gatt).onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    private byte[] valueOf(UUID uuid) {
        if (uuid.equals(CONNECTION_INTERVAL)) {
            return new byte[]{(byte) connectionInterval, (byte) (connectionInterval >> 8)};
        } else if (uuid.equals(BATTERY_LEVEL)) {
            return new byte[]{(byte) battery};
        } else if (uuid.equals(FW_VERSION)) {
            return new byte[]{(byte) fwMinor, (byte) fwMajor};
        } else if (uuid.equals(REGISTER_ID)) {
            return new byte[]{registeredId};
        } else if (uuid.equals(DEVICE_NAME)) {
            return name.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The services as the key serves them; the download image serves the update service only. */
    private List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(OAD, OAD_IDENTIFY, OAD_BLOCK, OAD_REBOOT));
        if (!downloadImage) {
            services.add(service(SYSTEM, DISCONNECT_REQUEST, CONNECTION_INTERVAL, NAME_CHANGE, FW_VERSION));
            services.add(service(BATTERY, BATTERY_LEVEL));
            services.add(service(KEY, KEY_PRESSED));
            services.add(service(PROXIMITY, FIND_ME, MODE, PROXIMITY_NOTIFY, REGISTER_ID));
            services.add(service(GENERIC_ACCESS, DEVICE_NAME));
        }
        return services;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristicOf(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Flags, then the manufacturer data: company D1 D0, product 1, header A0, two control bytes
     * (bit 0 download image, bit 1 encrypted, bit 2 paged), the paging bytes when paged (page
     * of pages, tag 1), and 16 bytes holding, on the first page, tag 8 with the registered id, AES
     * encrypted with the key's key when it has one.
     */
    byte[] advertisement() {
        if (legacyAdvertising && !downloadImage) {
            // A 16-bit service list holding 0xFA00.
            return new byte[]{2, 0x01, 0x06, 3, 0x02, 0x00, (byte) 0xFA};
        }
        byte[] data = new byte[16];
        if (page == 0) {
            data[0] = 8;
            data[1] = registeredId;
        }
        int control = downloadImage ? 1 : 0;
        if (aesKey != null) {
            control |= 2;
            data = encrypt(data);
        }
        ByteArrayOutputStream manufacturer = new ByteArrayOutputStream();
        manufacturer.write(0xFF);
        manufacturer.write(0xD1);
        manufacturer.write(0xD0);
        manufacturer.write(0x01);
        manufacturer.write(0xA0);
        manufacturer.write(control | (paged ? 4 : 0));
        manufacturer.write(0);
        if (paged) {
            manufacturer.write(pages << 4 | page);
            manufacturer.write(1);
        }
        manufacturer.write(data, 0, data.length);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(manufacturer.size());
        byte[] body = manufacturer.toByteArray();
        record.write(body, 0, body.length);
        return record.toByteArray();
    }

    private byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void updateConnectionState() {
        // The connected-device list the phone's BluetoothManager reports is rebuilt by hand from
        // every key's clients, so a link counts as connected only while it is in some key's
        // clients set.
        ShadowBluetoothManager.reset();
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothManager shadowManager = Shadow.extract(manager);
        for (KeyFob fob : ALL) {
            if (fob.isConnected()) {
                shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, fob.device);
            }
        }
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private static ShadowBluetoothLeScanner scanner() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private static UUID uuid(String base, String part) {
        return UUID.fromString(base.replace("FFFF", part));
    }
}
