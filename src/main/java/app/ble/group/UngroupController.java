/*
 * Ungroups a list of devices through a handler state machine on the main looper, moving
 * currentPosition along configBleDeviceList. setGroupId or setDevices fills the list and
 * configGroupID. start() then rescans, sizes the per-device flag arrays, registers dataListener
 * and connectionListener, and posts MSG_UNGROUP_START. The listeners only post messages, while the
 * handler owns the position, the flags and the timeouts. reset() tears everything down on success,
 * on final failure or after any exception.
 */
package app.ble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.ScannedDevice;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import util.HexUtil;
import util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives the ungroup pass on the main-thread handler, one device at a time in list order: connect,
 * call setDeviceRange with configGroupID, then wait for a two-byte A0 03 notify or a scanned group
 * id of 0. After the last device, a pass with any device not done is rerun once after 6 s.
 * Otherwise MSG_CONFIG_DEVICE_OVER reports success.
 */
public class UngroupController extends UngroupTaskController {
    /**
     * The group id sent with setDeviceRange for every device and reported to the listener on
     * success. It is set by setGroupId or taken from the first device in setDevices.
     */
    private int configGroupID;

    /**
     * Devices in processing order; each pass walks the list from index 0.
     */
    private List<BleDeviceBase> configBleDeviceList;

    /**
     * Index of the device being handled. Only MSG_UNGROUP_START resets it and only
     * MSG_CONFIG_DEVICE_NEXT advances it; both listeners read it to filter events by address.
     */
    private int currentPosition;

    /**
     * Message codes. Every step is posted by code, so a pending step or timeout is cancelled with
     * removeMessages on its code.
     */
    private static final int MSG_UNGROUP_START = 2000;
    private static final int MSG_UNGROUP_CHECK = 20001;
    private static final int MSG_CONNECT_DEVICE = 2001;
    private static final int MSG_CONNECT_DEVICE_OK = 2002;
    private static final int MSG_CONFIG_DEVICE_CMD = 2003;
    private static final int MSG_CONFIG_DEVICE_CMD_OK = 2004;
    private static final int MSG_CONFIG_DEVICE_NEXT = 2005;
    private static final int MSG_CONFIG_DEVICE_OVER = 2006;
    private static final int MSG_CONNECT_DEVICE_TIMEOUT = 2007;
    private static final int MSG_CONFIG_DEVICE_TIMEOUT = 2008;
    private static final int MSG_CLEAR_CONFIG_DATA = 2009;
    
    /**
     * Both arrays are sized in start() to configBleDeviceList and are indexed by currentPosition,
     * one slot per device.
     */
    private boolean[] configDone, ackReceived;
    /**
     * connectFailCount is per device and reset on each move to the next one. reconfigCount allows
     * one whole-pass rerun. retryCount allows two timeout restarts on a Tx device. start() zeroes
     * the last two, but MSG_UNGROUP_START does not, so they bound restarts across passes.
     */
    private int connectFailCount = 0, reconfigCount, retryCount;

    /**
     * Registered in start() after ackReceived is allocated, and removed in reset().
     */
    private GattDataCallback dataListener = new GattDataCallback() {
        @Override
        public void onGattData(String bleAddress, MonsterGattServiceAttr serviceAttr, byte[] data, int dataLength, MonsterDataActionType actionType) {
            if (serviceAttr == null) {
                return;
            }
            if (serviceAttr == MonsterGattServiceAttr.uart) {
                Logger.debug("bleAddress" + bleAddress + ", uart values = " + HexUtil.toHexString(data));
                if (actionType == MonsterDataActionType.DATA_NOTIFY) {
                    // Only a notify from the device at currentPosition counts, and only the first
                    // one; a repeated A0 03 is dropped so MSG_CONFIG_DEVICE_CMD_OK is not posted
                    // twice for one device.
                    int finalPosition = currentPosition;
                    // The size check covers the window after the last device, when currentPosition
                    // equals the list size.
                    if (finalPosition < configBleDeviceList.size()
                            && bleAddress.equals(configBleDeviceList.get(currentPosition).getAddress()) && data.length == 2
                            && data[0] == (byte) 0xA0
                            && data[1] == 0x03 && !ackReceived[finalPosition]) {
                        // received with (a0,03)
                        ackReceived[finalPosition]= true;
                        // Posting instead of acting keeps every position change on the handler.
                        // MSG_CONFIG_DEVICE_CMD_OK then sets configDone and cancels the config
                        // timeout.
                        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                    }
                }
            }
        }
    };

