/*
 * Tracks Bluetooth LE speakers found by scanning. It connects to them through a bound
 * BluetoothLeService and turns app commands into GATT reads and writes queued on per-address
 * GattServiceHandler objects. Scan results enter through onScanResult, which filters them, updates
 * AppState.scanDevices and posts message 201 to a main-looper handler. onDeviceFound then files
 * the device into the stores and may post 20000 to request a connection. Connection,
 * service-discovery, data and RSSI events return as broadcasts to gattReceiver, which fills
 * servicesByAddress and connectedDevices and passes events to four listener lists. init must run
 * before the other methods, because it creates the handler, stores and maps, binds the service and
 * registers the receiver; disconnectAll tears all of that down again.
 */
package com.ti.ble.bluetoothLe;

import android.bluetooth.BluetoothGattService;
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
import android.widget.Toast;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.MonsterBleDeviceModel;
import com.ti.ble.model.MonsterBleManager;
import com.ti.ble.model.ScannedDevice;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import gatt.BusyListener;
import gatt.FailureCallback;
import gatt.GattServiceHandler;
import gatt.GattUuidMapper;
import gatt.ScanResultDevice;
import listener.ConnectionListener;
import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import listener.DeviceListener;
import bluetooth.le.BleScanner;
import common.AppState;
import util.HexUtil;
import util.Logger;
import util.PreferenceHelper;

/**
 * Every method reads and writes the shared stores below without locks, so they rely on
 * onDeviceFound and gattReceiver both running on the main thread, as the handler's main looper and
 * an unqualified receiver registration give.
 */
public class BleDeviceManager implements MonsterBleManager {
    private final Context context;
    private final BleScanner scanner;
    private final BusyListener busyListener;
    /**
     * Set only in serviceConnection once the bound service has initialized. It stays null before
     * binding completes, after initialize fails and after the service disconnects, so methods that
     * check it do nothing in those windows.
     */
    private BluetoothLeService service;
    /**
     * Changed only by selectDevice, which also moves the device out of or back into
     * configuredDevices.
     */
    private BleDeviceBase selectedDevice;
    /**
     * Devices that passed trackStrongestDevice but belong to no built group, or overflowed a full
     * group. Listeners hear of changes to it through notifyStatusChanged.
     */
    private BleDeviceStore configuredDevices;
    /**
     * Filled only after services are discovered successfully and emptied per address by
     * handleDisconnect, so isDeviceConnected is false while a link is up but discovery has not
     * finished.
     */
    private BleDeviceStore connectedDevices;
    /**
     * Members of the currently selected group. selectGroup and onDeviceFound both cap it at 8
     * entries.
     */
    private BleDeviceStore groupDevices;
    /**
     * One GattServiceHandler per address, created by putServices after discovery. Every command
     * method looks its address up here and silently drops the command when nothing is registered.
     */
    private Map<String, GattServiceHandler> servicesByAddress;
    /**
     * Current group; 0 after init, and isValidGroup treats 0 as no group, so nothing connects
     * through the group path until a positive id is selected.
     */
    private int groupId;
    /**
     * Created in init and set to null in disconnectAll, so code that posts to it needs the manager
     * to be initialized.
     */
    private WeakHandler handler;
    /**
     * Added to only in onDeviceFound. gattReceiver treats a null value as the sign that
     * disconnectAll has dropped the stores.
     */
    private BleDeviceStore scannedDevices;
    /**
     * Every device that updateDeviceGroups has seen; devicesByGroup is rebuilt from this list each
     * time.
     */
    private BleDeviceStore storedDevices;
    /**
     * Group id to members. updateDeviceGroups clears it and rebuilds it from masters found in
     * storedDevices.
     */
    private Map<Integer, BleDeviceStore> devicesByGroup;
    /**
     * Scan results whose config type maps to another model are dropped in onScanResult;
     * setProductModelAttr clears the stores when this changes.
     */
    private MonsterProductModelAttr productModel = MonsterProductModelAttr.LUNA;
    /**
     * When non-null, onDeviceFound connects only to this address, and busyListener keeps scanning
     * for it. Marked volatile because setConnectAddress may be called off the main thread that
     * reads it.
     */
    private volatile String connectAddress = null;
    /**
     * When false, a newly discovered connection immediately reads volume, light settings and
     * system state.
     */
    private boolean scanEnabled = false;
    /**
     * Copy-on-write lists iterate over a snapshot, so a callback may add or remove listeners while
     * a notify loop is running.
     */
    private List<GattDataCallback> dataListeners = new CopyOnWriteArrayList<>();
    private List<ResultCallback> connectionListeners = new CopyOnWriteArrayList<>();
    private List<DeviceListener> statusListeners = new CopyOnWriteArrayList<>();
    private List<ConnectionListener> addressListeners = new CopyOnWriteArrayList<>();
    /**
     * Handed to the service in onServiceConnected. It runs the same teardown as a disconnect
     * broadcast, but without setting AppState.ignoreDisconnect, so AppState.skipReconnect can make
     * it return without doing anything.
     */
    private final FailureCallback failureCallback = new FailureCallback() {
        @Override
        public void onFailure(String address) {
            handleDisconnect(address);
        }
    };

