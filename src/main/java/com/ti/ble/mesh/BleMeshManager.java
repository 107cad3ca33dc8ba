/*
 * Runs a Bluetooth LE mesh of devices that report system state, volume, light and EQ settings.
 * Scan results are filtered by their service data and sorted into stores keyed by the
 * four-character group id string and by numeric gid. One device of the chosen group is then
 * advertised to through the bound MeshService so the phone joins that mesh. Broadcasts from the
 * service report connect, join, disconnect and 16-byte mesh packets, and processMeshData decodes
 * those packets into device objects and listener callbacks. Scan handling, join timeouts, the
 * per-group read queue and the periodic polls run one at a time as MeshEventHandler messages on
 * the main looper. init() must run first and disconnectAll() undoes it; most sends act only while
 * isDeviceConnected holds.
 */
package com.ti.ble.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import app.ble.gatt.DeviceCallback;
import app.ble.gatt.GattDataCallback;
import listener.ConnectionListener;
import listener.DeviceListener;
import app.ble.gatt.ResultCallback;

import app.ble.BleScanDevice;
import app.ble.DeviceState;
import app.ble.MeshGroupIdListener;
import mesh.MeshReadListener;

import bluetooth.le.BleScanner;

import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.MonsterBleManager;
import com.ti.ble.model.ScannedDevice;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import util.HexUtil;
import util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleMeshManager implements MonsterBleManager {

    /**
     * Message codes for the two handlers: MSG_TEST_JOIN goes to TestJoinHandler and the rest to
     * MeshEventHandler. The same codes are passed to removeMessages to cancel or replace pending
     * timers, so each must stay distinct within its handler.
     */
    private static final int MSG_READ_MESH_CONFIG = 4100;
    private static final int MSG_START_SCAN_MESH = 4101;
    /**
     * Heartbeat poll code: scheduled 6 s after a connect or a user command, then every 2 s from
     * pollNextDevice while heartbeatActive is set.
     */
    private static final int MSG_POLL_MESH_REQUEST_SYSTEM = 6000;
    /**
     * Carries one scanned device object to the main thread; onScanResult removes any still-queued
     * one before posting, so only the newest pending result is handled.
     */
    private static final int MSG_CURRENT_SCANED_MESH_DEVICE = 4201;
    private static final int MSG_GROUP_SET_CONFIRM = 4202;
    private static final int MSG_READ_INFO = 4203;
    private static final int MSG_CURRENT_ADVERTISING_DEVICE = 4204;
    private static final int MSG_GROUP_ALARM_CHECK = 4205;
    private static final int MSG_CHECK_GROUP_NODE_ID_FOR_LIGHT = 4206;
    private static final int MSG_CURRENT_IDENTIFY_REQUEST = 4207;
    /**
     * Light, EQ and system polling timers: each repeats every 2 s while its matching *TimerActive
     * flag is set, and a related user command pushes the next tick out to 6 s.
     */
    private static final int MSG_CHECK_LIGHT_STATUS = 60001;
    private static final int MSG_CHECK_EQ_SETTING = 60002;
    private static final int MSG_CHECK_SYSTEM_STATUS = 60003;
    private static final int MSG_TEST_JOIN = 30000;

    /**
     * Created in init() and nulled in disconnectAll(); every scheduling call dereferences it, so
     * methods that post messages only work between those two calls.
     */
    private MeshEventHandler meshHandler;
    private TestJoinHandler testHandler;
    /**
     * Set and cleared by srvConnect; null until the bound service connects, and most send paths
     * dereference it without a null check.
     */
    private MeshService meshService;
    /**
     * Store returned by getConfiguredDevices: it gets scanned devices whose gid has no gid store,
     * devices beyond eight in one gid store, and a previously selected device put back by
     * selectDevice(null).
     */
    private BleDeviceStore joinedStore;
    /**
     * Every device handed to rebuildGroupStores that passed the strongest-device check, minus
     * removed ones; gidStoreMap is rebuilt from its contents on each call.
     */
    private BleDeviceStore pendingStore;
    /**
     * Every scanned device whose group id string has exactly four characters; also the set
     * searched for a free node id after a connect.
     */
    private BleDeviceStore scannedStore;
    /**
     * Numeric gid to the devices grouped under it; cleared and refilled from scratch by each
     * rebuildGroupStores call.
     */
    private Map<Integer, BleDeviceStore> gidStoreMap;
    /**
     * Store of the mesh group being joined or controlled. It is taken from groupStoreMap, so it is
     * the same object as that map entry and clearing it empties the entry too.
     */
    private BleDeviceStore groupStore;
    /**
     * Device chosen through selectDevice; while selected it is kept out of joinedStore and skipped
     * by updateStoreForDevice.
     */
    private BleDeviceBase groupDevice;
    /**
     * Node address picked by groupStore.findNodeAddress() during the last advertise attempt; when
     * non-null it becomes the advertise target and, after the next connect, its node id is changed
     * to a free one.
     */
    private BleDeviceStore.NodeAddress currentSelection;
    /**
     * True from startScan until MSG_READ_MESH_CONFIG ends the window; a startScan call during that
     * window returns without doing anything.
     */
    private AtomicBoolean scanning = new AtomicBoolean();

    // key -> mesh group id string
    private Map<String, BleDeviceStore> groupStoreMap = new ConcurrentHashMap<>();
    /**
     * One read queue per group id string, created when a group's devices are first scanned.
     * advertiseToChooseGroupAfterScan only picks groups that have an entry whose reads are
     * unfinished.
     */
    private Map<String, ReadMeshConfig> readMeshConfigMap = new ConcurrentHashMap<>();
    /**
     * Set by setConnectAddress. When non-empty it overrides every other advertise target choice,
     * and if groupStore lacks that address the target falls back to the strongest device.
     */
    private volatile String preferredAddress = null;
    /**
     * Group chosen by setGroupIdString. The empty string means none, and then
     * advertiseToChooseGroupAfterScan picks a group with unfinished reads instead.
     */
    private volatile String groupIdString = "";
    /**
     * Address from the join-success broadcast. It is cleared when a scan, an advertise or a
     * disconnect starts, and a non-empty value is the first condition of isDeviceConnected.
     */
    public volatile String joinedAddress = "";
    /**
     * Last address reported as disconnected or failed to join. While grouping it is the
     * lowest-priority advertise target, and the next join success clears it.
     */
    private volatile String disconnectedAddress = "";

    /**
     * Copy-on-write lists, so each notify loop iterates a snapshot and a listener may add or
     * remove itself inside its callback.
     */
    private List<GattDataCallback> dataListeners = new CopyOnWriteArrayList<>();
    private List<ResultCallback> connectionListeners = new CopyOnWriteArrayList<>();
    private List<ConnectionListener> groupListeners = new CopyOnWriteArrayList<>();
    private List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private List<DeviceCallback> connectedByOthersListeners = new CopyOnWriteArrayList<>();
    private List<MeshReadListener> meshReadConfigListeners = new CopyOnWriteArrayList<>();
    private List<MeshGroupIdListener> meshGroupIdListeners = new CopyOnWriteArrayList<>();

    /**
     * Set through setConnectEnabled. While true, replies do not advance the read queue, scan
     * results do not touch connected flags, and devices moved between groups get their cid reset
     * to their config group id.
     */
    private boolean isInGrouping = false;
    /**
     * Set through setGroupingConfigOver. Together with isInGrouping it suppresses the rescan after
     * a disconnect and lets the post-connect steps run.
     */
    private boolean isInGroupingConfigOver = false;

    /**
     * Callbacks arrive on the main thread. Connecting stores the service and starts a full clear
     * and an eight-second scan, while disconnecting only drops the reference.
     */
    private final ServiceConnection srvConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            meshService = ((MeshService.LocalBinder) iBinder).getService();
            Logger.log("Mesh service onServiceConnected ");
            // Passing true skips the keep-the-join check in clearAndRescan, so the stores are
            // always cleared on a fresh bind.
            clearAndRescan(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            meshService = null;
            Logger.log("Mesh service onServiceDisconnected ");
        }
    };

    /**
     * Set once no group has an unfinished read queue. Nothing in this class sets it back, so after
     * that startMeshConfigReads no longer calls the MeshReadListener start callbacks.
     */
    private boolean readConfigOver = false;
    private MonsterProductModelAttr productModel = MonsterProductModelAttr.None;
    /**
     * When non-empty at connect time, a group alarm request goes to this address 500 ms later;
     * requestGroupAlarm empties it first, so each value is used once.
     */
    private String pendingGroupAddress = "";

    /**
     * Only logs when the adapter starts turning off; it changes no state.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF) {
                Logger.log("BluetoothAdapter.STATE_TURNING_OFF");
            }
        }
    };

    /**
     * Runs on the main thread for each service broadcast. Every action needs a non-empty address
     * extra, otherwise the intent is dropped before its action is examined.
     */
    private final BroadcastReceiver meshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String address = intent.getStringExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS");
            if (address == null || TextUtils.isEmpty(address)) {
                Logger.log("bleAddress is error!");
                return;
            }
            if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED")) {
                Logger.log("ACTION_GATTSERVER_CONNECTED");
                // The join timeout posted when advertising started is no longer needed once the
                // GATT server reports a connection.
                meshHandler.removeMessages(MSG_START_SCAN_MESH);
                notifyConnectionState(address, true, 0);
                // The post-connect steps (group_set read of the joined device, pending alarm, node
                // id change, start of the read queue) run 10 ms later through
                // MSG_CURRENT_ADVERTISING_DEVICE.
                meshHandler.sendEmptyMessageDelayed(MSG_CURRENT_ADVERTISING_DEVICE, 10L);
                if (isHeartbeatActive()) {
                    // With the heartbeat on, polling resumes 6 s after each connect.
                    meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
                }
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED")
                    || action.equals("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL")) {
                // A drop or a failed join also cancels the join timeout; the rescan below replaces
                // it.
                meshHandler.removeMessages(MSG_START_SCAN_MESH);

                // The read that was in flight is put back at the head of the queue of the group
                // the service last advertised to, so it is retried first after the next join.
                ReadMeshConfig readMeshConfig = readMeshConfigMap.get(meshService.getGroupIdString());
                if (readMeshConfig != null && readMeshConfig.currentReadPost != null) {
                    readMeshConfig.requeueCurrentPost();
                }

                Logger.log(" ACTION_GATTSERVER_DISCONNECTED");
                // Clearing joinedAddress makes isDeviceConnected false, which blocks every gated
                // send until the next join success.
                joinedAddress = "";
                // Recorded so that a grouping session can advertise to the same device again.
                disconnectedAddress = address;
                if (groupStore != null) {
                    groupStore.setMeshGroupId("");
                }
                if (! isTestMode()) {
                    Logger.log("isInGrouping = " + isInGrouping + ", isInGroupingConfigOver = " + isInGroupingConfigOver);
                    // A 4 s rescan starts unless grouping is on and its configuration is marked
                    // over.
                    if (!isInGrouping || !isInGroupingConfigOver) {
                        startScan(4);
                    }
                }

                notifyConnectionState(address, false, 0);
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS")) {
                // From here isDeviceConnected can return true, provided this address is also in
                // groupStore.
                joinedAddress = address;
                disconnectedAddress = "";
                Logger.log("mJoinedBleAddress = " + joinedAddress + ", shouldConnectAddr = " + meshService.getAdvDestAddress());
                if (groupStore != null) {
                    // The group store records the joined address as its mesh group id, and the
                    // service is told the group's device count cast to a byte (for example 300
                    // devices would be sent as 44).
                    groupStore.setMeshGroupId(joinedAddress);
                    meshService.setDeviceCount((byte) groupStore.getDeviceMap().size());
                }
            } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")
                    || action.equals("monster.ble.mesh.ACTION_MESH_DATA_WRITE")) {
                byte[] data = intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA");
                if (data != null) {
                    // Write notifications and read replies share processMeshData; only the action
                    // name selects the byte layout used there.
                    MonsterDataActionType actionType = MonsterDataActionType.DATA_WRITE;
                    if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")) {
                        actionType = MonsterDataActionType.DATA_READ;
                    }
                    processMeshData(address, data, actionType);
                    Logger.log("recv size =" + data.length + ", values = " + HexUtil.toHex(data));
                }
            }
        }
    };

    private boolean systemTimerActive = false;
    private boolean eqTimerActive = false;
    private boolean lightTimerActive = false;
    private boolean heartbeatActive = false;
    /**
     * Heartbeat cursor into groupStore.getDevices(); setHeartbeatActive(true) resets it to 0.
     */
    private int loopIndex = 0;
    /**
     * Group id string and device address that TestJoinHandler uses to pick its target.
     */
    private String testGroupId = "";
    private String testAddress = "";
    private final Context context;
    private final BleScanner scanner;

    /**
     * Only stores the context and scanner; init() must be called before any other method because
     * the handler, stores and service binding are created there.
     */
    public BleMeshManager(Context ctx, BleScanner scanner) {
        this.context = ctx;
        this.scanner = scanner;
    }

    private IntentFilter createStateChangedFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * meshReceiver compares actions with equals, so each string here must match the service's
     * broadcast exactly or that event is never seen.
     */
    private IntentFilter createMeshActionFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED");
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED");
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS");
        filter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_WRITE");
        filter.addAction("monster.ble.mesh.ACTION_MESH_DATA_CHECK_EXIST");
        return filter;
    }

    /**
     * Called by handleScannedDevice for each device it removes from another group's store.
     */
    private void notifyMeshGroupIdChanged(BleDeviceBase meshDevice) {
        if (meshGroupIdListeners.isEmpty()) {
            return;
        }
        for (MeshGroupIdListener event : meshGroupIdListeners) {
            event.onDeviceChanged(meshDevice);
        }
    }

    /**
     * Called when no group has unfinished reads, or when the joined group's queue drains while it
     * is the only group known.
     */
    private void notifyReadConfigFinished() {
        if (meshReadConfigListeners.isEmpty()) {
            return;
        }
        for (MeshReadListener event : meshReadConfigListeners) {
            event.onMeshReadDone();
        }
    }

    /**
     * Calls each MeshReadListener's start every time a group with unfinished reads is picked for
     * advertising, until readConfigOver is set.
     */
    private void startMeshConfigReads() {
        if (readConfigOver) {
            return;
        }
        Logger.log("meshReadConfigListenerList = " + meshReadConfigListeners);
        if (meshReadConfigListeners.isEmpty()) {
            return;
        }
        for (MeshReadListener event : meshReadConfigListeners) {
            event.start();
        }
    }

    // scans for the given number of seconds, then advertises to join a mesh group
    private void startScan(int seconds) {
        // In test mode joins go through TestJoinHandler, so scan windows are never opened.
        if (isTestMode()) {
            return;
        }
        // Only one scan window at a time; calls made during a window are ignored, not queued.
        // clearAndRescan resets the flag first to force a fresh window.
        if (scanning.get()) {
            return;
        }
        scanning.set(true);
        Logger.log("start---meshScanDevicesAndAdvertising---scan second = " + seconds);
        if (meshService != null) {
            // Stopping the service ends any current join before the scan; joinedAddress is reset
            // next so gated sends stop at once.
            meshService.stop();
        }
        joinedAddress = "";
        // Turns the shared scanner off and on again at the start of each window.
        resetScanState();
        // MSG_READ_MESH_CONFIG ends the window. For example, seconds 4 posts it 4000 ms later, and
        // then scanning clears and advertising starts.
        meshHandler.sendEmptyMessageDelayed(MSG_READ_MESH_CONFIG, seconds * 1000);
    }

    /**
     * Stops scanning and clears the state-changed flag of each scanned BleScanDevice, which
     * handleScannedDevice reads. It also sets the service's group id string to "ffff" before
     * choosing a group and device. Any exception, including a config that is not a DeviceState,
     * ends the attempt silently and schedules nothing further.
     */
    private void startAdvertisingAfterScan() {
        try {
            stopScanBeforeAdvertising();
            for (BleDeviceBase device : scannedStore.getDevices()) {
                if (device instanceof BleScanDevice) {
                    ((DeviceState) device.getConfig()).setStateChangedFlag(false);
                }
            }
            if (meshService != null) {
                meshService.setGroupIdString("ffff");
            }
            advertiseToChooseGroupAfterScan();
        } catch (Exception e) {
        }
    }

    /**
     * Turns the shared scanner off, then on again.
     */
    private void resetScanState() {
        stopScanning();
        startScanning();
    }

    private void stopScanBeforeAdvertising() {
        stopScanning();
    }

    /**
     * EQ timer tick: reads EQ from the first device in connected-first order and always
     * reschedules in 2 s. The handler checks eqTimerActive before calling, so clearing the flag
     * ends the loop.
     */
    private void onEqTimeout() {
        if (groupStore != null && ! groupStore.getDevicesConnectedFirst().isEmpty()) {
            readEqSettings(groupStore.getDevicesConnectedFirst().get(0).getAddress());
        }
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_EQ_SETTING, 2_000L);
    }

    /**
     * System timer tick: polls system state of the first connected-first device and always
     * reschedules in 2 s, subject to the flag check in the handler.
     */
    private void onSystemTimeout() {
        if (groupStore != null && ! groupStore.getDevicesConnectedFirst().isEmpty()) {
            requestSystemState(groupStore.getDevicesConnectedFirst().get(0).getAddress());
        }
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 2_000L);
    }

    /**
     * Polls the light state of the first connected-first device, but only if that device carries
     * the connected flag; otherwise this tick sends nothing.
     */
    private void requestLightState() {
        if (groupStore == null) {
            return;
        }
        List<BleDeviceBase> lightDevices = groupStore.getDevicesConnectedFirst();
        if (lightDevices.isEmpty()) {
            return;
        }
        BleDeviceBase device = lightDevices.get(0);
        if (! device.getConfig().isConnectedFlag()) {
            return;
        }
        byte nodeId = device.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.light_set.getIndex();
        meshService.pollMeshData(nodeId, index);
    }

    /**
     * Light timer tick. If groupStore is null it returns before the try, so no next tick is
     * scheduled and the loop stops until setLightTimerActive or a light command posts
     * MSG_CHECK_LIGHT_STATUS again; otherwise the finally block reschedules even when the request
     * throws.
     */
    private void checkLightStatusTimeout() {
        if (getGroupDevices() == null) {
            return;
        }
        try {
            List<BleDeviceBase> lightDevices = getGroupDevices().getDevicesConnectedFirst();
            if (lightDevices.isEmpty()) {
                return;
            }
            BleDeviceBase curDevice = lightDevices.get(0);
            if (curDevice != null) {
                requestLightState();
            }
        } catch (Exception e) {
        } finally {
            if (isLightTimerActive()) {
                meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 2_000L);
            }
        }
    }

    // Data received from the mesh network, parsed and dispatched to the devices and listeners
    private void processMeshData(String address, byte[] data, MonsterDataActionType actionType) {
        // Only 16-byte packets are handled. A read reply carries the node id at byte 3, the buffer
        // index at byte 4 and an 8-byte payload from byte 7, and a write notice has them one byte
        // earlier (bytes 2, 3 and 6). For example, a read reply with 0x05 at byte 3 is attributed
        // to node 5, and its payload is bytes 7 to 14.
        if (data.length != 16) {
            return;
        }
        byte iType = data[4];
        byte nodeId = data[3];
        int position;
        if (actionType == MonsterDataActionType.DATA_WRITE) {
            iType = data[3];
            nodeId = data[2];
            position = 6;
        } else {
            position = 7;
        }
        // Index values not listed in MeshBufferIndexAttr map to none, which reaches the default
        // case of the switch below.
        MeshBufferIndexAttr meshBufferIndex = findAttrByIndex(iType);

        byte[] validCmd = new byte[8];
        System.arraycopy(data, position, validCmd, 0, 8);

        if (groupStore == null) {
            Logger.log("mGroupControlBleDeviceStore is null!!");
            return;
        }
        // The device is first looked up by the broadcast address, then replaced by the group
        // device whose node id matches, because one joined link carries data for every node.
        // realAddress follows that match, so listeners see the node's own address.
        String realAddress = address;
        BleDeviceBase device = groupStore.getDevice(address);
        for (BleDeviceBase curDevice : groupStore.getDevices()) {
            if (curDevice.getConfig().getNodeId() == nodeId) {
                device = curDevice;
                realAddress = curDevice.getAddress();
                break;
            }
        }

        Logger.log("processMeshData->"
                + "nodeId = " + Integer.toHexString(nodeId & 0xff)
                + ", address = " + realAddress
                + ", MeshBufferIndexAttr = " + meshBufferIndex + ", type = " + actionType + ", validCmd =" + HexUtil.toHex(validCmd));
        if (device == null) {
            Logger.log("device is null!!");
            return;
        }

        // Every read reply resets that device's scan counter through refreshDeviceConfig before
        // the packet is checked, which counters the increments made by pollNextDevice.
        if (actionType == MonsterDataActionType.DATA_READ) {
            refreshDeviceConfig(device.getAddress());
        }

        // Packets failing the normal header checks are tried as a special notice or a group
        // command and then dropped; they never reach the per-index switch.
        if (! isValidMeshData(data, actionType)) {
            Logger.log("mesh data is invalid(maybe special), data = " + HexUtil.toHex(data));
            if (isSpecialCommand(data, actionType)) {
                // Byte 9 carries a volume only when its top bit is set. For example, 0x9A gives a
                // volume of 0x1A (26) in the first of three volume bytes.
                byte msb = data[9];
                if ((msb & 0x80) != 0) {
                    byte[] volumeData = new byte[3];
                    volumeData[0] = (byte) (msb & 0x7f);
                    device.sendData(MonsterGattServiceAttr.volume, volumeData, actionType);
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.volume, volumeData, 0, actionType);
                }
                // This notice also pushes the next heartbeat poll 6 s out.
                if (isHeartbeatActive()) {
                    meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
                    meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
                }
            } else if (isGroupCommand(data, actionType)) {
                // Bytes 5 to 8 form the group command: the first selects the operation, matching
                // the first bytes that setVolumeAll and the send*Light methods put in their group
                // data, and the rest carry its values.
                byte[] groupCmd = new byte[4];
                for (int i = 0; i < groupCmd.length; i++) {
                    groupCmd[i] = data[i + 5];
                }
                // Volume: the fourth command byte is applied to every group device and reported
                // with error code 61183 instead of 0.
                if (groupCmd[0] == (byte) 0x80) {
                    byte[] newVolumeData = new byte[] {groupCmd[3], 0, 0};
                    Logger.log("group command volume, data = " + HexUtil.toHex(newVolumeData) + ", type = " + actionType);
                    for (BleDeviceBase curDevice : groupStore.getDevices()) {
                        curDevice.sendData(MonsterGattServiceAttr.volume, newVolumeData, actionType);
                    }
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.volume, newVolumeData, 61183, actionType);

                } else if (groupCmd[0] == (byte) 0x90) { // light RGB
                    // RGB: red, green and blue from command bytes 1 to 3, with 0 in the white
                    // slot, 0xff in the effect and level slots and 0x09 in the mode slot.
                    byte[] rgbData = new byte[] {0x00, groupCmd[1], groupCmd[2], groupCmd[3], (byte) 0xff, 0x09, (byte) 0xff};
                    Logger.log("group command light_set(rgb), data = " + HexUtil.toHex(rgbData) + ", type = " + actionType);
                    List<BleDeviceBase> values = groupStore.getDevices();
                    for (BleDeviceBase curDevice : values) {
                        curDevice.sendData(MonsterGattServiceAttr.light_set, rgbData, actionType);
                    }

                    // After the send loop the same array is refilled from the first device's
                    // stored light settings, in white, red, green, blue, effect, mode, level
                    // order. Listeners therefore get that stored state rather than the raw
                    // command.
                    if (! values.isEmpty()) {
                        MonsterStoredDataStatus.LightSettings lightSettings = values.get(0).getStoredDataStatus().getLightSettings();
                        rgbData[0] = lightSettings.white;
                        rgbData[1] = lightSettings.red;
                        rgbData[2] = lightSettings.green;
                        rgbData[3] = lightSettings.blue;
                        rgbData[4] = lightSettings.effect;
                        rgbData[5] = lightSettings.mode;
                        rgbData[6] = lightSettings.level;
                    }
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.light_set, rgbData, 61183, actionType);

                } else if (groupCmd[0] == (byte) 0x91) { // light W
                    // White: the level from the fourth command byte goes into the white slot, and
                    // red, green and blue are 0.
                    byte[] whiteData = new byte[] {groupCmd[3], 0, 0, 0, (byte) 0xff, 0x09, (byte) 0xff};
                    Logger.log("group command light_set(white), data = " + HexUtil.toHex(whiteData) + ", type = " + actionType);
                    List<BleDeviceBase> values = groupStore.getDevices();
                    for (BleDeviceBase curDevice : values) {
                        curDevice.sendData(MonsterGattServiceAttr.light_set, whiteData, actionType);
                    }

                    if (! values.isEmpty()) {
                        MonsterStoredDataStatus.LightSettings lightSettings = values.get(0).getStoredDataStatus().getLightSettings();
                        whiteData[0] = lightSettings.white;
                        whiteData[1] = lightSettings.red;
                        whiteData[2] = lightSettings.green;
                        whiteData[3] = lightSettings.blue;
                        whiteData[4] = lightSettings.effect;
                        whiteData[5] = lightSettings.mode;
                        whiteData[6] = lightSettings.level;
                    }
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.light_set, whiteData, 61183, actionType);

                } else if (groupCmd[0] == (byte) 0x92) { // light Time
                    // Time: the fourth command byte lands in the effect slot and every other slot
                    // is 0xff. This case walks the connected-first list while the other light
                    // cases walk getDevices.
                    byte[] timeData = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, groupCmd[3], (byte) 0xff, (byte) 0xff};
                    Logger.log("group command light_set(time), data = " + HexUtil.toHex(timeData) + ", type = " + actionType);
                    List<BleDeviceBase> values = groupStore.getDevicesConnectedFirst();
                    for (BleDeviceBase curDevice : values) {
                        curDevice.sendData(MonsterGattServiceAttr.light_set, timeData, actionType);
                    }

                    if (! values.isEmpty()) {
                        MonsterStoredDataStatus.LightSettings lightSettings = values.get(0).getStoredDataStatus().getLightSettings();
                        timeData[0] = lightSettings.white;
                        timeData[1] = lightSettings.red;
                        timeData[2] = lightSettings.green;
                        timeData[3] = lightSettings.blue;
                        timeData[4] = lightSettings.effect;
                        timeData[5] = lightSettings.mode;
                        timeData[6] = lightSettings.level;
                    }
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.light_set, timeData, 61183, actionType);

                } else if (groupCmd[0] == (byte) 0x93) { // light_set(ledoff)
                    // LED off: white and colour slots 0, effect 0xff, mode and level 0.
                    byte[] ledOffData = new byte[] {0x00, 0, 0, 0, (byte) 0xff, 0x00, 0x00};
                    Logger.log("group command light_set(ledoff), data = " + HexUtil.toHex(ledOffData) + ", type = " + actionType);
                    List<BleDeviceBase> values = groupStore.getDevices();
                    for (BleDeviceBase curDevice : values) {
                        curDevice.sendData(MonsterGattServiceAttr.light_set, ledOffData, actionType);
                    }
                    if (! values.isEmpty()) {
                        MonsterStoredDataStatus.LightSettings lightSettings = values.get(0).getStoredDataStatus().getLightSettings();
                        ledOffData[0] = lightSettings.white;
                        ledOffData[1] = lightSettings.red;
                        ledOffData[2] = lightSettings.green;
                        ledOffData[3] = lightSettings.blue;
                        ledOffData[4] = lightSettings.effect;
                        ledOffData[5] = lightSettings.mode;
                        ledOffData[6] = lightSettings.level;
                    }
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.light_set, ledOffData, 61183, actionType);

                } else if (groupCmd[0] == (byte) 0x94) { // light_set(withMusic)
                    // With music: an empty payload goes to each device. A seven-byte array is
                    // built only when the group has a device, so with an empty group listeners
                    // receive zero bytes.
                    byte[] lightData = new byte[] {};
                    Logger.log("group command light_set(with music), data = " + HexUtil.toHex(lightData) + ", type = " + actionType);
                    List<BleDeviceBase> values = groupStore.getDevices();
                    for (BleDeviceBase curDevice : values) {
                        curDevice.sendData(MonsterGattServiceAttr.light_set, lightData, actionType);
                    }

                    if (! values.isEmpty()) {
                        lightData = new byte[7];
                        MonsterStoredDataStatus.LightSettings lightSettings = values.get(0).getStoredDataStatus().getLightSettings();
                        lightData[0] = lightSettings.white;
                        lightData[1] = lightSettings.red;
                        lightData[2] = lightSettings.green;
                        lightData[3] = lightSettings.blue;
                        lightData[4] = lightSettings.effect;
                        lightData[5] = lightSettings.mode;
                        lightData[6] = lightSettings.level;
                    }
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.light_set, lightData, 61183, actionType);
                }
            }
            // Every packet that failed the header check ends here, whether or not it was
            // recognised.
            return;
        }

        switch (meshBufferIndex) {
            case systemState_and_volume_set: {
                // Read reply: payload bytes 0 to 3 are the system state and bytes 5 to 7 the
                // volume, and byte 4 is skipped. The on and setWifiTxActive flags are then set
                // from the stored status (not standby, light on) read after the system_state call.
                if (actionType == MonsterDataActionType.DATA_READ) {
                    byte[] systemStateData = new byte[4];
                    System.arraycopy(validCmd, 0, systemStateData, 0, 4);
                    device.sendData(MonsterGattServiceAttr.system_state, systemStateData, actionType);
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.system_state, systemStateData, 0, actionType);
                    ScannedDevice config = device.getConfig();
                    if (config instanceof DeviceState) {
                        DeviceState deviceState = (DeviceState) config;
                        deviceState.setOn(!device.getStoredDataStatus().isStandby());
                        deviceState.setWifiTxActive(device.getStoredDataStatus().isLightOn());
                    }

                    byte[] volumeData = new byte[3];
                    System.arraycopy(validCmd, 5, volumeData, 0, 3);
                    device.sendData(MonsterGattServiceAttr.volume, volumeData, actionType);
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.volume, volumeData, 0, actionType);
                    // Read-queue step, only outside grouping and only when the service's current
                    // group has a queue. If the in-flight post is this attribute for this device,
                    // it is cleared and MSG_READ_INFO is sent at once instead of waiting for the 4
                    // s retry; the read flag is set either way.
                    if (!isInGrouping && readMeshConfigMap.get(meshService.getGroupIdString()) != null) {
                        ReadMeshConfig read = readMeshConfigMap.get(meshService.getGroupIdString());
                        Logger.log("currentpost = " + read.currentReadPost);
                        ReadPost post = read.currentReadPost;
                        if (post != null && post.matches(meshBufferIndex, realAddress)) {
                            read.currentReadPost = null;
                            meshHandler.sendEmptyMessage(MSG_READ_INFO);
                        }
                        device.setSystemStateRead(true);
                    }
                } else if (actionType == MonsterDataActionType.DATA_WRITE) {
                    // Write notice: each half is applied only when none of its three leading bytes
                    // is 0xff. That is the value setVolume puts in bytes 0 to 2 and the state
                    // writes put in bytes 5 to 7 for the half they leave out.
                    if (validCmd[0] != (byte) 0xff && validCmd[1] != (byte) 0xff && validCmd[2] != (byte) 0xff) {
                        byte[] systemState = new byte[4];
                        System.arraycopy(validCmd, 0, systemState, 0, 4);
                        device.sendData(MonsterGattServiceAttr.system_state, systemState, actionType);
                        // A system state write notice marks the stored status as not enabled,
                        // whereas setStandby marks it enabled before sending.
                        device.getStoredDataStatus().setEnabled(false);
                        notifyDataListeners(realAddress, MonsterGattServiceAttr.system_state, systemState, 0, actionType);
                    }
                    if (validCmd[5] != (byte) 0xff && validCmd[6] != (byte) 0xff && validCmd[7] != (byte) 0xff) {
                        byte[] volumeState = new byte[3];
                        System.arraycopy(validCmd, 5, volumeState, 0, 3);
                        device.sendData(MonsterGattServiceAttr.volume, volumeState, actionType);
                    }
                }
            } break;

            case light_set: {
                // The first seven payload bytes are passed to the device and listeners unchanged,
                // for both reads and writes.
                byte[] lightMesh = new byte[7];
                System.arraycopy(validCmd, 0, lightMesh, 0, 7);
                Logger.log("light value = " + HexUtil.toHex(lightMesh));
                MonsterGattServiceAttr attr = MonsterGattServiceAttr.light_set;
                device.sendData(attr, lightMesh, actionType);
                notifyDataListeners(realAddress, attr, lightMesh, 0, actionType);
            } break;

            case group_set: {
                // A write to group_set is answered 3 s later by a synthetic uart notification
                // carrying E0 01 to the data listeners.
                if (actionType == MonsterDataActionType.DATA_WRITE) {
                    Message msg = meshHandler.obtainMessage(MSG_GROUP_SET_CONFIRM, realAddress);
                    meshHandler.sendMessageDelayed(msg, 3000L);
                }
                if (actionType == MonsterDataActionType.DATA_READ) {
                    // Read reply: bytes 0 to 2 go to setCid and bytes 3 to 5 to setGid, each as a
                    // 24-bit value. For example, 00 00 05 00 00 07 gives cid 5 and gid 7.
                    byte[] groupIdValue = new byte[3];
                    byte[] configValue = new byte[3];
                    System.arraycopy(validCmd, 0, groupIdValue, 0, 3);
                    System.arraycopy(validCmd, 3, configValue, 0, 3);
                    int groupId = bytesToInt(groupIdValue, 0, 3);
                    int configId = bytesToInt(configValue, 0, 3);
                    device.getConfig().setCid(groupId);
                    device.getConfig().setGid(configId);
                    // When both values are 0xefefef, the device's standby flag is set to false,
                    // and its group_set is read again 5 s later through
                    // MSG_CURRENT_IDENTIFY_REQUEST.
                    if (groupId == 0xefefef && configId == 0xefefef) {
                        setStandby(device.getAddress(), false);
                        Message msg = meshHandler.obtainMessage(MSG_CURRENT_IDENTIFY_REQUEST, device.getAddress());
                        meshHandler.sendMessageDelayed(msg, 5_000L);
                    }

                    // The new cid and gid feed the gid grouping, then data listeners get all eight
                    // raw payload bytes.
                    rebuildGroupStores(device, false);
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.group_set, validCmd, 0, actionType);

                    if (!isInGrouping && readMeshConfigMap.get(meshService.getGroupIdString()) != null) {
                        ReadMeshConfig read = readMeshConfigMap.get(meshService.getGroupIdString());
                        Logger.log("~~~~~~~~~~~~~~~~~~~~~~currentpost = " + read.currentReadPost);
                        Logger.log("~~~~~~~~~~~~~~~~~~~~~~configGroupId = 0x" + Integer.toHexString(device.getConfigGroupId())
                                + ", groupID = 0x" + Integer.toHexString(groupId));
                        // The group_set read only counts when the device has no config group id
                        // (0) or reports the gid last written by setDeviceRange. Otherwise the
                        // post stays in flight and the 4 s retry sends it again.
                        device.setGroupSetRead(device.getConfigGroupId() == 0 || device.getConfigGroupId() == groupId);

                        if (device.isGroupSetRead()) {
                            ReadPost post = read.currentReadPost;
                            if (post != null && post.matches(meshBufferIndex, realAddress)) {
                                read.currentReadPost = null;
                                meshHandler.sendEmptyMessage(MSG_READ_INFO);
                            }
                        }
                    }
                }
            } break;

            case name_high:
                if (actionType == MonsterDataActionType.DATA_READ) {
                    // All eight payload bytes are taken as the first part of the name.
                    device.setNameFromBytes(validCmd);
                    notifyDeviceUpdated(realAddress);
                    Logger.log("address = " + realAddress + ", nameHigh = " + new String(validCmd));
                    if (!isInGrouping && readMeshConfigMap.get(meshService.getGroupIdString()) != null) {
                        ReadMeshConfig read = readMeshConfigMap.get(meshService.getGroupIdString());
                        Logger.log("currentpost = " + read.currentReadPost);
                        ReadPost post = read.currentReadPost;
                        if (post != null && post.matches(meshBufferIndex, realAddress)) {
                            read.currentReadPost = null;
                            meshHandler.sendEmptyMessage(MSG_READ_INFO);
                        }
                        device.setNameHighRead(true);
                    }
                }
                break;

            case name_low_and_config:
                if (actionType == MonsterDataActionType.DATA_READ) {
                    // Bytes 0 to 3 finish the name, byte 4 is skipped, and bytes 5 to 7 form the
                    // 24-bit config id.
                    byte[] nameValue = new byte[4];
                    byte[] configValue = new byte[3];
                    System.arraycopy(validCmd, 0, nameValue, 0, 4);
                    System.arraycopy(validCmd, 5, configValue, 0, 3);
                    int configId = bytesToInt(configValue, 0, 3);

                    Logger.log("address = " + realAddress + ""
                            + (new String(nameValue)) + ", configID = 0x" + Integer.toHexString(configId));

                    device.setNameWithSuffixFromBytes(nameValue);
                    device.getConfig().setConfigId(configId);
                    notifyDeviceUpdated(realAddress);

                    if (!isInGrouping && readMeshConfigMap.get(meshService.getGroupIdString()) != null) {
                        ReadMeshConfig read = readMeshConfigMap.get(meshService.getGroupIdString());
                        Logger.log("currentpost = " + read.currentReadPost);
                        ReadPost post = read.currentReadPost;
                        if (post != null && post.matches(meshBufferIndex, realAddress)) {
                            read.currentReadPost = null;
                            meshHandler.sendEmptyMessage(MSG_READ_INFO);
                        }
                        device.setNameLowRead(true);
                    }
                }
                break;

            case alarmClock_and_appCmd_set: {
                // bytes 0-5 are the alarm clock record, 0xff there means "unchanged" (an app command)
                byte[] alarmValue = new byte[6];
                // Bytes 6 and 7, where sendTwoByteCommand puts its mask and mode, are not passed
                // on by this case.
                System.arraycopy(validCmd, 0, alarmValue, 0, 6);
                if (alarmValue[0] != (byte) 0xff) {
                    device.sendData(MonsterGattServiceAttr.alarmclock_set, alarmValue, actionType);
                    notifyDataListeners(realAddress, MonsterGattServiceAttr.alarmclock_set, alarmValue, 0, actionType);
                }
            } break;

            case eq_set: {
                // Seven EQ bytes, in the order sendEqSettings writes them; the eighth payload byte
                // is ignored.
                byte[] eqValue = new byte[7];
                System.arraycopy(validCmd, 0, eqValue, 0, 7);
                Logger.log("eqSet value = " + HexUtil.toHex(eqValue));
                MonsterGattServiceAttr attr = MonsterGattServiceAttr.eq_set;
                device.sendData(attr, eqValue, actionType);
                notifyDataListeners(realAddress, attr, eqValue, 0, actionType);
            } break;

            default:
                break;
        }
    }

    /**
     * Issued by the read queue. It sends nothing when the group or joined device is not connected,
     * yet executePost has already counted the attempt.
     */
    private void requestNameHigh(String device) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.name_high.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    /**
     * Read-queue request for the name tail and config id, gated like requestNameHigh.
     */
    private void requestNameLowAndConfig(String device) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.name_low_and_config.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    // big-endian value of up to 4 bytes
    private static int bytesToInt(byte[] src, int start, int max) {
        // Returns 0 when fewer than start + max bytes exist or max is negative; a max above 4 is
        // cut to 4 only after the length check. For example, src {01, 02, 03} with start 0 and max
        // 3 shifts by 16, 8 and 0 to give 0x010203 = 66051.
        int ret;
        if (src.length < max + start) {
            ret = 0;
        } else {
            if (max < 0) {
                ret = 0;
            } else {
                if (max >= 0x04) {
                    max = 0x04;
                }
                ret = 0;
                for (int i = 0; i < max; ++i) {
                    int displacement = (max - i - 1) * 8;
                    ret |= (src[i + start] & 0xff) << displacement;
                }
            }
        }
        return ret;
    }

    /**
     * Keeps joinedStore in step with gidStoreMap for one device. A device whose gid has no gid
     * store (and is not the selected one) is added after the strongest-device check. If its gid
     * has a store, every member of that store leaves joinedStore. Listeners are told only when
     * joinedStore changed.
     */
    private void updateStoreForDevice(BleDeviceBase meshDevice) {
        if (meshDevice == null) {
            return;
        }
        int gidInt = meshDevice.getConfig().getGid();
        boolean changed = false;
        if (gidStoreMap.get(gidInt) == null) {
            if (! (groupDevice != null && groupDevice.equals(meshDevice))) {
                if (! MonsterBleController.trackStrongestDevice(meshDevice)) {
                    return;
                }
                joinedStore.addDevice(meshDevice);
                changed = true;
            }
        } else {
            for (BleDeviceBase device : gidStoreMap.get(gidInt).getDevices()) {
                if (joinedStore.getDevice(device.getAddress()) != null) {
                    joinedStore.removeDevice(device.getAddress());
                    changed = true;
                }
            }
        }

        if (changed) {
            notifyDeviceUpdated(meshDevice.getAddress());
        }
    }

    /**
     * Sends an address to the ConnectionListener list; clearAndRescan passes the string "null"
     * after it clears the stores.
     */
    private void notifyDeviceUpdated(String address) {
        if (groupListeners.isEmpty()) {
            return;
        }
        for (ConnectionListener event : groupListeners) {
            event.onConnectionEvent(address);
        }
    }

    /**
     * Every caller in this class passes 0 as the error.
     */
    private void notifyConnectionState(String address, boolean connected, int error) {
        if (connectionListeners.isEmpty()) {
            return;
        }
        for (ResultCallback event : connectionListeners) {
            event.onResult(address, connected, error);
        }
    }

    /**
     * Used when the chosen advertise target already carries the connected flag, instead of joining
     * it.
     */
    private void notifyConnectedByOthers(BleDeviceBase remoteDevice) {
        if (connectedByOthersListeners.isEmpty()) {
            return;
        }
        for (DeviceCallback event : connectedByOthersListeners) {
            event.onDevice(remoteDevice);
        }
    }

    /**
     * Asks the service to change the device from its current node id to newNodeId; the device must
     * be in the joined group.
     */
    private void changeNodeId(String device, byte newNodeId) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        meshService.changeNodeId(nodeId, newNodeId);
    }

    /**
     * Empties pendingGroupAddress first so MSG_GROUP_ALARM_CHECK acts once, then sends mask 0x40
     * with mode 0x10 through sendTwoByteCommand.
     */
    private void requestGroupAlarm(String address) {
        pendingGroupAddress = "";
        sendTwoByteCommand(address, (byte) 0x40, (byte) 0x10);
    }

    /**
     * Runs at the end of every scan window to decide which group and device to join. With no group
     * chosen, it takes the first group whose read queue is unfinished, in ConcurrentHashMap order;
     * if none remain it reports reads finished and stops. With a group chosen, it trims that store
     * to the gid store keyed by its max gid. Later target picks override earlier ones:
     * disconnectedAddress while grouping, then findNodeAddress, then preferredAddress, and finally
     * the strongest device if the pick is still null.
     */
    private void advertiseToChooseGroupAfterScan() {
        Logger.log("startAdvertisingToChooseGidStringAfterScan + curGroupIdString = " + groupIdString);
        for (Map.Entry<String, BleDeviceStore> entry : groupStoreMap.entrySet()) {
            Logger.log("key = " + entry.getKey() + ", value = " + entry.getValue());
        }
        if (TextUtils.isEmpty(pendingGroupAddress) && !isInGrouping && TextUtils.isEmpty(groupIdString)) {
            for (ReadMeshConfig readMeshConfig : readMeshConfigMap.values()) {
                Logger.log("try read after scan, readMeshConfig = " + readMeshConfig);
                if (! readMeshConfig.readFinished) {
                    break;
                }
            }
        }
        BleDeviceBase advertiseDevice = null;
        if (TextUtils.isEmpty(groupIdString)) {
            ReadMeshConfig unreadConfig = null;
            for (ReadMeshConfig readMeshConfig : readMeshConfigMap.values()) {
                Logger.log("here readMeshConfig = " + readMeshConfig);
                if (! readMeshConfig.readFinished) {
                    unreadConfig = readMeshConfig;
                    break;
                }
            }
            // No unread group is left, so readConfigOver stops further start callbacks and nothing
            // is advertised.
            if (unreadConfig == null) {
                notifyReadConfigFinished();
                readConfigOver = true;
                Logger.log("read mesh devices over~~~~~~~~~");
                return;
            }
            startMeshConfigReads();
            Logger.log("config = " + unreadConfig.groupIdString);
            // The picked group becomes groupStore, so every gated send and every decoded packet is
            // matched against it from now on.
            groupStore = groupStoreMap.get(unreadConfig.groupIdString);
        } else {
            BleDeviceStore store = groupStoreMap.get(groupIdString);
            groupStore = store;
            if (store != null) {
                // Devices missing from that gid store are removed from groupStore, but only when
                // the gid store has any devices.
                BleDeviceStore typeStore = gidStoreMap.get(store.getMaxGid());
                if (typeStore != null && !typeStore.getDeviceMap().isEmpty()) {
                    for (BleDeviceBase device : groupStore.getDevices()) {
                        if (typeStore.getDevice(device.getAddress()) == null) {
                            groupStore.removeDevice(device.getAddress());
                        }
                    }
                }
            }
        }
        if (groupStore == null) {
            Logger.log("mGroupControlBleDeviceStore is null");
            return;
        }
        if (groupStore.getDeviceMap().isEmpty()) {
            Logger.log("mGroupControlBleDeviceStore is empty!!");
            return;
        }
        // Already joined to a device in this store, so advertising again would only drop the link.
        if (isDeviceConnected(joinedAddress)) {
            Logger.log("mesh is joined, no need to join again  = " + meshService.getGroupIdString());
            Logger.log("mesh join addr  = " + joinedAddress + ", should = " + meshService.getAdvDestAddress());
            return;
        }
        if (isInGrouping && !TextUtils.isEmpty(disconnectedAddress)) {
            advertiseDevice = groupStore.getDevice(disconnectedAddress);
        }
        currentSelection = groupStore.findNodeAddress();
        if (currentSelection != null) {
            advertiseDevice = groupStore.getDevice(currentSelection.getAddress());
        }
        // A preferred address always replaces the earlier pick; if the store lacks it the pick
        // becomes null and the RSSI fallback decides.
        if (!TextUtils.isEmpty(preferredAddress)) {
            advertiseDevice = groupStore.getDevice(preferredAddress);
        }
        if (advertiseDevice == null) {
            List<BleDeviceBase> devices = groupStore.getDevicesSortedByRssi();
            if (devices.isEmpty()) {
                return;
            }
            advertiseDevice = devices.get(0);
        }
        Logger.log("try advertising meshDevice = " + advertiseDevice);
        if (advertiseDevice == null) {
            return;
        }
        ScannedDevice config = advertiseDevice.getConfig();
        if (!(config instanceof DeviceState)) {
            Logger.log("It is not MeshBroadcastDataInfo???!!!");
            return;
        }
        DeviceState deviceState = (DeviceState) config;
        // handleScannedDevice sets this flag from the connected-by-others state, so such a group
        // is reported to listeners rather than joined.
        if (deviceState.isConnectedFlag()) {
            notifyConnectedByOthers(advertiseDevice);
            return;
        }
        // The service needs the address, node id and group id string before startAdvertising. The
        // joined address and the group's mesh id stay empty until the join broadcast arrives.
        meshService.setAdvDestAddress(advertiseDevice.getAddress());
        meshService.setNodeId(deviceState.getNodeId());
        meshService.setGroupIdString(deviceState.getGroupIdString());
        meshService.startAdvertising();
        Logger.log("start advertising");
        joinedAddress = "";
        groupStore.setMeshGroupId("");
        // Join timeout: unless a connect or disconnect broadcast removes it within 15 s,
        // MSG_START_SCAN_MESH opens a new 4 s scan.
        meshHandler.sendEmptyMessageDelayed(MSG_START_SCAN_MESH, 15000L);
    }

    /**
     * errorCode is 0 except for decoded group commands, which pass 61183.
     */
    private void notifyDataListeners(String address, MonsterGattServiceAttr service, byte[] data, int errorCode, MonsterDataActionType actionType) {
        if (dataListeners.isEmpty()) {
            return;
        }
        for (GattDataCallback event : dataListeners) {
            event.onGattData(address, service, data, errorCode, actionType);
        }
    }

    /**
     * Recomputes gidStoreMap from pendingStore after adding or removing one device. A pending
     * device seeds a gid store when it is not flagged connected, its gid is valid and it equals
     * its cid. Every other pending device whose gid equals that cid joins the store, up to eight
     * members, and any further ones go to joinedStore. Afterwards device listeners and joinedStore
     * are updated for the triggering device.
     */
    private void rebuildGroupStores(BleDeviceBase group, boolean remove) {
        if (group == null) {
            return;
        }
        // A device failing the strongest-device check leaves every store untouched and triggers no
        // notification.
        if (! MonsterBleController.trackStrongestDevice(group)) {
            return;
        }

        if (remove) {
            pendingStore.removeDevice(group.getAddress());
        } else {
            pendingStore.addDevice(group);
        }

        List<BleDeviceBase> devices = pendingStore.getDevices();
        List<BleDeviceBase> groupedDevices = new ArrayList<>();
        for (BleDeviceBase device : devices) {
            ScannedDevice config = device.getConfig();
            if (config.isConnectedFlag()) {
                continue;
            }
            int gidInt = config.getGid();
            int cidInt = config.getCid();
            if (!isValidGroupId(gidInt) || gidInt != cidInt) {
                continue;
            }
            groupedDevices.add(device);
        }

        // Cleared before rebuilding, so a device removed from pendingStore disappears from every
        // gid store.
        gidStoreMap.clear();
        if (! groupedDevices.isEmpty()) {
            for (BleDeviceBase currentMeshDevice : groupedDevices) {
                ScannedDevice config = currentMeshDevice.getConfig();
                int gid = config.getGid();
                int cid = config.getCid();

                // Two seeds with the same gid share one store; the second only adds members to it.
                BleDeviceStore curStore = gidStoreMap.get(gid);
                if (curStore == null) {
                    curStore = new BleDeviceStore();
                    curStore.addDevice(currentMeshDevice);
                    gidStoreMap.put(gid, curStore);
                }

                for (BleDeviceBase otherMeshDevice : devices) {
                    ScannedDevice otherConfig = otherMeshDevice.getConfig();
                    int otherGid = otherConfig.getGid();
                    int otherCid = otherConfig.getCid();

                    if (currentMeshDevice.getAddress().equals(otherMeshDevice.getAddress())
                            || !isValidGroupId(otherGid) || otherGid != cid) {
                        continue;
                    }

                    // two devices with the same cid in one group are both dropped
                    boolean removed = false;
                    // For example, with seed A (gid 5, cid 5) and member B (gid 5, cid 5), B's cid
                    // equals A's, so both A and B leave the store. The store itself stays in the
                    // map, possibly empty.
                    for (BleDeviceBase device : curStore.getDevices()) {
                        if (device.getConfig().getCid() == otherCid && !device.getAddress().equals(otherMeshDevice.getAddress())) {
                            curStore.removeDevice(otherMeshDevice.getAddress());
                            curStore.removeDevice(device.getAddress());
                            removed = true;
                        }
                    }
                    if (! removed) {
                        // The seed counts toward the limit of eight, so, for example, the ninth
                        // matching device goes to joinedStore instead, if it passes the
                        // strongest-device check.
                        if (curStore.getDeviceMap().size() < 8) {
                            curStore.addDevice(otherMeshDevice);
                            otherMeshDevice.getAddress().equals(group.getAddress());
                            continue;
                        }
                        if (! MonsterBleController.trackStrongestDevice(otherMeshDevice)) {
                            continue;
                        }
                        joinedStore.addDevice(otherMeshDevice);
                    }
                }
            }
        }

        // Device listeners are told about the triggering device even when no store changed.
        notifyGroupJoined(group.getAddress());
        updateStoreForDevice(group);
    }

    /**
     * Linear search over the enum: the first constant whose index equals the byte wins, and none
     * is returned when nothing matches.
     */
    private MeshBufferIndexAttr findAttrByIndex(byte index) {
        MeshBufferIndexAttr attr = MeshBufferIndexAttr.none;
        for (MeshBufferIndexAttr curAttr : MeshBufferIndexAttr.values()) {
            if (curAttr.getIndex() == index) {
                attr = curAttr;
                break;
            }
        }
        return attr;
    }

    /**
     * Folds one scan result into all stores on the main thread. It re-files every scanned device
     * under its group id string and queues reads for devices new to a group. It also tracks
     * connected-by-others changes, moves the result's group members out of other groups, drops
     * weak groups, and finally updates joinedStore and the gid grouping.
     */
    private void handleScannedDevice(BleDeviceBase remoteDevice) {
        if (! MonsterBleController.trackStrongestDevice(remoteDevice)) {
            return;
        }
        // The group id string must have exactly four characters; for example, a three-character id
        // is logged and the device is never stored.
        if (remoteDevice.getConfig().getGroupIdString().length() != 4) {
            Logger.log("error gidString, meshGroupIdString = " + remoteDevice.getConfig().getGroupIdString());
            return;
        }
        Logger.log("scanned device = " + remoteDevice);
        scannedStore.addDevice(remoteDevice);

        // Every scanned device is re-filed on each result, strongest first, so a device whose
        // group id string changed lands in its new group here.
        for (BleDeviceBase meshDevice : scannedStore.getDevicesSortedByRssi()) {
            String key = meshDevice.getConfig().getGroupIdString();
            BleDeviceStore meshGroupDeviceStore = groupStoreMap.get(key);
            if (meshGroupDeviceStore == null) {
                meshGroupDeviceStore = new BleDeviceStore();
                groupStoreMap.put(key, meshGroupDeviceStore);
            }

            // Only a device new to the group's store gets read posts queued. Any in-flight post of
            // that group is forgotten, so the next step polls from the queue head.
            if (meshGroupDeviceStore.getDevice(meshDevice.getAddress()) == null) {
                ReadMeshConfig readMeshConfig = readMeshConfigMap.get(key);
                if (readMeshConfig == null) {
                    readMeshConfig = new ReadMeshConfig(key, meshGroupDeviceStore);
                    readMeshConfigMap.put(key, readMeshConfig);
                }
                readMeshConfig.currentReadPost = null;
                readMeshConfig.addDevice(meshDevice);
            }

            meshGroupDeviceStore.addDevice(meshDevice);
            if (meshDevice instanceof BleScanDevice && !isInGrouping) {
                DeviceState config = (DeviceState) meshDevice.getConfig();
                // The state change is ignored when the device belongs to the group the service is
                // set to or is the service's advertise target.
                if (config.isStateChanged()) {
                    String meshGroupIdString = meshDevice.getConfig().getGroupIdString();

                    boolean needKeepDoing = true;
                    if (meshService != null && !TextUtils.isEmpty(meshService.getGroupIdString())
                            && meshService.getGroupIdString().equals(meshGroupIdString)) {
                        needKeepDoing = false;
                    }
                    if (meshService != null && !TextUtils.isEmpty(meshService.getAdvDestAddress())
                            && meshService.getAdvDestAddress().equals(meshDevice.getAddress())) {
                        needKeepDoing = false;
                    }
                    Logger.log("isStateChangedOfConnectedByOthersFromScanResult, device = " + meshDevice);
                    if (meshService != null) {
                        Logger.log("needKeepDoing = " + needKeepDoing + ", meshService.getGroupIdString() = " + meshService.getGroupIdString()
                                + ", meshService.getAdvDestAddress() = " + meshService.getAdvDestAddress());
                    }
                    if (needKeepDoing) {
                        boolean connectedByOthers = config.isConnectedByOthers();
                        // A group now connected by others loses its read queue, so it is not
                        // picked for reading. Otherwise its queue is created or reopened and this
                        // device's posts are added.
                        if (connectedByOthers) {
                            readMeshConfigMap.remove(meshGroupIdString);
                        } else {
                            BleDeviceStore groupDeviceStore = groupStoreMap.get(meshGroupIdString);
                            if (groupDeviceStore == null) {
                                groupDeviceStore = new BleDeviceStore();
                                groupStoreMap.put(meshGroupIdString, groupDeviceStore);
                            }

                            ReadMeshConfig readMeshConfig = readMeshConfigMap.get(meshGroupIdString);
                            if (readMeshConfig == null) {
                                readMeshConfig = new ReadMeshConfig(meshGroupIdString, groupDeviceStore);
                                readMeshConfigMap.put(meshGroupIdString, readMeshConfig);
                            }
                            readMeshConfig.currentReadPost = null;
                            readMeshConfig.addDevice(meshDevice);
                            readMeshConfig.readFinished = false;
                        }
                        // The connected flag of every device in that group follows this one
                        // device's state.
                        for (BleDeviceBase curDevice : groupStoreMap.get(meshGroupIdString).getDevices()) {
                            curDevice.getConfig().setConnected(connectedByOthers);
                        }
                    }
                }
            }
        }

        // a device belongs to one group only: drop it from every other group
        String currentGidString = remoteDevice.getConfig().getGroupIdString();
        // Keys are copied first because emptied groups are removed from the map inside the loop.
        // Every device of the result's group, not only the new one, is removed from the other
        // groups.
        List<String> currentGidStrings = new ArrayList<>(groupStoreMap.keySet());
        for (String careGidString : currentGidStrings) {
            if (currentGidString.equals(careGidString)) {
                continue;
            }
            BleDeviceStore curDeviceStore = groupStoreMap.get(currentGidString);
            BleDeviceStore abandonDeviceStore = groupStoreMap.get(careGidString);
            ReadMeshConfig readMeshConfig = readMeshConfigMap.get(careGidString);
            for (BleDeviceBase curDevice : curDeviceStore.getDevices()) {
                if (abandonDeviceStore.getDevice(curDevice.getAddress()) == null) {
                    continue;
                }
                abandonDeviceStore.removeDevice(curDevice.getAddress());
                if (readMeshConfig != null) {
                    readMeshConfig.removePostsForDevice(curDevice);
                }

                Logger.log("******** curDevice addr = " + curDevice.getAddress() + ", meshIdString = " + curDevice.getConfig().getGroupIdString()
                        + ", currentDeviceGidString = " + currentGidString);

                // While grouping, a device moved between groups gets its cid reset to its config
                // group id.
                if (isInGrouping) {
                    Logger.log(Integer.toHexString(curDevice.getConfig().getGid()) + ", configGid = 0x" + Integer.toHexString(curDevice.getConfigGroupId()));
                    curDevice.getConfig().setCid(curDevice.getConfigGroupId());
                }

                notifyMeshGroupIdChanged(curDevice);
            }
            // A group left without devices loses its read queue as well.
            if (abandonDeviceStore.getDeviceMap().size() == 0) {
                groupStoreMap.remove(careGidString);
                Logger.log("meshGroupNetStoreMap remove gidString = " + careGidString);
                readMeshConfigMap.remove(careGidString);
            }
        }

        // groups without any device above -94 dBm are dropped
        Iterator<Map.Entry<String, BleDeviceStore>> iterator = groupStoreMap.entrySet().iterator();
        // For example, a group whose best average RSSI is -95 is removed together with its read
        // queue, while one device at -90 keeps it; removal goes through the iterator, which
        // ConcurrentHashMap supports.
        while (iterator.hasNext()) {
            Map.Entry<String, BleDeviceStore> entry = iterator.next();
            boolean empty = true;
            for (BleDeviceBase device : entry.getValue().getDevicesSortedByRssi()) {
                if (device.getAverageRssiInt() > -94) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                iterator.remove();
                readMeshConfigMap.remove(entry.getKey());
            }
        }

        // If the device's group survived and the device is not the selected one, it goes to
        // joinedStore. A failed strongest-device check returns before the gid grouping is rebuilt.
        BleDeviceStore meshGroupDeviceStore = groupStoreMap.get(currentGidString);
        if (meshGroupDeviceStore != null
                && (getSelectedDevice() == null || ! remoteDevice.getAddress().equals(getSelectedDevice().getAddress()))) {
            if (! MonsterBleController.trackStrongestDevice(remoteDevice)) {
                return;
            }
            joinedStore.addDevice(remoteDevice);
        }

        // A pruned group passes remove = true, which takes the device out of pendingStore and so
        // out of every gid store.
        rebuildGroupStores(remoteDevice, meshGroupDeviceStore == null);
    }

    private void notifyGroupJoined(String address) {
        if (deviceListeners.isEmpty()) {
            return;
        }
        for (DeviceListener event : deviceListeners) {
            event.onDeviceChanged(address);
        }
    }

    /**
     * Called for each read reply while the joined device is connected. It resets the device's scan
     * counter and, if that flips isDisabled, reports the device connected again.
     */
    private void refreshDeviceConfig(String address) {
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        try {
            BleDeviceBase curDevice = getGroupDevices().getDevice(address);
            if (curDevice instanceof BleScanDevice) {
                BleScanDevice scanDevice = (BleScanDevice) curDevice;
                boolean wasDisabled = scanDevice.isDisabled();
                scanDevice.resetScanCount();
                if (scanDevice.isDisabled() != wasDisabled) {
                    notifyConnectionState(scanDevice.getAddress(), true, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    // requests the system state of the devices one after another
    private void pollNextDevice() {
        // Heartbeat tick. If groupStore is null it returns before the try, so the heartbeat stops
        // until something posts MSG_POLL_MESH_REQUEST_SYSTEM again. loopIndex advances before use,
        // so after a reset to 0 the first poll hits index 1 (with three devices: 1, 2, 0, 1, and
        // so on). Each poll increments the device's scan counter, and when that flips isDisabled
        // the device is reported disconnected; read replies reset the counter through
        // refreshDeviceConfig.
        if (getGroupDevices() == null) {
            return;
        }
        try {
            List<BleDeviceBase> lightDevices = getGroupDevices().getDevices();
            if (lightDevices.isEmpty()) {
                return;
            }
            loopIndex += 1;
            if (loopIndex >= lightDevices.size()) {
                loopIndex = 0;
            }
            BleDeviceBase curDevice = lightDevices.get(loopIndex);
            if (curDevice == null) {
                return;
            }

            if (curDevice instanceof BleScanDevice) {
                BleScanDevice scanDevice = (BleScanDevice) curDevice;
                boolean wasDisabled = scanDevice.isDisabled();
                scanDevice.incrementScanCount();
                if (scanDevice.isDisabled() != wasDisabled) {
                    notifyConnectionState(scanDevice.getAddress(), false, 0);
                }
            }
            requestSystemState(curDevice.getAddress());
        } catch (Exception e) {
        } finally {
            if (isHeartbeatActive()) {
                meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 2_000L);
            }
        }
    }

    /**
     * actionType is not consulted; only bytes 0 and 2 identify a group command.
     */
    private boolean isGroupCommand(byte[] data, MonsterDataActionType actionType) {
        if (data.length != 16) {
            return false;
        }
        return data[0] == (byte) 0x03 && data[2] == (byte) 0x89;
    }

    /**
     * Applied to both seeds and members in rebuildGroupStores; 0xefefef is also the value pair
     * that makes processMeshData clear standby and re-read group_set.
     */
    public static boolean isValidGroupId(int groupId) {
        return groupId != 0xefefef && groupId != 0xfefefe && groupId != 0;
    }

    /**
     * Write notices need 0x02 at byte 0; read replies need 0x0b at byte 0 with 0x00 and 0x08 at
     * bytes 5 and 6.
     */
    private boolean isValidMeshData(byte[] data, MonsterDataActionType actionType) {
        if (data.length != 16) {
            return false;
        }
        return (actionType == MonsterDataActionType.DATA_WRITE && data[0] == 0x02) ||
                (actionType == MonsterDataActionType.DATA_READ && data[0] == 0x0b
                        && data[5] == 0x00 && data[6] == 0x08);
    }

    // mesh devices carry 0x89 0x89 at offset 22 of their service data
    private boolean hasMeshServiceData(ScanResult scanResult) {
        // Any service-data entry may carry the marker, and the first that does accepts the result.
        // Exceptions while reading the record are printed and treated as no match.
        if (scanResult == null) {
            return false;
        }
        ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord == null) {
            return false;
        }
        try {
            Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
            if (serviceData == null || serviceData.isEmpty()) {
                return false;
            }
            Set<ParcelUuid> keys = serviceData.keySet();
            for (ParcelUuid key : keys) {
                byte[] value = scanRecord.getServiceData(key);
                if (value != null && value.length > 22 && value[22] == (byte) 0x89 && value[23] == (byte) 0x89) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * It shares 0x0b at byte 0 with read replies but has 0x03 0x01 at bytes 6 and 7, so
     * isValidMeshData has already rejected such a packet before this is asked.
     */
    private boolean isSpecialCommand(byte[] data, MonsterDataActionType actionType) {
        if (data.length != 16) {
            return false;
        }
        return data[0] == (byte) 0x0b && data[6] == (byte) 0x03 && data[7] == (byte) 0x01;
    }

    @Override
    public BleDeviceStore getGroupDevices() {
        return groupStore;
    }

    @Override
    public String getGroupIdString() {
        return groupIdString;
    }

    /**
     * It only creates or updates the BleScanDevice and hands it to the main-thread handler, so the
     * stores are only changed from the main thread.
     */
    @Override
    public void onScanResult(final ScanResult result) {
        if (! hasMeshServiceData(result)) {
            return;
        }
        if (result.getDevice() == null) {
            return;
        }
        if (result.getDevice().getAddress() == null) {
            return;
        }
        BleDeviceBase remoteDevice = scannedStore.getDevice(result.getDevice().getAddress());
        if (remoteDevice == null) {
            // A new address gets a fresh BleScanDevice that is not stored yet; handleScannedDevice
            // adds it to scannedStore.
            remoteDevice = new BleScanDevice(result);
        } else {
            remoteDevice.updateScanResult(result);
        }

        // Only the newest pending result survives. If several arrive before the handler runs, the
        // earlier ones are discarded, and a new device among them is only seen when it is scanned
        // again.
        meshHandler.removeMessages(MSG_CURRENT_SCANED_MESH_DEVICE);
        meshHandler.obtainMessage(MSG_CURRENT_SCANED_MESH_DEVICE, remoteDevice).sendToTarget();
    }

    /**
     * Renames the local object only; sendDeviceName writes a name to the device.
     */
    @Override
    public void renameDevice(String address, String name) {
        if (groupStore == null) {
            return;
        }
        BleDeviceBase device = groupStore.getDevice(address);
        if (device != null) {
            device.setName(name);
        }
    }

    /**
     * toBytes() must yield at least six bytes. They fill bytes 0 to 5, and bytes 6 and 7 keep 0xff
     * instead of an app command mask and mode.
     */
    @Override
    public void sendAlarmClock(String device, MonsterStoredDataStatus.AlarmControlInfo alarmControlInfo) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte mIndex = MeshBufferIndexAttr.alarmClock_and_appCmd_set.getIndex();
        byte[] mesh = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        System.arraycopy(alarmControlInfo.toBytes(), 0, mesh, 0, 6);
        meshService.sendMeshData(nodeId, mIndex, mesh);
    }

    /**
     * Volume shares a buffer with system state, so reading every system state also reads every
     * volume.
     */
    @Override
    public void readAllVolumes() {
        readAllSystemStates();
    }

    /**
     * Sends an empty system-state payload. It then moves the heartbeat and system timer 6 s out
     * and clears systemStateRead, so the next time posts are built for this device a system state
     * read is queued.
     */
    public void sendSystemStateQuery(String address) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        meshService.sendMeshData(nodeId, index, new byte[] {});
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
        if (isSystemTimerActive()) {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6000L);
        }
        curDevice.setSystemStateRead(false);
    }

    @Override
    public void setDeviceOption(String device, boolean mode) {
        // App command with mask 0x30 and mode 0x03 or 0x04.
        sendTwoByteCommand(device, (byte) 0x30, mode ? (byte) 0x03 : (byte) 0x04);
    }

    /**
     * Byte 0 is 0x84 and bytes 1 and 2 carry the low 16 bits, high byte first. For example, 10150
     * = 0x27A6 gives 27 A6, and 70000 is cut to 4464. Bytes 5 to 7 are 0xff, the value the
     * write-notice check treats as "volume not included".
     */
    @Override
    public void setFmFrequency(String device, int setting) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        byte[] bytes = new byte[8];
        setting = setting & 0xffff;
        bytes[0] = (byte) 0x84;
        bytes[1] = (byte) ((setting >> 8) & 0xff);
        bytes[2] = (byte) (setting & 0xff);
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = (byte) 0xFF;
        bytes[6] = (byte) 0xFF;
        bytes[7] = (byte) 0xFF;
        meshService.sendMeshData(nodeId, index, bytes);
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
        if (isSystemTimerActive()) {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6000L);
        }
        curDevice.setSystemStateRead(false);
    }

    /**
     * Picks the first group, in map order, whose first device has the given gid and selects it;
     * with no match the selection is left unchanged.
     */
    @Override
    public void selectGroup(int gid) {
        for (String groupIdString : groupStoreMap.keySet()) {
            BleDeviceStore deviceStore = groupStoreMap.get(groupIdString);
            if (deviceStore == null) {
                continue;
            }
            List<BleDeviceBase> deviceList = deviceStore.getDevices();
            if (!deviceList.isEmpty() && deviceList.get(0).getConfig().getGid() == gid) {
                setGroupIdString(groupIdString);
                break;
            }
        }
    }

    /**
     * Goes through requestVolumeState, which reads the shared system state and volume buffer
     * without the isDeviceConnected check.
     */
    @Override
    public void readSystemState(String address) {
        requestVolumeState(address);
    }

    /**
     * Up to 14 name bytes are copied into a zero-filled buffer. Bytes 0 to 7 are sent as
     * name_high, and bytes 8 to 11 fill the first four bytes of name_low_and_config, whose config
     * bytes 5 to 7 are 0xff. For example, "Kitchen" fills name_high with its seven bytes plus a 0
     * and sends four zero bytes in name_low. Both name read flags are cleared afterwards.
     */
    @Override
    public void sendDeviceName(String device, String name) {
        if (name != null && !TextUtils.isEmpty(name)) {
            byte[] nameValues = name.getBytes();
            byte[] values = new byte[14];
            System.arraycopy(nameValues, 0, values, 0, nameValues.length <= 14 ? nameValues.length : 14);

            if (groupStore == null) {
                return;
            }
            if (! isDeviceConnected(device)) {
                return;
            }
            BleDeviceBase curDevice = groupStore.getDevice(device);
            if (curDevice == null) {
                return;
            }
            byte nodeId = curDevice.getConfig().getNodeId();

            byte index = MeshBufferIndexAttr.name_high.getIndex();
            byte[] nameHigh = new byte[8];
            System.arraycopy(values, 0, nameHigh, 0, 8);
            meshService.sendMeshData(nodeId, index, nameHigh);

            byte lowIndex = MeshBufferIndexAttr.name_low_and_config.getIndex();
            byte[] nameLow = new byte[8];
            System.arraycopy(values, 8, nameLow, 0, 4);
            nameLow[4] = 0x00;
            nameLow[5] = (byte) 0xff;
            nameLow[6] = (byte) 0xff;
            nameLow[7] = (byte) 0xff;
            meshService.sendMeshData(nodeId, lowIndex, nameLow);
            curDevice.setNameHighRead(false);
            curDevice.setNameLowRead(false);
        }
    }

    @Override
    public void setConnectAddress(String address) {
        this.preferredAddress = address;
    }

    @Override
    public void sendExtendedPacket(String address, byte nodeId, byte nodePower, byte powerFlag1, byte powerFlag2, byte powerFlag3, byte s, byte s1, byte s2, byte s3) {
    }

    /**
     * Uses pollMeshData and, unlike the send methods, does not check isDeviceConnected.
     */
    public void requestSystemState(String device) {
        if (groupStore == null) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        meshService.pollMeshData(nodeId, index);
    }

    /**
     * Requests the light buffer of one device without checking isDeviceConnected.
     */
    @Override
    public void readLightSettings(String device) {
        if (groupStore == null) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.light_set.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    /**
     * Addresses never scanned report Others.
     */
    @Override
    public MonsterBleDeviceConfigType getDeviceConfigType(String address) {
        BleDeviceBase device = scannedStore.getDevice(address);
        if (device == null) {
            return MonsterBleDeviceConfigType.Others;
        }
        return device.getConfig().getConfigType();
    }

    /**
     * Requests both name halves for every device of the group, strongest first, while the joined
     * device is connected.
     */
    public void requestAllNameAndGroup() {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        for (BleDeviceBase device : groupStore.getDevicesSortedByRssi()) {
            byte nodeValue = device.getConfig().getNodeId();
            byte index = MeshBufferIndexAttr.name_high.getIndex();
            meshService.requestMeshData(nodeValue, index);
            byte lowIndex = MeshBufferIndexAttr.name_low_and_config.getIndex();
            meshService.requestMeshData(nodeValue, lowIndex);
        }
    }

    /**
     * Duplicates are ignored; every add*Listener method in this class follows the same pattern.
     */
    @Override
    public void addStateListener(DeviceListener listener) {
        if (! this.deviceListeners.contains(listener)) {
            this.deviceListeners.add(listener);
        }
    }

    /**
     * Requests both name halves of one device; clearAndRescan uses it for devices still named
     * "unknown".
     */
    public void requestNameAttrs(String address) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.name_high.getIndex();
        meshService.requestMeshData(nodeId, index);
        byte lowIndex = MeshBufferIndexAttr.name_low_and_config.getIndex();
        meshService.requestMeshData(nodeId, lowIndex);
    }

    /**
     * App command with mask 0x30 and mode 0x03 when enabled, 0x02 otherwise.
     */
    @Override
    public void setDeviceState(String device, boolean enabled) {
        sendTwoByteCommand(device, (byte) 0x30, enabled ? (byte) 0x03 : (byte) 0x02);
    }

    @Override
    public BleDeviceBase getConnectedDevice(String address) {
        BleDeviceStore deviceStore = this.groupStore;
        if (deviceStore == null) {
            return null;
        }
        return deviceStore.getDevice(address);
    }

    /**
     * App command: bytes 0 to 5 are 0xff, so a matching notice (0xff at byte 0) is not reported as
     * an alarm clock by processMeshData, and mask and mode take bytes 6 and 7. It goes out through
     * sendAlarmData rather than sendMeshData.
     */
    @Override
    public void sendTwoByteCommand(String address, byte mask, byte mode) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte mIndex = MeshBufferIndexAttr.alarmClock_and_appCmd_set.getIndex();
        byte[] mesh = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, mask, mode};
        meshService.sendAlarmData(nodeId, mIndex, mesh);
    }

    /**
     * Requests group_set from every device of the group, strongest first, while the joined device
     * is connected.
     */
    public void requestAllGroupSet() {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        for (BleDeviceBase device : groupStore.getDevicesSortedByRssi()) {
            byte nodeValue = device.getConfig().getNodeId();
            byte index = MeshBufferIndexAttr.group_set.getIndex();
            meshService.requestMeshData(nodeValue, index);
        }
    }

    // true when the device and the joined device are both in the current group and the device is not disabled
    @Override
    public boolean isDeviceConnected(String address) {
        // The target only has to be in groupStore; the link itself is judged by joinedAddress
        // being in the same store. For example, with joined A and group {A, B}, B counts as
        // connected unless it is a disabled BleScanDevice.
        if (TextUtils.isEmpty(joinedAddress)) {
            return false;
        }
        BleDeviceStore deviceStore = this.groupStore;
        if (deviceStore == null) {
            return false;
        }
        BleDeviceBase curDevice = deviceStore.getDevice(address);
        if (curDevice == null) {
            return false;
        }
        if (this.groupStore.getDevice(joinedAddress) == null) {
            return false;
        }
        return ! (curDevice instanceof BleScanDevice && ((BleScanDevice) curDevice).isDisabled());
    }

    // requests the light state of all devices, the connected one first
    public void requestAllLightState() {
        // Sorted by RSSI, then the first device with the connected flag is moved to the front; for
        // example, [B, C, A*] becomes [A*, B, C]. No isDeviceConnected check is made.
        BleDeviceStore deviceStore = this.groupStore;
        if (deviceStore == null) {
            return;
        }
        List<BleDeviceBase> lightDevices = deviceStore.getDevicesSortedByRssi();
        int size = lightDevices.size();
        int sortedIndex = -1;
        for (int i = 0; i < size; i++) {
            if (lightDevices.get(i).getConfig().isConnectedFlag()) {
                sortedIndex = i;
                break;
            }
        }
        if (sortedIndex >= 0) {
            lightDevices.add(0, lightDevices.remove(sortedIndex));
        }
        for (BleDeviceBase device : lightDevices) {
            byte nodeId = device.getConfig().getNodeId();
            byte index = MeshBufferIndexAttr.light_set.getIndex();
            meshService.requestMeshData(nodeId, index);
        }
    }

    @Override
    public void removeGattDataCallback(GattDataCallback listener) {
        this.dataListeners.remove(listener);
    }

    public void addConnectedByOthersListener(DeviceCallback listener) {
        if (! this.connectedByOthersListeners.contains(listener)) {
            this.connectedByOthersListeners.add(listener);
        }
    }

    @Override
    public void sendAlarmControl(String address, int flags, MonsterStoredDataStatus.AlarmControlSource src) {
    }

    public void addMeshGroupIdListener(MeshGroupIdListener listener) {
        if (! this.meshGroupIdListeners.contains(listener)) {
            this.meshGroupIdListeners.add(listener);
        }
    }

    @Override
    public void sendRawPacket(byte index, byte arg1, byte arg2, byte arg3, byte arg4, byte arg5, byte arg6, byte arg7, byte arg8) {
    }

    /**
     * With scanAfterClear false and a live join, it re-requests the names of devices still named
     * "unknown" and keeps the join when the first connected-first device carries the connected
     * flag. Otherwise it drops the chosen group, clears the joined, pending, gid and current group
     * stores and forces a new eight-second scan; scannedStore and the groupStoreMap keys survive.
     * It does nothing until the service is bound.
     */
    @Override
    public void clearAndRescan(boolean scanAfterClear) {
        if (meshService == null) {
            return;
        }
        Logger.log("clearAndRescan, scanAfterClear = " + scanAfterClear);

        if (! scanAfterClear) {
            Logger.log("deviceIsConnected(mJoinedBleAddress) = " + isDeviceConnected(joinedAddress));
            if (isDeviceConnected(joinedAddress)) {
                for (BleDeviceBase device : groupStore.getDevices()) {
                    if (device.getName().equals("unknown")) {
                        requestNameAttrs(device.getAddress());
                    }
                }
                if (getGroupDevices() != null) {
                    List<BleDeviceBase> deviceBases = getGroupDevices().getDevicesConnectedFirst();
                    if (! deviceBases.isEmpty() && deviceBases.get(0).getConfig().isConnectedFlag()) {
                        return;
                    }
                }
            }
        }

        // With null, setGroupIdString only resets the choice to "" and starts nothing itself.
        setGroupIdString(null);
        if (this.joinedStore != null) {
            this.joinedStore.clear();
        }
        if (this.gidStoreMap != null) {
            this.gidStoreMap.clear();
        }
        if (this.pendingStore != null) {
            this.pendingStore.clear();
        }
        if (groupStore != null) {
            groupStore.clear();
        }

        notifyDeviceUpdated("null");
        // the stores a running scan fills are cleared above, so that scan starts over
        scanning.set(false);
        // A pending end-of-window message from the old scan is dropped, so only the new 8 s window
        // ends the scan.
        meshHandler.removeMessages(MSG_READ_MESH_CONFIG);
        startScan(8);
    }

    /**
     * The first poll comes 6 s after enabling. Disabling removes the pending poll, and the handler
     * also rechecks the flag before polling.
     */
    public void setHeartbeatActive(boolean active) {
        this.heartbeatActive = active;
        if (active) {
            loopIndex = 0;
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        } else {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
        }
    }

    /**
     * Only modes 1 to 6 are sent, with mask 0x40; other values are ignored without error.
     */
    @Override
    public void sendDeviceByte(String address, byte mode) {
        if (mode >= 0x01 && mode <= 0x06) {
            sendTwoByteCommand(address, (byte) 0x40, mode);
        }
    }

    public void setGroupingConfigOver(boolean enabled) {
        this.isInGroupingConfigOver = enabled;
    }

    /**
     * Same layout as setFmFrequency with 0x86 in byte 0 and the low 16 bits in bytes 1 and 2.
     */
    @Override
    public void setNoaaChannel(String device, int volume) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        byte[] bytes = new byte[8];
        volume = volume & 0xffff;
        bytes[0] = (byte) 0x86;
        bytes[1] = (byte) ((volume >> 8) & 0xff);
        bytes[2] = (byte) (volume & 0xff);
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = (byte) 0xFF;
        bytes[6] = (byte) 0xFF;
        bytes[7] = (byte) 0xFF;
        meshService.sendMeshData(nodeId, index, bytes);
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
        if (isSystemTimerActive()) {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6000L);
        }
        curDevice.setSystemStateRead(false);
    }

    @Override
    public BleDeviceBase getScannedDevice(String address) {
        return scannedStore.getDevice(address);
    }

    /**
     * Group command 0x91 with the value in the fourth byte reaches all nodes at once through
     * sendGroupData, and the light check moves 6 s out. The brightness is then written to each
     * local device object as a seven-byte light_set with 0xff in the first six slots and
     * brightness in the level slot.
     */
    public void sendWhiteLight(byte value, byte brightness) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        byte mIndex = MeshBufferIndexAttr.light_set.getIndex();
        byte[] values = new byte[] {(byte) 0x91, 0x00, 0x00, value};
        meshService.sendGroupData(mIndex, values);
        Logger.log("control group light_set(white), data = " + HexUtil.toHex(values));
        meshHandler.removeMessages(MSG_CHECK_LIGHT_STATUS);
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 6_000L);
        byte[] brightnessValues = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, brightness};
        for (BleDeviceBase device : groupStore.getDevices()) {
            device.sendData(MonsterGattServiceAttr.light_set, brightnessValues, MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * Needs the service to be bound.
     */
    public void setMeshDataCount(int count) {
        meshService.setDataCount(count);
    }

    @Override
    public void startScanning() {
        if (this.scanner != null) {
            this.scanner.setScanEnabled(-1, true);
        }
    }

    @Override
    public void setProductModelAttr(MonsterProductModelAttr attr) {
        productModel = attr;
    }

    /**
     * Group command 0x90 with red, green and blue in bytes 1 to 3; the brightness is applied
     * locally as in sendWhiteLight.
     */
    public void sendRgbLight(byte red, byte green, byte blue, byte brightness) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        byte mIndex = MeshBufferIndexAttr.light_set.getIndex();
        byte[] values = new byte[] {(byte) 0x90, red, green, blue};
        meshService.sendGroupData(mIndex, values);
        Logger.log("control group light_set(rgb), data = " + HexUtil.toHex(values));
        meshHandler.removeMessages(MSG_CHECK_LIGHT_STATUS);
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 6_000L);
        byte[] brightnessValues = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, brightness};
        for (BleDeviceBase device : groupStore.getDevices()) {
            device.sendData(MonsterGattServiceAttr.light_set, brightnessValues, MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * The first EQ tick comes 6 s after enabling; disabling cancels the pending tick.
     */
    public void setEqTimerActive(boolean active) {
        this.eqTimerActive = active;
        if (active) {
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_EQ_SETTING, 6_000L);
        } else {
            meshHandler.removeMessages(MSG_CHECK_EQ_SETTING);
        }
    }

    public void requestDebug(String address) {
    }

    @Override
    public void readAlarmClock(String address) {
        if (groupStore == null) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.alarmClock_and_appCmd_set.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    /**
     * Group command 0x93 with zero values; unlike the white and RGB sends, no brightness is
     * written locally.
     */
    public void sendLedOff() {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        byte mIndex = MeshBufferIndexAttr.light_set.getIndex();
        byte[] values = new byte[] {(byte) 0x93, 0x00, 0x00, 0x00};
        meshService.sendGroupData(mIndex, values);
        Logger.log("control group light_set(ledoff), data = " + HexUtil.toHex(values));
        meshHandler.removeMessages(MSG_CHECK_LIGHT_STATUS);
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 6_000L);
    }

    /**
     * The first system tick comes 6 s after enabling; disabling cancels the pending tick.
     */
    public void setSystemTimerActive(boolean active) {
        this.systemTimerActive = active;
        if (active) {
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6_000L);
        } else {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
        }
    }

    /**
     * Stops the service while it stays bound; it does nothing before the service connects.
     */
    @Override
    public void close() {
        if (meshService == null) {
            return;
        }
        meshService.stop();
    }

    @Override
    public BleDeviceBase getSelectedDevice() {
        return groupDevice;
    }

    @Override
    public void addResultListener(ResultCallback listener) {
        if (! this.connectionListeners.contains(listener)) {
            this.connectionListeners.add(listener);
        }
    }

    /**
     * Group command 0x92 with the time value in the fourth byte; the light check moves 6 s out.
     */
    public void sendTimerLight(byte time) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        byte mIndex = MeshBufferIndexAttr.light_set.getIndex();
        byte[] values = new byte[] {(byte) 0x92, 0x00, 0x00, time};
        meshService.sendGroupData(mIndex, values);
        Logger.log("control group light_set(timer), data = " + HexUtil.toHex(values));
        meshHandler.removeMessages(MSG_CHECK_LIGHT_STATUS);
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 6_000L);
    }

    /**
     * The first light tick comes 6 s after enabling; disabling cancels the pending tick.
     */
    public void setLightTimerActive(boolean active) {
        this.lightTimerActive = active;
        if (active) {
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 6_000L);
        } else {
            meshHandler.removeMessages(MSG_CHECK_LIGHT_STATUS);
        }
    }

    /**
     * Same request as sendSystemStateQuery: an empty system-state payload, both timers moved 6 s
     * out and systemStateRead cleared.
     */
    @Override
    public void readVolume(String address) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        meshService.sendMeshData(nodeId, index, new byte[] {});
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
        if (isSystemTimerActive()) {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6000L);
        }
        curDevice.setSystemStateRead(false);
    }

    @Override
    public BleDeviceStore getConfiguredDevices() {
        return joinedStore;
    }

    /**
     * Group command 0x94 with zero values; the light check moves 6 s out.
     */
    public void sendLightWithMusic() {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        byte mIndex = MeshBufferIndexAttr.light_set.getIndex();
        byte[] values = new byte[] {(byte) 0x94, 0x00, 0x00, 0x00};
        meshService.sendGroupData(mIndex, values);
        Logger.log("control group light_set(withMusic), data = " + HexUtil.toHex(values));
        meshHandler.removeMessages(MSG_CHECK_LIGHT_STATUS);
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_LIGHT_STATUS, 6_000L);
    }

    public void setTestAddress(String address) {
        this.testAddress = address;
    }

    /**
     * Writes gid to bytes 0 to 2 and cid to bytes 3 to 5, high byte first; for example, gid
     * 0x010203 gives 01 02 03. gid is also recorded as the config group id that a later group_set
     * read must report before the read flag is set again.
     */
    @Override
    public void setDeviceRange(String address, int gid, int cid) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.group_set.getIndex();
        byte[] groupSetBytes = new byte[] {(byte) (gid >> 16), (byte) (gid >> 8), (byte) gid,
                (byte) (cid >> 16), (byte) (cid >> 8), (byte) cid, 0x00, 0x00};
        meshService.sendMeshData(nodeId, index, groupSetBytes);
        curDevice.setConfigGroupId(gid);
        curDevice.setGroupSetRead(false);
    }

    @Override
    public void stopScanning() {
        if (this.scanner != null) {
            this.scanner.setScanEnabled(-1, false);
        }
    }

    public void setTestGroupId(String groupId) {
        this.testGroupId = groupId;
    }

    @Override
    public MonsterProductModelAttr getProductModelAttr() {
        return productModel;
    }

    /**
     * Requests system state and volume from every group device, strongest first, with no
     * isDeviceConnected check.
     */
    @Override
    public void readAllSystemStates() {
        if (groupStore == null) {
            return;
        }
        for (BleDeviceBase device : groupStore.getDevicesSortedByRssi()) {
            byte nodeValue = device.getConfig().getNodeId();
            byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
            meshService.requestMeshData(nodeValue, index);
        }
    }

    /**
     * Requests the EQ buffer of one device without checking isDeviceConnected; the EQ timer uses
     * it.
     */
    @Override
    public void readEqSettings(String device) {
        BleDeviceStore deviceStore = groupStore;
        if (deviceStore == null) {
            return;
        }
        BleDeviceBase curDevice = deviceStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.eq_set.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    /**
     * Sends the same eight bytes to each device separately, strongest first, rather than as one
     * group command.
     */
    @Override
    public void sendLightSettingsAll(byte type, byte flag, byte red, byte green, byte blue, byte brightness, byte extend) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        for (BleDeviceBase device : groupStore.getDevicesSortedByRssi()) {
            byte nodeId = device.getConfig().getNodeId();
            byte index = MeshBufferIndexAttr.light_set.getIndex();
            byte[] bytes = new byte[] {type, flag, red, green, blue, brightness, extend, 0x00};
            meshService.sendMeshData(nodeId, index, bytes);
        }
    }

    /**
     * Undoes init: it unbinds the service, unregisters both receivers, clears and nulls the
     * stores, empties five listener lists and nulls the handler. init must run again before any
     * method that posts messages, and unregisterReceiver requires that the receivers are still
     * registered. readMeshConfigMap, groupStoreMap and the mesh-read and group-id listener lists
     * are left as they are.
     */
    @Override
    public void disconnectAll() {
        this.context.unbindService(this.srvConnect);
        this.context.unregisterReceiver(meshReceiver);
        this.context.unregisterReceiver(stateReceiver);
        if (pendingStore != null) {
            pendingStore.clear();
            pendingStore = null;
        }
        if (scannedStore != null) {
            scannedStore.clear();
            scannedStore = null;
        }
        if (joinedStore != null) {
            joinedStore.clear();
            joinedStore = null;
        }
        if (groupStore != null) {
            groupStore.clear();
            groupStore = null;
        }
        if (gidStoreMap != null) {
            gidStoreMap.clear();
            gidStoreMap = null;
        }
        dataListeners.clear();
        connectionListeners.clear();
        groupListeners.clear();
        deviceListeners.clear();
        connectedByOthersListeners.clear();
        meshHandler.removeCallbacksAndMessages(null);
        meshHandler = null;
    }

    public void notifyDeviceSelected(String address) {
    }

    /**
     * Stores volume & 0xff locally first, so byte -1 becomes 255. It then sends 0xff in bytes 0 to
     * 2, so the system-state half is not included, and the volume in each of bytes 5 to 7. It uses
     * setMeshData, moves only the heartbeat and leaves systemStateRead as it was.
     */
    @Override
    public void setVolume(String device, byte volume) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        curDevice.getStoredDataStatus().setVolume(volume & 0xff);

        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        byte[] bytes = new byte[8];
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFF;
        bytes[2] = (byte) 0xFF;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = volume;
        bytes[6] = volume;
        bytes[7] = volume;
        meshService.setMeshData(nodeId, index, bytes);
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
    }

    /**
     * Seven EQ bytes plus a trailing 0 go to one device, and the EQ check moves 6 s out.
     */
    @Override
    public void sendEqSettings(
            String device,
            byte format,
            byte sub_base_value,
            byte sub_treble_value,
            byte sub_amplitude_value,
            byte amplitude_value,
            byte sub_steering_value,
            byte surround_value) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte mIndex = MeshBufferIndexAttr.eq_set.getIndex();
        byte[] mesh = new byte[] {
                format,
                sub_base_value,
                sub_treble_value,
                sub_amplitude_value,
                amplitude_value,
                sub_steering_value,
                surround_value,
                (byte) 0x00
        };
        meshService.sendMeshData(nodeId, mIndex, mesh);
        meshHandler.removeMessages(MSG_CHECK_EQ_SETTING);
        meshHandler.sendEmptyMessageDelayed(MSG_CHECK_EQ_SETTING, 6_000L);
    }

    /**
     * Returns the live map, which scan handling keeps changing on the main thread.
     */
    public Map<String, BleDeviceStore> getGroupStoreMap() {
        return groupStoreMap;
    }

    /**
     * Creates the test handler on first use, since init only makes one in test mode.
     */
    public void testJoinMeshNetGroup() {
        if (testHandler == null) {
            testHandler = new TestJoinHandler(this);
        }
        testHandler.sendEmptyMessage(MSG_TEST_JOIN);
    }

    @Override
    public void removeResultListener(ResultCallback listener) {
        this.connectionListeners.remove(listener);
    }

    /**
     * Group command 0x80 with the volume in the fourth byte, the same form processMeshData decodes
     * from group command packets; no timer is moved.
     */
    @Override
    public void setVolumeAll(byte volume) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(joinedAddress)) {
            return;
        }
        byte mIndex = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        byte[] values = new byte[] {(byte) 0x80, 0x00, 0x00, volume};
        meshService.sendGroupData(mIndex, values);
        Logger.log("control group volume, data = " + HexUtil.toHex(values));
    }

    public String getTestAddress() {
        return testAddress;
    }

    public void removeConnectedByOthersListener(DeviceCallback listener) {
        this.connectedByOthersListeners.remove(listener);
    }

    // the first device of the current group that is connected
    @Override
    public BleDeviceBase getMasterDevice() {
        // Devices are checked strongest first. Returns null when no group is chosen, the group is
        // empty or no device carries the connected flag.
        BleDeviceStore deviceStore = this.groupStore;
        if (deviceStore == null) {
            return null;
        }
        List<BleDeviceBase> deviceBases = deviceStore.getDevicesSortedByRssi();
        if (deviceBases.isEmpty()) {
            return null;
        }
        for (BleDeviceBase base : deviceBases) {
            if (base.getConfig().isConnectedFlag()) {
                return base;
            }
        }
        return null;
    }

    /**
     * Used after connect and by the read queue; it needs the device in the joined group.
     */
    public void requestGroupSet(String device) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.group_set.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    public String getTestGroupId() {
        return testGroupId;
    }

    public void removeMeshGroupIdListener(MeshGroupIdListener listener) {
        this.meshGroupIdListeners.remove(listener);
    }

    /**
     * The handler must exist before binding, because onServiceConnected starts a scan that posts
     * messages. That callback arrives later on the main thread, so the stores created at the end
     * are ready by then.
     */
    @Override
    public void init() {
        if (isTestMode()) {
            testHandler = new TestJoinHandler(this);
        }
        scanning.lazySet(false);
        this.meshHandler = new MeshEventHandler(this);
        Intent gattServiceIntent = new Intent(this.context, MeshService.class);
        this.context.bindService(gattServiceIntent, this.srvConnect, Context.BIND_AUTO_CREATE);
        IntentFilter actionFilter = createMeshActionFilter();
        // Registered as not exported where the version check passes, so only this app's own
        // broadcasts reach the receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(this.meshReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.meshReceiver, actionFilter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(this.stateReceiver, createStateChangedFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.stateReceiver, createStateChangedFilter());
        }
        pendingStore = new BleDeviceStore();
        scannedStore = new BleDeviceStore();
        joinedStore = new BleDeviceStore();
        gidStoreMap = new ConcurrentHashMap<>();
    }

    @Override
    public void removeDataListener(ConnectionListener listener) {
        this.groupListeners.remove(listener);
    }

    public void addMeshReadListener(MeshReadListener listener) {
        if (! this.meshReadConfigListeners.contains(listener)) {
            this.meshReadConfigListeners.add(listener);
        }
    }

    public void removeMeshReadListener(MeshReadListener listener) {
        this.meshReadConfigListeners.remove(listener);
    }

    // scans again, then joins the chosen group
    public void reconnect() {
        // Ignored while a scan window is already open.
        startScan(4);
    }

    // true while scanning before a join or while speakers are being grouped
    public boolean isBusy() {
        return scanning.get() || isInGrouping;
    }

    @Override
    public void sendDeviceValue(String address, byte mode) {
        if (mode >= 0x01 && mode <= 0x06) {
            sendTwoByteCommand(address, (byte) 0x50, mode);
        }
    }

    public void setGroupConfig(String address) {
    }

    // gid of the first device in the current mesh group
    @Override
    public int getCurrentGroupId() {
        // Returns 0 when no group is chosen or its store is missing or empty.
        if (TextUtils.isEmpty(groupIdString)) {
            return 0;
        }
        BleDeviceStore deviceStore = groupStoreMap.get(groupIdString);
        if (deviceStore == null) {
            return 0;
        }
        List<BleDeviceBase> deviceList = deviceStore.getDevices();
        if (deviceList.isEmpty()) {
            return 0;
        }
        return deviceList.get(0).getConfig().getGid();
    }

    /**
     * The stored status is marked first (standby as given, enabled true). The send uses selector
     * 0x80 with one of two fixed byte pairs in bytes 1 and 2, chosen by enabled, and 0xff in the
     * volume bytes.
     */
    @Override
    public void setStandby(String address, boolean enabled) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        curDevice.getStoredDataStatus().setStandby(enabled);
        curDevice.getStoredDataStatus().setEnabled(true);
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        byte[] bytes = new byte[8];
        bytes[0] = (byte) 0x80;
        bytes[1] = (byte) 0xFA;
        bytes[2] = (byte) 0xEA;
        if (enabled) {
            bytes[1] = (byte) 0xAE;
            bytes[2] = (byte) 0xBF;
        }
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = (byte) 0xFF;
        bytes[6] = (byte) 0xFF;
        bytes[7] = (byte) 0xFF;
        meshService.sendMeshData(nodeId, index, bytes);
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
        if (isSystemTimerActive()) {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6000L);
        }
        curDevice.setSystemStateRead(false);
    }

    public BleDeviceStore getJoinedStore() {
        return joinedStore;
    }

    @Override
    public void addGattDataCallback(GattDataCallback listener) {
        if (! this.dataListeners.contains(listener)) {
            this.dataListeners.add(listener);
        }
    }

    /**
     * index goes in byte 0, followed by the six light values and a trailing 0, to one device; no
     * timer is moved.
     */
    @Override
    public void sendLightSettings(String address, byte index, byte red, byte green, byte blue, byte effect, byte changeMode, byte level) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(address)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte mIndex = MeshBufferIndexAttr.light_set.getIndex();
        byte[] mesh = new byte[] {index, red, green, blue, effect, changeMode, level, 0x00};
        meshService.sendMeshData(nodeId, mIndex, mesh);
    }

    /**
     * Returns the live gid map, which is replaced by a fresh clear-and-fill on every
     * rebuildGroupStores call.
     */
    @Override
    public Map<Integer, BleDeviceStore> getDeviceStoreMap() {
        return gidStoreMap;
    }

    public void notifyDeviceChanged(String address) {
    }

    @Override
    public void removeStateListener(DeviceListener listener) {
        this.deviceListeners.remove(listener);
    }

    public boolean isHeartbeatActive() {
        return heartbeatActive;
    }

    @Override
    public void addDataListener(ConnectionListener listener) {
        if (! this.groupListeners.contains(listener)) {
            this.groupListeners.add(listener);
        }
    }

    public boolean isCurrentJoinedDeviceControllable() {
        return isDeviceConnected(joinedAddress);
    }

    /**
     * Sets isInGrouping, which changes the scan, read-queue, advertise and disconnect paths.
     */
    @Override
    public void setConnectEnabled(boolean enabled) {
        this.isInGrouping = enabled;
    }

    /**
     * Same layout as setFmFrequency with 0x85 in byte 0 and the low 16 bits in bytes 1 and 2.
     */
    @Override
    public void setAmFrequency(String device, int volume) {
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        byte[] bytes = new byte[8];
        volume = volume & 0xffff;
        bytes[0] = (byte) 0x85;
        bytes[1] = (byte) ((volume >> 8) & 0xff);
        bytes[2] = (byte) (volume & 0xff);
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = (byte) 0xFF;
        bytes[6] = (byte) 0xFF;
        bytes[7] = (byte) 0xFF;
        meshService.sendMeshData(nodeId, index, bytes);
        if (isHeartbeatActive()) {
            meshHandler.removeMessages(MSG_POLL_MESH_REQUEST_SYSTEM);
            meshHandler.sendEmptyMessageDelayed(MSG_POLL_MESH_REQUEST_SYSTEM, 6000L);
        }
        if (isSystemTimerActive()) {
            meshHandler.removeMessages(MSG_CHECK_SYSTEM_STATUS);
            meshHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATUS, 6000L);
        }
        curDevice.setSystemStateRead(false);
    }

    /**
     * The selection changes even when the call then returns early. Selecting takes the device out
     * of joinedStore only if it was there. Deselecting with null puts the previous device back
     * only when gidStoreMap is empty and the device passes the strongest-device check.
     */
    @Override
    public void selectDevice(BleDeviceBase device) {
        BleDeviceBase prev = this.groupDevice;
        this.groupDevice = device;
        String address;
        if (device != null) {
            if (joinedStore.getDevice(device.getAddress()) == null) {
                return;
            }
            joinedStore.removeDevice(this.groupDevice.getAddress());
            address = this.groupDevice.getAddress();
        } else {
            if (prev == null || gidStoreMap.size() != 0) {
                return;
            }
            if (! MonsterBleController.trackStrongestDevice(prev)) {
                return;
            }
            joinedStore.addDevice(prev);
            address = prev.getAddress();
        }
        notifyDeviceUpdated(address);
    }

    public boolean isEqTimerActive() {
        return eqTimerActive;
    }

    @Override
    public void sendClock(String device, byte propValue, byte arg2, byte arg3, byte arg4, byte arg5, byte arg6) {
    }

    public boolean isSystemTimerActive() {
        return systemTimerActive;
    }

    /**
     * Chooses the group to control; null or empty only clears the choice. For any other value, the
     * group's read queue is removed. If joined, only close() is called; if not, a 4 s scan starts,
     * after which advertiseToChooseGroupAfterScan targets this group.
     */
    public void setGroupIdString(String meshGroupIdString) {
        Logger.log("meshManager setGroupControlCurrentMeshNetGroupIdString = " + meshGroupIdString);
        this.groupIdString = meshGroupIdString;
        if (TextUtils.isEmpty(meshGroupIdString)) {
            this.groupIdString = "";
            return;
        }

        // already joined to the requested group
        if (groupStore != null && isDeviceConnected(this.joinedAddress)) {
            Logger.log("mGroupControlBleDeviceStore.getGroupIdString = " + groupStore.getFirstMeshGroupId());
            String gidString = groupStore.getFirstMeshGroupId();
            if (!TextUtils.isEmpty(gidString) && !TextUtils.isEmpty(meshGroupIdString) && gidString.equals(meshGroupIdString)) {
                return;
            }
        }

        readMeshConfigMap.remove(meshGroupIdString);
        if (isDeviceConnected(this.joinedAddress)) {
            close();
        } else {
            startScan(4);
        }
    }

    public boolean isLightTimerActive() {
        return lightTimerActive;
    }

    /**
     * Used by readSystemState and by the read queue; there is no isDeviceConnected check.
     */
    public void requestVolumeState(String address) {
        BleDeviceStore deviceStore = this.groupStore;
        if (deviceStore == null) {
            return;
        }
        BleDeviceBase curDevice = deviceStore.getDevice(address);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        meshService.requestMeshData(nodeId, index);
    }

    public boolean isTestMode() {
        return false;
    }

    /**
     * The address is ignored; only the service is stopped.
     */
    @Override
    public void forgetDevice(String address) {
        close();
    }

    /**
     * The argument is treated as a group id string and selected, which ends the current join or
     * starts a scan.
     */
    @Override
    public void deleteDevice(String meshGroupIdString) {
        setGroupIdString(meshGroupIdString);
    }

    @Override
    public String getControlledAddress() {
        return joinedAddress;
    }

    @Override
    public BleDeviceStore getConnectedDevices() {
        return groupStore;
    }

    // play + source BT
    @Override
    public void play(String address) {
        // Selector 0x81 with three fixed bytes; pause differs only in byte 2.
        writeSystemState(address, (byte) 0x81, (byte) 0xFB, (byte) 0xBE, (byte) 0xF7);
    }

    // play/pause
    @Override
    public void pause(String address) {
        writeSystemState(address, (byte) 0x81, (byte) 0xFB, (byte) 0xEB, (byte) 0xF7);
    }

    @Override
    public void selectAuxSource(String address) {
        // Selector 0x82 with the source mode's ordinal in byte 1, so the enum's declared order
        // must match the values the device expects.
        writeSystemState(address, (byte) 0x82, (byte) MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin.ordinal(), (byte) 0, (byte) 0);
    }

    @Override
    public void selectFmSource(String address) {
        writeSystemState(address, (byte) 0x82, (byte) MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM.ordinal(), (byte) 0, (byte) 0);
    }

    @Override
    public void selectAmSource(String address) {
        writeSystemState(address, (byte) 0x82, (byte) MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAM.ordinal(), (byte) 0, (byte) 0);
    }

    @Override
    public void selectNoaaSource(String address) {
        writeSystemState(address, (byte) 0x82, (byte) MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeNOAA.ordinal(), (byte) 0, (byte) 0);
    }

    @Override
    public void selectUsbSource(String address) {
        writeSystemState(address, (byte) 0x82, (byte) MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer.ordinal(), (byte) 0, (byte) 0);
    }

    @Override
    public void selectSdSource(String address) {
        writeSystemState(address, (byte) 0x82, (byte) MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer.ordinal(), (byte) 0, (byte) 0);
    }

    // system state write, volume bytes left unchanged
    private void writeSystemState(String device, byte b0, byte b1, byte b2, byte b3) {
        // Bytes 0 to 3 as given, byte 4 zero and the volume bytes 0xff. It clears systemStateRead
        // but does not move the heartbeat or the system timer.
        if (groupStore == null) {
            return;
        }
        if (! isDeviceConnected(device)) {
            return;
        }
        BleDeviceBase curDevice = groupStore.getDevice(device);
        if (curDevice == null) {
            return;
        }
        byte nodeId = curDevice.getConfig().getNodeId();
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        meshService.sendMeshData(nodeId, index, new byte[] {b0, b1, b2, b3, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        curDevice.setSystemStateRead(false);
    }

    /**
     * Test join on the main looper. It targets the group with the test id, prefers the test
     * address and otherwise the strongest device, then stops the service and advertises directly,
     * skipping the scan window and the read queue.
     */
    private static final class TestJoinHandler extends Handler {
        private final WeakReference<BleMeshManager> managerRef;

        private TestJoinHandler(BleMeshManager mgr) {
            super(Looper.getMainLooper());
            this.managerRef = new WeakReference<>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            BleMeshManager mgr = this.managerRef.get();
            if (mgr == null) {
                return;
            }
            if (msg.what == MSG_TEST_JOIN) {
                // groupStore is replaced by the test group even when that lookup returns null.
                mgr.groupStore = mgr.groupStoreMap.get(mgr.getTestGroupId());
                String error;
                if (mgr.groupStore == null) {
                    error = "meshManager.getTest_joinMeshNetGroup() of mGroupControlBleDeviceStore is null";
                } else {
                    BleDeviceBase advertiseDevice = null;
                    List<BleDeviceBase> devices = mgr.groupStore.getDevicesSortedByRssi();
                    if (!TextUtils.isEmpty(mgr.getTestAddress())) {
                        BleDeviceBase testDevice = mgr.groupStore.getDevice(mgr.getTestAddress());
                        if (testDevice != null) {
                            advertiseDevice = testDevice;
                        }
                    }
                    if (advertiseDevice == null) {
                        advertiseDevice = devices.get(0);
                    }
                    if (advertiseDevice == null) {
                        error = "advertise device is null";
                    } else {
                        mgr.meshService.stop();
                        mgr.joinedAddress = "";
                        mgr.groupStore.setMeshGroupId("");
                        ScannedDevice config = advertiseDevice.getConfig();
                        if (config instanceof DeviceState) {
                            DeviceState deviceState = (DeviceState) config;
                            mgr.meshService.setAdvDestAddress(advertiseDevice.getAddress());
                            mgr.meshService.setNodeId(deviceState.getNodeId());
                            mgr.meshService.setGroupIdString(deviceState.getGroupIdString());
                            mgr.meshService.startAdvertising();
                            return;
                        }
                        error = "It is not MeshBroadcastDataInfo???!!!";
                    }
                }
                Logger.log(error);
            }
        }
    }

    /**
     * One pending read: an attribute of one device, plus how many times it has been sent.
     */
    private static final class ReadPost {
        final String readAddress;
        final MeshBufferIndexAttr readAttr;
        int postCount;

        public ReadPost(MeshBufferIndexAttr attr, String address) {
            this.readAddress = address;
            this.readAttr = attr;
            this.postCount = 0;
        }

        public boolean matches(MeshBufferIndexAttr attr, String address) {
            if (! attr.equals(readAttr)) {
                return false;
            }
            if (! readAddress.equals(address)) {
                return false;
            }
            return true;
        }

        /**
         * Equality ignores postCount, so queue contains and remove find a post whatever its retry
         * count.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || this.getClass() != o.getClass()) return false;
            ReadPost readPost = (ReadPost) o;
            if (! this.readAddress.equals(readPost.readAddress)) {
                return false;
            }
            if (! this.readAttr.equals(readPost.readAttr)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(readAddress, readAttr);
        }

        @Override
        public String toString() {
            return "readAddress + " + readAddress + ", readAttr = " + readAttr + ", postCount = " + postCount;
        }
    }

    // queue of attribute reads still to be done for the devices of one mesh group
    private static final class ReadMeshConfig {
        /**
         * Set by executePost. It is cleared when a matching reply arrives, when a device new to
         * the group is queued, or when the read queue restarts after a connect. It is read and
         * written on the main thread without the lock.
         */
        ReadPost currentReadPost;
        /**
         * FIFO guarded by this object's lock; each address and attribute pair appears at most
         * once.
         */
        private List<ReadPost> readPendingPostQueue = new LinkedList<>();
        private final String groupIdString;
        /**
         * Set when the queue drains during MSG_READ_INFO, and set back to false when a device of
         * the group is scanned without being connected by others.
         */
        boolean readFinished;

        /**
         * Queues posts for every device already in the store, strongest first.
         */
        public ReadMeshConfig(String gidString, BleDeviceStore meshGroupDeviceStore) {
            groupIdString = gidString;
            for (BleDeviceBase device : meshGroupDeviceStore.getDevicesSortedByRssi()) {
                addPostsForDevice(device);
            }
            this.readFinished = false;
        }

        /**
         * Per device, posts are added in a fixed order (group_set, name_high, name_low_and_config,
         * system state), each only if its read flag is false and it is not already queued.
         */
        private synchronized void addPostsForDevice(BleDeviceBase device) {
            String address = device.getAddress();
            if (! device.isGroupSetRead()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.group_set, address);
                if (! readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
            if (! device.isNameHighRead()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.name_high, address);
                if (! readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
            if (! device.isNameLowRead()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.name_low_and_config, address);
                if (! readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
            if (! device.isSystemStateRead()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.systemState_and_volume_set, address);
                if (! readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
        }

        /**
         * Removes and returns the head, or null when the queue is empty.
         */
        private synchronized ReadPost pollPost() {
            if (readPendingPostQueue.isEmpty()) {
                return null;
            }
            return readPendingPostQueue.remove(0);
        }

        public void addDevice(BleDeviceBase device) {
            addPostsForDevice(device);
        }

        /**
         * Puts the in-flight post back at the head without clearing currentReadPost; the connect
         * path clears that later, so the next poll returns this post first.
         */
        public synchronized void requeueCurrentPost() {
            ReadPost post = this.currentReadPost;
            if (post != null && ! readPendingPostQueue.contains(post)) {
                readPendingPostQueue.add(0, this.currentReadPost);
            }
        }

        /**
         * Removes all four possible posts of the device; new ReadPost keys match the queued ones
         * because equality uses only the address and attribute.
         */
        public synchronized void removePostsForDevice(BleDeviceBase curDevice) {
            if (curDevice == null) {
                return;
            }
            String address = curDevice.getAddress();
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.group_set, address));
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.name_high, address));
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.name_low_and_config, address));
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.systemState_and_volume_set, address));
        }

        /**
         * Marks the post in flight, counts the attempt and sends the request. The request methods
         * may send nothing when the device is not connected, yet the attempt still counts.
         */
        public void executePost(BleMeshManager mgr, ReadPost post) {
            currentReadPost = post;
            post.postCount++;
            switch (post.readAttr) {
                case systemState_and_volume_set:
                    mgr.requestVolumeState(post.readAddress);
                    break;
                case group_set:
                    mgr.requestGroupSet(post.readAddress);
                    break;
                case name_high:
                    mgr.requestNameHigh(post.readAddress);
                    break;
                case name_low_and_config:
                    mgr.requestNameLowAndConfig(post.readAddress);
                    break;
                default:
                    break;
            }
        }

        @Override
        public String toString() {
            return "ReadMeshConfig: "
                    + "readPendingPostQueue = " + readPendingPostQueue
                    + ", groupIdString = " + groupIdString
                    + ", " + "read = " + readFinished
                    + ", " + "currentReadPost = " + currentReadPost;
        }
    }

    /**
     * Main-looper handler. The weak reference lets the manager be collected while messages are
     * still queued, and those messages are then ignored.
     */
    private static final class MeshEventHandler extends Handler {
        private final WeakReference<BleMeshManager> managerRef;

        private MeshEventHandler(BleMeshManager mgr) {
            super(Looper.getMainLooper());
            this.managerRef = new WeakReference<>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            BleMeshManager mgr = this.managerRef.get();
            if (mgr == null) {
                return;
            }
            switch (msg.what) {
                // End of a scan window: the flag clears so the next startScan can open a new
                // window, then a group and device are chosen.
                case MSG_READ_MESH_CONFIG:
                    removeMessages(MSG_READ_MESH_CONFIG);
                    mgr.scanning.set(false);
                    mgr.startAdvertisingAfterScan();
                    break;

                // Join timeout set by advertiseToChooseGroupAfterScan, which removes any duplicate
                // and scans again.
                case MSG_START_SCAN_MESH:
                    Logger.log("join time out");
                    removeMessages(MSG_START_SCAN_MESH);
                    mgr.startScan(4);
                    break;

                case MSG_POLL_MESH_REQUEST_SYSTEM:
                    if (mgr.isHeartbeatActive()) {
                        mgr.pollNextDevice();
                    }
                    break;

                case MSG_CURRENT_SCANED_MESH_DEVICE: {
                    Object payload = msg.obj;
                    if (payload instanceof BleDeviceBase) {
                        mgr.handleScannedDevice((BleDeviceBase) payload);
                    }
                }
                break;

                case MSG_GROUP_SET_CONFIRM: {
                    Object address = msg.obj;
                    if (address instanceof String) {
                        mgr.notifyDataListeners(
                                (String) address,
                                MonsterGattServiceAttr.uart,
                                new byte[] {(byte) 0xe0, 0x01},
                                0,
                                MonsterDataActionType.DATA_NOTIFY);
                    }
                }
                break;

                // One step of the read queue of the group the service is set to; it needs a group
                // id string, a queue for it and a current group store.
                case MSG_READ_INFO: {
                    if (mgr.isTestMode()) {
                        return;
                    }
                    String gidString = mgr.meshService.getGroupIdString();
                    if (TextUtils.isEmpty(gidString)) {
                        return;
                    }
                    ReadMeshConfig readMeshConfig = mgr.readMeshConfigMap.get(gidString);
                    if (readMeshConfig == null || mgr.groupStore == null) {
                        return;
                    }
                    Logger.log("MSG_READ_INFO readMeshConfig = " + readMeshConfig);
                    // Drops a pending retry, so a step triggered by a reply and the 4 s retry
                    // never both run.
                    removeMessages(MSG_READ_INFO);
                    ReadPost currentReadPost = readMeshConfig.currentReadPost;
                    if (currentReadPost == null) {
                        currentReadPost = readMeshConfig.pollPost();
                    }
                    // Queue drained while joined: with more than one group known, the join is
                    // closed so other groups can be read; with only one, readers are told and that
                    // group becomes the selection. If not joined, it falls through to a rescan.
                    if (currentReadPost == null) {
                        readMeshConfig.readFinished = true;
                        if (mgr.isDeviceConnected(mgr.joinedAddress)) {
                            if (mgr.readMeshConfigMap.size() > 1) {
                                mgr.close();
                                return;
                            }
                            mgr.notifyReadConfigFinished();
                            mgr.setGroupIdString(mgr.meshService.getGroupIdString());
                            return;
                        }
                    } else {
                        Logger.log("msg read info post = " + currentReadPost);
                        readMeshConfig.executePost(mgr, currentReadPost);
                        // Attempts 1 to 5 each schedule another step in 4 s. The sixth send resets
                        // the count and falls straight through to a 4 s rescan without waiting for
                        // a reply.
                        if (currentReadPost.postCount < 6) {
                            sendEmptyMessageDelayed(MSG_READ_INFO, 4_000L);
                            return;
                        }
                        currentReadPost.postCount = 0;
                    }
                    // the read did not finish while joined: scan again
                    mgr.startScan(4);
                }
                break;

                case MSG_CURRENT_ADVERTISING_DEVICE: {
                    // First step after connecting: read group_set of the device just joined.
                    mgr.requestGroupSet(mgr.meshService.getAdvDestAddress());
                    // During grouping, nothing else runs until its configuration is marked over.
                    if (mgr.isTestMode() || (mgr.isInGrouping && !mgr.isInGroupingConfigOver)) {
                        return;
                    }
                    if (!TextUtils.isEmpty(mgr.pendingGroupAddress)) {
                        sendEmptyMessageDelayed(MSG_GROUP_ALARM_CHECK, 500L);
                    }
                    if (mgr.currentSelection != null) {
                        sendEmptyMessageDelayed(MSG_CHECK_GROUP_NODE_ID_FOR_LIGHT, 500L);
                    }
                    // The read queue only starts when no group is chosen and grouping is off; the
                    // in-flight post is reset and the first step runs after 100 ms.
                    if (mgr.isTestMode() || mgr.isInGrouping || !TextUtils.isEmpty(mgr.groupIdString)) {
                        return;
                    }
                    ReadMeshConfig readMeshConfig = mgr.readMeshConfigMap.get(mgr.meshService.getGroupIdString());
                    if (readMeshConfig != null) {
                        readMeshConfig.currentReadPost = null;
                    }
                    sendEmptyMessageDelayed(MSG_READ_INFO, 100L);
                }
                break;

                case MSG_GROUP_ALARM_CHECK:
                    if (! TextUtils.isEmpty(mgr.pendingGroupAddress)) {
                        mgr.requestGroupAlarm(mgr.pendingGroupAddress);
                    }
                    break;

                case MSG_CHECK_GROUP_NODE_ID_FOR_LIGHT: {
                    if (mgr.currentSelection == null) {
                        return;
                    }
                    // Searches downward from -33 for a node id that no scanned device uses; for
                    // example, if -33 and -34 are taken it picks -35. The byte cast wraps -128
                    // minus 1 to 127.
                    int index = -33;
                    List<BleDeviceBase> sortedList = mgr.scannedStore.getDevices();
                    boolean result = false;
                    while (!result) { // find a node id that no scanned device uses
                        boolean exist = false;
                        for (BleDeviceBase deviceBase : sortedList) {
                            if (deviceBase.getConfig().getNodeId() == index) {
                                exist = true;
                                break;
                            }
                        }
                        if (exist) {
                            index = (byte) (index - 1);
                        } else {
                            result = true;
                        }
                    }
                    // The selected node is given that free node id.
                    mgr.changeNodeId(mgr.currentSelection.getAddress(), (byte) index);
                }
                break;

                // Follow-up read 5 s after a device reported 0xefefef in both group values.
                case MSG_CURRENT_IDENTIFY_REQUEST: {
                    Object address = msg.obj;
                    if (address instanceof String) {
                        mgr.requestGroupSet((String) address);
                    }
                }
                break;

                // Each timer message rechecks its flag, so a tick already queued when the flag was
                // cleared does nothing.
                case MSG_CHECK_LIGHT_STATUS:
                    if (mgr.isLightTimerActive()) {
                        mgr.checkLightStatusTimeout();
                    }
                    break;

                case MSG_CHECK_EQ_SETTING:
                    if (mgr.isEqTimerActive()) {
                        mgr.onEqTimeout();
                    }
                    break;

                case MSG_CHECK_SYSTEM_STATUS:
                    if (mgr.isSystemTimerActive()) {
                        mgr.onSystemTimeout();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