    /**
     * Only posts messages. The address rides on MSG_CONNECT_DEVICE_OK, but the handler does not
     * read it.
     */
    private ResultCallback connectionListener = new ResultCallback() {

        @Override
        public void onResult(String bleAddress, boolean connected, int rssi) {
            Logger.debug("UngroupController onChanged address = " + bleAddress + ", connected =" + connected);

            // A connection event before setGroupId or setDevices has filled the list, or after the
            // last device, is logged and dropped.
            if (configBleDeviceList == null || configBleDeviceList.isEmpty()) {
                Logger.debug("error : groupBleDeviceList = " + configBleDeviceList);
                return;
            }

            if (currentPosition >= configBleDeviceList.size()) {
                Logger.debug("error : currentConfigPosition = " + currentPosition + ", size = " + configBleDeviceList.size());
                return;
            }

            // Events for other addresses are ignored. A drop before the device is done retries the
            // connect on failures 1 to 4 and skips the device on the 5th. A drop after configDone
            // is set is ignored because MSG_CONFIG_DEVICE_NEXT is already scheduled.
            if (bleAddress.equals(configBleDeviceList.get(currentPosition).getAddress())) {
                if (connected) {
                    Message msg = handler.obtainMessage(MSG_CONNECT_DEVICE_OK, bleAddress);
                    handler.sendMessage(msg);
                } else {
                    Logger.debug("111 pos = " + currentPosition + ", had = " + configDone[currentPosition]);
                    if (!configDone[currentPosition]) {
                        // For example, the fifth drop of one device before it is done gives
                        // connectFailCount 5 and posts MSG_CONFIG_DEVICE_NEXT, which sets the
                        // count back to 0.
                        connectFailCount += 1;
                        int what;
                        if (connectFailCount < 5) {
                            what = MSG_CONNECT_DEVICE;
                        } else {
                            what = MSG_CONFIG_DEVICE_NEXT;
                        }
                        handler.sendEmptyMessage(what);
                    }

                }
            }
        }
    };

    /**
     * Runs on the main looper, so every step in handleMessage runs on the main thread.
     */
    private final ConfigHandler handler = new ConfigHandler(this);

    /**
     * Holds the controller weakly, so delayed messages do not keep it alive; once it is collected,
     * messages are dropped.
     */
    private static final class ConfigHandler extends Handler {
        private final WeakReference<UngroupController> owner;

        private ConfigHandler(UngroupController o) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(o);
        }

