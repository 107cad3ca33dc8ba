package meshnet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import app.crypto.HexAes;

import com.ti.ble.mesh.MeshBufferIndexAttr;
import com.ti.ble.mesh.utils.crypto.PrivateData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for a mesh of speakers under Robolectric (test class path only; no real speaker is reachable there).
 * Its nodes advertise the mesh service data through the shadow LE scanner. When the phone advertises a node
 * (MeshService: service data of 0000&lt;group string&gt;-..., byte 1 = node id), that node becomes the relay: it
 * connects to the phone's GATT server (service fee9), enables notifications on ...9601, logs in on ...9600 with a
 * 16-byte challenge and checks the phone's AES answer; then it decrypts each packet that the phone notifies (see
 * {@link MeshGattServerShadow}) with the mesh key and carries it to the nodes of its group (same group string):
 * <pre>
 * read     02 00 node idx 04 idx 01 ..      answer 0B 00 00 node idx 00 08 &lt;8 bytes of the node's state&gt; 00
 * write    02 00 node idx len+1 idx v0..v7  applied, answered 0B 00 00 node idx 00 00 .. (an ack carrying no data)
 * node id  02 00 node 20 02 F5 new          the node takes the new id (the relay, when two nodes share the id)
 * group    03 00 89 idx 04 op a b c         every node: volume 80 (a b c = 0 0 v); light 90 RGB (r g b) and
 *                                           91 white (0 0 w), both mode 9; 92 timer (0 0 t); 93 LED off (all but the
 *                                           timer 0); 94 light with music (mode 1)
 * leave    0C 00 00 00 x4                   the relay disconnects
 * presence 09 00 01 00 00 seq seq           from the relay (checkPresence); the phone answers 0A 00 02
 * </pre>
 * State by index (com.ti.ble.mesh.MeshBufferIndexAttr), as read and written: system state and volume = system[4] 00
 * volume[3] (a written FF FF FF keeps either part; a power record 80 .. .. keeps the battery byte); light = white red
 * green blue effect mode level 00 (a written FF keeps that byte); EQ[7] 00; group = group id[3] config id[3] 00 00
 * (a new group id also sets the group string: its low 16 bits as 4 hex digits, "0000" for no group); name high =
 * name[0..7]; name low and config = name[8..11] 00 config id[3] (FF FF FF keeps the config id).
 * Writes with no data (queries) and the alarm / app command index are acknowledged only.
 * The key is the mesh password through the same derivation as the phone (PrivateData.createKey).
 */
public final class StandInMesh {
    private static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    private static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long STEP = 50;

    /** One speaker of the mesh. */
    public static final class Node {
        public final String address;
        public byte id;
        public int groupId;
        public int configId;
        public String groupString;
        public final byte[] name = new byte[12];
        /**
         * The last system record: [80, FA EA on | AE BF standby, battery], [82, source, 0, 0],
         * [84 FM | 85 AM | 86 NOAA, hi, lo, 0].
         */
        public byte[] system = {(byte) 0x80, (byte) 0xFA, (byte) 0xEA, (byte) 0x86};
        public byte battery = (byte) 0x86;
        public final byte[] volume = new byte[3];
        /** white, red, green, blue, effect (timer), mode, level. */
        public final byte[] light = new byte[7];
        public final byte[] eq = new byte[7];
        public int rssi = -60;

        /** A node of a group: its config id is the group id. */
        public Node(String address, int id, int groupId, String groupString, String name) {
            this.address = address;
            this.id = (byte) id;
            this.groupId = groupId;
            this.configId = groupId;
            this.groupString = groupString;
            byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(bytes, 0, this.name, 0, Math.min(bytes.length, this.name.length));
        }

        public String name() {
            int n = 0;
            while (n < name.length && name[n] != 0) {
                n++;
            }
            return new String(name, 0, n, StandardCharsets.US_ASCII);
        }

