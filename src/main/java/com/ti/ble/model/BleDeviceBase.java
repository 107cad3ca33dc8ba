/*
 * Base for a Bluetooth LE device entry that keeps the latest ScanResult, a short timestamped RSSI
 * history, a connection counter, read-progress flags and a display name built from zero-terminated
 * byte buffers. Subclasses supply getConfig, which the group, Luna and toString queries read for
 * pid, gid and node data. updateScanResult feeds the history that getAverageRssiInt averages.
 * onRssiChanged keeps a separate value that getRssi returns. equals compares device addresses, so
 * two instances of the same concrete class with the same address compare equal.
 */
package com.ti.ble.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BleDeviceBase {

	private boolean enabled;
	private int count = 0; // 设备个数
	private AtomicInteger connectCount = new AtomicInteger(0);
	private MonsterStoredDataStatus storedDataStatus = new MonsterStoredDataStatus();
	/**
	 * Name returned by getName; written only through setName, which ignores empty input, so once
	 * set it can only be replaced by another non-empty name.
	 */
	private String deviceNameOverride = null; // 别名
	/**
	 * Base part of the name, from setNameFromBytes.
	 */
	private String deviceName = "";
	/**
	 * Suffix part, from setNameWithSuffixFromBytes, appended to deviceName.
	 */
	private String deviceNameSuffix = "";
	/**
	 * Progress flags for characteristic reads; this class only stores them for callers.
	 */
	private boolean systemStateRead;
	private boolean groupSetRead;
	private boolean nameHighRead;
	private boolean nameLowRead;
	private boolean master;
	private int range;
	private int configGroupId;
	private int rssi;
	
	private ScanResult scanResult;
	private long lastTimestamp;
	/**
	 * RSSI samples keyed by scan timestamp in nanoseconds; every access synchronizes on the map
	 * itself.
	 */
	private final Map<Long, Integer> rssiHistory;
	private MonsterBleDeviceModel deviceModel;

	public BleDeviceBase(ScanResult scanResult) {
		this.scanResult = scanResult;
		rssiHistory = new LimitedLinkHashMap<>(20);
	}

	/**
	 * 取平均信号强度
	 */
	private double getAverageRssi() {
		int totalRssi = 0;
		int count = 0;
		synchronized (rssiHistory) {
			Iterator<Long> iterator = rssiHistory.keySet().iterator();
			while (iterator.hasNext()) {
				count++;
				Long timestamp = iterator.next();
				totalRssi += rssiHistory.get(timestamp);
			}
		}
		if (count > 0) {
			return (totalRssi / count);
		}
		return getScanResult().getRssi();
	}

	public void setNameLowRead(boolean flag) {
		nameLowRead = flag;
	}
	
	public void setGroupSetRead(boolean flag){
		groupSetRead = flag;
	}
	
	public void setNameHighRead(boolean flag){
		nameHighRead = flag;
	}
	
	public void setSystemStateRead(boolean flag){
		systemStateRead = flag;
	}

	public void sendData(MonsterGattServiceAttr attr, byte[] data, MonsterDataActionType actionType){
		storedDataStatus.handleData(attr, data, actionType);
	}

	/**
	 * 信号强度
	 */
	public void onRssiChanged(int rssi){
		this.rssi = rssi;
	}

	/**
	 * RSSI last read over the GATT connection.
	 */
	public int getRssi() {
		return rssi;
	}

	/**
	 * True for the group master, as the speaker advertises it.
	 */
	public boolean isMaster() {
		return master;
	}

	protected void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * The range byte of the speaker's advertisement.
	 */
	public int getRange() {
		return range;
	}

	protected void setRange(int range) {
		this.range = range;
	}

	public int getConfigGroupId() {
		return configGroupId;
	}

	public void setConfigGroupId(int configGroupId) {
		this.configGroupId = configGroupId;
	}


	/**
	 * 更新ble蓝牙扫描结果
	 */
	public void updateScanResult(ScanResult scanResult) {
		this.scanResult = scanResult;
		long timestampNanos = scanResult.getTimestampNanos();
		// History is reset when more than 10 seconds of scan time separate this result from the
		// previous one, so the average reflects only recent samples: results at 5 s and 16 s are
		// 11 s apart, so the 5 s sample is dropped. On the first call lastTimestamp is 0, so the
		// still-empty map is cleared too.
		synchronized (rssiHistory) {
			// 10seconds
			if ((timestampNanos-lastTimestamp)>10*1000000000L)
				rssiHistory.clear();
			lastTimestamp = timestampNanos;
			rssiHistory.put(timestampNanos, scanResult.getRssi());
		}
	}

	protected void setDeviceModel(MonsterBleDeviceModel deviceModel){
		this.deviceModel = deviceModel;
		storedDataStatus.setDeviceModel(deviceModel);
	}
	
	public abstract ScannedDevice getConfig();
	
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * gid大于0且已连接
	 */
	public boolean isConnectedByOthers() {
		return (getConfig().getGid() > 0) && getConfig().isConnected();
	}
	
	public boolean isLuna(){
		int pid = getConfig().getPid();
		int gid = getConfig().getGid();
		// Both pid and gid must equal 0xFDFDFD; BleDeviceStore uses this to exempt such devices
		// from its one-device-per-pid rule.
		return pid == 0xFDFDFD 
				&& gid == 0xFDFDFD;
	}

	public boolean isLunaAlt(){
		int pid = getConfig().getPid();
		int gid = getConfig().getGid();
		// Same test as isLuna.
		return pid == 0xFDFDFD
				&& gid == 0xFDFDFD;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BleDeviceBase other = (BleDeviceBase) obj;
		// Only addresses are compared; two entries without a scan result or device both report
		// "null" and so compare equal.
		return getAddress().equals(other.getAddress());
	}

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
	 * The average is already a whole number because of the integer division, so the cast loses
	 * nothing.
	 */
	public int getAverageRssiInt() {
		return (int) getAverageRssi();
	}

	public ScanResult getScanResult() {
		return scanResult;
	}

	public void increaseConnectCount(){
		connectCount.incrementAndGet();
	}
	
	public void resetConnectCount(){
		connectCount.set(0);
	}
	
	public int getConnectCount(){
		return connectCount.get();
	}
	
	public MonsterBleDeviceModel getDeviceModel(){
		return deviceModel;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		// Without a non-empty override the result is "unknown".
		if (!TextUtils.isEmpty(deviceNameOverride)) {
			return deviceNameOverride;
		}
		return "unknown";
	}

	public MonsterStoredDataStatus getStoredDataStatus() {
		return storedDataStatus;
	}

	@Override
	public int hashCode() {
		if (getScanResult() == null){
			return 0;
		}
		// A missing scan result hashes to 0.
		return Objects.hash(getScanResult().getDevice());
	}

	public boolean isNameLowRead() {
		return nameLowRead;
	}

	public boolean isGroupSetRead(){
		return groupSetRead;
	}
	
	public boolean isNameHighRead(){
		return nameHighRead;
	}
	
	public boolean isSystemStateRead(){
		return systemStateRead;
	}
	
	public String toString(){
		return "device name = " + getName() + ", address = " + getAddress() + ", model = " + getDeviceModel() + 
				", gid = " + Integer.toHexString(getConfig().getGid()) + 
				", pid = " + Integer.toHexString(getConfig().getPid()) +
				", cid = " + Integer.toHexString(getConfig().getCid()) +
				", nodeId = 0x" + Integer.toHexString(getConfig().getNodeId()&0xFF) +				
				", meshGroupIdString = " + getConfig().getName() +
				", isConnectedByOthersFromScanResult = " + getConfig().isConnectedByOthers() +
				", isConnectedByOthersFromManulSet = " + getConfig().isConnectedFlag() +
				", rssi = " + getAverageRssiInt();
	}

	public void setCount(int count) {
		this.count = count;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Null or empty names are ignored, keeping the previous name.
	 */
	public  void setName(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		deviceNameOverride = name;
	}

	public void setNameFromBytes(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		int index = 0;
		int count = 0;
		// Takes bytes up to the first zero byte or the end of the buffer: {'A','B',0,'C'} gives
		// "AB".
		while ((index < bytes.length) && (bytes[index] != 0x00)) {
			index++;
			count++;
		}
		// A buffer starting with zero clears deviceName but returns before setName, so the name
		// from getName stays as it was.
		if (count == 0) {
			deviceName = "";
			return;
		}
		byte[] nameBytes = new byte[count];
		System.arraycopy(bytes, 0, nameBytes, 0, nameBytes.length);
		try {
			// Decodes with the platform default charset.
			deviceName = new String(nameBytes);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Class<?> stringFactoryCls = Class.forName("java.lang.StringFactory");
				Method newStringMethod = stringFactoryCls.getDeclaredMethod("newStringFromBytes", byte[].class);
				newStringMethod.invoke(stringFactoryCls.newInstance(), new Object[] { nameBytes });
			} catch (Exception exce) {
				e.printStackTrace();
			}
		}
		// setNameWithSuffixFromBytes later prepends this deviceName to its suffix.
		setName(deviceName);
	}

	public void setNameWithSuffixFromBytes(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		// Suffix is cleared first, so a buffer starting with zero leaves just deviceName.
		deviceNameSuffix = "";
		int index = 0;
		int count = 0;
		while ((index < bytes.length) && (bytes[index] != 0x00)) {
			index++;
			count++;
		}
		if (count > 0) {
			byte[] nameBytes = new byte[count];
			System.arraycopy(bytes, 0, nameBytes, 0, nameBytes.length);
			try {
				deviceNameSuffix = new String(nameBytes);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Class<?> stringFactoryCls = Class.forName("java.lang.StringFactory");
					Method newStringMethod = stringFactoryCls.getDeclaredMethod("newStringFromBytes", byte[].class);
					newStringMethod.invoke(stringFactoryCls.newInstance(), new Object[] { nameBytes });
				} catch (Exception exce) {
					e.printStackTrace();
				}
			}
		}
		// Combines the last base name with the new suffix: deviceName "Spk" and bytes "-2" give
		// "Spk-2". If both parts are empty, setName ignores the empty string and the previous name
		// remains.
		setName(deviceName + deviceNameSuffix);
	}


}
