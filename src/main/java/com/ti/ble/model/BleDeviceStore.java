/*
 * Keeps devices keyed by address in a ConcurrentHashMap. On each add it decides whether a newcomer
 * is stored, merged into an existing entry, or dropped. Queries return new lists sorted by name,
 * by average RSSI, or with devices connected by others moved to one end. A few helpers take the
 * head of those lists to pick a gid or mesh group name, and findNodeAddress looks for two devices
 * sharing a node id. meshGroupId is a plain public string that callers set and read.
 */
package com.ti.ble.model;

import util.Logger;
import app.ble.BleScanDevice;

import com.ti.ble.protocol.MonsterBleController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleDeviceStore {

	/**
	 * Keyed by BleDeviceBase.getAddress, which yields the string "null" rather than a null key
	 * when no device is known.
	 */
	private final Map<String, BleDeviceBase> devicesByAddress;
	public String meshGroupId = "";

	public BleDeviceStore() {
		devicesByAddress = new ConcurrentHashMap<>();
	}

	public void addDevice(BleDeviceBase deviceToAdd) {
		// MonsterBleController.trackStrongestDevice decides first; when it returns false the
		// device is neither stored nor merged.
		if (!MonsterBleController.trackStrongestDevice(deviceToAdd)){
			return;
		}
		// For BleScanDevice entries, a known address only refreshes the stored instance's scan
		// result and RSSI history; the new object is discarded.
		if (deviceToAdd instanceof BleScanDevice) {
			if (devicesByAddress.containsKey(deviceToAdd.getAddress())) {
				BleDeviceBase device = devicesByAddress.get(deviceToAdd.getAddress());
				device.updateScanResult(deviceToAdd.getScanResult());
				return;
			}
		} else {
			ScannedDevice deviceToAddConfig = deviceToAdd.getConfig();
			if (devicesByAddress.containsKey(deviceToAdd.getAddress())) {
				ScannedDevice deviceConfig = devicesByAddress.get(deviceToAdd.getAddress()).getConfig();
				// Other types with a known address are merged only when pids match; on a pid
				// mismatch the newcomer is dropped and the old entry kept.
				if (deviceToAddConfig.getPid() == deviceConfig.getPid()) {
					BleDeviceBase device = devicesByAddress.get(deviceToAdd.getAddress());
					if (device != null) {
						device.updateScanResult(deviceToAdd.getScanResult());
					}
				}
				return;
			} else {
				// 检查是否已存在相同pid的设备
				boolean existsSamePid = false;
				for (BleDeviceBase existingDevice : this.devicesByAddress.values()) {
					ScannedDevice existingConfig = existingDevice.getConfig();
					// A new address is refused when any stored device that is not a Luna by pid
					// and gid already has the same pid: a stored pid 5 blocks a second pid 5 at
					// another address. Devices whose pid and gid are both 0xFDFDFD don't block.
					if (deviceToAddConfig.getPid() == existingConfig.getPid() && !existingDevice.isLuna()&&!existingDevice.isLunaAlt()) {
						existsSamePid = true;
						break;
					}
				}
				if (existsSamePid) {
					// 相同pid的设备只能有一个
					return;
				}
			}
		}

		// Reached for a new BleScanDevice address, or for a new address whose pid clashes with no
		// stored device.
		devicesByAddress.put(deviceToAdd.getAddress(), deviceToAdd);
	}

	public void clear() {
		devicesByAddress.clear();
	}

	public BleDeviceBase getDevice(String deviceAddress) {
		return devicesByAddress.get(deviceAddress);
	}

	/**
	 * A snapshot of the devices, never null.
	 */
	public List<BleDeviceBase> getDevices() {
		return new ArrayList<BleDeviceBase>(devicesByAddress.values());
	}

	public List<BleDeviceBase> getDevicesSortedByName() {
		List<BleDeviceBase> devices = new ArrayList<BleDeviceBase>(devicesByAddress.values());
		Collections.sort(devices, new Comparator<BleDeviceBase>() {

			@Override
			public int compare(BleDeviceBase device1, BleDeviceBase device2) {
				return device1.getName().compareToIgnoreCase(device2.getName());
			}
		});
		return devices;
	}

	public List<BleDeviceBase> getDevicesSortedByRssi() {
		List<BleDeviceBase> devices = new ArrayList<BleDeviceBase>(devicesByAddress.values());
		Collections.sort(devices, new Comparator<BleDeviceBase>() {

			@Override
			public int compare(BleDeviceBase device1, BleDeviceBase device2) {
				// Descending average RSSI: comparing -40 with -70 gives -70 - (-40) = -30, so the
				// -40 device sorts first.
				return device2.getAverageRssiInt() - device1.getAverageRssiInt();
			}
		});
		return devices;
	}

	/**
	 * 未被其他设备连接的排前面, 被其他设备连接的排后面，各自按名字
	 */
	public List<BleDeviceBase> getDevicesConnectedFirstLast() {
		List<BleDeviceBase> devices = getDevicesSortedByName();
		List<BleDeviceBase> devicesEx = new ArrayList<BleDeviceBase>();

		for (BleDeviceBase device : devices) {
			if (!device.isConnectedByOthers()) {
				devicesEx.add(device);
			}
		}

		for (BleDeviceBase device : devices) {
			if (device.isConnectedByOthers()) {
				devicesEx.add(device);
			}
		}

		return devicesEx;
	}

	/**
	 * 被其他设备连接的排前面, 其他保留
	 */
	public List<BleDeviceBase> getDevicesConnectedFirst() {
		List<BleDeviceBase> devices = getDevicesSortedByName();
		List<BleDeviceBase> devicesEx = new ArrayList<BleDeviceBase>();

		for (BleDeviceBase device : devices) {
			if (device.isConnectedByOthers()) {
				// Each connected-by-others device is inserted at index 0, so those end up in
				// reverse name order: A, B, C give C, B, A, ahead of the rest.
				devicesEx.add(0, device);
			} else {
				devicesEx.add(device);
			}
		}

		return devicesEx;
	}

	public Map<String, BleDeviceBase> getDeviceMap() {
		// Returns the live backing map, not a copy, so changes made through it affect the store.
		return devicesByAddress;
	}

	public int getMaxGid() {
		List<BleDeviceBase> deviceList = getDevicesConnectedFirst();
		if (deviceList.isEmpty()) {
			return 0;
		}
		// Gid of the head of getDevicesConnectedFirst: the last-named device connected by others,
		// or the first by name when there is none; 0 for an empty store.
		return deviceList.get(0).getConfig().getGid();
	}

	public String getFirstMeshGroupId() {
		List<BleDeviceBase> deviceList = getDevicesSortedByRssi();
		if (deviceList.isEmpty()) {
			return "";
		}

		// Config name of the device with the strongest average RSSI, or an empty string for an
		// empty store.
		return deviceList.get(0).getConfig().getName();
	}

	public String getMeshGroupId() {
		return meshGroupId;
	}

	public NodeAddress findNodeAddress() {
		List<BleDeviceBase> deviceList = new ArrayList<>(devicesByAddress.values());
		String address = null;
		byte nodeId = 0x00;
		int i, j;
		BleDeviceBase device, deviceNext;
		int deviceSize = deviceList.size();
		// Compares each pair once in map iteration order and stops at the first pair with equal
		// node ids; with fewer than two devices or no match, the method returns null.
		for (i = 0; i < deviceSize - 1; i++) {
			device = deviceList.get(i);
			nodeId = device.getConfig().getNodeId();
			for (j = i + 1; j < deviceSize; j++) {
				deviceNext = deviceList.get(j);
				if (nodeId == deviceNext.getConfig().getNodeId()) {
					Logger.log("same nodeId, curAddr = " + device.getAddress() + ", nextAddr = " + deviceNext.getAddress());
					Logger.log("~~~~~~curNodeId = 0x" + Integer.toHexString(nodeId&0xFF) + ", nextNodeId = 0x" + Integer.toHexString(deviceNext.getConfig().getNodeId()&0xFF));
					address = device.getAddress();
					Logger.log("deviceNext.getRssi() = " + deviceNext.getAverageRssiInt() + ", device.getRssi() = " + device.getAverageRssiInt());
					// Prefers the later device only when its average RSSI is strictly higher, so a
					// tie keeps the earlier one.
					if (deviceNext.getAverageRssiInt() > device.getAverageRssiInt()) {
						address = deviceNext.getAddress();
					}
					Logger.log("same nodeId, use device addr =  " + address);
					return new NodeAddress(nodeId, address);
				}
			}
		}

		return null;
	}

	public void removeDevice(String deviceAddress) {
		devicesByAddress.remove(deviceAddress);
	}

	public void setMeshGroupId(String meshGroupId) {
		this.meshGroupId = meshGroupId;
	}

	/**
	 * Result of findNodeAddress: the shared node id and the address chosen for it.
	 */
	public final class NodeAddress {
		final byte nodeId;
		final String address;

		public NodeAddress(byte nodeId, String address) {
			this.nodeId = nodeId;
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

	}

	@Override
	public String toString() {
		return "store = " + getDevicesSortedByName();
	}

}
