/*
 * Runs a Bluetooth LE peripheral inside a bound Android service. It opens a GATT server with one
 * primary service, advertises service data built from the node id and group string, and trades
 * 16-byte AES-encrypted frames with the single central that enables notifications. Commands from
 * the public send methods go through insertPayload into a locked list. A single-thread poll loop
 * takes them one at a time, encrypts and notifies each, then waits until a 16-byte reply or a
 * timeout clears the busy flag. Incoming writes are decrypted and reported as broadcasts. A
 * main-looper handler clears busy, reports sent frames and drives a Bluetooth power cycle.
 * initState, run from onCreate, must come before any queue or busy method, and release nulls that
 * state again on destroy.
 */
package com.ti.ble.mesh;

import util.HexUtil;
import util.Logger;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import app.crypto.HexAes;
import com.ti.ble.mesh.utils.crypto.PrivateData;
import com.ti.ble.protocol.MonsterDataActionType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MeshService extends Service {

    /**
     * Status actions sent through broadcastStatus; their intents carry only EXTRA_MESH_ADDRESS and
     * EXTRA_MESH_STATUS.
     */
    private static final String ACTION_GATTSERVER_CONNECTED = "monster.ble.mesh.ACTION_GATTSERVER_CONNECTED";
    private static final String ACTION_GATTSERVER_JON_SUCCESS = "monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS";
    private static final String ACTION_GATTSERVER_DISCONNECTED = "monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED";
    private static final String ACTION_GATTSERVER_JOIN_FAIL = "monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL";
    /**
     * Data actions sent through broadcastData; these intents also carry the frame bytes in
     * EXTRA_MESH_DATA.
     */
    public final static String ACTION_MESH_DATA_CHECK_EXIST = "monster.ble.mesh.ACTION_MESH_DATA_CHECK_EXIST";
    public final static String ACTION_MESH_DATA_WRITE = "monster.ble.mesh.ACTION_MESH_DATA_WRITE";
    public final static String ACTION_MESH_DATA_READ = "monster.ble.mesh.ACTION_MESH_DATA_READ";
    public final static String ACTION_MESH_DATA_READ_SEND_OVER = "monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER";
    public final static String EXTRA_MESH_DATA = "monster.ble.mesh.EXTRA_MESH_DATA";
    public final static String EXTRA_MESH_ADDRESS = "monster.ble.mesh.EXTRA_MESH_ADDRESS";
    public final static String EXTRA_MESH_STATUS = "monster.ble.mesh.EXTRA_MESH_STATUS";
    /**
     * Every broadcast is restricted to this one package through Intent.setPackage, so receivers in
     * other apps never get them.
     */
    private static final String MESH_APP_PACKAGE_NAME = "com.jalrarix.monsterble.ezplay2";

    /**
     * Handled by MeshHandler on the main looper. 200 disables the adapter and schedules 201, which
     * re-enables the adapter once it reports off. 300 clears the busy flag.
     */
    private static final int MSG_RESTART_BT = 200;
    private static final int MSG_RESTART_POWERON = 201;
    private static final int MSG_RESTART_PACKET_RESPOND = 300;

    /**
     * 100 requeues a pending read looked up by msg.arg1. 101 and 102 report a write or read frame
     * that the poll loop has just notified.
     */
    private static final int MSG_REMOVE_POLL_SINGAL_CMD = 100;
    private static final int MSG_SEND_DATA_WRITE = 101;
    private static final int MSG_SEND_DATA_READ = 102;

    /**
     * Upper bound in milliseconds that the poll loop waits for busy to clear. After this the next
     * frame goes out even if no reply arrived.
     */
    private static final int POLL_BUSY_TIMEOUT = 3000;

    private BluetoothLeAdvertiser advertiser;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set after each frame is notified. Cleared by a reply, a new connection, a NONE or instant
     * insert, or stopPolling. Guarded by busyLock so that clearing can signal busyCondition and
     * wake awaitBusy.
     */
    private volatile boolean busy = false;
    private Lock busyLock;
    private Condition busyCondition;

    /**
     * Single thread that runs pollLoop, so at most one frame is in flight. stopPolling calls
     * shutdownNow, which interrupts a thread blocked in await.
     */
    private ExecutorService executor;

    private BluetoothGattServer gattServer;

    /**
     * Assigned only when addQppService builds the service. While it is null every notify in this
     * class is skipped.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    private MeshHandler handler;

    /**
     * FIFO list guarded by queueLock. insertPayload appends and prunes it, takePayload removes the
     * head, and queueCondition wakes the waiting poll loop.
     */
    private List<Payload> payloadQueue;
    private Lock queueLock;
    private Condition queueCondition;

    private AdvertiseCallback advertiseCallback;
    /**
     * Drives pollLoop's while condition. It is set lazily by the first insertPayload through
     * startPolling.
     */
    private boolean polling = false;
    /**
     * Starts at -1. buildAdvertiseData copies it into byte 1 of the service data.
     */
    private byte nodeId = -1;
    /**
     * The one central that receives notifications. It is set once in onDescriptorWriteRequest
     * while it is null and cleared on disconnect.
     */
    private BluetoothDevice serverNotifyDevice;
    /**
     * Address of the joined central; it is reported in status broadcasts and logs.
     */
    private String advDestAddress = "";
    /**
     * Copied into byte 2 of the login response; it is set through setDeviceCount.
     */
    private byte sequence = 1;
    /**
     * Spliced into the advertised service-data UUID. For example, "abcd" gives
     * 0000abcd-0000-1000-8000-00805f9b34fb.
     */
    private String uuidPrefix = "";

    private final IBinder binder = new LocalBinder();
    /**
     * Wraps closeGattServer so it can be posted or run as a Runnable.
     */
    private Runnable closeGattRunnable = new Runnable() {
        @Override
        public void run() {
            closeGattServer();
        }
    };

    /**
     * Handles requests from the connected central. Every reply goes through gattServer, so these
     * callbacks rely on the server opened in startAdvertising still being set.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Logger.debug("onCharacteristicReadRequest");
            Logger.debug("characteristic value = " + HexUtil.toHexString(characteristic.getValue()));
            // Answers with the whole stored value and echoes the requested offset. The value is
            // not sliced by that offset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    offset,
                    characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // The write is acknowledged by echoing the received bytes before any decoding, so the
            // central gets GATT_SUCCESS even if parsing below fails.
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        offset,
                        value);
            }

            //login and return login response (aes encrypt)
            try {
                // Login frame: 19 bytes starting with 0x06, where bytes 3 to 18 are a 16-byte
                // challenge encrypted with the stored key. An empty write throws on value[0]; the
                // catch below only logs it, and the second block then ignores it because its
                // length is not 16.
                if (value[0] == 0x06 && value.length == 19) {
                    byte[] aesCriptCode = new byte[16];
                    System.arraycopy(value, 3, aesCriptCode, 0, 16);

                    byte[] encryptStandard = HexAes.encrypt(
                            HexAes.hexToBytes(PrivateData.getKey(getApplicationContext())), aesCriptCode);
                    Logger.debug("encryptString  == " + HexAes.bytesToHex(encryptStandard));

                    // Only bytes 0 to 2 of this template survive: the 16 cipher bytes overwrite
                    // indices 3 to 18, and byte 2 is then replaced. For example, with sequence 5
                    // the notification is 07 00 05 followed by the 16 cipher bytes.
                    byte[] resp = new byte[]{
                            0x07, 0, 0x10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
                    };
                    System.arraycopy(encryptStandard, 0, resp, 3, 16);

                    resp[2] = getSequence();
                    if (null != serverNotifyDevice && null != notifyCharacteristic) {
                        notifyCharacteristic.setValue(resp);
                        gattServer.notifyCharacteristicChanged(serverNotifyDevice, notifyCharacteristic, false);
                    }

                    // The return keeps the second block below from also handling this frame as a
                    // reply.
                    broadcastStatus(ACTION_GATTSERVER_CONNECTED, getAdvDestAddress(), 0);
                    return;
                } else if (value.length == 16) {
                    String sgStandardKey = PrivateData.getKey(getApplicationContext());
                    byte[] decryptData = HexAes.decrypt(
                            HexAes.hexToBytes(sgStandardKey), value);
                    if (decryptData[0] == 0x09) {
                        Logger.info("-----RECEIVE INFO------");
                        int[] arrDecrypt = new int[16];
                        for (int i = 0; i < 16; i++) {
                            arrDecrypt[i] = decryptData[i] & 0xFF;
                        }

                        // When plaintext byte 2 equals 1, the central gets an encrypted 16-byte
                        // frame starting 0a 00 02, with the rest zero.
                        if (decryptData[2] == 1) {
                            byte[] resp = new byte[]{
                                    0x0a, 0, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                            };
                            byte[] finalData = HexAes.encrypt(HexAes.hexToBytes(sgStandardKey),
                                    resp);
                            if (null != serverNotifyDevice && null != notifyCharacteristic) {
                                notifyCharacteristic.setValue(finalData);
                                gattServer.notifyCharacteristicChanged(serverNotifyDevice, notifyCharacteristic, false);
                            }
                        }
                        // Plaintext bytes 5 and 6 become the CHECK_EXIST payload, sent together
                        // with the writer's address.
                        byte[] sequenceBytes = new byte[]{decryptData[5], decryptData[6]};
                        broadcastData(ACTION_MESH_DATA_CHECK_EXIST, device.getAddress(), sequenceBytes, 0);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Every 16-byte write that reached this point counts as a reply. For 0x0B frames,
                // byte 3 is logged as the node id and byte 4 is the buffer index whose pending
                // read is dropped. Writes of any other length produce no broadcast.
                if (value.length == 16) {
                    String sgStandardKey = PrivateData.getKey(getApplicationContext());
                    byte[] decryptData = HexAes.decrypt(
                            HexAes.hexToBytes(sgStandardKey), value);
                    Logger.debug("command response: " + HexAes.bytesToHex(decryptData));
                    if (decryptData != null && decryptData.length > 5 && decryptData[0] == 0x0B) {
                        int recvIndex = decryptData[4] & 0xFF;
                        int nodeId = decryptData[3] & 0xFF;
                        Logger.debug("RECEIVED_DATA recv index = "
                                + recvIndex
                                + ", attr = "
                                + getAttrByIndex((byte) recvIndex)
                                + ", nodeid = 0x"
                                + Integer.toHexString(nodeId)
                                + ", rcvData = " + HexUtil.toHexString(decryptData));
                        pendingReads.remove(recvIndex);
                    }

                    //release the busy state so the next queued packet can be sent
                    handler.sendEmptyMessage(MSG_RESTART_PACKET_RESPOND);

                    // The full plaintext is broadcast as ACTION_MESH_DATA_READ whatever its first
                    // byte.
                    broadcastData(ACTION_MESH_DATA_READ,
                            device.getAddress(), decryptData, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Logger.debug("device addr = " + device.getAddress() + ", getAdvDestAddress = " + getAdvDestAddress() +
                    ", server connection new state = " + Integer.toString(newState) + ", status = " + status);
            // A new connection drops everything queued and clears busy. This keeps commands meant
            // for an earlier link from being sent, and the poll loop is not left waiting.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug("GATT SERVER STATE_CONNECTED , had connected device = " + getAdvDestAddress() + ", nodeid = 0x" + Integer.toHexString(getNodeId() & 0xFF));
                clearQueue();
                clearBusy();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.debug("GATT SERVER STATE_DISCONNECTED " + getAdvDestAddress() + ", nodeid = 0x" + Integer.toHexString(getNodeId() & 0xFF));
                // After a disconnect, advertising stops and notifyDevice does nothing until some
                // central enables notifications again. The GATT server itself stays open.
                stopAdvertising();
                serverNotifyDevice = null;
                broadcastStatus(ACTION_GATTSERVER_DISCONNECTED, getAdvDestAddress(), status);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            Logger.debug("onDescriptorReadRequest");
            Logger.debug("value = " + HexAes.bytesToHex(descriptor.getValue()));
            // Descriptor reads return the descriptor's stored value. For the two descriptors added
            // in addQppService, that is the bytes set there.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    offset,
                    descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset,
                                             byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            Logger.debug("Our gatt server descriptor was written.");
            Logger.debug("device: " + device.getAddress());
            Logger.debug("value = " + HexAes.bytesToHex(value));
            if (responseNeeded) {
                // The response carries the descriptor's stored value, not the written bytes. The
                // write is never saved into the descriptor.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        offset,
                        descriptor.getValue());
            }
            String joinAddress = device.getAddress();
            Logger.debug("AdvDestAddress = " + getAdvDestAddress() + ", joinAddress = " + joinAddress);
            // Only the first central to write the enable-notification value while none is
            // registered becomes the target. Later centrals, and disable writes, are acknowledged
            // and otherwise ignored.
            if (serverNotifyDevice == null
                    && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                setAdvDestAddress(device.getAddress());

                serverNotifyDevice = device;
                broadcastStatus(ACTION_GATTSERVER_JON_SUCCESS, device.getAddress(), 0);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            Logger.debug("Our gatt server on execute write.");
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Logger.info("device Address = " + device.getAddress() + ", onNotificationSent status = " + status);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            Logger.debug("onServiceAdded status " + status);
        }

    };

    private AtomicInteger indexCounter = new AtomicInteger();
    /**
     * Buffer index to request bytes. An entry is removed when a 0x0B reply names its index, or by
     * MSG_REMOVE_POLL_SINGAL_CMD, which also requeues it.
     */
    private Map<Integer, byte[]> pendingReads = new ConcurrentHashMap<>();

    /**
     * Last 4-byte value sent by sendGroupData. It starts zeroed, so four zero bytes given first
     * match it and are skipped.
     */
    private byte[] lastPayload = new byte[4];

    private volatile int pollDelay = 150;
    private volatile int dataCount;

    /**
     * Each round waits until busy is clear or POLL_BUSY_TIMEOUT passes, then blocks for a payload
     * and sends it. Because sendPacket sets busy, the next round waits for a reply. For example,
     * if a write goes out at 0 ms and no reply comes, the next frame follows about 3000 ms later.
     * polling is checked again after the wait so that stopPolling ends the loop; exceptions are
     * logged and the loop continues.
     */
    private Runnable pollLoop = new Runnable() {
        @Override
        public void run() {
            while (polling) {
                try {
                    awaitBusy(POLL_BUSY_TIMEOUT);
                    if (polling) {
                        Payload ph = takePayload();
                        if (null != ph) {
                            sendPacket(ph.data.array(), ph.type);

                            // Reporting goes through the handler, so broadcasts run on the main
                            // thread after the frame has been notified.
                            if (ph.type == MonsterDataActionType.DATA_WRITE) {
                                handler.obtainMessage(MSG_SEND_DATA_WRITE, ph)
                                        .sendToTarget();
                            } else if (ph.type == MonsterDataActionType.DATA_READ) {
                                handler.obtainMessage(MSG_SEND_DATA_READ, ph)
                                        .sendToTarget();
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Empties the list and signals queueCondition so a thread blocked in takePayload wakes. After
     * release has nulled the fields, the call throws inside the try and the exception is only
     * logged.
     */
    private void clearQueue() {
        try {
            if (null != queueLock) {
                queueLock.lock();
            }
            payloadQueue.clear();
            queueCondition.signalAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != queueLock) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Advertising and the server are shut first so no new traffic arrives. stopPolling still uses
     * the executor, locks and list, so those are nulled only after it runs.
     */
    private void release() {
        stopAdvertising();
        closeGattServer();
        stopPolling();
        executor = null;
        busyLock = null;
        busyCondition = null;
        queueLock = null;
        queueCondition = null;
        payloadQueue = null;
        handler = null;
    }

    /**
     * Dropping the reference makes the next startAdvertising open a fresh server and add the
     * service again. Clearing the queue keeps stale frames from going to a later link.
     */
    private void closeGattServer() {
        Logger.debug("gattServerClose close");
        if (gattServer != null) {
            Logger.debug("mGattServer close");
            gattServer.close();
            gattServer = null;
        }
        clearQueue();
    }

    /**
     * Linear search over the enum constants. It returns MeshBufferIndexAttr.none when no constant
     * has that index, so callers never get null.
     */
    private MeshBufferIndexAttr getAttrByIndex(byte index) {
        MeshBufferIndexAttr result = MeshBufferIndexAttr.none;
        for (MeshBufferIndexAttr ma : MeshBufferIndexAttr.values()) {
            if (ma.getIndex() == index) {
                result = ma;
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing silently without a joined central or the notify characteristic. The false
     * argument sends a notification rather than an indication.
     */
    private void notifyDevice(byte[] content) {
        if (null != serverNotifyDevice && null != notifyCharacteristic) {
            Logger.debug("in_sendCommand mServerNotifyDevice address = " + serverNotifyDevice.getAddress());
            notifyCharacteristic.setValue(content);
            gattServer.notifyCharacteristicChanged(serverNotifyDevice, notifyCharacteristic, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Hands same-process binding clients a direct reference, so they call the public methods on
     * this instance.
     */
    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    public String getAdvDestAddress() {
        return advDestAddress;
    }

    public byte getNodeId() {
        return nodeId;
    }

    /**
     * Called once from onCreate. Every lock, condition and list used by the queue and busy methods
     * comes from here.
     */
    private void initState() {
        handler = new MeshHandler(this);

        busyLock = new ReentrantLock();
        busyCondition = busyLock.newCondition();
        executor = Executors.newSingleThreadExecutor();

        payloadQueue = new ArrayList<>();
        queueLock = new ReentrantLock();
        queueCondition = queueLock.newCondition();
    }

    /**
     * Plain queue entry: not a poll and not group control.
     */
    private void queueCommand(byte[] cmd, MonsterDataActionType type, boolean instant) {
        insertPayload(cmd, type, instant, false, false);
    }

    /**
     * No signal here, because waiters in awaitBusy only need waking when busy is cleared.
     */
    private void setBusy() {
        try {
            if (null != busyLock) {
                busyLock.lock();
            }
            busy = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != busyLock) {
                busyLock.unlock();
            }
        }
    }

    /**
     * Only frames of exactly 16 bytes go out. Others return before setBusy, so the poll loop moves
     * on at once. Byte 2 is logged as the node id and byte 3 as the buffer index. The frame is
     * encrypted with the stored key, then notified, and busy is set last. If encryption throws,
     * busy stays clear.
     */
    private void sendPacket(byte[] originalCmd, MonsterDataActionType type) {
        if (originalCmd.length != 16) {
            return;
        }

        try {
            byte index = (byte) (originalCmd[3] & 0xFF);
            MeshBufferIndexAttr attr = getAttrByIndex(index);
            Logger.debug("SEND_DATA"
                    + " index = "
                    + Integer.toHexString(index)
                    + ", nodeId = 0x"
                    + Integer.toHexString(originalCmd[2] & 0xFF)
                    + ", attr = "
                    + attr
                    + ", original cmd = " + HexAes.bytesToHex(originalCmd)
                    + ", type = " + type);


            byte[] cmd = HexAes.encrypt(
                    HexAes.hexToBytes(
                            PrivateData.getKey(getApplicationContext())),
                    originalCmd);

            notifyDevice(cmd);
            setBusy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears busy and the queue so the loop is woken from either wait. shutdownNow then interrupts
     * the executor thread.
     */
    private void stopPolling() {
        if (!isPolling()) {
            return;
        }

        polling = false;
        clearBusy();
        clearQueue();
        executor.shutdownNow();
    }

    /**
     * Waits once while the list is empty, then removes the head. If it is woken with the list
     * still empty (for example by clearQueue) or interrupted, the exception is logged and null is
     * returned, which pollLoop skips.
     */
    private Payload takePayload() {
        try {
            if (null != queueLock) {
                queueLock.lock();
            }
            if (payloadQueue.isEmpty()) {
                queueCondition.await();
            }
            return payloadQueue.remove(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != queueLock) {
                queueLock.unlock();
            }
        }
        return null;
    }

    /**
     * Waits only while busy, and returns on a signal, on the timeout or on an interrupt. busy is
     * not checked again afterwards, so the caller proceeds in all three cases.
     */
    private void awaitBusy(int timeout) {
        try {
            if (null != busyLock) {
                busyLock.lock();
            }
            if (busy) {
                busyCondition.await(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != busyLock) {
                busyLock.unlock();
            }
        }
    }

    /**
     * synchronized so concurrent callers prune and append one at a time. Rules by type: NONE and
     * instant DATA_WRITE empty the list and clear busy, so the new frame is next; a non-instant
     * DATA_WRITE prunes superseded entries; DATA_READ only appends.
     */
    private synchronized void insertPayload(byte[] cmd, MonsterDataActionType type,
                                            boolean instant, boolean isPoll, boolean isGroupCtl) {
        if (!polling) {
            startPolling();
        }

        try {
            if (null != queueLock) {
                queueLock.lock();
            }

            switch (type) {
                case NONE:
                    payloadQueue.clear();
                    clearBusy();
                    break;
                case DATA_WRITE:
                    if (instant) {
                        payloadQueue.clear();
                        clearBusy();
                    } else {
                        // The new command's byte 2 (seq) and byte 3 (attribute index) decide which
                        // queued writes it replaces.
                        byte ph_seq = (byte) (cmd[2] & 0xFF);
                        MeshBufferIndexAttr ph_attr = getAttrByIndex((byte) (cmd[3] & 0xFF));
                        Iterator<Payload> it = payloadQueue.iterator();
                        // drop queued reads/polls and writes superseded by this command
                        while (it.hasNext()) {
                            Payload ph = it.next();

                            String removeDesc;
                            // Queued polls and reads are always removed by a non-instant write.
                            // Queued entries of any other non-write type are kept.
                            if (!ph.poll && ph.type != MonsterDataActionType.DATA_READ) {
                                if (ph.type != MonsterDataActionType.DATA_WRITE) {
                                    continue;
                                }
                                byte[] queuePayload = ph.data.array();
                                byte queue_seq = (byte) (queuePayload[2] & 0xFF);
                                MeshBufferIndexAttr queueIndexAttr = getAttrByIndex((byte) (queuePayload[3] & 0xFF));
                                if (queuePayload.length != 16) {
                                    continue;
                                }
                                // Group-control writes replace each other when byte 2 matches. For
                                // example, two setMeshData calls with the same seq leave only the
                                // later frame queued.
                                if (isGroupCtl && ph.isGroupCtl) {
                                    if (ph_seq != queue_seq) {
                                        continue;
                                    }
                                    it.remove();
                                    removeDesc = "###remove same volume control cmd, ph = " + ph;
                                } else {
                                    // Otherwise a queued write is removed only when both the new
                                    // and the queued command resolve to eq_set; every other pair
                                    // is kept.
                                    if (ph_attr != MeshBufferIndexAttr.eq_set || ph_attr != queueIndexAttr) {
                                        continue;
                                    }
                                    it.remove();
                                    removeDesc = "###remove same EQ control cmd, ph = " + ph;
                                }
                            } else {
                                it.remove();
                                removeDesc = "###remove poll or read, ph = " + ph;
                            }

                            Logger.debug(removeDesc);
                        }
                    }
                    break;
                case DATA_READ:
                    break;
            }
            // Payload.equals compares only the frame bytes and the type, so an identical frame
            // already queued is not added twice, whatever its poll or group flags. The signal
            // wakes takePayload.
            Payload ph = new Payload(cmd, type, instant, isPoll, isGroupCtl);
            if (!payloadQueue.contains(ph)) {
                payloadQueue.add(ph);
                Logger.debug("222 payloadQueue add = " + ph);
            }
            Logger.debug("333 payloadList  = " + payloadQueue);
            queueCondition.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != queueLock) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Builds the service only when the server lacks it, so a second call on the same server
     * changes nothing.
     */
    private void addQppService() {
        Logger.debug("addQPPService");
        if (gattServer == null) {
            Logger.debug("addQPPService mGattServer is null; return!");
            return;
        }

        BluetoothGattService service = gattServer.getService(
                UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"));
        if (service == null) {
            //Characteristic the remote device writes commands to.
            BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("d44bc439-abfd-45a2-b575-925416129600"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // 0x2901 is the standard Characteristic User Description descriptor. Its value here is
            // the ASCII bytes set on the next line.
            readCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ));

            readCharacteristic.getDescriptors().get(0).setValue("1.2".getBytes());
            //Notify characteristic used to send commands to the remote device.
            BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            // 0x2902 is the standard Client Characteristic Configuration descriptor. A central's
            // write to it arrives in onDescriptorWriteRequest, which is where a device joins.
            writeCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ
                            | BluetoothGattDescriptor.PERMISSION_WRITE));

            // This stored value is what descriptor reads, and responses to descriptor writes, send
            // back.
            writeCharacteristic.getDescriptors().get(0).setValue("0".getBytes());

            service = new BluetoothGattService(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(readCharacteristic);
            service.addCharacteristic(writeCharacteristic);
            // Stored before addService. Adding the service completes asynchronously, and the
            // result is only logged in onServiceAdded.
            notifyCharacteristic = writeCharacteristic;
            gattServer.addService(service);
        }
    }

    /**
     * Status broadcasts carry no data extra.
     */
    private void broadcastStatus(String action, String address, int status) {
        final Intent intent = new Intent(action);
        intent.setPackage(MESH_APP_PACKAGE_NAME);
        intent.putExtra(EXTRA_MESH_ADDRESS, address);
        intent.putExtra(EXTRA_MESH_STATUS, status);
        sendBroadcast(intent);
    }

    private void broadcastData(String action, String address, byte[] data, int status) {
        final Intent intent = new Intent(action);
        intent.setPackage(MESH_APP_PACKAGE_NAME);
        intent.putExtra(EXTRA_MESH_DATA, data);
        intent.putExtra(EXTRA_MESH_ADDRESS, address);
        intent.putExtra(EXTRA_MESH_STATUS, status);
        sendBroadcast(intent);
    }

    /**
     * The adapter and advertiser are fetched once here. When no key is stored, or reading it
     * throws, a key is created from a fixed input and saved.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        initState();
        try {
            if (PrivateData.getKey(this) == null) {
                try {
                    PrivateData.saveKey(this, PrivateData.createKey("123456"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            try {
                PrivateData.saveKey(this, PrivateData.createKey("123456"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * release runs after the framework teardown and stops advertising, the server and the poll
     * loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    public byte getSequence() {
        return sequence;
    }

    public String getGroupIdString() {
        return uuidPrefix;
    }

    public boolean isPolling() {
        return polling;
    }

    /**
     * Service data is 16 bytes with the node id in byte 1. For example, node id 0x12 with group
     * "abcd" advertises 02 12 00 00 01 and eleven zeros under UUID
     * 0000abcd-0000-1000-8000-00805f9b34fb.
     */
    private AdvertiseData buildAdvertiseData() {

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

        byte adData[] = new byte[]{
                2, 0, 0, 0,
                (byte) 1,
                0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0
        };
        adData[1] = getNodeId();
        String serviceUUIDstr = "0000"
                + getGroupIdString()
                + "-0000-1000-8000-00805f9b34fb";

        dataBuilder.addServiceData(ParcelUuid.fromString(serviceUUIDstr), adData);

        Logger.debug("Adv data: " + HexUtil.toHexString(adData));
        Logger.debug("UUID: " + serviceUUIDstr);

        return dataBuilder.build();
    }

    /**
     * A timeout of 0 means the advertisement runs until stopAdvertising is called.
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        settingsBuilder.setTimeout(0);
        return settingsBuilder.build();
    }

    /**
     * signalAll wakes every thread blocked in awaitBusy at once.
     */
    private void clearBusy() {
        try {
            if (null != busyLock) {
                busyLock.lock();
            }
            busy = false;
            busyCondition.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != busyLock) {
                busyLock.unlock();
            }
        }
    }

    /**
     * Only queues the leave frame and stops advertising. The server stays open and polling keeps
     * running.
     */
    public synchronized void stop() {
        sendLeaveCommand();
    }

    /**
     * Frame layout: seq in byte 2, mux1 in bytes 3 and 5, the value length plus one in byte 4, and
     * the value from byte 6. A value must be 10 bytes or fewer; longer ones are dropped silently.
     * For example, cmd {1,2} gives byte 4 = 3 and bytes 6 and 7 = 1, 2. The NONE type empties the
     * queue first.
     */
    public void sendAlarmData(byte seq, byte mux1, byte[] cmd) {
        byte[] sendData = {
                0x02, 0x00, seq, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        if (cmd.length >= sendData.length - 5) {
            return;
        }
        sendData[3] = mux1;
        sendData[4] = (byte) (cmd.length + 1);
        sendData[5] = mux1;
        for (int i = 0; i < cmd.length; i++) {
            sendData[i + 6] = cmd[i];
        }
        queueCommand(sendData, MonsterDataActionType.NONE, false);
    }

    /**
     * Same layout, with fixed bytes 3 to 5 and the new node id in byte 6. The NONE type empties
     * the queue and clears busy.
     */
    public void changeNodeId(byte seq, byte newNodeId) {
        byte[] cmd = {
                0x02, 0x00, seq, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        cmd[3] = 0x20;
        cmd[4] = 0x02;
        cmd[5] = (byte) 0xF5;
        cmd[6] = newNodeId;
        queueCommand(cmd, MonsterDataActionType.NONE, false);
    }

    /**
     * Read request with attr in bytes 3 and 5. It is queued behind pending frames, and a later
     * non-instant write removes it.
     */
    public void requestMeshData(byte seq, byte attr) {
        byte[] cmd = {
                0x02, 0x00, seq, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        cmd[3] = attr;
        cmd[4] = 0x04;
        cmd[5] = attr;
        queueCommand(cmd, MonsterDataActionType.DATA_READ, false);
    }

    /**
     * Same bytes as requestMeshData but flagged as a poll. Because equals ignores that flag, an
     * identical queued request blocks it, and the reverse also holds.
     */
    public void pollMeshData(byte seq, byte attr) {
        byte[] cmd = {
                0x02, 0x00, seq, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        cmd[3] = attr;
        cmd[4] = 0x04;
        cmd[5] = attr;
        insertPayload(cmd, MonsterDataActionType.DATA_READ, false, true, false);
    }

    /**
     * NONE type: the queue is emptied and this frame goes next. Advertising stops right away, not
     * after the frame is sent.
     */
    public void sendLeaveCommand() {
        Logger.debug("~~~~~~~~~~~~ sendMeshLeaveCommand");
        byte[] cmd = new byte[]{
                0x0C, 0, 0, 0, 0x0C, 0, 0, 0, 0x0C, 0, 0, 0, 0x0C, 0, 0, 0
        };
        queueCommand(cmd, MonsterDataActionType.NONE, true);
        stopAdvertising();
    }

    public void setAdvDestAddress(String address) {
        Logger.debug("connect address = " + address);
        advDestAddress = address;
    }

    public void setNodeId(byte nodeid) {
        this.nodeId = nodeid;
    }

    /**
     * Stored as the sequence byte that fills byte 2 of the login response.
     */
    public void setDeviceCount(byte sequence) {
        this.sequence = sequence;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public void setPollDelay(int pollDelay) {
        this.pollDelay = pollDelay;
    }

    public void setGroupIdString(String uuidPrefix) {
        this.uuidPrefix = uuidPrefix;
    }

    /**
     * Opens the server on the first call or after closeGattServer. Advertise data is rebuilt from
     * the current node id and group string on every call, so set those first. Reusing the callback
     * means a repeat start reports ADVERTISE_FAILED_ALREADY_STARTED, which AdvertisingCallback
     * ignores.
     */
    public synchronized void startAdvertising() {
        Logger.debug("startAdvertising start");
        if (null == gattServer) {
            gattServer = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(this, gattServerCallback);
            addQppService();
        }

        if (advertiseCallback == null) {
            advertiseCallback = new AdvertisingCallback();
        }

        if (advertiser != null) {
            Logger.debug("Service: Starting Advertising");
            advertiser.startAdvertising(buildAdvertiseSettings(), buildAdvertiseData(), advertiseCallback);
        }
    }

    /**
     * Runs pollLoop on the executor. Called lazily by insertPayload.
     */
    public void startPolling() {
        if (isPolling()) {
            return;
        }

        polling = true;
        executor.execute(pollLoop);
    }

    /**
     * The callback is nulled so the next start creates a new one.
     */
    public synchronized void stopAdvertising() {
        Logger.debug("stopAdvertising start");
        if (advertiser != null && advertiseCallback != null) {
            Logger.debug("Service: Stopping Advertising");
            advertiser.stopAdvertising(advertiseCallback);
            advertiseCallback = null;
        }
    }

    /**
     * Same layout and 10-byte limit as sendAlarmData. It is queued as a non-instant write, which
     * prunes queued reads, polls and eq_set writes.
     */
    public void sendMeshData(byte seq, byte mux1, byte[] value) {
        byte[] sendData = {
                0x02, 0x00, seq, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        if (value.length >= sendData.length - 5) {
            return;
        }
        sendData[3] = mux1;
        sendData[4] = (byte) (value.length + 1);
        sendData[5] = mux1;
        for (int i = 0; i < value.length; i++) {
            sendData[i + 6] = value[i];
        }
        queueCommand(sendData, MonsterDataActionType.DATA_WRITE, false);
    }

    //skip a payload identical to the last one sent
    public void sendGroupData(byte mux1, byte[] value) {
        // Group frame: fixed header bytes with 0x89 in byte 2, mux1 in byte 3, the value length
        // (without the plus one) in byte 4, and the value from byte 5. Only 4-byte values are
        // compared with lastPayload. For example, {1,2,3,4} sent twice drops the second, while a
        // 3-byte value is always queued. As an instant write it empties the queue and clears busy.
        byte[] sendData = {
                0x03, 0x00, (byte) 0x89, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        if (value.length >= sendData.length - 5) {
            return;
        }
        if (value.length == lastPayload.length) {
            boolean same = true;
            for (int i = 0; i < lastPayload.length; i++) {
                if (value[i] != lastPayload[i]) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
            System.arraycopy(value, 0, lastPayload, 0, lastPayload.length);
        }
        sendData[3] = mux1;
        sendData[4] = (byte) (value.length);
        for (int i = 0; i < value.length; i++) {
            sendData[i + 5] = value[i];
        }
        queueCommand(sendData, MonsterDataActionType.DATA_WRITE, true);
    }

    /**
     * Like sendMeshData but flagged as group control, so it replaces a queued group-control write
     * that has the same seq.
     */
    public void setMeshData(byte seq, byte mux1, byte[] value) {
        byte[] sendData = {
                0x02, 0x00, seq, 0x00, 0x04, 0x04, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        if (value.length >= sendData.length - 5) {
            return;
        }
        sendData[3] = mux1;
        sendData[4] = (byte) (value.length + 1);
        sendData[5] = mux1;
        for (int i = 0; i < value.length; i++) {
            sendData[i + 6] = value[i];
        }
        insertPayload(sendData, MonsterDataActionType.DATA_WRITE, false, false, true);
    }

    /**
     * One queued frame. ByteBuffer.wrap shares the caller's array rather than copying it, so the
     * caller must not change the array after queuing.
     */
    private class Payload {
        private final ByteBuffer data;
        private final MonsterDataActionType type;
        private final boolean instant;
        private final boolean isGroupCtl;
        private final boolean poll;

        private Payload(byte[] data, MonsterDataActionType type, boolean instant, boolean poll, boolean isGroupCtl) {
            this.data = ByteBuffer.wrap(data);
            this.type = type;
            this.poll = poll;
            this.isGroupCtl = isGroupCtl;
            this.instant = instant;
        }

        /**
         * Equality uses only the frame bytes and the type. The instant, poll and group flags are
         * ignored, matching hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Payload other = (Payload) obj;
            if (!other.data.equals(this.data) || other.type != this.type) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(data, type);
        }

        @Override
        public String toString() {
            return "originalCmd = " + HexUtil.toHexString(this.data.array())
                    + ", type = " + type
                    + ", poll = " + poll
                    + ", isGroupCtl = " + isGroupCtl + "\n";
        }
    }

    /**
     * Holds the service weakly, so pending delayed messages do not keep a destroyed service alive.
     * A cleared reference makes every message a no-op.
     */
    private static class MeshHandler extends Handler {
        private WeakReference<MeshService> serviceRef;

        public MeshHandler(MeshService service) {
            super(Looper.getMainLooper()); // 指定looper
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MeshService service = serviceRef.get();
            if (null == service) {
                return;
            }
            switch (msg.what) {
                case MSG_RESTART_PACKET_RESPOND: {
                    // Removes any other pending restart, such as the 300 ms one, when a real reply
                    // clears busy first.
                    removeMessages(MSG_RESTART_PACKET_RESPOND);
                    service.clearBusy();
                    break;
                }
                case MSG_REMOVE_POLL_SINGAL_CMD: {
                    int index = msg.arg1;
                    // Taking the entry out of pendingReads first means an index is requeued at
                    // most once.
                    byte[] requestData = service.pendingReads.remove(index);
                    if (null != requestData) {
                        service.queueCommand(requestData, MonsterDataActionType.DATA_READ, false);
                    }
                    break;
                }
                case MSG_SEND_DATA_WRITE: {
                    Object obj = msg.obj;
                    if (obj instanceof Payload) {
                        Payload ph = (Payload) obj;
                        if (ph.type == MonsterDataActionType.DATA_WRITE) {
                            byte[] data = ph.data.array();
                            // A group frame (0x03 with byte 2 = 0x89) gets busy cleared after 300
                            // ms. The poll loop then moves on without waiting the full
                            // POLL_BUSY_TIMEOUT for a reply.
                            if (data.length > 5 && data[0] == 0x03) {
                                int seq = data[2] & 0xFF;
                                if (seq == 0x89) {
                                    sendEmptyMessageDelayed(MSG_RESTART_PACKET_RESPOND, 300);
                                }
                            }

                            //broadcast the written command
                            service.broadcastData(ACTION_MESH_DATA_WRITE,
                                    service.serverNotifyDevice != null ? service.serverNotifyDevice.getAddress() : "",
                                    ph.data.array(), 0);
                        }
                    }
                    break;
                }
                case MSG_SEND_DATA_READ: {
                    Object obj = msg.obj;
                    if (obj instanceof Payload) {
                        Payload ph = (Payload) obj;
                        if (ph.type == MonsterDataActionType.DATA_READ) {
                            service.broadcastData(ACTION_MESH_DATA_READ_SEND_OVER,
                                    service.serverNotifyDevice != null ? service.serverNotifyDevice.getAddress() : "",
                                    ph.data.array(), 0);
                        }
                    }
                    break;
                }
                // Queues the leave frame and closes the server. If the adapter is enabled, it is
                // disabled and checked again 2500 ms later.
                case MSG_RESTART_BT: {
                    Logger.debug("MSG_RESTART_BT , bt state = " + service.bluetoothAdapter.getState());
                    if (null == service.bluetoothAdapter) {
                        return;
                    }
                    service.stop();
                    service.closeGattServer();
                    if (!service.bluetoothAdapter.isEnabled()) {
                        return;
                    }
                    service.bluetoothAdapter.disable();
                    sendEmptyMessageDelayed(MSG_RESTART_POWERON, 2500);
                    break;
                }
                case MSG_RESTART_POWERON: {
                    Logger.debug("MSG_RESTART_POWERON , bt state = " + service.bluetoothAdapter.getState());
                    if (null == service.bluetoothAdapter) {
                        return;
                    }

                    int state = service.bluetoothAdapter.getState();
                    // Once the adapter reports off it is re-enabled, otherwise this check repeats
                    // every 2500 ms. The GATT server is not reopened here; a later
                    // startAdvertising does that.
                    if (state == BluetoothAdapter.STATE_OFF) { // BT power off
                        service.bluetoothAdapter.enable();
                        return;
                    }
                    // not off yet, check again later
                    sendEmptyMessageDelayed(MSG_RESTART_POWERON, 2500);
                    break;
                }
            }
        }
    }

    /**
     * Start failures other than already-started are broadcast as JOIN_FAIL, with the error code as
     * the status.
     */
    private class AdvertisingCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            Logger.debug("$$$$$$$$$$$$4Advertising failed error = " + errorCode);
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED) {
                broadcastStatus(ACTION_GATTSERVER_JOIN_FAIL, getAdvDestAddress(), errorCode);
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.debug("Advertising successfully started");
        }
    }
}
