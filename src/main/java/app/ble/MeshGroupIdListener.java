package app.ble;

import com.ti.ble.model.BleDeviceBase;

public interface MeshGroupIdListener {

    /**
     * The device now advertises another mesh group id string than the group it was seen in before.
     */
    void onDeviceChanged(BleDeviceBase device);
}
