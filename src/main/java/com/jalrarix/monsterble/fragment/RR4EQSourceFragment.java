/*
 * Drives an equalizer screen for the selected BLE device: five preset buttons choose a mode, and
 * bass and treble sliders with minus and plus buttons set two 4-bit levels. Every write goes
 * through sendEqSettings, which always receives a mode byte, five zero bytes and one byte packing
 * treble in bits 7-4 and bass in bits 3-0. Level writes reuse the mode stored on the device, and
 * preset writes reuse its stored packed byte. Device replies and connection events arrive through
 * two listeners. Those listeners are registered while the fragment is visible, and they post
 * messages to a main-looper handler that calls refreshFromDevice to copy the stored settings back
 * into the sliders and buttons.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

/**
 * 均衡器界面
 */

public class RR4EQSourceFragment extends SupportFragment {

    /**
     * Shared controller singleton; every read, write and listener registration in this fragment
     * goes through it.
     */
    private MonsterBleController bleManager = MonsterBleController.getInstance();

    private Context context;
    /**
     * Created in onCreate, before onSupportVisible registers the listeners that post to it.
     */
    private MainThreadHandler handler;

    private Button eqButton1;
    private Button eqButton2;
    private Button eqButton3;
    private Button eqButton4;
    private Button eqButton5;
    private ImageView trebleSubButton;
    private ImageView trebleAddButton;
    private ImageView bassSubButton;
    private ImageView bassAddButton;
    private MultiSlider trebleSlider;
    private MultiSlider bassSlider;

    //组合button，key:value = mode:button
    private Map<Integer, Button> buttonsByMode = new HashMap<>();

    private View rootView;


    /**
     * Only the end of a drag sends a level, so moving the thumb does not write on every step.
     */
    private MultiSlider.OnTrackingChangeListener sliderListener = new MultiSlider.OnTrackingChangeListener() {

        @Override
        public void onStartTrackingTouch(MultiSlider slider, MultiSlider.Thumb knob, int x) {
        }

        @Override
        public void onStopTrackingTouch(MultiSlider slider, MultiSlider.Thumb knob, int x) {
            if (slider == bassSlider) {
                // The value x passed on release is sent as the new bass level.
                sendBassLevel(x);
            } else if (slider == trebleSlider) {
                sendTrebleLevel(x);
            }
        }
    };

    /**
     * Writes a new bass level while keeping the stored treble nibble and the stored mode byte.
     * Example: stored packed byte 0x75 with bassLevel 9 gives (0x09) | 0x70 = 0x79. Does nothing
     * when no device is selected.
     */
    private void sendBassLevel(final int bassLevel) {
        BleDeviceBase device = bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();

        // 保留treble的高4位 bit 7-4
        byte treble = (byte) (eqSettings.preset & 0xF0);

        // 设置bass的低4位 bit 3-0
        byte bass = (byte) bassLevel;
        // Masking with 0x0F keeps any level above 15 from spilling into the treble bits; the
        // sliders cap it at 13.
        byte value = (byte) ((bass & 0x0F) | treble);

        // eqSettings.bass is passed back unchanged as the mode byte, the same field
        // refreshFromDevice reads to pick the selected button.
        bleManager.sendEqSettings(device.getAddress(),
                eqSettings.bass,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                value
        );
    }

