package meshnet;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Robolectric shadow of the phone's GATT server (test class path only), for the stand-in mesh. Robolectric 4.18.1
 * leaves notifyCharacteristicChanged to the framework code, which has no Bluetooth stack to send with and drops the
 * value; this shadow hands each notified value, as the radio would, to {@link StandInMesh} and reports success.
 * It also remembers the server that the phone opened last, which the stand-in relay connects to.
 * Enable it in a test with {@code @Config(shadows = MeshGattServerShadow.class)}.
 */
@Implements(BluetoothGattServer.class)
public class MeshGattServerShadow extends ShadowBluetoothGattServer {
    static volatile BluetoothGattServer opened;
    /** {address, value} of every notification, in order. */
    static final Queue<Object[]> notified = new ConcurrentLinkedQueue<>();
    /** The phone's sending thread (MeshService sends from its own executor). */
    static volatile Thread sender;

    @RealObject
    private BluetoothGattServer server;

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        // Remembers the last server given a callback, which the framework class does not track.
        opened = server;
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        return notifyCharacteristicChanged(device, characteristic, confirm, characteristic.getValue())
                == BluetoothStatusCodes.SUCCESS;
    }

    /**
     * Only queues a copy for StandInMesh and always reports SUCCESS; the framework method hands
     * the value to the Bluetooth stack and can return error statuses.
     */
    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                              boolean confirm, byte[] value) {
        if (server != opened) {
            return BluetoothStatusCodes.SUCCESS; // a server of an earlier test: no speaker listens
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sender = Thread.currentThread();
        }
        notified.add(new Object[]{device.getAddress(), value.clone()});
        return BluetoothStatusCodes.SUCCESS;
    }
}