        @Override
        public void handleMessage(Message msg) {
            final UngroupController controller = this.owner.get();
            if (controller == null) {
                return;
            }

            // Any exception in a step, such as an index past the list end, resets everything and
            // shows the failure alert.
            try {
                // One case runs per message. Most cases end by posting the next code, and a return
                // inside the switch ends the step early.
                switch (msg.what) {

                    case MSG_UNGROUP_START:
                        Logger.debug("MSG_START");
                        // Each pass starts again from the first device with all per-device flags
                        // cleared.
                        controller.currentPosition = 0;
                        controller.connectFailCount = 0;
                        // Both arrays were sized to this list in start().
                        for (int i = 0; i < controller.configBleDeviceList.size(); i++) {
                            controller.configDone[i] = false;
                            controller.ackReceived[i] = false;
                        }
                        sendEmptyMessage(MSG_CONNECT_DEVICE);
                        break;

                    case MSG_CONNECT_DEVICE:
                        Logger.debug("MSG_CONNECT_DEVICE");

                        // Clears timeouts left from the previous device or attempt so they cannot
                        // fire during this one.
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);

                        // The previous connect target is cleared before this device's state is
                        // examined.
                        controller.bleManager.setConnectAddress(null);

                        String address = controller.configBleDeviceList.get(controller.currentPosition).getAddress();
                        // A device with no scanned record skips the group id check and goes on to
                        // connect.
                        BleDeviceBase device = controller.bleManager.findDeviceByAddress(address);
                        if (device != null) {
                            ScannedDevice deviceInfo = device.getConfig();
                            Logger.debug("address = " + address+ ", info.getGroupID() = 0x" + Integer.toHexString(deviceInfo.getGid())
                            + ", configGroupID = 0x" + Integer.toHexString(controller.configGroupID));
                            // A device already scanned with group id 0 counts as ungrouped without
                            // connecting. The ackReceived check keeps a second
                            // MSG_CONFIG_DEVICE_CMD_OK from being posted for the same position.
                            if (deviceInfo.getGid() == 0) {
                                if (!controller.ackReceived[controller.currentPosition]) {
                                    controller.ackReceived[controller.currentPosition] = true;
                                    sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                                }
                                return;
                            }
                        }

                        // Already connected: go straight to the command and skip the connect
                        // timeout.
                        if (controller.bleManager.isDeviceConnected(address)) {
                            sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                            return;
                        }

                        // The connect result comes back through connectionListener as
                        // MSG_CONNECT_DEVICE_OK, or as MSG_CONNECT_DEVICE again after a drop.
                        controller.bleManager.setConnectAddress(address);
                        // Allows 15 s to connect before MSG_CONNECT_DEVICE_TIMEOUT.
                        sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, 15000);
                        Logger.debug("try connect device = " + controller.configBleDeviceList.get(controller.currentPosition).getAddress());

                        break;

                    case MSG_CONNECT_DEVICE_OK:
                        Logger.debug("MSG_CONNECT_DEVICE_OK");
                        // Cancels the 15 s connect timeout. When this step is reached from the
                        // already-connected path, none was posted.
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
                        break;

                    case MSG_CONFIG_DEVICE_CMD:
                        Logger.debug("MSG_CONFIG_DEVICE_CMD");
                        address = controller.configBleDeviceList.get(controller.currentPosition).getAddress();
                        device = controller.bleManager.findDeviceByAddress(address);
                        if (device != null) {
                            ScannedDevice deviceInfo = device.getConfig();
                            Logger.debug("22 address = " + address + ", info.getGroupID() = 0x" + Integer.toHexString(deviceInfo.getGid())
                                    + ", configGroupID = " + Integer.toHexString(controller.configGroupID));

                            // Checked again because scan data may have changed while connecting.
                            if (deviceInfo.getGid() == 0) {
                                if (!controller.ackReceived[controller.currentPosition]) {
                                    controller.ackReceived[controller.currentPosition] = true;
                                    sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                                }
                                return;
                            }

                        }

                        // Completion comes from the A0 03 notify in dataListener, not from this
                        // call. Without it, MSG_CONFIG_DEVICE_TIMEOUT fires after 15 s.
                        BleDeviceBase gDevice = controller.configBleDeviceList.get(controller.currentPosition);
                        if (gDevice != null) {
                            // The device from the list is used here, so the command is sent even
                            // when findDeviceByAddress returned null above.
                            controller.bleManager.setDeviceRange(gDevice.getAddress(), controller.configGroupID, 6025);
                        }

                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_TIMEOUT, 15000);
                        break;

