/*
 * Holds what is known about one scanned device: the latest ScanResult, plus a set of integer
 * attributes that callers fill in through setters. The address and display name are derived from
 * the scan result, with fallbacks when parts of it are missing. Apart from those two, every value
 * here is stored exactly as a caller passed it. A model given to setDeviceModel is handed on to
 * the embedded stored-data status object, so both hold the same model.
 */
package com.ti.ble.bluetoothLe;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.ti.ble.model.LimitedLinkHashMap;
import com.ti.ble.model.MonsterBleDeviceModel;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanDeviceInfo {
    /**
     * Capacity passed to the RSSI history map below.
     */
    private static final int CAPACITY = 20;
    private ScanResult scanResult;
    private long lastTimestamp = 0;
    /**
     * Timestamped RSSI samples keyed by timestamp, created with room for CAPACITY (20) entries.
     */
    private final Map<Long, Integer> rssiHistory = new LimitedLinkHashMap<>(CAPACITY);
    /**
     * Holds the value written by setCounter; AtomicInteger.set makes each write atomic.
     */
    private AtomicInteger counter = new AtomicInteger(0);
    private boolean active = true;

    private MonsterBleDeviceModel deviceModel;
    private MonsterStoredDataStatus storedDataStatus = new MonsterStoredDataStatus();

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * Returns the literal string "null", not a null reference, when there is no scan result or the
     * result has no device.
     */
    public String getAddress() {
        if (scanResult == null){
            return "null";
        }
        BluetoothDevice bluetoothDevice = scanResult.getDevice();
        if (bluetoothDevice == null){
            return "null";
        }
        return bluetoothDevice.getAddress();
    }

    /**
     * Returns the value last passed to setRssi, not the RSSI carried in scanResult; it stays 0
     * until set.
     */
    public int getRssi() {
        return rssi;
    }

    private int rssi;
    private int volume;
    private int count;

    public int getVolume() {
        return volume;
    }

    public int getCount() {
        return count;
    }

    /**
     * Name lookup falls through three sources: the advertised name in the scan record, then the
     * BluetoothDevice name, then "unknown". For example, a record with no name field and a device
     * named "Spk" yields "Spk". Any exception from the lookups is swallowed, and a null left
     * behind still becomes "unknown", so the result is never null.
     */
    public String getDeviceName(){
        if (scanResult == null){
            return "unknown";
        }
        String deviceName = "unknown";
        try {
            if (scanResult.getScanRecord() == null){
                return "unknown";
            }
            deviceName = scanResult.getScanRecord().getDeviceName();
            if(deviceName == null) {
                if (scanResult.getDevice() == null){
                    return "unknown";
                }
                deviceName = scanResult.getDevice().getName();
            }
        }catch (Exception e){}
        if(deviceName == null)
            deviceName = "unknown";
        return deviceName;
    }
    private int rank;

    public int getRank() {
        return rank;
    }
    private int group;

    public int getGroup() {
        return group;
    }
    private int channel;

    /**
     * Keeps the model here and hands the same reference to storedDataStatus, so both hold the same
     * model.
     */
    protected void setDeviceModel(MonsterBleDeviceModel deviceModel) {
        this.deviceModel = deviceModel;
        storedDataStatus.setDeviceModel(deviceModel);
    }

    /**
     * Stored as given, with no range check.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setValue(int value) {
        this.value = value;
    }

    // 设置音量
    public void setVolume(int volume) {
        this.volume = volume;
    }

    // 设置计数
    public void setCount(int count) {
        this.count = count;
    }

    // 设置模式
    public void setMode(int mode) {
        this.mode = mode;
    }

    // 设置间隔
    public void setInterval(int interval) {
        this.interval = interval;
    }

    // 设置代码
    public void setCode(int code) {
        this.code = code;
    }

    // 设置超时时间
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    // 设置大小
    public void setSize(int size) {
        this.size = size;
    }

    // 设置限制
    public void setLimit(int limit) {
        this.limit = limit;
    }

    // 设置索引
    public void setIndex(int index) {
        this.index = index;
    }

    // 设置偏移量
    public void setOffset(int offset) {
        this.offset = offset;
    }

    // 设置标志
    public void setFlags(int flags) {
        this.flags = flags;
    }

    // 设置等级
    public void setRank(int rank) {
        this.rank = rank;
    }

    // 设置级别
    public void setLevel(int level) {
        this.level = level;
    }

    // 设置状态
    public void setStatus(int status) {
        this.status = status;
    }

    // 设置组
    public void setGroup(int group) {
        this.group = group;
    }

    // 设置通道
    public void setChannel(int channel) {
        this.channel = channel;
    }
    private int value;
    private int mode;
    private int interval;
    private int code;
    private int timeout;
    private int size;
    private int limit;
    private int index;
    private int offset;
    private int flags;
    private int level;
    private int status;
    private int deviceTypeId;
    private int statusByte;
    private int dataWord;
    private int dataByte;
    private int slot;
    private int locked;
    private int levelR;
    private int levelL;
    private int range;
    private int filter;
    private int signatureValue;
    private int indexOrdinal;

    public void setDeviceTypeId(int deviceTypeId) { this.deviceTypeId = deviceTypeId; }
    public void setStatusByte(int statusByte) { this.statusByte = statusByte; }
    public void setDataWord(int dataWord) { this.dataWord = dataWord; }
    public void setDataByte(int dataByte) { this.dataByte = dataByte; }
    public void setSlot(int slot) { this.slot = slot; }
    public void setLocked(int locked) { this.locked = locked; }
    public void setLevelR(int levelR) { this.levelR = levelR; }
    public void setLevelL(int levelL) { this.levelL = levelL; }
    /**
     * Changes the value inside the existing AtomicInteger rather than replacing the object.
     */
    public void setCounter(int counter) { this.counter.set(counter); }
    public void setRange(int range) { this.range = range; }
    public void setFilter(int filter) { this.filter = filter; }
    public void setSignatureValue(int signatureValue) { this.signatureValue = signatureValue; }
    public void setIndexOrdinal(int indexOrdinal) { this.indexOrdinal = indexOrdinal; }

}
