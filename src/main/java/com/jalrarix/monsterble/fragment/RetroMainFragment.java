/*
 * Hosts three child pages (clock, PA player and FM/AM radio) in one container and switches between
 * them in response to source-switch events, an EQ event, toolbar buttons and the back key. Before
 * showing the player or radio page, the handlers bring the selected BLE device to the requested
 * source or band through the shared controller singleton. Each switch records the shown slot in
 * currentIndex, and back handling reads it to return to the clock. The children are created once
 * on first view creation and looked up again after a restore, and EventBus delivery is limited to
 * the period the fragment is visible.
 */
package com.jalrarix.monsterble.fragment;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import org.greenrobot.eventbus.Subscribe;

import app.holder.ShowEqFragmentEvent;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.ThreadMode;

import app.popup.PopupSourceSwitch;

import util.PreferenceHelper;

import widget.PopupBase;

import me.yokeyword.fragmentation.ISupportFragment;

public class RetroMainFragment extends SupportFragment{
    private Context context;

    private Button sourceButton, groupButton, lightingButton, clockButton;
    private TextView backText, modeText;
    /**
     * Slot of the child shown last, from 0 to 2. A new instance starts at the int default 0, so
     * after a restore it reads as the clock until another page is shown.
     */
    private int currentIndex;
    /**
     * Slot order is fixed: 0 holds the clock, 1 the PA player and 2 the FM/AM view.
     * showClockFragment, showPlayerFragment and switchRadioBand index the array directly; slot 1
     * is cast to PAPlayerFragment and slot 2 to FMAMFragment.
     */
    private SupportFragment[] fragments = new SupportFragment[3];
    /**
     * Created on the first click of the source button and reused for every later click.
     */
    private PopupBase sourcePopup;

    /**
     * Shared controller singleton, used to read the selected device and to send source and
     * frequency commands.
     */
    private MonsterBleController bleService = MonsterBleController.getInstance();
    /**
     * Used by the default source branch, the EQ event, the clock button and the back key.
     */
    private void showClockFragment() {
        showHideFragment(fragments[0]);
        currentIndex = 0;
    }

