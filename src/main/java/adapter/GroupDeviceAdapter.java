/*
 * Shows one row per BLE device for choosing devices to pair. getView reuses rows through a holder
 * kept in the view tag and fills in the name, signal and battery from the device. It checks
 * AppState.selectedDevices by address to pick the selected or unselected arrow image. Arrow clicks
 * go to the shared PairItemClickListener, which finds the row from the position stored in the
 * button's tag.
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
import com.jalrarix.monsterble.fragment.GroupFragment;
import com.ti.ble.model.BleDeviceBase;

import common.AppState;

import java.util.List;

/**
 * List adapter for the pairing screen. Each row shows one BleDeviceBase and whether it is already
 * in AppState.selectedDevices.
 */
public class GroupDeviceAdapter extends BaseAdapter {

	private Context context;
	private int itemCount = 0;
	private int itemLimit = 10000;
	private LayoutInflater inflater;
	private List<BleDeviceBase> devices;
	private int itemHeight;
	private GroupFragment.PairItemClickListener actionListener;

	public GroupDeviceAdapter(Context context, List<BleDeviceBase> devices, GroupFragment.PairItemClickListener pairItemClickListener) {
		this.context = context;
		this.devices = devices;
		this.actionListener = pairItemClickListener;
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
		GroupDeviceHolder deviceViewHolder;
		int listItemIndex = position;
		// With no row to recycle, a new row is inflated and its views are looked up once. The
		// holder is kept in the tag, so reused rows skip findViewById.
		if (convertView == null) {
			deviceViewHolder = new GroupDeviceHolder();
			convertView = inflater.inflate(R.layout.pairgroupdevicelist_item, null);
			
			deviceViewHolder.devicePic = (ImageView) convertView.findViewById(R.id.devicePic_iv);
			
			deviceViewHolder.nameText = (TextView) convertView.findViewById(R.id.deviceName_tv);
			deviceViewHolder.batteryIcon = (ImageView) convertView.findViewById(R.id.batterlevel_Iv);
			deviceViewHolder.rssiText = (TextView) convertView.findViewById(R.id.signalRssi_tv);			
			deviceViewHolder.arrowButton = (ImageButton)convertView.findViewById(R.id.listitemarrow_btn);
			
			convertView.setTag(deviceViewHolder);

		} else {
			deviceViewHolder = (GroupDeviceHolder) convertView.getTag();
		}	

		BleDeviceBase device = devices.get(listItemIndex);
		deviceViewHolder.nameText.setText(device.getName());
		// An average of -60 gives "Signal strength -60dB".
		deviceViewHolder.rssiText.setText("Signal strength " + String.valueOf(device.getAverageRssiInt())+ "dB");
		deviceViewHolder.batteryIcon.setImageDrawable(AppState.getBatteryIcon(context, device.getStoredDataStatus().getDataStatus()));
		// Mark the device if it is already in the pairing selection
		boolean isPaired = false;
		// The scan compares addresses, not object identity, so a separate BleDeviceBase instance
		// for the same device still shows as selected.
		for (int count = 0; count < AppState.selectedDevices.size(); count++) {
			if (AppState.selectedDevices.get(count).getAddress().equals(device.getAddress())) {
				isPaired = true;
				break;
			}
		}

		if (isPaired == false) {
			deviceViewHolder.arrowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_n));
		} else {
			deviceViewHolder.arrowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_p));
		}		
		
		// The position tag is set on every bind because a recycled row may now show a different
		// position.
		deviceViewHolder.arrowButton.setTag(Integer.valueOf(position));
		deviceViewHolder.arrowButton.setOnClickListener(this.actionListener);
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

	private static class GroupDeviceHolder {
		private ImageView devicePic;		
		private TextView nameText;
		private ImageView batteryIcon;
		private TextView rssiText;	
		private ImageButton arrowButton;
	}

}
