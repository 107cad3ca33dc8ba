/*
 * Owns one BluetoothGatt per device address and turns GATT callbacks into in-app broadcasts.
 * requestConnect opens a link, onConnectionStateChange starts service discovery, and
 * onServicesDiscovered marks the address ready and queues an RSSI read. Reads, writes and
 * notification enables go into a per-address deque; startNext runs at most one at a time, tracked
 * in currentOps, and each completion callback calls finishOp, which posts the next start to the
 * main looper. pendingConnects drives the busy flag. Every close or disconnect calls forget to
 * drop the per-address state, and the shared maps are guarded by the service's monitor.
 */
package com.ti.ble.bluetoothLe;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import gatt.BusyListener;
import gatt.FailureCallback;
import gatt.GattUuidMapper;
import util.Logger;

/**
 * Bound service that owns the BluetoothGatt connections to the speakers. Each connection runs
 * one GATT operation at a time from its queue. Results go out as the
 * monster.ble.bluetoothle.ACTION_* broadcasts that BleDeviceManager receives.
 */
public class BluetoothLeService extends Service {
    /**
     * Each action is sent through broadcast, so only this app's package receives it; EXTRA_STATUS
     * carries the GATT status and EXTRA_DATA the payload bytes, or an int for RSSI.
     */
    public static final String ACTION_GATT_CONNECTED = "monster.ble.bluetoothle.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "monster.ble.bluetoothle.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "monster.ble.bluetoothle.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_READ = "monster.ble.bluetoothle.ACTION_DATA_READ";
    public static final String ACTION_DATA_NOTIFY = "monster.ble.bluetoothle.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "monster.ble.bluetoothle.ACTION_DATA_WRITE";
    public static final String ACTION_GATT_READ_RSSI = "monster.ble.bluetoothle.ACTION_GATT_READ_RSSI";
    public static final String EXTRA_ADDRESS = "monster.ble.bluetoothle.EXTRA_ADDRESS";
    public static final String EXTRA_STATUS = "monster.ble.bluetoothle.EXTRA_STATUS";
    public static final String EXTRA_DATA = "monster.ble.bluetoothle.EXTRA_DATA";
    public static final String EXTRA_UUID = "monster.ble.bluetoothle.EXTRA_UUID";

    /**
     * Operation codes dispatched by run; OP_RSSI is queued only by onServicesDiscovered, never by
     * a public method.
     */
    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;
    private static final int OP_NOTIFY = 3;
    private static final int OP_RSSI = 4;

    /** One queued GATT operation. */
    private static final class GattOp {
        final int type;
        final BluetoothGattCharacteristic characteristic;
        /**
         * Null except for writes; onCharacteristicWrite reports these bytes rather than the
         * characteristic's current value.
         */
        final byte[] data;

        GattOp(int type, BluetoothGattCharacteristic characteristic, byte[] data) {
            this.type = type;
            this.characteristic = characteristic;
            this.data = data;
        }
    }