    /**
     * Counts presses of the fifth button on toggle-type devices. Once it reaches 2 it stays there,
     * so the first press only counts and every later press toggles the mode.
     */
    private int modeTapCount = 0;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            //播放点击动画
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            // The animation listener disables the view while the click animation plays, which
            // blocks repeat taps until onAnimationEnd re-enables it.
            view.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            if (view == eqButton1 || view == eqButton2 || view == eqButton3 ||
                    view == eqButton4 || view == eqButton5) {

                // On toggle-type devices the fifth button's tag flips before it is read below, so
                // the mode sent is the new one. Example: with tag "6" on the second press, the
                // text becomes "Classic", the tag becomes "5" and mode 5 is sent.
                if (bleManager.isPresetToggleTypeOne() ||
                        bleManager.isPresetToggleTypeTwo()
                        ) {
                    //
                    // From the second press on, the fifth button switches between mode 5 and mode 6
                    //
                    if (view == eqButton5) {
                        modeTapCount++;
                        if (modeTapCount >= 2) {
                            // After two presses keep the counter at 2
                            modeTapCount = 2;
                            Object tag = eqButton5.getTag();
                            if (tag instanceof String) {
                                String mode = (String) tag;
                                if (TextUtils.isDigitsOnly(mode)) {
                                    int m = Integer.decode(mode);
                                    if (m == 6) {
                                        eqButton5.setText("Classic");
                                        eqButton5.setTag("5");
                                    } else {
                                        eqButton5.setText("Default");
                                        eqButton5.setTag("6");
                                    }
                                }
                            }
                        }
                    }
                }

                // Each preset button's mode comes from its tag; a tag that is not an all-digit
                // String sends nothing.
                Object tag = view.getTag();
                Logger.debug("tag = " + tag);

                if (tag instanceof String) {

                    String mode = (String) tag;

                    if (TextUtils.isDigitsOnly(mode)) {

                        int m = Integer.decode(mode);

                        //
                        // On these devices mode 6 of the fifth button is sent as mode 5
                        //
                        if ((bleManager.isPresetRemapTypeOne() ||
                                bleManager.isPresetRemapTypeTwo())
                                ) {
                            if (view == eqButton5) {
                                if (m == 6) {
                                    m = 5;
                                }
                            }
                        }

                        sendEqPreset(m);
                    }
                }
            } else if (view == bassSubButton) {
                // Each minus and plus branch steps by one, clamps to the slider range 1..13, sends
                // the level and only then moves the slider. Example: with bass at 1, minus clamps
                // 0 back to 1 and resends 1.
                int level = bassSlider.getProgress();
                level--;
                if (bassSlider.getMin() > level) {
                    level = bassSlider.getMin();
                }
                sendBassLevel(level);
                bassSlider.setProgress(level);
            } else if (view == bassAddButton) {
                int level = bassSlider.getProgress();
                level++;
                if (level > bassSlider.getMax()) {
                    level = bassSlider.getMax();
                }
                sendBassLevel(level);
                bassSlider.setProgress(level);
            } else if (view == trebleSubButton) {
                int level = trebleSlider.getProgress();
                level--;
                if (trebleSlider.getMin() > level) {
                    level = trebleSlider.getMin();
                }
                sendTrebleLevel(level);
                trebleSlider.setProgress(level);
            } else if (view == trebleAddButton) {
                int level = trebleSlider.getProgress();
                level++;
                if (level > trebleSlider.getMax()) {
                    level = trebleSlider.getMax();
                }
                sendTrebleLevel(level);
                trebleSlider.setProgress(level);
            }
        }
    };

    /**
     * Mirror of sendBassLevel for treble: keeps the stored bass nibble and shifts the new level
     * into bits 7-4. Example: stored 0x75 with trebleLevel 3 gives 0x30 | 0x05 = 0x35.
     */
    private void sendTrebleLevel(final int trebleLevel) {
        BleDeviceBase device = bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();

        // 保留bass的低4位 bit 3-0
        byte bass = (byte) (eqSettings.preset & 0x0F);

        // 设置treble的高4位 bit 7-4
        byte treble = (byte) ((trebleLevel << 4) & 0xF0);
        byte value = (byte) (treble | bass);

        bleManager.sendEqSettings(device.getAddress(),
                eqSettings.bass,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                value
        );
    }

    /**
     * 写入"byte6"参数更新EQ => 设置EQ模式
     *
     * @param mode EQ模式
     */
    private void sendEqPreset(final int mode) {
        // With no device selected the write still goes out, with an empty address and a packed
        // byte built from the slider positions instead of the stored one.
        String bleAddress = "";
        byte byte6 = 0;
        BleDeviceBase device = bleManager.getSelectedDevice();
        if (device != null) {
            bleAddress = device.getAddress();
            MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();
            // The stored packed byte is resent unchanged, so a preset change keeps the current
            // bass and treble levels.
            byte6 = eqSettings.preset;
        } else {
            // bass在低4位 bit 3-0
            byte bass = (byte) bassSlider.getProgress();

            // 设置treble的高4位 bit 7-4
            byte treble = (byte) (((byte) trebleSlider.getProgress() << 4) & 0xF0);
            // Example: bass slider 4 and treble slider 10 give 0xA0 | 0x04 = 0xA4.
            byte6 = (byte) ((treble | bass) & 0xFF);
        }

        bleManager.sendEqSettings(bleAddress,
                (byte) mode,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                byte6
        );
    }

    /**
     * Copies the selected device's stored EQ settings into the view. This needs onCreateView to
     * have bound the sliders and buttons. It returns early when no device is selected.
     */
    private void refreshFromDevice() {
        final BleDeviceBase device = bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();

        // Set the current EQ levels

        // 设置treble高4位 bit 7-4
        byte value = eqSettings.preset;
        // Unpacks the high nibble. Example: packed 0xA4 gives treble (0xA0 >> 4) = 10 and bass
        // 0x04 = 4.
        int treble = (value & 0xF0) >> 4;
        trebleSlider.setProgress(treble);

        // 设置bass的低4位 bit 3-0
        int bass = value & 0x0F;
        bassSlider.setProgress(bass);


        // Set the radio buttons
        for (Button button : buttonsByMode.values()) {
            // All buttons are cleared first, so a mode with no matching button leaves none
            // selected.
            button.setSelected(false);
        }

        // The mode is read from the field named bass, masked to 0..255; modes 5 and 6 both select
        // the fifth button.
        int mode = eqSettings.bass & 0xFF;

        Button selectedButton = buttonsByMode.get(mode);
        if (selectedButton != null) {
            selectedButton.setSelected(true);
        }
    }


    /**
     * Both message codes lead to the same refresh; they differ only in which listener posted them.
     */
    private static final int REFRESH_MESSAGE = 100;
    private static final int CONNECTED_MESSAGE = 104;


    /**
     * Receives data from the controller for any device. The guards drop events without an
     * attribute or address, and events for a device other than the selected one.
     */
    private GattDataCallback gattDataListener = new GattDataCallback() {
        @Override
        public void onGattData(String bleAddress, final MonsterGattServiceAttr attr, byte[] value, int properties, MonsterDataActionType actionType) {
            Logger.debug("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + HexUtil.toHexString(value)
                    + ", type = " + actionType);
            if (attr == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }

            BleDeviceBase device = bleManager.getSelectedDevice();
            if (device == null) {
                return;
            }
            if (!bleAddress.equals(device.getAddress())){
                return;
            }

            switch (attr) {
                case eq_set:
                    // Only the eq_set attribute triggers a refresh; any other attribute is
                    // ignored.
                    handler.sendEmptyMessage(REFRESH_MESSAGE);
                    break;
            }
        }
    };

    /**
     * 接收外围设备的连接状态
     */
    private ResultCallback connectionListener = new ResultCallback() {
        @Override
        public void onResult(String bleAddress, boolean isOK, int state) {
            Logger.debug("tbezplay onChanged address = " + bleAddress + ", connected =" + isOK);
            if (TextUtils.isEmpty(bleAddress)) {
                return;
            }
            BleDeviceBase device = bleManager.getSelectedDevice();
            if (device == null) {
                return;
            }
            if (!bleAddress.equals(device.getAddress())){
                return;
            }

            handler.sendEmptyMessage(CONNECTED_MESSAGE);
        }
    };

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("EQSourceFragment onSupportVisible");
        // Listeners are added here and removed in onSupportInvisible, so callbacks reach this
        // fragment only while it is visible.
        bleManager.addResultListener(connectionListener);
        bleManager.addGattDataCallback(gattDataListener);
        // On mesh controllers the EQ timer is switched on here and off in onSupportInvisible, in
        // step with listener registration.
        if (bleManager.isMeshController()) {
            ((BleMeshManager) bleManager.getDeviceController()).setEqTimerActive(true);
        }

        //进入该界面后，立刻连接当前选中的设备
        BleDeviceBase device = bleManager.getSelectedDevice();
        String bleAddress = "";
        if (device != null) {
            bleAddress = device.getAddress();
        }

        // The read is issued even when no device is selected, in which case the address is empty.
        // Its result is expected back through gattDataListener.
        bleManager.readEqSettings(bleAddress);

    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("EQSourceFragment onSupportInvisible");
        bleManager.removeResultListener(connectionListener);
        bleManager.removeGattDataCallback(gattDataListener);
        if (bleManager.isMeshController()) {
            ((BleMeshManager) bleManager.getDeviceController()).setEqTimerActive(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept as the context for animations and typefaces.
        context = _mActivity;
        handler = new MainThreadHandler(this);
        Logger.debug("EQSOURCE Fragment  onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied from
        // the container.
        rootView = inflater.inflate(R.layout.fragment_rr4_eq_source, null);
        TextView trebleText = (TextView) rootView.findViewById(R.id.txtTreble);
        TextView textViewBass = (TextView) rootView.findViewById(R.id.txtBass);
        TextView textViewMode = (TextView) rootView.findViewById(R.id.txtMode);

        TypeFaceUtil.applyTypeFace(context, trebleText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, textViewBass, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeFace(context, textViewMode, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        eqButton1 = (Button) rootView.findViewById(R.id.btnEQ1);
        eqButton2 = (Button) rootView.findViewById(R.id.btnEQ2);
        eqButton3 = (Button) rootView.findViewById(R.id.btnEQ3);
        eqButton4 = (Button) rootView.findViewById(R.id.btnEQ4);
        eqButton5 = (Button) rootView.findViewById(R.id.btnEQ5);

        buttonsByMode.put(1, eqButton1);
        buttonsByMode.put(2, eqButton2);
        buttonsByMode.put(3, eqButton3);
        buttonsByMode.put(4, eqButton4);
        buttonsByMode.put(5, eqButton5);
        // Modes 5 and 6 share the fifth button, which shows either mode depending on its tag.
        buttonsByMode.put(6, eqButton5);

        trebleSubButton = (ImageView) rootView.findViewById(R.id.trebleSub);
        trebleAddButton = (ImageView) rootView.findViewById(R.id.trebleAdd);
        bassSubButton = (ImageView) rootView.findViewById(R.id.bassSub);
        bassAddButton = (ImageView) rootView.findViewById(R.id.bassAdd);

        trebleSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderTreble);
        bassSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderBass);
        // The range 1..13 (0xD) fits in the 4-bit nibble each level is packed into.
        trebleSlider.setMax(0xD);
        bassSlider.setMax(0xD);

        trebleSlider.setMin(1);
        bassSlider.setMin(1);

        trebleSlider.setOnTrackingChangeListener(sliderListener);
        bassSlider.setOnTrackingChangeListener(sliderListener);


        eqButton1.setOnClickListener(buttonClickListener);
        eqButton2.setOnClickListener(buttonClickListener);
        eqButton3.setOnClickListener(buttonClickListener);
        eqButton4.setOnClickListener(buttonClickListener);
        eqButton5.setOnClickListener(buttonClickListener);
        trebleSubButton.setOnClickListener(buttonClickListener);
        trebleAddButton.setOnClickListener(buttonClickListener);
        bassSubButton.setOnClickListener(buttonClickListener);
        bassAddButton.setOnClickListener(buttonClickListener);


        //部分设备EQ5显示为"Default"，对应模式5
        if (bleManager.isDefaultPresetType()) {
            eqButton5.setText("Default");
            eqButton5.setTag("5");
        }


        return rootView;
    }


    /**
     * 在主线程刷新界面
     */
    private final static class MainThreadHandler extends Handler {

        private final WeakReference<RR4EQSourceFragment> fragment;

        private MainThreadHandler(RR4EQSourceFragment fragment) {
            super(Looper.getMainLooper());
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final RR4EQSourceFragment eqSourceFragment = fragment.get();
            if (eqSourceFragment == null) {
                return;
            }

            // Messages with other codes are ignored.
            if (msg.what == REFRESH_MESSAGE || msg.what == CONNECTED_MESSAGE) {
                eqSourceFragment.refreshFromDevice();
            }

        }
    }


}
