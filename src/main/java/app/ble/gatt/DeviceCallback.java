/*
 * Declares the callback that receives one BleDeviceBase at a time through onDevice.
 */
package app.ble.gatt;

import com.ti.ble.model.BleDeviceBase;

/**
 * 设备回调
 */
public interface DeviceCallback {
    void onDevice(BleDeviceBase device);
}
