/*
 * Simulates a speaker for Robolectric tests. The constructor registers accept as the connection
 * interceptor for the speaker's address, so the speaker must be built before the app connects to
 * that address. advertise starts the advert runnable on the main looper; each advert is handed to
 * every LE scan registered at that moment. When the app connects, accept builds the speaker
 * service, records the app's callback and puts Link in its place. Link answers reads from the
 * speaker's own state and passes each write to apply, which changes the fields and records and
 * returns the records to notify. send then posts those records to the app, but only while that
 * same link is still the current one. press applies changes as if made on the speaker itself, and
 * drop stops the adverts and reports a lost link.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import common.AppState;
import gatt.GattUuidMapper;

/**
 * Stand-in for a real speaker under Robolectric (test class path only; no real speaker is reachable there).
 * It advertises through the shadow LE scanner, accepts the app's GATT connection through the shadow device's
 * connection interceptor, serves the speaker service of gatt.GattUuidMapper (ffd0..ffd8), keeps its own state,
 * applies each write to it and notifies the new state in the formats the app writes and parses:
 * <pre>
 * advert   02 01 06 | 0D FF &lt;AppState.manufacturerId&gt; &lt;flags: b0 master&gt; &lt;status: b7 valid, b0 group
 *          transmitter (master with a group id), b1 on&gt; &lt;RX count: 1 while a group member&gt; &lt;range&gt;
 *          &lt;model = MonsterBleDeviceConfigType ordinal&gt; &lt;gid 3 B&gt; &lt;pid 3 B&gt; | 03 03 F0 FF [| len 09 name]
 * ffd0     system_state: [80, FA EA on | AE BF standby, battery] [81, FB, BE play | EB pause, battery]
 *          [82, source, 0, 0] [84 FM | 85 AM | 86 NOAA, hi, lo, 0]; battery 0..10, bit 7 charging, FF on AC
 * ffd1-ffd6 volume (9 B; a 3-B write sets the volume only), eq_set, light_set (7 B), clock_set,
 *          alarmclock_set (6 B): a written 0xFF keeps that byte
 * ffd7     ext_com: the name, zero padded
 * ffd8     uart: [06, alarm, sound] rings a phone alarm; [10, 1 play | 3 stop | 4 sync], [20, 1 previous | 2 next]
 *          player keys; FM/AM [60 seek | 61 scan, 1 up | 2 down] one step, [62, n] tune to preset n, [63, n] store
 *          the station in preset n (n from 1); the radio keys notify the tuned [84 | 85, hi, lo, 0];
 *          group [A0, 1 master | 2 member, gid 3 B] joins that group, [A0, 3, ..] leaves it (gid 0); each is
 *          confirmed by the uart notify [A0, 1 | 2 | 3] and the advert carries the new group from then on
 * </pre>
 */
public final class Speaker {
    public final String mac;
    private final MonsterBleDeviceConfigType model;
    private final int pid;
    /** Group id and master flag: as built, then as the app writes them (uart [A0, 1 master | 2 member | 3 leave, gid 3 B]). */
    public int gid;
    public boolean master;

    public boolean standby;
    public boolean playing;
    /** system_state battery byte. */
    public int battery = 0x86;
    /** MSDSSourceMode ordinal. */
    public int source = 1;
    /** Tuned FM (0.1 MHz), AM (kHz) and NOAA channel. */
    public final int[] radio = {875, 520, 1};
    public String name = "";
    /** Radio presets 1..10 of FM, AM and NOAA (0 = empty). */
    public final int[][] presets = new int[3][10];
    /** Player track number, moved by the previous / next keys. */
    public int track = 1;
    /** The phone alarm ringing: {number, sound}, or null. */
    public int[] ringing;
    /** The last uart command. */
    public byte[] lastUart;
    private final Map<MonsterGattServiceAttr, byte[]> records = new EnumMap<>(MonsterGattServiceAttr.class);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<MonsterGattServiceAttr, BluetoothGattCharacteristic> characteristics =
            new EnumMap<>(MonsterGattServiceAttr.class);
    private final Random jitter;
    private boolean advertising;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Speaker(String mac, MonsterBleDeviceConfigType model, int pid, int gid, boolean master) {
        this.mac = mac;
        this.model = model;
        this.pid = pid;
        this.gid = gid;
        this.master = master;
        jitter = new Random(mac.hashCode());
        records.put(MonsterGattServiceAttr.volume, new byte[]{12, 0, 0, 0, 0, 0, 0, 0, 0});
        records.put(MonsterGattServiceAttr.eq_set, new byte[]{0, 0, 0, 0, 0, 0, 0x77}); // tone flat: treble 7, bass 7 of 1..13
        records.put(MonsterGattServiceAttr.light_set, new byte[]{0, 0, 0, 0, 2, 1, 50});
        records.put(MonsterGattServiceAttr.clock_set, new byte[6]);
        records.put(MonsterGattServiceAttr.alarmclock_set, new byte[6]);
        shadowOf(device()).setGattConnectionInterceptor(this::accept);
    }

