/*
 * Shows one row per BLE device for the ungroup screen. getView reuses rows through a holder kept
 * in the view tag and fills in the name, signal and battery from each device. It checks
 * AppState.selectedRxDevices by address to choose the arrow image. Each row has two buttons, the
 * arrow and test-speaker buttons. Each button carries its row position in its tag and shares one
 * listener across all rows, so the listeners look up the device by that position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.TabMainFragment;
import com.ti.ble.model.BleDeviceBase;

import common.AppState;

import java.util.List;

/**
 * List adapter for the ungroup screen. Each row shows one device, marks it when it is in
 * AppState.selectedRxDevices, and carries a test-speaker button.
 */
public class UngroupDeviceAdapter extends BaseAdapter {

	private Context context;
	private int itemCount = 0;
	private int itemLimit = 10000;
	private LayoutInflater inflater;
	private List<BleDeviceBase> devices;
	private int itemHeight;
	private TabMainFragment.GroupToggleClickListener arrowListener;
	private TabMainFragment.TestSpeakerClickListener testSpeakerListener;
	
	public UngroupDeviceAdapter(Context context, List<BleDeviceBase> devices, TabMainFragment.TestSpeakerClickListener testSpeakerClickListener, TabMainFragment.GroupToggleClickListener arrowClickListener) {
		this.context = context;
		this.devices = devices;
		this.testSpeakerListener = testSpeakerClickListener;
		arrowListener = arrowClickListener;
		itemCount = devices.size();		
		inflater = LayoutInflater.from(context);
		// Integer scaling of the screen width: 1088 gives 140, and 1080 gives 138 after
		// truncation.
		itemHeight = AppState.screenWidth * 140 / 1088;
	}

	/**
	 * Swaps only the list reference; getCount reads this list, so the rows change once the list
	 * view redraws after notifyDataSetChanged.
	 */
	public void setDevices(List<BleDeviceBase> devices) {
		this.devices = devices;
		itemCount = devices.size();
	}	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, so they shift whenever the list is reordered or replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UngroupDeviceHolder deviceViewHolder;
		int listItemIndex = position;
		// With no row to recycle, a new row is inflated and its six views are looked up once. The
		// holder is kept in the tag, so reused rows skip findViewById.
		if (convertView == null) {
			deviceViewHolder = new UngroupDeviceHolder();
			convertView = inflater.inflate(R.layout.ungroupdevicelist_item, null);
			
			deviceViewHolder.devicePic = (ImageView) convertView.findViewById(R.id.devicePic_iv);
			
			deviceViewHolder.nameText = (TextView) convertView.findViewById(R.id.deviceName_tv);
			deviceViewHolder.batteryIcon = (ImageView) convertView.findViewById(R.id.batterlevel_Iv);
			deviceViewHolder.rssiText = (TextView) convertView.findViewById(R.id.signalRssi_tv);			
			deviceViewHolder.arrowButton = (ImageButton)convertView.findViewById(R.id.listitemarrow_btn);
			deviceViewHolder.testSpeakerButton = (ImageButton)convertView.findViewById(R.id.testspeakeritem_btn);
			
			convertView.setTag(deviceViewHolder);

		} else {
			deviceViewHolder = (UngroupDeviceHolder) convertView.getTag();
		}	

		BleDeviceBase device = devices.get(listItemIndex);
		deviceViewHolder.nameText.setText(device.getName());
		// An average of -60 gives "Signal strength -60dB".
		deviceViewHolder.rssiText.setText("Signal strength " + String.valueOf(device.getAverageRssiInt())+ "dB");
		deviceViewHolder.batteryIcon.setImageDrawable(AppState.getBatteryIcon(context, device.getStoredDataStatus().getDataStatus()));
		// Mark the device if it is already in the ungroup selection
		boolean isSelected = false;
		// The scan compares addresses, not object identity, so a separate BleDeviceBase instance
		// for the same device still shows as selected. It stops at the first match.
		for (int count = 0; count < AppState.selectedRxDevices.size(); count++) {
			if (AppState.selectedRxDevices.get(count).getAddress().equals(device.getAddress())) {
				isSelected = true;
				break;
			}
		}

		if (isSelected == false) {
			deviceViewHolder.arrowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_n));
		} else {
			deviceViewHolder.arrowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_p));
		}
		
		// Both button tags are set on every bind because a recycled row may now show a different
		// position. A stale tag would send the click to the wrong device.
		deviceViewHolder.arrowButton.setTag(Integer.valueOf(position));
		deviceViewHolder.arrowButton.setOnClickListener(this.arrowListener);
		deviceViewHolder.testSpeakerButton.setTag(Integer.valueOf(position));
		deviceViewHolder.testSpeakerButton.setOnClickListener(this.testSpeakerListener);
		// When AppState.currentModel equals 0x61 the row shows scandevicelunasolarx; any other
		// value shows scandeviceluna.
		if (AppState.currentModel == 0x61) {
			deviceViewHolder.devicePic.setImageDrawable(context.getResources().getDrawable(R.drawable.scandevicelunasolarx));
		} else {
			deviceViewHolder.devicePic.setImageDrawable(context.getResources().getDrawable(R.drawable.scandeviceluna));
		}	
		deviceViewHolder.devicePic.setTag(Integer.valueOf(position));

		return convertView;
	}

	/**
	 * One holder is made per inflated row and reused with it. Compared with the pairing list, it
	 * adds testSpeakerButton.
	 */
	private static class UngroupDeviceHolder {
		private ImageView devicePic;		
		private TextView nameText;
		private ImageView batteryIcon;
		private TextView rssiText;	
		private ImageButton arrowButton;
		private ImageButton testSpeakerButton;
	}

}