        private byte[] read(MeshBufferIndexAttr attr) {
            byte[] out = new byte[8];
            switch (attr) {
                case systemState_and_volume_set:
                    System.arraycopy(system, 0, out, 0, 4);
                    System.arraycopy(volume, 0, out, 5, 3);
                    return out;
                case light_set:
                    System.arraycopy(light, 0, out, 0, 7);
                    return out;
                case eq_set:
                    System.arraycopy(eq, 0, out, 0, 7);
                    return out;
                case group_set:
                    put3(out, 0, groupId);
                    put3(out, 3, configId);
                    return out;
                case name_high:
                    System.arraycopy(name, 0, out, 0, 8);
                    return out;
                case name_low_and_config:
                    System.arraycopy(name, 8, out, 0, 4);
                    put3(out, 5, configId);
                    return out;
                default:
                    return null;
            }
        }

        private void write(MeshBufferIndexAttr attr, byte[] v) {
            switch (attr) {
                case systemState_and_volume_set:
                    if (!ff(v, 0, 3)) {
                        system = v[0] == (byte) 0x80 ? new byte[]{v[0], v[1], v[2], battery} : Arrays.copyOf(v, 4);
                    }
                    if (!ff(v, 5, 3)) {
                        System.arraycopy(v, 5, volume, 0, 3);
                    }
                    break;
                case light_set:
                    for (int i = 0; i < light.length; i++) {
                        if (v[i] != (byte) 0xFF) {
                            light[i] = v[i];
                        }
                    }
                    break;
                case eq_set:
                    System.arraycopy(v, 0, eq, 0, 7);
                    break;
                case group_set:
                    groupId = get3(v, 0);
                    configId = get3(v, 3);
                    boolean grouped = groupId != 0 && groupId != 0xFEFEFE && groupId != 0xEFEFEF;
                    groupString = grouped ? String.format("%04x", groupId & 0xFFFF) : "0000";
                    break;
                case name_high:
                    System.arraycopy(v, 0, name, 0, 8);
                    break;
                case name_low_and_config:
                    System.arraycopy(v, 0, name, 8, 4);
                    if (!ff(v, 5, 3)) {
                        configId = get3(v, 5);
                    }
                    break;
                default:
                    break;
            }
        }

        private void groupWrite(MeshBufferIndexAttr attr, byte op, byte a, byte b, byte c) {
            byte x = (byte) 0xFF;
            if (attr == MeshBufferIndexAttr.systemState_and_volume_set && op == (byte) 0x80) {
                Arrays.fill(volume, c);
            } else if (attr == MeshBufferIndexAttr.light_set) {
                switch (op) {
                    case (byte) 0x90: write(attr, new byte[]{0, a, b, c, x, 9, x, 0}); break;
                    case (byte) 0x91: write(attr, new byte[]{c, 0, 0, 0, x, 9, x, 0}); break;
                    case (byte) 0x92: write(attr, new byte[]{x, x, x, x, c, x, x, 0}); break;
                    case (byte) 0x93: write(attr, new byte[]{0, 0, 0, 0, x, 0, 0, 0}); break;
                    case (byte) 0x94: write(attr, new byte[]{x, x, x, x, x, 1, x, 0}); break;
                    default: break;
                }
            }
        }
    }

    public final List<Node> nodes;
    /** The node that holds the phone's link, or null. */
    public Node relay;
    /** True once the relay has checked the phone's answer to its login challenge. */
    public boolean loggedIn;
    /** True once the phone has answered the relay's last presence check (see {@link #checkPresence}). */
    public boolean present;
    private final byte[] key;
    private final byte[] challenge = new byte[16];
    private BluetoothGattServer server;
    private AdvertiseData seen;
    private int turn;
    private int requestId;

    public StandInMesh(String password, Node... nodes) throws Exception {
        this.nodes = new ArrayList<>(Arrays.asList(nodes));
        this.key = HexAes.hexToBytes(PrivateData.createKey(password));
        MeshGattServerShadow.opened = null;
        MeshGattServerShadow.notified.clear();
        MeshGattServerShadow.sender = null;
    }

