/*
 * Connects a phone to a selected mesh group, reads missing settings from the group's devices one
 * request at a time, then reports completion. start() registers listeners and posts
 * MSG_CHECK_CONNECTION. From then on, every step runs as a message on the main-looper MeshHandler.
 * Once joined, MSG_CONNECT_DEVICE_OK fills the ReadQueue, and MSG_CONFIG_DEVICE_READ_MESH drains
 * it. The queue advances on a GATT reply, after a 3500 ms wait, or once a request has been posted
 * three times. dismiss() cancels every message, replaces the queue and unregisters the listeners;
 * the busy flag it clears is what gates onFinish.
 */
package app.ble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.mesh.MeshBufferIndexAttr;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import app.ble.gatt.DeviceCallback;
import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import util.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Waits for the mesh group to be joined, then works through queued reads one at a time. Each read
 * is posted up to 3 times. When the queue is empty, onFinish is called if the connector is
 * still busy.
 */
public class MeshGroupConnector extends BleTaskController {

    /**
     * Message codes dispatched by the switch in MeshHandler.handleMessage; they only need to be
     * distinct from each other.
     */
    private static final int MSG_CHECK_CONNECTION = 16724224;
    private static final int MSG_CONNECT_DEVICE_OK = 16724226;
    private static final int MSG_CHECK_CONNECTION_LONGER = 16724225;
    private static final int MSG_CONFIG_DEVICE_READ_NOTIFY = 16724230;
    private static final int MSG_CONNECT_DEVICE_ERROR = 16724231;
    private static final int MSG_CONFIG_DEVICE_READ_MESH = 16724234;
    private static final int MSG_CONFIG_DEVICE_READ_MESH_ACK = 16724235;
    private static final int MSG_CONFIG_DEVICE_TX = 16724236;
    private static final int MSG_CONNECT_BY_OTHERS = 16724233;
    
    /**
     * A request's identity is its address plus attribute only. postCount is left out of equals and
     * hashCode, so a re-enqueued request is treated as a duplicate whatever its post count.
     */
    private static final class ReadRequest {

        final String readAddress;
        final MeshBufferIndexAttr readAttr;
        int postCount;

        public ReadRequest(final MeshBufferIndexAttr attr, final String address) {
            readAddress = address;
            readAttr = attr;
            postCount = 0;
        }

