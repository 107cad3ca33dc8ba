/*
 * Runs the main control screen for the devices reached through the MonsterBleController singleton:
 * group and single-device volume, play and pause, standby, and the light's color, brightness and
 * mode, along with lists of connected devices, ungrouping and renaming. User input becomes
 * controller writes such as sendLightSettings, sendExtendedPacket and setStandby. GATT data and
 * connection results come back through two callbacks, registered in onSupportVisible and removed
 * in onSupportInvisible, and are applied to the views. A Handler runs a repeating scan cycle and a
 * periodic view refresh, and most paths end in refreshDeviceViews, which rebuilds both device
 * lists from the controller's current device info. The static AppState fields viewMode,
 * pollPaused, afterConnectActive and groupFlowActive are shared state that decide which header,
 * page and device each control acts on.
 */
package com.jalrarix.monsterble.fragment;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;
import app.ble.group.BleTaskController;
import app.ble.group.UngroupTaskController;
import app.holder.AddSpeakersAction;
import event.ConfigureSpeakersEvent;
import app.holder.DeviceChangedEvent;
import app.holder.ShowEzplayTipsEvent;
import event.ShowPopupMusicSelectEvent;
import event.StartSingleControlledDeviceEvent;
import event.UngroupFromMenuEvent;
import app.popup.SettingsPopupMenu;

import adapter.DeviceListAdapter;
import adapter.UngroupDeviceAdapter;

import util.Logger;
import util.PreferenceHelper;
import common.AppState;
import dialog.ConnectDialogBuilder;
import dialog.PairDialogBuilder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.ColorPickerView;
import com.jalrarix.monsterble.view.MyListView;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle order matters here. onCreate stores the context and creates the four row listeners
 * that the list adapters receive. onCreateView finds every view, wires the listeners and starts
 * the timers. onSupportVisible registers the BLE callbacks and EventBus. The listeners, callbacks
 * and timer handlers all touch views found in onCreateView, so they assume that method has already
 * run.
 */
public class TabMainFragment extends SupportFragment {
    private Context context;
    private ConnectDialogBuilder connectDialog;
    private PairDialogBuilder pairDialog;
    private ProgressDialog scanDialog;
    /**
     * Fetched once when the fragment is constructed. Every read, write, scan and listener
     * registration in this class goes through this object.
     */
    private MonsterBleController bleManager = MonsterBleController.getInstance();
    /**
     * Created in onCreate. It holds only a weak reference to this fragment, so its delayed
     * messages are dropped once the fragment has been collected. These are the 100 ms brightness
     * re-apply posted on becoming visible and the refresh (79) posted when the connect dialog
     * finishes.
     */
    private MainMessageHandler mainHandler;
    /**
     * Created in onCreateView and shown anchored to the settings icon by settingsClickListener.
     */
    private SettingsPopupMenu settingsPopup;

    /**
     * Three mode tabs and their pages. Tapping a tab shows its page, hides the other two and sets
     * selectedModeGroup to 0 (solid), 1 (amber) or 2 (effect). sendLightMode reads that value to
     * decide what to send.
     */
    private RelativeLayout solidModeLayout;
    private RelativeLayout amberModeLayout;
    private RelativeLayout effectModeLayout;
    private LinearLayout solidModePage;
    private LinearLayout amberModePage;
    private LinearLayout effectModePage;


    /**
     * Its image is set both by its own click listener and by applyLightState when light data
     * arrives. masterLightOn decides what the next tap does.
     */
    private ImageButton masterLightSwitch;
    private ImageButton playPauseButton;

    /**
     * Highlight row for ambientMode: amberFlipButton is 1, amberPulseButton 2, amberBreathButton 3
     * and amberStaticButton 4. The click listeners, the amber tab and applyLightState all use this
     * same mapping, so it must change in all of them together.
     */
    private ImageButton amberStaticButton;
    private ImageButton amberFlipButton;
    private ImageButton amberPulseButton;
    private ImageButton amberBreathButton;

    /**
     * Highlight row for effectMode: solidLoopButton is 1, primaryLoopButton 2, effectBreathButton
     * 3 and chromeButton 4. The click listeners, the effect tab and applyLightState share this
     * mapping.
     */
    private ImageButton chromeButton;
    private ImageButton solidLoopButton;
    private ImageButton primaryLoopButton;
    private ImageButton effectBreathButton;

    private RelativeLayout masterOnOffLayout;
    /**
     * These two pages are shown one at a time. The ungroup page appears only through
     * UngroupFromMenuEvent, and every other view switch shows connectedGroupPage again.
     */
    private RelativeLayout connectedGroupPage;
    private RelativeLayout ungroupedPage;


    private ImageButton listItemArrowButton;
    private ImageButton powerButton;
    /**
     * Panels inside the group page. Default is shown in group view (viewMode 0), panel one in
     * single-device view (viewMode 1), and panel two after the arrow button (viewMode 2).
     */
    private RelativeLayout groupPanelDefault;
    private LinearLayout groupPanelOne;
    private LinearLayout groupPanelTwo;
    private LinearLayout topTitleBar;
    private LinearLayout rxTopTitleBar;
    /**
     * The Tx forget button is visible only on the ungroup page. The Rx forget button's image
     * reflects whether any rows are ticked in AppState.selectedRxDevices.
     */
    private ImageButton forgetTxButton;
    private ImageButton forgetRxButton;

    private MultiSlider volumeSlider;                     //多点音量控制条
    /**
     * Volume of the selected device in single view. It sends to getSelectedDevice, while
     * volumeSlider sends to the master device.
     */
    private MultiSlider singleVolumeSlider;
    private TextView masterVolumeText;                      //显示主音量的控件
    private ImageView txTopTitleIcon;
    private ImageView volumeAddView;                      //设备音量+键
    private ImageView volumeSubView;                      //设备音量-键
    private ImageView settingsButton;
    private ImageView brightnessDownView;
    private ImageView brightnessUpView;
    private ImageView batteryIcon;
    private ImageView lightAmberIcon;
    private TextView deviceNameText;
    private TextView signalText;
    /**
     * pairList is fed by deviceAdapter and pairListRx by ungroupAdapter. Both adapters are rebuilt
     * from the controller in refreshDeviceViews.
     */
    private MyListView pairList;
    private MyListView pairListRx;
    private ColorPickerView colorPicker;
    private MultiSlider brightnessSlider;

    /**
     * The adapters receive these listeners and give each row's button a tag holding the row
     * position, which each listener reads back with getTag.
     */
    private TestSpeakerClickListener testSpeakerClickListener;
    private GroupToggleClickListener groupClickListener;
    private PowerToggleClickListener powerClickListener;
    private DeviceSelectClickListener selectClickListener;


    private int modeValue = 9;
    private int pendingMode = 0;
    private int pendingEffect = 0;
    private int pendingSolid = 0;
    private int pendingSpeed = 2;

    /**
     * The effect button that is selected: 0 is none, 1 solid loop, 2 primary loop, 3 breath and 4
     * chrome. sendLightMode turns 1, 2, 3 and 4 into mode bytes 15, 16, 18 and 17, and
     * applyLightState maps those bytes back.
     */
    private int effectMode = 0;


    private DeviceListAdapter deviceAdapter;

    private UngroupDeviceAdapter ungroupAdapter;
    /**
     * Both lists are filled with the same devices in the same order, so a row position means the
     * same device in either list. They are cleared and refilled in place on every refresh.
     */
    private List<BleDeviceBase> deviceList = new ArrayList<>();
    private List<BleDeviceBase> ungroupDeviceList = new ArrayList<>();


    /**
     * Passed as isBigOk when light data arrives, so a mode 9 color updates the picker only while
     * this is true. It becomes true when the light is switched on, and false when the user picks a
     * color or switches the light off.
     */
    private boolean masterColorOn = false;
    private boolean masterLightOn = true;

