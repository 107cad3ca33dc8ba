/*
 * Turns a BLE scan result into a speaker device. The raw advertisement bytes are checked, then
 * decoded into the base class's master flag and range and into an inner DeviceState, which
 * getConfig hands out as the device's configuration. The constructor and updateScanResult both run
 * the same parse, so each new advertisement overwrites the decoded fields. A record that fails the
 * checks leaves the earlier values in place. The model code is kept apart and is turned into a
 * config type only when the DeviceState is asked for it.
 */
package gatt;

import android.bluetooth.le.ScanResult;

import app.ble.DeviceState;

import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.MonsterBleDeviceModel;
import com.ti.ble.model.ScannedDevice;

/**
 * A GATT (bluetoothLe) speaker parsed from its advertisement. The raw scan record starts with the
 * flags structure and the manufacturer data, at the offsets BleDeviceManager reads:
 * <pre>
 * [0..2]  02 01 06
 * [3]     length (0x0D), [4] 0xFF, [5] manufacturer id
 * [6]     flags: bit 0 group master, bit 1 locked
 * [7]     status (DeviceState.setGid: bit 7 valid, bit 0 group transmitter = TX, bit 1 on), [8] RX count
 *         (DeviceState.getRxCount: above 0 on a group member, shown as RX), [9] range
 * [10]    model code: the ordinal of MonsterBleDeviceConfigType (e.g. 2 LUNA, 5 RR4, 7 PA)
 * [11..13] group id, [14..16] product id (big-endian, 3 bytes each)
 * </pre>
 * followed by the service UUID list holding GattUuidMapper.SPEAKER_SERVICE.
 */
public class ScanResultDevice extends BleDeviceBase {
    /**
     * Bytes 0..16 must exist, because the last field read is the 3-byte product id at 14..16.
     */
    private static final int MIN_LENGTH = 17;

    private int modelCode;
    /**
     * An anonymous subclass, so getModelConfig reads modelCode as it is at call time; a code past
     * the end of the enum, e.g. 200, maps to Others.
     */
    private final DeviceState deviceState = new DeviceState() {
        @Override
        public MonsterBleDeviceConfigType getModelConfig() {
            MonsterBleDeviceConfigType[] types = MonsterBleDeviceConfigType.values();
            return modelCode < types.length ? types[modelCode] : MonsterBleDeviceConfigType.Others;
        }
    };

    /**
     * The deviceState field initializer has already run when this body starts, so the parse can
     * write into it.
     */
    public ScanResultDevice(ScanResult scanResult) {
        super(scanResult);
        parseScanResult(scanResult);
        setDeviceModel(MonsterBleDeviceModel.bluetoothLe);
    }

    private void parseScanResult(ScanResult scanResult) {
        if (scanResult == null || scanResult.getScanRecord() == null) {
            return;
        }
        byte[] bytes = scanResult.getScanRecord().getBytes();
        // Byte 4 must be the manufacturer-data type 0xFF; any other layout is ignored without
        // changing the device.
        if (bytes == null || bytes.length < MIN_LENGTH || (bytes[4] & 0xff) != 0xff) {
            return;
        }
        // Example: flags 0x03 set both master and locked, 0x02 only locked; below, status 0x83
        // with RX count 2 packs to 0x0283.
        int flags = bytes[6] & 0xff;
        setMaster((flags & 0x01) != 0);
        deviceState.setLocked((flags & 0x02) != 0);
        // status: bit 7 valid, bit 0 group transmitter, bit 1 on; the RX count in bits 8..15
        deviceState.setGid((bytes[7] & 0xff) | (bytes[8] & 0xff) << 8);
        setRange(bytes[9] & 0xff);
        // Masked to 0..255, so the enum lookup never sees a negative index.
        modelCode = bytes[10] & 0xff;
        // DeviceState keeps the group id where setCid stores it (read by getGid), and the product
        // id where setRssi stores it (read by getPid).
        deviceState.setCid(read24(bytes, 11));
        deviceState.setRssi(read24(bytes, 14));
        setName(scanResult.getScanRecord().getDeviceName()); // the advertised name, when the speaker sends one
    }

    /**
     * Big-endian 3-byte value in 0..0xFFFFFF; bytes 01 02 03 give 0x010203 = 66051.
     */
    private static int read24(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 16) | ((bytes[offset + 1] & 0xff) << 8) | (bytes[offset + 2] & 0xff);
    }

    @Override
    public void updateScanResult(ScanResult scanResult) {
        // The base class takes the result first, then the parse overwrites the decoded fields from
        // the same record.
        super.updateScanResult(scanResult);
        parseScanResult(scanResult);
    }

    @Override
    public ScannedDevice getConfig() {
        return deviceState;
    }
}
