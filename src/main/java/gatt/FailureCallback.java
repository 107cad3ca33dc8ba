/*
 * Called on the main thread when connectGatt returns null or service discovery cannot be started.
 */
package gatt;

/**
 * Told by BluetoothLeService when a connection to an address could not be set up.
 */
public interface FailureCallback {
    void onFailure(String address);
}