    /**
     * Only stores the collaborators and builds busyListener; the stores, handler and service
     * binding come from init.
     */
    public BleDeviceManager(Context context, BleScanner scanner) {
        // Registered on the service once bound. On false it stops scanning and drops any pending
        // delayed reconnect. On true it restarts scanning while a controlled address is set or any
        // current group member is not connected.
        busyListener = new BusyListener() {
            @Override
            public void onBusyChanged(boolean busy) {
                // handler is null before init and after disconnectAll; returning here also avoids
                // reading group stores that do not exist yet.
                if (handler == null) {
                    return;
                }
                if (!busy) {
                    stopScanning();
                    // 300 is the delayed reconnect that setConnectAddress schedules.
                    handler.removeMessages(300);
                    return;
                }
                boolean shouldClear = false;
                if (getControlledAddress() != null) {
                    shouldClear = true;
                }
                // Stops at the first member without a discovered connection. Example: a group of
                // three with two connected reaches the third, sets shouldClear and restarts
                // scanning.
                Iterator<String> addressIterator = getGroupDevices().getDeviceMap().keySet().iterator();
                while (true) {
                    if (addressIterator.hasNext()) {
                        if (!isDeviceConnected(addressIterator.next())) {
                            shouldClear = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (shouldClear) {
                    startScanning();
                }
            }
        };
        this.context = context;
        this.scanner = scanner;
    }

    /**
     * The listener is notified through notifyDeviceListChanged when updateDeviceGroups changes
     * group membership; registering the same listener twice is ignored.
     */
    @Override
    public void addDataListener(ConnectionListener listener) {
        if (!addressListeners.contains(listener)) {
            addressListeners.add(listener);
        }
    }

    /**
     * The callback receives onResult from notifyConnectionState, with false on every disconnect
     * broadcast and true after a successful service discovery.
     */
    @Override
    public void addResultListener(ResultCallback listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * The listener receives onDeviceChanged from notifyStatusChanged whenever configuredDevices
     * gains or loses a device.
     */
    @Override
    public void addStateListener(DeviceListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    /**
     * The callback receives every read, notify or write broadcast that carries data, after the
     * device model has been updated.
     */
    @Override
    public void addGattDataCallback(GattDataCallback listener) {
        if (!dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    /**
     * Called by busyListener, setConnectAddress and clearAndRescan; with no scanner it does
     * nothing.
     */
    @Override
    public void startScanning() {
        if (scanner != null) {
            scanner.setScanEnabled(-1, true);
        }
    }

    /**
     * Drops the device from the scan store and asks the service to close it. connectedDevices and
     * servicesByAddress are not touched here; handleDisconnect clears them.
     */
    @Override
    public void deleteDevice(String deviceAddress) {
        if (scannedDevices != null) {
            scannedDevices.removeDevice(deviceAddress);
        }
        forgetDevice(deviceAddress);
    }

    /**
     * Only asks the service to close the link; no store is changed and nothing happens while the
     * service is unbound.
     */
    @Override
    public void forgetDevice(String deviceAddress) {
        if (deviceAddress == null || service == null) {
            return;
        }
        service.requestClose(deviceAddress);
    }

    /**
     * Clears the handler map and the connected store before asking the service to close
     * everything, so commands issued afterwards are dropped at once. When the service is unbound
     * it returns and leaves both maps as they are.
     */
    @Override
    public void close() {
        if (service == null) {
            return;
        }
        if (servicesByAddress != null) {
            servicesByAddress.clear();
        }
        if (connectedDevices != null) {
            connectedDevices.clear();
        }
        if (service != null) {
            service.requestCloseAll();
        }
    }

    /**
     * Reverses init. It closes links first, then unbinds and unregisters, then drops every store
     * to null and empties the listener lists. init must run again before the manager is used.
     */
    @Override
    public void disconnectAll() {
        if (service != null) {
            service.requestCloseAll();
        }
        context.unbindService(serviceConnection);
        context.unregisterReceiver(gattReceiver);
        if (connectedDevices != null) {
            connectedDevices.clear();
            connectedDevices = null;
        }
        if (storedDevices != null) {
            storedDevices.clear();
            storedDevices = null;
        }
        if (scannedDevices != null) {
            scannedDevices.clear();
            scannedDevices = null;
        }
        if (configuredDevices != null) {
            configuredDevices.clear();
            configuredDevices = null;
        }
        if (groupDevices != null) {
            groupDevices.clear();
            groupDevices = null;
        }
        if (devicesByGroup != null) {
            devicesByGroup.clear();
            devicesByGroup = null;
        }
        if (servicesByAddress != null) {
            servicesByAddress.clear();
            servicesByAddress = null;
        }
        dataListeners.clear();
        connectionListeners.clear();
        statusListeners.clear();
        addressListeners.clear();
        // Removes every pending 201, 300 and 20000 message, so no queued connection attempt runs
        // after teardown.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Returns null for addresses whose services have not been discovered.
     */
    @Override
    public BleDeviceBase getConnectedDevice(String deviceAddress) {
        return connectedDevices.getDevice(deviceAddress);
    }

    @Override
    public BleDeviceBase getScannedDevice(String deviceAddress) {
        return scannedDevices.getDevice(deviceAddress);
    }

    /**
     * Unknown addresses report Others rather than null.
     */
    @Override
    public MonsterBleDeviceConfigType getDeviceConfigType(String deviceAddress) {
        BleDeviceBase device = scannedDevices.getDevice(deviceAddress);
        if (device == null) {
            return MonsterBleDeviceConfigType.Others;
        }
        return device.getConfig().getConfigType();
    }

    @Override
    public BleDeviceBase getSelectedDevice() {
        return selectedDevice;
    }

    @Override
    public BleDeviceStore getGroupDevices() {
        return groupDevices;
    }

    @Override
    public BleDeviceStore getConnectedDevices() {
        return connectedDevices;
    }

    @Override
    public BleDeviceStore getConfiguredDevices() {
        return configuredDevices;
    }

    @Override
    public Map<Integer, BleDeviceStore> getDeviceStoreMap() {
        return devicesByGroup;
    }

    @Override
    public int getCurrentGroupId() {
        return groupId;
    }

    /**
     * Hex without padding or prefix; group 26 gives "1a".
     */
    @Override
    public String getGroupIdString() {
        return Integer.toHexString(groupId);
    }

    /**
     * Returns the first member whose isMaster is true, in the store's own order. It gives null
     * when the group store is missing, empty or has no master.
     */
    @Override
    public BleDeviceBase getMasterDevice() {
        BleDeviceStore groupDevices = this.groupDevices;
        if (groupDevices == null) {
            return null;
        }

        List<BleDeviceBase> devices = groupDevices.getDevices();

        if (devices.isEmpty()) {
            return null;
        }

        for (BleDeviceBase device : devices) {
            if (device.isMaster()) {
                return device;
            }
        }

        return null;
    }

    public String getControlledAddress() {
        return connectAddress;
    }

    @Override
    public MonsterProductModelAttr getProductModelAttr() {
        return productModel;
    }

    /**
     * True only after services are discovered, because connectedDevices is filled there.
     */
    @Override
    public boolean isDeviceConnected(String deviceAddress) {
        return connectedDevices.getDevice(deviceAddress) != null;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    /**
     * Positive ids are groups; 0 and negatives mean ungrouped, which is why selectGroup(0) leaves
     * onDeviceFound with no group to join.
     */
    public boolean isValidGroup(int groupId) {
        boolean isValidGroup = groupId > 0;
        return isValidGroup;
    }

    public void onDeviceAck(String address) {
    }

    public void onDeviceReady(String address) {
    }

    /**
     * Runs on the scanner's callback thread. It keeps only results that advertise a matching
     * service UUID and carry the expected manufacturer bytes, updates AppState.scanDevices, then
     * hands a ScanResultDevice to the main thread through message 201.
     */
    @Override
    public void onScanResult(ScanResult result) {
        if (result == null) {
            return;
        }
        if (!hasServiceUuid(result)) {
            return;
        }
        if (result.getDevice() == null) {
            return;
        }
        if (result.getDevice().getAddress() == null) {
            return;
        }
        // Manufacturer data only gates entry. The fields are then read from fixed offsets 4 to 9
        // of the raw record bytes, so shorter records are skipped.
        if (result.getScanRecord() != null && result.getScanRecord().getManufacturerSpecificData().size() > 0) {
            byte[] bytes = result.getScanRecord().getBytes();

            if (bytes != null && bytes.length >= 10) {
                int manufacturer = (bytes[4] & 0xff);
                int companyId = (bytes[5] & 0xff);
                // Byte 4 must be 255 and byte 5 must equal AppState.manufacturerId; byte 5 is also
                // stored as the device type id.
                if (manufacturer == 255 && companyId == AppState.manufacturerId) {
                    int flags = (bytes[6] & 0xff);
                    int statusByte = (bytes[7] & 0xff);
                    // Little-endian word from bytes 8 and 9. Bytes 0x34 and 0x12 give 0x1234,
                    // which is 4660. range repeats byte 9, the high byte of that word.
                    int slot = ((((bytes[9] & 0xff)) << 8) | (bytes[8] & 0xff));
                    int range = (bytes[9] & 0xff);
                    boolean found = false;

                    // The loop does not break, so every AppState entry with this address gets the
                    // fresh advertisement values.
                    for (int i = 0; i < AppState.scanDevices.size(); i++) {
                        ScanDeviceInfo device = AppState.scanDevices.get(i);
                        if (device.getAddress().equals(result.getDevice().getAddress())) {
                            device.setDeviceTypeId(companyId);
                            device.setFlags(flags);
                            device.setStatusByte(statusByte);
                            device.setRssi(result.getRssi());
                            device.setDataWord(slot);
                            device.setDataByte(range);
                            device.setScanResult(result);
                            found = true;
                        }
                    }

                    // First sighting: both AppState counters advance, the new entry takes them as
                    // its index and ordinal, and its remaining fields start at zero.
                    // devicesChanged is set for readers of the list.
                    if (!found) {
                        AppState.deviceCounter++;
                        AppState.deviceIndex++;
                        ScanDeviceInfo device = new ScanDeviceInfo();
                        device.setIndex(AppState.deviceCounter);
                        device.setDeviceTypeId(companyId);
                        device.setFlags(flags);
                        device.setStatusByte(statusByte);
                        device.setSlot(0);
                        device.setDataWord(slot);
                        device.setRssi(result.getRssi());
                        device.setLocked(0);
                        device.setLevelR(0);
                        device.setMode(0);
                        device.setCounter(0);
                        device.setRange(0);
                        device.setStatus(0);
                        device.setFilter(0);
                        device.setLevelL(0);
                        device.setDataByte(range);
                        // Places the type id in bits 16 to 23 above 0x1301; type id 0x42 gives
                        // 0x421301.
                        device.setSignatureValue(((companyId << 16) & 0xff0000) | 0x1301);
                        device.setIndexOrdinal(AppState.deviceIndex);
                        device.setDeviceModel(MonsterBleDeviceModel.bluetoothLe);
                        device.setScanResult(result);
                        AppState.scanDevices.add(device);
                        AppState.devicesChanged = true;
                    }
                    // Reuses the wrapper already in the scan store, which onDeviceFound alone
                    // fills. Until the first 201 for a new address is handled, each result builds
                    // a fresh wrapper.
                    BleDeviceBase device = scannedDevices.getDevice(result.getDevice().getAddress());
                    if (device == null) {
                        device = new ScanResultDevice(result);
                    } else {
                        device.updateScanResult(result);
                    }
                    // Filtered only after the AppState update, so AppState.scanDevices also holds
                    // devices of other product models.
                    if (!matchesProductModel(device)) {
                        return;
                    }
                    // removeMessages matches on the message code alone, so a queued 201 for any
                    // device is replaced by this one. A dropped device is picked up again from its
                    // next advertisement.
                    handler.removeMessages(201);
                    handler.obtainMessage(201, device).sendToTarget();
                }
            }
        }
    }

    /**
     * Writes a fixed four-byte frame to system_state. Like the other single-device commands, it
     * does nothing for a null address or one without a discovered GattServiceHandler.
     */
    @Override
    public void play(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueWrite(MonsterGattServiceAttr.system_state, new byte[]{(byte) 0x81, (byte) 0xFB, (byte) 0xBE, (byte) 0xF7});
    }

    @Override
    public void pause(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        // Same frame as play except for the third byte; gattReceiver accepts both headers when
        // parsing system_state reads.
        connection.queueWrite(MonsterGattServiceAttr.system_state, new byte[]{(byte) 0x81, (byte) 0xFB, (byte) 0xEB, (byte) 0xF7});
    }

    /**
     * The six source selectors differ only in the MSDSSourceMode constant handed to writeSource.
     */
    @Override
    public void selectAuxSource(String deviceAddress) {
        writeSource(deviceAddress, MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin);
    }

    @Override
    public void selectUsbSource(String deviceAddress) {
        writeSource(deviceAddress, MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer);
    }

    @Override
    public void selectSdSource(String deviceAddress) {
        writeSource(deviceAddress, MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer);
    }

    @Override
    public void selectFmSource(String deviceAddress) {
        writeSource(deviceAddress, MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM);
    }

    @Override
    public void selectAmSource(String deviceAddress) {
        writeSource(deviceAddress, MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAM);
    }

    @Override
    public void selectNoaaSource(String deviceAddress) {
        writeSource(deviceAddress, MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeNOAA);
    }

    /**
     * Switches the speaker to a source: system_state [0x82, source, 0, 0].
     */
    private void writeSource(String deviceAddress, MonsterStoredDataStatus.MSDSSourceMode source) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        // The source goes out as its enum ordinal, so reordering MSDSSourceMode constants changes
        // which source the speaker is sent.
        connection.queueWrite(MonsterGattServiceAttr.system_state, new byte[]{(byte) 0x82, (byte) source.ordinal(), 0, 0});
    }

    @Override
    public void removeGattDataCallback(GattDataCallback listener) {
        dataListeners.remove(listener);
    }

    @Override
    public void removeDataListener(ConnectionListener listener) {
        addressListeners.remove(listener);
    }

    @Override
    public void removeResultListener(ResultCallback listener) {
        connectionListeners.remove(listener);
    }

    @Override
    public void removeStateListener(DeviceListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * info.toBytes() runs before the address checks, so info must be non-null even when the
     * address is null or unknown.
     */
    @Override
    public void sendAlarmClock(String deviceAddress, MonsterStoredDataStatus.AlarmControlInfo info) {
        byte[] data = info.toBytes();

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueWrite(MonsterGattServiceAttr.alarmclock_set, data);
    }

    /**
     * The six bytes go out in parameter order, as given; any encoding of the date and time is up
     * to the caller.
     */
    @Override
    public void sendClock(String deviceAddress, byte year, byte month, byte day, byte hours, byte minutes, byte seconds) {
        byte[] data = new byte[]{year, month, day, hours, minutes, seconds};

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueWrite(MonsterGattServiceAttr.clock_set, data);
    }

    /**
     * Sends [0x30, 3] for true and [0x30, 4] for false over uart; true sends the same bytes as
     * setDeviceState(true).
     */
    @Override
    public void setDeviceOption(String deviceAddress, boolean state) {
        sendData(deviceAddress, new byte[]{(byte) 0x30, state ? (byte) 3 : (byte) 4});
    }

    /**
     * Sends [0x30, 3] for true and [0x30, 2] for false over uart.
     */
    @Override
    public void setDeviceState(String deviceAddress, boolean state) {
        sendData(deviceAddress, new byte[]{(byte) 0x30, state ? (byte) 3 : (byte) 2});
    }

    /**
     * The seven bytes go to light_set in parameter order.
     */
    @Override
    public void sendLightSettings(String deviceAddress, byte white, byte red, byte green, byte blue, byte effect, byte mode, byte level) {

        byte[] data = new byte[]{white, red, green, blue, effect, mode, level};

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueWrite(MonsterGattServiceAttr.light_set, data);
    }

    /**
     * Goes to every discovered handler, whether or not the device is in the current group.
     */
    @Override
    public void sendLightSettingsAll(byte white, byte red, byte green, byte blue, byte effect, byte mode, byte level) {
        byte[] data = new byte[]{white, red, green, blue, effect, mode, level};
        for (GattServiceHandler connection : servicesByAddress.values()) {
            if (connection == null) {
                continue;
            }
            connection.queueWrite(MonsterGattServiceAttr.light_set, data);
        }
    }

    /**
     * Builds [header, sub, mode bits 16-23, 8-15, 0-7]. Only confType 6243 uses header 0xA1 with
     * sub 1. Otherwise the header is 0xA0 and sub is 1 for 6551, 3 for 6025 and 2 for anything
     * else. Example: mode 0x012345 with 6025 gives [0xA0, 3, 0x01, 0x23, 0x45].
     */
    @Override
    public void setDeviceRange(String deviceAddress, int mode, int confType) {
        byte deviceState;
        byte[] data = new byte[]{0, 0, (byte) (mode >> 16), (byte) (mode >> 8), (byte) mode};
        if (confType == 6243) {
            deviceState = (byte) 161;
            data[0] = deviceState;
            data[1] = 1;
        } else {
            data[0] = (byte) 160;
            if (confType == 6551) {
                data[1] = 1;
            } else if (confType == 6025) {
                data[1] = 3;
            } else {
                data[1] = 2;
            }
        }
        sendData(deviceAddress, data);
    }

    @Override
    public void setFmFrequency(String deviceAddress, int protocolCode) {
        byte[] data;
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        // Only the low 16 bits are kept and sent high byte first. 0x2A3C and 0x12A3C both give
        // [0x84, 0x2A, 0x3C, 0]; the AM and NOAA setters use 0x85 and 0x86 the same way.
        int commandCode = protocolCode & 0xffff;
        data = new byte[]{(byte) 0x84, (byte) (commandCode >> 8), (byte) commandCode, 0};
        connection.queueWrite(MonsterGattServiceAttr.system_state, data);
    }

    @Override
    public void setAmFrequency(String deviceAddress, int protocolCode) {
        byte[] data;
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        int commandCode = protocolCode & 0xffff;
        data = new byte[]{(byte) 0x85, (byte) (commandCode >> 8), (byte) commandCode, 0};
        connection.queueWrite(MonsterGattServiceAttr.system_state, data);
    }

    @Override
    public void setNoaaChannel(String deviceAddress, int protocolCode) {
        byte[] data;
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        int commandCode = protocolCode & 0xffff;
        data = new byte[]{(byte) 0x86, (byte) (commandCode >> 8), (byte) commandCode, 0};
        connection.queueWrite(MonsterGattServiceAttr.system_state, data);
    }

    /**
     * The two bytes go to uart unchanged, through the same checks as sendData.
     */
    @Override
    public void sendTwoByteCommand(String deviceAddress, byte data1, byte data2) {

        byte[] data = new byte[]{data1, data2};

        sendData(deviceAddress, data);
    }

    /**
     * Sets the target that onDeviceFound waits for, starts scanning and schedules a reconnect
     * through message 300 after 4000 ms. A null address only clears the target and leaves any
     * queued 300 in place; repeated calls queue one 300 each.
     */
    @Override
    public void setConnectAddress(String macAddress) {
        connectAddress = macAddress;
        if (macAddress != null) {
            startScanning();
            Message message = handler.obtainMessage(300, macAddress);
            handler.sendMessageDelayed(message, 4000L);
        }
    }

    /**
     * Only decides whether the three attribute reads follow a new connection; scanning is not
     * affected.
     */
    @Override
    public void setConnectEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    /**
     * Closes all connections unless group mode is on and the same group is chosen again. It then
     * persists the choice under "currentGid" and rebuilds groupDevices from devicesByGroup.
     */
    @Override
    public void selectGroup(int newGroupIndex) {
        if (!(AppState.groupMode && groupId == newGroupIndex)) {
            close();
        }
        groupId = newGroupIndex;
        PreferenceHelper.putInt(context, "currentGid", newGroupIndex);
        BleDeviceStore group = devicesByGroup.get(groupId);
        // Cleared even when the new group has no store, leaving an empty current group.
        groupDevices.clear();

        if (group == null) {
            return;
        }
        if (group.getDevices().isEmpty()) {
            return;
        }

        List<BleDeviceBase> items = group.getDevices();

        // Members that fail trackStrongestDevice are skipped. The rest have their failure counts
        // reset so the limit of 10 checked in onDeviceFound and reconnectDevice starts over;
        // beyond 8 members the rest are left out.
        for (BleDeviceBase item : items) {
            if (!MonsterBleController.trackStrongestDevice(item)) {
                continue;
            }
            item.resetConnectCount();
            if (groupDevices.getDeviceMap().size() < 8) {
                groupDevices.addDevice(item);
            }
        }
    }

    @Override
    public void sendAlarmControl(String deviceAddress, int alarmControl, MonsterStoredDataStatus.AlarmControlSource interval) {
        // Three bytes on uart: 6, the control value, then 1 for AlarmControlSourceBuzzer1 and 2
        // for any other source.
        byte[] data = new byte[]{6, (byte) alarmControl, interval == MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer1 ? (byte) 1 : (byte) 2};

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueWrite(MonsterGattServiceAttr.uart, data);
    }

    /**
     * Despite the name it queues a read of attr, not a write.
     */
    public void sendAttr(String deviceAddress, MonsterGattServiceAttr attr) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueRead(attr);
    }

    public void sendAttrToAll(MonsterGattServiceAttr attr) {

        for (GattServiceHandler connection : servicesByAddress.values()) {
            connection.queueRead(attr);
        }
    }

    /**
     * Sends [64, value] over uart through sendData.
     */
    @Override
    public void sendDeviceByte(String deviceAddress, byte value) {

        byte[] data = new byte[]{(byte) 64, value};
        sendData(deviceAddress, data);
    }

    /**
     * Shared path for every uart command; it drops the bytes when the address is null or has no
     * discovered handler.
     */
    public void sendData(String deviceAddress, byte[] value) {

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueWrite(MonsterGattServiceAttr.uart, value);
    }

    @Override
    public void sendEqSettings(String deviceAddress, byte bass, byte midrange, byte treble, byte bassFreq, byte midrangeFreq, byte panning, byte volume) {

        byte[] data = new byte[]{bass, midrange, treble, bassFreq, midrangeFreq, panning, volume};

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        // After queueing the write, the same bytes are fed to the group's device model as a
        // DATA_WRITE, so the model reflects the change without a read. Devices outside the current
        // group get only the write.
        connection.queueWrite(MonsterGattServiceAttr.eq_set, data);
        BleDeviceBase device = groupDevices.getDevice(deviceAddress);
        if (device == null) {
            return;
        }
        device.sendData(MonsterGattServiceAttr.eq_set, data, MonsterDataActionType.DATA_WRITE);
    }

    @Override
    public void sendDeviceName(String deviceAddress, String value) {
        if (deviceAddress == null || value == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        // The name goes out as up to 14 bytes, zero-padded, as the mesh speakers take it.
        byte[] name = value.getBytes();
        byte[] data = new byte[14];
        // getBytes uses the platform default charset. "Kitchen" fills 7 bytes followed by 7 zeros,
        // and longer names are cut at 14 bytes even inside a multi-byte character.
        System.arraycopy(name, 0, data, 0, Math.min(name.length, data.length));
        connection.queueWrite(MonsterGattServiceAttr.ext_com, data);
    }

    @Override
    public void sendDeviceValue(String deviceAddress, byte value) {
        // Sends [80, value] over uart through sendData.
        sendData(deviceAddress, new byte[]{(byte) 80, value});
    }

    @Override
    public void readSystemState(String deviceAddress) {
        sendAttr(deviceAddress, MonsterGattServiceAttr.system_state);
    }

    @Override
    public void sendRawPacket(byte volume, byte inputState, byte bass, byte midrange, byte treble, byte bassFreq, byte midrangeFreq, byte panning, byte subValue) {

        // The byte order differs from the parameter order: bassFreq comes third, ahead of midrange
        // and treble. sendExtendedPacket uses the same layout.
        byte[] data = new byte[]{volume, inputState, bass, bassFreq, midrange, treble, midrangeFreq, panning, subValue};

        // Written to every discovered handler. Afterwards every current group member's model is
        // updated, including members that are not connected.
        for (GattServiceHandler connection : servicesByAddress.values()) {
            if (connection == null) {
                continue;
            }
            connection.queueWrite(MonsterGattServiceAttr.volume, data);
        }
        List<BleDeviceBase> groupDevices = this.groupDevices.getDevices();

        if (groupDevices == null) {
            return;
        }
        if (groupDevices.isEmpty()) {
            return;
        }

        for (BleDeviceBase device : groupDevices) {
            device.sendData(MonsterGattServiceAttr.volume, data, MonsterDataActionType.DATA_WRITE);
        }
    }

    @Override
    public void setVolumeAll(byte volume) {

        // Same three-byte volume frame as setVolume, sent to all handlers and mirrored into all
        // group models.
        byte[] data = new byte[]{volume, (byte) 0, (byte) 0};

        for (GattServiceHandler connection : servicesByAddress.values()) {
            if (connection == null) {
                continue;
            }
            connection.queueWrite(MonsterGattServiceAttr.volume, data);
        }
        List<BleDeviceBase> groupDevices = this.groupDevices.getDevices();

        if (groupDevices == null) {
            return;
        }
        if (groupDevices.isEmpty()) {
            return;
        }

        for (BleDeviceBase device : groupDevices) {
            device.sendData(MonsterGattServiceAttr.volume, data, MonsterDataActionType.DATA_WRITE);
        }
    }

    @Override
    public void setVolume(String deviceAddress, byte volume) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }

        // Only the first byte carries the volume; the two trailing zeros fill the rest of the
        // frame.
        byte[] data = new byte[]{volume, (byte) 0, (byte) 0};

        connection.queueWrite(MonsterGattServiceAttr.volume, data);
        BleDeviceBase device = groupDevices.getDevice(deviceAddress);
        if (device == null) {
            return;
        }
        device.sendData(MonsterGattServiceAttr.volume, data, MonsterDataActionType.DATA_WRITE);
    }

    @Override
    public void sendExtendedPacket(String deviceAddress, byte volume, byte inputState, byte bass, byte midrange, byte treble, byte bassFreq, byte midrangeFreq, byte panning, byte subValue) {

        // Same nine-byte layout as sendRawPacket, but sent to one device and mirrored only if that
        // device is in the current group.
        byte[] data = new byte[]{volume, inputState, bass, bassFreq, midrange, treble, midrangeFreq, panning, subValue};

        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }

        connection.queueWrite(MonsterGattServiceAttr.volume, data);

        BleDeviceBase device = groupDevices.getDevice(deviceAddress);
        if (device == null) {
            return;
        }
        device.sendData(MonsterGattServiceAttr.volume, data, MonsterDataActionType.DATA_WRITE);
    }

    /**
     * Changes only the local model of a connected device; sendDeviceName is what writes a name to
     * the speaker.
     */
    @Override
    public void renameDevice(String address, String name) {
        BleDeviceBase device = connectedDevices.getDevice(address);
        if (device != null) {
            device.setName(name);
        }
    }

    @Override
    public void readAlarmClock(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueRead(MonsterGattServiceAttr.alarmclock_set);
    }

    @Override
    public void readEqSettings(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueRead(MonsterGattServiceAttr.eq_set);
    }

    @Override
    public void readLightSettings(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueRead(MonsterGattServiceAttr.light_set);
    }

    @Override
    public void readVolume(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        connection.queueRead(MonsterGattServiceAttr.volume);
    }

    /**
     * Queues a volume read on every discovered handler; each answer comes back as an
     * ACTION_DATA_READ broadcast.
     */
    @Override
    public void readAllVolumes() {
        for (GattServiceHandler connection : servicesByAddress.values()) {
            if (connection == null) {
                continue;
            }
            connection.queueRead(MonsterGattServiceAttr.volume);
        }
    }

    /**
     * selectedDevice is replaced before any check, so a device that is not in configuredDevices
     * still becomes selected, but nothing moves and no listener hears of it. Selecting removes the
     * device from configuredDevices. Selecting null puts the previous device back only when it is
     * in storedDevices, ungrouped and passes trackStrongestDevice.
     */
    @Override
    public void selectDevice(BleDeviceBase device) {

        BleDeviceBase prevDevice = selectedDevice;
        selectedDevice = device;
        String selectedKey = null;

        if (selectedDevice != null) {

            if (configuredDevices.getDevice(selectedDevice.getAddress()) == null) {
                return;
            }

            configuredDevices.removeDevice(selectedDevice.getAddress());
            selectedKey = selectedDevice.getAddress();
        } else if ((prevDevice != null) && (storedDevices.getDevice(prevDevice.getAddress()) != null) && !isValidGroup(prevDevice.getConfig().getGroupId())) {
            if (!MonsterBleController.trackStrongestDevice(prevDevice)) {
                return;
            }
            configuredDevices.addDevice(prevDevice);
            selectedKey = prevDevice.getAddress();
        } else {
            return;
        }
        notifyStatusChanged(selectedKey);
    }

    @Override
    public void setProductModelAttr(MonsterProductModelAttr value) {

        // selectGroup(0) runs before productModel changes and closes connections unless group mode
        // keeps group 0. Then every store except scannedDevices and the handler map is emptied;
        // nothing happens when the same model is set again.
        if (productModel != value) {
            selectGroup(0);
            if (connectedDevices != null) {
                connectedDevices.clear();
            }
            if (storedDevices != null) {
                storedDevices.clear();
            }
            if (configuredDevices != null) {
                configuredDevices.clear();
            }
            if (groupDevices != null) {
                groupDevices.clear();
            }
            if (devicesByGroup != null) {
                devicesByGroup.clear();
            }
            if (servicesByAddress != null) {
                servicesByAddress.clear();
            }
        }
        productModel = value;
    }

    @Override
    public void setStandby(String deviceAddress, boolean state) {
        if (deviceAddress == null || service == null) {
            return;
        }
        // Logging only; the service's count does not affect what is sent.
        Logger.log("numConnectedDevices = " + service.getConnectedDeviceCount());
        GattServiceHandler connection = servicesByAddress.get(deviceAddress);
        if (connection == null) {
            return;
        }
        byte[] data = new byte[4];

        data[0] = (byte) 128;
        data[1] = (byte) 250;
        data[2] = (byte) 234;
        // true replaces the middle two bytes of the four-byte frame; both variants are headers
        // that gattReceiver recognizes in system_state reads.
        if (state) {
            data[1] = (byte) 174;
            data[2] = (byte) 191;
        }
        data[3] = (byte) 247;

        connection.queueWrite(MonsterGattServiceAttr.system_state, data);
    }

    @Override
    public void stopScanning() {
        if (scanner != null) {
            scanner.setScanEnabled(-1, false);
        }
    }

    /**
     * With true, it empties the configured, grouped and stored lists and notifies with the literal
     * string "null" rather than a null address. It then resets group failure counts, refiles each
     * connected device through updateDeviceGroups so groups rebuild from live links, and resumes
     * scanning.
     */
    @Override
    public void clearAndRescan(boolean state) {
        if (state) {
            configuredDevices.clear();
            devicesByGroup.clear();
            storedDevices.clear();
            notifyStatusChanged("null");
        }

        List<BleDeviceBase> items = getGroupDevices().getDevices();

        if (!items.isEmpty()) {
            for (BleDeviceBase item : items) {
                item.resetConnectCount();
            }
        }
        List<BleDeviceBase> connected = connectedDevices.getDevices();

        if (!connected.isEmpty()) {

            for (BleDeviceBase connectedDevice : connected) {
                Logger.log("store connected device = " + connectedDevice.getAddress());
                updateDeviceGroups(connectedDevice);
            }
        }
        startScanning();
    }

    @Override
    public void init() {
        // Created first, so the handler exists before any scan result or broadcast can post to it.
        handler = new WeakHandler(this);
        Intent gattIntent = new Intent(context, BluetoothLeService.class);
        // Binding completes asynchronously: service stays null until onServiceConnected, so calls
        // made right after init that need the service do nothing.
        context.bindService(gattIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= 26) {
            // RECEIVER_NOT_EXPORTED keeps the receiver from taking broadcasts sent by other apps.
            context.registerReceiver(gattReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gattReceiver, createIntentFilter());
        }

        // The stores are created after the receiver is registered; gattReceiver's null check on
        // scannedDevices covers any broadcast that arrives before this point.
        connectedDevices = new BleDeviceStore();
        storedDevices = new BleDeviceStore();
        scannedDevices = new BleDeviceStore();
        configuredDevices = new BleDeviceStore();
        groupDevices = new BleDeviceStore();
        devicesByGroup = new ConcurrentHashMap<>();
        servicesByAddress = new ConcurrentHashMap<>();
        groupId = 0;
    }

    @Override
    public void readAllSystemStates() {
        sendAttrToAll(MonsterGattServiceAttr.system_state);
    }


    private void notifyConnectionState(String address, boolean connected, int state) {

        if (connectionListeners.isEmpty()) {
            return;
        }
        for (ResultCallback callback : connectionListeners) {
            callback.onResult(address, connected, state);
        }
    }

    /**
     * A device whose group id has no built group goes into configuredDevices unless it is the
     * selected device or fails the tracker; this path reports a change even if the device was
     * already listed. A device whose group exists instead pulls all of that group's members out of
     * configuredDevices.
     */
    private void updateConnectedGroup(BleDeviceBase newDevice) {
        if (newDevice == null) {
            return;
        }
        int groupId = newDevice.getConfig().getGroupId();
        BleDeviceStore groupDevices = devicesByGroup.get(groupId);
        boolean changed = false;

        if (groupDevices == null) {
            boolean flag = (selectedDevice != null) && selectedDevice.equals(newDevice);
            if (flag) {
                return;
            }

            if (!MonsterBleController.trackStrongestDevice(newDevice)) {
                return;
            }
            configuredDevices.addDevice(newDevice);
            changed = true;
        } else {

            List<BleDeviceBase> newGroupDevices = groupDevices.getDevices();

            for (BleDeviceBase newGroupDevice : newGroupDevices) {
                if (configuredDevices.getDevice(newGroupDevice.getAddress()) != null) {
                    configuredDevices.removeDevice(newGroupDevice.getAddress());
                    changed = true;
                }
            }
        }

        if (changed) {
            notifyStatusChanged(newDevice.getAddress());
        }
    }

    private void notifyStatusChanged(String address) {

        if (statusListeners.isEmpty()) {
            return;
        }
        for (DeviceListener callback : statusListeners) {
            callback.onDeviceChanged(address);
        }
    }

    /**
     * Uppercases the UUID and asks each handler in turn, taking the first non-null answer. With no
     * handlers, or no match, the result is nothing, never null.
     */
    private MonsterGattServiceAttr attrFromUuid(String uuid) {
        MonsterGattServiceAttr attr = MonsterGattServiceAttr.nothing;

        if (uuid == null) {
            return attr;
        }
        uuid = uuid.toUpperCase();

        for (GattServiceHandler connection : servicesByAddress.values()) {
            attr = connection.attrForUuid(uuid);
            if (attr != null) {
                break;
            }
        }
        return attr != null ? attr : MonsterGattServiceAttr.nothing;
    }

    private void notifyDeviceListChanged(String address) {

        if (addressListeners.isEmpty()) {
            return;
        }
        for (ConnectionListener callback : addressListeners) {
            callback.onConnectionEvent(address);
        }
    }

    /**
     * Runs with AppState.busy set. It stores the device, then drops any group whose master now
     * reports no valid group. It rebuilds devicesByGroup from scratch, each grouped master seeding
     * its own group, and ends by updating configuredDevices through updateConnectedGroup.
     */
    private void updateDeviceGroups(BleDeviceBase device) {

        if (!MonsterBleController.trackStrongestDevice(device)) {
            return;
        }

        AppState.busy = true;
        storedDevices.addDevice(device);

        List<BleDeviceBase> items = storedDevices.getDevices();
        List<BleDeviceBase> connectedList = new ArrayList<>();
        boolean changed = false;

        for (BleDeviceBase item : items) {
            if (!isValidGroup(item.getConfig().getGroupId())) {
                List<BleDeviceStore> stores = new ArrayList<>();
                stores.addAll(devicesByGroup.values());

                for (int i = 0; i < stores.size(); i++) {
                    BleDeviceStore group = stores.get(i);
                    if (group != null) {

                        BleDeviceBase groupDevice = group.getDevice(item.getAddress());
                        if (groupDevice != null && groupDevice.isMaster()) {
                            int groupId = groupDevice.getConfig().getGroupId();
                            if (devicesByGroup.get(groupId) != null) {
                                devicesByGroup.remove(groupId);
                                changed = true;
                            }
                        }
                    }
                }
                continue;
            }
            if (item.isMaster()) {
                connectedList.add(item);
            }
        }

        // Everything is rebuilt below, so afterwards groups exist only for masters that
        // storedDevices holds with a valid group id.
        devicesByGroup.clear();

        if (!connectedList.isEmpty()) {
            for (BleDeviceBase connectedDevice : connectedList) {
                ScannedDevice scannedDevice = connectedDevice.getConfig();
                int groupId = scannedDevice.getGroupId();
                scannedDevice.getPid();
                BleDeviceStore group = devicesByGroup.get(groupId);

                if (group == null) {
                    group = new BleDeviceStore();
                    group.addDevice(connectedDevice);
                    devicesByGroup.put(groupId, group);
                    changed = true;
                }

                for (BleDeviceBase other : items) {
                    ScannedDevice scannedDevice2 = other.getConfig();
                    int groupId2 = scannedDevice2.getGroupId();
                    scannedDevice2.getPid();

                    // Skips the master itself, non-positive or different group ids and locked
                    // devices. Example: a master in group 5 with stored devices A in 5, B in 5 but
                    // locked, and C in 7 gains only A.
                    if (connectedDevice.getAddress().equals(other.getAddress()) || !isValidGroup(groupId2) || groupId2 <= 0 || groupId2 != groupId || scannedDevice2.isLocked()) {
                        continue;
                    }
                    group.getDevices();
                    // A group holds at most 8 devices; the rest go to the configured list
                    if (group.getDeviceMap().size() < 8) {
                        group.addDevice(other);

                        // Joins by other devices do not count as a change; only a new group or the
                        // reported device joining one does.
                        if (other.getAddress().equals(device.getAddress())) {
                            changed = true;
                        }
                        continue;
                    }
                    if (MonsterBleController.trackStrongestDevice(other)) {
                        // Members past the eighth fall back to configuredDevices if the tracker
                        // accepts them.
                        configuredDevices.addDevice(other);
                    }
                }
            }
        }
        if (changed) {
            notifyDeviceListChanged(device.getAddress());
        }
        updateConnectedGroup(device);
        AppState.busy = false;
    }

    /**
     * Runs on the main thread from message 201. It stores the device, refiles groups, then decides
     * whether to post 20000, which leads to reconnectDevice. With a controlled address set, only
     * that address qualifies; otherwise only members of the current valid group that are not yet
     * connected qualify.
     */
    private void onDeviceFound(ScanResultDevice result) {
        if (!MonsterBleController.trackStrongestDevice(result)) {
            return;
        }
        scannedDevices.addDevice(result);
        updateDeviceGroups(result);
        ScannedDevice deviceConfig = result.getConfig();
        int groupId = deviceConfig.getGroupId();
        if (getControlledAddress() != null) {
            BleDeviceBase scannedDevice = scannedDevices.getDevice(result.getAddress());
            // The controlled path stops at 10 failures; reconnectDevice applies the same limit
            // again.
            if (!getControlledAddress().equals(result.getAddress()) || scannedDevice == null || scannedDevice.getConnectCount() >= 10) {
                return;
            }
            Logger.log("should connect ble address = " + result.getAddress());
        } else {
            // AppState.connectLocked blocks every group connection but not the controlled-address
            // path above.
            if (AppState.connectLocked) {
                return;
            }
            // Handles a member that now advertises another group. Example: current group 5 and a
            // known unconnected member now reporting group 7 is removed when its pid matches, then
            // the group check below returns.
            if (groupDevices.getDevice(result.getAddress()) != null && groupId != this.groupId && !isDeviceConnected(result.getAddress())) {
                if (groupDevices.getDevice(result.getAddress()).getConfig().getPid() == deviceConfig.getPid()) {
                    groupDevices.removeDevice(result.getAddress());
                }
                Logger.log("group control remove: addr = " + result.getAddress() + Integer.toHexString(groupId) + ", pid = " + Integer.toHexString(deviceConfig.getPid()));
            }
            if (groupId != this.groupId || !isValidGroup(groupId)) {
                return;
            }
            boolean hasNewDevices = false;
            // Existing members always pass, while new devices join only while fewer than 8 are
            // held; hasNewDevices is true in both cases.
            if (groupDevices.getDeviceMap().size() < 8 || groupDevices.getDevice(result.getAddress()) != null) {
                groupDevices.addDevice(result);
                hasNewDevices = true;
            }
            if (!hasNewDevices || isDeviceConnected(result.getAddress())) {
                return;
            }
            BleDeviceBase deviceModel = groupDevices.getDevice(result.getAddress());
            // A count of exactly 10 passes here, but reconnectDevice then logs and skips the
            // attempt.
            if (deviceModel == null || deviceModel.getConnectCount() > 10) {
                return;
            }
        }
        handler.obtainMessage(20000, result).sendToTarget();
    }

    /**
     * Used only by message 20001 and does not check failure counts; it returns false only while
     * the service is unbound.
     */
    private boolean connectDevice(String address) {

        if (service == null) {
            return false;
        }
        service.requestConnect(address);
        return true;
    }

    /**
     * True when any advertised service UUID is one that GattUuidMapper.isMonsterService accepts;
     * results with no scan record or no service UUID list are rejected.
     */
    private boolean hasServiceUuid(ScanResult result) {

        if (result == null) {
            return false;
        }
        if (result.getScanRecord() == null) {
            return false;
        }
        List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();

        if (serviceUuids == null) {
            return false;
        }

        for (ParcelUuid uuid : serviceUuids) {
            if (GattUuidMapper.isMonsterService(uuid.getUuid())) {
                return true;
            }
        }
        return false;
    }

    private void notifyDataChanged(String address, MonsterGattServiceAttr attr, byte[] data, int status, MonsterDataActionType action) {

        if (dataListeners.isEmpty()) {
            return;
        }
        for (GattDataCallback callback : dataListeners) {
            callback.onGattData(address, attr, data, status, action);
        }
    }

    /**
     * Compares the product model attribute of the device's config type with the one currently set.
     */
    private boolean matchesProductModel(BleDeviceBase model) {
        return model.getConfig().getConfigType().getMonsterProductModelAttr() == getProductModelAttr();
    }

    /**
     * Reuses an existing handler, so repeated discovery updates its services in place. A new
     * handler is bound to whatever service is current; commands to this address work only after
     * this runs.
     */
    private void putServices(String address, List<BluetoothGattService> services) {

        GattServiceHandler connection = servicesByAddress.get(address);

        if (connection == null) {
            connection = new GattServiceHandler(service, address);
        }
        connection.setServices(services);
        servicesByAddress.put(address, connection);
    }

    /**
     * Prefers the group store, then the scan store, and connects only below 10 failures. It
     * returns true whenever the service is bound, even when the device was not found or was
     * skipped.
     */
    private boolean reconnectDevice(String address) {
        if (service == null) {
            return false;
        }
        BleDeviceBase device = groupDevices.getDevice(address);
        if (device == null) {
            device = scannedDevices.getDevice(address);
        }
        if (device != null && device.getConnectCount() < 10) {
            service.requestConnect(address);
        } else if (device != null) {
            Logger.log("getErrorStatusCount = " + device.getConnectCount());
        }
        return true;
    }

    /**
     * Static with a weak reference, so delayed messages, such as the 4-second 300, do not keep the
     * manager alive. Messages handled after the manager is collected are dropped.
     */
    private static final class WeakHandler extends Handler {
        private final WeakReference<BleDeviceManager> managerRef;

        private WeakHandler(BleDeviceManager manager) {
            super(Looper.getMainLooper());
            managerRef = new WeakReference<BleDeviceManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            BleDeviceManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            // 201 carries a scan result to onDeviceFound, 300 an address and 20000 a device to
            // reconnectDevice, and 20001 a ScanDeviceInfo to connectDevice. A payload of the wrong
            // type is ignored.
            switch (msg.what) {
                case 20001:
                    if (msg.obj instanceof ScanDeviceInfo) {
                        ScanDeviceInfo scanInfo = (ScanDeviceInfo) msg.obj;
                        if (scanInfo.getAddress() != null) {
                            manager.connectDevice(scanInfo.getAddress());
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 201:
                    if (msg.obj instanceof ScanResultDevice) {
                        ScanResultDevice scanData = (ScanResultDevice) msg.obj;
                        manager.onDeviceFound(scanData);
                        return;
                    }
                    return;
                case 300:
                    if (msg.obj instanceof String) {
                        String string = (String) msg.obj;
                        manager.reconnectDevice(string);
                        return;
                    }
                    return;
                case 20000:
                    if (msg.obj instanceof ScanResultDevice) {
                        BleDeviceBase device = (ScanResultDevice) msg.obj;
                        if (device.getAddress() == null) {
                            return;
                        }
                        manager.reconnectDevice(device.getAddress());
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Receives the service's broadcasts on the main thread and reads every payload from extras
     * keyed by the action's own prefix. The actions must match those listed in createIntentFilter.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (scannedDevices == null) {
                return; // sent before disconnectAll() unregistered this receiver and dropped the stores
            }
            String action = intent.getAction();

            String address = intent.getStringExtra("monster.ble.bluetoothle.EXTRA_ADDRESS");
            String msgText;
            // A link alone only logs; a device counts as connected after services are discovered.
            if ("monster.ble.bluetoothle.ACTION_GATT_CONNECTED".equals(action)) {
                msgText = "connected " + address;
            } else if ("monster.ble.bluetoothle.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Status defaults to 0. A status above 100 counts as a connection failure against
                // the device in the group store, or else the scan store.
                int status = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_STATUS", 0);
                BleDeviceBase device = scannedDevices.getDevice(address);
                if (device != null) {
                    Logger.log("disconnect " + address + ", status = " + status + ", pid = 0x"
                            + Integer.toHexString(device.getConfig().getPid()) + Integer.toHexString(device.getConfig().getGroupId()));
                }
                BleDeviceBase groupDevice = groupDevices.getDevice(address);
                if (groupDevice == null) {
                    groupDevice = scannedDevices.getDevice(address);
                }
                if (status > 100 && groupDevice != null) {
                    Logger.log("disconnect " + address + ", status = " + status + " errCnt = " + groupDevice.getConnectCount());
                    groupDevice.increaseConnectCount();
                }
                // Set so handleDisconnect tears down even when AppState.skipReconnect is on;
                // handleDisconnect clears the flag again.
                AppState.ignoreDisconnect = true;
                handleDisconnect(address);
                notifyConnectionState(address, false, status);
                return;
            } else if ("monster.ble.bluetoothle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Logger.log("ACTION_GATT_SERVICES_DISCOVERED addr = " + address);
                // Defaults to -1, so a missing status is handled as a failure. Failures above 100
                // also raise the device's failure count, and no handler is registered.
                int status = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_STATUS", -1);
                if (status != 0) {
                    if (status > 100) {
                        BleDeviceBase device = groupDevices.getDevice(address);
                        if (device == null) {
                            device = scannedDevices.getDevice(address);
                        }
                        if (device != null) {
                            device.increaseConnectCount();
                        }
                    }
                    return;
                }
                // The handler is registered before the device lookup, so commands can reach a
                // device that ends up not marked connected.
                putServices(address, service.getServices(address));
                BleDeviceBase device = groupDevices.getDevice(address);
                if (device == null) {
                    device = scannedDevices.getDevice(address);
                }
                if (device != null) {
                    if (!MonsterBleController.trackStrongestDevice(device)) {
                        return;
                    }
                    Logger.log("addConnected devcie addr = " + address);
                    device.resetConnectCount();
                    connectedDevices.addDevice(device);
                    notifyConnectionState(address, true, status);
                    updateDeviceGroups(device);
                    // With connecting disabled, the three reads fill the device model right after
                    // connection.
                    if (!isScanEnabled()) {
                        readVolume(address);
                        readLightSettings(address);
                        readSystemState(address);
                    }
                    return;
                }
                msgText = "connect " + address + " is null";
            } else if ("monster.ble.bluetoothle.ACTION_DATA_READ".equals(action)
                    || "monster.ble.bluetoothle.ACTION_DATA_NOTIFY".equals(action)
                    || "monster.ble.bluetoothle.ACTION_DATA_WRITE".equals(action)) {
                // All three data actions share this path; only the MonsterDataActionType differs.
                byte[] values = intent.getByteArrayExtra("monster.ble.bluetoothle.EXTRA_DATA");
                String uuid = intent.getStringExtra("monster.ble.bluetoothle.EXTRA_UUID");
                int status = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_STATUS", -1);
                MonsterDataActionType actionType = MonsterDataActionType.NONE;
                if ("monster.ble.bluetoothle.ACTION_DATA_READ".equals(action)) {
                    actionType = MonsterDataActionType.DATA_READ;
                } else if ("monster.ble.bluetoothle.ACTION_DATA_NOTIFY".equals(action)) {
                    actionType = MonsterDataActionType.DATA_NOTIFY;
                } else if ("monster.ble.bluetoothle.ACTION_DATA_WRITE".equals(action)) {
                    actionType = MonsterDataActionType.DATA_WRITE;
                }
                Logger.log("bleAddress = " + address + ", attr = " + String.valueOf(attrFromUuid(uuid)) + ", values = " + HexUtil.toHex(values) + ", type = " + actionType);
                // Group members are preferred over plain connected devices, so a group model
                // receives the data if both stores hold the address.
                BleDeviceBase device = groupDevices.getDevice(address);
                if (device == null) {
                    device = connectedDevices.getDevice(address);
                }
                MonsterGattServiceAttr attr = attrFromUuid(uuid);
                if (device != null) {
                    device.sendData(attr, values, actionType);
                    // Only system_state payloads of exactly four bytes update the matching
                    // AppState entries. They update those entries' data word and data byte.
                    for (int i = 0; i < AppState.scanDevices.size(); i++) {
                        ScanDeviceInfo scanData = AppState.scanDevices.get(i);
                        if (scanData.getAddress().equals(address) && attr != null && values != null && actionType != null) {
                            switch (attr) {
                                case system_state:
                                    if (values.length != 4) {
                                        Logger.log("system_state wrong length = " + values.length);
                                        break;
                                    }
                                    // The accepted headers are the first three bytes of the frames
                                    // that setStandby (both states), pause and play write. A
                                    // fourth byte of 247 is ignored and 255 yields 41572 and 162.
                                    // Otherwise the low 7 bits are kept, and the high bit adds
                                    // 0x8A00 with 138: 0x85 gives 0x8A05, which is 35333, with
                                    // 138, while 0x05 gives 5 with 0.
                                    int flag1 = values[0] & 0xff;
                                    int flag2 = values[1] & 0xff;
                                    int flag3 = values[2] & 0xff;
                                    boolean enabled = false;
                                    // Only the known header byte patterns carry a valid state byte
                                    if (flag1 == 128 && (flag2 == 250 && flag3 == 234 || flag2 == 174 && flag3 == 191)) {
                                        enabled = true;
                                    }
                                    if (flag1 == 129 && (flag2 == 251 && flag3 == 235 || flag2 == 251 && flag3 == 190)) {
                                        enabled = true;
                                    }
                                    if (enabled) {
                                        int bank = values[3] & 0xff;
                                        if (bank == 247) {
                                            break;
                                        }
                                        int range;
                                        int extra;
                                        if (bank == 255) {
                                            range = 41572;
                                            extra = 162;
                                        } else {
                                            range = bank & 0x7f;
                                            if ((bank & 0x80) == 128) {
                                                range |= 0x8a00;
                                                extra = 138;
                                            } else {
                                                extra = 0;
                                            }
                                        }

                                        scanData.setDataWord(range);
                                        scanData.setDataByte(extra);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // After each data event, a non-master device is disconnected when its stored
                    // data status asks for it.
                    if (!device.isMaster()) {
                        if (device.getStoredDataStatus().shouldDisconnect()) {
                            handleDisconnect(address);
                        }
                    }
                }
                // Listeners hear every event that carries data, even from addresses with no device
                // model.
                if (values != null) {
                    notifyDataChanged(address, attr, values, status, actionType);
                }
                return;
            } else {
                if ("monster.ble.bluetoothle.ACTION_GATT_READ_RSSI".equals(action)) {
                    BleDeviceBase device = connectedDevices.getDevice(address);
                    // The RSSI arrives as an int in the same data extra that carries bytes for
                    // data events, and only connected devices receive it.
                    int rssi = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_DATA", 0);
                    if (device != null) {
                        device.onRssiChanged(rssi);
                    }
                }
                return;
            }
            Logger.log(msgText);
        }
    };
    /**
     * Takes the service from the local binder. It shows a toast and keeps service null when
     * initialize fails, and only then skips registering the failure and busy callbacks.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            if (!service.initialize()) {
                Logger.log("Unable to initialize Bluetooth");
                Toast.makeText(service.getApplicationContext(), R.string.bt_failed_init, Toast.LENGTH_SHORT).show();
                service = null;
            }
            if (service != null) {
                service.setFailureCallback(failureCallback);
                service.setBusyListener(busyListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped; the handler map and stores keep their entries.
            service = null;
        }
    };

    /**
     * Lists exactly the actions that gattReceiver handles; an action added there must also be
     * added here to arrive.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_DATA_READ");
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_DATA_NOTIFY");
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_DATA_WRITE");
        intentFilter.addAction("monster.ble.bluetoothle.ACTION_GATT_READ_RSSI");
        return intentFilter;
    }

    /**
     * Shared by the disconnect broadcast, failureCallback and the data path. A pending
     * ignoreDisconnect is consumed and forces teardown; otherwise skipReconnect makes it return.
     * Teardown removes the handler, so further commands are dropped, then the connected entry,
     * then asks the service to close.
     */
    public void handleDisconnect(String address) {

        if (service == null) {
            AppState.ignoreDisconnect = false;
            return;
        }
        if (AppState.ignoreDisconnect) {
            AppState.ignoreDisconnect = false;
        } else if (AppState.skipReconnect) {
            return;
        }
        servicesByAddress.remove(address);
        connectedDevices.removeDevice(address);
        service.requestClose(address);
    }

}
