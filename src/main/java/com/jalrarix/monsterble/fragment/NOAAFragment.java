/*
 * Lets the user switch NOAA on or off and pick a channel from 1 to 7. Both are written as one
 * control byte to the selected device through MonsterBleController. While the fragment is visible
 * it registers a GATT callback and, on a mesh controller, turns the system timer on. system_state
 * notifications for the selected device's address go through a main-looper handler, which re-reads
 * the device's stored radio mode. NOAA mode reloads the switch and channel from the stored NOAA
 * byte and closes any dialog. Any other mode opens a confirm dialog: cancel resends the current
 * control, OK posts ShowEqFragmentEvent on EventBus. Every switch change and row tap sends the
 * control at once.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.gatt.GattDataCallback;
import app.holder.ShowEqFragmentEvent;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.MonsterBleController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;
import org.greenrobot.eventbus.EventBus;

public class NOAAFragment extends SupportFragment {
	private View rootView;
	private Context context;
	private ListView channelListView;
	private TextView enableLabel;
	private TextView disableLabel;
	private SwitchCompat enableSwitch;
	private ChannelAdapter channelAdapter;
	private FragmentHandler handler;
	private AlertDialog confirmDialog;

	private MonsterBleController monsterManager = MonsterBleController.getInstance();

	/**
	 * Holds the fragment through a weak reference and runs on the main looper. GATT data is
	 * therefore handled on the UI thread, and a message is dropped once the fragment has been
	 * collected.
	 */
	private static class FragmentHandler extends Handler {
		private final WeakReference<NOAAFragment> fragmentRef;

		private FragmentHandler(NOAAFragment fragment) {
			super(Looper.getMainLooper());
			fragmentRef = new WeakReference<NOAAFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NOAAFragment fragment = fragmentRef.get();
			if(fragment == null)
				return;

			// 101: system state changed, 300: dialog cancelled, 310: dialog confirmed
			switch(msg.what) {
				case 101:
					fragment.refreshOnSystemState();
					break;
				case 300:
					fragment.sendNoaaControl();
					break;
				case 310:
					EventBus.getDefault().post(new ShowEqFragmentEvent());
					break;
			}
		}
	}

	/**
	 * Returns early on a null attribute, an empty address, no selected device or a different
	 * address. Only system_state passes through, as message 101.
	 */
	private GattDataCallback bleListener = new GattDataCallback() {
		@Override
		public void onGattData(String bleAddress, final MonsterGattServiceAttr attr, byte[] data, int tag, MonsterDataActionType type) {
			Logger.debug("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + HexUtil.toHexString(data) + ", type = " + type);

			if(attr == null || TextUtils.isEmpty(bleAddress))
				return;

			BleDeviceBase deviceBase = monsterManager.getSelectedDevice();

			if(deviceBase == null)
				return;

			if(!bleAddress.equals(deviceBase.getAddress()))
				return;

			switch(attr) {
				case system_state:
					handler.sendEmptyMessage(101);
					break;
			}
		}
	};

	/**
	 * Kept in a field so refreshSwitchState can detach it and attach it again.
	 */
	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			sendNoaaControl();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = _mActivity;
		// Created here, before onSupportVisible registers the callback that posts to it.
		handler = new FragmentHandler(this);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_noaa, null);

		enableLabel = (TextView) rootView.findViewById(R.id.switchTxtEnable);
		disableLabel = (TextView) rootView.findViewById(R.id.switchTxtDisable);

		TypeFaceUtil.applyTypeFace(getContext(), enableLabel, TypeFaceUtil.TypeFaceMode.HelveticaBold);
		TypeFaceUtil.applyTypeFace(getContext(), disableLabel, TypeFaceUtil.TypeFaceMode.HelveticaBold);

		enableSwitch = (SwitchCompat)rootView.findViewById(R.id.switchEnable);

		channelListView = (ListView)rootView.findViewById(R.id.listView);

		final List<Channel> channels = new ArrayList<>();

		// Channel numbers 1 to 7 equal list position + 1, which the row click handler relies on.
		for (int i = 1; i <= 7; i++) {
			Channel channel = new Channel();
			channel.label = getString(R.string.noaa_channel_number, i);
			channel.channelNumber = i;
			channels.add(channel);
		}

		// -1 because getView inflates noaa_channel_item itself.
		channelAdapter = new ChannelAdapter(getContext(), -1, channels);
		channelListView.setAdapter(channelAdapter);

		channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("position = " + position);
				// Example: tapping position 0 selects channel 1.
				channelAdapter.setSelectedChannel(position + 1);
				channelAdapter.notifyDataSetChanged();
				sendNoaaControl();
			}
		});

		return rootView;
	}

	@Override
	public void onSupportVisible() {
		super.onSupportVisible();
		Logger.debug("NOAAFragment onSupportVisible");

		// The mesh flag set here is cleared in onSupportInvisible(), and the listener added here is
		// removed there; keep the two in step.
		if(monsterManager.isMeshController()) {
			BleMeshManager manager = (BleMeshManager)monsterManager.getDeviceController();
			manager.setSystemTimerActive(true);
		}

		// The UI is loaded from the stored status before the callback starts delivering updates.
		refreshSwitchState();
		monsterManager.addGattDataCallback(bleListener);
	}

	@Override
	public void onSupportInvisible() {
		super.onSupportInvisible();
		Logger.debug("NOAAFragment onSupportInvisible");

		if(monsterManager.isMeshController()) {
			BleMeshManager manager = (BleMeshManager)monsterManager.getDeviceController();
			manager.setSystemTimerActive(false);
		}

		monsterManager.removeGattDataCallback(bleListener);
	}

	private void sendNoaaControl() {
		BleDeviceBase device = monsterManager.getSelectedDevice();
		// With no selected device an empty address is passed, and the control is still sent.
		String bleAddress = device != null ? device.getAddress() : "";

		// low bits hold the channel, bit 7 set means NOAA is disabled
		int control = channelAdapter.getSelectedChannel();
		if(!enableSwitch.isChecked()) {
			// Example: channel 3 with the switch off gives 0x03 | 0x80 = 0x83.
			control |= 0x80;
		}

		Logger.debug("controlNOAA freq = 0x" + Integer.toHexString(control));

		monsterManager.setNoaaChannel(bleAddress, control);
	}

	private void dismissDialog() {
		if(confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	private void refreshSwitchState() {
		BleDeviceBase device = monsterManager.getSelectedDevice();
		// Without a selected device this defaults to 129 (0x81): bit 7 is set, so the switch is
		// off, and the channel is 1. The mask keeps only the low 8 bits.
		int state = device != null ? device.getStoredDataStatus().getNoaaChannel() : 129;
		state &= 0xff;

		// The listener is detached while the switch is set from stored data, so this change does
		// not call sendNoaaControl. It is attached again right after.
		enableSwitch.setOnCheckedChangeListener(null);
		enableSwitch.setChecked((state & 0x80) != 0x80);
		enableSwitch.setOnCheckedChangeListener(switchListener);
		// The channel comes from the low four bits. Example: 0x83 gives switch off and channel 3.
		channelAdapter.setSelectedChannel(state & 0x0f);
		channelAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns at once if a dialog is already showing, so repeated system_state messages do not
	 * stack dialogs. The dialog cannot be cancelled by touch or back, so only its two buttons
	 * close it. Each button clears confirmDialog and posts its message id when that id is
	 * positive.
	 */
	private void showConfirmDialog(String text, final int yesMessage, final int noMessage) {
		if(confirmDialog != null) {
			if (confirmDialog.isShowing())
				return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.my_dialog);

		if(text != null) {
			dialogBuilder.setMessage(text);
		}

		dialogBuilder.setCancelable(false);

		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				confirmDialog = null;

				if(noMessage > 0) {
					handler.sendEmptyMessage(noMessage);
				}
			}
		});

		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				confirmDialog = null;

				if(yesMessage > 0) {
					handler.sendEmptyMessage(yesMessage);
				}
			}
		});

		confirmDialog = dialogBuilder.create();
		confirmDialog.show();
	}

	private void showNoaaPopup() {
		// 310 is posted on OK and 300 on cancel, matching the handler's cases.
		showConfirmDialog(getString(R.string.noaa_do_pop), 310, 300);
	}

	/**
	 * Does nothing when no device is selected.
	 */
	private void refreshOnSystemState() {
		BleDeviceBase device = monsterManager.getSelectedDevice();
		if(device != null) {
			MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();

			switch(storedDataStatus.getRadioMode()) {
				default:
					showNoaaPopup();
					break;
				case MSDSRadioModeNOAA:
					refreshSwitchState();
					dismissDialog();
					break;
			}
		}
	}

	private class Channel {
		String label;
		int channelNumber;
	}

	private class ChannelHolder {
		TextView channelText;
	}

	private class ChannelAdapter extends ArrayAdapter<Channel> {

		private final Context context;
		/**
		 * Stays 0 until refreshSwitchState or a tap sets it. No row has channel 0, so before that
		 * no row is highlighted.
		 */
		private int selectedChannel;

		public ChannelAdapter(Context context, int textViewResourceId, List<Channel> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		public int getSelectedChannel() {
			return selectedChannel;
		}

		public void setSelectedChannel(int selectedChannel) {
			this.selectedChannel = selectedChannel;
		}

		/**
		 * Uses the same holder pattern as the model list. setSelected on the text view marks the
		 * row whose number equals selectedChannel.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChannelHolder holder = null;

			if (convertView != null) {
				holder = (ChannelHolder) convertView.getTag();
			} else {
				holder = new ChannelHolder();

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.noaa_channel_item, null);
				holder.channelText = (TextView) convertView.findViewById(R.id.txtChannel);

				convertView.setTag(holder);
			}

			Channel item = getItem(position);

			if (item != null) {
				holder.channelText.setText(item.label);
				holder.channelText.setSelected(selectedChannel == item.channelNumber);
			}

			return convertView;
		}
	}
}