                    case MSG_CONFIG_DEVICE_CMD_OK:
                        Logger.debug("MSG_CONFIG_DEVICE_CMD_OK");
                        // Set before moving on so a later drop of this device is not treated as a
                        // connect failure.
                        controller.configDone[controller.currentPosition] = true;
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_NEXT, 100);
                        break;

                    case MSG_CONFIG_DEVICE_NEXT:
                        Logger.debug("MSG_CONFIG_DEVICE_NEXT");
                        // Removes every per-device message, so a late timeout or ack from the
                        // previous device cannot act on the new currentPosition.
                        controller.bleManager.setConnectAddress(null);
                        // A disconnect reported after this step names the old address, which no
                        // longer matches the device at the new position, so connectionListener
                        // ignores it.
                        controller.bleManager.closeController();
                        controller.connectFailCount = 0;
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_CMD);
                        removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        controller.currentPosition++;
                        if (controller.currentPosition >= controller.configBleDeviceList.size()) {
                            boolean configFinished = true;
                            for (int i = 0; i < controller.configBleDeviceList.size(); i++) {
                                if (!controller.configDone[i]) {
                                    configFinished = false;
                                    break;
                                }
                            }

                            // Ends unless the pass left a device not done and no rerun has
                            // happened yet. Example: 3 devices, 1 not done, reconfigCount 0 gives
                            // a rerun in 6 s with reconfigCount 1. The second pass then ends in
                            // MSG_CONFIG_DEVICE_OVER whatever configDone holds.
                            if (!(controller.reconfigCount < 1 && configFinished == false)) {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                            } else {
                                controller.reconfigCount += 1;
                                Logger.debug("====> reconfigCount = " + controller.reconfigCount);
                                // The rerun goes through MSG_UNGROUP_START, which clears
                                // configDone, so the second pass goes through every device again,
                                // done or not.
                                sendEmptyMessageDelayed(MSG_UNGROUP_START, 6000);
                            }

                            break;
                        }

                        // connectFailCount was zeroed above, so the next device gets its own five
                        // connect attempts.
                        sendEmptyMessage(MSG_CONNECT_DEVICE);
                        break;

                    case MSG_CONFIG_DEVICE_OVER:
                        Logger.debug("MSG_CONFIG_DEVICE_OVER");
                        // reset() runs before the alert and the listener, so every pending step is
                        // cancelled and both listeners are detached when success is reported.
                        controller.reset();
                        controller.showAlert(R.string.ub_succeeded);
                        if (controller.listener != null) {
                            controller.listener.onResult(controller.configGroupID);
                        }
                        break;

                    // A connect timeout calls stopScanning, schedules a scan in 2 s, then runs
                    // the config timeout handling below.
                    case MSG_CONNECT_DEVICE_TIMEOUT:
                        Logger.debug("MSG_CONNECT_DEVICE_TIMEOUT");
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);

                        // Re-scan device.
                        controller.bleManager.stopScanning();

                        removeMessages(MSG_UNGROUP_CHECK);
                        // Any earlier scheduled rescan is replaced, so at most one
                        // MSG_UNGROUP_CHECK is pending.
                        sendEmptyMessageDelayed(MSG_UNGROUP_CHECK, 2000);
                        // Falls through to the config timeout handling.

                    case MSG_CONFIG_DEVICE_TIMEOUT:
                        removeMessages(MSG_CONFIG_DEVICE_CMD);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        Logger.debug("MSG_CONFIG_DEVICE_TIMEOUT");
                        // On a Tx device a timeout restarts the whole pass after 1 s, at most
                        // twice; the third one shows the Tx failure alert and resets. Other
                        // devices are skipped.
                        if (controller.configBleDeviceList.get(controller.currentPosition).isConnectedByOthers()) {
                            if (controller.retryCount < 2) {
                                controller.retryCount += 1;
                                // A restart clears configDone and ackReceived and begins again at
                                // device 0 but leaves reconfigCount alone. For example, retryCount
                                // goes from 0 to 1 and then to 2, and the next timeout on a Tx
                                // device fails.
                                sendEmptyMessageDelayed(MSG_UNGROUP_START, 1000);
                            } else {
                                // This failure stops the pass without reaching
                                // MSG_CONFIG_DEVICE_OVER, so the listener is not called.
                                controller.showAlert(R.string.ub_failed_to_ungroup_tx);
                                controller.reset();
                            }
                        } else {
                            // A skipped device keeps configDone false, which can trigger the
                            // single rerun at the end of the pass.
                            sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        }
                        break;

                    case MSG_UNGROUP_CHECK:
                        // start() also schedules this step 2 s after its clearAndRescan.
                        controller.bleManager.requestRescan();
                        break;

                    // Reposts itself every 300 ms until reset() removes it. A group id of 0 counts
                    // as done here, as in MSG_CONNECT_DEVICE.
                    case MSG_CLEAR_CONFIG_DATA:
                        String addr = controller.configBleDeviceList.get(controller.currentPosition).getAddress();
                        BleDeviceBase bd = controller.bleManager.findDeviceByAddress(addr);
                        if (bd != null) {
                            ScannedDevice di = bd.getConfig();
                            Logger.debug("address = " + addr+ ", info.getGroupID() = 0x" + Integer.toHexString(di.getGid())
                                            + ", configGroupID = 0x" + Integer.toHexString(controller.configGroupID));
                            if (di.getGid() == 0) {
                                if (!controller.ackReceived[controller.currentPosition]) {
                                    controller.ackReceived[controller.currentPosition] = true;
                                    sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                                }
                            }

                        }

                        sendEmptyMessageDelayed(MSG_CLEAR_CONFIG_DATA, 300);
                        break;
                }

            } catch (Exception e) {
                // Any exception ends the task the same way as a final failure: a full reset, then
                // the failure alert.
                controller.reset();
                controller.showAlert(R.string.ub_ungroup_failed);
            }
        }
    }

    /**
     * The listeners and the handler are field initialisers, so they exist before start() registers
     * them.
     */
    public UngroupController(Context c) {
        super(c);
    }

    /**
     * Used on success, on final failure and after any exception. It cancels every message type,
     * detaches both listeners and clears busy.
     */
    public void reset() {
        // Every code is removed, including MSG_CLEAR_CONFIG_DATA, which otherwise reposts itself
        // every 300 ms.
        handler.removeMessages(MSG_UNGROUP_CHECK);
        handler.removeMessages(MSG_UNGROUP_START);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_CLEAR_CONFIG_DATA);
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);
        handler.removeMessages(MSG_CONFIG_DEVICE_OVER);
        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);

        // With the listeners detached, events that arrive after reset post nothing.
        bleManager.removeResultListener(connectionListener);
        bleManager.removeGattDataCallback(dataListener);
        bleManager.setConnectAddress(null);
        bleManager.closeController();
        // The manager is left as start() prepared it: no connect target, controller closed and a
        // fresh scan.
        bleManager.clearAndRescan(true);

        dismissProgress();

        setBusy(false);
    }

    /**
     * Only dismisses the progress dialog; reset() is what stops a pass.
     */
    @Override
    public void dismiss() {
        dismissProgress();
    }

    @Override
    public UngroupTaskController setGroupId(int gid) {
        // configGroupID is stored before the lookup, so a failed lookup leaves the new group id
        // paired with the list from any earlier call.
        configGroupID = gid;

        Logger.debug("configGroupID = " + Integer.toHexString(configGroupID));

        Map<Integer, BleDeviceStore> deviceMap = bleManager.getDeviceMap();

        BleDeviceStore info = deviceMap.get(configGroupID);

        if (info == null) {
            showAlert(R.string.ub_error);
            return this;
        }

        // A successful lookup replaces any list that setDevices set earlier.
        configBleDeviceList = info.getDevicesConnectedFirstLast();

        return this;
    }

    @Override
    public UngroupTaskController setDevices(List<BleDeviceBase> groupDeviceList) {
        // Null or empty input is ignored. The group id is taken from the first device. The list is
        // copied into a new ArrayList, so later changes to the caller's list are not seen.
        if (groupDeviceList == null) {
            return this;
        }

        if (groupDeviceList.size() == 0) {
            return this;
        }

        configGroupID = groupDeviceList.get(0).getConfig().getGid();
        configBleDeviceList = new ArrayList<>();
        configBleDeviceList.addAll(groupDeviceList);

        return this;
    }

    @Override
    public void start() {
        // With no devices, nothing starts and busy stays unset.
        if (configBleDeviceList == null || configBleDeviceList.isEmpty()) {
            showAlert(R.string.ub_error);
            return;
        }

        Logger.debug("UngroupController, configBleDeviceList = " + configBleDeviceList);

        // Before the pass, the connect target is cleared, group 0 is selected, the controller is
        // closed and devices are rescanned. MSG_UNGROUP_CHECK asks for another rescan 2 s later.
        bleManager.setConnectAddress(null);
        bleManager.selectGroup(0);
        bleManager.closeController();
        bleManager.clearAndRescan(true);
        handler.sendEmptyMessageDelayed(MSG_UNGROUP_CHECK, 2000);

        bleManager.setDeviceEnabled(true);
        // Must be allocated before MSG_UNGROUP_START runs, since that step indexes both arrays.
        configDone = new boolean[configBleDeviceList.size()];
        ackReceived = new boolean[configBleDeviceList.size()];

        // Listeners are added after the arrays exist, since dataListener indexes ackReceived.
        bleManager.addResultListener(connectionListener);
        bleManager.addGattDataCallback(dataListener);

        // Show message in Screen.
        showUngroupingProgress();
        // When start() runs on the main thread, this message is handled only after start()
        // returns, so the counters below are already zero.
        handler.sendEmptyMessage(MSG_UNGROUP_START);
        
        setBusy(true);

        reconfigCount = 0;
        retryCount = 0;
    }
}
