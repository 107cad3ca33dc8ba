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
}
