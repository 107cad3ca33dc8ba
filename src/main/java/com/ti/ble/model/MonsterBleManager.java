package com.ti.ble.model;

import android.bluetooth.le.ScanResult;

import gatt.DeviceListener;
import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import gatt.StateListener;

import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.util.Map;

/**
 * Device-targeted methods take an address string, the same key BleDeviceStore uses for its map.
 */
public interface MonsterBleManager {


	void resetState();

	void queryDevice(String deviceAddress);

	void clearDevices();

	void selectDevice(String deviceAddress);

	void removeDeviceListener(DeviceListener listener);

	void removeStateListener(StateListener listener);

	void addStateListener(StateListener listener);

	void setDeviceName(String deviceAddress, String name);

	void renameDevice(String address, String s);

	void syncDevice(String deviceAddress);

	void setProductModelAttr(MonsterProductModelAttr productModelAttr);

	void sendAlarmControl(String mAddress, int i, MonsterStoredDataStatus.AlarmControlSource alarmControlSource);

	void connectDevice(String address);

	void pingDevice(String mAddress);

	MonsterBleDeviceConfigType getDeviceConfigType(String deviceAddress);

	void pairDevice(String mAddress);

	void setDeviceRange(String address, int lightRangeMin, int textureRangeMax);

	/**
	 * Returns a BleDeviceStore, which allows one device per pid except Luna devices.
	 */
	BleDeviceStore getDeviceStore();

	void sendTaggedByte(String address, byte model);

	void sendBroadcast(byte action, byte groupId, byte subGroupId, byte valueMin, byte valueMax, byte black, byte mode);

	void sendRawPacket(byte action, byte groupId, byte subGroupId, byte valueMin, byte valueMax, byte black, byte mode, byte effectIndex, byte effectValue);

	void removeResultCallback(ResultCallback resultCallback);

	BleDeviceBase getDeviceModel();

	BleDeviceStore getDeviceStoreCopy();

	BleDeviceBase getDeviceByAddress(String deviceAddress);

	Map<Integer, BleDeviceStore> getDeviceStoreMap();

	void setDeviceState(String deviceAddress, boolean isOn);

	void stopScan();

	void removeGattDataCallback(GattDataCallback gattDataCallback);

	BleDeviceStore getDeviceStoreAlt();

	void setDeviceIntProperty(String deviceAddress, int i);

	void removeDevice(String address);

	void addDeviceListener(DeviceListener listener);

	void setDeviceFlag(String deviceAddress, boolean flag);

	BleDeviceBase getDeviceModelAlt();

	void sendExtendedPacket(String address, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7, byte data8, byte data9);

	void disconnectDevice(String address);

	void unlockDevice(String deviceAddress);

	void forgetDevice(String deviceAddress);

	void sendStoredData(String currentAddress, MonsterStoredDataStatus.AlarmControlInfo alarmControlInfo);

	void setDeviceTimer(String deviceAddress, int progress);

	String getName();

	void setDeviceOption(String deviceAddress, boolean value);

	void sendTargetedCommand(String deviceAddress, byte config, byte numLights, byte minLimit, byte maxLimit, byte address1, byte address2, byte deviceCount);

	void sendDeviceValue(String deviceAddress, byte brightness);

	int getState();

	void addDevice(BleDeviceBase device);

	void close();

	void sendSimpleCommand(String deviceAddress);

	void restartScan();

	void addResultCallback(ResultCallback resultCallback);

	void startScan();

	void addGattDataCallback(GattDataCallback gattDataCallback);

	void disconnectAll();

	void resetDevice(String deviceAddress);

	void lockDevice(String deviceAddress);

	void sendDeviceByte(String deviceAddress, byte range);

	BleDeviceBase findDevice(String deviceAddress);

	void sendByteCommand(byte value);

	void setScanEnabled(boolean enabled);

	void onScanResult(ScanResult scanResult);

	boolean isDeviceKnown(String deviceAddress);

	void setConnectEnabled(boolean enabled);

	void setScanInterval(int scanInterval);

	void sendTwoByteCommand(String deviceAddress, byte state, byte value);

	void sendSevenByteCommand(String deviceAddress, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7);

	void sendIntCommand(String deviceAddress, int register);

	MonsterProductModelAttr getProductModelAttr();

	void requestStatus(String deviceAddress);

	void sendSixByteCommand(String deviceAddress, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6);

	void unpairDevice(String deviceAddress);
}
