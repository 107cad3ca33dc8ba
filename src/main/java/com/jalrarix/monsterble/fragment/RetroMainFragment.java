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

import app.holder.BusEvent;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.ThreadMode;

import app.popup.PopupSourceSwitch;

import util.PreferenceHelper;

public class RetroMainFragment extends SupportFragment{
    private Context context;

    private Button sourceButton, groupButton, lightingButton, clockButton;
    private TextView backText, modeText;
    private int currentIndex;
    /**
     * Slot order is fixed: 0 holds the clock, 1 the PA player and 2 the FM/AM view.
     * showClockFragment and switchRadioBand index the array directly, and slot 2 is cast to
     * FMAMFragment.
     */
    private SupportFragment[] fragments = new SupportFragment[3];
    private popup.PopupBase sourcePopup;

    private MonsterBleController bleService = MonsterBleController.getInstance();
    private void showClockFragment() {
        t1(fragments[0]);
        currentIndex = 0;
    }

    private void switchRadioBand(boolean fmMode) {
        boolean isBandSwitched = false;
        BleDeviceBase device = bleService.getSelectedDevice();
        // This value is overwritten in whichever branch sets isBandSwitched, so it is never sent.
        int freq = 875;
        if (device != null) {
            MonsterStoredDataStatus data = device.getStoredDataStatus();
            byte cmd[] = new byte[4];
            if (fmMode) {
                // The stored radio mode decides whether a band command is needed. Asking for the
                // band that is already active only shows the FM/AM view.
                if (data.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                    // FM band command
                    cmd[0] = -124;
                    freq = data.getFmFrequency();
                    isBandSwitched = true;
                    bleService.setDeviceTimer(device.getAddress(), freq);
                }
            } else {
                if ( data.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) {
                    // AM band command
                    cmd[0] = -123;
                    freq = device.getStoredDataStatus().getAmFrequency();
                    isBandSwitched = true;
                    bleService.setDeviceIntProperty(device.getAddress(), freq);
                }
            }

            // Only a real change of band sends a command. The fragment switch below runs either
            // way, even when no device is selected.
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
        t1(fragment);
    }

    @Subscribe
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {
        // Any source other than fm or am falls back to the clock view.
        switch (event.source) {
            case fm:
                switchRadioBand(true);
                break;
            case am:
                switchRadioBand(false);
                break;
            default:
                showClockFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(BusEvent event) {
        showClockFragment();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(u(), R.anim.anim_view_click));
            if (view == backText) {
                s1();
            } else if (view == sourceButton) {
                // The popup is built on first use and reused after that.
                if (sourcePopup == null) {
                    sourcePopup = new PopupSourceSwitch(T);
                }
                sourcePopup.onShown(view);
            } else if (view == clockButton) {
                showClockFragment();
            } else if (view == groupButton) {
                // Stores which tab to open, 0 here and 1 for lighting, before s1() is called.
                PreferenceHelper.put(u(), "tabMainShowFragmentIndex", (int)0);
                s1();
            } else if (view == lightingButton) {
                PreferenceHelper.put(u(), "tabMainShowFragmentIndex", (int)1);
                s1();
            }
        }
    };

    /**
     * Returns the context captured in j0, so it is null until j0 has run.
     */
    @Override
    public Context u() {
        return context;
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);
        context = T;
    }

    @Override
    public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_retro_main, container, false);

        backText = (TextView)v.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.setTypeFace(u(), backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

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

        if (savedInstanceState == null) {
            RetroClockFragment clockFragment = new RetroClockFragment();
            fragments[0] = clockFragment;

            PAPlayerFragment paPlayerFragment = new PAPlayerFragment();
            fragments[1] = paPlayerFragment;

            FMAMFragment fmamFragment = new FMAMFragment();
            fragments[2] = fmamFragment;

            r1(R.id.fl_container, 0,
                    clockFragment, paPlayerFragment, fmamFragment);
            currentIndex = 0;
        } else {
            // On restore the same three slots are refilled by class instead of building new
            // children, so the slot order must match the branch above.
            fragments[0] = q1(RetroClockFragment.class);
            fragments[1] = q1(PAPlayerFragment.class);
            fragments[2] = q1(FMAMFragment.class);
        }
        return v;
    }

    @Override
    public void e() {
        super.e();
        if (!eventbus.EventBus.getDefault().isRegistered(this)) {
            eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void h() {
        super.h();
        eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * While any child other than the clock is showing, back returns to the clock and is reported
     * as handled. Only from the clock does it fall through to the superclass.
     */
    @Override
    public boolean a() {
        if (currentIndex != 0) {
            showClockFragment();
            return true;
        }
        return super.a();
    }

    @Override
    public void t1(fragmentation.ISupportFragment fragmentTab) {
        super.t1(fragmentTab);
    }
}
