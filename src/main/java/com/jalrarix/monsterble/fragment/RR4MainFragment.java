/*
 * Hosts four child screens (equalizer/source, FM/AM radio, NOAA, lighting) under a shared toolbar,
 * icon row and volume slider, and switches between them with showHideFragment while
 * currentTabIndex records the visible slot. Tab changes come from the click listeners and from
 * EventBus events, which are received only between onSupportVisible() and onSupportInvisible().
 * Switching to a radio or NOAA tab also writes a four-byte command to the selected device's
 * system_state attribute when the stored radio mode differs. Volume goes from the step buttons or
 * the slider through setVolume() to the controller, and the slider is refreshed from the device's
 * stored status on visibility and on incoming volume data. Icon positions in updateTabSelection()
 * and fragment slots in tabFragments are numbered differently.
 */
package com.jalrarix.monsterble.fragment;

import app.ble.gatt.GattDataCallback;
import app.holder.ShowEqFragmentEvent;
import app.popup.PopupSourceSwitch;
import app.popup.SettingsPopupMenu;
import widget.PopupBase;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

import util.HexUtil;
import util.Logger;
import util.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RR4MainFragment extends SupportFragment {
    /**
     * Slot in tabFragments that is currently shown, not the icon index; onBackPressedSupport()
     * treats 0 as the home slot.
     */
    private int currentTabIndex;
    private Context context;
    private TextView backButton;
    private TextView titleText;
    private ImageView settingsButton;
    private PopupBase popupMenu;
    private TextView masterVolumeText;
    private Button groupButton;
    private Button equalizerButton;
    private Button lightingButton;
    private Button sourceButton;
    private ImageView clockIcon;
    private ImageView radioIcon;
    private ImageView equalizerIcon;
    private ImageView lightingIcon;
    private ImageView sourceIcon;
    private ImageView volumeSubButton;
    private ImageView volumeAddButton;
    private MultiSlider volumeSlider;
    private SettingsPopupMenu settingsMenu;

    /**
     * Slot 0 equalizer/source, 1 FM/AM, 2 NOAA, 3 lighting; filled in onCreateView() either by
     * creating the children or by finding restored ones.
     */
    private SupportFragment[] tabFragments = new SupportFragment[4];

    private MonsterBleController bleController = MonsterBleController.getInstance();

    /**
     * Clears the four tab icons and then selects one by icon position (0 radio, 1 clock, 2
     * equalizer, 3 lighting) and sets the matching title. Any other index leaves every icon
     * cleared and the title unchanged; the source icon is never touched here.
     */
    private void updateTabSelection(int index) {
        radioIcon.setSelected(false);
        clockIcon.setSelected(false);
        equalizerIcon.setSelected(false);
        lightingIcon.setSelected(false);

        switch (index) {
            case 0:
                radioIcon.setSelected(true);
                titleText.setText(R.string.decora_toolbar_title_radio);
                break;
            case 1:
                clockIcon.setSelected(true);
                titleText.setText(R.string.decora_toolbar_title_clock);
                break;
            case 2:
                equalizerIcon.setSelected(true);
                titleText.setText(R.string.decora_toolbar_title_eq);
                break;
            case 3:
                lightingIcon.setSelected(true);
                titleText.setText(R.string.decora_toolbar_title_lighting);
                break;
        }
    }


    /**
     * The value is cast to a byte, so only its low 8 bits are sent, e.g. 20 goes out as 0x14. With
     * no selected device the address passed on is the empty string.
     */
    private void setVolume(int value) {
        BleDeviceBase bleDevice = bleController.getSelectedDevice();
        String address = bleDevice != null ? bleDevice.getAddress() : "";
        // Read from the static field each call, so a pair mode changed elsewhere applies to the
        // next volume change.
        int systemPairedMode = GroupFragment.pairMode;
        // In pair modes 2, 5, 6 and 9 the volume is only sent when the device allows it
        if (systemPairedMode == 2 ||
                systemPairedMode == 5 ||
                systemPairedMode == 6 ||
                systemPairedMode == 9) {
            // When this check fails no volume is sent; only onPairedVolumeChange is called before
            // pop().
            if (MonsterBleController.canSetPairVolume(bleDevice)) {
                bleController.setVolume(address, (byte) value);
            } else {
                bleController.onPairedVolumeChange(address);
                pop();
            }
        } else {
            bleController.setVolume(address, (byte) value);
        }
    }

    /**
     * The equalizer uses icon slot 2 but fragment slot 0. Slot 0 is also the tab that
     * onBackPressedSupport() falls back to.
     */
    private void showEqualizerTab() {
        updateTabSelection(2);
        showHideFragment(tabFragments[0]);
        currentTabIndex = 0;
    }

    /**
     * Selects the radio icon and shows slot 1, and sends a band change only when the device's
     * stored radio mode is not already the requested band.
     */
    private void showRadioTab(boolean isFm) {
        updateTabSelection(0);
        BleDeviceBase bleDevice = bleController.getSelectedDevice();
        if (bleDevice != null) {
            boolean needSyncFrequency = false;
            // command byte, frequency high byte, frequency low byte, 0
            byte[] bandCommand = new byte[4];
            MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();
            // This starting value is never sent: the frequency is sent only when needSyncFrequency
            // is set, and each branch that sets it also overwrites the frequency.
            int frequency = 875;
            if (isFm) {
                if (deviceStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                    needSyncFrequency = true;
                    bandCommand[0] = (byte) 0x84;
                    frequency = deviceStatus.getFmFrequency();
                    // The controller is told the stored FM frequency before the band command below
                    // is written.
                    bleController.setFmFrequency(bleDevice.getAddress(), frequency);
                }
            } else {
                if (deviceStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) {
                    needSyncFrequency = true;
                    bandCommand[0] = (byte) 0x85;
                    frequency = bleDevice.getStoredDataStatus().getAmFrequency();
                    bleController.setAmFrequency(bleDevice.getAddress(), frequency);
                }
            }

            if (needSyncFrequency) {
                // Splits the frequency into high and low bytes, e.g. 1013 (0x03F5) gives 0x03 then
                // 0xF5.
                bandCommand[1] = (byte) ((frequency & 0xFFFF) >> 8 & 0xFF);
                bandCommand[2] = (byte) (frequency & 0xFF);

                bandCommand[3] = 0;
                bleDevice.sendData(MonsterGattServiceAttr.system_state, bandCommand, MonsterDataActionType.DATA_WRITE);
            }
        }
        // The cast relies on slot 1 always holding an FMAMFragment, which both branches of
        // onCreateView ensure.
        FMAMFragment fmamFragment = (FMAMFragment) tabFragments[1];
        // Slot 1 is recorded before the band is set and the child is shown.
        currentTabIndex = 1;
        fmamFragment.setFm(isFm);
        showHideFragment(fmamFragment);
    }

    private void showLightingTab() {
        // The static flag is set on every switch to lighting, as well as in onCreateView().
        TBLightFragment.hostedByRr4Main = true;
        updateTabSelection(3);
        showHideFragment(tabFragments[3]);
        currentTabIndex = 3;
    }

    /**
     * Unlike the other tab switches this does not call updateTabSelection(), so the icons and
     * title stay as they were.
     */
    private void showSourceNoaaTab() {
        BleDeviceBase bleDevice = bleController.getSelectedDevice();
        if (bleDevice != null) {
            MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();
            if (deviceStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeNOAA) {
                int noaaChannel = deviceStatus.getNoaaChannel();
                // A stored channel of 0 is sent as 1, so the command becomes 0x86, 0x00, 0x01,
                // 0x00.
                if (noaaChannel == 0)
                    noaaChannel = 1;
                bleController.setNoaaChannel(bleDevice.getAddress(), noaaChannel);
                // The channel is masked to 16 bits and split like a frequency, e.g. channel 7
                // gives 0x00 then 0x07.
                int frequency = noaaChannel & 0xFFFF;
                byte[] wx_data = new byte[4];
                wx_data[0] = (byte) 0x86;
                wx_data[1] = (byte) ((frequency >> 8) & 0xff);
                wx_data[2] = (byte) (frequency & 0xff);
                wx_data[3] = 0;
                bleDevice.sendData(MonsterGattServiceAttr.system_state, wx_data, MonsterDataActionType.DATA_WRITE);
            }
        }

        showHideFragment(tabFragments[2]);
        currentTabIndex = 2;
    }

    /**
     * Group and clock store index 0, and the lighting button stores index 1, under the same
     * preference key before calling pop(). The lighting icon switches tab in place instead.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                Animation flashAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
                v.startAnimation(flashAnimation);
                pop();
            } else if (v == settingsButton) {
                Animation flashAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
                v.startAnimation(flashAnimation);
                settingsMenu.showAtAnchor(v);
            } else if (v == sourceButton || v == sourceIcon) {
                // The source popup is built on first use and then reused for later taps.
                if (popupMenu == null) {
                    popupMenu = new PopupSourceSwitch(_mActivity);
                }
                popupMenu.showAtAnchor(v);
            } else if (v == equalizerButton || v == equalizerIcon) {
                showEqualizerTab();
            } else if (v == radioIcon) {
                showRadioTab(true);
            } else if (v == groupButton || v == clockIcon) {
                // Stores the tab index for the screen this fragment returns to, before pop()
                // removes this fragment.
                PreferenceHelper.put(getContext(), "tabMainShowFragmentIndex", 0);
                pop();
            } else if (v == lightingButton || v == lightingIcon) {
                if (v == lightingIcon) {
                    showLightingTab();
                } else {
                    PreferenceHelper.put(getContext(), "tabMainShowFragmentIndex", 1);
                    pop();
                }
            }
        }
    };

    /**
     * Steps the volume by one from the slider's current position and keeps it within the slider's
     * min and max. The tapped button is disabled while its click animation runs, which limits how
     * fast repeated taps are handled.
     */
    private View.OnClickListener volumeStepListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Animation flashAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(flashAnimation);
            flashAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }
            });

            // At the limit nothing is sent, e.g. progress 30 with max 30 on a plus tap leaves
            // needSetVolume false.
            int volume = volumeSlider.getProgress();
            boolean needSetVolume = true;
            if (v == volumeAddButton) {
                if (volume < volumeSlider.getMax()) {
                    volume++;
                } else {
                    needSetVolume = false;
                }
            } else if (v == volumeSubButton) {
                if (volume > volumeSlider.getMin()) {
                    volume--;
                } else {
                    needSetVolume = false;
                }
            } else {
                needSetVolume = false;
            }

            if (needSetVolume) {
                // The command is issued before the slider moves; in a paired mode that refuses the
                // change, setVolume() pops this fragment instead.
                setVolume(volume);
                volumeSlider.setProgress(volume);
            }
        }
    };

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same view ids are looked up in both layouts, so each must contain every id used
        // below.
        int layoutResource = MonsterBleController.getInstance().isRr270() ? R.layout.fragment_rr270main : R.layout.fragment_rr4main;
        View rootView = inflater.inflate(layoutResource, container, false);

        backButton = (TextView) rootView.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeFace(getContext(), backButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        backButton.setOnClickListener(clickListener);

        titleText = (TextView) rootView.findViewById(R.id.toolbarTxtMode);

        settingsButton = (ImageView) rootView.findViewById(R.id.toolbarSettings);
        settingsButton.setOnClickListener(clickListener);

        masterVolumeText = (TextView) rootView.findViewById(R.id.txtMasterVolume);
        masterVolumeText.setText(R.string.volume);
        TypeFaceUtil.applyTypeFace(context, masterVolumeText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        groupButton = (Button) rootView.findViewById(R.id.fourBtnGroup);
        equalizerButton = (Button) rootView.findViewById(R.id.fourBtnEqualizer);
        lightingButton = (Button) rootView.findViewById(R.id.fourBtnLighting);
        sourceButton = (Button) rootView.findViewById(R.id.fourBtnSource);

        groupButton.setOnClickListener(clickListener);
        equalizerButton.setOnClickListener(clickListener);
        lightingButton.setOnClickListener(clickListener);
        sourceButton.setOnClickListener(clickListener);

        clockIcon = (ImageView) rootView.findViewById(R.id.imgClock);
        radioIcon = (ImageView) rootView.findViewById(R.id.imgRadio);
        equalizerIcon = (ImageView) rootView.findViewById(R.id.imgEQ);
        lightingIcon = (ImageView) rootView.findViewById(R.id.imgLighting);
        sourceIcon = (ImageView) rootView.findViewById(R.id.imgSource);

        clockIcon.setOnClickListener(clickListener);
        radioIcon.setOnClickListener(clickListener);
        equalizerIcon.setOnClickListener(clickListener);
        lightingIcon.setOnClickListener(clickListener);
        sourceIcon.setOnClickListener(clickListener);

        volumeSubButton = (ImageView) rootView.findViewById(R.id.volumeSub);
        volumeSubButton.setOnClickListener(volumeStepListener);
        volumeAddButton = (ImageView) rootView.findViewById(R.id.volumeAdd);
        volumeAddButton.setOnClickListener(volumeStepListener);

        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider);
        // Only the end of a drag sends a volume, so one gesture sends one command with the final
        // value.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);
                setVolume(value);
            }
        });

        // The equalizer icon is selected first because slot 0, the equalizer/source child, is the
        // one loaded as visible.
        updateTabSelection(2);
        TBLightFragment.hostedByRr4Main = true;

        settingsMenu = new SettingsPopupMenu(_mActivity, true);
        if (MonsterBleController.getInstance().isSettingsOptionHidden()) {
            settingsMenu.setOptionVisibility(View.GONE);
        }

        // A fresh start creates the four children and loads them with slot 0 shown. After a
        // restore the existing children are found by class instead, and currentTabIndex keeps its
        // default of 0.
        if (savedInstanceState == null) {
            tabFragments[0] = new RR4EQSourceFragment();
            tabFragments[1] = new FMAMFragment();
            tabFragments[2] = new NOAAFragment();
            tabFragments[3] = new TBLightFragment();
            loadMultipleRootFragment(R.id.fl_container, 0, tabFragments[0], tabFragments[1], tabFragments[2], tabFragments[3]);
            currentTabIndex = 0;
        } else {
            tabFragments[0] = findChildFragment(RR4EQSourceFragment.class);
            tabFragments[1] = findChildFragment(FMAMFragment.class);
            tabFragments[2] = findChildFragment(NOAAFragment.class);
            tabFragments[3] = findChildFragment(TBLightFragment.class);
        }

        return rootView;
    }

    /**
     * Acts only on volume data for the currently selected device; other attributes, addresses or a
     * missing device are ignored. The slider is updated only through runOnUiThread.
     */
    private GattDataCallback volumeListener = new GattDataCallback() {
        @Override
        public void onGattData(String bleAddress, MonsterGattServiceAttr bleAttr, byte[] value, int errorCode, MonsterDataActionType actionType) {
            Logger.log("bleAddress = " + bleAddress + ", attr = " + bleAttr + ", value = " + HexUtil.toHex(value) + ", type = " + actionType);
            if (bleAttr == null || TextUtils.isEmpty(bleAddress))
                return;
            BleDeviceBase bleDevice = bleController.getSelectedDevice();
            if (bleDevice == null)
                return;

            if (!bleAddress.equals(bleDevice.getAddress()))
                return;

            if (bleAttr == MonsterGattServiceAttr.volume) {
                _mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshVolume();
                    }
                });
            }
        }
    };


    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.log("rr4main-->onSupportVisible");
        // onSupportVisible() can run many times, and EventBus refuses to register the same
        // subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Paired with the removal in onSupportInvisible(), so volume updates are handled only between the two
        // calls.
        bleController.addGattDataCallback(volumeListener);
        // The slider is brought up to date every time this fragment becomes visible, not only when
        // volume data arrives.
        refreshVolume();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("rr4main-->onSupportInvisible");
        EventBus.getDefault().unregister(this);
        bleController.removeGattDataCallback(volumeListener);
    }

    @Override
    public boolean onBackPressedSupport() {
        // From any slot other than 0, back returns to the equalizer tab and is consumed; from slot
        // 0 it is handled by the superclass.
        if (currentTabIndex != 0) {
            showEqualizerTab();
        } else {
            return super.onBackPressedSupport();
        }
        return true;
    }

    /**
     * Bluetooth and aux-in both show the equalizer/source slot; FM and AM share the radio slot
     * with the band passed on. Other sources fall through with no change.
     */
    @Subscribe
    public void onHandleEventSourceSwitch(EventSourceSwitch eventSourceSwitch) {
        switch (eventSourceSwitch.source) {
            case bluetooth:
            case auxin:
                showEqualizerTab();
                break;
            case fm:
                showRadioTab(true);
                break;
            case am:
                showRadioTab(false);
                break;
            case noaa:
                showSourceNoaaTab();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(ShowEqFragmentEvent busEvent) {
        showEqualizerTab();
    }

    /**
     * Sets the slider from the selected device's stored volume; with no selected device the slider
     * keeps its current position.
     */
    private void refreshVolume() {
        BleDeviceBase bleDevice = bleController.getSelectedDevice();
        if (bleDevice == null)
            return;
        MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();
        volumeSlider.setProgress(status.getVolume());
    }

}
