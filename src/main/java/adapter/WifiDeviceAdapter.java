/*
 * Shows one row per BLE device with a TX, RX or TBD label. The label is worked out from the
 * device's connection state and configured receiver count, and it also decides whether the arrow
 * button shows. getView reuses rows through a holder kept in the view tag and fills in the name,
 * signal and battery. Arrow clicks go to the shared ScanItemClickListener with the row position in
 * the button's tag.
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

public class WifiDeviceAdapter extends BaseAdapter {

	private Context context;
	private int itemCount = 0;
	private int itemLimit = 10000;
	private LayoutInflater inflater;
	private List<BleDeviceBase> devices;
	private int itemHeight;
	private GroupFragment.ScanItemClickListener arrowListener;
	private GroupFragment.LongClickBlocker selectListener;
	
	public WifiDeviceAdapter(Context context, List<BleDeviceBase> devices, GroupFragment.LongClickBlocker longClickBlocker, GroupFragment.ScanItemClickListener scanItemClickListener) {
		this.context = context;
		this.devices = devices;
		this.selectListener = longClickBlocker;
		arrowListener = scanItemClickListener;
		itemCount = devices.size();		
		inflater = LayoutInflater.from(context);
		// Integer scaling of the screen width: 1088 gives 150, and 1080 gives 148 after
		// truncation.
		itemHeight = AppState.screenWidth * 150 / 1088;
	}

	/**
	 * Swaps only the list reference; getCount reads this list, so the rows change once the list
	 * view redraws after notifyDataSetChanged.
	 */
	public void setDevices(List<BleDeviceBase> devices) {
		this.devices = devices;
		itemCount = devices.size();
	}	
	
	public void setItemLimit(int itemLimit) {
		this.itemLimit = itemLimit;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WifiDeviceHolder wifiDeviceViewHolder;
		int listItemIndex = position;
		// With no row to recycle, a new row is inflated and its views, including the mode label,
		// are looked up once. The holder is kept in the tag for reuse.
		if (convertView == null) {
			wifiDeviceViewHolder = new WifiDeviceHolder();
			convertView = inflater.inflate(R.layout.wifidevicelist_item, null);
			
			wifiDeviceViewHolder.devicePic = (ImageView) convertView.findViewById(R.id.devicePic_iv);
			
			wifiDeviceViewHolder.nameText = (TextView) convertView.findViewById(R.id.deviceName_tv);
			wifiDeviceViewHolder.batteryIcon = (ImageView) convertView.findViewById(R.id.batterlevel_Iv);
			wifiDeviceViewHolder.rssiText = (TextView) convertView.findViewById(R.id.signalRssi_tv);
			wifiDeviceViewHolder.txRxModeText = (TextView) convertView.findViewById(R.id.deviceTxRxMode_tv);
			wifiDeviceViewHolder.arrowButton = (ImageButton)convertView.findViewById(R.id.listitemarrow_btn);
			
			convertView.setTag(wifiDeviceViewHolder);

		} else {
			wifiDeviceViewHolder = (WifiDeviceHolder) convertView.getTag();
		}	

		BleDeviceBase device = devices.get(listItemIndex);
		// Receivers hide the arrow button; transmitters and undecided devices show it
		if (device.isConnectedByOthers()) {
			wifiDeviceViewHolder.txRxModeText.setText("TX");
			wifiDeviceViewHolder.arrowButton.setVisibility(View.VISIBLE);
		} else if (device.getConfig().getRxCount() > 0) {
			wifiDeviceViewHolder.txRxModeText.setText("RX");
			// INVISIBLE keeps the button's space in the layout, so RX rows line up with the
			// others. Every branch sets the visibility, so a recycled row never keeps the wrong
			// state.
			wifiDeviceViewHolder.arrowButton.setVisibility(View.INVISIBLE);
		} else {
			wifiDeviceViewHolder.txRxModeText.setText("TBD");
			wifiDeviceViewHolder.arrowButton.setVisibility(View.VISIBLE);
		}
		wifiDeviceViewHolder.nameText.setText(device.getName());
		// An average of -60 gives "Signal strength -60dB".
		wifiDeviceViewHolder.rssiText.setText("Signal strength " + String.valueOf(device.getAverageRssiInt())+ "dB");
		wifiDeviceViewHolder.batteryIcon.setImageDrawable(AppState.getBatteryIcon(context, device.getStoredDataStatus().getDataStatus()));
		// The position tag is set on every bind because a recycled row may now show a different
		// position.
		wifiDeviceViewHolder.arrowButton.setTag(Integer.valueOf(position));
		wifiDeviceViewHolder.arrowButton.setOnClickListener(this.arrowListener);
		
		// When AppState.currentModel equals 0x61 the row shows scandevicelunasolarx; any other
		// value shows scandeviceluna.
		if (AppState.currentModel == 0x61) {
			wifiDeviceViewHolder.devicePic.setImageDrawable(context.getResources().getDrawable(R.drawable.scandevicelunasolarx));
		} else {
			wifiDeviceViewHolder.devicePic.setImageDrawable(context.getResources().getDrawable(R.drawable.scandeviceluna));
		}	
		wifiDeviceViewHolder.devicePic.setTag(Integer.valueOf(position));

		return convertView;
	}

	private static class WifiDeviceHolder {
		private ImageView devicePic;		
		private TextView nameText;
		private ImageView batteryIcon;
		private TextView rssiText;	
		private TextView txRxModeText;
		private ImageButton arrowButton;
	}

}
