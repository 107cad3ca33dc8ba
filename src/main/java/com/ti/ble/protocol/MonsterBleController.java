/*
 * Acts as a process-wide singleton that hides which of two manager implementations is in charge of
 * the speakers: a GATT one (BleDeviceManager) or a mesh one (BleMeshManager). initController
 * starts with a GATT manager wired to a shared scanner, and scan results are routed through
 * scanCallback, which can swap in a mesh manager when a mesh advertisement arrives before any GATT
 * device is connected. A main-looper handler runs the scan cycle: it starts scanning, then after 2
 * seconds calls finishScan, which builds a manager from the device kinds seen so far. Nearly every
 * public method takes the shared lock and forwards to the active manager, doing nothing or
 * returning a neutral value when there is none. Registered listeners are kept in this class as
 * well, so they can be handed to whichever manager is installed next.
 */
package com.ti.ble.protocol;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import listener.ConnectionListener;
import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import listener.DeviceListener;
import listener.MeshListener;

import bluetooth.le.BleScanner;
import bluetooth.le.BluetoothHelper;

import util.Logger;
import util.PreferenceHelper;
import util.HexUtil;
import gatt.GattUuidMapper;

import com.jalrarix.monsterble.fragment.GroupFragment;
import com.ti.ble.bluetoothLe.BleDeviceManager;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.MonsterBleDeviceModel;
import com.ti.ble.model.MonsterBleManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonsterBleController {

    /**
     * These message codes drive ControllerHandler. MSG_START_SCAN starts a scan, MSG_STOP_SCAN
     * ends the scan window by calling finishScan, and MSG_WAIT_FOR_BT_ON re-checks the adapter
     * state.
     */
    private static final int MSG_WAIT_FOR_BT_ON = 101;
    private static final int MSG_START_SCAN = 100;
    private static final int MSG_STOP_SCAN = 102;

    /**
     * This field is volatile so the double-checked locking in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile MonsterBleController instance;

    /**
     * This handler is created in initController and set to null in stopController. Callers check
     * it for null before posting to it.
     */
    private Handler handler;
    private Context mContext;
    private BluetoothHelper bluetoothHelper;
    private BleScanner scanner;
    /**
     * This is the manager that every forwarding method calls. It is replaced by switchToMesh and
     * finishScan, and cleared by stopController, always while lock is held.
     */
    private MonsterBleManager activeManager;

    private boolean initialized = false;
    /**
     * This lock guards activeManager and the manager switch. Methods that are synchronized on the
     * instance (initController, stopController) take this lock inside their own monitor, always in
     * that order.
     */
    private final Object lock = new Object();
    /**
     * This is a device reference that only the caller sets, through setSelectedDevice. It is
     * separate from the selection held by the manager, which is read through getNearestDevice.
     */
    private BleDeviceBase selectedDevice;

    private boolean busy = false;

    /**
     * These copy-on-write lists can be iterated while another thread adds or removes entries.
     * finishScan replays the GATT data, result, data and state lists into each new manager.
     */
    private List<MeshListener> statusListeners = new CopyOnWriteArrayList<>();
    private List<GattDataCallback> gattDataCallbacks = new CopyOnWriteArrayList<>();
    private List<ResultCallback> resultListeners = new CopyOnWriteArrayList<>();
    private List<DeviceListener> stateListeners = new CopyOnWriteArrayList<>();
    private List<ConnectionListener> dataListeners = new CopyOnWriteArrayList<>();

    /**
     * These flags are set by scanCallback when no manager is active, and by switchToMesh.
     * finishScan reads them to decide which manager type to build, and mesh wins when both are
     * set.
     */
    private boolean hasMeshDevice = false;
    private boolean hasBluetoothDevice = false;
    private boolean controllerReady;

    // Devices whose address starts with one of these prefixes are not tracked
    private static final String MAC_PREFIX_00_60_37 = "00:60:37";
    private static final String MAC_PREFIX_84_C2_E4 = "84:C2:E4";
    private static final String MAC_PREFIX_08_7C_BE = "08:7C:BE";
    private static final String MAC_PREFIX_B8_7C_6F = "B8:7C:6F";
    private static final String MAC_PREFIX_54_27_8D = "54:27:8D";
    private static final String MAC_PREFIX_AC_9A_22 = "AC:9A:22";
    private static final String MAC_PREFIX_E0_51_24 = "E0:51:24";

    /**
     * ControllerHandler runs on the main looper and holds the controller only weakly. Once the
     * controller has been collected, queued messages do nothing.
     */
    private static final class ControllerHandler extends Handler {
        private final WeakReference<MonsterBleController> controllerRef;

        private ControllerHandler(MonsterBleController controller) {
            super(Looper.getMainLooper());
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            MonsterBleController controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            switch (msg.what) {
                case MSG_START_SCAN:
                    if (controller.scanner != null) {
                        // The scan is started with the scanner's -1 argument. A stop message is
                        // then queued for 2000 ms later, so finishScan runs once the scan window
                        // has passed.
                        controller.scanner.setScanEnabled(-1, true);
                        sendEmptyMessageDelayed(MSG_STOP_SCAN, 2000L);
                        controller.resetScanState();
                    }
                    break;

                case MSG_WAIT_FOR_BT_ON:
                    // Re-checks whether Bluetooth is powered on and has BLE support.
                    // scheduleScanCheck then either queues a scan start or queues this same
                    // message again.
                    controller.scheduleScanCheck();
                    break;

                case MSG_STOP_SCAN:
                    // The end of the scan window only asks finishScan to pick a manager. If a
                    // manager is already active, finishScan returns without doing anything.
                    controller.finishScan();
                    break;

                default:
                    break;
            }
        }
    }

    private MonsterBleController() {
    }

    /**
     * This shows the pattern shared by the forwarding methods below: hold lock, call the active
     * manager if there is one, and otherwise drop the request silently.
     */
    public void setDeviceRange(String deviceAddress, int level, int threshold) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setDeviceRange(deviceAddress, level, threshold);
            }
        }
    }

    public void sendAlarmClock(String deviceAddress, MonsterStoredDataStatus.AlarmControlInfo info) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendAlarmClock(deviceAddress, info);
            }
        }
    }

    public void sendDeviceName(String deviceAddress, String name) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendDeviceName(deviceAddress, name);
            }
        }
    }

    public void sendDeviceValue(String deviceAddress, byte value) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendDeviceValue(deviceAddress, value);
            }
        }
    }

    public void selectAmSource(String deviceAddress) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectAmSource(deviceAddress);
            }
        }
    }

    public void setProductAttr(MonsterProductModelAttr productModelAttr) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setProductModelAttr(productModelAttr);
            }
        }
    }

    /**
     * Each product check compares against getProductAttr. With no active manager that method
     * returns None, so every check is false before initController or after stopController.
     */
    public boolean isGloAndSolaraFlame() {
        return getProductAttr() == MonsterProductModelAttr.GloAndSolaraFlame;
    }

    public boolean isTorchFlame() {
        return getProductAttr() == MonsterProductModelAttr.TorchFlame;
    }

    public boolean isRetroAndDecora() {
        return getProductAttr() == MonsterProductModelAttr.RetroAndDecora;
    }

    public boolean isLiuRetro() {
        return getProductAttr() == MonsterProductModelAttr.LiuRetro;
    }

    public boolean isRrx() {
        return getProductAttr() == MonsterProductModelAttr.RRx;
    }

    public boolean isRr4() {
        return getProductAttr() == MonsterProductModelAttr.RR4;
    }

    public boolean isRr4Anz() {
        return getProductAttr() == MonsterProductModelAttr.RR4ANZ;
    }

    public boolean isRr270() {
        return getProductAttr() == MonsterProductModelAttr.RR270;
    }

    public boolean isRrxChange() {
        return getProductAttr() == MonsterProductModelAttr.RRxChange;
    }

    /**
     * Gives true for PA and the Retro/RR families. GloAndSolaraFlame, TorchFlame and None all give
     * false.
     */
    public boolean isAnyProduct() {
        return isPaProduct() || isRetroAndDecora() || isLiuRetro() || isRr4()
                || isRr4Anz() || isRrx() || isRrxChange() || isRr270();
    }

    public boolean isPaProduct() {
        return getProductAttr() == MonsterProductModelAttr.PA;
    }

    /**
     * RRx and RRx Change: the fifth EQ button toggles between Classic (mode 5) and Default (mode 6).
     */
    public boolean isPresetToggleTypeOne() {
        return isRrx();
    }

    public boolean isPresetToggleTypeTwo() {
        return isRrxChange();
    }

    /**
     * RR4 and RR4 ANZ take mode 6 of the fifth EQ button as mode 5.
     */
    public boolean isPresetRemapTypeOne() {
        return isRr4();
    }

    public boolean isPresetRemapTypeTwo() {
        return isRr4Anz();
    }

    /**
     * RR270: the fifth EQ button starts as Default (mode 5).
     */
    public boolean isDefaultPresetType() {
        return isRr270();
    }

    /**
     * RR270: the settings menu hides its option row.
     */
    public boolean isSettingsOptionHidden() {
        return isRr270();
    }

    /**
     * In the pair modes only the group master takes a volume change.
     */
    public static boolean canSetPairVolume(BleDeviceBase device) {
        // A null device is treated as not being the master, so the volume change is refused.
        return device != null && device.isMaster();
    }

    /**
     * A refused pair-mode volume change: the speaker's volume is read again so the UI shows it.
     */
    public void onPairedVolumeChange(String address) {
        // The read is forwarded only while a manager is active, like readVolume below.
        readVolume(address);
    }

    /**
     * Radio seek to the next station up or down: uart [0x60, 1 up | 2 down].
     */
    public void seekStation(String address, boolean back) {
        // For example, seekStation(address, true) sends the bytes 0x60, 2 and seekStation(address,
        // false) sends 0x60, 1, through sendTwoByteCommand.
        sendTwoByteCommand(address, (byte) 0x60, back ? (byte) 2 : (byte) 1);
    }

    /**
     * Radio scan up or down: uart [0x61, 1 up | 2 down].
     */
    public void scanStation(String address, boolean back) {
        sendTwoByteCommand(address, (byte) 0x61, back ? (byte) 2 : (byte) 1);
    }

    /**
     * Stores the current station in a preset: uart [0x63, preset].
     */
    public void storePreset(String address, byte preset) {
        // The preset byte is sent unchanged as the second byte. No range check is done here.
        sendTwoByteCommand(address, (byte) 0x63, preset);
    }

    /**
     * Tunes to a stored preset: uart [0x62, preset].
     */
    public void tuneToPreset(String address, byte preset) {
        sendTwoByteCommand(address, (byte) 0x62, preset);
    }

    public String getControlledAddress() {
        synchronized (lock) {
            // Returns null when no manager is active, so callers must handle a missing address.
            return activeManager != null ? activeManager.getControlledAddress() : null;
        }
    }

    public void readAlarmClock(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readAlarmClock(address);
            }
        }
    }

    /**
     * Mesh only: reads the names and groups of the nodes again through the joined node.
     */
    public void rescanNodes(String address) {
        synchronized (lock) {
            // Nothing happens when a GATT manager is active or when address is null. The address
            // is not passed on, because the request covers all nodes.
            if (address != null && activeManager instanceof BleMeshManager) {
                ((BleMeshManager) activeManager).requestAllNameAndGroup();
            }
        }
    }

    /**
     * Returns false only for an RR270 product when the device is non-null, its address matches
     * none of the seven prefixes, and its average RSSI is below -60. Every other case returns
     * true, including every product other than RR270.
     */
    public static boolean isFilteredDevice(BleDeviceBase deviceModel) {
        // For any product other than RR270 (including None when no manager is active), each device
        // passes.
        if (!getInstance().isRr270()) {
            return true;
        }

        if (deviceModel == null) {
            return true;
        }

        // getAddress must be non-null here, because startsWith is called on it directly.
        if (deviceModel.getAddress().startsWith(MAC_PREFIX_B8_7C_6F)
                || deviceModel.getAddress().startsWith(MAC_PREFIX_54_27_8D)
                || deviceModel.getAddress().startsWith(MAC_PREFIX_00_60_37)
                || deviceModel.getAddress().startsWith(MAC_PREFIX_AC_9A_22)
                || deviceModel.getAddress().startsWith(MAC_PREFIX_E0_51_24)
                || deviceModel.getAddress().startsWith(MAC_PREFIX_84_C2_E4)
                || deviceModel.getAddress().startsWith(MAC_PREFIX_08_7C_BE)) {
            return true;
        }

        // The boundary belongs to the true branch. For example, -60 or -55 returns true, while -61
        // reaches the final false.
        if (deviceModel.getAverageRssiInt() >= -60) {
            return true;
        }

        return false;
    }

    public boolean isMeshController() {
        synchronized (lock) {
            return activeManager != null && activeManager instanceof BleMeshManager;
        }
    }

    /**
     * Lazily creates and initialises a mesh manager when none is active. Another active manager is
     * closed and replaced, so callers that only want an existing one check isMeshController first.
     */
    public BleMeshManager getMeshController() {
        synchronized (lock) {
            // An active GATT manager is disconnected and replaced. If no manager is active,
            // finishScan builds the mesh manager because switchToMesh sets hasMeshDevice first.
            if (!(activeManager instanceof BleMeshManager)) {
                switchToMesh();
            }
            // The cast succeeds because switchToMesh leaves a BleMeshManager installed. finishScan
            // always prefers mesh once hasMeshDevice is true.
            return (BleMeshManager) activeManager;
        }
    }

    /**
     * Drops the current manager and lets finishScan install the mesh manager with every listener.
     */
    private void switchToMesh() {
        // The manager is disconnected and cleared first. Without that, finishScan would see a
        // non-null activeManager and return without building the mesh one.
        if (activeManager != null) {
            activeManager.disconnectAll();
            activeManager = null;
        }
        hasMeshDevice = true;
        finishScan();
    }

    /**
     * Always returns true. For an RR270 product, it may also update the static selection in
     * GroupFragment, using the same conditions under which isFilteredDevice returns false.
     */
    public static boolean trackStrongestDevice(BleDeviceBase feedback) {
        if (getInstance().isRr270()) {
            if (feedback == null) {
                return true;
            }

            // This is the opposite of the filter in isFilteredDevice. Only devices outside all
            // seven prefixes and weaker than -60 on average get through.
            if (!feedback.getAddress().startsWith(MAC_PREFIX_B8_7C_6F)
                    && !feedback.getAddress().startsWith(MAC_PREFIX_54_27_8D)
                    && !feedback.getAddress().startsWith(MAC_PREFIX_00_60_37)
                    && !feedback.getAddress().startsWith(MAC_PREFIX_AC_9A_22)
                    && !feedback.getAddress().startsWith(MAC_PREFIX_E0_51_24)
                    && !feedback.getAddress().startsWith(MAC_PREFIX_84_C2_E4)
                    && !feedback.getAddress().startsWith(MAC_PREFIX_08_7C_BE)
                    && feedback.getAverageRssiInt() < -60) {

                // After the first pick, a later result only refreshes the stored object, and only
                // when it has the same address as the current selection. A different device never
                // replaces it until resetFlag is cleared elsewhere.
                if (GroupFragment.resetFlag) {
                    if (GroupFragment.selectedDevice != null) {
                        if (GroupFragment.selectedDevice.getAddress().equals(feedback.getAddress())) {
                            GroupFragment.selectedDevice = feedback;
                        }
                    }
                } else {
                    // The first qualifying device after resetFlag is cleared becomes the
                    // selection, and the flag is raised so later devices cannot take its place.
                    GroupFragment.selectedDevice = feedback;
                    GroupFragment.resetFlag = true;
                }
            }
        }
        return true;
    }

    private void resetScanState() {
    }

    public static MonsterBleController getInstance() {
        // Double-checked locking: the unsynchronized read skips the monitor once the instance
        // exists, and the second check inside stops two threads from both constructing it.
        if (instance == null) {
            synchronized (MonsterBleController.class) {
                if (instance == null) {
                    instance = new MonsterBleController();
                }
            }
        }
        return instance;
    }

    /**
     * This callback is handed to BleScanner in initController and runs under lock for each
     * advertisement. It either records what kind of device was seen or forwards the result to the
     * active manager.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            synchronized (lock) {
                // With no manager active, the result is only classified into hasMeshDevice or
                // hasBluetoothDevice for finishScan. It is not forwarded, so that device is lost
                // to any later manager unless it advertises again.
                if (activeManager == null) {
                    final MonsterBleDeviceModel deviceModel = detectDeviceModel(result);
                    if (deviceModel == MonsterBleDeviceModel.mesh) {
                        hasMeshDevice = true;
                    } else if (deviceModel == MonsterBleDeviceModel.bluetoothLe) {
                        hasBluetoothDevice = true;
                    }
                    return;
                }

                // A mesh speaker seen before the GATT manager has connected anything switches to
                // the mesh manager, as finishScan prefers mesh.
                if (activeManager instanceof BleDeviceManager && activeManager.getConnectedDevices() != null
                        && activeManager.getConnectedDevices().getDevices().isEmpty()
                        && detectDeviceModel(result) == MonsterBleDeviceModel.mesh) {
                    // switchToMesh calls finishScan again inside this lock, which is legal because
                    // Java monitors are reentrant. By the next line activeManager is the new mesh
                    // manager.
                    switchToMesh();
                }

                // After a switch, the mesh advertisement that caused it is passed to the new mesh
                // manager.
                activeManager.onScanResult(result);
            }
        }
    };

    /**
     * Classifies an advertisement into three kinds. A listed service UUID accepted by
     * GattUuidMapper.isMonsterService means bluetoothLe, a service-data marker means mesh, and
     * anything else, including a null result or scan record, means others.
     */
    private MonsterBleDeviceModel detectDeviceModel(ScanResult result) {
        if (result == null) {
            return MonsterBleDeviceModel.others;
        }

        if (result.getScanRecord() == null) {
            return MonsterBleDeviceModel.others;
        }

        try {
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids != null) {
                // The UUID check runs before the service-data check, so an advertisement that
                // matches both is classed as bluetoothLe.
                for (ParcelUuid uuid : uuids) {
                    if (GattUuidMapper.isMonsterService(uuid.getUuid())) {
                        return MonsterBleDeviceModel.bluetoothLe;
                    }
                }
            }

            Logger.log("manufacturer = " + result.getScanRecord().getManufacturerSpecificData());

            final Map<ParcelUuid, byte[]> serviceDataMap = result.getScanRecord().getServiceData();
            if (serviceDataMap == null) {
                return MonsterBleDeviceModel.others;
            }

            // Mesh advertisements carry 0x89 0x89 at offsets 22 and 23 of the service data
            for (ParcelUuid pu : serviceDataMap.keySet()) {
                byte[] uuidServiceData = result.getScanRecord().getServiceData(pu);
                // The length test stops the check from reading past the array. A 23-byte array
                // (indices 0 to 22) is skipped, and 24 bytes is the shortest that can match.
                if (uuidServiceData != null
                        && uuidServiceData.length > 23
                        && uuidServiceData[22] == (byte) 0x89
                        && uuidServiceData[23] == (byte) 0x89) {
                    Logger.log("it is mesh, uuidServiceData = " + HexUtil.toHex(uuidServiceData));
                    return MonsterBleDeviceModel.mesh;
                }
            }
        } catch (Exception ex) {
            // Any exception while parsing is only printed, and the method falls through to return
            // others. A malformed record therefore never stops the scan callback.
            ex.printStackTrace();
        }

        return MonsterBleDeviceModel.others;
    }

    /**
     * Installs a manager only when none is active: mesh if one was seen, otherwise GATT if one was
     * seen, otherwise none. It then replays the stored listener lists into the new manager.
     */
    private void finishScan() {
        synchronized (lock) {
            // Returning here makes the method do nothing while a manager exists. This covers
            // repeated stop messages, and the normal case after initController has already
            // installed a GATT manager.
            if (activeManager != null) {
                return;
            }

            Logger.log("scanOverCheck --> hasMesh = " + hasMeshDevice + ", hasBluetooth = " + hasBluetoothDevice);

            // Each new manager is built on the same shared scanner, and init is called before any
            // listeners are attached.
            if (hasMeshDevice) {
                activeManager = new BleMeshManager(mContext, scanner);
                activeManager.init();
                controllerReady = true;
            } else if (hasBluetoothDevice) {
                activeManager = new BleDeviceManager(mContext, scanner);
                activeManager.init();
                controllerReady = true;
            } else {
                // When neither kind of device was seen, no manager is built. The forwarding
                // methods then stay inactive until requestRescan or clearAndRescan starts another
                // cycle.
                controllerReady = false;
            }

            // Every registered listener is kept here too. They are handed to the new manager, so
            // registration order relative to the scan or a manager switch does not matter.
            if (activeManager != null) {
                if (!gattDataCallbacks.isEmpty()) {
                    for (GattDataCallback listener : gattDataCallbacks) {
                        activeManager.addGattDataCallback(listener);
                    }
                }
                if (!resultListeners.isEmpty()) {
                    for (ResultCallback listener : resultListeners) {
                        activeManager.addResultListener(listener);
                    }
                }
                if (!dataListeners.isEmpty()) {
                    for (ConnectionListener listener : dataListeners) {
                        activeManager.addDataListener(listener);
                    }
                }
                if (!stateListeners.isEmpty()) {
                    for (DeviceListener listener : stateListeners) {
                        activeManager.addStateListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Needs bluetoothHelper and handler from initController. After stopController has set them to
     * null, a queued MSG_WAIT_FOR_BT_ON reaching this method would call into null fields.
     */
    private void scheduleScanCheck() {
        final boolean enabled = bluetoothHelper.isEnabled();
        final boolean bleSupported = bluetoothHelper.hasBleFeature();

        final Handler currentHandler = handler;

        if (enabled && bleSupported) {
            // Any pending start is removed first so repeated checks schedule only one scan start,
            // which happens 100 ms later.
            currentHandler.removeMessages(MSG_START_SCAN);
            currentHandler.sendEmptyMessageDelayed(MSG_START_SCAN, 100);
        } else {
            Logger.log("Bluetooth is not power on. try again after 3 sec");
            // The adapter state is polled by re-queuing the wait message every 2000 ms until
            // Bluetooth is enabled and BLE is supported.
            currentHandler.sendEmptyMessageDelayed(MSG_WAIT_FOR_BT_ON, 2000);
        }
    }

    /**
     * With an active manager the listener goes straight to it. It is also kept once (duplicates
     * ignored) for finishScan to register with a new manager.
     */
    public void addGattDataCallback(GattDataCallback listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.addGattDataCallback(listener);
            }
            if (!gattDataCallbacks.contains(listener)) {
                gattDataCallbacks.add(listener);
            }
        }
    }

    /**
     * The listener is removed from the manager under lock, then from the stored list. After that,
     * a later finishScan no longer re-registers it.
     */
    public void removeGattDataCallback(GattDataCallback listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.removeGattDataCallback(listener);
            }
        }
        gattDataCallbacks.remove(listener);
    }

    /**
     * Same contract as addGattDataCallback: it goes to the current manager if one exists, and is
     * kept once in the list for the next manager.
     */
    public void addResultListener(ResultCallback listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.addResultListener(listener);
            }
            if (!resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
        }
    }

    /**
     * Status listeners are only stored in this class. No manager is told about them here.
     */
    public void addStatusListener(MeshListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removeResultListener(ResultCallback listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.removeResultListener(listener);
            }
        }
        resultListeners.remove(listener);
    }

    public void removeStatusListener(MeshListener listener) {
        statusListeners.remove(listener);
    }

    public void addDataListener(ConnectionListener listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.addDataListener(listener);
            }
            if (!dataListeners.contains(listener)) {
                dataListeners.add(listener);
            }
        }
    }

    /**
     * Unlike the GATT and result removals, both the manager call and the list removal happen
     * inside lock.
     */
    public void removeDataListener(ConnectionListener listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.removeDataListener(listener);
            }
            dataListeners.remove(listener);
        }
    }

    public void addStateListener(DeviceListener listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.addStateListener(listener);
            }
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
    }

    public void removeStateListener(DeviceListener listener) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.removeStateListener(listener);
            }
            stateListeners.remove(listener);
        }
    }

    /**
     * The getters return null (or 0, "" or false) when no manager is active, so callers must
     * handle a controller that has not been initialised or has been stopped.
     */
    public Map<Integer, BleDeviceStore> getDeviceMap() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getDeviceStoreMap() : null;
        }
    }

    public int getCurrentGroupId() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getCurrentGroupId() : 0;
        }
    }

    public BleDeviceStore getCurrentDeviceInfo() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getGroupDevices() : null;
        }
    }

    public BleDeviceStore getConfiguredDevices() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getConfiguredDevices() : null;
        }
    }

    public boolean isDeviceConnected(String address) {
        synchronized (lock) {
            return activeManager != null ? activeManager.isDeviceConnected(address) : false;
        }
    }

    public void pause(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.pause(address);
            }
        }
    }

    public void selectUsbSource(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectUsbSource(address);
            }
        }
    }

    public BleDeviceStore getConnectedDevices() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getConnectedDevices() : null;
        }
    }

    public void forgetDevice(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.forgetDevice(address);
            }
        }
    }

    /**
     * Falls back to Others when no manager is active. The manager's answer is used otherwise.
     */
    public MonsterBleDeviceConfigType getDeviceConfigType(String address) {
        MonsterBleDeviceConfigType deviceConfigType = MonsterBleDeviceConfigType.Others;
        synchronized (lock) {
            if (activeManager != null) {
                deviceConfigType = activeManager.getDeviceConfigType(address);
            }
        }
        return deviceConfigType;
    }

    public void setNoaaChannel(String address, int value) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setNoaaChannel(address, value);
            }
        }
    }

    public void sendClock(String address, byte v1, byte v2, byte v3, byte v4, byte v5, byte v6) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendClock(address, v1, v2, v3, v4, v5, v6);
            }
        }
    }

    public void sendEqSettings(String address, byte v1, byte v2, byte v3, byte v4, byte v5, byte v6, byte v7) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendEqSettings(address, v1, v2, v3, v4, v5, v6, v7);
            }
        }
    }

    public void setFmFrequency(String address, int value) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setFmFrequency(address, value);
            }
        }
    }

    public void selectSdSource(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectSdSource(address);
            }
        }
    }

    public void renameDevice(String address, String name) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.renameDevice(address, name);
            }
        }
    }

    public void selectFmSource(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectFmSource(address);
            }
        }
    }

    /**
     * For a PA product, the volume becomes the first data byte of an extended packet and the other
     * eight bytes are filled with 0xFF. Every other product uses the manager's own setVolume.
     */
    public void setVolume(String address, byte value) {
        if (isPaProduct()) {
            sendExtendedPacket(address, value, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
        } else {
            synchronized (lock) {
                if (activeManager != null) {
                    activeManager.setVolume(address, value);
                }
            }
        }
    }

    /**
     * With a manager active, its own scan is restarted. Without one, a new scan cycle is queued
     * for 100 ms later, which ends in finishScan choosing a manager.
     */
    public void requestRescan() {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.startScanning();
            } else if (handler != null) {
                // The pending start is cleared first so that rapid calls give only one scan start.
                handler.removeMessages(MSG_START_SCAN);
                handler.sendEmptyMessageDelayed(MSG_START_SCAN, 100);
            }
        }
    }

    /**
     * Read and written without lock. The value is independent of activeManager and outlives a
     * manager switch.
     */
    public BleDeviceBase getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(BleDeviceBase selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public void selectDevice(BleDeviceBase device) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectDevice(device);
            }
        }
    }

    public BleDeviceBase getDevice(String address) {
        synchronized (lock) {
            return activeManager != null ? activeManager.getConnectedDevice(address) : null;
        }
    }

    public BleDeviceBase findDeviceByAddress(String address) {
        synchronized (lock) {
            return activeManager != null ? activeManager.getScannedDevice(address) : null;
        }
    }

    public BleDeviceBase getMasterDevice() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getMasterDevice() : null;
        }
    }

    /**
     * This returns the manager's selection, not the selectedDevice field of this class.
     */
    public BleDeviceBase getNearestDevice() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getSelectedDevice() : null;
        }
    }

    public void readAllSystemStates() {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readAllSystemStates();
            }
        }
    }

    /**
     * When busy is true the request is ignored and the manager keeps scanning.
     */
    public void stopScanning() {
        if (busy) {
            return;
        }

        synchronized (lock) {
            if (activeManager != null) {
                activeManager.stopScanning();
            }
        }
    }

    public void readSystemState(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readSystemState(address);
            }
        }
    }

    public void readAllVolumes() {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readAllVolumes();
            }
        }
    }

    public void selectAuxSource(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectAuxSource(address);
            }
        }
    }

    public void deleteDevice(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.deleteDevice(address);
            }
        }
    }

    public void sendLightSettingsAll(byte white, byte red, byte green, byte blue, byte effect, byte mode, byte level) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendLightSettingsAll(white, red, green, blue, effect, mode, level);
            }
        }
    }

    public void sendLightSettings(String address, byte white, byte red, byte green, byte blue, byte effect,
            byte mode, byte level) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendLightSettings(address, white, red, green, blue, effect, mode, level);
            }
        }
    }

    /**
     * Used by the radio helpers above. A command is two bytes, the code and then its argument.
     */
    public void sendTwoByteCommand(String address, byte value1, byte value2) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendTwoByteCommand(address, value1, value2);
            }
        }
    }

    public void readVolume(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readVolume(address);
            }
        }
    }

    public void readEqSettings(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readEqSettings(address);
            }
        }
    }

    public void selectNoaaSource(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectNoaaSource(address);
            }
        }
    }

    public void setStandby(String address, boolean standby) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setStandby(address, standby);
            }
        }
    }

    public void setDeviceOption(String address, boolean flag) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setDeviceOption(address, flag);
            }
        }
    }

    public void selectGroup(int groupId) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.selectGroup(groupId);
            }
        }
    }

    public void setDeviceState(String address, boolean enabled) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setDeviceState(address, enabled);
            }
        }
    }

    public void setDeviceEnabled(boolean enabled) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setConnectEnabled(enabled);
            }
        }
    }

    public void setAmFrequency(String address, int value) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setAmFrequency(address, value);
            }
        }
    }

    /**
     * Same PA rule as setVolume, but sent through sendRawPacket without an address: the volume
     * byte is followed by eight 0xFF bytes.
     */
    public void setVolumeAll(byte data) {
        if (isPaProduct()) {
            sendRawPacket(data, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
        } else {
            synchronized (lock) {
                if (activeManager != null) {
                    activeManager.setVolumeAll(data);
                }
            }
        }
    }

    public void sendDeviceByte(String address, byte data) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendDeviceByte(address, data);
            }
        }
    }

    /**
     * Goes to no particular address. What the nine bytes mean is up to the manager.
     */
    public void sendRawPacket(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8, byte b9) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendRawPacket(b1, b2, b3, b4, b5, b6, b7, b8, b9);
            }
        }
    }

    public void setConnectAddress(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.setConnectAddress(address);
            }
        }
    }

    /**
     * The address is stored in preferences under "bleAddressForAppAlarm", so it survives restarts
     * of the app.
     */
    public void saveBleAddress(Context context, String address) {
        PreferenceHelper.put(context, "bleAddressForAppAlarm", address);
    }

    /**
     * Returns the stored address, or the given default when nothing has been saved. The cast
     * assumes saveBleAddress wrote a String.
     */
    public String loadBleAddress(Context context) {
        return (String) PreferenceHelper.get(context, "bleAddressForAppAlarm", "");
    }

    public void sendExtendedPacket(String address, byte b1, byte b2, byte b3, byte b4, byte b5,
            byte b6, byte b7, byte b8, byte b9) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendExtendedPacket(address, b1, b2, b3, b4, b5, b6, b7, b8, b9);
            }
        }
    }

    public void play(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.play(address);
            }
        }
    }

    public String getGroupIdString() {
        synchronized (lock) {
            return activeManager != null ? activeManager.getGroupIdString() : "";
        }
    }

    public MonsterProductModelAttr getProductAttr() {
        synchronized (lock) {
            if (activeManager != null) {
                return activeManager.getProductModelAttr();
            }
        }
        return MonsterProductModelAttr.None;
    }

    public void sendAlarmControl(String deviceAddress, int mode, MonsterStoredDataStatus.AlarmControlSource source) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.sendAlarmControl(deviceAddress, mode, source);
            }
        }
    }

    /**
     * Runs only once between stopController calls, because the initialized flag makes later calls
     * return at once. The scanner needs the helper, and the manager needs the scanner, so the
     * construction order below matters.
     */
    public synchronized void initController(Context mContext) {
        if (initialized) {
            return;
        }
        initialized = true;
        // controllerReady is reset here and is set again only by finishScan when it installs a
        // manager.
        controllerReady = false;

        this.mContext = mContext;
        bluetoothHelper = new BluetoothHelper(this.mContext);
        scanner = new BleScanner(scanCallback, bluetoothHelper);
        handler = new ControllerHandler(this);

        synchronized (lock) {
            // A GATT manager is installed straight away. Because of this, scanCallback forwards
            // results from the start, and finishScan returns early until the manager is dropped.
            activeManager = new BleDeviceManager(this.mContext, scanner);
            activeManager.init();
        }
    }

    /**
     * Tears down the manager, scanner and handler. Clearing initialized first lets a later
     * initController build everything again.
     */
    public synchronized void stopController() {
        if (!initialized) {
            return;
        }
        initialized = false;

        // If no context was ever set, the method returns after only clearing the flag.
        if (mContext == null) {
            return;
        }

        synchronized (lock) {
            if (activeManager != null) {
                // Connections are closed before the reference is dropped, so the manager is not
                // left holding live links.
                activeManager.disconnectAll();
                activeManager = null;
            }
        }

        if (bluetoothHelper != null) {
            bluetoothHelper = null;
        }

        if (scanner != null) {
            // The scanner is stopped only if it is scanning, using the same -1 argument that the
            // start used.
            if (scanner.isScanning()) {
                scanner.setScanEnabled(-1, false);
            }
            scanner = null;
        }

        if (handler != null) {
            handler = null;
        }
    }

    /**
     * Closes the manager but keeps the reference. Later calls are still forwarded to it, and
     * finishScan will not replace it.
     */
    public void closeController() {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.close();
            }
        }
    }

    /**
     * With no manager, this falls back to requestRescan, which queues a scan cycle. The nested
     * lock inside requestRescan is reentrant.
     */
    public void clearAndRescan(boolean enable) {
        Logger.log("monster controller clearAndRescan = " + enable + ", id = " + Thread.currentThread().getId());
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.clearAndRescan(enable);
            } else {
                requestRescan();
            }
        }
    }

    /**
     * Returned without lock. The caller gets whichever manager was active at the moment of the
     * call, which may be replaced or cleared right afterwards.
     */
    public MonsterBleManager getDeviceController() {
        return activeManager;
    }

    public void readLightSettings(String address) {
        synchronized (lock) {
            if (activeManager != null) {
                activeManager.readLightSettings(address);
                // The stack trace of the current call is logged, which shows in the log which code
                // asked for the light settings.
                Logger.log(Log.getStackTraceString(new Throwable()));
            }
        }
    }

}