    /**
     * Selects the USB or SD player source on the device when it is not already active, then shows
     * the player page in that mode.
     */
    private void showPlayerFragment(boolean usbMode) {
        // With no selected device no command is sent, but the player page is still shown in the
        // requested mode.
        BleDeviceBase device = bleService.getSelectedDevice();
        if (device != null) {
            MonsterStoredDataStatus.MSDSSourceMode sourceMode = device.getStoredDataStatus().getSourceMode();
            if (usbMode) {
                if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                    bleService.selectUsbSource(device.getAddress());
                }
            } else if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer) {
                bleService.selectSdSource(device.getAddress());
            }
        }
        PAPlayerFragment fragment = (PAPlayerFragment) fragments[1];
        fragment.setUsbMode(usbMode);
        currentIndex = 1;
        showHideFragment(fragment);
    }

    /**
     * Changes the device band only when its stored radio mode differs from the requested one; if
     * it is already on that band, nothing is sent. The radio page is shown in every case.
     */
    private void switchRadioBand(boolean fmMode) {
        boolean isBandSwitched = false;
        BleDeviceBase device = bleService.getSelectedDevice();
        // freq is written into cmd only when isBandSwitched is true, and each branch that sets
        // that flag also overwrites freq. The initial value therefore never reaches the device.
        int freq = 875;
        if (device != null) {
            MonsterStoredDataStatus data = device.getStoredDataStatus();
            byte cmd[] = new byte[4];
            if (fmMode) {
                if (data.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                    // FM band command
                    cmd[0] = (byte) 0x84;
                    freq = data.getFmFrequency();
                    isBandSwitched = true;
                    bleService.setFmFrequency(device.getAddress(), freq);
                }
            } else {
                if ( data.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) {
                    // AM band command
                    cmd[0] = (byte) 0x85;
                    freq = device.getStoredDataStatus().getAmFrequency();
                    isBandSwitched = true;
                    bleService.setAmFrequency(device.getAddress(), freq);
                }
            }

            if (isBandSwitched) {
                // band command followed by the frequency, high byte first
                cmd[1] = (byte)((freq >> 8) & 0xFF);
                cmd[2] = (byte)(freq  & 0xFF);
                cmd[3] = 0;
                device.sendData(MonsterGattServiceAttr.system_state, cmd, MonsterDataActionType.DATA_WRITE);
            }
        }
        FMAMFragment fragment = (FMAMFragment) fragments[2];
        currentIndex = 2;
        fragment.setFm(fmMode);
        showHideFragment(fragment);
    }

    /**
     * Uses the default thread mode, so this runs on the posting thread, unlike the EQ handler,
     * which asks for the main thread.
     */
    @Subscribe
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {
        // USB and SD open the player; any source other than fm, am, USB or SD falls back to the
        // clock view.
        switch (event.source) {
            case fm:
                switchRadioBand(true);
                break;
            case am:
                switchRadioBand(false);
                break;
            case usbPlayer:
                showPlayerFragment(true);
                break;
            case sdPlayer:
                showPlayerFragment(false);
                break;
            default:
                showClockFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(ShowEqFragmentEvent event) {
        showClockFragment();
    }

    /**
     * Every click plays the click animation first, then matches the view by identity against the
     * fields set in onCreateView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
            if (view == backText) {
                pop();
            } else if (view == sourceButton) {
                if (sourcePopup == null) {
                    sourcePopup = new PopupSourceSwitch(_mActivity);
                }
                sourcePopup.showAtAnchor(view);
            } else if (view == clockButton) {
                showClockFragment();
            } else if (view == groupButton) {
                // Stores which tab to open, 0 here and 1 for lighting, before pop() is called.
                PreferenceHelper.put(getContext(), "tabMainShowFragmentIndex", 0);
                pop();
            } else if (view == lightingButton) {
                PreferenceHelper.put(getContext(), "tabMainShowFragmentIndex", 1);
                pop();
            }
        }
    };

    /**
     * Returns the context captured in onCreate, so it is null until onCreate has run.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext is overridden to return this field, so code that runs before onCreate sees
        // null.
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_retro_main, container, false);

        backText = (TextView)v.findViewById(R.id.toolbarTxtBack);
        // Uses the context captured in onCreate, which runs before onCreateView in the fragment
        // lifecycle.
        TypeFaceUtil.applyTypeFace(getContext(), backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        modeText = (TextView)v.findViewById(R.id.toolbarTxtMode);

        backText.setOnClickListener(clickListener);

        groupButton = (Button)v.findViewById(R.id.fourBtnGroup);
        clockButton = (Button)v.findViewById(R.id.fourBtnClock);
        lightingButton = (Button)v.findViewById(R.id.fourBtnLighting);
        sourceButton = (Button)v.findViewById(R.id.fourBtnSource);
        groupButton.setOnClickListener(clickListener);
        clockButton.setOnClickListener(clickListener);
        lightingButton.setOnClickListener(clickListener);
        sourceButton.setOnClickListener(clickListener);

        // A null bundle means first creation. loadMultipleRootFragment adds all three children to
        // fl_container and shows index 0, the clock.
        if (savedInstanceState == null) {
            RetroClockFragment clockFragment = new RetroClockFragment();
            fragments[0] = clockFragment;

            PAPlayerFragment paPlayerFragment = new PAPlayerFragment();
            fragments[1] = paPlayerFragment;

            FMAMFragment fmamFragment = new FMAMFragment();
            fragments[2] = fmamFragment;

            loadMultipleRootFragment(R.id.fl_container, 0,
                    clockFragment, paPlayerFragment, fmamFragment);
            currentIndex = 0;
        } else {
            // After a restore the fragment manager already holds the children, so they are found
            // by class and put back in their fixed slots.
            fragments[0] = findChildFragment(RetroClockFragment.class);
            fragments[1] = findChildFragment(PAPlayerFragment.class);
            fragments[2] = findChildFragment(FMAMFragment.class);
        }
        return v;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Paired with the registration in onSupportVisible, so events arrive only while the
        // fragment is visible.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onBackPressedSupport() {
        // From the player or radio page, back returns to the clock and consumes the key. From the
        // clock, the default handling runs.
        if (currentIndex != 0) {
            showClockFragment();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void showHideFragment(ISupportFragment fragmentTab) {
        super.showHideFragment(fragmentTab);
    }
}
