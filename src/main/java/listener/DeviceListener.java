/*
 * Callback naming the address of a device whose state changed.
 */
package listener;

/**
 * The status of a device of the active manager changed (MonsterBleController.addStateListener).
 */
public interface DeviceListener {
    void onDeviceChanged(String address);
}
