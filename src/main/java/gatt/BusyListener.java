/*
 * Receives busy changes posted on the main thread, once per flip and never twice with the same
 * value.
 */
package gatt;

/**
 * Told by BluetoothLeService when connection work starts (busy: a requested connection is not
 * yet ready) and when it ends (every requested connection is ready or given up).
 */
public interface BusyListener {
    void onBusyChanged(boolean busy);
}
