/*
 * Ungroups mesh devices one group at a time through a state machine run by a main-looper handler.
 * setGroupId or setDevices buckets devices by group id string into groupNetStores, and a
 * GroupIdCursor walks those keys. For each group the handler joins the mesh, then for each pending
 * ConfigEntry it requests a group_set read, sends setDeviceRange and waits for an E0 01 notify or
 * a timeout. Three listeners, registered in start() and removed in dismiss(), only turn GATT data,
 * connection changes and group id changes into handler messages. After the last group the mesh
 * reconnects freely, and a check 20 s later reruns the devices not yet at "0000", up to three
 * times, before dismissing and reporting groupId.
 */
package app.ble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.ble.MeshGroupIdListener;
import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import util.HexUtil;
import util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MeshUngroupController extends UngroupTaskController {
	/**
	 * Static handler holding only a weak reference, so pending delayed messages do not keep the
	 * controller alive. Once the owner is collected, every message is dropped.
	 */
	private final static class ConfigHandler extends Handler {
		private final WeakReference<MeshUngroupController> m_owner;

		private ConfigHandler(MeshUngroupController owner) {
			// Bound to the main looper, so every state step and every listener post runs one at a
			// time on the main thread.
			super(Looper.getMainLooper());
			m_owner = new WeakReference<MeshUngroupController>(owner);
		}

		/**
		 * Each case performs one step and posts the next step by message code instead of calling
		 * it, so any pending step or timeout can be cancelled with removeMessages and no two steps
		 * overlap.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MeshUngroupController me = m_owner.get();
			if (me == null)
				return;

			switch (msg.what) {
				case MSG_START: {
					Logger.log("MSG_START");
					if (me.getCurrentGroup() == null) {
						sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
						Logger.log("ready to send device over");
						return;
					}
					boolean found = false;
					// A new pool drops every configured flag, so on a retry pass each device of a
					// revisited group is pending again.
					me.configQueue = null;
					me.configQueue = new ConfigAddressPool();
					// Rebuilds the queue for the current group on each pass, ordered by signal
					// strength.
					for (BleDeviceBase d : me.getCurrentGroup().getDevicesSortedByRssi()) {
						me.configQueue.addConfig(d.getAddress(), new ConfigEntry(d.getAddress()));
					}
					// The value from getMeshGroupId is used as a device address for the lookup
					// below. An empty value means nothing is joined, and the connect step runs
					// instead.
					BleDeviceStore store = me.bleManager.getConnectedDevices();
					if (store != null) {
						String joinedBleAddress = store.getMeshGroupId();
						Logger.log("joinedBleAddress = " + joinedBleAddress);
						if (!TextUtils.isEmpty(joinedBleAddress)) {
							BleDeviceBase joined = store.getDevice(joinedBleAddress);
							// already connected to the mesh group being processed
							if (joined != null && joined.getConfig().getGroupIdString().equals(me.groupIdQueue.current())) {
								found = true;
								// The mesh controller gets the group's first mesh group id here,
								// the same call MSG_CONNECT_DEVICE makes, because this path skips
								// that step.
								me.bleManager.getMeshController().setGroupIdString(me.getCurrentGroup().getFirstMeshGroupId());
								// The connected device is recorded in the pool only when it
								// belongs to the current group.
								if (me.getCurrentGroup().getDevice(joinedBleAddress) != null)
									me.configQueue.setConnectedDevice(joinedBleAddress, me.getCurrentGroup());
								sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
							}
						}
					}
					if (!found)
						sendEmptyMessage(MSG_CONNECT_DEVICE);
					break;
				}
				case MSG_CONNECT_DEVICE: {
					Logger.log("MSG_CONNECT_DEVICE");

					if (me.getCurrentGroup() == null) {
						sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
						return;
					}

					// On the first pass only the group id string changes. From the first retry
					// pass on, the mesh is also reconnected.
					if(me.retryCount > 0) {
						me.bleManager.getMeshController().reconnect();
					}
					me.bleManager.getMeshController().setGroupIdString(me.getCurrentGroup().getFirstMeshGroupId());
					// The timeout grows with retries. For example, retryCount 2 gives 20000 + 2 *
					// 4 = 20008 ms. A connection inside that window arrives through
					// connectionListener as MSG_CONNECT_DEVICE_OK.
					sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, (20000 + (me.retryCount * 4)));
					break;
				}
				case MSG_CONNECT_DEVICE_OK: {
					Logger.log("MSG_CONNECT_DEVICE_OK");
					// MSG_CONNECT_DEVICE_OK can come from MSG_START or from connectionListener, so
					// the timeout may already be gone.
					removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
					if (me.getCurrentGroup() == null) {
						sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
						return;
					}
					sendEmptyMessageDelayed(MSG_READ_DEVICE, 1000);
					break;
				}
				case MSG_CONNECT_DEVICE_TIMEOUT: {
					Logger.log("MSG_CONNECT_DEVICE_TIMEOUT");
					removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
					// A group that fails to connect is skipped for this pass. Its devices stay
					// pending for the retry made by MSG_CONFIG_DEVICE_CHECK.
					me.groupIdQueue.advance();
					sendEmptyMessageDelayed(MSG_START, 3000);
					break;
				}
				case MSG_READ_DEVICE: {
					Logger.log("MSG_READ_DEVICE");
					if (me.getCurrentGroup() == null) {
						sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
						return;
					}
					// Returns null once every entry is done, which moves on to the next group.
					ConfigEntry configAddress = me.configQueue.nextPendingConfig();
					if (configAddress != null) {
						Logger.log("configAddress.configAddress = " + configAddress.getConfigAddress());
						BleDeviceBase bleDevice = me.bleManager.findDeviceByAddress(configAddress.getConfigAddress());
						if (bleDevice != null) {
							int type = bleDevice.getConfig().getDeviceType();
							// devices of these types are marked done without a config command
							if (type == 16711422 || type == 15724527 || type == 0) {
								Logger.log("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
								configAddress.setConfigured(true);
								sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
								return;
							}
						}

						// The read request goes to the entry's address. If no matching DATA_READ
						// arrives within 3.5 s, MSG_CONFIG_DEVICE_TIMEOUT2 marks this entry done
						// and moves on.
						me.bleManager.getMeshController().requestGroupSet(configAddress.getConfigAddress());
						// The entry rides on the timeout message, so the timeout can mark exactly
						// that device done. The reply comes from gattListener as
						// MSG_READ_DEVICE_OK.
						Message message = obtainMessage(MSG_CONFIG_DEVICE_TIMEOUT2, configAddress);
						sendMessageDelayed(message, 3500);
					} else {
						sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
					}
					break;
				}
				case MSG_READ_DEVICE_OK: {
					Logger.log("MSG_READ_DEVICE_OK");
					// Only the read timeout is cancelled. The entry stays pending, so
					// MSG_CONFIG_DEVICE_CMD looks it up again with nextPendingConfig rather than
					// receiving it in the message.
					removeMessages(MSG_CONFIG_DEVICE_TIMEOUT2);
					sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
					break;
				}
				case MSG_CONFIG_DEVICE_CMD: {
					Logger.log("MSG_CONFIG_DEVICE_CMD");
					if (me.getCurrentGroup() == null) {
						sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
						return;
					}

					ConfigEntry configAddress = me.configQueue.nextPendingConfig();

					if (configAddress != null) {
						Logger.log("configAddress.configAddress = " + configAddress.getConfigAddress());

						BleDeviceBase bleDevice = me.bleManager.findDeviceByAddress(configAddress.getConfigAddress());

						if (bleDevice != null) {
							int type = bleDevice.getConfig().getDeviceType();
							// devices of these types are marked done without a config command
							if (type == 15724527 || type == 16711422 || type == 0) {
								Logger.log("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
								configAddress.setConfigured(true);
								sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
								return;
							}
						}

						// The command needs the device from the current group for its group id. If
						// the device is missing, nothing is sent and the entry ends only through
						// the 13 s timeout.
						bleDevice = me.getCurrentGroup().getDevice(configAddress.getConfigAddress());
						if (bleDevice != null) {

							// The device's current numeric group id becomes the third argument of
							// setDeviceRange.
							int gid = bleDevice.getConfig().getGroupId();

							// The target depends only on isConnectedByOthers: 15724527 when true,
							// 16711422 otherwise.
							int targetGid = 16711422;
							if (bleDevice.isConnectedByOthers())
								targetGid = 15724527;

							me.bleManager.setDeviceRange(configAddress.getConfigAddress(), targetGid, gid);
						}

						Message message = obtainMessage(MSG_CONFIG_DEVICE_TIMEOUT, configAddress);
						sendMessageDelayed(message, 13000);
					} else {
						sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
					}
					break;
				}
				case MSG_CONFIG_DEVICE_CMD_OK: {
					Logger.log("MSG_CONFIG_DEVICE_CMD_OK");
					// Cancels the 13 s command timeout. After the direct path for skipped device
					// types no timeout was posted, so nothing is removed.
					removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
					// Each command confirmation loops back to read the next pending entry.
					sendEmptyMessage(MSG_READ_DEVICE);
					break;
				}
				case MSG_CONFIG_DEVICE_TIMEOUT:
				case MSG_CONFIG_DEVICE_TIMEOUT2: {
					Logger.log("MSG_CONFIG_DEVICE_TIMEOUT");
					// Clears every queued step for this device so a late reply cannot advance the
					// machine twice.
					removeMessages(MSG_READ_DEVICE);
					removeMessages(MSG_CONFIG_DEVICE_TIMEOUT2);
					removeMessages(MSG_CONFIG_DEVICE_CMD);
					removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
					Object obj = msg.obj;
					if (obj instanceof ConfigEntry) {
						ConfigEntry configAddress = (ConfigEntry) obj;
						// Marking the entry done makes nextPendingConfig skip it, so a silent
						// device cannot stall the group.
						configAddress.setConfigured(true);
					}
					// After 1 s the read step fetches the next pending entry, or moves to the next
					// group when none is left.
					sendEmptyMessageDelayed(MSG_READ_DEVICE, 1000);
					break;
				}
				case MSG_CONFIG_DEVICE_NEXT: {
					Logger.log("MSG_CONFIG_DEVICE_NEXT");
					// The cursor moves first, so getCurrentGroup below already names the next
					// group. A null there means every group has been visited; otherwise the next
					// group starts after 2 s.
					me.groupIdQueue.advance();
					if (me.getCurrentGroup() == null) {
						sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
						return;
					}
					sendEmptyMessageDelayed(MSG_START, 2000);
					break;
				}
				case MSG_CONFIG_DEVICE_OVER: {
					Logger.log("MSG_CONFIG_DEVICE_OVER");
					removeMessages(MSG_CONFIG_DEVICE_OVER);
					// Hands the mesh back to normal reconnection with no fixed target. The result
					// is checked 20 s later; outside mesh mode the task dismisses at once.
					if (me.bleManager.isMeshController()) {
						BleMeshManager manager = (BleMeshManager) me.bleManager.getDeviceController();
						manager.setGroupingConfigOver(true);
						manager.close();
						manager.setConnectAddress("");
						manager.reconnect();
						sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_CHECK, 20000);
					} else
						sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
					break;
				}
				case MSG_CONFIG_DEVICE_DISMISS: {
					removeMessages(MSG_CONFIG_DEVICE_CHECK);
					Logger.log("MSG_CONFIG_DEVICE_DISMISS");
					removeMessages(MSG_CONFIG_DEVICE_DISMISS);
					if (me.bleManager.isMeshController())
						((BleMeshManager) me.bleManager.getDeviceController()).setGroupingConfigOver(true);
					// dismiss cancels all messages and unregisters the listeners. The default
					// group id is set after it.
					me.dismiss();
					// defaultGroupId is "0000", so the mesh controller ends on that group id
					// string whether the task ended by the check, by retries running out or by the
					// last device reporting done.
					me.bleManager.getMeshController().setGroupIdString(me.defaultGroupId);
					// The listener receives groupId, which is the setGroupId argument or the gid
					// of the first device passed to setDevices.
					if (me.listener != null)
						me.listener.onResult(me.groupId);
					break;
				}
				case MSG_CONFIG_DEVICE_CHECK: {
					removeMessages(MSG_CONFIG_DEVICE_CHECK);
					Logger.log("MSG_CONFIG_DEVICE_CHECK, count = " + me.pendingDevices.getDeviceMap().size());
					// Scanning is stopped before the decision, whichever way the check goes.
					me.bleManager.stopScanning();
					// retry the devices still not ungrouped, at most three times
					if (!me.pendingDevices.getDeviceMap().isEmpty()) {
						// The post-increment allows retries while retryCount is 0, 1 and 2. The
						// fourth check dismisses.
						if (me.retryCount++ < 3) {
							// Only devices that have not yet reported "0000" are regrouped, sorted
							// by name.
							me.buildGroups(me.pendingDevices.getDevicesSortedByName());
							// MSG_START is only queued here. Because this case runs on the main
							// looper, setGroupingConfigOver(false) below has already run when
							// MSG_START is handled.
							sendEmptyMessage(MSG_START);
							if (me.bleManager.isMeshController())
								((BleMeshManager) me.bleManager.getDeviceController()).setGroupingConfigOver(false);
						} else
							sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
					} else
						sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Builds the handler and the three listeners. Groups come later from setGroupId or setDevices,
	 * and the listeners are registered only in start().
	 */
	public MeshUngroupController(Context cxt) {
		super(cxt);
		// The handler is created before the listeners because they post to it.
		handler = new ConfigHandler(MeshUngroupController.this);
		// The group id string restored on the mesh controller at dismissal.
		defaultGroupId = "0000";
		pendingDevices = new BleDeviceStore();
		groupNetStores = new HashMap<>();

		// Handles two GATT sources. A uart notify confirms a command, and a group_set read
		// confirms the read step; anything else is dropped.
		gattListener = (bleAddress, serviceAttr, values, status, type) -> {
			if (serviceAttr == null)
				return;

			if (serviceAttr == MonsterGattServiceAttr.uart) {
				Logger.log("bleAddress = " + bleAddress + ", uart values = " + HexUtil.toHex(values));

				int DATA_LENGTH = 2;

				// Only a two-byte notify of E0 01 counts as command confirmation, and only from an
				// address in the current queue.
				if (type != MonsterDataActionType.DATA_NOTIFY || values.length != DATA_LENGTH || values[0] != (byte) 0xE0 || values[1] != 0x01)
					return;

				// configQueue stays null until the first MSG_START builds it, so data arriving
				// earlier is ignored.
				if (configQueue == null)
					return;

				// markConfigured reports whether the address was in the queue. Only then is the
				// command confirmed, and MSG_CONFIG_DEVICE_CMD_OK cancels the 13 s timeout.
				boolean exist_ret = configQueue.markConfigured(bleAddress);

				if (exist_ret)
					handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);

			} else if (serviceAttr == MonsterGattServiceAttr.group_set) {

				Logger.log("bleAddress = " + bleAddress + ", type = " + type + ", group_set values = " + HexUtil.toHex(values));

				if (configQueue == null)
					return;

				ConfigEntry configAddress = configQueue.nextPendingConfig();
				// A read counts only when it comes from the entry now pending. Reads from any
				// other device are ignored.
				if (type == MonsterDataActionType.DATA_READ && configAddress != null && configAddress.getConfigAddress().equals(bleAddress)) {
					handler.sendEmptyMessage(MSG_READ_DEVICE_OK);
				}
			}
		};

		// Any connected event posts MSG_CONNECT_DEVICE_OK, whichever address it names. The pool
		// records that address against the current group.
		connectionListener = (bleAddress, connected, currentClient) -> {
			Logger.log("onChanged bleAddress = " + bleAddress + ", connected = " + connected);
			if (connected) {
				if (configQueue != null)
					configQueue.setConnectedDevice(bleAddress, getCurrentGroup());
				handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
			} else {
				// A disconnect only clears the pool's connected device. No step is posted, so the
				// state machine moves on through its timeouts.
				if (configQueue != null)
					configQueue.setConnectedDevice(null, null);
			}
		};

		// Tracks completion by group id string rather than by command replies: pendingDevices
		// shrinks as devices report "0000".
		meshGroupListener = new MeshGroupIdListener() {
			@Override
			public void onDeviceChanged(BleDeviceBase d) {
				Logger.log("onMeshGroupIdStringChangedListener device = " + d);
				Iterator<BleDeviceBase> it = pendingDevices.getDevicesSortedByName().iterator();
				while (it.hasNext()) {
					BleDeviceBase bd = it.next();
					Logger.log("onMeshGroupIdStringChangedListener ChangeBefore  d = " + bd);
				}

				// A device is done once its group id string reads "0000".
				if (d.getConfig().getGroupIdString().equals("0000"))
					pendingDevices.removeDevice(d.getAddress());

				Iterator<BleDeviceBase> it2 = pendingDevices.getDevicesSortedByName().iterator();
				while (it2.hasNext()) {
					BleDeviceBase bd = it2.next();
					Logger.log("onMeshGroupIdStringChangedListener ChangeAfter  d = " + bd);
				}
				// When the last pending device is done, the task ends at once without waiting for
				// MSG_CONFIG_DEVICE_CHECK.
				if (pendingDevices.getDeviceMap().isEmpty()) {
					Logger.log("gidStringWillChangedStore After 0 !!");
					// Sets the mesh to "0000" at once. MSG_CONFIG_DEVICE_DISMISS then sets
					// defaultGroupId, which is the same value.
					bleManager.getMeshController().setGroupIdString("0000");
					handler.sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
				}
			}
		};

		groupNetStores.clear();
		retryCount = 0;
	}

	// handler message codes of the ungroup state machine
	private final static int MSG_START = 0xFF3100;
	private final static int MSG_CONNECT_DEVICE = MSG_START + 1;
	private final static int MSG_CONNECT_DEVICE_OK = MSG_START + 2;
	private final static int MSG_CONFIG_DEVICE_CMD = MSG_START + 3;
	private final static int MSG_CONFIG_DEVICE_CMD_OK = MSG_START + 4;
	private final static int MSG_CONFIG_DEVICE_NEXT = MSG_START + 5;
	private final static int MSG_CONFIG_DEVICE_OVER = MSG_START + 6;
	private final static int MSG_CONNECT_DEVICE_TIMEOUT = MSG_START + 7;
	private final static int MSG_CONFIG_DEVICE_TIMEOUT = MSG_START + 8;
	private final static int MSG_CONFIG_DEVICE_DISMISS = MSG_START + 9;
	private final static int MSG_READ_DEVICE = MSG_START + 10;
	private final static int MSG_READ_DEVICE_OK = MSG_START + 11;
	private final static int MSG_CONFIG_DEVICE_TIMEOUT2 = MSG_START + 12;
	private final static int MSG_CONFIG_DEVICE_CHECK = MSG_START + 13;

	/**
	 * Maps each group id string to the devices holding it. buildGroups rebuilds it, and its key
	 * set feeds groupIdQueue.
	 */
	private Map<String, BleDeviceStore> groupNetStores;
	private GattDataCallback gattListener;
	private ResultCallback connectionListener;
	private MeshGroupIdListener meshGroupListener;
	private final String defaultGroupId;
	/**
	 * Devices whose group id string was not "0000" when grouped. Only meshGroupListener removes
	 * them, and MSG_CONFIG_DEVICE_CHECK reads this store to decide on a retry.
	 */
	private BleDeviceStore pendingDevices;

	/**
	 * Created by buildGroups and read by getCurrentGroup. setGroupId or setDevices must therefore
	 * have built groups before any state runs, which start() checks through groupNetStores.
	 */
	private GroupIdCursor groupIdQueue;
	private final ConfigHandler handler;
	/**
	 * Per-group entries shared between the handler steps and the GATT and connection listeners.
	 */
	private ConfigAddressPool configQueue;
	/**
	 * Counts the retry passes started by MSG_CONFIG_DEVICE_CHECK. It also lengthens the connect
	 * timeout and turns on reconnect in MSG_CONNECT_DEVICE, and only the constructor sets it to 0.
	 */
	private int retryCount;
	/**
	 * The value handed to the listener on dismissal.
	 */
	private int groupId;

	@Override
	public UngroupTaskController setGroupId(int groups) {
		groupId = groups;
		// The argument is a key into getGroups(). An unknown key shows an error and leaves the
		// groups unchanged.
		BleDeviceStore group = bleManager.getDeviceMap().get(groups);
		if (group == null) {
			showAlert(R.string.ub_error);
			return this;
		}

		List<BleDeviceBase> devices = group.getDevicesSortedByRssi();
		buildGroups(devices);
		return this;
	}

	/**
	 * Buckets devices by group id string, and the cursor walks those keys. pendingDevices is only
	 * added to here, never cleared.
	 */
	private void buildGroups(List<BleDeviceBase> devices) {
		// Cleared first, so a second call replaces the buckets instead of merging into them.
		groupNetStores.clear();
		for (BleDeviceBase d : devices) {
			String gid = d.getConfig().getGroupIdString();
			BleDeviceStore store = groupNetStores.get(gid);
			if (store == null) {
				store = new BleDeviceStore();
				groupNetStores.put(gid, store);
			}
			store.addDevice(d);
		}
		Logger.log("ungroup meshGroupNetBleStoreMap = " + groupNetStores);

		// A new cursor restarts at the first key of the rebuilt map.
		groupIdQueue = new GroupIdCursor(groupNetStores.keySet());
		for (BleDeviceBase d : devices) {
			if (!"0000".equals(d.getConfig().getGroupIdString()))
				pendingDevices.addDevice(d);
		}
		Logger.log("ungroup gidStringWillChangedStore = " + pendingDevices);
	}

	@Override
	public UngroupTaskController setDevices(List<BleDeviceBase> devices) {
		// A null or empty list leaves any earlier groups in place.
		if (devices == null)
			return this;
		if (devices.size() == 0)
			return this;

		// The caller's list is copied before grouping.
		List<BleDeviceBase> sortedDevices = new ArrayList<>();
		sortedDevices.addAll(devices);
		// groupId comes from the first device's gid, while grouping uses each device's group id
		// string.
		groupId = devices.get(0).getConfig().getGid();
		buildGroups(sortedDevices);
		return this;
	}

	/**
	 * Returns null once the cursor is exhausted. Every state checks this and ends with
	 * MSG_CONFIG_DEVICE_OVER.
	 */
	private BleDeviceStore getCurrentGroup() {
		String currentTryConnectGroupIdString = groupIdQueue.current();
		Logger.log("================>currentTryConnectGroupIdString = " + currentTryConnectGroupIdString);
		if (currentTryConnectGroupIdString == null)
			return null;
		BleDeviceStore d = groupNetStores.get(currentTryConnectGroupIdString);
		return d;
	}

	@Override
	public void start() {
		// Requires setGroupId or setDevices to have built at least one group.
		if (groupNetStores.isEmpty()) {
			showAlert(R.string.ub_error);
			return;
		}
		// Busy and the progress view stay on until dismiss() clears them.
		setBusy(true);
		showUngroupingProgress();
		bleManager.setDeviceEnabled(true);
		// Listeners are registered before MSG_START so no early reply is missed. Auto-reconnect
		// stays off while devices are configured one by one.
		bleManager.addGattDataCallback(gattListener);
		bleManager.addResultListener(connectionListener);

		if (bleManager.isMeshController()) {
			BleMeshManager manager = (BleMeshManager) bleManager.getDeviceController();
			manager.addMeshGroupIdListener(meshGroupListener);
			manager.setGroupingConfigOver(false);
		}

		handler.sendEmptyMessage(MSG_START);
	}

	@Override
	public void dismiss() {
		// Every code is removed so no delayed step can run after teardown.
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_CONNECT_DEVICE);
		handler.removeMessages(MSG_CONNECT_DEVICE_OK);
		handler.removeMessages(MSG_CONFIG_DEVICE_CMD);
		handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
		handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
		handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);
		handler.removeMessages(MSG_CONFIG_DEVICE_OVER);
		handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
		handler.removeMessages(MSG_READ_DEVICE);
		handler.removeMessages(MSG_READ_DEVICE_OK);
		handler.removeMessages(MSG_CONFIG_DEVICE_DISMISS);
		handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT2);
		handler.removeMessages(MSG_CONFIG_DEVICE_CHECK);

		// Undoes what start() set up: device enabling, both manager listeners and, in mesh mode,
		// the group id listener.
		bleManager.setDeviceEnabled(false);
		bleManager.removeGattDataCallback(gattListener);
		bleManager.removeResultListener(connectionListener);

		if (bleManager.isMeshController()) {
			BleMeshManager manager = (BleMeshManager) bleManager.getDeviceController();
			manager.removeMeshGroupIdListener(meshGroupListener);
		}

		dismissProgress();
		setBusy(false);
	}
}
