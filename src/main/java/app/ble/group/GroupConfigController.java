/*
 * Writes one group id to a header device and to the other given devices, one device at a time, and
 * reports that id when the run ends. setDevices derives the id from the last part of the header's
 * address. start puts the header at index 0, registers a connection callback and a GATT data
 * callback, and hands over to ConfigHandler. Each device is connected and sent setDeviceRange,
 * then confirmed by a UART notify or by an advertised group id that already matches. Failed
 * devices get one more full pass; a header that keeps timing out aborts the run with an alert.
 */
package app.ble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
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

/**
 * To complete the configuration and grouping of all devices contained in the
 * grouping constructor.
 */
public class GroupConfigController extends GroupTaskController {

    /**
     * Index each pass restarts from; start places the header there.
     */
    private final int startPosition = 0;
    private final ConfigHandler handler;

    private List<BleDeviceBase> devices = new ArrayList<BleDeviceBase>();

    /**
     * Index into devices of the device being worked on. Both callbacks act only on events for this
     * index's address.
     */
    private int currentIndex;
    private BleDeviceBase headerDevice;
    /**
     * start refuses to run while configGroupId still equals this initial value, and setDevices
     * uses the same value to flag an unparsable hex digit.
     */
    private int configGroupId = 0x11223344;
    /**
     * Per index, whether the device has been seen carrying configGroupId, by notify or by scan, so
     * a repeat match does not signal success twice.
     */
    private boolean[] groupMatched;
    /**
     * Full restarts spent on header timeouts; after two, the next header timeout aborts the run.
     */
    private int retryCount = 0;
    /**
     * Per index, whether the device reached MSG_CONFIG_DEVICE_CMD_OK. It is used to ignore later
     * disconnects and to decide on another pass.
     */
    private boolean[] configDone;
    /**
     * Disconnects counted for the current device, reset for each new device and each pass. It is
     * incremented before the check against maxRetries of 5, so four disconnects trigger reconnects
     * and the fifth moves on.
     */
    private int retryAttempts = 0;
    private final int maxRetries = 5;
    /**
     * Extra full passes already started because some device failed; only one is allowed.
     */
    private int reconfigCount;
    /**
     * Confirms a write: a UART notify from the current device with exactly two bytes, 0xA0
     * followed by 1 or 2, counts as success once per index.
     */
    private GattDataCallback dataListener = new GattDataCallback() {
        @Override
        public void onGattData(String bleAddress, MonsterGattServiceAttr service, byte[] value, int sequenceId, MonsterDataActionType action) {
            if (service == null) {
                return;
            }
            if (service == MonsterGattServiceAttr.uart) {
                Logger.log("bleAddress = " + bleAddress + ", uart values = " + HexUtil.toHex(value));
                if (action == MonsterDataActionType.DATA_NOTIFY) {
                    int pos = currentIndex;
                    if (pos < devices.size() && bleAddress.equals(devices.get(pos).getAddress())
                            && value.length == 2 && value[0] == (byte) 0xA0) {
                        if ((value[1] == 1 || value[1] == 2) && !groupMatched[pos]) {
                            groupMatched[pos] = true;
                            handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        }
                    }
                }
            }
        }
    };
    /**
     * Events for other addresses, or arriving while the index is past the end, are ignored. A
     * connect leads to the write command; a disconnect either reconnects or moves on.
     */
    private ResultCallback connectionListener = new ResultCallback() {
        @Override
        public void onResult(String bleAddress, boolean isConnected, int status) {
            Logger.log("GroupBuilder onChanged address = " + bleAddress + ", connected =" + isConnected);

            if (devices == null || devices.isEmpty()) {
                Logger.log("error : groupBleDeviceList = " + devices);
                return;
            }

            if (currentIndex >= devices.size()) {
                Logger.log("error : currentConfigPosition = " + currentIndex + ", size = " + devices.size());
                return;
            }

            if (bleAddress.equals(devices.get(currentIndex).getAddress())) {
                if (isConnected) {
                    handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                } else {
                    Logger.log("111 pos = " + currentIndex + ", had = " + configDone[currentIndex]);

                    // A disconnect after the device is already configured is not a failure, so it
                    // neither retries nor skips ahead.
                    if (configDone[currentIndex]) {
                        return;
                    }

                    retryAttempts++;
                    if (retryAttempts < maxRetries) {
                        handler.sendEmptyMessage(MSG_CONNECT_DEVICE);
                    } else {
                        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                    }
                }

            }
        }
    };

