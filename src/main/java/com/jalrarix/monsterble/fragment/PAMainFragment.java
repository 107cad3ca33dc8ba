/*
 * Hosts four child pages in one container: EQ/source, FM/AM, player and lighting. currentIndex
 * records which page is shown. Toolbar back returns to the EQ page or pops this fragment, the mode
 * button opens a source popup, and the light button shows the lighting page. EventSourceSwitch
 * events from the event bus pick a page, and first send a source or FM command when the device's
 * stored state differs. While visible, the fragment is registered on the event bus and for GATT
 * data; system_state notifications from the selected device redraw the toolbar mode label on the
 * UI thread.
 */
package com.jalrarix.monsterble.fragment;

import org.greenrobot.eventbus.EventBus;
import app.holder.ShowEqFragmentEvent;
import app.popup.PopupSourceSwitch;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.ble.gatt.GattDataCallback;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

import widget.PopupBase;

public class PAMainFragment extends SupportFragment {
    /**
     * Values 0 to 3 match the pageFragments slots: 0 EQ, 1 FM/AM, 2 player, 3 lighting. Every show
     * method sets it, and the back handling reads it.
     */
    private int currentIndex;
    /**
     * Filled in onCreateView, either with new instances or with those restored by class.
     */
    private SupportFragment[] pageFragments = new SupportFragment[4];
    private TextView backText;
    private TextView modeText;
    private Button modeButton;
    private Button lightButton;
    private Context context;
    private MonsterBleController bleManager = MonsterBleController.getInstance();
    /**
     * Created on the first mode click and reused for later clicks.
     */
    private PopupBase modeMenu;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View clickedView) {
            // Every click plays the press animation before its action. The animation uses the
            // overridden getContext, which returns the activity cached in onCreate.
            Animation buttonAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
            clickedView.startAnimation(buttonAnim);
            if (clickedView == backText) {
                // Off the EQ page, back returns to it. Only on the EQ page does it go to pop().
                if (currentIndex != 0) {
                    showEqFragment();
                } else {
                    pop();
                }
            } else if (clickedView == modeButton) {
                if (modeMenu == null) {
                    modeMenu = new PopupSourceSwitch(_mActivity);
                }
                modeMenu.showAtAnchor(modeButton);
            } else if (clickedView == lightButton) {
                showLightFragment();
            }
        }
    };
    /**
     * Filters notifications the same way as the EQ page. Only system_state matters here, and the
     * label change is posted to the UI thread because the callback does not run it there itself.
     */
    private GattDataCallback bleCallback = new GattDataCallback() {

        @Override public void onGattData(String bleAddress, MonsterGattServiceAttr attr, byte[] value, int result, MonsterDataActionType type) {

            Logger.log("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + HexUtil.toHexString(value) + ", type = " + type);

            if (attr == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }
            BleDeviceBase device = bleManager.getSelectedDevice();
            if (device == null) {
                return;
            }
            if (!bleAddress.equals(device.getAddress())) {
                return;
            }

            if (attr == MonsterGattServiceAttr.system_state) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        refreshModeText();
                    }
                });
            }

        }
    };

    /**
     * Returns early when the EQ page is already shown, so the view is not shown again.
     */
    private void showEqFragment() {
        if (this.currentIndex == 0) {
            return;
        }

        SupportFragment fragment = this.pageFragments[0];
        this.showHideFragment(fragment);
        this.currentIndex = 0;
    }

    private void showFmFragment() {
        /**
         * 准备发送的数据
         */
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        // Only written to the device when a switch to FM happens, and in that case it is first
        // replaced by the stored frequency.
        int frequency = 875;
        byte[] data = new byte[4];
        boolean switchToFm = false;
        if (device != null) {

            MonsterStoredDataStatus status = device.getStoredDataStatus();

            // When the device is already in FM mode, no command is sent and only the page changes.
            if (status.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                data[0] = (byte) 0x84;
                frequency = status.getFmFrequency();
                switchToFm = true;
                this.bleManager.setFmFrequency(device.getAddress(), frequency);
            }
            /**
             * 发送FM频率
             */
            if (switchToFm) {
                // Sent as a 16-bit big-endian value. Worked case: 1015 is 0x03F7, so data[1] is
                // 0x03 and data[2] is 0xF7. data[0] holds 0x84 and data[3] is zero.
                data[1] = (byte) ((frequency & 0xffff) >> 8 & 0xff);
                data[2] = (byte) (frequency & 0xff);
                data[3] = 0;
                device.sendData(MonsterGattServiceAttr.system_state, data, MonsterDataActionType.DATA_WRITE);

            }
        }
        /**
         * 加载FM
         */
        if (this.currentIndex != 1) {
            FMAMFragment fmFragment = (FMAMFragment) this.pageFragments[1];
            this.currentIndex = 1;
            fmFragment.setFm(true);
            this.showHideFragment(fmFragment);
        }
    }

    private void showLightFragment() {
        if (this.currentIndex == 3) {
            return;
        }

        SupportFragment fragment = this.pageFragments[3];
        this.showHideFragment(fragment);
        this.currentIndex = 3;
    }

    private void showPlayerFragment(boolean usbMode) {
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        if (device != null) {
            MonsterStoredDataStatus status = device.getStoredDataStatus();
            MonsterStoredDataStatus.MSDSSourceMode sourceMode = status.getSourceMode();
            if (usbMode) {
                // A select command is sent only when the stored source differs from the requested
                // one.
                if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                    bleManager.selectUsbSource(device.getAddress());
                }
            } else if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer) {
                bleManager.selectSdSource(device.getAddress());
            }
        }
        PAPlayerFragment playerFragment = (PAPlayerFragment) this.pageFragments[2];
        // Returns early only for the same page in the same mode. Switching between USB and SD
        // while on page 2 still shows the page again, so the label follows.
        if (this.currentIndex == 2 && playerFragment.getUsbMode() == usbMode) {
            return;
        }
        this.currentIndex = 2;
        // Must come before showHideFragment, which reads getUsbMode to pick the toolbar label.
        playerFragment.setUsbMode(usbMode);
        this.showHideFragment(playerFragment);

    }

    /**
     * With no selected device, the label is left as it is. Any source other than USB or SD clears
     * it.
     */
    private void refreshModeText() {
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        if (device != null) {
            MonsterStoredDataStatus status = device.getStoredDataStatus();
            switch (status.getSourceMode()) {
                case MSDSSouceModeUSBPlayer: {
                    this.modeText.setText(R.string.pa_toolbar_usb_player);
                }
                break;
                case MSDSSouceModeSDPlayer: {
                    this.modeText.setText(R.string.pa_toolbar_sd_player);
                }
                break;
                default:
                    modeText.setText("");
                    break;
            }
        }
    }

    @Override public boolean onBackPressedSupport() {
        // Hardware back mirrors the toolbar back text: from any other page it returns to EQ and
        // consumes the press.
        if (this.currentIndex != 0) {
            this.showEqFragment();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override public void onSupportVisible() {
        super.onSupportVisible();
        Logger.log("pamain-->onSupportVisible");
        // The isRegistered check matters because EventBus throws if the same subscriber registers
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The label starts blank each time the fragment becomes visible, until a page switch or a
        // system_state notification sets it.
        this.modeText.setText("");
        this.bleManager.addGattDataCallback(bleCallback);
    }

    @Override public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("pamain-->onSupportInvisible");
        // Unregistering here stops source events from switching pages while the fragment is
        // hidden.
        EventBus.getDefault().unregister(this);
        // Pairs with addGattDataCallback in onSupportVisible, so no notifications arrive while
        // hidden.
        this.bleManager.removeGattDataCallback(bleCallback);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext returns this field, so before onCreate runs it gives null.
        this.context = this._mActivity;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment system adds the view to its container.
        View view = inflater.inflate(R.layout.fragment_pamain, container, false);
        this.backText = (TextView) view.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeFace(this.getContext(), this.backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        this.modeText = (TextView) view.findViewById(R.id.toolbarTxtMode);
        this.backText.setOnClickListener(clickListener);
        modeButton = (Button) view.findViewById(R.id.btnMode);
        modeButton.setOnClickListener(clickListener);
        lightButton = (Button) view.findViewById(R.id.btnLight);
        lightButton.setOnClickListener(clickListener);
        // RR4MainFragment sets this flag for its own lighting page; the PA one runs without it.
        TBLightFragment.hostedByRr4Main = false;
        // On a fresh start the four pages are created and loaded with page 0 shown. After
        // restoration the array is refilled by class from findChildFragment instead, and
        // currentIndex keeps its default of 0.
        if (savedInstanceState == null) {

            this.pageFragments[0] = new PAEQSourceFragment();
            this.pageFragments[1] = new FMAMFragment();
            this.pageFragments[2] = new PAPlayerFragment();
            this.pageFragments[3] = new TBLightFragment();

            // The second argument shows index 0 and loads the other three pages as well.
            this.loadMultipleRootFragment(R.id.fl_container, 0, this.pageFragments[0], this.pageFragments[1], this.pageFragments[2], this.pageFragments[3]);
            this.currentIndex = 0;
        } else {
            this.pageFragments[0] = this.findChildFragment(PAEQSourceFragment.class);
            this.pageFragments[1] = this.findChildFragment(FMAMFragment.class);
            this.pageFragments[2] = this.findChildFragment(PAPlayerFragment.class);
            this.pageFragments[3] = this.findChildFragment(TBLightFragment.class);
        }

        return view;
    }

    /**
     * With no thread mode given, page switches run on whichever thread posts the event. Any source
     * other than fm, sdPlayer or usbPlayer returns to the EQ page.
     */
    @Subscribe
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {
        switch (event.source) {
            case fm:
                this.showFmFragment();
                break;
            case sdPlayer:
                this.showPlayerFragment(false);
                break;
            case usbPlayer:
                this.showPlayerFragment(true);
                break;
            default:
                this.showEqFragment();
                break;
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(ShowEqFragmentEvent event) {
        this.showEqFragment();
    }

    // Shows the given child fragment and updates the toolbar mode label for it.
    @Override public void showHideFragment(ISupportFragment shownFragment) {
        super.showHideFragment(shownFragment);
        // The label follows the shown page: USB or SD text for the player, depending on its mode,
        // and blank for every other page.
        if (shownFragment instanceof PAPlayerFragment) {
            if (((PAPlayerFragment) shownFragment).getUsbMode()) {
                modeText.setText(R.string.pa_toolbar_usb_player);
            } else {
                modeText.setText(R.string.pa_toolbar_sd_player);
            }
        } else {
            modeText.setText("");
        }
    }

    @Override public Context getContext() {
        return context;
    }
}
