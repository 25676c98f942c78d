// Stand-in for the key fob (see KeyFob): the phone's GATT client as Robolectric shadows it, with
// every request answered by the key it is connected to, later on the main thread as a real link
// would answer.
package stubs.keyfob;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class KeyFobGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean discoverServices() {
        new Handler(Looper.getMainLooper()).post(super::discoverServices);
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        KeyFob fob = KeyFob.of(gatt);
        return fob != null && fob.read(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        KeyFob fob = KeyFob.of(gatt);
        return fob != null && fob.write(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        KeyFob fob = KeyFob.of(gatt);
        return fob != null && fob.writeDescriptor(gatt, descriptor);
    }

    @Implementation
    protected boolean readRemoteRssi() {
        KeyFob fob = KeyFob.of(gatt);
        return fob != null && fob.readRssi(gatt);
    }

    @Implementation
    @Override
    protected void disconnect() {
        KeyFob fob = KeyFob.of(gatt);
        if (fob != null) {
            fob.disconnect(gatt);
        }
    }
}