    public GroupConfigController(Context context) {
        super(context);

        handler = new ConfigHandler(this);
    }

    /**
     * Ends a run from any state. It removes every message type, detaches both callbacks, drops the
     * connection, calls clearAndRescan(false), closes the progress dialog and clears busy. It does
     * not call the listener.
     */
    public void resetState() {
        bleManager.setConnectAddress(null);

        handler.removeMessages(MSG_BUILDER_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_START);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_CHK);
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);
        handler.removeMessages(MSG_CONFIG_DEVICE_OVER);
        handler.removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_RCV_CONFIG_DEVICE_TIMEOUT);
        bleManager.removeResultListener(connectionListener);
        bleManager.removeGattDataCallback(dataListener);

        bleManager.setConnectAddress(null);
        bleManager.closeController();
        bleManager.clearAndRescan(false);

        dismissProgress();

        setBusy(false);
    }

    @Override
    public void dismiss() {
        dismissProgress();
    }

    @Override
    public GroupTaskController setDevices(BleDeviceBase header, List<BleDeviceBase> others) {
        headerDevice = header;

        Logger.log("headerDevice = " + headerDevice);
        if (others.size() > 0) {
            this.devices.addAll(others);
        }

        // The id is the first two characters of the last colon-separated part, read as one hex
        // byte. For "A7", temp = 16 × 10 = 160 and digit = 7, giving 167 (0xA7). Upper and lower
        // case are both accepted. A non-hex character in either place, or a last part shorter than
        // two characters, leaves the initial value.
        if (header != null) {
            configGroupId = 0x11223344;

            // init configGroupId by the address of Header
            String[] arr = header.getAddress().split(":");
            String last = arr[arr.length - 1];
            if (last.length() >= 2) {
                char[] chars = last.toCharArray();
                if (chars.length >= 2) {
                    int temp = 0x11223344;
                    int digit = chars[0];
                    if (digit >= '0' && digit <= '9') {
                        temp = 16 * (digit - '0');
                    } else if (digit >= 'A' && digit <= 'F') {
                        temp = 16 * (digit - 'A' + 10);
                    } else if (digit >= 'a' && digit <= 'f') {
                        temp = 16 * (digit - 'a' + 10);
                    }

                    digit = chars[1];
                    if (digit >= '0' && digit <= '9') {
                        digit -= '0';
                    } else if (digit >= 'A' && digit <= 'F') {
                        digit = digit - 'A' + 10;
                    } else if (digit >= 'a' && digit <= 'f') {
                        digit = digit - 'a' + 10;
                    } else {
                        digit = 0x11223344;
                    }

                    if (temp != 0x11223344 && digit != 0x11223344) {
                        configGroupId = temp + digit;
                    }
                }
            }
        }

        return this;
    }

    @Override
    public void start() {

        // Both guards stop before any BLE state changes: no header, or a header whose address gave
        // no id.
        if (headerDevice == null) {
            showAlert(R.string.gb_error);
            return;
        }
        if (configGroupId == 0x11223344) {
            showAlert(R.string.gb_error);
            return;
        }
        bleManager.setConnectAddress(null);

        // Switches to group 0, closes the connection, calls clearAndRescan(true) and asks for one
        // more rescan after 2 s; here MSG_BUILDER_TIMEOUT does not repeat.
        bleManager.selectGroup(0);

        bleManager.closeController();
        bleManager.clearAndRescan(true);
        handler.sendEmptyMessageDelayed(MSG_BUILDER_TIMEOUT, 2000);

        bleManager.setDeviceEnabled(true);

        if (headerDevice != null) {
            devices.add(0, headerDevice); // first element is headerDevice.
        }
        Logger.log("GroupBuilder, configBleDeviceList = " + devices);

        int size = devices.size();
        // The flag arrays are sized after the header is inserted, so their indices match devices
        // one to one; each pass start clears them again.
        configDone = new boolean[size];
        groupMatched = new boolean[size];

        // Callbacks are registered before the first message is posted to the main looper.
        bleManager.addResultListener(connectionListener);
        bleManager.addGattDataCallback(dataListener);

        showGroupingProgress();

        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_START);
        setBusy(true);

        // These counters reset only per start, not per pass, so the single extra pass and the two
        // header restarts are budgets for the whole run.
        reconfigCount = 0;
        retryCount = 0;
    }

    private static final int MSG_BUILDER_TIMEOUT = 20001;
    private static final int MSG_CONFIG_DEVICE_START = 2000;
    private static final int MSG_CONNECT_DEVICE = 2001;
    private static final int MSG_CONNECT_DEVICE_OK = 2002;
    private static final int MSG_CONFIG_DEVICE_CMD = 2003;
    private static final int MSG_CONFIG_DEVICE_CMD_OK = 2004;
    private static final int MSG_CONFIG_DEVICE_NEXT = 2005;
    private static final int MSG_CONFIG_DEVICE_OVER = 2006;

    private static final int MSG_RCV_CONNECT_DEVICE_TIMEOUT = 2007;
    private static final int MSG_RCV_CONFIG_DEVICE_TIMEOUT = 2008;
    private static final int MSG_CONFIG_DEVICE_CMD_CHK = 2009;

    /**
     * Steps run on the main looper through a weak reference. Any exception in a step, such as an
     * index past the end of devices, resets the run and shows the grouping-failure alert.
     */
    private static final class ConfigHandler extends Handler {
        private final WeakReference<GroupConfigController> controllerRef;

        private ConfigHandler(GroupConfigController that) {
            super(Looper.getMainLooper());
            controllerRef = new WeakReference<>(that);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupConfigController outer = controllerRef.get();
            if (outer == null) {
                return;
            }

            try {
                switch (msg.what) {
                    case MSG_BUILDER_TIMEOUT:
                        outer.bleManager.requestRescan();
                        break;

                    case MSG_CONFIG_DEVICE_START:
                        // A new pass starts at the header and clears every per-device flag.
                        // Devices done in an earlier pass are checked again, and those advertising
                        // configGroupId go straight to MSG_CONFIG_DEVICE_CMD_OK.
                        outer.currentIndex = outer.startPosition;
                        outer.retryAttempts = 0;
                        for (int k = 0; k < outer.devices.size(); k++) {
                            outer.configDone[k] = false;
                            outer.groupMatched[k] = false;
                        }

                        this.sendEmptyMessage(MSG_CONNECT_DEVICE);
                        break;

                    case MSG_CONNECT_DEVICE:
                        Logger.log("MSG_CONNECT_DEVICE");
                        // Clears timers from the previous attempt, so a retry of the same device
                        // starts a fresh 15 s window.
                        removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_RCV_CONFIG_DEVICE_TIMEOUT);

                        outer.bleManager.setConnectAddress(null);
                        final String address = outer.devices.get(outer.currentIndex).getAddress();
                        BleDeviceBase deviceConfig = outer.bleManager.findDeviceByAddress(address);

                        boolean matched = false;
                        if (deviceConfig != null) {
                            ScannedDevice adv =  deviceConfig.getConfig();
                            Logger.log("address = " + address +
                                    ", info.getGroupID() = 0x" + Integer.toHexString(adv.getGid()) +
                                    ", configGroupID = 0x" + Integer.toHexString(outer.configGroupId));
                            // If the scan result already carries configGroupId, no connection or
                            // write is needed and the device counts as configured. A repeat match
                            // for an index already marked ends this step without posting anything.
                            if (adv.getGid() == outer.configGroupId) {
                                if (!outer.groupMatched[outer.currentIndex]) {
                                    matched = true;
                                    outer.groupMatched[outer.currentIndex] = true;
                                } else {
                                    break;
                                }
                            }
                        }

                        if (!matched) {
                            // An existing connection skips straight to the write. Otherwise the
                            // controller is told to connect and a 15 s connect timeout is armed.
                            if (outer.bleManager.isDeviceConnected(address)) {
                                this.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                            } else {
                                outer.bleManager.setConnectAddress(address);
                                this.sendEmptyMessageDelayed(MSG_RCV_CONNECT_DEVICE_TIMEOUT,
                                        CONFIG_TIMEOUT);
                                Logger.log("try connect device = " + outer.devices.get(outer.currentIndex).getAddress());
                            }
                        } else {
                            // the device already carries the target group id
                            this.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        }
                        break;

                    case MSG_CONNECT_DEVICE_OK:
                        Logger.log("MSG_CONNECT_DEVICE_OK");
                        // keep remove and send. or else, it may be timeout.
                        removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
                        this.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
                        break;

                    case MSG_CONFIG_DEVICE_CMD:
                        Logger.log("MSG_CONFIG_DEVICE_CMD");

                        final String addr = outer.devices.get(outer.currentIndex).getAddress();
                        BleDeviceBase dev = outer.bleManager.findDeviceByAddress(addr);

                        boolean match = false;
                        if (dev != null) {
                            ScannedDevice adv =  dev.getConfig();
                            Logger.log("22 address = " + addr +
                                    ", info.getGroupID() = 0x" + Integer.toHexString(adv.getGid()) +
                                    ", configGroupID = " + Integer.toHexString(outer.configGroupId));
                            if (adv.getGid() == outer.configGroupId) {
                                if (!outer.groupMatched[outer.currentIndex]) {
                                    match = true;
                                    outer.groupMatched[outer.currentIndex] = true;
                                } else {
                                    break;
                                }
                            }
                        }

                        if (!match) {
                            // The header gets setDeviceRange with configGroupId and 0x1997, every
                            // other device with configGroupId and 0. Success then arrives through
                            // dataListener, or the 15 s write timeout fires.
                            BleDeviceBase currentDevice = outer.devices.get(outer.currentIndex);
                            if (currentDevice != null) {
                                if (outer.headerDevice != null && outer.headerDevice.getAddress().
                                        equalsIgnoreCase(currentDevice.getAddress())) {
                                    outer.bleManager.setDeviceRange(currentDevice.getAddress(),
                                            outer.configGroupId, 0x1997);
                                } else {
                                    outer.bleManager.setDeviceRange(currentDevice.getAddress(),
                                            outer.configGroupId, 0x0);
                                }
                            }

                            this.sendEmptyMessageDelayed(MSG_RCV_CONFIG_DEVICE_TIMEOUT,
                                    CONFIG_TIMEOUT);
                        } else {
                            // the device already carries the target group id
                            this.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        }
                        break;

                    case MSG_CONFIG_DEVICE_CMD_OK:
                        Logger.log("MSG_CONFIG_DEVICE_CMD_OK");

                        // Marks the index done and cancels the write timeout before advancing, so
                        // that timeout cannot also act on the next device.
                        outer.configDone[outer.currentIndex] = true;

                        removeMessages(MSG_RCV_CONFIG_DEVICE_TIMEOUT);
                        this.sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        break;

                    case MSG_CONFIG_DEVICE_NEXT:
                        Logger.log("MSG_CONFIG_DEVICE_NEXT");

                        // Drops the connection to the finished device and clears its pending
                        // timers and commands before the index moves, so none of them applies to
                        // the next device.
                        outer.bleManager.setConnectAddress(null);
                        outer.bleManager.closeController();
                        outer.retryAttempts = 0;
                        removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_CMD);
                        removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
                        removeMessages(MSG_RCV_CONFIG_DEVICE_TIMEOUT);

                        outer.currentIndex++;
                        // After the last device, a new pass starts 6 s later if any index is not
                        // done and no extra pass has been used yet; otherwise the run ends.
                        // Between devices there is a 300 ms gap.
                        if (outer.currentIndex >= outer.devices.size()) {
                            boolean allOk = true;

                            for (int k = 0; k < outer.devices.size(); k++) {
                                if ( !outer.configDone[k]) {
                                    allOk = false;
                                    break;
                                }
                            }
                            if (outer.reconfigCount < 1 && !allOk) {
                                outer.reconfigCount++;
                                Logger.log("====> reconfigCount = " + outer.reconfigCount);
                                this.sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_START, 6000);
                            } else {
                                this.sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                            }

                        } else {
                            this.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 300);
                        }
                        break;

                    case MSG_CONFIG_DEVICE_OVER:
                        Logger.log("MSG_CONFIG_DEVICE_OVER");
                        outer.resetState();
                        if (outer.listener != null) {
                            // The listener receives configGroupId even if some devices never
                            // confirmed.
                            outer.listener.onResult(outer.configGroupId);
                        }
                        break;

                    case MSG_RCV_CONNECT_DEVICE_TIMEOUT:
                        Logger.log("MSG_CONNECT_DEVICE_TIMEOUT");
                        // A connect timeout also stops scanning and schedules one rescan in 2 s,
                        // then continues into the write-timeout handling below.
                        removeMessages(MSG_RCV_CONNECT_DEVICE_TIMEOUT);
                        outer.bleManager.stopScanning();
                        removeMessages(MSG_BUILDER_TIMEOUT);
                        this.sendEmptyMessageDelayed(MSG_BUILDER_TIMEOUT, 2000);
                        // falls through to the configuration timeout handling
                    case MSG_RCV_CONFIG_DEVICE_TIMEOUT:
                        this.removeMessages(MSG_CONFIG_DEVICE_CMD);
                        this.removeMessages(MSG_RCV_CONFIG_DEVICE_TIMEOUT);
                        Logger.log("MSG_CONFIG_DEVICE_TIMEOUT");
                        if (outer.headerDevice != null) {
                            // A timeout on the header restarts the whole pass after 2 s, at most
                            // twice; the third aborts with an alert and no listener call. A
                            // timeout on any other device skips it.
                            if (outer.headerDevice.getAddress().equalsIgnoreCase(outer.devices.get(outer.currentIndex).getAddress())) {
                                if (outer.retryCount < 2) {
                                    outer.retryCount++;
                                    this.sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_START, 2000);
                                } else {
                                    outer.showAlert(R.string.gb_failed_to_configure_tx);
                                    outer.resetState();
                                }
                                break;
                            }
                        }

                        this.sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        break;

                    // Polls the scanned group id of the current device every 300 ms, re-posting
                    // itself on every run until resetState removes it; a first match counts as
                    // success.
                    case MSG_CONFIG_DEVICE_CMD_CHK:

                        final String addrChk = outer.devices.get(outer.currentIndex).getAddress();
                        BleDeviceBase devChk = outer.bleManager.findDeviceByAddress(addrChk);
                        if (devChk != null) {
                            ScannedDevice adv =  devChk.getConfig();
                            Logger.log("address = " + addrChk +
                                    ", info.getGroupID() = 0x" + Integer.toHexString(adv.getGid()) +
                                    ", configGroupID = 0x" + Integer.toHexString(outer.configGroupId));
                            if (adv.getGid() == outer.configGroupId) {
                                if (!outer.groupMatched[outer.currentIndex]) {
                                    outer.groupMatched[outer.currentIndex] = true;
                                    this.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                                }
                            }
                        }

                        this.sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_CMD_CHK, 300);
                        break;
                }
            } catch (Exception e) {
                outer.resetState();

                outer.showAlert(R.string.gb_failed_to_group);
            }
        }
    }

    private static final int CONFIG_TIMEOUT = 15000;

}