    /**
     * getService hands out the instance itself, so bound callers invoke its methods directly in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Listener callbacks and the start of the next queued operation are posted here, so they run
     * on the main thread and not inside the GATT callback that triggered them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * An entry exists from requestConnect until close or disconnect; its presence blocks duplicate
     * connects and gates enqueue, and isCurrent compares against the stored instance.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Addresses whose service discovery succeeded; getConnectedDeviceCount returns its size.
     */
    private final Set<String> readyAddresses = new HashSet<>();
    /**
     * Addresses that are connecting and whose discovery result has not arrived; a non-empty set
     * means busy.
     */
    private final Set<String> pendingConnects = new HashSet<>();
    /**
     * Waiting operations per address; currentOps holds the single operation that has been started
     * and not yet completed.
     */
    private final Map<String, Deque<GattOp>> queues = new HashMap<>();
    private final Map<String, GattOp> currentOps = new HashMap<>();
    private BluetoothAdapter adapter;
    private FailureCallback failureCallback;
    private BusyListener busyListener;
    /**
     * Last value posted to busyListener, so a post happens only when the state flips.
     */
    private boolean busy = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Every open link is closed, and each gets a DISCONNECTED broadcast with status 0 before
        // unbinding finishes.
        requestCloseAll();
        return super.onUnbind(intent);
    }

    /**
     * Gets the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        // Must succeed before requestConnect does anything, since requestConnect returns early
        // while adapter is null.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        adapter = manager.getAdapter();
        return adapter != null;
    }

    public void setFailureCallback(FailureCallback callback) {
        failureCallback = callback;
    }

    public void setBusyListener(BusyListener listener) {
        busyListener = listener;
    }

    /**
     * Ignored when the address already has a link, whether still connecting or ready. Direct
     * connect (autoConnect false); a null BluetoothGatt posts a failure and stores nothing, so a
     * later call can retry.
     */
    public synchronized void requestConnect(String address) {
        if (adapter == null || address == null || gatts.containsKey(address)) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        // API 23 and later force the LE transport; older versions use the platform default.
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, gattCallback);
        }
        if (gatt == null) {
            reportFailure(address);
            return;
        }
        gatts.put(address, gatt);
        // The address now counts as pending, so the first concurrent connect flips busy to true.
        pendingConnects.add(address);
        updateBusy();
    }

    /**
     * Closes the connection; a connection that was open is reported as disconnected with status 0.
     */
    public synchronized void requestClose(String address) {
        // The entry is removed first, so any later callback from this gatt fails isCurrent and is
        // ignored. An unknown address only clears state and sends no broadcast.
        BluetoothGatt gatt = gatts.remove(address);
        forget(address);
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        broadcast(new Intent(ACTION_GATT_DISCONNECTED).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_STATUS, 0));
    }

    public synchronized void requestCloseAll() {
        // Iterates over a copy because requestClose removes entries from gatts.
        for (String address : new ArrayList<>(gatts.keySet())) {
            requestClose(address);
        }
    }

    public synchronized List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = gatts.get(address);
        // An unknown address gets a fresh empty list instead of null.
        return gatt != null ? gatt.getServices() : new ArrayList<BluetoothGattService>();
    }

    public synchronized int getConnectedDeviceCount() {
        return readyAddresses.size();
    }

    /**
     * Results arrive later as ACTION_DATA_READ; the request is silently dropped when the address
     * has no link.
     */
    public void requestRead(String address, BluetoothGattCharacteristic characteristic) {
        enqueue(address, new GattOp(OP_READ, characteristic, null));
    }

    public void requestWrite(String address, BluetoothGattCharacteristic characteristic, byte[] data) {
        enqueue(address, new GattOp(OP_WRITE, characteristic, data));
    }

    public void requestNotify(String address, BluetoothGattCharacteristic characteristic) {
        enqueue(address, new GattOp(OP_NOTIFY, characteristic, null));
    }

    /**
     * The deque is created on first use. startNext is called right away, so on an idle link the
     * operation starts on the caller's thread.
     */
    private synchronized void enqueue(String address, GattOp op) {
        if (!gatts.containsKey(address)) {
            return;
        }
        Deque<GattOp> queue = queues.get(address);
        if (queue == null) {
            queue = new ArrayDeque<>();
            queues.put(address, queue);
        }
        queue.add(op);
        startNext(address);
    }

    /**
     * Starts the next queued operation of address unless one is running. An operation that can't
     * be started is dropped.
     */
    private synchronized void startNext(String address) {
        BluetoothGatt gatt = gatts.get(address);
        Deque<GattOp> queue = queues.get(address);
        // The loop stops once an operation is recorded as running. An operation whose start call
        // returns false is logged and discarded with no broadcast, and the next one is tried.
        while (gatt != null && queue != null && !currentOps.containsKey(address) && !queue.isEmpty()) {
            GattOp op = queue.poll();
            // Recorded before starting, so the completion callback's finishOp finds and removes
            // it.
            currentOps.put(address, op);
            if (!run(gatt, op)) {
                Logger.log("gatt operation " + op.type + " failed to start, addr = " + address);
                currentOps.remove(address);
            }
        }
    }

    private boolean run(BluetoothGatt gatt, GattOp op) {
        switch (op.type) {
            case OP_READ:
                return gatt.readCharacteristic(op.characteristic);
            case OP_WRITE:
                op.characteristic.setValue(op.data);
                // Default write type asks for a response, which is what produces the
                // onCharacteristicWrite that ends the operation.
                op.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return gatt.writeCharacteristic(op.characteristic);
            case OP_NOTIFY:
                BluetoothGattDescriptor descriptor = op.characteristic.getDescriptor(GattUuidMapper.CLIENT_CONFIG);
                // A notify operation enables local notification, then writes the client config
                // descriptor; it ends in onDescriptorWrite. It fails to start when either step is
                // unavailable.
                if (!gatt.setCharacteristicNotification(op.characteristic, true) || descriptor == null) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            case OP_RSSI:
                return gatt.readRemoteRssi();
            default:
                return false;
        }
    }

    /**
     * Called from the GATT callback when the running operation has finished; the next one starts
     * on the main thread.
     */
    private synchronized GattOp finishOp(final String address) {
        GattOp op = currentOps.remove(address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                startNext(address);
            }
        });
        return op;
    }

    /**
     * Leaves the gatts entry alone; callers remove it themselves. It recomputes busy because the
     * address may have been pending.
     */
    private synchronized void forget(String address) {
        readyAddresses.remove(address);
        queues.remove(address);
        currentOps.remove(address);
        pendingConnects.remove(address);
        updateBusy();
    }

    private synchronized boolean isCurrent(BluetoothGatt gatt) {
        // True only while the map still holds this exact instance for its address, which filters
        // out callbacks from links that were closed or replaced.
        return gatt != null && gatts.get(gatt.getDevice().getAddress()) == gatt;
    }

    private void reportFailure(final String address) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the posted task runs, not when the failure happened.
                if (failureCallback != null) {
                    failureCallback.onFailure(address);
                }
            }
        });
    }

    private synchronized void updateBusy() {
        // Example: the first connect makes pending non-empty and posts true; a second connect
        // while the first is pending posts nothing; when both discoveries have reported, false is
        // posted once.
        final boolean nowBusy = !pendingConnects.isEmpty();
        if (nowBusy == busy) {
            return;
        }
        busy = nowBusy;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (busyListener != null) {
                    busyListener.onBusyChanged(nowBusy);
                }
            }
        });
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, int status) {
        broadcast(new Intent(action)
                .putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress())
                .putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_STATUS, status));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!isCurrent(gatt)) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            // On a successful connect, CONNECTED is broadcast and discovery starts. If discovery
            // cannot start, only the failure callback fires; the link stays open.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED).putExtra(EXTRA_ADDRESS, address));
                if (!gatt.discoverServices()) {
                    reportFailure(address);
                }
                return;
            }
            // A connected state with a failure status is ignored; every other state tears the link
            // down.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            // Map removal and forget happen under one lock; close and the broadcast run outside
            // it.
            synchronized (BluetoothLeService.this) {
                gatts.remove(address);
                forget(address);
            }
            gatt.close();
            broadcast(new Intent(ACTION_GATT_DISCONNECTED).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_STATUS, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            synchronized (BluetoothLeService.this) {
                // A failed discovery still ends the pending state but does not mark the address
                // ready; receivers see the status in the broadcast.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    readyAddresses.add(address);
                }
                pendingConnects.remove(address);
                updateBusy();
            }
            broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_STATUS, status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enqueue(address, new GattOp(OP_RSSI, null, null));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Both platform overloads funnel into the value-taking one, so they share one handling
            // path.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            // The read broadcast is sent whatever the status, after the queue has been advanced.
            finishOp(gatt.getDevice().getAddress());
            broadcastData(ACTION_DATA_READ, gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            GattOp op = finishOp(gatt.getDevice().getAddress());
            // The queued bytes are preferred because the shared characteristic object gets its
            // value set again by any later write; characteristic.getValue() is used only when no
            // operation was recorded.
            byte[] data = op != null && op.data != null ? op.data : characteristic.getValue();
            broadcastData(ACTION_DATA_WRITE, gatt, characteristic, data, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!isCurrent(gatt)) {
                return;
            }
            // Notifications are not queued operations, so they do not call finishOp, and they are
            // always reported with GATT_SUCCESS.
            broadcastData(ACTION_DATA_NOTIFY, gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor write only ends a notify operation; nothing is broadcast.
            if (isCurrent(gatt)) {
                finishOp(gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (!isCurrent(gatt)) {
                return;
            }
            finishOp(gatt.getDevice().getAddress());
            // The queue advances whatever the status, but only a successful read is broadcast,
            // with the RSSI as an int extra.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(ACTION_GATT_READ_RSSI)
                        .putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress())
                        .putExtra(EXTRA_DATA, rssi));
            }
        }
    };
}
