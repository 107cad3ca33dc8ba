/*
 * Hosts four child pages (clock, radio, EQ, lighting) in one container behind a tab bar, along
 * with a volume slider with step buttons and a source-selection popup. Tab taps and EventBus
 * events all go through `switchTab`, which shows the child, updates the icons and title, and
 * forces the FM band when the radio tab is entered. Volume changes from the slider or the step
 * buttons are written to the selected device. Device volume reports, and each return to
 * visibility, copy the stored volume back into the slider. Alarm-click events open an alarm page,
 * and the GATT and EventBus registrations follow visibility.
 */
package com.jalrarix.monsterble.fragment;

import app.holder.ShowEqFragmentEvent;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.gatt.GattDataCallback;
import app.holder.ValueHolder;
import widget.PopupBase;
import app.popup.PopupSourceSwitch;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.ThreadMode;

import util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DecoraMainFragment extends SupportFragment {

    private TextView toolbarTitle;

    private MonsterBleController protocolManager = MonsterBleController.getInstance();

    private ImageView volumeSubIcon;
    private ImageView volumeAddIcon;
    private ImageView clockIcon;
    private ImageView radioIcon;
    private ImageView eqIcon;
    private ImageView lightingIcon;
    private ImageView sourceIcon;
    /**
     * Holds the index into `tabFragments` of the shown child. It defaults to 0 whenever it is not
     * set, including after a restore.
     */
    private int currentTab;
    /**
     * Index order is clock, radio, EQ, lighting. switchTab, updateTabUi and onCreateView all rely
     * on this order.
     */
    private SupportFragment[] tabFragments = new SupportFragment[4];
    private TextView backText;
    private MultiSlider volumeSlider;
    private Context context;
    private PopupBase sourcePopup;

    /**
     * The back label animates and pops this fragment. The four tab icons map to indexes 0 to 3.
     * The source icon creates its popup on first use and reuses it afterwards.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backText) {
                Animation clickAnim = AnimationUtils.loadAnimation(getContext(),
                        R.anim.anim_view_click);
                v.startAnimation(clickAnim);
                pop();
            } else if (v == clockIcon) {
                switchTab(0);
            } else if (v == radioIcon) {
                switchTab(1);
            } else if (v == eqIcon) {
                switchTab(2);
            } else if (v == lightingIcon) {
                switchTab(3);
            } else if (v == sourceIcon) {
                if (sourcePopup == null) {
                    sourcePopup = new PopupSourceSwitch(_mActivity);
                }
                sourcePopup.showAtAnchor(v);
            }

        }
    };
    /**
     * Created on the first valid alarm event and reused for later ones, with its alarm number
     * reset each time.
     */
    private DecoraAlarmFragment alarmFragment;


    /**
     * Steps the slider by one within its min and max, then writes the value and moves the slider.
     * Example: with progress 10 and max 10, "+" changes nothing and sends nothing. The view stays
     * disabled while its click animation runs.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Animation clickAnim = AnimationUtils.loadAnimation(context,
                    R.anim.anim_view_click);
            view.startAnimation(clickAnim);

            clickAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

            });
            int curVolume = volumeSlider.getProgress();
            boolean shouldUpdate = false;
            if (view == volumeAddIcon) {
                if (curVolume < volumeSlider.getMax()) {
                    curVolume++;
                    shouldUpdate = true;
                }
            } else if (view == volumeSubIcon) {
                if (curVolume > volumeSlider.getMin()) {
                    curVolume--;
                    shouldUpdate = true;
                }
            }
            if (shouldUpdate) {
                setVolume(curVolume);
                volumeSlider.setProgress(curVolume);
            }
        }
    };
    /**
     * Only volume reports are handled. The slider is updated on the UI thread from the stored
     * status of the reporting address, which need not be the selected device. Unknown addresses
     * are ignored.
     */
    private GattDataCallback deviceCallback = new GattDataCallback() {
        @Override
        public void onGattData(final String address, final MonsterGattServiceAttr attr, final byte[] value, int tag, MonsterDataActionType actionType) {

            if (attr == null) {
                return;
            }
            if (attr == MonsterGattServiceAttr.volume) {
                _mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleDeviceBase bleDeviceBase = protocolManager.getDevice(address);
                        if (bleDeviceBase == null) {
                            return;
                        }
                        MonsterStoredDataStatus response =
                                bleDeviceBase.getStoredDataStatus();
                        volumeSlider.setProgress(response.getVolume());
                    }
                });
            }


        }
    };

    /**
     * Does nothing without a selected device or when it is already in FM mode. Otherwise it sends
     * the stored FM frequency through `setFmFrequency`, then writes a 4-byte `system_state`
     * packet: 0x84, the frequency's high byte, its low byte, and 0.
     */
    private void switchToFmBand() {
        BleDeviceBase device = protocolManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus dataStatus = device.getStoredDataStatus();
        MonsterStoredDataStatus.MSDSRadioMode curRadioMode = dataStatus.getRadioMode();

        if (curRadioMode != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
            byte data[] = new byte[4];
            data[0] = (byte) 0x84;
            int curFrequency = dataStatus.getFmFrequency();
            // The same frequency also goes to setFmFrequency before the write.
            protocolManager.setFmFrequency(device.getAddress(), curFrequency);
            // The frequency is cut to 16 bits and sent high byte first. Example: 10170 (0x27BA)
            // gives bytes 0x27 then 0xBA.
            data[1] = (byte) ((curFrequency & 0xffff) >> 8 & 0xff);
            data[2] = (byte) (curFrequency & 0xff);
            data[3] = 0;
            device.sendData(MonsterGattServiceAttr.system_state, data,
                    MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * Clears all four icons, then selects one and sets the matching toolbar title. For an index
     * outside 0 to 3, every icon stays cleared and the title is left unchanged.
     */
    private void updateTabUi(int index) {
        clockIcon.setSelected(false);
        radioIcon.setSelected(false);
        eqIcon.setSelected(false);
        lightingIcon.setSelected(false);
        if (index == 0) {
            clockIcon.setSelected(true);
            toolbarTitle.setText(R.string.decora_toolbar_title_clock);
        } else if (index == 1) {
            radioIcon.setSelected(true);
            toolbarTitle.setText(R.string.decora_toolbar_title_radio);
        } else if (index == 2) {
            eqIcon.setSelected(true);
            toolbarTitle.setText(R.string.decora_toolbar_title_eq);
        } else if (index == 3) {
            lightingIcon.setSelected(true);
            toolbarTitle.setText(R.string.decora_toolbar_title_lighting);
        } else {
            return;
        }
    }

    private void switchTab(int index) {
        // Out-of-range indexes and the current tab are ignored. switchToFmBand therefore runs
        // only when the radio tab is actually entered.
        if (index < 0 || index >= 4) {
            return;
        }
        if (currentTab == index) {
            return;
        }
        // Shows the chosen child from those loaded by `loadMultipleRootFragment`, so the
        // `tabFragments` entries must be non-null here.
        showHideFragment(tabFragments[index]);
        currentTab = index;
        updateTabUi(currentTab);
        if (currentTab == 1) {
            switchToFmBand();
        }
    }

    /**
     * Falls back to the master device when none is selected. With neither device present, the
     * slider keeps its value.
     */
    private void syncVolumeFromDevice() {
        BleDeviceBase bleDeviceBase = protocolManager.getSelectedDevice();
        if (bleDeviceBase == null) {
            bleDeviceBase = protocolManager.getMasterDevice();
            if (bleDeviceBase == null) {
                return;
            }
        }
        MonsterStoredDataStatus response =
                bleDeviceBase.getStoredDataStatus();
        volumeSlider.setProgress(response.getVolume());
    }

    /**
     * The value is narrowed to a byte, and the address is empty when no device is selected.
     */
    private void setVolume(int volumeValue) {
        BleDeviceBase bleDeviceBase = protocolManager.getSelectedDevice();
        String address = "";
        if (bleDeviceBase != null) {
            address = bleDeviceBase.getAddress();
        }
        protocolManager.setVolume(address, (byte) volumeValue);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("decora main -->onSupportVisible");
        protocolManager.addGattDataCallback(deviceCallback);
        syncVolumeFromDevice();
        // EventBus throws if the same subscriber is registered twice, so repeated visibility calls
        // check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


    }

    @Override
    public void onSupportInvisible() {
        // Undoes the EventBus and device-listener registration made in onSupportVisible().
        super.onSupportInvisible();
        Logger.debug("decora main -->onSupportInvisible");
        EventBus.getDefault().unregister(this);
        protocolManager.removeGattDataCallback(deviceCallback);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    /**
     * Returns the activity captured in `onCreate`, which is null before that. The back-label
     * animation and the typeface setup use it.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.fragment_decora_main, container, false);
        toolbarTitle = (TextView) root.findViewById(R.id.toolbarTxtMode);
        backText = (TextView) root.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeFace(getContext(), backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        backText.setOnClickListener(tabClickListener);
        clockIcon = (ImageView) root.findViewById(R.id.imgClock);
        radioIcon = (ImageView) root.findViewById(R.id.imgRadio);
        eqIcon = (ImageView) root.findViewById(R.id.imgEQ);
        lightingIcon = (ImageView) root.findViewById(R.id.imgLighting);
        sourceIcon = (ImageView) root.findViewById(R.id.imgSource);

        clockIcon.setOnClickListener(tabClickListener);
        radioIcon.setOnClickListener(tabClickListener);
        eqIcon.setOnClickListener(tabClickListener);
        lightingIcon.setOnClickListener(tabClickListener);
        sourceIcon.setOnClickListener(tabClickListener);

        volumeSubIcon = (ImageView) root.findViewById(R.id.volumeSub);
        volumeSubIcon.setOnClickListener(volumeClickListener);
        volumeAddIcon = (ImageView) root.findViewById(R.id.volumeAdd);
        volumeAddIcon.setOnClickListener(volumeClickListener);
        volumeSlider = (MultiSlider) root.findViewById(R.id.multiSlider);
        // The volume is written only when a drag ends, not on each progress change while dragging.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int progress) {
                Logger.debug("all volume onStopTrackingTouch value = "
                        + progress);
                setVolume(progress);
            }
        });
        // The lighting page here is not the RR4 one (RR4Main sets this flag).
        TBLightFragment.hostedByRr4Main = false;
        // Only a fresh creation builds new children and selects tab 0. On restore the array is
        // filled by class through findChildFragment, and currentTab and the tab icons are not set
        // here.
        if (savedInstanceState == null) {
            tabFragments[0] = new DecoraClockFragment();
            tabFragments[1] = new FMAMFragment();
            tabFragments[2] = new DecoraEQSourceFragment();
            tabFragments[3] = new TBLightFragment();
            // Loads all four children into `fl_container` and shows index 0 (clock), keeping the
            // others hidden until `switchTab` picks them.
            loadMultipleRootFragment(R.id.fl_container, 0, tabFragments[0],
                    tabFragments[1], tabFragments[2], tabFragments[3]);
            currentTab = 0;
            updateTabUi(currentTab);
        } else {
            tabFragments[0] = findChildFragment(DecoraClockFragment.class);
            tabFragments[1] = findChildFragment(FMAMFragment.class);
            tabFragments[2] = findChildFragment(DecoraEQSourceFragment.class);
            tabFragments[3] = findChildFragment(TBLightFragment.class);
        }
        return root;
    }

    /**
     * Accepts values 0 to 5 and passes value + 1 as the alarm number; for example, value 2 opens
     * alarm 3. Values outside that range are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventAlarmClick(ValueHolder holder) {
        int value = holder.getValue();
        if (value < 0 || value > 5) {
            return;
        }
        if (alarmFragment == null) {
            alarmFragment = new DecoraAlarmFragment();
        }
        alarmFragment.setAlarmNumber(value + 1);
        start(alarmFragment);
    }

    /**
     * Bluetooth or aux-in source events bring up the EQ tab (index 2). Any other source leaves the
     * current tab as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {
        switch (event.source) {
            case bluetooth:
            case auxin:
                switchTab(2);
                break;
            default:
                break;
        }
    }

    /**
     * Always requests the EQ tab. `switchTab` ignores it when EQ is already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(ShowEqFragmentEvent event) {
        switchTab(2);
    }

}
