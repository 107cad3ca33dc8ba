/*
 * Connects, one at a time, to the devices of a selected BLE group that are not yet linked, then
 * reports completion. setGroupId fills pendingAddresses from the shared controller, and start arms
 * the timers and the result callback. Every later step runs as a message on the main-thread
 * ConnectHandler: MSG_CONNECT_DEVICE targets the head of the list, and a connected callback or a
 * per-device timeout removes it. An empty list or the overall deadline ends in stop followed by
 * onFinish. setGroupId must run before start, since start reads the list it builds.
 */
package app.ble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.gatt.ResultCallback;
import com.ti.ble.model.BleDeviceBase;
import util.Logger;
import common.AppState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task for connects to devices within a group.
 */
public class ConnectGroupController extends BleTaskController {

    /**
     * Addresses still to connect. The head of the list is the one being tried, and entries leave
     * it on connection or on timeout.
     */
    private List<String> pendingAddresses = new ArrayList<>();
    private int timeoutMs;
    /**
     * Address the handler most recently asked the controller to connect to; connection callbacks
     * for any other address are ignored.
     */
    private String currentAddress = "abcd001";

    private final ConnectHandler handler;
    /**
     * Only a connected event for currentAddress moves the sequence forward. Disconnects are left
     * to the per-device timeout.
     */
    private ResultCallback connectionListener = new ResultCallback() {
        @Override
        public void onResult(String bleAddress, boolean isConnected, int status) {
            Logger.log("ConnectBuilder onChanged address = " + bleAddress + ", connected =" + isConnected);

            if (pendingAddresses == null || pendingAddresses.isEmpty()) {
                Logger.log("error : groupBleDeviceList = " + pendingAddresses);
                return;
            }

            if (isConnected && ConnectGroupController.this.currentAddress.equals(bleAddress)) {
                // Cancels the 20 s per-device timer, so it cannot later remove the next address,
                // which becomes currentAddress once MSG_CONNECT_DEVICE runs.
                handler.removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
                pendingAddresses.remove(bleAddress);
                if (pendingAddresses.isEmpty()) {
                    handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OVER);
                } else {
                    handler.sendEmptyMessage(MSG_CONNECT_DEVICE);
                }
            }
        }
    };

    public ConnectGroupController(Context context) {
        super(context);

        timeoutMs = CONNECT_TIMEOUT;
        handler = new ConnectHandler(this);
    }

    @Override
    public void dismiss() {
        dismissDialog();
    }

    @Override
    public BleTaskController setGroupId(int groupId) {
        bleManager.selectGroup(groupId);
        Logger.log("groupID = 0x" + Integer.toHexString(groupId));

        pendingAddresses.clear();
        if (bleManager.getCurrentDeviceInfo() != null) {
            // With the device list, already connected devices and null entries are skipped.
            // Otherwise every key of the device map is queued, whatever its connection state.
            if (AppState.useDeviceList) {
                List<BleDeviceBase> list = bleManager.getCurrentDeviceInfo().getDevices();
                if (list != null) {
                    int number = list.size();
                    for (int i = 0; i < number; i++) {
                        BleDeviceBase deviceConfig = list.get(i);
                        if (deviceConfig == null) {
                            continue;
                        }
                        if (!bleManager.isDeviceConnected(deviceConfig.getAddress())) {
                            pendingAddresses.add(deviceConfig.getAddress());
                        }
                    }
                }
            } else {
                Map<String, BleDeviceBase> deviceMap = bleManager.getCurrentDeviceInfo().getDeviceMap();
                pendingAddresses.addAll(deviceMap.keySet());
            }
        }
        Logger.log("connectBleAddressList = " + pendingAddresses);

        return this;
    }

    @Override
    public void start() {
        // Clears any target address and disables the device before the run; without the device
        // list the current connection is also closed.
        bleManager.setConnectAddress(null);
        bleManager.setDeviceEnabled(false);

        if (!AppState.useDeviceList) {
            bleManager.closeController();
        }

        // With nothing to connect, the listener is told at once and stop resets state, so no
        // dialog is shown in that case.
        if (pendingAddresses.isEmpty()) {
            if (listener != null) {
                listener.onFinish();
            }
            stop();
            return;
        }

        bleManager.requestRescan();
        // Rescans after 2 s and then every 4 s until stop removes the message; the first connect
        // attempt follows after 100 ms.
        handler.sendEmptyMessageDelayed(MSG_BUILDER_TIMEOUT, 2000);
        handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 100);
        bleManager.addResultListener(connectionListener);

        showConnectingDialog();

        // The overall deadline scales with the list: three pending devices give 3 × 20000 = 60000
        // ms before MSG_BUILDER_FAILED ends the run.
        timeoutMs = pendingAddresses.size() * CONNECT_TIMEOUT;
        handler.sendEmptyMessageDelayed(MSG_BUILDER_FAILED, timeoutMs);
        setBusy(true);
    }

    /**
     * Cancels every message type the handler uses, detaches the callback and stops scanning, so no
     * late message or callback resumes work; it also runs on the empty-list path of start.
     */
    public void stop() {
        // 停止连接服务
        bleManager.setConnectAddress(null);

        handler.removeMessages(MSG_BUILDER_FAILED);
        handler.removeMessages(MSG_CONNECT_DEVICE_OVER);
        handler.removeMessages(MSG_BUILDER_TIMEOUT);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
        bleManager.removeResultListener(connectionListener);
        bleManager.stopScanning();

        dismissDialog();
        setBusy(false);
    }

    private static final int CONNECT_TIMEOUT = 20000;
    private static final int MSG_BUILDER_TIMEOUT = 20001;
    private static final int MSG_BUILDER_FAILED = 2001;
    private static final int MSG_CONNECT_DEVICE = 23471;
    private static final int MSG_RCV_CONNECT_DEVICE_TIMEOUT = 23482;
    private static final int MSG_CONNECT_DEVICE_OVER = 2000;

    /**
     * Runs every step on the main looper and reaches the controller through a weak reference, so
     * queued messages do not keep it alive; once it is collected, messages are dropped.
     */
    private static final class ConnectHandler extends Handler {
        private final WeakReference<ConnectGroupController> controllerRef;

        private ConnectHandler(ConnectGroupController that) {
            super(Looper.getMainLooper());
            controllerRef = new WeakReference<>(that);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectGroupController outer = controllerRef.get();
            if (outer == null) {
                return;
            }

            switch (msg.what) {
                case MSG_BUILDER_TIMEOUT:
                    outer.bleManager.requestRescan();
                    this.sendEmptyMessageDelayed(MSG_BUILDER_TIMEOUT, 4000);
                    break;
                case MSG_CONNECT_DEVICE_OVER:
                case MSG_BUILDER_FAILED:
                    // Success and the overall deadline share this path, so the listener cannot
                    // tell them apart. stop runs first, so isBusy is already false when onFinish
                    // fires.
                    outer.stop();
                    if (outer.listener != null) {
                        outer.listener.onFinish();
                    }
                    break;
                case MSG_CONNECT_DEVICE:
                    outer.bleManager.setConnectAddress(null);
                    int i = outer.pendingAddresses.size();
                    if (i > 0) {
                        // Takes the head of the list; the 20 s timer drops it if no matching
                        // connected callback arrives in time.
                        outer.currentAddress = outer.pendingAddresses.get(0);
                        outer.bleManager.setConnectAddress(outer.currentAddress);
                        this.sendEmptyMessageDelayed(MSG_RCV_CONNECT_DEVICE_TIMEOUT,
                                CONNECT_TIMEOUT);
                    } else {
                        this.sendEmptyMessage(MSG_CONNECT_DEVICE_OVER);
                    }
                    break;
                case MSG_RCV_CONNECT_DEVICE_TIMEOUT:
                    // A device that timed out is removed rather than retried, so each address gets
                    // one attempt per run.
                    outer.pendingAddresses.remove(outer.currentAddress);
                    if (!outer.pendingAddresses.isEmpty()) {
                        this.sendEmptyMessage(MSG_CONNECT_DEVICE);
                    } else {
                        this.sendEmptyMessage(MSG_CONNECT_DEVICE_OVER);
                    }
                    break;
            }
        }
    }

}
