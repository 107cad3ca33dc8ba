/*
 * Callback with the address of the device whose connection data changed.
 */
package listener;

/**
 * The device list or a group of the active manager changed (MonsterBleController.addDataListener).
 */
public interface ConnectionListener {
    void onConnectionEvent(String address);
}
