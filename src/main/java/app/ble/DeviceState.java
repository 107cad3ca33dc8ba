/*
 * Holds the decoded state of a scanned device behind the ScannedDevice accessors. Many accessors
 * read a field set under another name: getName returns the string from setGroupId, getGid the
 * value from setCid, getPid the value from setRssi, getNodeId the byte from setRawType, and
 * isConnectedByOthers the connectable flag. The packed statusFlags word written by setGid supplies
 * the model bits (16 to 23) and the rx count (bits 8 to 15). When bit 7 is set, it also supplies
 * the wifi and power flags.
 */
package app.ble;

import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.ScannedDevice;

import util.Logger;

public class DeviceState implements ScannedDevice {
	private boolean wifiTxActive;
	
	private boolean on;
	private boolean connectable = false;
	private boolean stateChanged = false;
	private boolean connectedByOthers = false;
	private boolean inRange = false;
	private boolean locked = false;
	
	private byte groupId;
	private int statusFlags;
	private String wifiTx = "0";
	private int volume;
	private int level;
	
	
	/**
	 * Keeps bits 16 to 23 in place without shifting, so callers compare the result against values
	 * such as 0x61 << 16.
	 */
	private int getModelBits(){
		return statusFlags & 0xff0000;
	}
	@Override
	public String getName() {
		return wifiTx;
	}

	@Override
	public boolean isConnected() {
		return wifiTxActive;
	}

	@Override
	public int getCount() {
		// Returns the same unshifted model bits as getModelBits.
		return statusFlags & 0xff0000;
	}

	@Override
	public boolean isConnectedByOthers() {
		return connectable;
	}

	@Override
	public int getGid() {
		return level;
	}

	@Override
	public void setGid(int gid) {
		this.statusFlags = gid;
		// bit 7 marks that the wifi and power bits are valid
		if ((gid & (1 << 7)) != 0) {
			// For example, gid 0x610083 has bit 7 set, bit 0 set so wifiTxActive is true, and bit
			// 1 set so on is true.
			setWifiTxActive((statusFlags & (1 << 0)) != 0);
			setOn((statusFlags & (1 << 1)) != 0);
			Logger.log("wifiTx = " + isConnected() + ", ison = " + isOn());
		}
	}

	@Override
	public int getCid() {
		return statusFlags;
	}

	@Override
	public void setCid(int cid) {
		this.level = cid;
	}

	@Override
	public byte getNodeId() {
		return groupId;
	}

	@Override
	public int getPid() {
		return volume;
	}

	@Override
	public void setConnected(boolean conned) {
		this.connectedByOthers = conned;
	}

	@Override
	public com.ti.ble.model.MonsterBleDeviceConfigType getModelConfig() {
		// Keeps this initial constant when the model bits match none of the branches. For example,
		// statusFlags 0x0B2A00 masks to 0x0B0000 and takes the 0x0b branch.
		MonsterBleDeviceConfigType mbdct = MonsterBleDeviceConfigType.LUNA;
		// 1 << 17 equals 0x02 << 16.
		if(this.getModelBits() == (1 << 17)){
			mbdct = MonsterBleDeviceConfigType.Solara;
		}else if(this.getModelBits() == (0x60 << 16)){
			mbdct = MonsterBleDeviceConfigType.LUNA;
		}else if(this.getModelBits() == (0x61 << 16)){
			mbdct = MonsterBleDeviceConfigType.SOLARX;
		}else if(this.getModelBits() == (0x0e << 16)){
			// The 0x0e and 0x1c branches both select this same constant.
			mbdct = MonsterBleDeviceConfigType.GloAndSolaraFlame;
			
		}else if(this.getModelBits() == (0x0b << 16)){
			mbdct = MonsterBleDeviceConfigType.RR4;
		}else if(this.getModelBits() == (0x19 << 16)){
			mbdct = MonsterBleDeviceConfigType.RR4ANZ;
		}else if(this.getModelBits() == (0x1c << 16)){
			mbdct = MonsterBleDeviceConfigType.GloAndSolaraFlame;
		}
		return mbdct;
	}
	@Override
	public void setRssi(int rssi) {
		this.volume = rssi;
	}
	@Override
	public boolean isConnectedFlag() {
		return this.connectedByOthers;
	}

	public boolean isOn() {
		return on;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	public void setConnectable(boolean _connectable) {
		this.connectable = _connectable;
	}

	public void setGroupId(String gid) {
		this.wifiTx = gid;
	}


	public void setRawType(byte t) {
		this.groupId = t;
	}
	public void setOn(boolean on) {
		this.on = on;
	}

	public void setStateChangedFlag(boolean state) {
		this.stateChanged = state;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public int getRxCount() {
		// For example, statusFlags 0x613480 gives 0x34.
		return (statusFlags >> 8) & 0xff;
	}
	public void setInRange(boolean b) {
		this.inRange = b;
	}


	public void setWifiTxActive(boolean wifiTxActive) {
		this.wifiTxActive = wifiTxActive;
	}
}