    private Handler delayedTickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0x757:
                    delayedTickHandler.removeMessages(0x757);
                    delayedTickHandler.sendEmptyMessageDelayed(0x757, 10000);
                    break;
            }
        }
    };

    /**
     * The minus and plus icons jump straight to the slider's min or max rather than stepping. A
     * tap when the slider is already at that end sends nothing. Example: at progress 40, plus sets
     * the maximum and sends one light packet with that level. Any other view returns before
     * anything is sent.
     */
    private View.OnClickListener brightnessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == brightnessDownView) {
                if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
                    return;
                }
                // Minimum brightness hides the picker dot, the same as setControlsEnabled(false)
                // does.
                colorPicker.setShowDot(false);
                brightnessSlider.setProgress(brightnessSlider.getMin());
            } else {
                if (v == brightnessUpView) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMax());
                } else {
                    return;
                }
            }
            sendBrightnessState();
        }
    };
    /**
     * The view check means this listener reacts only to the toolbar settings icon. The click
     * animation plays before the popup opens.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == settingsButton) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                settingsPopup.showAtAnchor(v);
            }
        }
    };
    /**
     * On connect, it queues reads of system state, volume and light settings, and their answers
     * arrive through bleDataListener. On a disconnect while polling is not paused, a device known
     * to the current device info whose connect count is 10 or less pulls the next scan tick
     * forward to 1 s from now. A count above 10 leaves the regular cycle alone. In every case a
     * list refresh is scheduled 200 ms out.
     */
    private ResultCallback bleConnectionListener=new ResultCallback() {
        @Override
        public void onResult(String devAddr, boolean connected, int rssi) {
            Logger.log("tbezplay onChanged address = " + devAddr + ", connected =" + connected);
            if (connected) {
                bleManager.readSystemState(devAddr);
                bleManager.readVolume(devAddr);
                bleManager.readLightSettings(devAddr);
            }
            else {
                if(AppState.pollPaused==false) {
                    if(bleManager.getCurrentDeviceInfo()!=null) {
                        BleDeviceBase device = bleManager.getCurrentDeviceInfo().getDevice(devAddr);
                        if (device != null) {
                            // Example: a count of 10 triggers the early scan and 11 does not.
                            // Removing the pending tick first means a burst of disconnects leaves
                            // only one tick queued.
                            if (device.getConnectCount() <= 10) {
                                messageHandler.removeMessages(MSG_SCAN_TICK);
                                messageHandler.sendEmptyMessageDelayed(MSG_SCAN_TICK, 1000);
                            }
                        }
                    }
                }
            }

            // Removing before sending coalesces bursts. Several results within 200 ms produce a
            // single refreshDeviceViews call.
            messageHandler.removeMessages(MSG_REFRESH_STATUS);
            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATUS, 200);

        }
    };
    private final int MSG_REFRESH_STATUS=0xB1;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the fragment. Each repeating step removes its own pending message before
     * posting again, so at most one message of each code waits in the queue. clearPendingState and
     * onDestroyView remove them all.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_REFRESH_STATUS:
                    refreshDeviceViews();
                    break;
                // Sent once, 2300 ms after the fragment becomes visible. It reloads the group
                // slider from the master device's stored volume, which by then may hold the answer
                // to the volume read queued on connect.
                case MSG_SYNC_VOLUME:
                    BleDeviceBase lastDevice=bleManager.getMasterDevice();
                    if(lastDevice!=null){
                        volumeSlider.setProgress(lastDevice.getStoredDataStatus().getVolume());
                    }
                    break;
                // Ends a manual list refresh SCAN_TIMEOUT_MS (10 s) after it started. It queues a
                // refresh, closes the progress dialog and clears afterConnectActive so the regular
                // scan steps may call the controller again.
                case MSG_AFTER_CONNECT:
                    refreshStatusDelayed();
                    dismissScanDialog();
                    AppState.afterConnectActive=false;
                    break;
                // Reached from a pull-to-refresh on either list. Setting afterConnectActive makes
                // the scan tick and scan refresh skip their controller calls until
                // MSG_AFTER_CONNECT clears the flag 10 s later, so the periodic stop cannot cut
                // this rescan short.
                case MSG_REFRESH_LIST:
                    AppState.afterConnectActive=true;
                    bleManager.requestRescan();
                    showScanDialog();
                    messageHandler.sendEmptyMessageDelayed(MSG_AFTER_CONNECT,SCAN_TIMEOUT_MS);
                    break;
                // Start of each scan cycle. It rescans now, unless polling is paused or a manual
                // refresh owns the scan, then queues a view refresh in 200 ms and the stop step in
                // 10 s. The timers are rescheduled even when the controller call is skipped, so
                // the cycle keeps running through pauses.
                case MSG_SCAN_TICK:
                    if(AppState.pollPaused==false && AppState.afterConnectActive==false) {
                        bleManager.requestRescan();
                    }
                    messageHandler.removeMessages(MSG_REFRESH_STATUS);
                    messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATUS, 200);
                    messageHandler.removeMessages(MSG_SCAN_REFRESH);
                    messageHandler.sendEmptyMessageDelayed(MSG_SCAN_REFRESH, 10000);
                    break;
                // Stops the scan that the tick started, under the same two flags, and schedules
                // the next tick 50 s later. One cycle is therefore 10 s of scanning followed by 50
                // s idle.
                case MSG_SCAN_REFRESH:
                    if(AppState.pollPaused==false && AppState.afterConnectActive==false) {
                        bleManager.stopScanning();
                    }
                    messageHandler.removeMessages(MSG_REFRESH_STATUS);
                    messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATUS, 200);
                    messageHandler.removeMessages(MSG_SCAN_TICK);
                    messageHandler.sendEmptyMessageDelayed(MSG_SCAN_TICK, 50000);
                    break;
                // Does no BLE I/O. It queues a view refresh 123 ms ahead and reschedules itself
                // every 2000 ms, so the lists are redrawn about every 2 s from the controller's
                // cached state.
                case MSG_POLL:
                    messageHandler.removeMessages(MSG_REFRESH_STATUS);
                    messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATUS, 123);
                    messageHandler.removeMessages(MSG_POLL);
                    messageHandler.sendEmptyMessageDelayed(MSG_POLL, 2000);
                    break;
            }
        }
    };

    /**
     * Static and holding only a weak reference, so a queued message does not keep the fragment
     * alive. Each message first checks that the fragment still exists and returns if it has been
     * collected.
     */
    private static class MainMessageHandler extends  Handler {
        private final WeakReference<TabMainFragment> fragmentRef;

        private MainMessageHandler(TabMainFragment host) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TabMainFragment host = this.fragmentRef.get();
            if (host == null) {
                return;
            }
            switch (msg.what){
                // Posted 100 ms after onSupportVisible with the cached LightSettings.
                // applyBrightnessState only moves the brightness slider, so this re-applies the
                // level after the full applyLightState that ran immediately.
                case 0xa:
                    if(msg.obj instanceof MonsterStoredDataStatus.LightSettings){
                        MonsterStoredDataStatus.LightSettings light =(MonsterStoredDataStatus.LightSettings)msg.obj;
                        host.applyBrightnessState(
                                light.white, light.red, light.green, light.blue,
                                light.effect, light.mode, light.level, true);
                    }
                    break;
                // Posted when the connect dialog finishes, to redraw the header and both lists.
                case 79:
                    host.refreshDeviceViews();
                    break;
            }
        }
    }
    /**
     * lastSentValue holds the last value sent, and a release at the same value sends nothing. It starts
     * at 0, so a first release at 0 sends nothing.
     */
    private MultiSlider.OnTrackingChangeListener brightnessTrackingListener=new MultiSlider.OnTrackingChangeListener() {
        int lastSentValue;
        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
        }
        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
            if(lastSentValue!=value) {
                sendBrightnessState();
                lastSentValue=value;
            }
        }
    };
    /**
     * Plus and minus jump to the slider's max or min. Any other view keeps the current progress
     * and sends it again. The level goes in the first byte of a nine-byte extended packet to the
     * master device with the rest zero. The byte cast keeps the low 8 bits, so values from 128 to
     * 255 go out with their bit pattern unchanged.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));
            int vol = volumeSlider.getProgress();
            if (v == volumeAddView) {
                vol = volumeSlider.getMax();
            } else if (v == volumeSubView) {
                vol = volumeSlider.getMin();
            } else {
                Logger.log("ezplay view = " + v);
            }
            BleDeviceBase lastDevice = bleManager.getMasterDevice();
            if (lastDevice != null) {
                bleManager.sendExtendedPacket(lastDevice.getAddress(), (byte) vol, (byte) 0,
                        (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0,
                        (byte) 0, (byte) 0, (byte) 0);
            }
            volumeSlider.setProgress(vol);
            // The slider is set even when there is no master device. The posted event is handled
            // by onEventItemControlled, which drops a queued view refresh.
            EventBus.getDefault().post(new DeviceChangedEvent());
        }
    };
    /**
     * When the group and the selected device last had a volume written or read. Volume
     * notifications arriving within 1000 ms (group) or 2000 ms (single view) of these times are
     * not applied to the sliders, so a value the user just set is not overwritten.
     */
    private long lastVolumeSentTime = 0;
    private long lastMusicVolumeTime = 0;
    /**
     * Handles GATT reads, writes and notifications. The device is looked up through the controller
     * first and then through the current device info, and null characteristics or unknown
     * addresses are dropped. System state and volume may set refresh, which ends in a single
     * refreshDeviceViews call. Light data is applied directly and never sets refresh.
     */
    private GattDataCallback bleDataListener=new GattDataCallback() {

        @Override
        public void onGattData(String address, MonsterGattServiceAttr characteristic, byte[] value,int id,MonsterDataActionType action) {
            if(characteristic==null){
                return;
            }
            BleDeviceBase device=null;
            device=bleManager.getDevice(address);
            if(device==null){
                if(bleManager.getCurrentDeviceInfo()!=null) {
                    device = bleManager.getCurrentDeviceInfo().getDevice(address);
                }
            }
            if(device==null){
                return;
            }
            boolean refresh=false;
            if(characteristic==MonsterGattServiceAttr.system_state){
                // Only four-byte system state values are decoded, and only bytes 0 to 2 are
                // compared. Any other length, or a pattern that matches nothing, changes nothing.
                if(value.length==4) {
                    // For a device connected by others, a matching pattern sets the icons directly
                    // and leaves the stored status alone. Byte 0 of 128 with 250,234 shows power
                    // on, and with 174,191 power off. Byte 0 of 129 with 251,235 shows the paused
                    // icon and with 251,190 the play icon, both with power on.
                    if(device.isConnectedByOthers()){
                        if((value[0]&0xff)==128){
                            if((value[1]&0xff)==250&&
                                    (value[2]&0xff)==234) {
                                powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                                refresh=true;
                            }else{
                                if((value[1]&0xff)==174&&
                                        (value[2]&0xff)==191) {
                                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                                    refresh=true;
                                }
                            }
                        } else {
                            if ((value[0] & 0xff) == 129) {
                                if ((value[1] & 0xff) == 251 &&
                                        (value[2] & 0xff) == 235) {
                                    playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopausedbutton));
                                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                                    refresh=true;
                                }else if ((value[1] & 0xff) == 251 &&
                                        (value[2] & 0xff) == 190) {
                                    playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugooplaybutton));
                                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                                    refresh=true;
                                }
                            }
                        }
                    }else{
                        // powerStatus 0 means no match, 1 clears standby and 2 sets it, using the
                        // same byte patterns as above. Both 129 patterns count as 1. Only a match
                        // sets refresh.
                        int powerStatus=0;
                        if((value[0]&0xff)==128) {
                            if ((value[1] & 0xff) == 250 &&
                                    (value[2] & 0xff) == 234) {
                                powerStatus=1;
                            }else{
                                if((value[1]&0xff)==174&&
                                        (value[2]&0xff)==191) {
                                    powerStatus=2;
                                }
                            }
                        } else {
                            if ((value[0] & 0xff) == 129){
                                if ((value[1] & 0xff) == 251 &&
                                        (value[2] & 0xff) == 235) {
                                    powerStatus = 1;
                                } else if ((value[1] & 0xff) == 251 &&
                                        (value[2] & 0xff) == 190) {
                                    powerStatus = 1;
                                }
                            }
                        }
                        if(powerStatus>0){
                            refresh=true;
                            // Every list entry with this address gets its stored standby flag set.
                            // The power icon is set here only in single view (viewMode 1), and the
                            // final refreshDeviceViews then redraws it from the header device.
                            for(int i=0;i<deviceList.size();i++){
                                BleDeviceBase listDevice=deviceList.get(i);
                                if(listDevice!=null) {
                                    if (device.getAddress().equals(listDevice.getAddress())) {
                                        MonsterStoredDataStatus listStatus= deviceList.get(i).getStoredDataStatus();
                                        if(powerStatus==1){
                                            listStatus.setStandby(false);
                                            if(AppState.viewMode==1){
                                                powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                                            }
                                        }else{
                                            listStatus.setStandby(true);
                                            if(AppState.viewMode==1){
                                                powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }else if(characteristic==MonsterGattServiceAttr.volume){
                // Reads and writes count as traffic from this app. They restamp the timer for the
                // current view and sync right away. Any other action, such as a notification,
                // syncs only when that timer is old enough. Example: after a group write at t=0, a
                // notification at t=600 ms is skipped and one at t=1200 ms is applied. In single
                // view the selected device needs 2000 ms.
                boolean syncVolume=false;
                if(action==MonsterDataActionType.DATA_WRITE
                        ||action== MonsterDataActionType.DATA_READ){
                    if(AppState.viewMode==1&&device.getAddress().equals(bleManager.getSelectedDevice().getAddress())){
                        lastMusicVolumeTime=SystemClock.elapsedRealtime();
                    }else {
                        lastVolumeSentTime = SystemClock.elapsedRealtime();
                    }
                    syncVolume=true;
                }else {
                    if(AppState.viewMode==1&&device.getAddress().equals(bleManager.getSelectedDevice().getAddress())) {
                        if((SystemClock.elapsedRealtime()-lastMusicVolumeTime)>=2000) {
                            syncVolume = true;
                        }
                    }else {
                        if ((SystemClock.elapsedRealtime() - lastVolumeSentTime) >= 1000) {
                            syncVolume = true;
                        }
                    }
                }
                if (syncVolume) {
                    refresh=true;
                    // The group slider follows devices connected by others, and the single slider
                    // follows only the selected device in single view. Both take the value from
                    // the device's stored status, not from the raw bytes.
                    if (device.isConnectedByOthers()) {
                        volumeSlider.setProgress(device.getStoredDataStatus().getVolume());
                    }else{
                        if(AppState.viewMode==1&&device.getAddress().equals(bleManager.getSelectedDevice().getAddress())) {
                            singleVolumeSlider.setProgress(device.getStoredDataStatus().getVolume());
                        }
                    }
                }
            }else if(characteristic==MonsterGattServiceAttr.light_set){
                BleDeviceBase lastDevice = bleManager.getMasterDevice();
                // only data for the controlling device, or data sent with id 0xEEFF, is applied
                if ((id != 61183) && (lastDevice == null || !lastDevice.getAddress().equals(address))) {
                    return;
                }
                // A light packet is exactly seven bytes, in the order white, red, green, blue,
                // type, mode and level, each read unsigned. A null or other-length value is
                // ignored. masterColorOn goes in as isBigOk.
                if (value != null && value.length == 7) {
                    int w = (value[0] & 0xff);
                    int r = (value[1] & 0xff);
                    int g = (value[2] & 0xff);
                    int b = (value[3] & 0xff);
                    int t = (value[4] & 0xff);
                    int m = (value[5] & 0xff);
                    int l = (value[6] & 0xff);
                    applyLightState(w, r, g, b, t, m, l, masterColorOn);
                }
            }
            if(refresh){
                refreshDeviceViews();
            }
        }
    };
    /**
     * How long a manual refresh keeps the progress dialog open and holds back the regular scan
     * steps.
     */
    private final int SCAN_TIMEOUT_MS = 10000;
    private final int MSG_SCAN_TICK = 0x409;
    private final int MSG_SCAN_REFRESH=0x414;
    /**
     * Only the level reaches the view. A level of 255 leaves the slider where it is, and any other
     * value becomes its progress.
     */
    private void applyBrightnessState(final int w, final int r, final int g, final int b, int t, int m, int l, boolean isBigOk) {
        if(l!=255){
            brightnessSlider.setProgress(l);
        }
    }

    /**
     * Maps one light state onto the light controls: w, r, g and b as percentages, then type t,
     * mode m and level l. Example: an all-zero packet with m=0 and t=0 turns the switch off and
     * drops brightness to min. It then disables the controls and returns, because t is not an
     * amber value. With model 97, m=0 and t=4 is not treated as off: the switch turns on,
     * ambientMode becomes 4 and only the static button is highlighted.
     */
    private void applyLightState(int w, int r, int g, int b, int t, int m, int l, boolean isBigOk) {
        Logger.log("w = " + w + ", r = " + r + ", g = " + g + ", b = " + b + ", t = " + t + ", m = " + m + ", l = " + l);
        boolean isCycle = false;

        // Zero color and zero level with m other than 1 is a candidate for off. Model 97 also
        // treats m=9 with t=0 as off, which is the packet its switch-off sends.
        if (w == 0 && r == 0 && g == 0 && b == 0 && l == 0 && m != 1) {
            if (m == 0 && t == 0 || AppState.currentModel == 97 && m == 9 && t == 0) {
                masterLightOn = false;
                brightnessSlider.setProgress(brightnessSlider.getMin());
                masterLightSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoomasterlightswitchoff));
            }
            // the amber modes of product 97 arrive with all color values at zero
            if (AppState.currentModel != 97 || m != 0 || t != 2 && t != 4 && t != 6 && t != 8) {
                setControlsEnabled(false);
                return;
            }
        }
        // From here on the light counts as on, and the controls are enabled before the mode is
        // applied.
        masterLightOn = true;
        masterLightSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoomasterlightswitchon));
        setControlsEnabled(true);
        switch (m) {
            case 0:
                if (AppState.currentModel == 97) {
                    if (t == 2) {
                        ambientMode = 1;
                        amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                        amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    } else if (t == 4) {
                        ambientMode = 4;
                        amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                        amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    } else if (t == 6) {
                        ambientMode = 2;
                        amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                        amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    } else if (t == 8) {
                        ambientMode = 3;
                        amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    } else if (ambientMode == 0) {
                        amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                        amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    }
                    // Model 97 with mode 0 returns here, so the picker, the brightness slider and
                    // the final highlight clearing below are all skipped.
                    return;
                }
                // On other models, mode 0 passes the received color and level through unchanged.
                break;
            // Mode 1 sets isCycle, which below hides the picker dot and puts the brightness slider
            // at its minimum instead of showing a color.
            case 1:
                l = 100;
                isCycle = true;
                r = 100;
                break;
            // Modes 2 to 8 force named channels to 100 while the others keep their received
            // values: 2 red, 3 blue, 4 green, 5 red and blue, 6 red and green, 7 green and blue, 8
            // all three. Mode 8 is also what sendBrightnessState sends, with all three channels at
            // 100.
            case 2:
                r = 100;
                break;
            case 3:
                b = 100;
                break;
            case 4:
                g = 100;
                break;
            case 5:
                r = 100;
                b = 100;
                break;
            case 6:
                r = 100;
                g = 100;
                break;
            case 7:
                g = 100;
                b = 100;
                break;
            case 8:
                r = 100;
                g = 100;
                b = 100;
                break;
            // Mode 9 is what sendColorState sends. It clears the effect selection, and the amber
            // selection too except on model 97. Its color reaches the picker only when isBigOk is
            // true.
            case 9:
                if (AppState.currentModel != 97) {
                    ambientMode = 0;
                }
                effectMode = 0;
                break;
            // Each amber mode can arrive under two codes that select the same button: 11 or 20
            // flip, 12 or 19 static, 13 or 21 pulse, and 14 breath. Codes 20, 19 and 21 are the
            // ones sendLightMode sends on model 96.
            case 11:
            case 20:
                ambientMode = 1;
                effectMode = 0;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                break;
            case 12:
            case 19:
                ambientMode = 4;
                effectMode = 0;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                break;
            case 13:
            case 21:
                ambientMode = 2;
                effectMode = 0;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                break;
            case 14:
                ambientMode = 3;
                effectMode = 0;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                break;
            // Effect modes map back to effectMode as sendLightMode maps them out: 15 to 1, 16 to
            // 2, 17 to 4 and 18 to 3. On models other than 97 they also clear the amber selection.
            case 15:
                effectMode = 1;
                if (AppState.currentModel != 97) {
                    ambientMode = 0;
                }
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                break;
            case 16:
                effectMode = 2;
                if (AppState.currentModel != 97) {
                    ambientMode = 0;
                }
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                break;
            case 17:
                effectMode = 4;
                if (AppState.currentModel != 97) {
                    ambientMode = 0;
                }
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                break;
            case 18:
                effectMode = 3;
                if (AppState.currentModel != 97) {
                    ambientMode = 0;
                }
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                break;
            default:
                break;
        }
        Logger.log("I am there = isMusicColor = " + isCycle);

        colorPicker.setShowDot(!isCycle);
        if (isCycle) {
            brightnessSlider.setProgress(brightnessSlider.getMin());
        } else {
            // A level of 255 leaves the slider unchanged, and a 255 in any color channel leaves
            // the picker color unchanged.
            if(l!=255){
                brightnessSlider.setProgress(l);
            }
            // Channels are scaled from 0 to 100 up to 0 to 255 with integer division, so r=50
            // gives 50*255/100 = 127. For mode 9 the color is applied only when isBigOk is true.
            if ((m != 9 || isBigOk) && r != 255 && g != 255 && b != 255) {
                colorPicker.setPointColor(
                        Color.rgb(r * 255 / 100, g * 255 / 100, b * 255 / 100)
                );
            }
        }
        // A zero here clears that row's highlights. A state that selects neither group therefore
        // leaves both rows unselected.
        if (ambientMode == 0) {
            amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
            amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
            amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
            amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
        }
        if (effectMode == 0) {
            chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
            solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
            primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
            effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
        }
    }
    /**
     * Sends the slider level with fixed channels 0, 100, 100, 100, type 24 and mode 8 to the
     * master device, and an empty address when there is none. Example: progress 60 sends
     * (0,100,100,100,24,8,60). If that state comes back, applyLightState shows the picker at
     * 255,255,255 and the slider at 60.
     */
    private void sendBrightnessState(){
        int level=brightnessSlider.getProgress();
        BleDeviceBase centralBle = bleManager.getMasterDevice();
        String centralAddress = centralBle != null ? centralBle.getAddress() : "";

        bleManager.sendLightSettings(
                centralAddress,
                (byte) 0,
                (byte) 100,
                (byte) 100,
                (byte) 100,
                (byte) 24,
                (byte) 8,
                (byte) level
        );
    }
    /**
     * Converts the picker's 0 to 255 channels to percentages by truncation. Example: 200 becomes
     * (int)(200*100/255) = 78, and the way back through applyLightState gives 78*255/100 = 198,
     * not 200. It sends mode 9, type 24 and level 100 to the master device and shows the picker
     * dot.
     */
    private void sendColorState(boolean isCycleOn) {
        colorPicker.setShowDot(true);
        int color = colorPicker.getPointColor();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = (int) (r * 100.0 / 255.0);
        g = (int) (g * 100.0 / 255.0);
        b = (int) (b * 100.0 / 255.0);
        BleDeviceBase centralBle = bleManager.getMasterDevice();
        String centralAddress = centralBle != null ? centralBle.getAddress() : "";
        bleManager.sendLightSettings(centralAddress, (byte) 0, (byte) r, (byte) g, (byte) b, (byte) 24, (byte) 9, (byte) 100);
    }
    /**
     * Sends the selected tab's button with zero color channels. Amber on model 96 sends flip as
     * 20, pulse as 21 and static as 19, each with type 24 and level 100; breath has no code there.
     * Amber on other models sends mode 0 and level 0, with type 2 for flip, 6 for pulse, 8 for
     * breath, or the default 4 for static. The effect tab sends 15, 16, 18 or 17 with type 24. The
     * solid tab, or no choice at all, sends nothing.
     */
    private void sendLightMode() {
        String centralAddress;
        int type = 4;
        int level = 100;
        int mode;
        if (selectedModeGroup == 1) {
            if (AppState.currentModel == 96) {
                if (ambientMode == 1) {
                    mode = 20;
                } else if (ambientMode == 2) {
                    mode = 21;
                } else if (ambientMode == 4) {
                    mode = 19;
                } else {
                    return;
                }
                type = 24;
            } else {
                if (ambientMode == 1) {
                    type = 2;
                } else if (ambientMode == 2) {
                    type = 6;
                } else if (ambientMode == 3) {
                    type = 8;
                } else if (ambientMode != 4) {
                    return;
                }
                mode = 0;
                level = 0;
            }
        } else if (selectedModeGroup == 2) {
            if (effectMode == 1) {
                mode = 15;
            } else if (effectMode == 2) {
                mode = 16;
            } else if (effectMode == 3) {
                mode = 18;
            } else if (effectMode == 4) {
                mode = 17;
            } else {
                return;
            }
            type = 24;
        } else {
            return;
        }
        BleDeviceBase centralBle = bleManager.getMasterDevice();
        centralAddress = centralBle != null ? centralBle.getAddress() : "";
        bleManager.sendLightSettings(centralAddress, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) type, (byte) mode, (byte) level);
    }
    /**
     * Stops everything the timers drive. It removes every messageHandler code, stops scanning,
     * pauses polling, clears the connect address and closes the controller. Every path that calls
     * pop() to leave this screen calls it first.
     */
    private void clearPendingState() {

        messageHandler.removeMessages(MSG_REFRESH_STATUS);
        messageHandler.removeMessages(MSG_SYNC_VOLUME);
        messageHandler.removeMessages(MSG_REFRESH_LIST);
        messageHandler.removeMessages(MSG_AFTER_CONNECT);
        messageHandler.removeMessages(MSG_SCAN_TICK);
        messageHandler.removeMessages(MSG_SCAN_REFRESH);
        messageHandler.removeMessages(MSG_POLL);
        bleManager.stopScanning();
        AppState.pollPaused=true;//不启动轮询
        bleManager.setConnectAddress(null);
        bleManager.closeController();
    }
     private final int MSG_SYNC_VOLUME = 11;
     private final int SYNC_DELAY_MS = 2300;
    private final int MSG_AFTER_CONNECT = 1001;
    private long lastSyncTime = 0;
    /**
     * The tab that is currently shown: 0 solid, 1 amber, 2 effect. It starts at 0, so the amber
     * and effect buttons send nothing until their tab has been tapped.
     */
    private int selectedModeGroup = 0;

    /**
     * The amber button that is selected: 0 is none, 1 flip, 2 pulse, 3 breath and 4 static.
     */
    private int ambientMode = 0;


    private final int MSG_REFRESH_LIST = 1022;
    /**
     * Redraws the header from the selected device in single view (viewMode 1), otherwise from the
     * master device. The header shows battery icon, name, average RSSI and a power icon taken from
     * the stored standby flag. A viewMode with bit 0x8000 set is not 1, so the ungroup page shows
     * the master device. It then refills both lists with devices that are not connected by others
     * and that the controller reports connected.
     */
    private void refreshDeviceViews() {
        // wait while the shared device state is being updated
        while (AppState.busy);
        BleDeviceBase headerDevice=null;
        if(AppState.viewMode==1){
            headerDevice=bleManager.getSelectedDevice();
            if(headerDevice!=null){
                batteryIcon.setImageDrawable(AppState.getBatteryIcon(context, headerDevice.getStoredDataStatus().getDataStatus()));
                deviceNameText.setText(headerDevice.getName());
                signalText.setText("Signal strength " + headerDevice.getAverageRssiInt() + "dB");
                if(headerDevice.getStoredDataStatus().isStandby()==false){
                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                }else{
                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                }
            }
        }else {
            headerDevice = bleManager.getMasterDevice();
            if (headerDevice != null) {
                batteryIcon.setImageDrawable(AppState.getBatteryIcon(context, headerDevice.getStoredDataStatus().getDataStatus()));
                deviceNameText.setText(headerDevice.getName());
                signalText.setText("Signal strength "+ headerDevice.getAverageRssiInt() + "dB");
                if(headerDevice.getStoredDataStatus().isStandby()==false){
                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                }else{
                    powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                }
            }
        }

        // The lists are cleared before the null checks, so with no device info both adapters
        // receive empty lists.
        deviceList.clear();
        ungroupDeviceList.clear();
        if(bleManager.getCurrentDeviceInfo()!=null) {
            List<BleDeviceBase> devices = bleManager.getCurrentDeviceInfo().getDevices();
            if(devices==null){
                return;
            }

            for (int i = 0; i < devices.size(); i++) {
                BleDeviceBase device=devices.get(i);
                if(device!=null){
                    if(!device.isConnectedByOthers()) {
                        if(bleManager.isDeviceConnected(device.getAddress())) {
                            deviceList.add(device);
                            ungroupDeviceList.add(device);
                        }
                    }
                }
            }
        }
        // onCreateView sets both adapters to null, so each new view gets new adapters bound to its
        // own list views. Later calls only swap in the data and notify.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(context, deviceList, selectClickListener, powerClickListener);
            pairList.setAdapter(deviceAdapter);
        } else {
            deviceAdapter.setDevices(deviceList);
            deviceAdapter.notifyDataSetChanged();
        }

        if (ungroupAdapter == null) {
            ungroupAdapter = new UngroupDeviceAdapter(context, ungroupDeviceList, testSpeakerClickListener, groupClickListener);
            pairListRx.setAdapter(ungroupAdapter);
        } else {
            ungroupAdapter.setDevices(ungroupDeviceList);
            ungroupAdapter.notifyDataSetChanged();
        }

    }
    /**
     * Only the disabled case changes views: it hides the picker dot and drops brightness to the
     * minimum. Enabling only logs.
     */
    private void setControlsEnabled(boolean enabled) {

        Logger.log("i AM HERE setAllEnabled enabled = " + enabled);
        if (enabled == false) {
            colorPicker.setShowDot(false);
            brightnessSlider.setProgress(brightnessSlider.getMin());

            Logger.log("i AM HERE switchCycleColor.setChecked(false);");
        }


    }

    /**
     * Replaces any connect dialog that is already open and pauses polling while the new one runs.
     * When it finishes, it posts message 79 to mainHandler for a redraw, resumes polling and marks
     * the group flow active.
     */
    private void showConnectDialog(int gid) {
        if (connectDialog != null && connectDialog.isShowing()) {
            dismissConnectDialog();
        }
        Logger.log("showConnectBuilder gid " + gid);
        AppState.pollPaused=true;
        connectDialog = new ConnectDialogBuilder(context)
                .setGroupId(gid)
                .setListener(new BleTaskController.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        mainHandler.sendEmptyMessage(79);
                        AppState.pollPaused=false;
                        AppState.groupFlowActive=true;
                    }
                });
        connectDialog.show();
    }

    private void showScanDialog() {
        showProgressDialog(
                R.string.scan_dialog_title,
                R.string.scan_scanning);
    }
    /**
     * Any earlier progress dialog is dismissed first, so at most one exists. The new one cannot be
     * cancelled by the user and stays until dismissScanDialog, which MSG_AFTER_CONNECT calls 10 s
     * after a manual refresh.
     */
    private void showProgressDialog(int titleRes, int messageRes) {
        dismissScanDialog();
        String message = context.getString(messageRes);
        scanDialog = ProgressDialog.show(context, context.getString(titleRes), message, false, false);
    }
    private void dismissScanDialog(){
        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
    }
    /**
     * Polling and the group flow stay off while the dialog is open. Its result tears down all
     * timers and the controller, then calls pop().
     */
    private void ungroupAll(int gid){
        if (pairDialog != null && pairDialog.isShowing()) {
            dismissPairDialog();
        }
        refreshStatusDelayed();
        AppState.pollPaused=true;
        AppState.groupFlowActive=false;
        pairDialog= new PairDialogBuilder(context)
                .setGroupId(gid)
                .setListener(new UngroupTaskController.OnUngroupListener() {
                    @Override
                    public void onResult(int gid) {
                        clearPendingState();
                        AppState.startScan = true;
                        AppState.groupFlowActive=false;
                        pop();
                    }
                });
        pairDialog.show();
    }
    /**
     * Ungroups the rows ticked in AppState.selectedRxDevices. Like ungroupAll, it stops scanning
     * and pauses polling first. On the result it stays on this screen: it clears ungroupFlow and
     * opens the connect dialog for the returned group id, and that dialog's finish resumes
     * polling.
     */
    private void ungroupSelectedRx(){
        if (pairDialog != null && pairDialog.isShowing()) {
            dismissPairDialog();
        }
        refreshStatusDelayed();
        AppState.pollPaused = true;
        AppState.groupFlowActive = false;
        pairDialog= new PairDialogBuilder(context)
                .setDevices(AppState.selectedRxDevices)
                .setListener(new UngroupTaskController.OnUngroupListener() {
                    @Override
                    public void onResult(int gid) {
                        AppState.ungroupFlow=false;
                        showConnectDialog(gid);
                    }
                });
        pairDialog.show();
    }
    /**
     * Queues a light read for the master device only, plus system state and volume reads for all
     * devices. The answers are applied only while bleDataListener is registered.
     */
    private void resetDeviceState(){
        BleDeviceBase centralDevice = bleManager.getMasterDevice();
        if(centralDevice!=null){
            bleManager.readLightSettings(centralDevice.getAddress());
        }
        bleManager.readAllSystemStates();
        bleManager.readAllVolumes();
    }
    /**
     * Stops scanning and queues one redraw 200 ms later, replacing any redraw already queued. The
     * scan timers stay in place, so the next MSG_SCAN_TICK starts scanning again.
     */
    private void refreshStatusDelayed(){
        bleManager.stopScanning();
        messageHandler.removeMessages(MSG_REFRESH_STATUS);
        messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATUS, 200);
    }
    private void dismissConnectDialog(){
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }
    private void dismissPairDialog(){
        if (pairDialog != null) {
            pairDialog.dismiss();
            pairDialog = null;
        }
    }

    private final int POLL_DELAY_MS = 7000;
    private final int MSG_POLL = 1055;

    @Override
    public boolean onBackPressedSupport() {
        return super.onBackPressedSupport();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.log("tabmain-->onSupportVisible");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        bleManager.addResultListener(bleConnectionListener);
        bleManager.addGattDataCallback(bleDataListener);
        BleDeviceBase lastDevice = bleManager.getMasterDevice();
        if (lastDevice != null) {
            MonsterStoredDataStatus.LightSettings lightInfo = lastDevice.getStoredDataStatus().getLightSettings();
            Logger.log("lightInfo.read = " + lightInfo.hasChanged);
            // Out-of-range levels are reset to 100 in the cached object itself, so the delayed
            // message also sees the corrected value. Example: a level of 200 becomes 100 and the
            // slider shows 100.
            if (lightInfo.level < 0 || lightInfo.level > 100) {
                lightInfo.level = 100;
            }
            applyLightState(
                    lightInfo.white & 0xff, lightInfo.red & 0xff, lightInfo.green & 0xff, lightInfo.blue & 0xff,
                    lightInfo.effect & 0xff, lightInfo.mode & 0xff, lightInfo.level & 0xff, false);

            Message mainMsg = mainHandler.obtainMessage(0xa, lightInfo);
            mainHandler.sendMessageDelayed(mainMsg, 100);
            volumeSlider.setProgress(lastDevice.getStoredDataStatus().getVolume());
            messageHandler.sendEmptyMessageDelayed(MSG_SYNC_VOLUME,SYNC_DELAY_MS);
        }
        refreshDeviceViews();
        // RetroMain and RR4Main store the page to show when they pop back here: 0 the group list
        // (TBEzplayFragment), 1 the lighting panel. The key is cleared once read.
        final int pageIndex = (Integer) PreferenceHelper.get(context, "tabMainShowFragmentIndex", -1);
        PreferenceHelper.put(context, "tabMainShowFragmentIndex", -1);
        if (pageIndex == 0) {
            // start is posted rather than called directly, so the fragment transaction runs after
            // this visibility callback has returned.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    start(new TBEzplayFragment());
                }
            });
        } else if (pageIndex == 1) {
            // performClick runs the arrow listener, which switches to viewMode 2 and panel two.
            listItemArrowButton.performClick();
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("tabmain-->onSupportInvisible");
        EventBus.getDefault().unregister(this);
        bleManager.removeResultListener(bleConnectionListener);
        bleManager.removeGattDataCallback(bleDataListener);
    }

    /**
     * The timers that onCreateView started end with the view, so none outlives the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventItemControlled(DeviceChangedEvent event) {

        messageHandler.removeMessages(MSG_REFRESH_STATUS);
    }

    @Subscribe
    public void onEventShowEzplayTips(ShowEzplayTipsEvent event) {
    }

    @Subscribe
    public void onHandleEventAddSpeakers(AddSpeakersAction event) {
        clearPendingState();
        AppState.startScan = true;
        AppState.rescanRequested = true;
        AppState.groupFlowActive = false;
        pop();
    }

    @Subscribe
    public void onHandleEventConfigureSpeakers(ConfigureSpeakersEvent event) {
        start(new TBEzplayFragment());
    }

    @Subscribe
    public void onHandleEventForShowPopupMusicSelect(ShowPopupMusicSelectEvent event) {
        start(new EzplayManualSetupGuideFragment());
    }

    /**
     * Opens the product main screen that matches the selected device's config type; the other
     * types stay in the single view here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartSingleControlledDeviceMainFragmentEvent(StartSingleControlledDeviceEvent event) {
        BleDeviceBase device = bleManager.getSelectedDevice();
        // With no selected device the type is Others, which matches no case, so nothing opens.
        MonsterBleDeviceConfigType type = device != null ? bleManager.getDeviceConfigType(device.getAddress()) : MonsterBleDeviceConfigType.Others;
        SupportFragment mainFragment = null;
        switch (type) {
            case PA: mainFragment = new PAMainFragment(); break;
            // Five config types share RR4MainFragment and two share RetroMainFragment. Any type
            // not listed leaves the single view on this screen.
            case RR4: case RR4ANZ: case RRx: case RRxChange: case RR270: mainFragment = new RR4MainFragment(); break;
            case Decora: mainFragment = new DecoraMainFragment(); break;
            case Retro: case LiuRetro: mainFragment = new RetroMainFragment(); break;
            default: break;
        }
        if (mainFragment != null) {
            // The product screens read the product attribute (isPaProduct, isRr4, ...).
            bleManager.setProductAttr(type.getMonsterProductModelAttr());
            start(mainFragment);
        }
    }

    @Subscribe
    public void onHandleEventUngroupFromMenu(UngroupFromMenuEvent event) {
        AppState.viewMode |= 0x8000;
        topTitleBar.setBackgroundResource(R.drawable.greenbarbg);
        rxTopTitleBar.setVisibility(View.GONE);
        txTopTitleIcon.setVisibility(View.VISIBLE);
        forgetTxButton.setVisibility(View.VISIBLE);
        listItemArrowButton.setVisibility(View.INVISIBLE);
        AppState.selectedRxDevices.clear();
        forgetRxButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoogroupforgetunselect));
        refreshDeviceViews();
        connectedGroupPage.setVisibility(View.GONE);
        ungroupedPage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        mainHandler = new MainMessageHandler(this);
        selectClickListener = new DeviceSelectClickListener();
        powerClickListener = new PowerToggleClickListener();
        groupClickListener = new GroupToggleClickListener();
        testSpeakerClickListener = new TestSpeakerClickListener();
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Each new view resets shared state: polling on, group flow active, no manual refresh
        // running, no selected device, and fresh adapters.
        final View rootView = inflater.inflate(R.layout.fragment_fugootabmain, container, false);
        AppState.pollPaused=false;
        AppState.groupFlowActive=true;
        AppState.afterConnectActive=false;
        deviceAdapter = null;
        ungroupAdapter = null;
        MonsterBleController.getInstance().setSelectedDevice(null);

        connectedGroupPage=(RelativeLayout)rootView.findViewById(R.id.connectedgroupctl_Page);
        ungroupedPage=(RelativeLayout)rootView.findViewById(R.id.connectedungroup_Page);

        masterOnOffLayout=(RelativeLayout)rootView.findViewById(R.id.masterLightCtl_OnOffBtn);

        groupPanelDefault=(RelativeLayout)rootView.findViewById(R.id.connectedgroup_Page0);
        groupPanelOne=(LinearLayout)rootView.findViewById(R.id.connectedgroup_Page1);
        groupPanelTwo=(LinearLayout)rootView.findViewById(R.id.connectedgroup_Page2);
        topTitleBar=(LinearLayout)rootView.findViewById(R.id.topTitle_Bar_singleVol);
        txTopTitleIcon=(ImageView)rootView.findViewById(R.id.connectedPageTxTopTitle_v2);
        rxTopTitleBar=(LinearLayout)rootView.findViewById(R.id.connectedPageRxTopTitle_v2);

        solidModeLayout=(RelativeLayout)rootView.findViewById(R.id.masterVolSolid_rlt);
        amberModeLayout=(RelativeLayout)rootView.findViewById(R.id.masterVolAmber_rlt);
        effectModeLayout=(RelativeLayout)rootView.findViewById(R.id.masterVolEffect_rlt);
        solidModePage=(LinearLayout)rootView.findViewById(R.id.masterLightCtl_SolidModePage);
        amberModePage=(LinearLayout)rootView.findViewById(R.id.masterLightCtl_AmberModePage);
        effectModePage=(LinearLayout)rootView.findViewById(R.id.masterLightCtl_EffectModePage);


        forgetTxButton=(ImageButton)rootView.findViewById(R.id.forgetTxDevice_btn_v2);
        forgetTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ungroupAll(bleManager.getCurrentGroupId());
            }
        });
        forgetRxButton=(ImageButton)rootView.findViewById(R.id.forgetRxDevice_btn_v2);
        forgetRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when at least one row is ticked. GroupToggleClickListener keeps
                // AppState.selectedRxDevices up to date.
                if(AppState.selectedRxDevices.size()>0) {
                    ungroupSelectedRx();
                }
            }
        });
        powerButton=(ImageButton)rootView.findViewById(R.id.powerOnOffCtl_btn_v2);
        masterLightSwitch=(ImageButton)rootView.findViewById(R.id.lightOnOff_btn);
        // Toggles standby on the selected device in single view, otherwise on the master device.
        // The command and the stored flag both get the opposite of the current standby, and the
        // icon shows off when going into standby. Example: standby false sends setStandby(address,
        // true) and shows the off icon. With no device, nothing happens.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(AppState.viewMode==1){
                    BleDeviceBase device=bleManager.getSelectedDevice();
                    if(device!=null) {
                        boolean standby=device.getStoredDataStatus().isStandby();
                        bleManager.setStandby(device.getAddress(),!standby);
                        device.getStoredDataStatus().setStandby(!standby);
                        if(standby==false){
                            powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                        }else{
                            powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                        }
                    }
                }else{
                    BleDeviceBase device=bleManager.getMasterDevice();
                    if(device!=null) {
                        boolean standby=device.getStoredDataStatus().isStandby();
                        bleManager.setStandby(device.getAddress(),!standby);
                        device.getStoredDataStatus().setStandby(!standby);
                        if(standby==false){
                            powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                        }else{
                            powerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                        }
                    }
                }
            }
        });

        masterLightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the light off sends an all-zero packet, except that model 97 uses mode 9
                // instead of 0. applyLightState treats either packet as off when it comes back.
                if (masterLightOn) {//需要关掉的情况
                    masterLightOn = false;
                    brightnessSlider.setProgress(brightnessSlider.getMin());
                    masterColorOn = false;
                    BleDeviceBase originalLastDevice = bleManager.getMasterDevice();
                    String address = originalLastDevice != null ? originalLastDevice.getAddress() : "";
                    if(AppState.currentModel==97) {
                        bleManager.sendLightSettings(
                                address,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 9,
                                (byte) 0);
                    }else{
                        bleManager.sendLightSettings(
                                address,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0,
                                (byte) 0
                        );
                    }
                    masterLightSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoomasterlightswitchoff));

                } else {                                                                        // 需要打开灯的情况
                    // Turning the light on puts brightness at max in the view only. What is sent
                    // is the picker color with mode 9 and level 100, through sendColorState.
                    // Setting masterColorOn to true lets a returning mode 9 packet update the
                    // picker.
                    masterLightOn = true;
                    brightnessSlider.setProgress(brightnessSlider.getMax());
                    masterColorOn = true;
                    sendColorState(true);
                    masterLightSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoomasterlightswitchon));
                }
            }
        });
        playPauseButton=(ImageButton)rootView.findViewById(R.id.playpausebtn);
        // The stored playing flag is toggled before the command. If it was true, the paused icon is
        // shown and pause is sent; if it was false, the play icon is shown and play
        // is sent.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleDeviceBase device=bleManager.getMasterDevice();
                if(device!=null) {
                    boolean playing=device.getStoredDataStatus().isPlaying();
                    device.getStoredDataStatus().setPlaying(!playing);
                    if(playing){
                        playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopausedbutton));
                        bleManager.pause(device.getAddress());
                    }else{
                        playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugooplaybutton));
                        bleManager.play(device.getAddress());
                    }
                }
            }
        });
        colorPicker=(ColorPickerView)rootView.findViewById(R.id.colorPickerView);
        // Changes from the picker reach the device only through colorChangeListener, which ignores
        // changes not made by the user.
        colorPicker.setOnColorChangedListener(colorChangeListener);
        amberStaticButton=(ImageButton)rootView.findViewById(R.id.amberstatic_btn);
        amberFlipButton=(ImageButton)rootView.findViewById(R.id.amberflip_btn);
        amberPulseButton=(ImageButton)rootView.findViewById(R.id.amberpulse_btn);
        amberBreathButton=(ImageButton)rootView.findViewById(R.id.amberbreath_btn);
        chromeButton=(ImageButton)rootView.findViewById(R.id.chrome_btn);
        solidLoopButton=(ImageButton)rootView.findViewById(R.id.solidloop_btn);
        primaryLoopButton=(ImageButton)rootView.findViewById(R.id.primeryloop_btn);
        effectBreathButton=(ImageButton)rootView.findViewById(R.id.effectbreath_btn);

        // Each amber button sets ambientMode, highlights itself and calls sendLightMode. That call
        // sends only while the amber tab is selected (selectedModeGroup 1); on other tabs only the
        // highlight changes.
        amberStaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ambientMode=4;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                sendLightMode();
            }
        });
        amberFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ambientMode=1;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                sendLightMode();
            }
        });
        amberPulseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ambientMode=2;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                sendLightMode();
            }
        });
        amberBreathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ambientMode=3;
                amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                sendLightMode();

            }
        });


        // The effect buttons work the same way. Each sets effectMode and highlights itself, and
        // sendLightMode sends only while the effect tab is selected (selectedModeGroup 2).
        chromeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectMode=4;
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                sendLightMode();
            }
        });
        solidLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectMode=1;
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                sendLightMode();
            }
        });
        primaryLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectMode=2;
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                sendLightMode();
            }
        });
        effectBreathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectMode=3;
                chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                sendLightMode();
            }
        });



        // The solid tab only switches pages and sends nothing. After it, amber and effect button
        // taps send nothing until their own tab is chosen again.
        solidModeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                selectedModeGroup=0;
                solidModeLayout.setBackground(getResources().getDrawable(R.color.monster_tws_txt_bg));
                amberModeLayout.setBackground(getResources().getDrawable(R.color.monster_tb_bg));
                effectModeLayout.setBackground(getResources().getDrawable(R.color.monster_tb_bg));
                amberModePage.setVisibility(View.GONE);
                effectModePage.setVisibility(View.GONE);
                solidModePage.setVisibility(View.VISIBLE);
            }
        });
        // Besides switching pages, the amber tab redraws the highlight from ambientMode, since
        // applyLightState may have changed it while the page was hidden.
        amberModeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                selectedModeGroup=1;
                solidModeLayout.setBackground(getResources().getDrawable(R.color.monster_tb_bg));
                amberModeLayout.setBackground(getResources().getDrawable(R.color.monster_tws_txt_bg));
                effectModeLayout.setBackground(getResources().getDrawable(R.color.monster_tb_bg));
                solidModePage.setVisibility(View.GONE);
                effectModePage.setVisibility(View.GONE);
                amberModePage.setVisibility(View.VISIBLE);
                if(ambientMode==1){
                    amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                }else if(ambientMode==2){
                    amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                } else if(ambientMode==3){
                    amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                }else if(ambientMode==4){
                    amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                } else {
                    amberStaticButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberFlipButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberPulseButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    amberBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                }
            }
        });
        // Besides switching pages, the effect tab redraws the highlight from effectMode, for the
        // same reason as the amber tab.
        effectModeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                selectedModeGroup=2;
                solidModeLayout.setBackground(getResources().getDrawable(R.color.monster_tb_bg));
                amberModeLayout.setBackground(getResources().getDrawable(R.color.monster_tb_bg));
                effectModeLayout.setBackground(getResources().getDrawable(R.color.monster_tws_txt_bg));
                amberModePage.setVisibility(View.GONE);
                solidModePage.setVisibility(View.GONE);
                effectModePage.setVisibility(View.VISIBLE);
                if(effectMode==1){
                    chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                }else if(effectMode==2){
                    chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                } else if(effectMode==3){
                    chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                }else if(effectMode==4){
                    chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_select_bg));
                    solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                } else {
                    chromeButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    solidLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    primaryLoopButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                    effectBreathButton.setBackground(getResources().getDrawable(R.drawable.masterlightmodectl_line_bg));
                }
            }
        });

        // Three cases, decided by viewMode. With bit 0x8000 set, the low byte is restored. With a
        // plain value above 0, the view goes back to the group view (0). At 0, everything is torn
        // down and pop() is called.
        ImageButton listMainBackButton=(ImageButton)rootView.findViewById(R.id.pairdevicegroupback_v2);
        listMainBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int modeData=AppState.viewMode;
                // bit 0x8000 marks the ungroup page opened from the menu
                if((modeData&0x8000)==32768){
                    // Masking to the low byte restores the earlier view. Example: 0x8001 gives 1,
                    // so the yellow single-device header comes back and the arrow stays hidden.
                    // 0x8000 gives 0 and shows the arrow.
                    AppState.viewMode=modeData&0xff;
                    if(AppState.viewMode==1) {
                        topTitleBar.setBackgroundResource(R.drawable.yellowbarbg);
                        txTopTitleIcon.setVisibility(View.GONE);
                        rxTopTitleBar.setVisibility(View.VISIBLE);
                    }else{
                        topTitleBar.setBackgroundResource(R.drawable.greenbarbg);
                        rxTopTitleBar.setVisibility(View.GONE);
                        txTopTitleIcon.setVisibility(View.VISIBLE);
                    }
                    forgetTxButton.setVisibility(View.INVISIBLE);
                    if(AppState.viewMode==0){
                        listItemArrowButton.setVisibility(View.VISIBLE);
                    }else{
                        listItemArrowButton.setVisibility(View.INVISIBLE);
                    }
                    refreshDeviceViews();
                    ungroupedPage.setVisibility(View.GONE);
                    connectedGroupPage.setVisibility(View.VISIBLE);
                }else if(modeData>0){
                    AppState.viewMode=0;
                    topTitleBar.setBackgroundResource(R.drawable.greenbarbg);
                    rxTopTitleBar.setVisibility(View.GONE);
                    txTopTitleIcon.setVisibility(View.VISIBLE);
                    forgetTxButton.setVisibility(View.INVISIBLE);
                    ungroupedPage.setVisibility(View.GONE);
                    connectedGroupPage.setVisibility(View.VISIBLE);
                    groupPanelOne.setVisibility(View.GONE);
                    groupPanelTwo.setVisibility(View.GONE);
                    groupPanelDefault.setVisibility(View.VISIBLE);
                    listItemArrowButton.setVisibility(View.VISIBLE);
                    refreshDeviceViews();
                }else {
                    clearPendingState();
                    AppState.startScan = true;
                    AppState.groupFlowActive=false;
                    pop();
                }
            }
        });
        listItemArrowButton=(ImageButton)rootView.findViewById(R.id.listitemarrow_btn_v2);
        // Opens panel two in viewMode 2 with the group header. Back from there returns to viewMode
        // 0.
        listItemArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.viewMode=2;
                topTitleBar.setBackgroundResource(R.drawable.greenbarbg);
                rxTopTitleBar.setVisibility(View.GONE);
                txTopTitleIcon.setVisibility(View.VISIBLE);
                forgetTxButton.setVisibility(View.INVISIBLE);
                ungroupedPage.setVisibility(View.GONE);
                connectedGroupPage.setVisibility(View.VISIBLE);
                groupPanelDefault.setVisibility(View.GONE);
                groupPanelOne.setVisibility(View.GONE);
                groupPanelTwo.setVisibility(View.VISIBLE);
                listItemArrowButton.setVisibility(View.INVISIBLE);
                refreshDeviceViews();
            }
        });
        //volume control ui logic
        masterVolumeText = (TextView) rootView.findViewById(R.id.txtMasterVolume270);           //主音量
        TypeFaceUtil.applyTypeFace(context, masterVolumeText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        volumeSubView = (ImageView) rootView.findViewById(R.id.volumeSub270);                   //-号
        volumeSubView.setOnClickListener(volumeClickListener);
        volumeAddView = (ImageView) rootView.findViewById(R.id.volumeAdd270);                  //+号
        volumeAddView.setOnClickListener(volumeClickListener);
        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider270);
        // The start of a drag posts DeviceChangedEvent, which drops a queued redraw. The value is
        // sent only on release, to the master device, in the first byte of the extended packet.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb2, int value) {
                Logger.log("all volume onStartTrackingTouch value = " + value);
                EventBus.getDefault().post(new DeviceChangedEvent());
            }
            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb2, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);
                BleDeviceBase lastDevice = bleManager.getMasterDevice();
                if (lastDevice != null) {
                    bleManager.sendExtendedPacket(lastDevice.getAddress(), (byte) value, (byte) 0,
                            (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0,
                            (byte) 0, (byte) 0, (byte) 0);
                }
            }
        });


        singleVolumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderSingleVol);
        // Same as the group slider, except that the release sends to the controller's selected
        // device. With none selected, nothing is sent.
        singleVolumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb2, int value) {
                Logger.log("all volume onStartTrackingTouch value = " + value);
                EventBus.getDefault().post(new DeviceChangedEvent());
            }
            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb2, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);
                BleDeviceBase device = bleManager.getSelectedDevice();
                if (device != null) {
                    bleManager.sendExtendedPacket(device.getAddress(), (byte) value, (byte) 0,
                            (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0,
                            (byte) 0, (byte) 0, (byte) 0);
                }
            }
        });
        brightnessSlider=(MultiSlider)rootView.findViewById(R.id.multiSlider);
        // A drag sends only on release, and only when the value differs from the last one sent.
        brightnessSlider.setOnTrackingChangeListener(brightnessTrackingListener);
        brightnessDownView=(ImageView)rootView.findViewById(R.id.imgBrightnessSub);              //-号
        brightnessUpView=(ImageView)rootView.findViewById(R.id.imgBrightnessAdd);                //+号

        brightnessDownView.setOnClickListener(brightnessClickListener);
        brightnessUpView.setOnClickListener(brightnessClickListener);

        settingsButton = (ImageView) rootView.findViewById(R.id.toolbarSettings);
        settingsButton.setOnClickListener(settingsClickListener);
        settingsPopup = new SettingsPopupMenu(_mActivity, true);

        batteryIcon=(ImageView)rootView.findViewById(R.id.txBatterlevel_Iv_v2);
        deviceNameText=(TextView)rootView.findViewById(R.id.txDeviceName_tv_v2);
        signalText=(TextView)rootView.findViewById(R.id.txSignalRssi_tv_v2);

        // A long press on the device name opens the rename dialog for the device shown in the
        // header.
        deviceNameText.setOnLongClickListener(deviceNameLongClickListener);



        pairList = (MyListView) rootView.findViewById(R.id.paircrontab_lv);
        // A row tap does not use its position. It only posts ConfigureSpeakersEvent, which this
        // fragment handles by opening TBEzplayFragment.
        pairList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                EventBus.getDefault().post(new ConfigureSpeakersEvent());
            }
        });
        pairList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                EventBus.getDefault().post(new ShowPopupMusicSelectEvent());
                return true;
            }

        });
        // doInBackground only posts MSG_REFRESH_LIST to messageHandler, which handles it on its
        // own looper 10 ms later. onPostExecute ends the pull animation straight away, while the
        // progress dialog the handler shows covers the 10 s rescan.
        pairList.setOnRefreshListener(new MyListView.RefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST,10);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pairList.onRefreshComplete();
                    }

                }.execute();
            }

        });

        pairListRx = (MyListView) rootView.findViewById(R.id.paircrontab_lv3);
        // Rows in this list have no tap action, and a long press is consumed with no effect. Row
        // buttons act through testSpeakerClickListener and groupClickListener.
        pairListRx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            }
        });
        pairListRx.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }

        });
        pairListRx.setOnRefreshListener(new MyListView.RefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST,10);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pairListRx.onRefreshComplete();
                    }

                }.execute();
            }

        });
        // Stamping both volume timers when the view is built means volume notifications in the
        // first 1 s (group) or 2 s (single view) are not applied to the sliders.
        lastSyncTime = SystemClock.elapsedRealtime();
        lastVolumeSentTime = SystemClock.elapsedRealtime();
        lastMusicVolumeTime = SystemClock.elapsedRealtime();

        ImageView txIcon=(ImageView)rootView.findViewById(R.id.pairtxdevicetop_iv_v2);
        lightAmberIcon=(ImageView)rootView.findViewById(R.id.lightambermode_Iv);
        // Model 96 gets its own icons and no breath button. This matches sendLightMode, which has
        // no code for ambientMode 3 on that model.
        if(AppState.currentModel==96) {
            txIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.scandeviceluna));
            lightAmberIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodelightsectionicon));
            amberFlipButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightflashbreathicon));
            amberStaticButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightflashsosicon));
            amberPulseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightflashstaysicon));
            primaryLoopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodeeffectprimerylooprotate));
            amberBreathButton.setVisibility(View.INVISIBLE);
        }else {
            txIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.scandevicelunasolarx));
            lightAmberIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetimersectionicon));
            amberFlipButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodeamberflipicon));
            amberStaticButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodeamberstaticicon));
            amberPulseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodeamberpulseicon));
            primaryLoopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodeeffectprimeryloopmusic));
            amberBreathButton.setVisibility(View.VISIBLE);
        }


        // Queues fresh reads, then draws the default group view, so answers that arrive later
        // overwrite the cached values shown at first.
        resetDeviceState();
        AppState.viewMode=0;
        topTitleBar.setBackgroundResource(R.drawable.greenbarbg);
        rxTopTitleBar.setVisibility(View.GONE);
        txTopTitleIcon.setVisibility(View.VISIBLE);
        forgetTxButton.setVisibility(View.INVISIBLE);
        ungroupedPage.setVisibility(View.GONE);
        connectedGroupPage.setVisibility(View.VISIBLE);
        groupPanelOne.setVisibility(View.GONE);
        groupPanelTwo.setVisibility(View.GONE);
        groupPanelDefault.setVisibility(View.VISIBLE);
        listItemArrowButton.setVisibility(View.VISIBLE);
        refreshDeviceViews();
        // After this, the scan cycle runs every 60 s and the poll every 2000 ms, until
        // clearPendingState or onDestroyView cancels them.
        bleManager.setConnectAddress(null);
        messageHandler.removeMessages(MSG_SCAN_TICK);
        // The first scan tick comes 5 s after the view is built and the first poll after 3472 ms.
        // Removing the pending messages first keeps a rebuilt view from doubling them.
        messageHandler.sendEmptyMessageDelayed(MSG_SCAN_TICK,5000);
        messageHandler.removeMessages(MSG_POLL);
        messageHandler.sendEmptyMessageDelayed(MSG_POLL,3472);
        return rootView;
    }
    /**
     * Throttles picker drags. A user change sends at most once per 800 ms, and release sends again
     * only if the angle differs from the last one recorded. Example: changes at 0, 300 and 900 ms
     * send at 0 and 900. Program changes send nothing, so applyLightState setting the color does
     * not echo back to the device.
     */
    private ColorPickerView.ColorChangeListener colorChangeListener= new ColorPickerView.ColorChangeListener() {
        private long lastChangedTime;
        private float lastRadian;
        @Override
        public void onStopTracking(ColorPickerView colorPickerView) {
            float currRadian = colorPickerView.getCurrentRadian();
            if (currRadian != lastRadian) {
                masterColorOn = false;
                sendColorState(false);
            }
            lastRadian = currRadian;
        }

        @Override
        public void onStartTracking(ColorPickerView colorPickerView) {
        }

        @Override
        public void onColorChanged(ColorPickerView colorPickerView, int color, boolean isUser) {
            if (!isUser) {
                return;
            }
            if (System.currentTimeMillis() - lastChangedTime < 800) {
                return;
            }
            lastChangedTime = System.currentTimeMillis();
            // Recording the angle here means that releasing at the angle just sent does not send
            // it a second time.
            lastRadian = colorPickerView.getCurrentRadian();
            masterColorOn = false;
            sendColorState(false);
            return;
        }
    };


    /**
     * Returns the stored field, which stays null until onCreate has run.
     */
    @Override
    public Context getContext() {
        return context;
    }
    /**
     * Renames the selected device in single view, otherwise the last device. A long
     * press with no device does nothing, but still consumes the event.
     */
    private View.OnLongClickListener deviceNameLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            BleDeviceBase device = null;
            if(AppState.viewMode==1){
                device=bleManager.getSelectedDevice();
                if(device==null){
                    return true;
                }
            }else {
                device = bleManager.getMasterDevice();
                if (device == null) {
                    return true;
                }
            }
            showRenameDialog(device.getName());
            return true;
        }
    };

    private final int MAX_NAME_LENGTH = 14;

    private int selectedDeviceIndex=0;
    /**
     * Shows the current name and an edit field that is kept to 14 characters while typing. OK
     * applies the new name to the selected device in single view, otherwise to the master device:
     * on the device object, as a name write and through renameDevice. It then redraws the header.
     * Cancel, back and outside taps just dismiss.
     */
    private void showRenameDialog(String oldName) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
                context);
        View dlgView = LayoutInflater.from(context).inflate(
                R.layout.dialog_rename, null);
        TextView txtCurrentName = (TextView) dlgView
                .findViewById(R.id.txtCurrentName);
        txtCurrentName.setText(oldName);
        final EditText editNewName = (EditText) dlgView.findViewById(R.id.editNewName);
        editNewName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Beyond 14 characters the text is cut back to its first 14, by deleting from
                // index 14. The delete calls this watcher again with length 14, which is within the
                // limit, so it does not loop.
                int length = s.length();
                if (length > MAX_NAME_LENGTH) {
                    s.delete(MAX_NAME_LENGTH, length);
                    Toast.makeText(context, R.string.rename_max_14_chars, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dlgBuilder.setView(dlgView);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strNewName = editNewName.getText().toString();
                // Names of more than 14 characters are cut to their first 14.
                if(strNewName.length()>MAX_NAME_LENGTH) {
                    strNewName = strNewName.substring(0,MAX_NAME_LENGTH);
                }
                // In single view, the controller's selected device is renamed. Both controller
                // calls receive the same address and name.
                if(AppState.viewMode==1){
                    if(bleManager.getSelectedDevice()!=null) {
                        bleManager.getSelectedDevice().setName(strNewName);
                        bleManager.sendDeviceName(bleManager.getSelectedDevice().getAddress(), strNewName);
                        bleManager.renameDevice(bleManager.getSelectedDevice().getAddress(), strNewName);
                    }
                }else{
                    bleManager.getMasterDevice().setName(strNewName);
                    bleManager.sendDeviceName(bleManager.getMasterDevice().getAddress(), strNewName);
                    bleManager.renameDevice(bleManager.getMasterDevice().getAddress(), strNewName);
                }
                refreshDeviceViews();
                dialog.dismiss();
            }
        });
        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgBuilder.create().show();
    }


    /**
     * Opens single view for the tapped row's device. It selects the device in the controller,
     * loads its volume into the single slider, sets viewMode 1 with the yellow header and panel
     * one, then posts StartSingleControlledDeviceEvent. For known config types, that event opens a
     * product screen. Positions past the end of deviceList are ignored.
     */
    public class DeviceSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag();
            // tags with bit 0x800000 set are ignored
            if ((pos & 8388608) == 8388608) {
                return;
            }
            ImageButton imageButton = (ImageButton) view;
            if (deviceList.size() > pos) {
                BleDeviceBase device = deviceList.get(pos);
                if (device != null) {
                    selectedDeviceIndex=pos;
                    bleManager.setSelectedDevice(device);
                    singleVolumeSlider.setProgress(device.getStoredDataStatus().getVolume());

                    AppState.viewMode=1;
                    topTitleBar.setBackgroundResource(R.drawable.yellowbarbg);
                    txTopTitleIcon.setVisibility(View.GONE);
                    rxTopTitleBar.setVisibility(View.VISIBLE);
                    forgetTxButton.setVisibility(View.INVISIBLE);

                    ungroupedPage.setVisibility(View.GONE);
                    connectedGroupPage.setVisibility(View.VISIBLE);
                    groupPanelDefault.setVisibility(View.GONE);
                    groupPanelTwo.setVisibility(View.GONE);
                    groupPanelOne.setVisibility(View.VISIBLE);
                    listItemArrowButton.setVisibility(View.INVISIBLE);
                    refreshDeviceViews();
                    EventBus.getDefault().post(new StartSingleControlledDeviceEvent());
                }
            }
        }
    }

    /**
     * Toggles standby on the row's device and updates only that row's button. Example: standby
     * true sends setStandby(address, false) and shows the on icon. Tags with bit 0x800000 set, and
     * positions past the end of the list, are ignored.
     */
    public class PowerToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag();
            if ((pos & 8388608) == 8388608) {
                return;
            }
            ImageButton imageButton = (ImageButton) view;
            if (deviceList.size() > pos) {
                BleDeviceBase device = deviceList.get(pos);
                if (device != null) {
                    boolean standby=device.getStoredDataStatus().isStandby();
                    bleManager.setStandby(device.getAddress(),!standby);
                    device.getStoredDataStatus().setStandby(!standby);

                    if (standby) {
                        imageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchon));
                    } else {
                        imageButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoolightmodetoggleswitchoff));
                    }
                }
            }
        }
    }
    /**
     * Toggles the row's device in AppState.selectedRxDevices, matching by address so that a
     * different object for the same device still counts. The row icon shows the new state, and the
     * forget button switches to its active image while at least one device is ticked.
     */
    public class GroupToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag();
            boolean found=false;
            int index=0;
            for(int i=0;i<AppState.selectedRxDevices.size();i++){
                if(AppState.selectedRxDevices.get(i).getAddress().equals(ungroupDeviceList.get(pos).getAddress())){
                    found=true;
                    index=i;
                    break;
                }
            }
            ImageButton imgButton = (ImageButton) view;
            if (found) {
                imgButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_n));
                AppState.selectedRxDevices.remove(index);
            } else {
                imgButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_p));
                AppState.selectedRxDevices.add(ungroupDeviceList.get(pos));
            }
            if(AppState.selectedRxDevices.size()>0){
                forgetRxButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ungrouprxdevicesbtn_selector));
            }else{
                forgetRxButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoogroupforgetunselect));
            }
        }
    }
    /**
     * Makes the tapped row's device the controller's selected device and sends its range, together
     * with the fixed value 6243. A position beyond ungroupDeviceList is ignored.
     */
    public class TestSpeakerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag();
            ImageButton button = (ImageButton) view;
            if (ungroupDeviceList.size() > pos) {
                BleDeviceBase Device = ungroupDeviceList.get(pos);
                if (Device != null) {
                    bleManager.setSelectedDevice(Device);
                    bleManager.setDeviceRange(Device.getAddress(), Device.getRange(), 6243);
                }
            }
        }
    }


}
