/*
 * Feeds a RecyclerView with one row per BLE device taken from the shared MonsterBleController's
 * current device info. Each row shows the device's name, signal, master/slave role, model image,
 * battery, power switch and volume. Row actions (rename, volume, standby) go to the controller,
 * and DeviceChangedEvent or PlayPromptEvent is posted on the default EventBus. The constructor
 * builds the device list, and reloadDevices rebuilds it and asks DeviceListHandler for a redraw
 * 200 ms later. Each redraw is followed 500 ms later by an attempt to show a rename tooltip
 * anchored on the row holder bound at position 0. Each row holder also runs its own main-looper
 * handler for the battery animation, the power-switch re-enable and the play prompt.
 */
package adapter;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.holder.DeviceChangedEvent;
import app.holder.PlayPromptEvent;
import app.holder.ShowEzplayTipsEvent;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.GroupFragment;
import com.jalrarix.monsterble.fragment.TBEzplayFragment;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.ScannedDevice;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;
import tooltip.Tooltip;
import util.Logger;
import util.PreferenceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EzplayAdapter extends RecyclerView.Adapter<EzplayAdapter.DeviceViewHolder> {

	/**
	 * Rows in display order. Devices with isConnectedByOthers are inserted at the front and others
	 * are appended. Example: source order A (by others), B, C (by others) gives [C, A, B]. Never
	 * null after construction.
	 */
	private List<BleDeviceBase> devices;
	private LayoutInflater inflater;
	private final Context context;
	private MonsterBleController mc = MonsterBleController.getInstance();
	/**
	 * Static, so one tooltip is shared by every adapter instance. While it is non-null, showTips
	 * builds no new tooltip; dismissTips clears it.
	 */
	private static Tooltip _tip;
	/**
	 * Set true by showTips. The first dismissal path to see it true clears it before posting
	 * ShowEzplayTipsEvent, so the other path does not post again.
	 */
	private static boolean isNeedToEventBus = true;

	private DeviceListHandler mDeviceListHandler;
	/**
	 * Bound to the main looper, so notifyDataSetChanged runs on the UI thread whichever thread
	 * calls reloadDevices. It holds the adapter weakly, so queued messages do not keep the adapter
	 * reachable.
	 */
	private static class DeviceListHandler extends Handler {
		final int REFRESH_UI = 230;
		final int SHOW_TIPS = 240;

		private final WeakReference<EzplayAdapter> mEzplayAdapterWeakReference;

		private DeviceListHandler(EzplayAdapter ezplayAdapter) {
			super(Looper.getMainLooper());
			this.mEzplayAdapterWeakReference = new WeakReference<>(ezplayAdapter);
		}

		@Override
		public void handleMessage(Message msg) {
			EzplayAdapter outerClass = mEzplayAdapterWeakReference.get();
			// The adapter has been collected, so the message is dropped.
			if (outerClass == null) {
				return;
			}

			switch (msg.what) {
			case REFRESH_UI:
				// Drops any further queued refreshes, so back-to-back requests collapse into one
				// redraw.
				removeMessages(REFRESH_UI);
				outerClass.notifyDataSetChanged();
				// The tooltip is tried half a second later, which gives the rebind triggered by
				// notifyDataSetChanged time to set mDeviceViewHolder.
				sendEmptyMessageDelayed(SHOW_TIPS, 500);
				break;

			case SHOW_TIPS:
				removeMessages(SHOW_TIPS);
				// mDeviceViewHolder is still null if no row at position 0 has been bound; showTips
				// then returns at once.
				outerClass.showTips(outerClass.mDeviceViewHolder);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Holder last bound at position 0; it is used only as the tooltip anchor.
	 */
	private DeviceViewHolder mDeviceViewHolder;

	/**
	 * Keeps only non-null devices that the controller reports connected. Without current device
	 * info, the list starts empty. The selected-device and pairMode rules of reloadDevices are not
	 * applied here.
	 */
	public EzplayAdapter(Context context) {

		this.inflater = LayoutInflater.from(context);
		this.context = context;
		mDeviceListHandler = new DeviceListHandler(this);

		if (mc.getCurrentDeviceInfo() != null) {
			devices = new ArrayList<>();

			for (BleDeviceBase localBleDeviceBase : mc.getCurrentDeviceInfo().getDevices()) {
				if (localBleDeviceBase == null
						|| !mc.isDeviceConnected(localBleDeviceBase
								.getAddress())) {
					continue;
				}

				if (localBleDeviceBase.isConnectedByOthers())
					devices.add(0, localBleDeviceBase);
				else

					devices.add(localBleDeviceBase);

			}
		} else {
			devices = new ArrayList<>();
		}

	}

	/**
	 * Builds the rename tooltip under the holder's name text. It returns early when item is null,
	 * when the "show_tips_on_ezplay" preference is true (it is only read here), or while _tip
	 * still exists.
	 */
	private synchronized void showTips(final DeviceViewHolder item) {
		if (item == null) {
			return;
		}

		boolean isTipsOnScreen = (boolean) PreferenceHelper.get(context,
				"show_tips_on_ezplay", false);
		Logger.debug("showTips-->hadShown = " + isTipsOnScreen);
		if (isTipsOnScreen) {
			return;
		}

		if (_tip == null) {
			Logger.debug("showTips is ready");
			isNeedToEventBus = true;
			// The fragment's static button, when present, is shown and given tipClickListener as a
			// second way to close the tooltip.
			if (TBEzplayFragment.firstStartTipButton != null) {
				TBEzplayFragment.firstStartTipButton.setVisibility(View.VISIBLE);
				TBEzplayFragment.firstStartTipButton.setOnClickListener(tipClickListener);
			}

			Tooltip.Builder _builder = new Tooltip.Builder(item.nameText,
					R.style.Tooltip1).setCancelable(false)
					.setOnDismissListener(new Tooltip.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Undoes what showTips did to the fragment button, then clears _tip
							// through dismissTips so that a later showTips can build a fresh
							// tooltip.
							if (TBEzplayFragment.firstStartTipButton != null) {
								TBEzplayFragment.firstStartTipButton.setVisibility(View.GONE);
								TBEzplayFragment.firstStartTipButton.setOnClickListener(null);
							}
							Logger.debug("dismiss");
							dismissTips();

							if (isNeedToEventBus) {
								isNeedToEventBus = false;
								EventBus.getDefault().post(
										new ShowEzplayTipsEvent());
							}
						}
					}).setDismissOnClick(true).setGravity(Gravity.BOTTOM)
					.setText(R.string.tips_rename);
			// The shown tooltip is kept, so later calls see that it exists and dismissTips can
			// close it.
			_tip = _builder.show();
		}

	}

	/**
	 * One row. It holds the bound device, sends user changes for that device through the
	 * controller, and is its own listener for the power switch.
	 */
	public static class DeviceViewHolder extends RecyclerView.ViewHolder
			implements CompoundButton.OnCheckedChangeListener {
		private ImageView modelImage;

		private ImageView batteryImage;
		private TextView batteryText;

		private TextView standbyText;

		private TextView signalText;
		private TextView nameText;

		private MultiSlider volumeSlider;

		private TextView masterOrSlaveText;

		private SwitchCompat powerSwitch;
		private MonsterBleController mc = MonsterBleController.getInstance();
		private BleDeviceBase device;

		private final Context context;

		private ImageView volumeSubButton;
		private ImageView volumeAddButton;

		/**
		 * Level currently drawn by the charging animation, within 0..10 once set. -1 means not yet
		 * seeded, which lets updateBattery seed it from the stored status.
		 */
		int batteryLevel = -1;

		private final int MAX_RENAME_CHAR = 14;

		private final ViewHolderHandler mViewHolderHandler;
		static final int BATTERY_LEVEL = 400;
		static final int POST_PLAY_PROMPT = 1000;
		static final int POST_POWER_SWITCH = 2500;

		/**
		 * Shows the current name and an edit field. OK trims the input to 14 characters, updates
		 * the device model and the row text, then sends the name to the device and calls
		 * renameDevice, in that order.
		 */
		private void showRenameDialog(String deviceName) {
			AlertDialog.Builder _builder = new AlertDialog.Builder(
					context);
			LayoutInflater _inflater = LayoutInflater.from(context);
			View _dialogLayout = _inflater.inflate(
					R.layout.dialog_rename, null);
			TextView _txtCurrentName = (TextView) _dialogLayout
					.findViewById(R.id.txtCurrentName);
			_txtCurrentName.setText(deviceName);

			final EditText _editNewName = (EditText) _dialogLayout
					.findViewById(R.id.editNewName);
			_editNewName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Beyond 14 characters the text is cut back to 14. The delete re-enters
					// afterTextChanged, but the shorter text no longer meets the condition.
					if (s.length() > MAX_RENAME_CHAR) {
						s.delete(MAX_RENAME_CHAR,
								s.length());
						Toast.makeText(context, R.string.rename_max_14_chars,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			_builder.setView(_dialogLayout);
			_builder.setCancelable(true);
			_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});

			_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String _newName = _editNewName.getText().toString();
					// Names of more than 14 characters are cut to their first 14.
					if (_newName.length() > MAX_RENAME_CHAR) {
						_newName = _newName.substring(0,
								MAX_RENAME_CHAR);
					}
					// The model and the view are updated before the controller calls, so the row
					// shows the new name straight away.
					device.setName(_newName);
					nameText.setText(_newName);

					mc.sendDeviceName(device.getAddress(), _newName);

					mc.renameDevice(device.getAddress(), _newName);

					dialog.dismiss();
				}
			});

			_builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			_builder.create().show();
		}

		/**
		 * Posts DeviceChangedEvent before opening the dialog, and returns true so the long press
		 * is consumed.
		 */
		private View.OnLongClickListener nameLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				EventBus.getDefault().post(new DeviceChangedEvent());

				showRenameDialog(device.getName());
				return true;
			}
		};

		/**
		 * Moves the volume one step for the add or sub button, staying within the slider's min and
		 * max. Example: progress 7 below the max becomes 8 on add, and 8 is sent. When the value
		 * is already at the bound, nothing is sent, redrawn or posted.
		 */
		private View.OnClickListener volumeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Animation _anim = AnimationUtils.loadAnimation(context,
						R.anim.anim_view_click);
				v.startAnimation(_anim);

				// The button stays disabled for the length of the click animation, so repeated
				// taps are ignored while it plays.
				_anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						v.setEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						v.setEnabled(true);
					}
				});
				// Checked after the animation has started, so an unbound row still animates but
				// sends nothing.
				if (device == null) {
					return;
				}
				int _progress = volumeSlider.getProgress();
				Logger.debug("volume = " + _progress);
				boolean _isNeedSend = false;
				if (v == volumeAddButton) {
					if (_progress < volumeSlider.getMax()) {
						_progress = _progress + 1;
						_isNeedSend = true;
					}
				} else if (v == volumeSubButton) {
					if (_progress > volumeSlider.getMin()) {
						_progress = _progress - 1;
						_isNeedSend = true;
					}
				}

				if (_isNeedSend) {
					// The controller takes the volume as a byte.
					mc.setVolume(device.getAddress(),
							(byte) _progress);

					volumeSlider.setProgress(_progress);

					EventBus.getDefault().post(new DeviceChangedEvent());
				}
			}
		};

		/**
		 * Posts PlayPromptEvent only while isAnyProduct holds and the bound device is reported
		 * connected. It is rechecked here because the tap that queued it may be stale.
		 */
		private void postPlayPromptEvent() {
			if (mc.isAnyProduct() && device != null
					&& mc.isDeviceConnected(device.getAddress())) {
				EventBus.getDefault().post(new PlayPromptEvent());
			}
		}

		/**
		 * Runs on the main looper and holds the row weakly, so queued ticks do not keep a dropped
		 * holder reachable.
		 */
		private static class ViewHolderHandler extends Handler {
			private final WeakReference<DeviceViewHolder> mDeviceViewHolderWeakReference;

			private ViewHolderHandler(DeviceViewHolder device) {
				super(Looper.getMainLooper());
				this.mDeviceViewHolderWeakReference = new WeakReference<>(device);
			}

			@Override
			public void handleMessage(Message msg) {
				DeviceViewHolder outerClass = mDeviceViewHolderWeakReference.get();
				if (outerClass == null) {
					return;
				}

				switch (msg.what) {
				case POST_PLAY_PROMPT:
					outerClass.postPlayPromptEvent();
					break;

				case BATTERY_LEVEL:
					// Pending copies are removed before rescheduling, so one 800 ms tick chain
					// runs per holder even if updateBattery queued extra ticks.
					removeMessages(BATTERY_LEVEL);
					if (outerClass.device != null) {
						// the level is in the low 7 bits (0x8a00 marks charging, 0xa264 mains power)
						int _dataStatus = Math.min(outerClass.device
								.getStoredDataStatus().getDataStatus() & 0x7f, 10);

						// step the charging indicator up to full, then restart from the current level
						int _level = outerClass.batteryLevel;
						// Example: stored level 6 and drawn level 9 give 10 next; then 11 exceeds
						// 10 and resets to 6, so the icon cycles 6, 7, 8, 9, 10, 6. A drawn level
						// below the stored one jumps straight to the stored level.
						_level++;
						if (_level < _dataStatus || _level > 10) {
							_level = _dataStatus;
						}

						outerClass.batteryLevel = _level;

						outerClass.batteryImage.setImageLevel(_level);

					}

					// Rescheduled on every tick, bound or not. Only updateBattery, seeing
					// isConnected() false on the status, removes the chain, apart from the holder
					// being collected.
					sendEmptyMessageDelayed(BATTERY_LEVEL, 800);

					break;

				// Re-enables a disabled power switch once the wait after a toggle or bind ends.
				// With a mesh controller whose stored status is still flagged enabled, the flag is
				// cleared and the switch stays disabled for another 3.5 s round. The switch is
				// therefore re-enabled only on a round that finds the flag false.
				case POST_POWER_SWITCH:
					removeMessages(POST_POWER_SWITCH);

					if (!outerClass.powerSwitch.isEnabled()) {
						boolean _enabled = true;
						if (outerClass.mc.isMeshController()
								&& outerClass.device.getStoredDataStatus()
										.isEnabled()) {
							outerClass.device.getStoredDataStatus()
									.setEnabled(false);

							_enabled = false;
							sendEmptyMessageDelayed(POST_POWER_SWITCH, 3500);
						}
						outerClass.powerSwitch.setEnabled(_enabled);
					}
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Finds the row views and applies product-based visibility once, at creation; binding does
		 * not change that visibility.
		 */
		public DeviceViewHolder(EzplayAdapter adapter, View itemView) {
			super(itemView);

			mViewHolderHandler = new ViewHolderHandler(this);

			context = adapter.getContext();

			modelImage = (ImageView) itemView.findViewById(R.id.imgModel);

			// The tap handler is attached only if isAnyProduct holds at creation. The prompt goes
			// through the handler, where postPlayPromptEvent rechecks the product and the
			// connection.
			if (mc.isAnyProduct()) {
				modelImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.anim_view_click));
						mViewHolderHandler.sendEmptyMessage(POST_PLAY_PROMPT);
					}
				});
			}

			batteryImage = (ImageView) itemView.findViewById(R.id.imgBattery);
			batteryText = (TextView) itemView.findViewById(R.id.txtBattery);
			standbyText = (TextView) itemView.findViewById(R.id.txtStandbyOn);

			signalText = (TextView) itemView.findViewById(R.id.txtSignalRSSI);
			nameText = (TextView) itemView.findViewById(R.id.txtName);
			nameText.setOnLongClickListener(nameLongClickListener);

			volumeSlider = (MultiSlider) itemView
					.findViewById(R.id.multiSlider);

			masterOrSlaveText = (TextView) itemView
					.findViewById(R.id.txtMasterOrSlave);

			powerSwitch = (SwitchCompat) itemView
					.findViewById(R.id.switchOn);
			powerSwitch.setOnCheckedChangeListener(this);

			if (mc.isRr4() || mc.isRr4Anz() || mc.isPaProduct()
					|| mc.isRetroAndDecora() || mc.isLiuRetro()) {
				masterOrSlaveText.setVisibility(View.INVISIBLE);
			} else {
				masterOrSlaveText.setVisibility(View.VISIBLE);
			}

			if (mc.isPaProduct() || mc.isRetroAndDecora()
					|| mc.isLiuRetro()) {
				batteryImage.setVisibility(View.INVISIBLE);
				batteryText.setVisibility(View.INVISIBLE);
			} else {
				batteryImage.setVisibility(View.VISIBLE);
				batteryText.setVisibility(View.VISIBLE);
			}

			volumeSubButton = (ImageView) itemView
					.findViewById(R.id.volumeSub);
			volumeAddButton = (ImageView) itemView
					.findViewById(R.id.volumeAdd);

			volumeSubButton.setOnClickListener(volumeClickListener);
			volumeAddButton.setOnClickListener(volumeClickListener);

			TypeFaceUtil.TypeFaceMode _mode = TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium;
			TypeFaceUtil.applyTypeFace(context, batteryText, _mode);
			TypeFaceUtil.applyTypeFace(context, nameText, _mode);
			TypeFaceUtil.applyTypeFace(context, standbyText, _mode);
			TypeFaceUtil.applyTypeFace(context, signalText, _mode);
			TypeFaceUtil.applyTypeFace(context, masterOrSlaveText, _mode);
		}

		/**
		 * Queues a switch check 3.5 s out without removing an earlier one, unlike
		 * onCheckedChanged, which removes it first. A switch left disabled on a recycled holder is
		 * re-enabled this way.
		 */
		public void scheduleStatusCheck() {
			mViewHolderHandler.sendEmptyMessageDelayed(POST_POWER_SWITCH, 3500);
		}

		/**
		 * Enabled rows alternate by position: odd positions are black and even ones tungsten, so
		 * position 3 is black and position 4 tungsten. Disabled rows are light grey. The power
		 * switch is not touched here.
		 */
		public void applyRowState(boolean enabled, int position) {
			int colorResId;
			if (enabled) {
				colorResId = (position % 2 != 0)
						? R.color.black
						: R.color.monster_bg_tungsten;
			} else {
				colorResId = R.color.lightgray;
			}

			itemView.setBackgroundColor(context.getResources().getColor(colorResId));
			volumeSlider.setEnabled(enabled);
			volumeSubButton.setEnabled(enabled);
			volumeAddButton.setEnabled(enabled);
			masterOrSlaveText.setEnabled(enabled);
			nameText.setEnabled(enabled);
		}

		public void bindDevice(BleDeviceBase bleDeviceBase) {
			this.device = bleDeviceBase;
		}

		/**
		 * The volume controls follow the switch's current checked state, so call this after
		 * setChecked.
		 */
		public void syncVolumeControls() {
			boolean checked = powerSwitch.isChecked();
			volumeSlider.setEnabled(checked);
			volumeSubButton.setEnabled(checked);
			volumeAddButton.setEnabled(checked);
		}

		/**
		 * onBindViewHolder detaches these listeners before setting the switch and slider from the
		 * model, then reattaches them, so those programmatic changes send no commands. The slider
		 * listener is attached only here, so a holder's slider sends nothing before its first
		 * bind.
		 */
		public void setListenersActive(boolean active) {
			volumeSlider.setOnTrackingChangeListener(active ? sliderListener : null);
			powerSwitch.setOnCheckedChangeListener(active ? this : null);
		}

		/**
		 * When not connected, shows the error icon and hides the text. Otherwise the level is
		 * capped at 10 and shown as tens of percent (7 gives 70). While isConnected() holds, the
		 * animation is seeded and an 800 ms tick is queued. Otherwise the tick stops and the raw
		 * level is drawn, or the error icon when the level is negative.
		 */
		public void updateBattery(boolean connected, MonsterStoredDataStatus storedDataStatus) {
			if (!connected) {
				batteryImage.setImageResource(R.drawable.monster_ic_battery_new_error);
				batteryText.setVisibility(View.INVISIBLE);
				return;
			}

			batteryImage.setImageResource(R.drawable.battery_level);
			batteryText.setVisibility(View.VISIBLE);

			int dataStatus = storedDataStatus.getDataStatus();
			if (dataStatus > 10) {
				dataStatus = 10;
			}

			if (dataStatus >= 0) {
				batteryText.setText(context.getString(R.string.battery_capacity_percent, dataStatus * 10));
			}

			if (storedDataStatus.isConnected()) {
				// Seeded only once, so later calls keep the animation's current step.
				if (batteryLevel < 0) {
					batteryLevel = dataStatus;
				}
				batteryImage.setImageLevel(batteryLevel);
				mViewHolderHandler.sendEmptyMessageDelayed(BATTERY_LEVEL, 800);
			} else {
				mViewHolderHandler.removeMessages(BATTERY_LEVEL);
				if (dataStatus >= 0) {
					batteryImage.setImageLevel(dataStatus);
				} else {
					batteryImage.setImageResource(R.drawable.monster_ic_battery_new_error);
					batteryText.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * The start of a drag posts DeviceChangedEvent. Only the end of a drag sends the volume,
		 * so one command goes out per drag rather than per step.
		 */
		private MultiSlider.OnTrackingChangeListener sliderListener = new MultiSlider.OnTrackingChangeListener() {

			@Override
			public void onStartTrackingTouch(MultiSlider multiSlider,
					MultiSlider.Thumb thumb, int value) {
				EventBus.getDefault().post(new DeviceChangedEvent());
			}

			@Override
			public void onStopTrackingTouch(MultiSlider multiSlider,
					MultiSlider.Thumb thumb, int value) {
				if (device == null) {
					return;
				}

				mc.setVolume(device.getAddress(),
						(byte) value);
			}
		};

		/**
		 * Sends standby as the inverse of isChecked, then keeps the switch disabled until the
		 * POST_POWER_SWITCH check 3.5 s later; any pending check is removed first. Turning on
		 * reads the volume back without a mesh controller. Turning off sets the slider to its
		 * minimum and, without a mesh controller, also sends volume 0.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (device == null) {
				return;
			}

			if (buttonView == powerSwitch) {
				EventBus.getDefault().post(new DeviceChangedEvent());

				syncVolumeControls();
				powerSwitch.setEnabled(false);

				mc.setStandby(
						device.getAddress(), !isChecked);

				boolean isMeshController = mc
						.isMeshController();

				if (isChecked) {

					if (!isMeshController) {
						mc.readVolume(device.getAddress());
					}

				} else {
					if (!isMeshController) {
						mc.setVolume(
								device.getAddress(),
								(byte) 0);

					}

					volumeSlider.setProgress(volumeSlider.getMin());

				}

				mViewHolderHandler.removeMessages(POST_POWER_SWITCH);
				mViewHolderHandler.sendEmptyMessageDelayed(POST_POWER_SWITCH, 3500);
			}
		}
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder viewHolder, int index) {
		// getDevice returns null past the end of the list, and the row is then left as it was.
		BleDeviceBase _bleDeviceBase = getDevice(index);
		if (_bleDeviceBase == null) {
			Logger.debug("bleDevice is null ");
			return;
		}

		MonsterStoredDataStatus _storedDataStatus = _bleDeviceBase
				.getStoredDataStatus();

		viewHolder.bindDevice(_bleDeviceBase);

		viewHolder.nameText.setText(_bleDeviceBase.getName());

		viewHolder.signalText.setText(
				"Strength:"
				+ _bleDeviceBase.getAverageRssiInt() + "dB");

		ScannedDevice _config = _bleDeviceBase.getConfig();

		// A device counts as master when its config's pid equals its gid; otherwise it is slave.
		boolean _isMaster = _config.getPid() == _config
				.getGid();

		int _resId = R.string.slave;

		if (_isMaster) {
			_resId = R.string.master;
		}

		viewHolder.masterOrSlaveText.setText(_resId);

		final MonsterBleDeviceConfigType configType = mc.getDeviceConfigType(_bleDeviceBase.getAddress());
		if (configType == MonsterBleDeviceConfigType.Solara
				|| configType == MonsterBleDeviceConfigType.GloAndSolaraFlame) {
			if (configType == MonsterBleDeviceConfigType.GloAndSolaraFlame) {
				// Within GloAndSolaraFlame, the config count chooses between the two icons.
				if (_config.getCount() == 0x1c0000) {
					viewHolder.modelImage
							.setImageResource(R.drawable.monster_ic_torch_flame);
				} else {
					viewHolder.modelImage
							.setImageResource(R.drawable.monster_ic_solara_flame);
				}
			} else {
				viewHolder.modelImage
						.setImageResource(R.drawable.monster_ic_solara);
			}
		} else if (configType == MonsterBleDeviceConfigType.RR4
				|| configType == MonsterBleDeviceConfigType.RR4ANZ) {
			viewHolder.modelImage
					.setImageResource(R.drawable.monster_ic_rr4);
		} else if (configType == MonsterBleDeviceConfigType.RRx
				|| configType == MonsterBleDeviceConfigType.RRxChange) {
			if (configType == MonsterBleDeviceConfigType.RRxChange) {
				viewHolder.modelImage
						.setImageResource(R.drawable.monster_ic_rrx_change);
			} else {
				viewHolder.modelImage
						.setImageResource(R.drawable.monster_ic_rrx);
			}
		} else if (configType == MonsterBleDeviceConfigType.RR270) {
			viewHolder.modelImage
					.setImageResource(R.drawable.monster_ic_rr270);
		} else if (configType == MonsterBleDeviceConfigType.LUNA) {
			viewHolder.modelImage
					.setImageResource(R.drawable.scandeviceluna);
		} else if (configType == MonsterBleDeviceConfigType.SOLARX) {

			viewHolder.modelImage
					.setImageResource(R.drawable.scandevicelunasolarx);
		} else if (configType == MonsterBleDeviceConfigType.PA) {
			viewHolder.modelImage
					.setImageResource(R.drawable.monster_ic_pa);
		} else if (configType == MonsterBleDeviceConfigType.Retro
				|| configType == MonsterBleDeviceConfigType.Decora
						|| configType == MonsterBleDeviceConfigType.LiuRetro) {
			viewHolder.modelImage
					.setImageResource(R.drawable.monster_ic_decora);
		} else {
			viewHolder.modelImage
					.setImageResource(R.drawable.monster_ic_glo);
		}

		boolean _connected = mc
				.isDeviceConnected(_bleDeviceBase.getAddress());

		boolean _isStandby = _storedDataStatus.isStandby();
		viewHolder.setListenersActive(false);

		// In pair modes 2, 5, 6 and 9, unless isFilteredDevice holds for the selected device, the
		// selected device's row is drawn as disconnected even when the controller reports it
		// connected.
		if ((GroupFragment.pairMode == 2
				|| GroupFragment.pairMode == 5
				|| GroupFragment.pairMode == 6
				|| GroupFragment.pairMode == 9)
				&& !MonsterBleController.isFilteredDevice(GroupFragment.selectedDevice)) {
			if (GroupFragment.selectedDevice != null
					&& (GroupFragment.selectedDevice.getAddress().equals(
							_bleDeviceBase.getAddress()))) {
				_connected = false;
			}
		}

		// Greys the row, disables and unchecks the switch, clears the stored enabled flag and sets
		// the slider to its minimum.
		if (!_connected) {
			viewHolder.applyRowState(false, index);
			viewHolder.powerSwitch.setEnabled(false);
			_storedDataStatus.setEnabled(false);
			viewHolder.powerSwitch.setChecked(false);
			viewHolder.volumeSlider.setProgress(viewHolder.volumeSlider
					.getMin());

		} else {
			viewHolder.applyRowState(true, index);
			// The switch's enabled state is not reset on bind; this scheduled check is what
			// re-enables a switch left disabled on a reused holder.
			viewHolder.scheduleStatusCheck();

			// Runs with listeners detached, so it reflects standby without sending it. The slider
			// shows the stored volume when not in standby, and otherwise its minimum.
			viewHolder.powerSwitch.setChecked(!_isStandby);
			viewHolder.syncVolumeControls();
			int progress = 0;
			if (!_isStandby) {
				progress = _storedDataStatus.getVolume();
			} else {
				progress = viewHolder.volumeSlider.getMin();
			}

			viewHolder.volumeSlider.setProgress(progress);
		}

		// Skipped for the same three product checks under which the constructor hides the battery
		// views.
		if (!mc.isRetroAndDecora() && !mc.isLiuRetro() && !mc.isPaProduct()){
			viewHolder.updateBattery(_connected, _storedDataStatus);
		}
		viewHolder.setListenersActive(true);


		// Only position 0 records the anchor. A holder later recycled to another position stays
		// referenced until position 0 is bound again.
		if (index == 0) {
			mDeviceViewHolder = viewHolder;
		}
	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
		// Every row uses the same layout, whatever the view type.
		return new DeviceViewHolder(this, inflater.inflate(
				R.layout.fragment_tb_ezplay_listview_item, viewGroup, false));
	}

	/**
	 * Rebuilds the list from scratch and skips null devices. A device is kept only if connected,
	 * except the selected device during pair modes 2, 5, 6 or 9, which is kept regardless and gets
	 * setEnabled(true). Placement at the front or back follows isConnectedByOthers, as in the
	 * constructor.
	 */
	public void reloadDevices() {
		if (mc.getCurrentDeviceInfo() != null) {
			devices = new ArrayList<>();

			for (BleDeviceBase localBleDeviceBase : mc.getCurrentDeviceInfo().getDevices()) {
				if (localBleDeviceBase == null) {
					continue;
				}

				if (GroupFragment.selectedDevice != null
						&& (GroupFragment.selectedDevice.getAddress()
								.equals(localBleDeviceBase.getAddress()))) {

					if (GroupFragment.pairMode != 2
							&& GroupFragment.pairMode != 5
							&& GroupFragment.pairMode != 6
							&& GroupFragment.pairMode != 9) {

						if (!mc.isDeviceConnected(localBleDeviceBase
								.getAddress())) {
							continue;
						}

						if (localBleDeviceBase.isConnectedByOthers())
							devices.add(0, localBleDeviceBase);
						else

							devices.add(localBleDeviceBase);
					} else {
						localBleDeviceBase.setEnabled(true);

						if (localBleDeviceBase.isConnectedByOthers())
							devices.add(0, localBleDeviceBase);
						else

							devices.add(localBleDeviceBase);
					}
				} else {
					if (!mc.isDeviceConnected(localBleDeviceBase
							.getAddress())) {
						continue;
					}

					if (localBleDeviceBase.isConnectedByOthers())
						devices.add(0, localBleDeviceBase);
					else

						devices.add(localBleDeviceBase);
				}
			}
		} else {
			devices = new ArrayList<>();
		}

		// Any queued refresh is dropped and a new one set 200 ms out, so a burst of reloads leads
		// to one redraw.
		mDeviceListHandler.removeMessages(mDeviceListHandler.REFRESH_UI);
		mDeviceListHandler.sendEmptyMessageDelayed(mDeviceListHandler.REFRESH_UI, 200);
	}

	@Override
	public int getItemCount() {
		return devices == null ? 0 : devices.size();
	}

	/**
	 * _tip is cleared whether or not isShowing() holds, so showTips can build again.
	 */
	public void dismissTips() {
		if (_tip != null) {
			if (_tip.isShowing()) {
				_tip.dismiss();
			}

			_tip = null;
		}
	}

	/**
	 * Returns null for an index at or past the end. The index must not be negative.
	 */
	public BleDeviceBase getDevice(int index) {
		if (index < devices.size()) {
			return devices.get(index);
		}

		return null;
	}

	/**
	 * Read by DeviceViewHolder's constructor to reach resources and show dialogs.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Hides and unhooks the fragment button and clears the once-flag before dismissing. This way
	 * the tooltip's own dismiss listener, if it runs, does not post again. It posts
	 * ShowEzplayTipsEvent itself only when the flag was set.
	 */
	private View.OnClickListener tipClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Logger.debug("dismiss");
			TBEzplayFragment.firstStartTipButton.setVisibility(View.GONE);
			TBEzplayFragment.firstStartTipButton.setOnClickListener(null);

			boolean isOriginNeedToEventBus = isNeedToEventBus;
			if (isNeedToEventBus) {
				isNeedToEventBus = false;
			}
			dismissTips();

			if (isOriginNeedToEventBus) {
				EventBus.getDefault().post(new ShowEzplayTipsEvent());
			}

		}
	};

}
