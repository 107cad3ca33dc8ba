/*
 * Tracks one scanned mesh device. Each scan result, at construction and on every update, is
 * re-parsed for service data carrying a two-byte marker, and the decoded fields are written into a
 * DeviceState that getConfig exposes. Parsing stops at the first matching entry. A scan counter,
 * reset and incremented by callers, decides when isDisabled turns true.
 */
package app.ble;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceModel;
import com.ti.ble.model.ScannedDevice;

import java.util.Iterator;

public class BleScanDevice extends BleDeviceBase {
	/**
	 * isDisabled (unresponsive) needs more than 4 counted scans, so it first becomes true on the fifth increment.
	 */
	private final int threshold = 4;
	private int scanCount;
	// mesh group_set: the group id is read by getGid, the speaker's config id (which names a group it heads) by getCid
	private DeviceState deviceState = new DeviceState() {
		@Override
		public int getGroupId() {
			// Returns the whole statusFlags word stored by setGid, not a separate group field.
			return getCid();
		}

		@Override
		public void setConfigId(int cid) {
			// Routes a config id into setGid, so it becomes statusFlags and, when bit 7 is set,
			// also updates the wifi and power flags.
			setGid(cid);
		}
	};

	public BleScanDevice(ScanResult scanResult) {
		super(scanResult);
		// Field initializers have run once super returns, so deviceState already exists when
		// parsing starts here.
		parseScanResult(scanResult);
		this.setDeviceModel(MonsterBleDeviceModel.mesh);
	}

	private void parseScanResult(ScanResult scanResult) {
		if (scanResult == null)
			return;
		if (scanResult.getScanRecord() == null)
			return;
		try {
			Iterator<ParcelUuid> iterator = scanResult.getScanRecord().getServiceData().keySet().iterator();
			while (iterator.hasNext()) {
				ParcelUuid parcelUuid = iterator.next();
				byte[] data = scanResult.getScanRecord().getServiceData(parcelUuid);
				
				if (data == null)
					continue;
				// Indices 22 and 23 are read next, so the data needs at least 24 bytes.
				if (data.length <= 23)
					continue;
				// only service data marked with 0x89 0x89 at offset 22 is parsed
				if (data[22] == (byte) 0x89 && data[23] == (byte) 0x89) {
					deviceState.setInRange(true);
					final String fullUUID = parcelUuid.toString();
					// Keeps characters 4 through 7 of the UUID string, the four hex digits that
					// follow the leading four.
					deviceState.setGroupId(fullUUID.substring(4, 8));
					deviceState.setRawType(data[1]);
					if(data[0]==1){
						// The unsigned top two bits of data[3] give 0 to 3; for example 0x40 gives
						// 1, so connectable, while 0x3F gives 0.
						int t =  (data[3] & 0xff) >> 6;
						boolean newConnectStatus = t != 0;
						// Compared with the flag stored through setConnected. This method only
						// ever writes true, so once set, the changed flag stays set across later
						// scans.
						if (newConnectStatus != deviceState.isConnectedFlag()) {
							deviceState.setStateChangedFlag(true);
						}
						deviceState.setConnectable(newConnectStatus);
					}
					break;
				}
				else
					continue;
			}
		} catch (Exception ex) {
			// A failure partway through an entry leaves any fields already written in place.
			ex.printStackTrace();
		}
	}

	@Override
	public void updateScanResult(ScanResult scanResult) {
		super.updateScanResult(scanResult);
		parseScanResult(scanResult);
	}

	public void resetScanCount() {
		scanCount = 0;
	}

	public void incrementScanCount() {
		scanCount++;
	}
	@Override
	public ScannedDevice getConfig() {
		return deviceState;
	}
	public boolean isDisabled() {
		return scanCount > threshold;
	}

	@Override
	public String toString() {
		return super.toString() + ", isStateChangedOfConnectedByOthersFromScanResult = "
				+ deviceState.isStateChanged();
	}

}
