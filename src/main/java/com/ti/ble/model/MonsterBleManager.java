package com.ti.ble.model;

import android.bluetooth.le.ScanResult;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import listener.ConnectionListener;
import listener.DeviceListener;

import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.util.Map;

/**
 * What MonsterBleController calls on its active manager (BleDeviceManager or BleMeshManager).
 * Device-targeted methods take an address string, the same key BleDeviceStore uses for its map.
 */
public interface MonsterBleManager {

	/** Starts the manager: binds its service, registers receivers, creates the stores. */
	void init();

	void onScanResult(ScanResult scanResult);

	void close();

	void disconnectAll();

	/** Starts scanning. */
	void startScanning();

	/** Stops scanning. */
	void stopScanning();

	void clearAndRescan(boolean enabled);

	/** Selects the group (gid) whose devices are connected. */
	void selectGroup(int groupId);

	/** Connects to one address (null clears it). */
	void setConnectAddress(String address);

	/** Address currently being connected/controlled. */
	String getControlledAddress();

	void setConnectEnabled(boolean enabled);

	void selectDevice(BleDeviceBase device);

	void setProductModelAttr(MonsterProductModelAttr productModelAttr);

	MonsterProductModelAttr getProductModelAttr();

	String getGroupIdString();

	// listeners
	void addGattDataCallback(GattDataCallback listener);

	void removeGattDataCallback(GattDataCallback listener);

	void addResultListener(ResultCallback listener);

	void removeResultListener(ResultCallback listener);

	/** Device list / group changed. */
	void addDataListener(ConnectionListener listener);

	void removeDataListener(ConnectionListener listener);

	/** Device status changed. */
	void addStateListener(DeviceListener listener);

	void removeStateListener(DeviceListener listener);

	// stores and queries
	Map<Integer, BleDeviceStore> getDeviceStoreMap();

	/** The current group id. */
	int getCurrentGroupId();

	/** Configured devices that are not in a group. */
	BleDeviceStore getConfiguredDevices();

	/** Devices of the current group. */
	BleDeviceStore getGroupDevices();

	/** Connected devices. */
	BleDeviceStore getConnectedDevices();

	boolean isDeviceConnected(String address);

	MonsterBleDeviceConfigType getDeviceConfigType(String address);

	/** Connected device by address. */
	BleDeviceBase getConnectedDevice(String address);

	/** Scanned device by address. */
	BleDeviceBase getScannedDevice(String address);

	/** The master device of the current group. */
	BleDeviceBase getMasterDevice();

	/** The selected (not grouped) device. */
	BleDeviceBase getSelectedDevice();

	// reads
	/** Reads system_state. */
	void readSystemState(String address);

	/** Reads volume. */
	void readVolume(String address);

	/** Reads eq_set. */
	void readEqSettings(String address);

	/** Reads light_set. */
	void readLightSettings(String address);

	/** Reads alarmclock_set. */
	void readAlarmClock(String address);

	/** Reads system_state of every connected device. */
	void readAllSystemStates();

	/** Reads volume of every connected device. */
	void readAllVolumes();

	// system_state commands
	/** Standby (true) or power on (false). */
	void setStandby(String address, boolean standby);

	/** FM frequency in 0.1 MHz: [0x84, hi, lo, 0]. */
	void setFmFrequency(String address, int frequency);

	/** AM frequency in kHz: [0x85, hi, lo, 0]. */
	void setAmFrequency(String address, int frequency);

	/** NOAA/WX channel (bit 7 = off): [0x86, hi, lo, 0]. */
	void setNoaaChannel(String address, int channel);

	/** Play: [0x81, 0xFB, 0xBE, 0xF7]; the Bluetooth source button sends it. */
	void play(String address);

	/** Source AUX. */
	void selectAuxSource(String address);

	/** Source USB player. */
	void selectUsbSource(String address);

	/** Source SD player. */
	void selectSdSource(String address);

	/** Pause: [0x81, 0xFB, 0xEB, 0xF7]. */
	void pause(String address);

	/** Source FM radio. */
	void selectFmSource(String address);

	/** Source AM radio. */
	void selectAmSource(String address);

	/** Source NOAA radio. */
	void selectNoaaSource(String address);

	// volume
	void setVolume(String address, byte volume);

	void setVolumeAll(byte volume);

	void sendExtendedPacket(String address, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7, byte data8, byte data9);

	void sendRawPacket(byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7, byte data8, byte data9);

	// eq, light, clock, alarm
	void sendEqSettings(String address, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7);

	void sendLightSettings(String address, byte white, byte red, byte green, byte blue, byte effect, byte mode, byte level);

	void sendLightSettingsAll(byte white, byte red, byte green, byte blue, byte effect, byte mode, byte level);

	void sendClock(String address, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6);

	void sendAlarmClock(String address, MonsterStoredDataStatus.AlarmControlInfo alarmControlInfo);

	void sendAlarmControl(String address, int number, MonsterStoredDataStatus.AlarmControlSource alarmControlSource);

	// uart app commands
	void sendTwoByteCommand(String address, byte command, byte value);

	void setDeviceRange(String address, int range, int confType);

	/** uart [0x40, value]. */
	void sendDeviceByte(String address, byte value);

	/** uart [0x50, value]. */
	void sendDeviceValue(String address, byte value);

	/** uart [0x30, 3|4]. */
	void setDeviceOption(String address, boolean value);

	/** uart [0x30, 3|2]. */
	void setDeviceState(String address, boolean value);

	// names and forgetting
	/** Writes the name to the speaker. */
	void sendDeviceName(String address, String name);

	/** Renames the local model. */
	void renameDevice(String address, String name);

	void forgetDevice(String address);

	void deleteDevice(String address);
}
