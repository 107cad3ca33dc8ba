/*
 * Runs group configuration as a chain of handler messages on the main looper. Devices are bucketed
 * by their current group id string, and a cursor steps through the buckets. For each bucket the
 * task connects the mesh and walks every pending device through a group_set read, then a range
 * command, then an acknowledgement from the device. Each step has a timeout. The GATT, connection
 * and mesh-group callbacks feed the chain by posting messages. After the last bucket, in mesh mode
 * it reconnects and later checks whether any device still reports a different group id string. If
 * some do, it retries up to three rounds before it dismisses and reports the group id.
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
import java.util.List;
import java.util.Map;

public class GroupConfigTask extends GroupTaskController
{
	/**
	 * CHECK compares retryCount++ against this, so rounds start at counts 0, 1 and 2, which allows
	 * at most three retries.
	 */
	private static final int INTERNAL_REPEAT_COUNT = 3;

    /**
     * Codes only need to be distinct within this handler. dismiss() cancels each one by code, so a
     * new code must be added there too.
     */
    private final static int MSG_START = 16724224;
    private final static int MSG_CONNECT_DEVICE = 16724225;
    private final static int MSG_CONNECT_DEVICE_OK = 16724226;
    private final static int MSG_CONFIG_DEVICE_CMD = 16724227;
    private final static int MSG_CONFIG_DEVICE_CMD_OK = 16724228;
    private final static int MSG_CONFIG_DEVICE_NEXT = 16724229;
    private final static int MSG_CONFIG_DEVICE_OVER = 16724230;
    private final static int MSG_CONNECT_DEVICE_TIMEOUT = 16724231;
    private final static int MSG_CONFIG_DEVICE_TIMEOUT = 16724232;
    private final static int MSG_CONFIG_DEVICE_DISMISS = 16724233;
    private final static int MSG_READ_DEVICE = 16724234;
    private final static int MSG_READ_DEVICE_OK = 16724235;
    private final static int MSG_READ_DEVICE_TIMEOUT = 16724236;
    private final static int MSG_CONFIG_DEVICE_CHECK = 16724237;

    /**
     * Target group taken from the header. A device whose joined group id already equals it skips
     * the range command.
     */
    private int groupId;
    /**
     * Target group id string. It comes from the first listed device already joined to groupId. If
     * it is still empty, the first mesh report sets it.
     */
    private String groupIdString;
    /**
     * Devices whose group id string differs from the target, or every device when no target is
     * known yet. The mesh listener removes each one that reports the target. An empty store means
     * the work is complete.
     */
    private BleDeviceStore changedStore = new BleDeviceStore();
    /**
     * Devices grouped by their current group id string. groupIdCursor walks its keys.
     */
    private Map<String, BleDeviceStore> groupStoreMap = new HashMap<String, BleDeviceStore>();
    private GroupIdCursor groupIdCursor;
    private ConfigAddressPool configPool;
    /**
     * Counts CHECK rounds. Any value above zero makes CONNECT_DEVICE call reconnect first.
     */
    private int retryCount;

    /**
     * Turns device data into handler steps. A uart acknowledgement marks a device configured. A
     * group_set read from the expected device moves the chain on to the range command.
     */
    private GattDataCallback gattDataListener = new GattDataCallback()
    {
        @Override
        public void onGattData(String bleAddress, MonsterGattServiceAttr serviceType, byte[] values, int handle, MonsterDataActionType type)
        {
            if(serviceType == null)
            {
                return;
            }
            if(serviceType == MonsterGattServiceAttr.uart)
            {
                Logger.log("bleAddress = " + bleAddress + ", " + "uart values = " + HexUtil.toHexString(values));
                // the device notifies 0xE0 0x01 once it has taken the group config
                if(type == MonsterDataActionType.DATA_NOTIFY && values.length == 2 && values[0] == (byte) 0xe0 && values[1] == (byte) 0x01)
                {
                    if(configPool != null)
                    {
	                    // markConfigured returns true only on the first acknowledgement for an
	                    // address, so a repeated notification cannot post a second CMD_OK.
	                    if(configPool.markConfigured(bleAddress))
	                    {
	                    		handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
	                    }
                    }
                }
            }
            else if(serviceType == MonsterGattServiceAttr.group_set)
            {
                Logger.log("bleAddress = " + bleAddress + ", type = " + type + ", " + "group_set values = " + HexUtil.toHexString(values));
                if(configPool == null)
                {
                    return;
                }
                ConfigEntry ce = configPool.nextPendingConfig();
                // Only a read from the address the pool would hand out next counts. That is the
                // address READ_DEVICE asked for, as long as nothing was marked in between. Reads
                // from other devices are ignored, and their timeout runs on.
                if(type == MonsterDataActionType.DATA_READ && ce != null && ce.getConfigAddress().equals(bleAddress))
                {
                    handler.sendEmptyMessage(MSG_READ_DEVICE_OK);
                }
            }
        }
    };

    /**
     * A success records the connected device in the pool, but only if it belongs to the group
     * being tried, and then moves on. A failure only clears that record, so the connect timeout is
     * what ends a failed attempt.
     */
    private ResultCallback connectionListener = new ResultCallback()
    {
        @Override
        public void onResult(String bleAddress, boolean onConnectSuccess, int connState)
        {
            Logger.log("onChanged bleAddress = " +bleAddress + ", connected = " + onConnectSuccess);
            if(onConnectSuccess)
            {
                if(configPool != null)
                {
                    configPool.setConnectedDevice(bleAddress, currentTryConnectGroup());
                }
                handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
            }
            else
            {
                if(configPool != null)
                {
                    configPool.setConnectedDevice(null, null);
                }
            }
        }
    };
    
    /**
     * Each device that reports the target group id string leaves changedStore. Devices that report
     * any other string stay in it.
     */
    private MeshGroupIdListener meshGroupIdListener = new MeshGroupIdListener() {

		@Override
		public void onDeviceChanged(BleDeviceBase device) {
			Logger.log("onMeshGroupIdStringChangedListener device = " + device);
			
			for(BleDeviceBase d :changedStore.getDevicesSortedByName())
			{
				Logger.log("onMeshGroupIdStringChangedListener ChangeBefore  d = "+d);
			}
			
			// Example: the target is empty and a device reports "X". "X" becomes the target and
			// the device is removed. A later device reporting "Y" stays in changedStore.
			if(TextUtils.isEmpty(groupIdString))
			{
				groupIdString = device.getConfig().getGroupIdString();
				changedStore.removeDevice(device.getAddress());
			}
			else if(device.getConfig().getGroupIdString().equals(groupIdString))
			{
				changedStore.removeDevice(device.getAddress());
			}
			
			for(BleDeviceBase d :changedStore.getDevicesSortedByName())
			{
				Logger.log("onMeshGroupIdStringChangedListener ChangeAfter  d = "+d);
			}
			
			// Once every device has reported the target, the mesh gets the final string and
			// DISMISS runs. DISMISS also cancels a pending CHECK.
			if(changedStore.getDeviceMap().isEmpty())
			{
				Logger.log("gidStringWillChangedStore After 0 !!");
				
				bleManager.getMeshController().setGroupIdString(groupIdString);
				handler.sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
			}
		}
    	
    };

    private final GroupConfigHandler handler = new GroupConfigHandler(this);

    /**
     * Handles every step on the main looper, one message at a time. It holds the task only weakly,
     * so a queued message does not keep the task alive. Once the task is gone, messages are
     * dropped.
     */
    private static final class GroupConfigHandler extends Handler
    {
        private final WeakReference<GroupConfigTask> taskRef;

        private GroupConfigHandler(GroupConfigTask task)
        {
            super(Looper.getMainLooper());
            this.taskRef = new WeakReference<GroupConfigTask>(task);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            GroupConfigTask task = taskRef.get();
            if(task == null)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_START:
                {
                    Logger.log("MSG_START");

                    // A cursor past the last bucket means every group has been tried.
                    if(task.currentTryConnectGroup() == null)
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        Logger.log("ready to send device over");
                        return;
                    }
                    // Each group gets a fresh pool in which all of its devices are pending.
                    task.configPool = null;
                    task.configPool = new ConfigAddressPool();

                    for(BleDeviceBase d:task.currentTryConnectGroup().getDevices())
                    {
                        task.configPool.addConfig(d.getAddress(), new ConfigEntry(d.getAddress()));
                    }

                    // Decides whether the mesh is already on this group. If the gateway's joined
                    // device is connected and its group id string equals the current bucket key,
                    // the connect step is skipped. That device is recorded as connected only if it
                    // is in this bucket. Otherwise a connect is started.
                    int nextMsg = MSG_CONNECT_DEVICE;
                    BleDeviceStore gatewayStore = task.bleManager.getConnectedDevices();
                    if(gatewayStore != null)
                    {
                    		String joinedBleAddress = gatewayStore.getMeshGroupId();
                    		Logger.log("group joinedBleAddress = " + joinedBleAddress);
                    		if (!TextUtils.isEmpty(joinedBleAddress))
                    		{
                    			BleDeviceBase joinedDevice = gatewayStore.getDevice(joinedBleAddress);
                    			if(joinedDevice == null)
                    			{
                    				nextMsg = MSG_CONNECT_DEVICE;
                    			}
                    			else if (joinedDevice.getConfig().getGroupIdString().equals(task.groupIdCursor.current()))
                    			{
                    				task.bleManager.getMeshController().setGroupIdString(task.currentTryConnectGroup().getFirstMeshGroupId());
                    				if(task.currentTryConnectGroup().getDevice(joinedBleAddress) != null)
                    				{
                    					task.configPool.setConnectedDevice(joinedBleAddress, task.currentTryConnectGroup());
                    				}
                    				nextMsg = MSG_CONNECT_DEVICE_OK;
                    			}
                    			else
                    			{
                    				nextMsg = MSG_CONNECT_DEVICE;
                    			}
                    		}
                    }
                    sendEmptyMessage(nextMsg);
                    break;
                }
                case MSG_CONNECT_DEVICE:
                {
                    Logger.log("MSG_CONNECT_DEVICE");
                    if(task.currentTryConnectGroup() == null)
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    // Retry rounds force a reconnect before the group string is set.
                    if(task.retryCount > 0)
                    {
                    		task.bleManager.getMeshController().reconnect();
                    }
                    task.bleManager.getMeshController().setGroupIdString(task.currentTryConnectGroup().getFirstMeshGroupId());
                    // 4 * 5000 gives 20000 ms, plus 4 ms for each retry. retryCount 0 waits 20000
                    // ms and 3 waits 20012 ms.
                    sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, 4 * 5000 + task.retryCount * 4);
                    break;
                }
                case MSG_CONNECT_DEVICE_OK:
                {
                    Logger.log("MSG_CONNECT_DEVICE_OK");
                    // Reached from connectionListener or directly from START. Both paths cancel
                    // the connect timeout here.
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                    if(task.currentTryConnectGroup() == null)
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    sendEmptyMessageDelayed(MSG_READ_DEVICE, 1000);
                    break;
                }
                case MSG_READ_DEVICE:
                {
                    Logger.log("MSG_READ_DEVICE");
                    if(task.currentTryConnectGroup() == null)
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    // Asks the pool for the next pending device. A device already joined to
                    // groupId is marked and sent straight to CMD_OK, which loops back here.
                    // Otherwise its group_set is read with a 3.5 s timeout. No pending device left
                    // moves on to the next group.
                    ConfigEntry configAddress = task.configPool.nextPendingConfig();
                    if(configAddress != null)
                    {
                        Logger.log("configAddress.configAddress = " + configAddress.getConfigAddress());
                        BleDeviceBase d = task.bleManager.getDevice(configAddress.getConfigAddress());
                        if(d != null && d.getConfig().getJoinedGroupId() == task.groupId)
                        {
                            Logger.log("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
                            configAddress.setConfigured(true);
                            sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        }
                        else
                        {
                            task.bleManager.getMeshController().requestGroupSet(configAddress.getConfigAddress());
                            // The entry travels in the message, so the timeout handler can mark
                            // that exact entry and go on.
                            Message timeoutMessage = this.obtainMessage(MSG_READ_DEVICE_TIMEOUT, configAddress);
                            this.sendMessageDelayed(timeoutMessage, 3500);
                        }
                    }
                    else
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                    }
                    break;
                }
                case MSG_READ_DEVICE_OK:
                {
                    Logger.log("MSG_READ_DEVICE_OK");
                    // The read answered in time, so its timeout is cancelled and the range command
                    // follows.
                    removeMessages(MSG_READ_DEVICE_TIMEOUT);
                    sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
                    break;
                }
                case MSG_CONFIG_DEVICE_CMD:
                {
                    Logger.log("MSG_CONFIG_DEVICE_CMD");
                    if(task.currentTryConnectGroup() == null)
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    // The entry is still pending, so the pool returns the same one READ_DEVICE
                    // used.
                    ConfigEntry configAddress = task.configPool.nextPendingConfig();
                    if(configAddress != null)
                    {
                        Logger.log("configAddress.configAddress = " + configAddress.getConfigAddress());
                        BleDeviceBase d  = task.bleManager.getDevice(configAddress.getConfigAddress());
                        if(d != null && d.getConfig().getJoinedGroupId() == task.groupId)
                        {
                            Logger.log("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
                            configAddress.setConfigured(true);
                            sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        }
                        else
                        {
                            // The address is looked up in the current bucket. Pool entries come
                            // from that bucket or from a connected device confirmed to be in it.
                            int deviceGroupId = task.currentTryConnectGroup().getDevice(configAddress.getConfigAddress()).getConfig().getGroupId();
                            // Sends the target group id and the device's own group id. The reply
                            // comes back as the uart acknowledgement, with 13 s allowed.
                            task.bleManager.setDeviceRange(configAddress.getConfigAddress(), task.groupId, deviceGroupId);
                            Message timeoutMessage = this.obtainMessage(MSG_CONFIG_DEVICE_TIMEOUT, configAddress);
                            this.sendMessageDelayed(timeoutMessage, 13000);
                        }
                    }
                    else
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                    }
                    break;
                }
                case MSG_CONFIG_DEVICE_CMD_OK:
                {
                    Logger.log("MSG_CONFIG_DEVICE_CMD_OK");
                    // Ends one pass of the loop READ_DEVICE, READ_DEVICE_OK, CONFIG_DEVICE_CMD,
                    // CMD_OK, which repeats until the pool has nothing pending.
                    removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                    sendEmptyMessage(MSG_READ_DEVICE);
                    break;
                }
                case MSG_CONFIG_DEVICE_NEXT:
                {
                    Logger.log("MSG_CONFIG_DEVICE_NEXT");
                    // Moves to the next bucket and starts it 1 s later, or finishes if none is
                    // left.
                    task.groupIdCursor.advance();
                    if(task.currentTryConnectGroup() == null)
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    sendEmptyMessageDelayed(MSG_START, 1000);
                    break;
                }
                case MSG_CONFIG_DEVICE_OVER:
                {
                    Logger.log("MSG_CONFIG_DEVICE_OVER");
                    // Drops duplicate OVER posts. In mesh mode it restarts the connection with no
                    // target address and checks 20 s later. Outside mesh mode it dismisses at once.
                    removeMessages(MSG_CONFIG_DEVICE_OVER);
                    if(task.bleManager.isMeshController())
	                {
	                		BleMeshManager bmm = (BleMeshManager) task.bleManager.getDeviceController();
	                		bmm.setGroupingConfigOver(true);
	                		bmm.close();
	                		bmm.setConnectAddress("");
	                		bmm.reconnect();
	                		// Gives the mesh listener 20 s to empty changedStore. If that happens
	                		// first, DISMISS cancels this check.
	                		sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_CHECK, 20000);
	                }
                    else
                    {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
                    }
                    break;
                }
                case MSG_CONNECT_DEVICE_TIMEOUT:
                {
                    Logger.log("MSG_CONNECT_DEVICE_TIMEOUT");
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                    // The group whose connect timed out is skipped. Its devices can return only in
                    // a CHECK round, and only if they are still in changedStore.
                    task.groupIdCursor.advance();
                    sendEmptyMessageDelayed(MSG_START, 3000);
                    break;
                }
                case MSG_READ_DEVICE_TIMEOUT:
                case MSG_CONFIG_DEVICE_TIMEOUT:
                {
                    Logger.log("MSG_CONFIG_DEVICE_TIMEOUT");
                    // Cancels both pending steps and both timeouts. The entry is then marked
                    // configured so the pool stops handing it out, which gives up on that device
                    // for this round. The chain goes on 1 s later.
                    removeMessages(MSG_READ_DEVICE);
                    removeMessages(MSG_READ_DEVICE_TIMEOUT);
                    removeMessages(MSG_CONFIG_DEVICE_CMD);
                    removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                    if(msg.obj instanceof ConfigEntry)
                    {
                        ((ConfigEntry) msg.obj).setConfigured(true);
                    }
                    sendEmptyMessageDelayed(MSG_READ_DEVICE, 1000);
                    break;
                }
                case MSG_CONFIG_DEVICE_DISMISS:
                {
                    	// A CHECK scheduled by OVER must not run after the task has finished.
                    	removeMessages(MSG_CONFIG_DEVICE_CHECK);
                	
                    Logger.log("MSG_CONFIG_DEVICE_DISMISS");
                    removeMessages(MSG_CONFIG_DEVICE_DISMISS);
                    
					if(task.bleManager.isMeshController())
					{
						BleMeshManager bmm = (BleMeshManager) task.bleManager.getDeviceController();
						bmm.setGroupingConfigOver(true);
					}
					
                    task.dismiss();
                    if(task.listener != null)
                    {
                        task.listener.onResult(task.groupId);
                    }
                    break;
                }
                
                case MSG_CONFIG_DEVICE_CHECK:
                {
                	removeMessages(MSG_CONFIG_DEVICE_CHECK);
                	Logger.log("MSG_CONFIG_DEVICE_CHECK, count = " + task.changedStore.getDeviceMap().size());
                	task.bleManager.stopScanning();
                	
                	// Post-increment: the first CHECK tests 0 < 3 and leaves retryCount at 1. That
                	// makes the next CONNECT_DEVICE call reconnect.
                	if(!task.changedStore.getDeviceMap().isEmpty() && task.retryCount++ < INTERNAL_REPEAT_COUNT)
                	{
                		// Rebuilds the buckets and the cursor from only the devices still
                		// reporting another group id string.
                		task.prepareGroups(task.changedStore.getDevicesSortedByName());
                		sendEmptyMessage(MSG_START);
                		if(task.bleManager.isMeshController())
                		{
                			BleMeshManager pmm = (BleMeshManager) task.bleManager.getDeviceController();
                			// START is only queued, so this flag is cleared before the handler
                			// runs it.
                			pmm.setGroupingConfigOver(false);
                		}
                	}
                	else
                	{
                		sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
                	}
                }
            }
        }
    }

    public GroupConfigTask(Context context)
    {
        super(context);
        groupStoreMap.clear();
        retryCount = 0;
    }

    /**
     * Returns null once the cursor has passed the last bucket. Every step uses that null as the
     * signal to finish.
     */
    private BleDeviceStore currentTryConnectGroup()
    {
        String groupIdString = groupIdCursor.current();
        Logger.log("================>currentTryConnectGroupIdString = " + groupIdString);
        if(groupIdString == null)
        {
            return null;
        }
        return groupStoreMap.get(groupIdString);
    }

    @Override
    public void dismiss()
    {
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);
        handler.removeMessages(MSG_CONFIG_DEVICE_OVER);
        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_DISMISS);
        handler.removeMessages(MSG_READ_DEVICE);
        handler.removeMessages(MSG_READ_DEVICE_OK);
        handler.removeMessages(MSG_READ_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_CHECK);
        
        bleManager.setDeviceEnabled(false);

        bleManager.removeGattDataCallback(gattDataListener);
        bleManager.removeResultListener(connectionListener);
        if(bleManager.isMeshController())
        {
        		BleMeshManager gmm = (BleMeshManager) bleManager.getDeviceController();
			gmm.removeMeshGroupIdListener(meshGroupIdListener);
        }

        dismissProgress();
        setBusy(false);
    }

    @Override
    public GroupTaskController setDevices(BleDeviceBase header, List<BleDeviceBase> devices)
    {
        if(header == null)
        {
            return this;
        }
    	
        groupId = header.getConfig().getGroupId();
        for(BleDeviceBase d : devices)
        {
        		if(d.getConfig().getJoinedGroupId() == groupId)
        		{
        			this.groupIdString = d.getConfig().getGroupIdString();
        			break;
        		}
        }
        
        List<BleDeviceBase> finalDevices = new ArrayList<BleDeviceBase>(devices);
        finalDevices.add(header);

        prepareGroups(finalDevices);
        Logger.log("group headerBleDevice = " + header);
        Logger.log("group otherDeviceList = " + devices);
        return this;
    }

    private void prepareGroups(List<BleDeviceBase> finalDevices)
    {
    		// Example: the target is "A" and devices report "A", "A" and "B". That gives buckets
    		// {A: 2, B: 1}, and only the "B" device is added to changedStore. The cursor follows
    		// the map's key order.
    		groupStoreMap.clear();
        for(BleDeviceBase device : finalDevices)
        {
            String groupIdString = device.getConfig().getGroupIdString();
            
            BleDeviceStore groupStore = groupStoreMap.get(groupIdString);
            if(groupStore == null)
            {
                groupStore = new BleDeviceStore();
                groupStoreMap.put(groupIdString, groupStore);
            }
            groupStore.addDevice(device);
        }
        Logger.log("meshGroupNetBleStoreMap = " + groupStoreMap);
        groupIdCursor = new GroupIdCursor(groupStoreMap.keySet());
        
        for(BleDeviceBase device : finalDevices)
        {
        	if(TextUtils.isEmpty(groupIdString))
        	{
        		changedStore.addDevice(device);
        	}
        	else if(!groupIdString.equals(device.getConfig().getGroupIdString()))
        	{
        		changedStore.addDevice(device);
        	}
        }
        
        Logger.log("gidStringWillChangedStore = " + changedStore);
    }

    @Override
    public void start()
    {
        // With nothing prepared, it shows an error and never becomes busy.
        if(groupStoreMap.isEmpty())
        {
            showAlert(R.string.gb_error);
            return;
        }

        setBusy(true);
        showGroupingProgress();
        bleManager.setDeviceEnabled(true);
        // Listeners are attached before MSG_START is queued, so replies to the first step are not
        // lost.
        bleManager.addGattDataCallback(gattDataListener);
        bleManager.addResultListener(connectionListener);
        
        if(bleManager.isMeshController())
        {
	        		BleMeshManager gmm = (BleMeshManager) bleManager.getDeviceController();
	        		gmm.addMeshGroupIdListener(meshGroupIdListener);
	        		gmm.setGroupingConfigOver(false);
        }
        handler.sendEmptyMessage(MSG_START);
    }
}
