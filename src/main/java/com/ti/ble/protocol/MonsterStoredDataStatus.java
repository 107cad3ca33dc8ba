/*
 * Keeps the app's copy of one speaker's state, decoded from characteristic payloads that
 * handleData routes by MonsterGattServiceAttr into fields and nested setting objects. DateTimeInfo
 * and AlarmControlInfo pack and unpack their own six-byte payloads. In every decoder a payload
 * byte of 0xFF leaves the matching field unchanged. For non-mesh models, volume and light payloads
 * that are not local writes are dropped for 2 s after the last write, so outgoing payloads must
 * also pass through handleData as DATA_WRITE to start that window. Getters hand out the live
 * nested objects rather than copies.
 */
package com.ti.ble.protocol;

import android.os.SystemClock;

import com.ti.ble.model.MonsterBleDeviceModel;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MonsterStoredDataStatus {

    /**
     * handleData indexes this enum by ordinal from a 0x82 system_state payload, so inserting or
     * reordering constants changes which source a given byte selects.
     */
    public enum MSDSSourceMode {
        MSDSSouceModeUnkown,
        MSDSSouceModeBT,
        MSDSSouceModeAuxin,
        MSDSSouceModeWIFI,
        MSDSSouceModeFM,
        MSDSSouceModeAM,
        MSDSSouceModeNOAA,
        MSDSSouceModeHD,
        MSDSSouceModeUSBPlayer,
        MSDSSouceModeSDPlayer,
    }

    /**
     * getFrequency switches on these values; the unknown mode makes it return 0.
     */
    public enum MSDSRadioMode {
        MSDSRadioModeUnkown,
        MSDSRadioModeFM,
        MSDSRadioModeAM,
        MSDSRadioModeNOAA,
    }

    /**
     * Inner, not static, so each instance belongs to an enclosing MonsterStoredDataStatus. The
     * eq_set payload bytes 0 to 6 fill these fields in declaration order as raw signed bytes.
     */
    public final class EqSettings {
        public byte bass;
        public byte middle;
        public byte treble;
        public byte balance;
        public byte fade;
        public byte loudness;
        public byte preset;
    }

    /**
     * light_set payload bytes 0 to 6 map to white, red, green, blue, effect, mode and level. Until
     * a payload overwrites them, mode is 1 and level is 50.
     */
    public final class LightSettings {
        public byte white;
        public byte red;
        public byte green;
        public byte blue;
        public byte effect;
        public byte mode = 1;
        /**
         * handleData sets this to true for any DATA_READ light payload, and nothing in this class
         * clears it; copyFrom does not copy it.
         */
        public boolean hasChanged = false;
        public byte level = 50;

        /**
         * Only the four colour channels count, so a light with all colours at 0 is off whatever
         * its effect, mode or level.
         */
        public boolean isOff() {
            return white == 0 && red == 0 && green == 0 && blue == 0;
        }

        /**
         * Copies every value field except hasChanged, which keeps the target's own value.
         */
        public void copyFrom(LightSettings src) {
            white = src.white;
            red = src.red;
            green = src.green;
            blue = src.blue;
            effect = src.effect;
            mode = src.mode;
            level = src.level;
        }

        @Override
        public String toString() {
            return "w = " + white + ", r = " + red + ", g = " + green + ", b = " + blue
                    + ", m = " + mode + ", t = " + effect + ", l = " + level;
        }
    }

    /**
     * Static, unlike EqSettings, so it can be created without an enclosing instance.
     */
    public static final class DateTimeInfo {

        public byte second;
        public byte minute;
        public byte hour;
        public byte day;
        /**
         * Set only by fromBytes, as the hour byte with bit 7 cleared; toBytes ignores it and sends
         * hour instead.
         */
        public byte hourOfDay;
        public boolean twelveHour;
        public byte month;
        public byte year;
        /** Day of the week, 1 = Monday .. 7 = Sunday. */
        public byte week;

        /**
         * Packs six bytes: second, minute, day, hour (bit 7 the twelve-hour flag, which the UI
         * sets in hour), week in the high and month in the low nibble of byte 4, year.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[6];
            bytes[0] = second;
            bytes[1] = minute;
            bytes[2] = day;
            bytes[3] = hour;
            // The flag is only ORed in, so an hour that already has bit 7 set keeps it even when
            // twelveHour is false.
            if (twelveHour) {
                bytes[3] |= 0x80;
            }
            // Example: week 3 and month 11 give 0x3B. Values above 15 lose their high bits.
            bytes[4] = (byte) (((week & 0x0F) << 4) | (month & 0x0F));
            bytes[5] = year;
            return bytes;
        }

        /**
         * Reverses toBytes field by field. A wrong-length array is logged and ignored, so every
         * field keeps its value.
         */
        public void fromBytes(byte[] bytes) {
            if (bytes.length != 6) {
                Logger.log("setDateTimeInfo wrong length = " + bytes.length
                        + ", it should be " + 6);
                return;
            }

            // A byte of 0xFF leaves the stored value unchanged
            if (bytes[0] != (byte) 0xFF) {
                second = bytes[0];
            }

            if (bytes[1] != (byte) 0xFF) {
                minute = bytes[1];
            }

            if (bytes[2] != (byte) 0xFF) {
                day = bytes[2];
            }

            if (bytes[3] != (byte) 0xFF) {
                hour = bytes[3];
                // Example: byte 0x89 keeps hour as the raw 0x89, gives hourOfDay 9 and sets
                // twelveHour.
                hourOfDay = (byte) (bytes[3] & 0x7F);
                twelveHour = (bytes[3] & 0x80) != 0;
            }

            if (bytes[4] != (byte) 0xFF) {
                month = (byte) (bytes[4] & 0x0F);
                // The right shift sign-extends a negative byte, so the 0x0F mask is what keeps
                // week in 0..15; for 0x3B week is 3 and month 11.
                week = (byte) ((bytes[4] >> 4) & 0x0F);
            }

            if (bytes[5] != (byte) 0xFF) {
                year = bytes[5];
            }
        }

    }

    /**
     * value is the three-bit code packed into alarm byte 0, and name is the display label.
     */
    public enum AlarmControlSource {
        AlarmControlSourceBuzzer1((byte) 0, "Sound 1"),
        AlarmControlSourceFM((byte) 1, "FM"),
        AlarmControlSourceUSB((byte) 2, "USB"),
        AlarmControlSourceSD((byte) 3, "SD"),
        AlarmControlSourceAM((byte) 4, "AM"),
        AlarmControlSourceBluetooth((byte) 5, "Bluetooth"),
        AlarmControlSourceBuzzer2((byte) 6, "Sound 2"),
        AlarmControlSourceCalming((byte) 7, "Calming"),
        ;

        private final byte value;
        private final String name;

        private AlarmControlSource(byte value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Linear search over values(); an unmatched code falls back to Buzzer1 instead of
         * returning null.
         */
        public static AlarmControlSource getAlarmControlSourceByValue(byte value) {
            AlarmControlSource res = AlarmControlSourceBuzzer1;
            for (AlarmControlSource w : AlarmControlSource.values()) {
                if (value == w.getValue()) {
                    res = w;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Two-bit codes that share the high nibble of alarm byte 5.
     */
    public enum AlarmControlRepeatType {
        AlarmControlRepeatTypeOnce((byte) 0, "Once"),
        AlarmControlRepeatTypeWorkDay((byte) 1, "Monday-Friday"),
        AlarmControlRepeatTypeWeekendDay((byte) 2, "Sunday-Saturday"),
        AlarmControlRepeatTypeEveryDay((byte) 3, "Every Day"),
        ;

        private final byte value;
        private final String name;

        private AlarmControlRepeatType(byte value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Unmatched codes give Once, but fromBytes masks to two bits, so it only ever passes 0 to
         * 3, and each of those matches.
         */
        public static AlarmControlRepeatType getAlarmControlRepeatTypeByValue(byte value) {
            AlarmControlRepeatType res = AlarmControlRepeatTypeOnce;
            for (AlarmControlRepeatType w : AlarmControlRepeatType.values()) {
                if (value == w.getValue()) {
                    res = w;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Four-bit code in the low nibble of alarm byte 5; codes 7 to 15 have no constant and fall
     * back to Off.
     */
    public enum AlarmControlSleepMode {
        AlarmControlSleepModeOff((byte) 0),
        AlarmControlSleepModeMinute15((byte) 1),
        AlarmControlSleepModeMinute30((byte) 2),
        AlarmControlSleepModeMinute45((byte) 3),
        AlarmControlSleepModeMinute60((byte) 4),
        AlarmControlSleepModeMinute90((byte) 5),
        AlarmControlSleepModeMinute120((byte) 6),
        ;

        private final byte value;

        private AlarmControlSleepMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public static AlarmControlSleepMode getAlarmControlSleepModeByValue(byte value) {
            AlarmControlSleepMode res = AlarmControlSleepModeOff;
            for (AlarmControlSleepMode w : AlarmControlSleepMode.values()) {
                if (value == w.getValue()) {
                    res = w;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Static, so AlarmControlInfo can create items directly, and it reads and writes these private
     * fields itself when packing. sleepMode and extraFlag have no accessors and change only
     * through AlarmControlInfo.fromBytes.
     */
    public static final class AlarmControlItem {
        private boolean enabled = false;
        private AlarmControlSource source = AlarmControlSource.AlarmControlSourceBuzzer1;
        private AlarmControlRepeatType repeatType = AlarmControlRepeatType.AlarmControlRepeatTypeOnce;

        private AlarmControlSleepMode sleepMode = AlarmControlSleepMode.AlarmControlSleepModeOff;
        private byte hour = 0;
        private byte minute = 0;
        /**
         * Bit 7 of this alarm's hour byte. It is kept so that decoding and then re-encoding a
         * payload sends the bit back.
         */
        private boolean extraFlag = false;

        public AlarmControlSource getSource() {
            return source;
        }

        public byte getHour() {
            return hour;
        }

        public byte getMinute() {
            return minute;
        }

        /**
         * Formats the byte values as decimal, for example hour 7 and minute 5 give "07:05".
         */
        public String getTimeText() {
            return String.format("%02d:%02d", hour, minute);
        }

        public AlarmControlRepeatType getRepeatType() {
            return repeatType;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setSource(AlarmControlSource source) {
            this.source = source;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setHour(byte hour) {
            this.hour = hour;
        }

        public void setMinute(byte minute) {
            this.minute = minute;
        }

        public void setRepeatType(AlarmControlRepeatType repeatType) {
            this.repeatType = repeatType;
        }
    }

    /**
     * The constructor creates six items, but only items 0 and 1 are packed into or read from the
     * six-byte payload; the others keep their defaults unless edited through getAlarm or the
     * public list.
     */
    public final class AlarmControlInfo {
        public List<AlarmControlItem> alarms = new ArrayList<AlarmControlItem>();

        public AlarmControlInfo() {
            for (int i = 0; i < 6; i++) {
                alarms.add(new AlarmControlItem());
            }
        }

        /**
         * An out-of-range index returns alarm 0 instead of throwing.
         */
        public AlarmControlItem getAlarm(int index) {
            return (index < 0 || index >= 6) ? alarms.get(0) : alarms.get(index);
        }

        /**
         * Layout: in byte 0 the high nibble holds alarm 1 (enable in bit 3, source in bits 0 to 2)
         * and the low nibble holds alarm 2; bytes 1 and 2 hold alarm 2's hour (extraFlag in bit 7)
         * and minute; bytes 3 and 4 hold alarm 1's; byte 5 holds both repeat codes in its high
         * nibble and alarm 1's sleep mode in its low nibble.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[6];
            AlarmControlItem alarm1 = alarms.get(0);
            AlarmControlItem alarm2 = alarms.get(1);
            byte src1 = (byte) (((alarm1.enabled ? 1 : 0) << 3) | (alarm1.source.getValue() & 0x7));
            byte src2 = (byte) (((alarm2.enabled ? 1 : 0) << 3) | (alarm2.source.getValue() & 0x7));
            // Example: alarm 1 enabled with FM (1) gives nibble 0x9, and alarm 2 disabled with USB
            // (2) gives 0x2, so byte 0 is 0x92.
            src1 = (byte) ((src1 & 0xF) << 4);
            src2 = (byte) (src2 & 0xF);
            bytes[0] = (byte) (src1 | src2);
            bytes[1] = alarm2.hour;
            if (alarm2.extraFlag) {
                bytes[1] |= 0x80;
            }
            bytes[2] = alarm2.minute;
            bytes[3] = alarm1.hour;
            if (alarm1.extraFlag) {
                bytes[3] |= 0x80;
            }
            bytes[4] = alarm1.minute;

            // Alarm 1's repeat code goes in bits 7 and 6, alarm 2's in bits 5 and 4. Alarm 2's
            // sleep mode is not sent; fromBytes copies alarm 1's into it.
            int repeatCode = ((alarm1.repeatType.getValue() & 0x3) << 2) | ((alarm2.repeatType.getValue() & 0x3));
            repeatCode = (repeatCode & 0xF) << 4;
            int sleepCode = alarm1.sleepMode.getValue() & 0xF;
            bytes[5] = (byte) (repeatCode | sleepCode);

            return bytes;
        }

        /**
         * Mirror of toBytes: 0xFF in a byte means no change, and an array that is not six bytes
         * long is logged and ignored.
         */
        public void fromBytes(byte[] bytes) {
            if (bytes.length != 6) {
                Logger.log("setAlarmControlInfo wrong length = " + bytes.length
                        + ", it should be " + 6);
                return;
            }

            AlarmControlItem alarm1 = alarms.get(0);
            AlarmControlItem alarm2 = alarms.get(1);

            if (bytes[0] != (byte) 0xFF) {
                alarm1.enabled = (bytes[0] & 0x80) != 0;
                // Example: 0x92 makes alarm 1 enabled with source FM and alarm 2 disabled with
                // source USB.
                alarm1.source = AlarmControlSource.getAlarmControlSourceByValue((byte) ((bytes[0] & 0x70) >> 4));
                alarm2.enabled = (bytes[0] & 0x08) != 0;
                alarm2.source = AlarmControlSource.getAlarmControlSourceByValue((byte) (bytes[0] & 0x07));
            }

            if (bytes[1] != (byte) 0xFF) {
                alarm2.hour = (byte) (bytes[1] & 0x7F);
                alarm2.extraFlag = (bytes[1] & 0x80) != 0;
            }

            if (bytes[2] != (byte) 0xFF) {
                alarm2.minute = bytes[2];
            }

            if (bytes[3] != (byte) 0xFF) {
                alarm1.hour = (byte) (bytes[3] & 0x7F);
                alarm1.extraFlag = (bytes[3] & 0x80) != 0;
            }

            if (bytes[4] != (byte) 0xFF) {
                alarm1.minute = bytes[4];
            }

            if (bytes[5] != (byte) 0xFF) {
                // The shift sign-extends, so the 0x3 mask matters. Example: 0xD2 gives alarm 1
                // Every Day, alarm 2 Monday-Friday and both sleep modes 30 minutes.
                alarm1.repeatType = AlarmControlRepeatType.getAlarmControlRepeatTypeByValue((byte) ((bytes[5] >> 6) & 0x3));
                alarm2.repeatType = AlarmControlRepeatType.getAlarmControlRepeatTypeByValue((byte) ((bytes[5] >> 4) & 0x3));
                alarm1.sleepMode = AlarmControlSleepMode.getAlarmControlSleepModeByValue((byte) (bytes[5] & 0x0F));
                alarm2.sleepMode = alarm1.sleepMode;
            }
        }
    }

    private MonsterBleDeviceModel deviceModel;
    private boolean standby = false;
    private boolean enabled = false;
    private boolean playing = true;
    private MSDSSourceMode sourceMode = MSDSSourceMode.MSDSSouceModeUnkown;
    private MSDSRadioMode radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
    /**
     * Radio values are stored exactly as the 16-bit payload value, with no unit conversion in this
     * class.
     */
    private int fmFrequency = 875;
    private int amFrequency = 520;
    private int noaaChannel = 1;
    /**
     * Replaced by the first five characters of a device_info payload.
     */
    private String firmwareVersion = "1.0.9";

    private EqSettings eqSettings = new EqSettings();
    private LightSettings lightSettings = new LightSettings();
    /**
     * Snapshot of lightSettings taken just before each applied light payload overwrites it, so it
     * holds the previous values.
     */
    private LightSettings lightSettingsCopy = new LightSettings();
    /**
     * Filled only from light payloads whose mode byte is 0x09; no getter in this class returns it.
     */
    private LightSettings lightSettingsAlt = new LightSettings();
    private DateTimeInfo dateTime = new DateTimeInfo();
    private AlarmControlInfo alarmControl = new AlarmControlInfo();
    /**
     * Decodes every alarm payload together with alarmControl, so the two differ only after a
     * caller edits one of them.
     */
    private AlarmControlInfo alarmControlBackup = new AlarmControlInfo();
    private boolean initialized = false;
    private boolean connected;
    private boolean lightOn;
    private int volume = 2;
    private int bass;
    private int treble;
    private int loudness;
    private int surround;
    private int extraX;
    private int extraY;
    private int balance;
    private int fade;

    /**
     * Follows standby after every 0x80 system_state payload sent as DATA_WRITE.
     */
    private boolean previousWriteStandby = false;
    private boolean ungrouped = false;

    /**
     * Time of the last volume write. The constructor also sets it, so on non-mesh models
     * notifications in the first 2 s after construction are dropped too; lastLightUpdate works the
     * same way for light.
     */
    private long lastVolumeUpdate = 0;
    private boolean muted = false;
    private long lastLightUpdate;

    /**
     * -1 means no status has been stored yet (see hasDataStatus); otherwise it holds the encoding
     * built in the system_state branch.
     */
    private int dataStatus = -1;
    private boolean dataValid;

    /**
     * Starts both 2 s suppression windows from the moment of construction.
     */
    public MonsterStoredDataStatus() {
        this.firmwareVersion = "1.0.9";
        this.lastVolumeUpdate = SystemClock.elapsedRealtime();
        this.lastLightUpdate = SystemClock.elapsedRealtime();
        this.fmFrequency = 875;
        this.amFrequency = 520;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * A status of 0xF7 is ignored, as the system_state branch also skips a status byte of 0xF7.
     */
    public void setDataStatus(int dataStatus) {
        if (dataStatus != 0xF7) {
            this.dataStatus = dataStatus;
        }
    }

    public void setDeviceModel(MonsterBleDeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public void setStandby(boolean value) {
        standby = value;
    }

    public void setEnabled(boolean status) {
        enabled = status;
    }

    public void setVolume(int value) {
        volume = value;
    }

    /**
     * Decodes one payload into the fields chosen by serviceAttr. A null argument, or a wrong
     * length in most branches, returns with nothing changed. actionType separates local writes
     * (DATA_WRITE) from reads and notifications; writes refresh the suppression timestamps and the
     * previousWriteStandby and ungrouped flags.
     */
    public void handleData(MonsterGattServiceAttr serviceAttr, byte[] data, MonsterDataActionType actionType) {
        if (serviceAttr == null || data == null || actionType == null) {
            return;
        }
        switch (serviceAttr) {
            case volume: {
                // A 3-byte payload updates only volume and mute and ignores bytes 1 and 2; a
                // 9-byte payload also carries the tone bytes 1 to 8.
                if (data.length != 9 && data.length != 3) {
                    Logger.log("volume wrong length = "
                            + data.length);
                    return;
                }

                // Notifications arriving within 2 s of a local write do not overwrite the volume
                boolean readFlag = true;
                if (this.getDeviceModel() != MonsterBleDeviceModel.mesh) {
                    if (actionType == MonsterDataActionType.DATA_WRITE) {

                        // Writes restart the window and are always applied.
                        lastVolumeUpdate = SystemClock.elapsedRealtime();
                    }else {
                        long delatTime = SystemClock.elapsedRealtime() - lastVolumeUpdate;
                        Logger.log("MonsterDataActionType.DATA_NOTIFY volume delatTime= " + delatTime);
                        Logger.log("MonsterDataActionType.DATA_NOTIFY volume id = " + Thread.currentThread().getId());
                        // Example: a notification 1500 ms after a write keeps the old volume but
                        // still updates mute and the tone values.
                        if (delatTime <= 2000) {
                            readFlag = false;
                        }
                    }
                }

                // Suppression skips only the volume. Mute is still read from bit 7; for example
                // 0x8A gives volume 10 and muted true.
                if (readFlag) {
                    if (data[0] != (byte) 0xFF) {
                        volume = (data[0] & 0x7F) & 0xFF;
                    }
                }
                if (data[0] != (byte) 0xFF) {
                    muted = (data[0] & 0x80) != 0;
                }
                // Stored unsigned, so each tone field ends up in 0..254, because 0xFF is never
                // stored.
                if (data.length == 9) {
                    if (data[1] != (byte) 0xFF) {
                        bass = data[1] & 0xff;
                    }
                    if (data[2] != (byte) 0xFF) {
                        treble = data[2] & 0xff;
                    }
                    if (data[3] != (byte) 0xFF) {
                        balance = data[3] & 0xff;
                    }
                    if (data[4] != (byte) 0xFF) {
                        loudness = data[4] & 0xff;
                    }
                    if (data[5] != (byte) 0xFF) {
                        surround = data[5] & 0xff;
                    }
                    if (data[6] != (byte) 0xFF) {
                        fade = data[6] & 0xff;
                    }
                    if (data[7] != (byte) 0xFF) {
                        extraX = data[7] & 0xff;
                    }
                    if (data[8] != (byte) 0xFF) {
                        extraY = data[8] & 0xff;
                    }
                }

                break;
            }
            case eq_set: {

                // Unlike the volume branch, EQ values stay signed bytes and have no suppression
                // window.
                if (data.length != 7) {
                    Logger.log("eq_set wrong length = "
                            + data.length);
                    return;
                }

                if (data[0] != (byte) 0xFF) {
                    eqSettings.bass = data[0];
                }
                if (data[1] != (byte) 0xFF) {
                    eqSettings.middle = data[1];
                }
                if (data[2] != (byte) 0xFF) {
                    eqSettings.treble = data[2];
                }
                if (data[3] != (byte) 0xFF) {
                    eqSettings.balance = data[3];
                }
                if (data[4] != (byte) 0xFF) {
                    eqSettings.fade = data[4];
                }
                if (data[5] != (byte) 0xFF) {
                    eqSettings.loudness = data[5];
                }
                if (data[6] != (byte) 0xFF) {
                    eqSettings.preset = data[6];
                }

                break;
            }
            case light_set: {
                if (data.length != 7) {
                    Logger.log("light_set wrong length = "
                            + data.length);
                    return;
                }

                // For non-mesh models, a non-write payload is dropped if it arrives within 2 s of
                // the last light write or has mode byte 0x09; writes and mesh payloads are always
                // applied.
                boolean readFlag = true;
                if (this.getDeviceModel() != MonsterBleDeviceModel.mesh) {

                    if (actionType == MonsterDataActionType.DATA_WRITE) {

                        lastLightUpdate = SystemClock.elapsedRealtime();
                    } else {

                        // On non-mesh models a 0x09 notification never reaches lightSettings and
                        // only feeds lightSettingsAlt below.
                        if (data[5] != (byte) 0x09) {
                            long delatTime = SystemClock.elapsedRealtime() - lastLightUpdate;
                            Logger.log("MonsterDataActionType.DATA_NOTIFY light delatTime = " + delatTime);
                            if (delatTime <= 2000) {
                                readFlag = false;
                            }
                        } else {
                            readFlag = false;
                        }
                    }
                }

                // Set for any DATA_READ payload, even one that was suppressed.
                if ((actionType == MonsterDataActionType.DATA_READ)) {
                    lightSettings.hasChanged = true;
                }

                if (readFlag) {
                    // Must run before the overwrite so that the copy keeps the values from before
                    // this payload.
                    lightSettingsCopy.copyFrom(lightSettings);

                    if (data[0] != (byte) 0xFF) {
                        lightSettings.white = data[0];
                    }
                    if (data[1] != (byte) 0xFF) {
                        lightSettings.red = data[1];
                    }
                    if (data[2] != (byte) 0xFF) {
                        lightSettings.green = data[2];
                    }
                    if (data[3] != (byte) 0xFF) {
                        lightSettings.blue = data[3];
                    }
                    if (data[4] != (byte) 0xFF) {
                        lightSettings.effect = data[4];
                    }
                    if (data[5] != (byte) 0xFF) {
                        lightSettings.mode = data[5];
                    }
                    if (data[6] != (byte) 0xFF) {
                        lightSettings.level = data[6];
                    }
                    // Recomputed only when the payload was applied.
                    lightOn = !lightSettings.isOff();
                }

                if (data[5] == (byte) 0x09) {
                    // Seeded from lightSettings, so 0xFF bytes inherit the main values rather than
                    // the previous alternate ones.
                    lightSettingsAlt.copyFrom(lightSettings);

                    if (data[0] != (byte) 0xFF) {
                        lightSettingsAlt.white = data[0];
                    }
                    if (data[1] != (byte) 0xFF) {
                        lightSettingsAlt.red = data[1];
                    }
                    if (data[2] != (byte) 0xFF) {
                        lightSettingsAlt.green = data[2];
                    }
                    if (data[3] != (byte) 0xFF) {
                        lightSettingsAlt.blue = data[3];
                    }
                    if (data[4] != (byte) 0xFF) {
                        lightSettingsAlt.effect = data[4];
                    }
                    if (data[5] != (byte) 0xFF) {
                        lightSettingsAlt.mode = data[5];
                    }
                    if (data[6] != (byte) 0xFF) {
                        lightSettingsAlt.level = data[6];
                    }
                }
                break;
            }
            case device_info: {
                if (data.length >= 5) {
                    // Decodes the whole payload with the platform default charset; a payload
                    // shorter than five bytes leaves the version unchanged.
                    firmwareVersion = new String(data).substring(0, 5);
                }
                break;
            }
            case clock_set: {
                // Length checking and the 0xFF rule are handled inside fromBytes.
                dateTime.fromBytes(data);
                break;
            }
            case uart: {
                // The speaker confirms leaving its group with [0xA0, 0x03]; a group write clears it.
                if (data.length >= 2 && (data[0] & 0xff) == 0xA0) {
                    // Any other 0xA0 payload resets the flag to false; payloads with another first
                    // byte leave it unchanged.
                    ungrouped = data[1] == 0x03 && actionType != MonsterDataActionType.DATA_WRITE;
                }
                break;
            }
            case alarmclock_set:
                // Both copies decode the same payload, and each applies the 0xFF skips against its
                // own earlier values.
                alarmControl.fromBytes(data);
                alarmControlBackup.fromBytes(data);
                break;
            case system_state: {

                if (data.length != 4) {
                    Logger.log("system_state wrong length = "
                            + data.length);
                    return;
                }

                // change records whether a power pair matched; only then is byte 3 decoded as a
                // status.
                boolean change = false;
                MonsterDataActionType processType = MonsterDataActionType.NONE;

                // Byte 0 selects the group: 0x80 pairs set standby, and 0x81 pairs set playing
                // and clear standby. Other combinations change nothing and skip the status
                // byte.
                if ((data[0] & 0xff) == 0x80) {

                    if ((data[1] & 0xff) == 0xfa && (data[2] & 0xff) == 0xea) {

                        standby = false;
                        change = true;
                    } else if ((data[1] & 0xff) == 0xae && (data[2] & 0xff) == 0xbf) {

                        standby = true;
                        change = true;
                    }
                    // Runs on any 0x80 write, even when neither pair matched, in which case it
                    // copies the unchanged standby.
                    if (actionType == MonsterDataActionType.DATA_WRITE) {
                        previousWriteStandby = standby;
                    }
                }

                // Source: [0x82, source, 0, 0], source = MSDSSourceMode ordinal.
                if ((data[0] & 0xff) == 0x82 && (data[1] & 0xff) < MSDSSourceMode.values().length) {
                    sourceMode = MSDSSourceMode.values()[data[1] & 0xff];
                }

                // Radio band and frequency: [0x84 FM | 0x85 AM | 0x86 NOAA, hi, lo, 0].
                int radioValue = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
                if ((data[0] & 0xff) == 0x84) {
                    radioMode = MSDSRadioMode.MSDSRadioModeFM;
                    sourceMode = MSDSSourceMode.MSDSSouceModeFM;
                    fmFrequency = radioValue;
                } else if ((data[0] & 0xff) == 0x85) {
                    radioMode = MSDSRadioMode.MSDSRadioModeAM;
                    sourceMode = MSDSSourceMode.MSDSSouceModeAM;
                    amFrequency = radioValue;
                } else if ((data[0] & 0xff) == 0x86) {
                    radioMode = MSDSRadioMode.MSDSRadioModeNOAA;
                    sourceMode = MSDSSourceMode.MSDSSouceModeNOAA;
                    noaaChannel = radioValue;
                }

                if ((data[0] & 0xff) == 0x81) {

                    if ((data[1] & 0xff) == 0xfb && (data[2] & 0xff) == 0xeb) {

                        playing = false;
                        standby = false;
                        change = true;
                    } else if ((data[1] & 0xff) == 0xfb && (data[2] & 0xff) == 0xbe) {

                        playing = true;
                        standby = false;
                        change = true;
                    }
                }

                if (change) {

                    // Example: 0x85 gives connected true and dataStatus 0x8A05, 0x40 gives
                    // connected false and dataStatus 64, and 0xFF gives 0xA264.
                    int temp = data[3] & 0xff;

                    // 0xF7 leaves both connected and dataStatus unchanged.
                    if (temp != 0xf7) {
                        // On AC power (0xFF) or charging (bit 7) the speaker is connected to power.
                        connected = temp == 0xff || (temp & 0x80) != 0;
                        if (temp == 0xff) {
                            dataStatus = 0xa264;
                        } else {
                            int value = temp & 0x7f;

                            if ((temp & 0x80) == 0x80) {
                                dataStatus = 0x8a00 | value;
                            } else {
                                dataStatus = value;
                            }
                        }

                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    public AlarmControlInfo getAlarmControl() {
        return alarmControl;
    }

    public AlarmControlInfo getAlarmControlBackup() {
        return alarmControlBackup;
    }

    public int getDataStatus() {
        return dataStatus;
    }

    public MonsterBleDeviceModel getDeviceModel() {
        return deviceModel;
    }

    /**
     * Returns the stored value for the current radio mode, or 0 when the mode is unknown; for
     * example, after an 0x85 payload it returns amFrequency.
     */
    public int getFrequency() {
        int value = 0;
        switch (radioMode) {
            case MSDSRadioModeAM: {
                value = amFrequency;
                break;
            }
            case MSDSRadioModeFM: {
                value = fmFrequency;
                break;
            }
            case MSDSRadioModeNOAA: {
                value = noaaChannel;
                break;
            }
            default: {
                break;
            }
        }
        return value;
    }

    /**
     * Returns the live object, so changes made by a caller alter the stored state directly; the
     * other settings getters behave the same.
     */
    public EqSettings getEqSettings() {
        return eqSettings;
    }

    public LightSettings getLightSettings() {
        return lightSettings;
    }

    /**
     * Holds the values lightSettings had before the last applied light payload.
     */
    public LightSettings getLightSettingsCopy() {
        return lightSettingsCopy;
    }

    public int getAmFrequency() {
        return amFrequency;
    }

    public int getFmFrequency() {
        return fmFrequency;
    }

    public MSDSRadioMode getRadioMode() {
        return radioMode;
    }

    public int getNoaaChannel() {
        return noaaChannel;
    }

    public MSDSSourceMode getSourceMode() {
        return sourceMode;
    }

    public int getVolume() {
        return volume;
    }

    public int getBalance() {
        return balance;
    }

    public int getFade() {
        return fade;
    }

    public int getBass() {
        return bass;
    }

    public int getTreble() {
        return treble;
    }

    public int getLoudness() {
        return loudness;
    }

    public int getSurround() {
        return surround;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * False until a status is stored, because dataStatus starts at -1 and every encoding from
     * handleData is zero or more.
     */
    public boolean hasDataStatus() {
        return dataStatus >= 0;
    }

    /**
     * Reflects only the last applied light payload, and is false before any.
     */
    public boolean isLightOn() {
        return lightOn;
    }

    /**
     * Starts as true and changes only through setPlaying or a 0x81 system_state pair.
     */
    public boolean isPlaying() {
        return playing;
    }

    public boolean isDataValid() {
        return dataValid;
    }

    public boolean isStandby() {
        return standby;
    }

    /**
     * The standby flag of the last power command this app wrote.
     */
    public boolean isPreviousWriteStandby() {
        return previousWriteStandby;
    }

    /**
     * True once a group member has confirmed leaving its group, so its connection can be closed.
     */
    public boolean shouldDisconnect() {
        return ungrouped;
    }
}
