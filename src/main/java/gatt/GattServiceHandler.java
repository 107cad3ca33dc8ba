/*
 * Wraps one address's link: after discovery, setServices maps the speaker service's
 * characteristics to attributes and queues notification enables; queueRead and queueWrite then
 * turn attributes into service requests. attrForUuid lets broadcast handlers map the UUID string
 * in an extra back to an attribute.
 */
package gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ti.ble.bluetoothLe.BluetoothLeService;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The speaker characteristics of one connected address. Reads and writes are queued in
 * BluetoothLeService, which runs one GATT operation at a time per connection.
 */
public class GattServiceHandler {
    private final BluetoothLeService service;
    private final String address;
    /**
     * A concurrent map lets lookups from other threads run while setServices refills it.
     */
    private final Map<MonsterGattServiceAttr, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();

    public GattServiceHandler(BluetoothLeService service, String address) {
        this.service = service;
        this.address = address;
    }

    /**
     * Maps the speaker service's characteristics to attributes and enables notifications on
     * those that notify.
     */
    public void setServices(List<BluetoothGattService> services) {
        // Cleared first, so a repeated discovery replaces the old mapping instead of merging with
        // it; a null list leaves the map empty.
        characteristics.clear();
        if (services == null) {
            return;
        }
        for (BluetoothGattService gattService : services) {
            // Characteristics outside the speaker service, and those with no matching attribute,
            // are skipped.
            if (!GattUuidMapper.isMonsterService(gattService.getUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                MonsterGattServiceAttr attr = GattUuidMapper.attrForUuid(characteristic.getUuid());
                if (attr == null) {
                    continue;
                }
                characteristics.put(attr, characteristic);
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    // Each notifying characteristic adds one descriptor write to the service
                    // queue, ahead of any reads or writes queued later.
                    service.requestNotify(address, characteristic);
                }
            }
        }
    }

    public void queueWrite(MonsterGattServiceAttr attr, byte[] data) {
        BluetoothGattCharacteristic characteristic = characteristics.get(attr);
        // An attribute that was not discovered, or null data, is dropped without a request or a
        // broadcast.
        if (characteristic == null || data == null) {
            return;
        }
        service.requestWrite(address, characteristic, data);
    }

    public void queueRead(MonsterGattServiceAttr attr) {
        BluetoothGattCharacteristic characteristic = characteristics.get(attr);
        if (characteristic == null) {
            return;
        }
        service.requestRead(address, characteristic);
    }

    /**
     * Returns the attribute of one of this connection's characteristics, or null.
     */
    public MonsterGattServiceAttr attrForUuid(String uuid) {
        // A linear scan over the discovered characteristics. The match ignores case because
        // UUID.toString produces lowercase while the caller's string may not.
        for (Map.Entry<MonsterGattServiceAttr, BluetoothGattCharacteristic> entry : characteristics.entrySet()) {
            if (entry.getValue().getUuid().toString().equalsIgnoreCase(uuid)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
