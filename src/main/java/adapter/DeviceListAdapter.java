/*
 * Fills a list view with one row per BLE device, showing its name, averaged signal strength,
 * battery icon, power toggle state and a device picture. getView reuses recycled rows through a
 * holder cached in each row's tag, then rebinds every widget from the device at that position. The
 * arrow and power buttons share listeners supplied by the fragment. Each button's tag holds the
 * row position, with an extra bit added when the controller reports the device as not connected,
 * so one listener can recover both facts from the clicked view. setDevices only replaces the
 * backing list and does not itself call notifyDataSetChanged.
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
import com.ti.ble.protocol.MonsterBleController;
import common.AppState;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private Context context = null;
	private int count = 0;
	private List<BleDeviceBase> devices = null;
	private TabMainFragment.DeviceSelectClickListener arrowClickListener = null;
	private TabMainFragment.PowerToggleClickListener powerClickListener = null;
	private int maxDevices = 10000;
	private LayoutInflater inflater = null;
    private int iconWidth = 0;
    /**
     * Singleton controller taken once at construction; each bind asks it whether the row's device
     * address is connected.
     */
    private MonsterBleController bleManager = MonsterBleController.getInstance();
	public DeviceListAdapter(Context context,  List<BleDeviceBase> devices,
                             TabMainFragment.DeviceSelectClickListener arrowClickListener, TabMainFragment.PowerToggleClickListener powerClickListener) {
		this.context = context;
		this.devices = devices;
		this.arrowClickListener = arrowClickListener;
		this.powerClickListener = powerClickListener;
		count = devices.size();
		inflater = LayoutInflater.from(context);
        // Integer arithmetic multiplies before dividing to keep precision: a 1080 px wide screen
        // gives 1080*140/1088 = 138.
        iconWidth = AppState.screenWidth*140/1088;
	}
	public void setDevices(List<BleDeviceBase> devices)
	{
		this.devices = devices;
		count = devices.size();
	}
	@Override
	public int getCount() {
		// Reads the size of the current list on every call, so a list passed to setDevices is
		// counted on the next layout.
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when devices are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder = null;
        if (null == convertView) {
            holder = new DeviceViewHolder();
            convertView = inflater.inflate(R.layout.connectedroupdevicelist_item, null);

            holder.icon =(ImageView)convertView.findViewById(R.id.devicePic_iv);
            holder.nameText = (TextView) convertView.findViewById(R.id.deviceName_tv);
            holder.batteryIcon = (ImageView) convertView.findViewById(R.id.batterlevel_Iv);
            holder.signalText = (TextView)convertView.findViewById(R.id.signalRssi_tv);
            holder.arrowButton = (ImageButton) convertView.findViewById(R.id.listitemarrow_btn);
            holder.powerButton = (ImageButton)convertView.findViewById(R.id.listitempoweronoff_btn);

            // Caching the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        BleDeviceBase device = devices.get(position);

        holder.nameText.setText(device.getName());
        holder.signalText.setText("Signal strength " +device.getAverageRssiInt()+ "dB");
        holder.batteryIcon.setImageDrawable(AppState.getBatteryIcon(context,
                device.getStoredDataStatus().getDataStatus()));
        // Bit 23 of the tag marks a device that is not connected.
        int tag;
        // The connection check runs on every bind, so a recycled row always reflects the current
        // state rather than that of the row it last showed.
        if(bleManager.isDeviceConnected(device.getAddress())) {
            tag = position;
        } else {
            // For example, position 5 gives tag 5 when connected and 5 | 8388608 = 8388613 when
            // not, so listeners must mask off bit 23 to get the position.
            tag = position | (1 << 23);
        }
        // The tag is reset on every bind because a recycled button still carries the previous
        // row's tag.
        holder.arrowButton.setTag(tag);
        holder.arrowButton.setOnClickListener(arrowClickListener);
        // A device in standby shows the switch-off image, otherwise the switch-on image; the same
        // tag goes on the power button below.
        if(device.getStoredDataStatus().isStandby()){

        	holder.powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
        }else{
        	holder.powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
        }
        holder.powerButton.setTag(tag);
        holder.powerButton.setOnClickListener(powerClickListener);


        // Product type 97 shows the SolarX device picture.
        if(AppState.currentModel==97)
        {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.scandevicelunasolarx));
        }
        else
        {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.scandeviceluna));
        }

		// The picture's tag is the bare position, without the connection bit used on the buttons.
		holder.icon.setTag(position);

		return convertView;
	}

	private static class DeviceViewHolder{
        private ImageView icon;
        private TextView nameText;
        private ImageView batteryIcon;
        private TextView signalText;
        private ImageButton arrowButton;
        private ImageButton powerButton;
    }


}
