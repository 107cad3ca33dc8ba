/*
 * Shows the devices of the current group with a master volume slider and pull-to-refresh
 * rescanning. While visible, it registers a connection callback and a GATT data callback on the
 * shared controller. These either refresh single adapter rows or post codes to messageHandler,
 * whose handleMessage reloads the list, syncs the slider, ends a refresh or starts one for the
 * tips. Timestamps of the last standby and volume write or read let it ignore device notifications
 * that arrive within 2 s of a local change. EventBus registration, the two callbacks and the mesh
 * heartbeat are all switched on in onSupportVisible and off in onSupportInvisible.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.EzplayAdapter;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.holder.DeviceChangedEvent;
import app.holder.ShowEzplayTipsEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.apptik.widget.MultiSlider;

import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.ThreadMode;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;

import util.Logger;
import util.PreferenceHelper;

public class TBEzplayFragment extends SupportFragment {
    private Context context;

    private RecyclerView recyclerView;
    public EzplayAdapter adapter;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Static, so it is reachable without an instance. It is set in onCreateView and cleared in
     * onDestroyView.
     */
    public static Button firstStartTipButton;
    private ImageView volumeSubView, volumeAddView;
    private TextView titleText, masterVolumeText;
    private View rootView, tipsLayout;
    private MultiSlider volumeSlider;
    /**
     * elapsedRealtime stamps compared against a 2000 ms window in dataListener. Both are set when
     * the view is created, so notifications in the first 2 s after that are treated as if a write
     * had just happened.
     */
    private long lastVolumeTime = 0, lastStandbyTime = 0;

    private MonsterBleController bleManager = MonsterBleController.getInstance();

    /**
     * Plus jumps straight to the slider maximum and minus to its minimum, not by one step. The
     * chosen level is sent to every device and shown on the slider.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));

            int level = volumeSlider.getProgress();
            if (v == volumeAddView) {
                level = volumeSlider.getMax();
            } else if (v == volumeSubView) {
                level = volumeSlider.getMin();
            } else {
                // For any other view, level keeps the current progress and is still sent and
                // posted.
                Logger.log("ezplay view = " + v);
            }

            // The byte cast keeps only the low 8 bits, so a level of 200 is passed as -56.
            bleManager.setVolumeAll((byte) level);
            volumeSlider.setProgress(level);
            // onEventItemControlled receives this event, cancels pending refresh messages and
            // completes any running refresh.
            EventBus.getDefault().post(new DeviceChangedEvent());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tb_ezplay, null);
        tipsLayout = rootView.findViewById(R.id.layoutTryPull);

        titleText = (TextView) rootView.findViewById(R.id.ezplayTitle);
        TypeFaceUtil.applyTypeFace(context, titleText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        masterVolumeText = (TextView) rootView.findViewById(R.id.txtMasterVolume);
        TypeFaceUtil.applyTypeFace(context, masterVolumeText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new EzplayAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        volumeSubView = (ImageView)rootView.findViewById(R.id.volumeSub);
        volumeSubView.setOnClickListener(volumeClickListener);

        volumeAddView = (ImageView)rootView.findViewById(R.id.volumeAdd);
        volumeAddView.setOnClickListener(volumeClickListener);

        firstStartTipButton = (Button) rootView.findViewById(R.id.firstStartTipBg_Btn);

        volumeSlider = (MultiSlider)rootView.findViewById(R.id.multiSlider);
        // Starting a drag posts DeviceChangedEvent to end a running refresh. Only the value at
        // release is sent, so intermediate drag positions never reach the devices.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStartTrackingTouch value = " + value);
                EventBus.getDefault().post(new DeviceChangedEvent());
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);
                bleManager.setVolumeAll((byte) value);
            }
        });

        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.ptr_frame);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                Logger.log("ezplay  onRefreshBegin");
                // The controlled address is read before clearAndRescan, and that saved value is
                // passed to rescanNodes, which runs only for a mesh controller that is not busy.
                String controlledAddress = bleManager.getControlledAddress();
                bleManager.clearAndRescan(false);

                if (bleManager.isMeshController() && !bleManager.getMeshController().isBusy()) {
                    bleManager.rescanNodes(controlledAddress);
                }
                bleManager.stopScanning();

                // The refresh ends on its own after 10000 ms, or after 2500 ms for a mesh
                // controller, when msgFinishRefresh arrives.
                int timeout = refreshTimeoutMs;

                if (bleManager.isMeshController()) {
                    timeout /= 4;
                }
                messageHandler.sendEmptyMessageDelayed(msgFinishRefresh, timeout);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });

        lastStandbyTime = SystemClock.elapsedRealtime();
        lastVolumeTime = SystemClock.elapsedRealtime();

        return rootView;
    }

    /**
     * what codes handled in messageHandler, so each value must be distinct. syncDelayMs is how
     * long after becoming visible the slider re-reads the master volume.
     */
    private final int msgRefreshList = 1;
    private final int msgWarnDevice = 30;
    private final int msgSyncSlider = 11;
    private final int syncDelayMs = 2300;

    private final int msgFinishRefresh = 1000;
    private final int msgShowTips = 1001;

    private final int refreshTimeoutMs = 10000;
    private GattDataCallback dataListener = new GattDataCallback() {
        @Override
        public void onGattData(String mac, MonsterGattServiceAttr attr, byte[] data, int event, MonsterDataActionType actionType) {
            // Callbacks without an attribute are ignored, including the mesh reload event code
            // below.
            if (attr == null) {
                return;
            }
            // in mesh mode this event code only triggers a list reload
            if (bleManager.isMeshController()) {
                if (event == 61183) {
                    messageHandler.sendEmptyMessage(msgRefreshList);
                    return;
                }
            }
            // Looks the device up in the controller first, then in the current device info. The
            // map entry can exist only in the latter.
            BleDeviceBase d = bleManager.getDevice(mac);
            if (d == null) {
                if (bleManager.getCurrentDeviceInfo() != null) {
                    d = bleManager.getCurrentDeviceInfo().getDevice(mac);
                }
            }

            if (d == null) {
                //not found this device
                return;
            }

            // Finds the adapter row by address with a linear scan. A device without a row leaves
            // the list untouched.
            int pos = -1;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getDevice(i).getAddress().equals(mac)) {
                    pos = i;
                    break;
                }
            }

            if (pos < 0) {
                return;
            }

            // notifications arriving within 2 s of a write or read do not refresh the row
            boolean isRefreshList = false;
            // For example, a standby write at t = 0 stamps the time and refreshes the row. If a
            // notification at t = 1500 reports a standby state different from the last written
            // one, setStandby resends the written value and the row stays as it is. The same
            // notification at t = 2500 refreshes the row.
            if (attr == MonsterGattServiceAttr.system_state) {
                if (actionType == MonsterDataActionType.DATA_WRITE ||
                        actionType == MonsterDataActionType.DATA_READ) {
                    lastStandbyTime = SystemClock.elapsedRealtime();
                    isRefreshList = true;
                } else if (SystemClock.elapsedRealtime() - lastStandbyTime < 2000) {
                    boolean isPreviousWriteStandby = d.getStoredDataStatus().isPreviousWriteStandby();
                    Logger.log("isPreviousWriteStandby = " + isPreviousWriteStandby + ", notify standby = " + d.getStoredDataStatus().isStandby());
                    if (d.getStoredDataStatus().isStandby() != isPreviousWriteStandby) {
                        bleManager.setStandby(d.getAddress(), isPreviousWriteStandby);
                        Logger.log("1111 isPreviousWriteStandby = " + isPreviousWriteStandby);
                    }
                } else {
                    isRefreshList = true;
                }
            } else if (attr == MonsterGattServiceAttr.volume) {
                isRefreshList = true;
                if (actionType == MonsterDataActionType.DATA_WRITE ||
                        actionType == MonsterDataActionType.DATA_READ) {
                    lastVolumeTime = SystemClock.elapsedRealtime();
                } else if (SystemClock.elapsedRealtime() - lastVolumeTime < 2000) {
                    isRefreshList = false;
                }
            }

            if (isRefreshList) {
                adapter.notifyItemChanged(pos);
            }
        }
    };

    /**
     * Only a gvalue above 100 on a device with more than 8 connects posts msgWarnDevice, carrying
     * the mac. Any result, connected or not, schedules a list reload 200 ms later.
     */
    private ResultCallback connectionListener = new ResultCallback() {
        @Override
        public void onResult(String mac,boolean paired, int gvalue) {
            Logger.log("tbezplay onChanged address = " + mac + ", connected =" + paired);
            if (gvalue > 100) {
                if (bleManager.getCurrentDeviceInfo() != null) {
                    BleDeviceBase gd = bleManager.getCurrentDeviceInfo().getDevice(mac);
                    if (gd != null && gd.getConnectCount() > 8) {
                        Message msg = messageHandler.obtainMessage(msgWarnDevice, mac);
                        msg.sendToTarget();
                    }
                }
            }

            if (paired) {
                bleManager.stopScanning();
            }

            Message msg = messageHandler.obtainMessage(msgRefreshList, mac);
            messageHandler.sendMessageDelayed(msg, 200);
        }
    };

    @Subscribe
    public void onEventShowEzplayTips(ShowEzplayTipsEvent event) {
        // Clicks within 800 ms of showing the tips are ignored, so the tips cannot be closed by
        // the same touch that caused them.
        tipShownTime = SystemClock.elapsedRealtime();
        tipsLayout.setVisibility(View.VISIBLE);
        // Setting this preference is what lets onSupportVisible schedule the tips on later visits.
        PreferenceHelper.put(context, "show_tips_on_ezplay", true);
        tipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - tipShownTime > 800) {
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

    long tipShownTime;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventItemControlled(DeviceChangedEvent event) {

        // A pending refresh timeout and list reload are dropped before refreshComplete() is called.
        messageHandler.removeMessages(msgFinishRefresh);
        messageHandler.removeMessages(msgRefreshList);
        refreshLayout.refreshComplete();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Logger.log("tbezplay onSupportVisible");

        // Removed again in onSupportInvisible, so these callbacks fire only while the fragment is
        // visible.
        bleManager.addResultListener(connectionListener);
        bleManager.addGattDataCallback(dataListener);
        adapter.reloadDevices();

        BleDeviceBase d = bleManager.getMasterDevice();
        if (d != null) {
            // The slider first shows the stored volume of the master device, then reads it again
            // 2300 ms later through msgSyncSlider.
            volumeSlider.setProgress(d.getStoredDataStatus().getVolume());
            messageHandler.sendEmptyMessageDelayed(msgSyncSlider, syncDelayMs);
        }

        // With no current device info the map stays empty, the loop does not run and showTips
        // stays false.
        Map<String, BleDeviceBase> devices = new HashMap<>();
        if (bleManager.getCurrentDeviceInfo() != null) {
            devices = bleManager.getCurrentDeviceInfo().getDeviceMap();
        }

        boolean showTips = false;
        // Tips are wanted as soon as one device is disconnected, or is connected with a stored
        // data status below 0. The first such device ends the loop.
        for (String s : devices.keySet()) {
            if (bleManager.isDeviceConnected(s)) {
                BleDeviceBase device = devices.get(s);
                if (device != null) {
                    if (device.getStoredDataStatus().getDataStatus() < 0) {
                        showTips = true;
                        break;
                    }
                }
            } else {
                showTips = true;
                break;
            }
        }

        // The preference defaults to false, so tips need an earlier ShowEzplayTipsEvent. When
        // shown, msgShowTips fires after 800 ms.
        showTips = showTips && ((Boolean) PreferenceHelper.get(context, "show_tips_on_ezplay", false));
        if (showTips) {
            messageHandler.sendEmptyMessageDelayed(msgShowTips, 800);
        }

        // The mesh heartbeat runs only while this fragment is visible. onSupportInvisible() turns it off.
        if (bleManager.isMeshController()) {
            bleManager.getMeshController().setHeartbeatActive(true);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("tbezplay onSupportInvisible");
        // Unlike onSupportVisible, this unregisters without checking isRegistered.
        EventBus.getDefault().unregister(this);
        bleManager.removeResultListener(connectionListener);
        bleManager.removeGattDataCallback(dataListener);

        if (bleManager.isMeshController()) {
            bleManager.getMeshController().setHeartbeatActive(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static field would otherwise keep this view, and its activity, alive.
        firstStartTipButton = null;
    }

    /**
     * Built with the no-argument constructor, so the handler uses the looper of the thread that
     * constructs the fragment. All delayed work in this fragment runs through it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case msgSyncSlider:
                    BleDeviceBase d = bleManager.getMasterDevice();
                    if (d != null) {
                        volumeSlider.setProgress(d.getStoredDataStatus().getVolume());
                    }
                    break;

                case msgShowTips:
                    // Starts a pull-to-refresh programmatically, which runs onRefreshBegin and its
                    // rescan.
                    refreshLayout.autoRefresh();
                    break;

                case msgWarnDevice:
                    break;

                case msgRefreshList:
                    adapter.reloadDevices();
                    break;

                case msgFinishRefresh:
                    refreshLayout.refreshComplete();
                    // Once the pull indicator is closed, the list is reloaded 200 ms later so
                    // rescanned devices appear.
                    messageHandler.sendEmptyMessageDelayed(msgRefreshList, 200);

                    break;

                default:
                    break;
            }
        }
    };
}