    /**
     * Lets the given time pass on the main looper in steps of 50 ms: a node advertises every 200 ms in turn (one
     * advert per looper turn, as the air spreads them), the relay connects when the phone advertises one of the
     * nodes, and every packet that the phone notifies is handled once the phone's sender has settled.
     */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP) {
            if (turn % 4 == 0) {
                advertise(nodes.get(turn / 4 % nodes.size()));
            }
            turn++;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            joinIfAdvertised();
            receiveAll();
        }
    }

    private void advertise(Node node) {
        int uuid = Integer.parseInt(node.groupString, 16);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = 27;
        record[4] = 0x16;
        record[5] = (byte) uuid;
        record[6] = (byte) (uuid >> 8);
        record[7] = 1;
        record[8] = node.id;
        record[7 + 22] = (byte) 0x89;
        record[7 + 23] = (byte) 0x89;
        // The node's rssi field is reported unchanged in every advert, while a real scan reports a
        // measured signal strength that varies from packet to packet.
        ScanResult result = new ScanResult(device(node), ScanRecord.parseFromBytes(record), node.rssi,
                SystemClock.elapsedRealtimeNanos());
        // Each advert goes straight to every registered scan callback as
        // CALLBACK_TYPE_ALL_MATCHES, ignoring the scan filters and settings that a real LE scanner
        // applies before it reports a result.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void joinIfAdvertised() {
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (data == null || data == seen) {
            return;
        }
        seen = data;
        if (relay != null || MeshGattServerShadow.opened == null) {
            return;
        }
        Node chosen = null;
        for (Map.Entry<ParcelUuid, byte[]> entry : data.getServiceData().entrySet()) {
            String group = entry.getKey().toString().substring(4, 8);
            for (Node node : nodes) {
                if (node.groupString.equals(group) && node.id == entry.getValue()[1]
                        && (chosen == null || node.rssi > chosen.rssi)) {
                    chosen = node;
                }
            }
        }
        if (chosen != null) {
            connect(chosen);
        }
    }

    private void connect(Node node) {
        server = MeshGattServerShadow.opened;
        relay = node;
        loggedIn = false;
        BluetoothDevice device = device(node);
        // The relay connects and subscribes by calling the phone's GATT server callback directly
        // through the shadow, where a real speaker would connect and write the descriptor over the
        // air.
        shadow().notifyConnection(device);
        BluetoothGattDescriptor cccd = server.getService(SERVICE).getCharacteristic(NOTIFY).getDescriptor(CCCD);
        shadow().getGattServerCallback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        new Random().nextBytes(challenge);
        byte[] login = new byte[19];
        login[0] = 0x06;
        System.arraycopy(challenge, 0, login, 3, 16);
        send(login);
    }

    /**
     * The relay asks whether the phone is still there, giving its sequence number; {@link #present} turns true when
     * the phone answers.
     */
    public void checkPresence(int sequence) throws Exception {
        byte[] plain = new byte[16];
        plain[0] = 0x09;
        plain[2] = 0x01;
        plain[5] = (byte) (sequence >> 8);
        plain[6] = (byte) sequence;
        present = false;
        send(HexAes.encrypt(key, plain));
    }

    private void leave() {
        BluetoothDevice device = device(relay);
        relay = null;
        loggedIn = false;
        shadow().notifyDisconnection(device);
    }

    private void receiveAll() {
        for (;;) {
            settle();
            Object[] notification = MeshGattServerShadow.notified.poll();
            if (notification == null) {
                return;
            }
            if (relay != null && relay.address.equals(notification[0])) {
                receive((byte[]) notification[1]);
            }
        }
    }

    private void receive(byte[] value) {
        try {
            if (value.length == 19 && value[0] == 0x07) {
                loggedIn = Arrays.equals(Arrays.copyOfRange(value, 3, 19), HexAes.encrypt(key, challenge));
                if (!loggedIn) {
                    leave();
                }
                return;
            }
            if (value.length != 16 || !loggedIn) {
                return;
            }
            byte[] p = HexAes.decrypt(key, value);
            if (p[0] == 0x02) {
                unicast(p);
            } else if (p[0] == 0x03 && p[2] == (byte) 0x89) {
                for (Node node : group()) {
                    node.groupWrite(attr(p[3]), p[5], p[6], p[7], p[8]);
                }
            } else if (p[0] == 0x0C) {
                leave();
            } else if (p[0] == 0x0A && p[2] == 0x02) {
                present = true;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void unicast(byte[] p) throws Exception {
        List<Node> to = new ArrayList<>();
        for (Node node : group()) {
            if (node.id == p[2]) {
                to.add(node);
            }
        }
        if (to.isEmpty()) {
            return;
        }
        if (p[3] == 0x20 && p[4] == 0x02 && p[5] == (byte) 0xF5) {
            (to.contains(relay) ? relay : to.get(0)).id = p[6];
            answer(p[2], p[3], null);
        } else if (p[4] == 0x04 && p[5] == p[3] && p[6] == 0x01) {
            answer(p[2], p[3], to.get(0).read(attr(p[3])));
        } else {
            if (p[4] > 1) {
                for (Node node : to) {
                    node.write(attr(p[3]), Arrays.copyOfRange(p, 6, 14));
                }
            }
            answer(p[2], p[3], null);
        }
    }

    private void answer(byte node, byte index, byte[] payload) throws Exception {
        byte[] plain = new byte[16];
        plain[0] = 0x0B;
        plain[3] = node;
        plain[4] = index;
        if (payload != null) {
            plain[6] = 0x08;
            System.arraycopy(payload, 0, plain, 7, 8);
        }
        send(HexAes.encrypt(key, plain));
    }

    private void send(byte[] value) {
        BluetoothGattCharacteristic write = server.getService(SERVICE).getCharacteristic(WRITE);
        // Packets reach the phone as direct onCharacteristicWriteRequest calls on the test thread,
        // not through a Bluetooth stack.
        shadow().notifyOnCharacteristicWriteRequest(device(relay), ++requestId, write, false, true, 0, value);
    }

    /** The nodes in the relay's mesh (its group string). */
    private List<Node> group() {
        List<Node> group = new ArrayList<>();
        for (Node node : nodes) {
            if (relay != null && node.groupString.equals(relay.groupString)) {
                group.add(node);
            }
        }
        return group;
    }

    /**
     * Gives the phone's sending thread (MeshService sends from its own executor, in real time) a moment to take up
     * what the looper turn gave it, then waits (at most 3 s) until it is parked on one of its conditions, which it
     * reaches only after marking itself busy; so simulated time does not run ahead of it, and each answer finds the
     * phone waiting for it.
     */
    private static void settle() {
        // A real mesh runs on its own clock, independent of the phone's threads; here each packet
        // is handled only after the phone's sender is parked, so the races of real radio traffic
        // do not occur.
        Thread sender = MeshGattServerShadow.sender;
        long end = System.currentTimeMillis() + 3000;
        try {
            Thread.sleep(3);
            while (sender != null && System.currentTimeMillis() < end && !parked(sender)) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean parked(Thread thread) {
        Thread.State state = thread.getState();
        if (state == Thread.State.TERMINATED) {
            return true;
        }
        if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
            return false;
        }
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getMethodName().equals("await") && frame.getClassName().endsWith("ConditionObject")) {
                return true;
            }
        }
        return false;
    }

    private ShadowBluetoothGattServer shadow() {
        return (ShadowBluetoothGattServer) Shadow.extract(server);
    }

    private static MeshBufferIndexAttr attr(byte index) {
        for (MeshBufferIndexAttr attr : MeshBufferIndexAttr.values()) {
            if (attr.getIndex() == index) {
                return attr;
            }
        }
        return MeshBufferIndexAttr.none;
    }

    private static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static BluetoothDevice device(Node node) {
        return adapter().getRemoteDevice(node.address);
    }

    private static boolean ff(byte[] v, int from, int count) {
        for (int i = from; i < from + count; i++) {
            if (v[i] != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    private static int get3(byte[] v, int at) {
        return (v[at] & 0xFF) << 16 | (v[at + 1] & 0xFF) << 8 | (v[at + 2] & 0xFF);
    }

    private static void put3(byte[] v, int at, int value) {
        v[at] = (byte) (value >> 16);
        v[at + 1] = (byte) (value >> 8);
        v[at + 2] = (byte) value;
    }
}
