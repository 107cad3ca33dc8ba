/*
 * Checks, against a bare MonsterStoredDataStatus, the parsing rules the speaker tests depend on.
 * Each test feeds raw frames through handleData with an attribute and an action type, then reads
 * the outcome back through getters. Robolectric is needed because the 2 s echo window follows the
 * shadowed system clock, which moves only when later advances it. Frames are built with bytes, so
 * values above 127 need no casts.
 */
package com.ti.ble.protocol;

import static com.ti.ble.protocol.MonsterDataActionType.DATA_NOTIFY;
import static com.ti.ble.protocol.MonsterDataActionType.DATA_READ;
import static com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE;
import static com.ti.ble.protocol.MonsterGattServiceAttr.light_set;
import static com.ti.ble.protocol.MonsterGattServiceAttr.system_state;
import static com.ti.ble.protocol.MonsterGattServiceAttr.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The parsing rules the speaker jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MonsterStoredDataStatusTest {
    /**
     * JUnit builds a new test object for each test, so each test starts from a freshly constructed
     * status.
     */
    private final MonsterStoredDataStatus status = new MonsterStoredDataStatus();

    /**
     * Keeps the low 8 bits of each int, so 0x89 becomes the single byte a frame carries.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static void later(long millis) {
        // Advances Robolectric's system clock; the tests use 2100 ms because it clears the 2 s
        // window with a margin.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void volumeAndLightEchoesWithinTwoSecondsOfAWriteAreDropped() {
        // Even right after construction this notify counts as an echo: the volume stays at its
        // starting value of 2, and only after 2100 ms does the same frame set 20.
        status.handleData(volume, bytes(20, 0, 0), DATA_NOTIFY);
        assertEquals(2, status.getVolume());
        later(2100);
        status.handleData(volume, bytes(20, 0, 0), DATA_NOTIFY);
        assertEquals(20, status.getVolume());
        status.handleData(volume, bytes(5, 0, 0), DATA_WRITE);
        // Within the window of the write of 5, the read's volume is dropped, yet its high bit
        // still marks the speaker muted; once the window has passed, the same 0x89 gives volume 9.
        status.handleData(volume, bytes(0x89, 0, 0), DATA_READ);
        assertEquals(5, status.getVolume());
        assertTrue(status.isMuted());
        later(2100);
        status.handleData(volume, bytes(0x89, 0, 0), DATA_READ);
        assertEquals(9, status.getVolume());

        // Byte 1 of a light frame is red, so the notify's 9 is held back until the window ends.
        status.handleData(light_set, bytes(0, 1, 2, 3, 4, 1, 60), DATA_WRITE);
        status.handleData(light_set, bytes(0, 9, 9, 9, 4, 1, 60), DATA_NOTIFY);
        assertEquals(1, status.getLightSettings().red);
        later(2100);
        status.handleData(light_set, bytes(0, 9, 9, 9, 4, 1, 60), DATA_NOTIFY);
        assertEquals(9, status.getLightSettings().red);
    }

    @Test
    public void batteryByteKeepsOnF7AndTellsAcAndCharging() {
        // The fourth byte is the battery byte: 0x05 gives status 5 and no connection, while 0x85
        // gives 0x8A05 with a connection.
        status.handleData(system_state, bytes(0x80, 0xFA, 0xEA, 0x05), DATA_NOTIFY);
        assertEquals(5, status.getDataStatus());
        assertFalse(status.isConnected());
        status.handleData(system_state, bytes(0x81, 0xFB, 0xBE, 0x85), DATA_NOTIFY);
        assertEquals(0x8A05, status.getDataStatus());
        assertTrue(status.isConnected());
        // A write whose battery byte is 0xF7 sets standby but leaves the status at 0x8A05.
        status.handleData(system_state, bytes(0x80, 0xAE, 0xBF, 0xF7), DATA_WRITE);
        assertEquals(0x8A05, status.getDataStatus());
        assertTrue(status.isStandby());
        status.handleData(system_state, bytes(0x80, 0xFA, 0xEA, 0xFF), DATA_NOTIFY);
        assertEquals(0xA264, status.getDataStatus());
        // A frame starting with 0x84 carries a big-endian frequency in its next two bytes (0x03F7
        // = 1015) and leaves the status at 0xA264.
        status.handleData(system_state, bytes(0x84, 0x03, 0xF7, 0), DATA_NOTIFY);
        assertEquals(0xA264, status.getDataStatus());
        assertEquals(1015, status.getFmFrequency());
    }

    @Test
    public void dateTimeKeepsHourMinuteAndWeekday() {
        MonsterStoredDataStatus.DateTimeInfo sent = new MonsterStoredDataStatus.DateTimeInfo();
        sent.hour = 23;
        sent.minute = 59;
        sent.week = 7;
        sent.month = 12;
        // Although hour is set to 23 with twelveHour on, the decoded value is checked in
        // hourOfDay, so the round trip must keep 23 rather than a twelve-hour value.
        sent.twelveHour = true;
        MonsterStoredDataStatus.DateTimeInfo read = new MonsterStoredDataStatus.DateTimeInfo();
        read.fromBytes(sent.toBytes());
        assertEquals(23, read.hourOfDay);
        assertEquals(59, read.minute);
        assertEquals(7, read.week);
        assertEquals(12, read.month);
        assertTrue(read.twelveHour);
    }
}