        /**
         * The callback always passes a non-null attr, because unknown GATT attributes map to
         * MeshBufferIndexAttr.none rather than null.
         */
        public boolean matches(final MeshBufferIndexAttr attr, final String address) {
            return attr.equals(this.readAttr) && this.readAddress.equals(address);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (ReadRequest.class != obj.getClass()) {
                return false;
            }

            final ReadRequest other = (ReadRequest) obj;

            if (readAddress.equals(other.readAddress)) {
                if (readAttr.equals(other.readAttr)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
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

    /**
     * Translates a GATT attribute into the buffer attribute used by requests; any other attribute
     * becomes none. Requests are only ever created for light_set or systemState_and_volume_set, so
     * none never matches one.
     */
    private GattDataCallback dataListener = new GattDataCallback() {
        @Override
        public void onGattData(String deviceAddress, MonsterGattServiceAttr meshAttr, byte[] data, int status, MonsterDataActionType actionType) {
            if (meshAttr == null) {
                return;
            }

            MeshBufferIndexAttr bufferAttr = MeshBufferIndexAttr.none;
            if (meshAttr.equals(MonsterGattServiceAttr.light_set)) {
                bufferAttr = MeshBufferIndexAttr.light_set;
            } else if (meshAttr.equals(MonsterGattServiceAttr.system_state)) {
                bufferAttr = MeshBufferIndexAttr.systemState_and_volume_set;
            }

            // Only a reply matching the in-flight request clears it, which lets the queue move on
            // to the next request.
            if (readQueue.currentRead != null) {
                if (readQueue.currentRead.matches(bufferAttr, deviceAddress)) {
                    readQueue.currentRead = null;
                }
            }

            // Sent on every GATT data event, matched or not. If currentRead is still set, the
            // handler posts that request again, and this counts toward its three posts.
            handler.sendEmptyMessage(MSG_CONFIG_DEVICE_READ_MESH);
        }
    };

    private DeviceCallback connectedByOthersListener = new DeviceCallback() {
        @Override
        public void onDevice(BleDeviceBase device) {
            // Only a device whose config reports the connected flag triggers the teardown.
            if (device.getConfig().isConnectedFlag()){
                handler.sendEmptyMessage(MSG_CONNECT_BY_OTHERS);
            }
        }
    };
    private ResultCallback connectionListener = new ResultCallback() {
        @Override
        public void onResult(String bleAddress, boolean connected, int rssi) {
            Logger.debug("onChanged bleAddress = " + bleAddress + ", connected = " + connected);
            if (connected) {
                // A successful connection goes to the same path as a positive join check, after a
                // 500 ms delay; a disconnect posts nothing here.
                handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_OK, 500);
            }
        }
    };

    /**
     * Keeps pending requests in FIFO order plus the one request currently being posted. dismiss()
     * discards the whole object rather than clearing it.
     */
    private static final class ReadQueue {

        private List<ReadRequest> pendingReads = new LinkedList<>();
        ReadRequest currentRead;

        public ReadQueue() {
        }

        private synchronized void enqueue(final String address, MeshBufferIndexAttr attr) {
            final ReadRequest req = new ReadRequest(attr, address);

            // Deduplication checks only the pending list; a request that equals currentRead can
            // still be added again.
            if (!pendingReads.contains(req)) {
                pendingReads.add(req);
            }
        }

        /**
         * Returns null when empty; the handler treats null as "all reads done".
         */
        private synchronized ReadRequest dequeue() {
            if (pendingReads.isEmpty()) {
                return null;
            }

            final ReadRequest ret = pendingReads.remove(0);

            return ret;
        }

        /**
         * currentRead is set before the request is posted, so a reply that arrives quickly can
         * already match it. An attribute other than the two handled still counts a post, but sends
         * nothing.
         */
        public void issueRead(final MonsterBleController mbc, final ReadRequest req) {
            currentRead = req;
            req.postCount += 1;
            switch (req.readAttr) {
                case light_set:
                    mbc.readLightSettings(req.readAddress);
                    break;

                case systemState_and_volume_set:
                    mbc.readSystemState(req.readAddress);
                    break;

                default:
                    break;
            }
        }

        @Override
        public String toString() {
            return "ReadMeshConfig: readPendingPostQueue = " + pendingReads
                    + ", currentReadPost = " + currentRead;
        }

    }

    /**
     * Runs on the main looper, so all state changes driven by messages happen on that thread. The
     * weak reference lets the connector be collected; messages that arrive afterwards are ignored.
     */
    private static final class MeshHandler extends Handler {

        /**
         * Lives in the handler and is not reset by dismiss(), so the count carries over across
         * start() calls on the same connector.
         */
        private int retryCount = 0;

        private final WeakReference<MeshGroupConnector> owner;

        private MeshHandler(MeshGroupConnector o) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(o);
            retryCount = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            final MeshGroupConnector connector = this.owner.get();
            if (connector == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CHECK_CONNECTION:
                    if (connector.isCurrentGroupJoined()) {
                        sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                    } else {
                        sendEmptyMessage(MSG_CHECK_CONNECTION_LONGER);
                    }
                    break;

                // Deletes the device stored under the group id string, then arms a 20 s error
                // timeout. MSG_CONNECT_DEVICE_OK removes that timeout if a connection arrives
                // first.
                case MSG_CHECK_CONNECTION_LONGER:
                    connector.bleManager.deleteDevice(connector.groupIdString);
                    sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_ERROR, 20000);
                    break;

                case MSG_CONNECT_DEVICE_OK: {
                    Logger.debug("MSG_CONNECT_DEVICE_OK");
                    removeMessages(MSG_CONNECT_DEVICE_ERROR);

                    // Read the config data
                    BleDeviceBase device = connector.bleManager.getMasterDevice();

                    // The master device is queued first, and only for its light settings, and only
                    // when the stored light settings are not flagged as changed.
                    if (device != null && !device.getStoredDataStatus().getLightSettings().hasChanged) {
                        connector.readQueue.enqueue(device.getAddress(), MeshBufferIndexAttr.light_set);
                    }

                    BleDeviceStore info = connector.bleManager.getConnectedDevices();
                    if (info == null) {
                        // With no connected-device store, the flow skips straight to finishing;
                        // the light_set request queued just above is dropped when dismiss()
                        // replaces the queue.
                        Logger.debug("111 connect connector store is null");
                        sendEmptyMessage(MSG_CONFIG_DEVICE_READ_NOTIFY);
                        return;
                    }

                    List<BleDeviceBase> devices = info.getDevicesSortedByName();

                    // Every connected device with no stored data status gets a system-state read,
                    // queued in name order after the master's light read. Running this case twice
                    // adds no duplicates to the pending list.
                    for (BleDeviceBase bleDevice : devices) {
                        if (!bleDevice.getStoredDataStatus().hasDataStatus()) {
                            connector.readQueue.enqueue(bleDevice.getAddress(), MeshBufferIndexAttr.systemState_and_volume_set);
                        }
                    }

                    Logger.debug("connect: connector.readMeshConfig = " + String.valueOf(connector.readQueue));
                    sendEmptyMessage(MSG_CONFIG_DEVICE_READ_MESH);
                }
                break;

                case MSG_CONFIG_DEVICE_READ_NOTIFY:
                    removeMessages(MSG_CONFIG_DEVICE_READ_NOTIFY);
                    removeMessages(MSG_CONFIG_DEVICE_READ_MESH_ACK);
                    if (connector.listener != null) {
                        // dismiss() clears busy, so onFinish fires at most once per start().
                        if (connector.isBusy()) {
                            connector.listener.onFinish();
                        }
                    }

                    connector.dismiss();
                    break;
                case MSG_CONNECT_DEVICE_ERROR:
                    removeMessages(MSG_CONNECT_DEVICE_ERROR);

                    // Each error increments the count. While it is 3 or less, the connector tears
                    // down, rescans and shows a toast; from the fourth error on, it goes back to
                    // checking the join instead.
                    retryCount += 1;
                    if (3 >= retryCount) {
                        connector.dismiss();
                        connector.bleManager.clearAndRescan(true);

                        Toast.makeText(connector.context, "Timeout to connect, please check!", Toast.LENGTH_LONG).show();
                    } else {
                        sendEmptyMessage(MSG_CHECK_CONNECTION);
                    }

                    break;
                // Cancels the finish and ack messages before dismiss() so that onFinish cannot
                // fire for a group another phone has taken.
                case MSG_CONNECT_BY_OTHERS:
                    removeMessages(MSG_CONNECT_BY_OTHERS);
                    removeMessages(MSG_CONFIG_DEVICE_READ_NOTIFY);
                    removeMessages(MSG_CONFIG_DEVICE_READ_MESH_ACK);
                    connector.dismiss();
                    Toast.makeText(connector.context, "The Group is Connected by other phone, please check!", Toast.LENGTH_LONG).show();
                    connector.bleManager.clearAndRescan(true);

                    break;
                case MSG_CONFIG_DEVICE_READ_MESH: {
                    // Coalesces the several paths that post this message (reply, ack, TX timeout)
                    // into one pass.
                    removeMessages(MSG_CONFIG_DEVICE_READ_MESH);
                    ReadRequest readPost = connector.readQueue.currentRead;
                    
                    if (readPost == null) {
                        readPost = connector.readQueue.dequeue();
                    }

                    // When no request is in flight and the queue is empty, finishing waits 100 ms
                    // rather than happening at once.
                    if (readPost == null) {
                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_READ_NOTIFY, 100);
                    } else {
                        connector.readQueue.issueRead(connector.bleManager, readPost);

                        // Trace for a request with no reply: first pass postCount=1 and a 3500 ms
                        // wait, second pass 2 and another wait, third pass 3. On the third pass
                        // currentRead is cleared and the ack moves on at once, with no wait after
                        // that last post.
                        if (readPost.postCount < 3) {
                            sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_TX, 3500);
                        } else {
                            connector.readQueue.currentRead = null;

                            sendEmptyMessage(MSG_CONFIG_DEVICE_READ_MESH_ACK);
                        }
                    }
                }
                break;

                // Both the ack and the TX timeout just loop back to MSG_CONFIG_DEVICE_READ_MESH,
                // which decides whether to post again or advance.
                case MSG_CONFIG_DEVICE_READ_MESH_ACK:
                    removeMessages(MSG_CONFIG_DEVICE_READ_MESH_ACK);
                    sendEmptyMessage(MSG_CONFIG_DEVICE_READ_MESH);

                    break;
                case MSG_CONFIG_DEVICE_TX:
                    removeMessages(MSG_CONFIG_DEVICE_TX);
                    sendEmptyMessage(MSG_CONFIG_DEVICE_READ_MESH);
                    break;
            }
        }
    }

    /**
     * Set by setGroupId; isCurrentGroupJoined compares device names with it, and the failure path
     * deletes the device stored under it.
     */
    private String groupIdString = "";

    private final MeshHandler handler;

    private Context context;

    private ReadQueue readQueue;

    public MeshGroupConnector(Context c) {
        super(c);

        context = c;
        handler = new MeshHandler(this);
        readQueue = new ReadQueue();
    }

    /**
     * Treats the store's mesh group id as a device address. The group counts as joined only if a
     * device exists at that address and its configured name equals groupIdString.
     */
    private boolean isCurrentGroupJoined() {
        BleDeviceStore info = bleManager.getCurrentDeviceInfo();
        if (info != null) {
            String joinedBleAddress = info.getMeshGroupId();

            Logger.debug("joinedBleAddress = " + joinedBleAddress);
            if (!TextUtils.isEmpty(joinedBleAddress)) {
                BleDeviceBase bleDeviceBase = info.getDevice(joinedBleAddress);
                if (bleDeviceBase != null && bleDeviceBase.getConfig().getName().equals(groupIdString)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void dismiss() {
        // Clearing busy first stops any later MSG_CONFIG_DEVICE_READ_NOTIFY from calling onFinish.
        setBusy(false);

        handler.removeMessages(MSG_CHECK_CONNECTION);
        handler.removeMessages(MSG_CHECK_CONNECTION_LONGER);
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(MSG_CONNECT_DEVICE_ERROR);
        handler.removeMessages(MSG_CONFIG_DEVICE_READ_MESH);
        handler.removeMessages(MSG_CONFIG_DEVICE_READ_MESH_ACK);
        handler.removeMessages(MSG_CONFIG_DEVICE_READ_NOTIFY);
        handler.removeMessages(MSG_CONFIG_DEVICE_TX);
        // A fresh queue drops both pending requests and currentRead. The handler always reads
        // connector.readQueue anew, so the next run starts empty.
        readQueue = new ReadQueue();

        bleManager.removeResultListener(connectionListener);
        bleManager.removeGattDataCallback(dataListener);
        // The connected-by-others listener exists only on a mesh controller, which mirrors the
        // registration in start().
        if (bleManager.isMeshController()){
            ((BleMeshManager) bleManager.getDeviceController()).removeConnectedByOthersListener(connectedByOthersListener);
        }
        dismissDialog();
    }

    /**
     * groupIdString is read after selectGroup and is later compared with device names in
     * isCurrentGroupJoined.
     */
    @Override
    public BleTaskController setGroupId(int gid) {
        // Must be called before start(), because the join check runs right after start() posts
        // MSG_CHECK_CONNECTION and compares device names with groupIdString.
        bleManager.selectGroup(gid);

        groupIdString = bleManager.getGroupIdString();

        Logger.debug("mCurrentGroupIdString = " + groupIdString);

        return this;
    }

    @Override
    public void start() {
        setBusy(true);
        showConnectingDialog();
        // Listeners are registered before the first check is posted, so a connection or GATT event
        // that arrives during the check is not lost.
        bleManager.addResultListener(connectionListener);
        bleManager.addGattDataCallback(dataListener);
        if (bleManager.isMeshController()){
            ((BleMeshManager) bleManager.getDeviceController()).addConnectedByOthersListener(connectedByOthersListener);
        }
        // Posted without delay; the outcome chooses either the read phase or the
        // delete-and-timeout path.
        handler.sendEmptyMessage(MSG_CHECK_CONNECTION);
    }
}
