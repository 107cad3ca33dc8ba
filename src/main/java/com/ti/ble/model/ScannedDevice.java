package com.ti.ble.model;

/**
 * Config read from a scan. BleDeviceStore relies on pid for deduplication, gid for ordering, and
 * nodeId for collision lookup.
 */
public interface ScannedDevice {

	public String getName();
	
	public boolean isConnected();
	
	public int getCount();
	
	public boolean isConnectedByOthers();
	
	public int getGid();
	public void setGid(int gid);
	
	public int getCid();
	public void setCid(int cid);
	
	public byte getNodeId();

	public int getPid();
	
	public void setConnected(boolean connected);
	
	public MonsterBleDeviceConfigType getModelConfig();
	
	public void setRssi(int rssi);
	
	public boolean isConnectedFlag();

	/** True when the speaker refuses to join a group. */
	public boolean isLocked();

	/** Number of receivers a transmitter serves (bits 8..15 of the status word). */
	public int getRxCount();

	public default int getGroupId() {
		return getGid();
	}

	public default int getJoinedGroupId() {
		return getGid();
	}

	/** The 3-byte config id (0 when not configured). */
	public default int getDeviceType() {
		return getCid();
	}

	public default String getGroupIdString() {
		return getName();
	}

	public default MonsterBleDeviceConfigType getConfigType() {
		return getModelConfig();
	}

	public default void setConfigId(int cid) {
		setCid(cid);
	}
}
