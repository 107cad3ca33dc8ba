package app.ble;

import com.ti.ble.model.BleDeviceBase;

public interface MeshGroupIdListener {

    /**
     * The argument is the device object itself, typed as BleDeviceBase.
     */
    void onDeviceChanged(BleDeviceBase device);
}
