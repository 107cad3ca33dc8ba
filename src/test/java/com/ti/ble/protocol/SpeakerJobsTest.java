/*
 * Exercises MonsterBleController through the calls the screens make, checking both what the
 * Speaker objects record and what each device's MonsterStoredDataStatus ends up holding. Every
 * test gets a freshly prepared host and a restarted controller with two Speakers of group GID. The
 * controller's result and data callbacks are logged into lists as strings. Time moves only through
 * Screens.idle, so each job is followed by an idle that lets the main looper carry the GATT
 * traffic. connectGroup is the shared first step for tests that need both speakers connected.
 */
package com.ti.ble.protocol;

import static com.ti.ble.protocol.MonsterGattServiceAttr.alarmclock_set;
import static com.ti.ble.protocol.MonsterGattServiceAttr.clock_set;
import static com.ti.ble.protocol.MonsterGattServiceAttr.eq_set;
import static com.ti.ble.protocol.MonsterGattServiceAttr.light_set;
import static com.ti.ble.protocol.MonsterGattServiceAttr.volume;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.le.ScanCallback;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;

import bluetooth.le.BleScanner;
import bluetooth.le.BluetoothHelper;

import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlInfo;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlItem;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlSource;
import com.ti.ble.protocol.MonsterStoredDataStatus.MSDSSourceMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.Speaker;
import tour.Host;
import tour.Screens;