    /** The current record of a characteristic (volume, eq_set, light_set, clock_set, alarmclock_set). */
    public byte[] record(MonsterGattServiceAttr attr) {
        return records.get(attr).clone();
    }

    /**
     * Starts advertising, as a speaker does from power-on: every 100 ms plus a random 0..10 ms delay (as BLE
     * advertisers do), to the scans running at that moment.
     */
    public void advertise() {
        if (!advertising) {
            advertising = true;
            main.postDelayed(advert, jitter.nextInt(100));
        }
    }

    private final Runnable advert = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            byte[] bytes = {2, 1, 6, 0x0D, (byte) 0xFF, (byte) AppState.manufacturerId, (byte) (master ? 1 : 0),
                    (byte) (0x80 | (master && gid > 0 ? 1 : 0) | (standby ? 0 : 2)), (byte) (!master && gid > 0 ? 1 : 0), 0,
                    (byte) model.ordinal(), (byte) (gid >> 16), (byte) (gid >> 8), (byte) gid,
                    (byte) (pid >> 16), (byte) (pid >> 8), (byte) pid, 3, 3, (byte) 0xF0, (byte) 0xFF};
            byte[] label = name.getBytes(StandardCharsets.UTF_8); // complete local name (AD 0x09), when it has one
            if (label.length > 0) {
                bytes = Arrays.copyOf(bytes, bytes.length + 2 + label.length);
                bytes[21] = (byte) (label.length + 1);
                bytes[22] = 0x09;
                System.arraycopy(label, 0, bytes, 23, label.length);
            }
            // The RSSI is always -60 dBm here, where a real Android scan reports a value that
            // varies from advert to advert.
            ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(bytes), -60,
                    SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
            // Every registered scan callback gets every advert as an ALL_MATCHES result, whatever
            // filters or settings it was started with; on a real Android device, results reach
            // only the scans whose filters match.
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            main.postDelayed(this, 100 + jitter.nextInt(11));
        }
    };

    /** A change made on the speaker itself (its buttons): applied, and notified when connected. */
    public void press(MonsterGattServiceAttr attr, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        send(gatt, attr, apply(attr, data));
    }

    /** Switched off or out of range: it stops advertising and the app hears the link drop (status 8, timeout). */
    public void drop() {
        advertising = false;
        BluetoothGatt lost = gatt;
        gatt = null;
        if (lost != null) {
            app.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private BluetoothDevice device() {
        return adapter().getRemoteDevice(mac);
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(GattUuidMapper.SPEAKER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristics.clear();
        for (MonsterGattServiceAttr attr : MonsterGattServiceAttr.values()) {
            if (GattUuidMapper.uuidForAttr(attr) == null) {
                continue;
            }
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(GattUuidMapper.uuidForAttr(attr),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(GattUuidMapper.CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(read(attr));
            service.addCharacteristic(c);
            shadowOf(newGatt).allowCharacteristicNotification(c);
            characteristics.put(attr, c);
        }
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).setRssi(-60);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        gatt = newGatt;
        main.postDelayed(newGatt::connect, 200); // a link takes a moment to come up
    }

    /** What a read of attr returns: the power record for system_state, else the stored record. */
    private byte[] read(MonsterGattServiceAttr attr) {
        if (attr == MonsterGattServiceAttr.system_state) {
            return power();
        }
        byte[] record = records.get(attr);
        return record != null ? record.clone() : new byte[0];
    }

    private byte[] power() {
        return standby ? new byte[]{(byte) 0x80, (byte) 0xAE, (byte) 0xBF, (byte) battery}
                : new byte[]{(byte) 0x80, (byte) 0xFA, (byte) 0xEA, (byte) battery};
    }

    /** Applies a write to the state; returns the records that changed, to be notified. */
    private List<byte[]> apply(MonsterGattServiceAttr attr, byte[] data) {
        List<byte[]> changed = new ArrayList<>();
        if (attr == MonsterGattServiceAttr.system_state && data.length == 4) {
            int head = data[0] & 0xFF;
            int value = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            if (head == 0x80 && (value == 0xFAEA || value == 0xAEBF)) {
                standby = value == 0xAEBF;
                changed.add(power());
            } else if (head == 0x81 && (value == 0xFBBE || value == 0xFBEB)) {
                standby = false;
                playing = value == 0xFBBE;
                changed.add(new byte[]{(byte) 0x81, (byte) 0xFB, (byte) (playing ? 0xBE : 0xEB), (byte) battery});
                if (playing && source != 1) {
                    changed.add(switchTo(1));
                }
            } else if (head == 0x82) {
                changed.add(switchTo(data[1] & 0xFF));
            } else if (head >= 0x84 && head <= 0x86) {
                changed.add(tune(head - 0x84, value));
            }
        } else if (attr == MonsterGattServiceAttr.ext_com) {
            int end = 0;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            name = new String(data, 0, end, StandardCharsets.UTF_8);
        } else if (attr == MonsterGattServiceAttr.uart && data.length >= 2) {
            lastUart = data.clone();
            int key = data[0] & 0xFF;
            int arg = data[1] & 0xFF;
            int band = source == 4 || source == 5 ? source - 4 : -1;
            if (key == 0xA0 && arg >= 1 && arg <= 3 && data.length == 5) {
                gid = arg == 3 ? 0 : ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                master = arg == 1;
                changed.add(new byte[]{(byte) 0xA0, (byte) arg});
            } else if (key == 0x06 && data.length == 3) {
                ringing = new int[]{arg, data[2] & 0xFF};
            } else if (key == 0x10 && arg != 4) {
                playing = arg == 1;
                changed.add(new byte[]{(byte) 0x81, (byte) 0xFB, (byte) (playing ? 0xBE : 0xEB), (byte) battery});
            } else if (key == 0x20) {
                track += arg == 2 ? 1 : -1;
            } else if ((key == 0x60 || key == 0x61) && band >= 0) {
                boolean nineKhz = model == MonsterBleDeviceConfigType.RR4ANZ;
                int min = band == 0 ? 875 : nineKhz ? 531 : 520;
                int max = band == 0 ? 1080 : nineKhz ? 1602 : 1710;
                int step = band == 0 ? 1 : nineKhz ? 9 : 10;
                int f = radio[band] + (arg == 2 ? -step : step);
                changed.add(tune(band, f > max ? min : f < min ? max : f));
            } else if (key == 0x62 && band >= 0 && arg >= 1 && arg <= 10 && presets[band][arg - 1] != 0) {
                changed.add(tune(band, presets[band][arg - 1]));
            } else if (key == 0x63 && band >= 0 && arg >= 1 && arg <= 10) {
                presets[band][arg - 1] = radio[band];
            }
        } else if (records.containsKey(attr)) {
            byte[] record = records.get(attr);
            if (attr == MonsterGattServiceAttr.volume && data.length == 3) {
                data = new byte[]{data[0], -1, -1, -1, -1, -1, -1, -1, -1};
            }
            if (data.length == record.length) {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != (byte) 0xFF) {
                        record[i] = data[i];
                    }
                }
                changed.add(record.clone());
            }
        }
        return changed;
    }

    /** Tunes band 0 FM, 1 AM, 2 NOAA to value (which also selects that source); returns its record. */
    private byte[] tune(int band, int value) {
        radio[band] = value;
        source = band + 4;
        return new byte[]{(byte) (0x84 + band), (byte) (value >> 8), (byte) value, 0};
    }

    private byte[] switchTo(int newSource) {
        source = newSource;
        return new byte[]{(byte) 0x82, (byte) source, 0, 0};
    }

    /** Notifies the changed records; the uart keys answer with system_state records, the group commands on uart. */
    private void send(final BluetoothGatt link, MonsterGattServiceAttr attr, List<byte[]> values) {
        for (final byte[] value : values) {
            final BluetoothGattCharacteristic c = characteristics.get(attr == MonsterGattServiceAttr.uart
                    && value[0] != (byte) 0xA0 ? MonsterGattServiceAttr.system_state : attr);
            // The app is notified whether or not it has written the client configuration
            // descriptor, since onDescriptorWrite only passes that write on; over real BLE, a
            // peripheral notifies only after the client has enabled notifications through that
            // descriptor.
            main.post(() -> {
                if (link != null && link == gatt) {
                    c.setValue(value);
                    app.onCharacteristicChanged(link, c, value);
                }
            });
        }
    }

    private static MonsterGattServiceAttr attrOf(BluetoothGattCharacteristic c) {
        return GattUuidMapper.attrForUuid(c.getUuid());
    }

    /** Sits between the shadow GATT and the app's callback: serves reads, applies writes, passes the rest. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] state = read(attrOf(c));
            c.setValue(state);
            app.onCharacteristicRead(g, c, state, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            List<byte[]> changed = apply(attrOf(c), Arrays.copyOf(c.getValue(), c.getValue().length));
            app.onCharacteristicWrite(g, c, status);
            send(g, attrOf(c), changed);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