/** The plain-BLE jobs, driven through MonsterBleController as the screens call it, against stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerJobsTest {
    /**
     * Two addresses of speakers that share group GID; the extra speaker in the scan test uses
     * another group.
     */
    private static final String A = "00:11:22:33:44:01";
    private static final String B = "00:11:22:33:44:02";
    private static final int GID = 0x00A1B2;

    /**
     * The controller is a singleton shared by every test in the run, which is why setUp stops it
     * first and tearDown detaches the listeners.
     */
    private final MonsterBleController ble = MonsterBleController.getInstance();
    /**
     * Each result is logged as "address ok code", so a successful connect of A reads as A + " true
     * 0".
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Each GATT data callback is logged as "address attr action", so it can be matched against
     * strings such as A + " clock_set DATA_NOTIFY".
     */
    private final List<String> data = new ArrayList<>();
    private final ResultCallback resultListener = (address, ok, code) -> results.add(address + " " + ok + " " + code);
    private final GattDataCallback dataListener = (address, attr, bytes, code, action) -> data.add(address + " " + attr + " " + action);
    private Application app;
    private Speaker a;
    private Speaker b;

    @Before
    public void setUp() {
        ble.stopController(); // a test before may have left it running on its own application
        // Host.prepare grants permissions, switches Bluetooth on and registers the service binders
        // before initController starts the controller on that application.
        app = Host.prepare();
        // Same model and group with different ids; A is the speaker the group test expects to
        // become master.
        a = new Speaker(A, MonsterBleDeviceConfigType.LUNA, 0x000101, GID, true);
        b = new Speaker(B, MonsterBleDeviceConfigType.LUNA, 0x000102, GID, false);
        ble.initController(app);
        ble.addResultListener(resultListener);
        ble.addGattDataCallback(dataListener);
        // Lets the work that initController posts to the main looper run before a test begins.
        Screens.idle(100);
    }

    @After
    public void tearDown() {
        // Without removal, the singleton would keep calling listeners that log into an earlier
        // test's lists.
        ble.removeResultListener(resultListener);
        ble.removeGattDataCallback(dataListener);
        ble.stopController();
    }

    /** As the group dashboard connects: choose the group, scan; then 3 s pass (MSDS drops echoes for 2 s). */
    private void connectGroup() {
        ble.selectGroup(GID);
        ble.requestRescan();
        a.advertise();
        b.advertise();
        // 3000 ms lets the connections settle and also moves past the 2 s echo window, so the
        // writes and reads that follow are not dropped.
        Screens.idle(3000);
    }

    private MonsterStoredDataStatus state(String address) {
        return ble.getDevice(address).getStoredDataStatus();
    }

    @Test
    public void scanFindsTwoSpeakersOfOneGroup() {
        // Same model but group 0x000777, so it must be left out of GID's store.
        Speaker other = new Speaker("00:11:22:33:44:03", MonsterBleDeviceConfigType.LUNA, 0x000103, 0x000777, true);
        ble.requestRescan();
        a.advertise();
        b.advertise();
        other.advertise();
        Screens.idle(500);
        BleDeviceStore group = ble.getDeviceMap().get(GID);
        assertNotNull(group);
        // Compares key sets, so order does not matter, but a third address would fail the check.
        assertEquals(new HashSet<>(Arrays.asList(A, B)), group.getDeviceMap().keySet());
        assertEquals(GID, ble.findDeviceByAddress(B).getConfig().getGroupId());
        // A rescan with no group selected and no address set only fills the device map; no
        // connection result is reported.
        assertTrue(results.isEmpty());
    }

    @Test
    public void aScanEnabledAgainOutlivesTheEarlierTimeout() {
        // Built directly rather than through the controller, so only the scanner's own timeout is
        // under test.
        BleScanner scanner = new BleScanner(new ScanCallback() {}, new BluetoothHelper(app));
        scanner.setScanEnabled(1000, true);
        // The first call arms a 1000 ms timeout. Turning scanning off and on again with -1 must
        // leave that timeout unable to stop the new scan, which the 1500 ms idle checks.
        scanner.setScanEnabled(-1, false);
        scanner.setScanEnabled(-1, true);
        Screens.idle(1500);
        assertTrue(scanner.isScanning());
    }

    @Test
    public void connectingByGroupIdConnectsTheGroup() {
        connectGroup();
        // containsAll ignores order and extra entries; both speakers must report success with code
        // 0.
        assertTrue(results.containsAll(Arrays.asList(A + " true 0", B + " true 0")));
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B));
        assertEquals(A, ble.getMasterDevice().getAddress());
    }

    @Test
    public void connectingByAddressConnectsThatSpeakerOnly() {
        // Setting an address, with no selectGroup or requestRescan, is enough to start connecting.
        ble.setConnectAddress(B);
        a.advertise();
        b.advertise();
        Screens.idle(5000);
        // An exact list comparison: one success for B and no entry at all for A, although A also
        // advertised.
        assertEquals(Arrays.asList(B + " true 0"), results);
        assertFalse(ble.isDeviceConnected(A));
    }

    @Test
    public void stoppingWithinFourSecondsOfConnectingByAddress() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        // Stopping right after the address is set, then idling 5000 ms (past the 4 s), must
        // produce no late result.
        ble.setConnectAddress(B);
        ble.stopController();
        Screens.idle(5000);
        assertTrue(results.isEmpty());
    }

    @Test
    public void readsPowerBatteryVolumeEqAndLight() {
        // The speaker's values are set before connecting so the reads below fetch them; battery
        // 0x85 gives the same 0x8A05 status as in the parsing test.
        a.standby = true;
        a.battery = 0x85;
        // Byte 0 of the volume record, 20, is what getVolume returns after the read.
        a.press(volume, 20, 3, 4, 0, 0, 0, 0, 0, 0);
        a.press(eq_set, 3, 0, 0, 0, 0, 0, 0x57);
        // Of these light bytes, byte 2 (0x30) is read back as green and byte 6 (80) as the level.
        a.press(light_set, 0x10, 0x20, 0x30, 0x40, 2, 1, 80);
        connectGroup();
        ble.readSystemState(A);
        ble.readVolume(A);
        ble.readEqSettings(A);
        ble.readLightSettings(A);
        // All four reads are queued before a single 100 ms idle, which has to be enough for every
        // answer.
        Screens.idle(100);
        MonsterStoredDataStatus s = state(A);
        assertTrue(s.isStandby());
        assertEquals(0x8A05, s.getDataStatus());
        assertEquals(20, s.getVolume());
        assertEquals(3, s.getBass());
        assertEquals(3, s.getEqSettings().bass);
        assertEquals(0x57, s.getEqSettings().preset);
        assertEquals(0x30, s.getLightSettings().green);
        assertEquals(80, s.getLightSettings().level);
    }

    @Test
    public void volumeOfOneSpeakerAndOfAll() {
        connectGroup();
        // B's volume is captured first, so the single-speaker write can be shown not to reach it.
        byte before = b.record(volume)[0];
        ble.setVolume(A, (byte) 30);
        Screens.idle(100);
        assertEquals(30, a.record(volume)[0]);
        assertEquals(before, b.record(volume)[0]);
        assertEquals(30, state(A).getVolume());
        // setVolumeAll reaches both A and B, so both records and B's status show 8.
        ble.setVolumeAll((byte) 8);
        Screens.idle(100);
        assertEquals(8, a.record(volume)[0]);
        assertEquals(8, b.record(volume)[0]);
        assertEquals(8, state(B).getVolume());
    }

    @Test
    public void powerOnAndStandby() {
        connectGroup();
        ble.setStandby(A, true);
        Screens.idle(100);
        assertTrue(a.standby);
        assertTrue(state(A).isStandby());
        // Standby is set per speaker, so B is untouched.
        assertFalse(b.standby);
        ble.setStandby(A, false);
        Screens.idle(100);
        assertFalse(a.standby);
        assertFalse(state(A).isStandby());
    }

    @Test
    public void eqPresetWithBassAndTreble() {
        connectGroup();
        ble.sendEqSettings(A, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x9C);
        Screens.idle(100);
        // The seven arguments are written in order, so bass is byte 0 and the preset is byte 6.
        assertArrayEquals(new byte[]{4, 0, 0, 0, 0, 0, (byte) 0x9C}, a.record(eq_set));
        assertEquals(4, state(A).getEqSettings().bass);
        assertEquals((byte) 0x9C, state(A).getEqSettings().preset);
    }

    @Test
    public void lightColourWhiteBrightnessTimerAndOff() {
        connectGroup();
        ble.sendLightSettings(A, (byte) 0, (byte) 200, (byte) 100, (byte) 50, (byte) 2, (byte) 9, (byte) 80);
        Screens.idle(100);
        assertArrayEquals(new byte[]{0, (byte) 200, 100, 50, 2, 9, 80}, a.record(light_set));
        assertEquals((byte) 200, state(A).getLightSettings().red);
        // Byte 1 is red; B still holds 0 there, so the single-speaker send did not reach it.
        assertEquals(0, b.record(light_set)[1]);

        ble.sendLightSettingsAll((byte) 120, (byte) 0, (byte) 0, (byte) 0, (byte) 4, (byte) 1, (byte) 60);
        Screens.idle(100);
        assertArrayEquals(new byte[]{120, 0, 0, 0, 4, 1, 60}, b.record(light_set));
        // Byte 0 is white, byte 4 is the effect and byte 6 is the level.
        assertEquals(120, state(B).getLightSettings().white);
        assertEquals(4, state(B).getLightSettings().effect);
        assertEquals(60, state(B).getLightSettings().level);

        // An all-zero frame sent to all speakers turns the light off on both.
        ble.sendLightSettingsAll((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        Screens.idle(100);
        assertArrayEquals(new byte[7], a.record(light_set));
        assertFalse(state(A).isLightOn());
        assertFalse(state(B).isLightOn());
    }

    @Test
    public void fmAmAndNoaaTuning() {
        connectGroup();
        ble.setFmFrequency(A, 1015);
        Screens.idle(100);
        // The speaker keeps FM, AM and NOAA in radio[0], radio[1] and radio[2].
        assertEquals(1015, a.radio[0]);
        assertEquals(1015, state(A).getFmFrequency());
        ble.setAmFrequency(A, 1230);
        Screens.idle(100);
        assertEquals(1230, a.radio[1]);
        assertEquals(1230, state(A).getAmFrequency());
        ble.setNoaaChannel(A, 5);
        Screens.idle(100);
        assertEquals(5, a.radio[2]);
        // Tuning a NOAA channel also switches the speaker's source to NOAA, and getFrequency then
        // returns the channel number 5.
        assertEquals(MSDSSourceMode.MSDSSouceModeNOAA.ordinal(), a.source);
        assertEquals(5, state(A).getFrequency());
        assertEquals(MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeNOAA, state(A).getRadioMode());
    }

    @Test
    public void sourceSwitchAndPlayPause() {
        connectGroup();
        ble.selectAuxSource(A);
        Screens.idle(100);
        assertEquals(MSDSSourceMode.MSDSSouceModeAuxin.ordinal(), a.source);
        assertEquals(MSDSSourceMode.MSDSSouceModeAuxin, state(A).getSourceMode());
        ble.selectUsbSource(A);
        Screens.idle(100);
        assertEquals(MSDSSourceMode.MSDSSouceModeUSBPlayer, state(A).getSourceMode());
        ble.selectSdSource(A);
        Screens.idle(100);
        assertEquals(MSDSSourceMode.MSDSSouceModeSDPlayer.ordinal(), a.source);
        ble.play(A);
        Screens.idle(100);
        assertTrue(a.playing);
        // Play switches the source to BT even though SD was selected last.
        assertEquals(MSDSSourceMode.MSDSSouceModeBT, state(A).getSourceMode());
        ble.pause(A);
        Screens.idle(100);
        assertFalse(a.playing);
        assertFalse(state(A).isPlaying());
    }

    @Test
    public void clockSync() {
        connectGroup();
        MonsterStoredDataStatus.DateTimeInfo now = new MonsterStoredDataStatus.DateTimeInfo();
        now.year = 26;
        now.month = 12;
        now.day = 16;
        now.week = 3;
        now.hour = 23;
        now.minute = 45;
        now.second = 30;
        // The first six bytes of toBytes are passed to sendClock one by one.
        byte[] d = now.toBytes();
        ble.sendClock(A, d[0], d[1], d[2], d[3], d[4], d[5]);
        Screens.idle(100);
        // The speaker stores second, minute, day, hour, then the byte 0x3C that these values give,
        // then the year.
        assertArrayEquals(new byte[]{30, 45, 16, 23, 0x3C, 26}, a.record(clock_set));
        // The speaker answers the write with a notify, which reaches the data listener.
        assertTrue(data.contains(A + " clock_set DATA_NOTIFY"));
    }

    @Test
    public void deviceAlarmsReadAndSet() {
        // A six-byte alarm record; alarm 0's time of 06:15 is read from bytes 3 and 4.
        a.press(alarmclock_set, 0x90, 0, 0, 6, 15, 0xC0);
        connectGroup();
        ble.readAlarmClock(A);
        Screens.idle(100);
        AlarmControlItem first = state(A).getAlarmControl().getAlarm(0);
        assertTrue(first.isEnabled());
        assertEquals(AlarmControlSource.AlarmControlSourceFM, first.getSource());
        assertEquals("06:15", first.getTimeText());
        assertEquals(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeEveryDay, first.getRepeatType());

        // The edits are made on the object getAlarmControlBackup returns, and that object is what
        // sendAlarmClock sends.
        AlarmControlInfo alarms = state(A).getAlarmControlBackup();
        alarms.getAlarm(1).setEnabled(true);
        alarms.getAlarm(1).setSource(AlarmControlSource.AlarmControlSourceBuzzer2);
        alarms.getAlarm(1).setHour((byte) 7);
        alarms.getAlarm(1).setMinute((byte) 30);
        ble.sendAlarmClock(A, alarms);
        Screens.idle(100);
        // Alarm 1's 07:30 lands in bytes 1 and 2 and the first byte changes, while bytes 3 to 5
        // pass through as read.
        assertArrayEquals(new byte[]{(byte) 0x9E, 7, 30, 6, 15, (byte) 0xC0}, a.record(alarmclock_set));
    }

    @Test
    public void phoneAlarmRingsOnTheSpeaker() {
        connectGroup();
        // The address goes through saveBleAddress and loadBleAddress, so that storage round trip
        // is part of the check.
        ble.saveBleAddress(app, A);
        ble.sendAlarmControl(ble.loadBleAddress(app), 3, AlarmControlSource.AlarmControlSourceBuzzer2);
        Screens.idle(100);
        // The speaker records alarm number 3 and Buzzer2 as 2; B, never addressed, has no ringing
        // array.
        assertArrayEquals(new int[]{3, 2}, a.ringing);
        assertEquals(null, b.ringing);
    }

    @Test
    public void renameReachesTheSpeaker() {
        connectGroup();
        // sendDeviceName changes the speaker's name and renameDevice the controller's record; each
        // of the two asserts checks one of them.
        ble.sendDeviceName(A, "Kitchen");
        ble.renameDevice(A, "Kitchen");
        Screens.idle(100);
        assertEquals("Kitchen", a.name);
        assertEquals("Kitchen", ble.getDevice(A).getName());
    }

    @Test
    public void droppedConnectionIsReported() {
        connectGroup();
        a.drop();
        Screens.idle(100);
        // A dropped link is reported as A + " false 8" through the result listener, and only A is
        // marked disconnected.
        assertTrue(results.contains(A + " false 8"));
        assertFalse(ble.isDeviceConnected(A));
        assertTrue(ble.isDeviceConnected(B));
    }
}
