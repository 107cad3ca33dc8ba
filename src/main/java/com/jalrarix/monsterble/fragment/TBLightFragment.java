/*
 * Drives a light-control screen for BLE light devices: it picks a layout per device model, turns
 * taps on the power switch, colour wheel, mode picker, brightness slider, timer buttons and
 * cycle-colour switch into light-settings commands sent through the MonsterBleController
 * singleton, and redraws those controls from light_set notifications and from each device's stored
 * status. Flame models (isGloAndSolaraFlame or isTorchFlame) follow a mode/effect/level path
 * through applyStoredState and sendCurrentLightState. Every other model follows a
 * colour/brightness path through applyLightSettings and sendColorAndBrightness, and mesh
 * controllers get BleMeshManager calls in place of light-settings packets. The fields
 * currentTimerTag, colorMode and cycleColorOn and the slider positions are shared state that the
 * outgoing commands read back. onCreate must run before onSupportVisible, which posts to
 * messageHandler, and onCreateView must fill every view field before any listener fires.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.gatt.GattDataCallback;
import app.holder.DeviceChangedEvent;
import util.Logger;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.ColorModePickerView;
import com.jalrarix.monsterble.view.ColorPickerView;
import com.jalrarix.monsterble.view.PowerSwitchView;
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

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TBLightFragment extends SupportFragment {

    public TBLightFragment() {
        // Required empty public constructor
    }

    /**
     * Set from _mActivity in onCreate and returned by the getContext override, so it stays null
     * until onCreate has run.
     */
    private Context context;

    private View rootView;

    private ImageView volumeSubButton;
    private ImageView volumeAddButton;
    private MultiSlider volumeSlider;

    private View txtLightTimerContainer;
    private TextView txtLightTimer;
    private View timerViewContainer;
    private View cycleColorContainer;

    private TextView txtMasterVolume;

    /**
     * Shows the colour wheel's current colour as a preview. onCreateView hides it with GONE, but
     * the colour listener still paints it.
     */
    private View testColorView;// for test

    private ColorPickerView colorPickerView;
    private ColorModePickerView colorModePickerView;
    private PowerSwitchView powerSwitchView;
    private MultiSlider brightnessSlider;
    private ImageView brightnessSubButton;
    private ImageView brightnessAddButton;

    private View timer2HourView;
    private View timer4HourView;
    private View timer6HourView;
    private View timer8HourView;

    /**
     * Declared final and set to false. Nothing in this class reads it.
     */
    final private boolean initialFlag = false;
    private TextView txtCycleColor;
    private SwitchCompat switchCycleColor;

    /**
     * Maps each timer view's content description to the view. It is filled in onCreateView, and a
     * lookup only succeeds when the tag string equals a content description exactly.
     */
    private Map<String, View> timerViewMap = new HashMap<>();
    /**
     * Decimal string that Integer.decode turns into the timer/effect byte of outgoing commands. It
     * is "0" until a timer view is chosen or device data sets it.
     */
    private String currentTimerTag = "0"; // 2, 4, 6, 8
    private MonsterBleController deviceManager = MonsterBleController.getInstance();


    /**
     * These two fields debounce colour-mode taps made while the power is on. A repeat tap on the
     * same mode is ignored until 3000 ms have passed since colorModeTapTime.
     */
    private int lastTappedColorMode = 0;
    private long colorModeTapTime = 0L;

    // 摇滚音乐开关状态.
    private boolean cycleColorOn = false;
    /**
     * Flame colour-mode index, sent as the mode byte by sendCurrentLightState. colorModeListener
     * only accepts 1 to 4, and applyStoredState replaces it with the picker's returned value.
     */
    private int colorMode = 3;
    /**
     * Static, so every instance shares it. It is set from outside this class and chooses both the
     * layout and whether Rr270 commands go to the selected device or to all devices.
     */
    public static boolean hostedByRr4Main = false;

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // messageHandler has to exist before onSupportVisible posts the delayed message 10 to it.
        context = _mActivity;
        messageHandler = new LightMessageHandler(this);
    }

    /**
     * Shared by the volume add and subtract buttons. They do not step the volume; they jump
     * straight to the slider's max or min, send that value to every device and move the slider to
     * match.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Animation animationClick = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animationClick);

            int volume = volumeSlider.getProgress();
            if (v == volumeAddButton) {
                // For example, a slider with max 100 sends 100 at once. The cast to byte keeps
                // only the low 8 bits of the value.
                volume = volumeSlider.getMax();
            } else if (v == volumeSubButton) {
                volume = volumeSlider.getMin();
            } else {
                // Any other view falls through and resends the slider's current progress
                // unchanged.
                Logger.log("ezplay view = " + v);
            }

            deviceManager.setVolumeAll((byte) volume);
            volumeSlider.setProgress(volume);
            // The DeviceChangedEvent subscriber in this class is empty, so the post only matters
            // to other subscribers.
            EventBus.getDefault().post(new DeviceChangedEvent());
        }
    };

    private final int volumeSyncMessage = 11;
    private final int messageDelayMs = 2300;
    /**
     * Bound to the thread that builds the fragment. onSupportVisible schedules volumeSyncMessage
     * on it after 2300 ms so the slider picks up the master device's stored volume once replies
     * have had time to arrive.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == volumeSyncMessage) {
                // Always reads the master device, even in the cases where other paths use the
                // selected device.
                BleDeviceBase lastDevice = deviceManager.getMasterDevice();
                if (null != lastDevice) {
                    volumeSlider.setProgress(lastDevice.getStoredDataStatus().getVolume()) ;
                }
            }
        }
    };

    /**
     * Handles only light_set notifications. It picks the target device by the same rule as the
     * send paths: the selected device for Retro models or a hosted Rr270, and the master device
     * otherwise.
     */
    private GattDataCallback protocolListener = new GattDataCallback() {
        @Override
        public void onGattData(String deviceAddress, MonsterGattServiceAttr attr,
                               byte[] value, int dataFormat, MonsterDataActionType actionType) {
            if (null == attr) {
                return;
            }

            BleDeviceBase device = null;
            if (deviceManager.isRetroAndDecora() || deviceManager.isLiuRetro()
                    || (hostedByRr4Main && deviceManager.isRr270())) {
                device = deviceManager.getSelectedDevice();
            } else {
                device = deviceManager.getMasterDevice();
            }

            // Packets with dataFormat 61183 skip the address check and are applied whatever
            // device sent them. All other packets must come from the device chosen just above, or
            // they are dropped.
            if (dataFormat != 61183 && (null == device || !device.getAddress().equals(deviceAddress))) {
                return;
            }



            switch (attr) {
                case light_set: {
                    // The payload must be exactly 7 bytes, in the order white, red, green, blue,
                    // timer/effect, mode, level. Any other length is ignored.
                    if (null == value || value.length != 7) {
                        return;
                    }

                    // The & 0xff turns each signed byte into the range 0 to 255, so for example a
                    // byte of -128 becomes 128.
                    int w = (value[0] & 0xff);
                    int r = (value[1] & 0xff);
                    int g = (value[2] & 0xff);
                    int b = (value[3] & 0xff);
                    int t = (value[4] & 0xff);
                    int m = (value[5] & 0xff);
                    int l = (value[6] & 0xff);

                    // displayFlag is false here, so for a non-flame device in mode 9 a live
                    // notification does not move the colour wheel.
                    if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                        applyStoredState(w, r, g, b, t, m, l, false);
                    } else {
                        applyLightSettings(w, r, g, b, t, m, l, false);
                    }

                    break;
                }
            }

        }
    };

    /**
     * Shared by the two brightness buttons and the four timer views. The brightness buttons jump
     * to min or max and send, or do nothing if the slider is already there. A timer view is
     * recognised by identity among timerViewMap's values, and its content description becomes the
     * tag.
     */
    private View.OnClickListener timerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                if (v == brightnessSubButton) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMin());
                    // For flame models the whole effect/mode/level state is resent, with the new
                    // slider value as the level.
                    sendCurrentLightState(true);
                } else if (v == brightnessAddButton) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMax());
                    sendCurrentLightState(true);
                } else {
                    boolean timerByTagFlag = false;
                    for (View timerView : timerViewMap.values()) {
                        if (timerView == v) {
                            timerByTagFlag = true;
                            break;
                        }
                    }
                    if (timerByTagFlag) {
                        String setTag = v.getContentDescription().toString();
                        // Flame models send through selectTimerTag, which rebuilds the effect byte
                        // with the cycle bit.
                        selectTimerTag(setTag, true);
                    } else {
                        return;
                    }
                }
            } else {
                if (v == brightnessSubButton) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMin());
                    sendColorAndBrightness(true);
                } else if (v == brightnessAddButton) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMax());
                    sendColorAndBrightness(true);
                } else {
                    boolean timerByTagFlag = false;
                    for (View timerView : timerViewMap.values()) {
                        if (timerView == v) {
                            timerByTagFlag = true;
                            break;
                        }
                    }

                    if (timerByTagFlag) {
                        String setTag = v.getContentDescription().toString();
                        // Other models go through selectTimerTagAndSend, which either sends a mesh
                        // timer or resends the stored light status with the new tag.
                        selectTimerTagAndSend(setTag, true);
                    } else {
                        return;
                    }
                }
            }
        }
    };

    /**
     * Flame models only record the flag and resend the full state, where it becomes bit 0x80 of
     * the effect byte. For other models, checking the switch starts colour cycling and unchecking
     * it returns to the wheel's colour.
     */
    private CompoundButton.OnCheckedChangeListener cycleColorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton switchCycleColor, boolean isChecked) {
            if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                cycleColorOn = isChecked;
                sendCurrentLightState(true);
                return;
            }

            if (isChecked) {
                if (deviceManager.isMeshController()) {
                    BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
                    // When the power is off, the mesh timer is also sent with the effect taken
                    // from the master device's stored settings.
                    meshManager.sendLightWithMusic();

                    if (!powerSwitchView.isOn()) {
                        BleDeviceBase lastDevice = deviceManager.getMasterDevice();
                        if (null != lastDevice) {
                            meshManager.sendTimerLight(lastDevice.getStoredDataStatus().getLightSettingsCopy().effect);
                        }
                    }

                } else {
                    // Non-mesh devices get mode 0x01 with all colours zero, the current timer tag
                    // and level 50.
                    int timerTag = Integer.decode(currentTimerTag);
                    if (MonsterBleController.getInstance().isRetroAndDecora()
                            || MonsterBleController.getInstance().isLiuRetro()
                            || (hostedByRr4Main && deviceManager.isRr270())) {
                        deviceManager.sendLightSettings(
                                deviceManager.getSelectedDevice() != null ? deviceManager
                                        .getSelectedDevice().getAddress() : "", (byte) 0,
                                (byte) 0, (byte) 0, (byte) 0, (byte) timerTag, (byte) 0x01, (byte) 50);
                    } else {
                        deviceManager.sendLightSettingsAll((byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (byte) timerTag, (byte) 0x01, (byte) 50);
                    }
                }
            } else {
                // keep_brightness is false, so a slider at 0 is raised to half of its max before
                // the colour is sent.
                sendColorAndBrightness(false);
            }
        }
    };

    private MultiSlider.OnTrackingChangeListener brightnessTrackingListener = new MultiSlider.OnTrackingChangeListener() {
        // Starts at 0 and holds the value at the last release. A release at the same value as the
        // previous one sends nothing, so the very first release at 0 is also skipped.
        int lastValue;

        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
        }

        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
            if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                if (lastValue == value) {
                    return;
                }

                lastValue = value;
                sendCurrentLightState(true);
                return;
            }

            if (lastValue == value) {
                return;
            }

            lastValue = value;
            sendColorAndBrightness(true);
        }
    };

    /**
     * Sends the colour at most once every 800 ms while dragging, then sends the final colour on
     * release if the wheel angle changed since the last send. Flame models ignore the wheel
     * entirely.
     */
    private ColorPickerView.ColorChangeListener colorChangeListener = new ColorPickerView.ColorChangeListener() {
        private float lastRadian;
        private long lastChangeTime;

        @Override
        public void onColorChanged(ColorPickerView colorPickerView, int nowColor, boolean isChange) {
            if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                return;
            }

            testColorView.setBackgroundColor(nowColor);
            testColorView.setDrawingCacheBackgroundColor(nowColor);

            // When isChange is false only the preview is updated and nothing is sent.
            if (!isChange) {
                return;
            }

            if ((System.currentTimeMillis() - lastChangeTime) < 800) { // color change too fast
                return;
            }
            lastChangeTime = System.currentTimeMillis();
            // Saved so that onStopTracking can tell whether the release angle differs from the
            // last colour that was sent.
            lastRadian = colorPickerView.getCurrentRadian();
            sendColorAndBrightness(false);
        }

        @Override
        public void onStopTracking(ColorPickerView colorPickerView) {
            if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                return;
            }

            float radian = colorPickerView.getCurrentRadian();
            if (lastRadian != radian) {
                sendColorAndBrightness(false);
            }
            lastRadian = radian;
        }

        @Override
        public void onStartTracking(ColorPickerView colorPickerView) {
            if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                return;
            }

            // A dim slider would make a newly picked colour invisible. For example, with max 100 a
            // progress of 3 becomes 50 before dragging starts.
            if (brightnessSlider.getProgress() <= 5) {
                brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
            }
        }
    };

    /**
     * Rr270, RrxChange and Rr4 treat power as brightness, setting it to max or min. Other models
     * turn on by resending stored settings and turn off by sending all zeros, or sendLedOff on
     * mesh.
     */
    private PowerSwitchView.PowerSwitchListener powerSwitchListener = new PowerSwitchView.PowerSwitchListener() {
        @Override
        public void onPowerSwitchChanged(PowerSwitchView powerSwitchView, boolean isOn) {

            if (isOn) {
                if (deviceManager.isRr270() || deviceManager.isRrxChange() || deviceManager.isRr4()) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMax());
                    sendColorAndBrightness(true);
                } else {

                    if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
                        // Despite its name, sendStoredLightStatus sends nothing here: it loads the
                        // device's stored settings into the controls, and sendCurrentLightState
                        // below does the sending.
                        sendStoredLightStatus();

                        // In mode 3 a level of 0 or 1 is raised to half of the max before sending,
                        // so the light turns on at a visible level.
                        if (colorMode == 3) {
                            if (brightnessSlider.getProgress() <= 1) {
                                brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
                            }
                        }

                        sendCurrentLightState(true);
                    } else {
                        // Resends the stored colour settings; if they are all off, mode 1 is sent
                        // in their place.
                        sendStoredStatus();
                    }

                }
            } else {
                if (deviceManager.isRr270() || deviceManager.isRrxChange() || deviceManager.isRr4()) {
                    if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
                        return;
                    }
                    brightnessSlider.setProgress(brightnessSlider.getMin());
                    sendColorAndBrightness(true);
                } else {
                    if (deviceManager.isMeshController()) {
                        BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
                        meshManager.sendLedOff();
                    } else {
                        if (MonsterBleController.getInstance().isRetroAndDecora()
                                || MonsterBleController.getInstance().isLiuRetro()
                                || (hostedByRr4Main && deviceManager.isRr270())) {
                            // An all-zero command for the selected device, or for "" when none is
                            // selected, turns it off.
                            deviceManager.sendLightSettings(
                                    deviceManager.getSelectedDevice() != null ? deviceManager
                                            .getSelectedDevice().getAddress() : "", (byte) 0,
                                    (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00, (byte) 0);
                        } else {
                            deviceManager.sendLightSettingsAll((byte) 0x00, (byte) 0x00,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                        }
                    }
                }
            }
        }
    };

    /**
     * Only flame models respond. Indexes outside 1 to 4 are dropped before colorMode changes.
     */
    private ColorModePickerView.ColorModeChangeListener colorModeListener = new ColorModePickerView.ColorModeChangeListener() {
        @Override
        public void onColorModeChanged(int index) {
            if (!(deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame())) {
                return;
            }

            int oldColorMode = colorMode;

            if (index <= 0 || index >= 5) {
                return;
            }

            colorMode = index;
            // With the power off, choosing a mode clears the debounce and loads the stored state
            // into the controls. That load can replace colorMode with the stored mode unless the
            // stored state is all off.
            if (!powerSwitchView.isOn()) {
                lastTappedColorMode = 0;
                colorModeTapTime = System.currentTimeMillis();
                sendStoredLightStatus();

                if (colorMode == 3) {
                    if (brightnessSlider.getProgress() <= 1) {
                        brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
                    }
                }
            } else {
                // Example: tap 2 with the window expired, and it is sent. Tap 2 again 1 s later
                // and it is ignored, although colorMode is already set. Tap 2 at 3.5 s and the
                // window resets, so it is sent. The window runs from the tap that reset it, not
                // from the latest tap.
                long currentTime = System.currentTimeMillis();
                if ((currentTime - colorModeTapTime) >= 3000) {
                    lastTappedColorMode = 0;
                    colorModeTapTime = System.currentTimeMillis();
                }
                if (lastTappedColorMode == index) {
                    return;
                }

                lastTappedColorMode = index;
                // Moving into mode 3 from another mode raises a level of 0 or 1 to half of the
                // max.
                if (colorMode == 3 && oldColorMode != 3) {
                    if (brightnessSlider.getProgress() <= 1) {
                        brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
                    }
                }

            }

            sendCurrentLightState(true);
        }
    };

    /**
     * Loads a flame device's 7 values into the controls without sending anything. Bit 0x80 of t is
     * the cycle flag, and the low 7 bits must be 2, 4, 6 or 8, otherwise they become 2. For
     * example, 0x84 gives cycle on with timer 4, and 0x03 gives cycle off with timer 2.
     * displayFlag is not read.
     */
    private void applyStoredState(int w, int r, int g, int b, int t, int m, int l, boolean displayFlag) {
        Logger.log("w = " + w + ", r = " + r + ", g = " + g + ", b = " + b + ", t = " + t + ", m = " + m + ", l = " + l);

        if ((t & 0x80) == 0x80) {
            cycleColorOn = true;
        } else {
            cycleColorOn = false;
        }
        t &= 0x7f;
        if (t != 2 && t != 4 && t != 6 && t != 8) {
            t = 2;
        }

        // All colours and the level at zero with mode 0 means off. The controls are disabled and
        // the timer, mode and level are left as they were, although cycleColorOn has already been
        // updated.
        if (w == 0 && r == 0 && g == 0 && b == 0 && l == 0) {
            if (m == 0) {
                setModeControlsEnabled(false);
                return;
            }
        }

        setModeControlsEnabled(true);

        String setTag = Integer.toString(t);
        // sendAll is false, so the timer is only highlighted and stored, with nothing sent.
        selectTimerTag(setTag, false);
        // The listener is detached around setChecked so that showing device state does not send a
        // command back.
        switchCycleColor.setOnCheckedChangeListener(null);
        switchCycleColor.setChecked(cycleColorOn);
        switchCycleColor.setOnCheckedChangeListener(cycleColorListener);

        colorMode = colorModePickerView.selectColorMode(m);

        // Levels outside 0 to 100 are shown as 50.
        if (l < 0 || l > 100) {
            l = 50;
        }
        brightnessSlider.setProgress(l);

    }

    /**
     * Loads a non-flame device's values into the controls without sending anything. If white, red,
     * green, blue and level are all zero and the mode is not 1, the light counts as off, and only
     * a timer other than 0 or 255 is remembered.
     */
    private void applyLightSettings(int w, int r, int g, int b, int t, int m, int l, boolean displayFlag) {

        if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
            return;
        }

        Logger.log("w = " + w + ", r = " + r + ", g = " + g + ", b = " + b + ", t = " + t + ", m = " + m + ", l = " + l);
        if (w == 0 && r == 0 && g == 0 && b == 0 && l == 0) {
            if (m != 1) {
                setControlsEnabled(false);
                if (t != 0 && t != 255) {
                    currentTimerTag = Integer.toString(t);
                }
                return;
            }
        }

        setControlsEnabled(true);

        // Modes 1 to 8 replace the received colour with fixed channels at 100%. Mode 1 is cycling
        // at full level with red. Mode 9 with a non-zero white shows white. Mode 9 without white,
        // and any unknown mode, keeps the received r, g and b.
        boolean cycling = true;
        switch (m) {
            case 1:
                cycling = true;
                l = 100;
                r = 100;
                break;

            case 2:
                cycling = false;
                r = 100;
                break;

            case 3:
                cycling = false;
                b = 100;
                break;

            case 4:
                cycling = false;
                g = 100;
                break;

            case 5:
                cycling = false;
                r = 100;
                b = 100;
                break;

            case 6:
                cycling = false;
                r = 100;
                g = 100;
                break;

            case 7:
                cycling = false;
                g = 100;
                b = 100;
                break;

            case 8:
                cycling = false;
                r = 100;
                g = 100;
                b = 100;
                break;

            case 9:
                if (w != 0 && w != -1) {
                    cycling = false;
                    r = 100;
                    g = 100;
                    b = 100;
                    break;
                }
                // falls through

            default:
                cycling = false;
                break;
        }
        // Timer values 0 and 255 are skipped. Otherwise the tag is highlighted and stored with
        // nothing sent, because sendAll is false.
        if (t != 255 && t != 0) {
            String setTag = Integer.toString(t);
            selectTimerTagAndSend(setTag, false);
        }
        switchCycleColor.setOnCheckedChangeListener(null);
        Logger.log("I am there = isMusicColor = " + cycling);
        switchCycleColor.setChecked(cycling);
        switchCycleColor.setOnCheckedChangeListener(cycleColorListener);

        // The wheel's dot is hidden while cycling, and the brightness slider is shown at its
        // minimum.
        colorPickerView.setShowDot(!cycling);
        if (cycling) {
            brightnessSlider.setProgress(brightnessSlider.getMin());
        } else {
            // A value of 255 in any channel or in the level leaves that control where it was.
            if (l != 255) {
                brightnessSlider.setProgress(l);
            }
            // In mode 9 the wheel only moves when displayFlag is true, as it is on the delayed
            // message from onSupportVisible.
            if (m != 9 || displayFlag) {
                if (r != 255 && g != 255 && b != 255) {
                    // Percentages become 0 to 255 by integer maths. For example, r=100, g=50, b=0
                    // gives rgb(255, 127, 0).
                    colorPickerView.setColor(Color.rgb(r * 255 / 100, g * 255 / 100, b * 255 / 100));
                }
            }
        }
    }

    /**
     * Recolours only the direct TextView children of a ViewGroup. Nested views and views that are
     * not groups are left alone.
     */
    void setChildTextColor(View view, int color) {
        if (view == null) {
            return;
        }

        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) view;

        int count = viewGroup.getChildCount();
        View child = null;
        for (int i = 0; i < count; i++) {
            child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    /**
     * Every timer label is reset to white; the selected timer is then painted green by the
     * callers.
     */
    private void clearTimerColors() {
        for (View timerView : timerViewMap.values()) {
            setChildTextColor(timerView, Color.WHITE);
        }
    }

    /**
     * 根据发现设备改变颜色.
     */
    private void sendColorAndBrightness(boolean keep_brightness) {
        // Turns the wheel colour and brightness slider into a command for non-flame models, as
        // percentages scaled by brightness. Flame models return at once.
        if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
            return;
        }

        colorPickerView.setShowDot(true);

        int color = colorPickerView.getPointColor();
        int c = 0, r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        float radian = (float) Math.toDegrees(colorPickerView.getCurrentRadian());

        // A wheel angle between -8 and 0 degrees means white: white is set to full and the RGB
        // channels are cleared.
        if (radian >= -8 && radian <= 0f) {
            c = 255;
            r = 0;
            g = 0;
            b = 0;
        }
        // Converts 0 to 255 into percent. For example, 128 becomes 50 and 255 becomes 100.
        c = (int) ((c * 100.0) / 255);
        r = (int) ((r * 100.0) / 255);
        g = (int) ((g * 100.0) / 255);
        b = (int) ((b * 100.0) / 255);

        // These models always get white at 100%, whatever the wheel shows, so only the brightness
        // varies.
        if (deviceManager.isRr270() || deviceManager.isRrxChange() || deviceManager.isRr4()) {
            c = 100;
            r = 0;
            g = 0;
            b = 0;
        }

        int brightness = brightnessSlider.getProgress();
        // The progress is an int, so this is true only at 0 or below. Unless keep_brightness is
        // set, the slider is then raised to half of its max.
        if (!keep_brightness && brightness < 0.05) {
            brightness = brightnessSlider.getMax() / 2;
            brightnessSlider.setProgress(brightness);
        }

        // Each channel is scaled by brightness over max using integer division. For example, r=100
        // with brightness 40 and max 100 gives 40, and r=33 with brightness 50 gives 16.
        c = c * brightness / brightnessSlider.getMax();
        r = r * brightness / brightnessSlider.getMax();
        g = g * brightness / brightnessSlider.getMax();
        b = b * brightness / brightnessSlider.getMax();

        int timerTag = Integer.decode(currentTimerTag);

        if (deviceManager.isMeshController()) {
            BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
            // A non-zero white channel selects the white command; otherwise the RGB command is
            // sent. The level byte is the raw slider value.
            if (c != 0) {
                meshManager.sendWhiteLight((byte) c, (byte) brightness);
            } else {
                meshManager.sendRgbLight((byte) r, (byte) g, (byte) b, (byte) brightness);
            }

            Logger.log("sss--> powerSwitchView.isOn() = " + powerSwitchView.isOn());
            // The timer is sent only while the power switch reads off.
            if (!powerSwitchView.isOn()) {
                meshManager.sendTimerLight((byte) timerTag);
            }

        } else {
            // Retro models, and Rr270 when hostedByRr4Main is set, get a command addressed to the
            // selected device ("" when none is selected). All others get a broadcast. Mode 0x09
            // carries the picked colour.
            if (MonsterBleController.getInstance().isRetroAndDecora()
                    || MonsterBleController.getInstance().isLiuRetro()
                    || (hostedByRr4Main && deviceManager.isRr270())) {
                deviceManager.sendLightSettings(
                        deviceManager.getSelectedDevice() != null ? deviceManager
                                .getSelectedDevice().getAddress() : "", (byte) c, (byte) r,
                        (byte) g, (byte) b, (byte) timerTag, (byte) 0x09, (byte) brightness);
            } else {
                deviceManager.sendLightSettingsAll((byte) c, (byte) r,
                        (byte) g, (byte) b, (byte) timerTag, (byte) 0x09, (byte) brightness);
            }
        }

    }

    /**
     * Sends the flame state built from the controls: all colour bytes zero, the effect byte,
     * colorMode and the slider level. It does nothing when sendAll is false.
     */
    private void sendCurrentLightState(boolean sendAll) {
        if (!sendAll) {
            return;
        }

        int effectTag = Integer.decode(currentTimerTag);
        int mode = colorMode;
        int level = brightnessSlider.getProgress();

        // Bit 7 carries the cycle flag and the low bits carry the timer. For example, timer "6"
        // with cycle on gives 0x86, and with cycle off gives 0x06.
        if (cycleColorOn) {
            effectTag |= 0x80;
        } else {
            effectTag &= 0x7f;
        }

        if (MonsterBleController.getInstance().isRetroAndDecora()
                || MonsterBleController.getInstance().isLiuRetro()
                || (hostedByRr4Main && deviceManager.isRr270())) {
            deviceManager.sendLightSettings(
                    deviceManager.getSelectedDevice() != null ? deviceManager
                            .getSelectedDevice().getAddress() : "", (byte) 0,
                    (byte) 0, (byte) 0, (byte) 0x00, (byte) effectTag, (byte) mode, (byte) level);
        } else {
            deviceManager.sendLightSettingsAll((byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, (byte) effectTag, (byte) mode, (byte) level);
        }
    }

    private void sendStoredStatus() {
        sendStoredStatusWithTag(null, false);
    }

    /**
     * Resends a non-flame device's stored light settings, optionally with a new timer tag. Flame
     * models return, and so does the case where no target device exists.
     */
    private void sendStoredStatusWithTag(String timerTag, boolean setTimerTagOnly) {

        if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
            return;
        }

        BleDeviceBase device = null;
        if (MonsterBleController.getInstance().isRetroAndDecora()
                || MonsterBleController.getInstance().isLiuRetro()
                || (hostedByRr4Main && deviceManager.isRr270())) {
            device = deviceManager.getSelectedDevice();
        } else {
            device = deviceManager.getMasterDevice();
        }
        if (null == device) {
            return;
        }

        MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();
        MonsterStoredDataStatus.LightSettings ledLightInfo = storedDataStatus.getLightSettingsCopy();
        if (null != timerTag) {
            // When setTimerTagOnly is true, the tag is written through getLightSettings in place
            // of the copy.
            if (setTimerTagOnly) {
                ledLightInfo = storedDataStatus.getLightSettings();
            }
            // Only an all-digit tag is decoded, so any other text leaves the stored effect
            // unchanged.
            if (TextUtils.isDigitsOnly(timerTag)) {
                ledLightInfo.effect = Integer.decode(timerTag).byteValue();
            }
        }
        // A stored state that counts as off is sent as mode 1, so resending does not just send the
        // off state again.
        if (ledLightInfo.isOff()) {
            ledLightInfo.mode = 1;
        }

        sendLightStatus(ledLightInfo);
    }

    /**
     * Sends nothing. It loads the target device's stored settings into the flame controls through
     * applyStoredState.
     */
    private void sendStoredLightStatus() {
        BleDeviceBase device = null;
        if (MonsterBleController.getInstance().isRetroAndDecora()
                || MonsterBleController.getInstance().isLiuRetro()
                || (hostedByRr4Main && deviceManager.isRr270())) {
            device = deviceManager.getSelectedDevice();
        } else {
            device = deviceManager.getMasterDevice();
        }
        if (null == device) {
            return;
        }

        MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();
        MonsterStoredDataStatus.LightSettings ledLightInfo = storedDataStatus.getLightSettingsCopy();

        applyStoredState(ledLightInfo.white, ledLightInfo.red, ledLightInfo.green, ledLightInfo.blue,
                ledLightInfo.effect, ledLightInfo.mode, ledLightInfo.level, true);
    }

    /**
     * For non-flame models only. The power switch follows isEnable. Disabling also hides the wheel
     * dot, clears the timer highlight, drops brightness to min and unchecks the cycle switch
     * without firing it. Enabling only switches the power on.
     */
    private void setControlsEnabled(boolean isEnable) {

        if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
            return;
        }

        powerSwitchView.setOn(isEnable);

        Logger.log("i AM HERE setAllEnabled enabled = " + isEnable);

        if (!isEnable) {
            colorPickerView.setShowDot(false);
            clearTimerColors();
            brightnessSlider.setProgress(brightnessSlider.getMin());
            switchCycleColor.setOnCheckedChangeListener(null);
            Logger.log("i AM HERE switchCycleColor.setChecked(false);");
            switchCycleColor.setChecked(false);
            switchCycleColor.setOnCheckedChangeListener(cycleColorListener);
        }
    }

    /**
     * The flame version of setControlsEnabled. It has no wheel dot to hide.
     */
    private void setModeControlsEnabled(boolean isEnable) {
        powerSwitchView.setOn(isEnable);

        Logger.log("i AM HERE setModeAllEnabled enabled = " + isEnable);

        if (!isEnable) {
            clearTimerColors();
            brightnessSlider.setProgress(brightnessSlider.getMin());
            switchCycleColor.setOnCheckedChangeListener(null);
            switchCycleColor.setChecked(false);
            switchCycleColor.setOnCheckedChangeListener(cycleColorListener);
        }
    }

    /**
     * Highlights the timer view for the tag and sends the flame state when the tag changes or the
     * power is off. A null tag is logged and then misses the map lookup, and an unknown tag
     * returns before any change.
     */
    private void selectTimerTag(String setTimerTag, boolean sendAll) {

        if (null == setTimerTag) {
            Logger.log("setTimerViewTextColorModeWithTimerTag, tag is null");
        }

        View timerView = timerViewMap.get(setTimerTag);
        if (null == timerView) {
            Logger.log("setTimerViewTextColorModeWithTimerTag, v is null, tag = " + setTimerTag);
            return;
        }

        if (null == currentTimerTag) {
            currentTimerTag = "0";
        }

        Logger.log("setTimerViewTextColorModeWithTimerTag, tag = " + setTimerTag);
        clearTimerColors();
        setChildTextColor(timerView, Color.GREEN);

        // Example: if "4" is already current and the power is on, the view is re-highlighted and
        // nothing is sent.
        if (currentTimerTag.equals(setTimerTag) && powerSwitchView.isOn()) {
            return;
        }
        currentTimerTag = setTimerTag;
        if (sendAll) {
            sendCurrentLightState(true);
        }
    }

    /**
     * The non-flame counterpart of selectTimerTag, with the same lookup, highlight and same-tag
     * rule. It differs only in how the change is sent.
     */
    private void selectTimerTagAndSend(String setTimerTag, boolean sendAll) {

        if (null == setTimerTag) {
            Logger.log("setTimerViewTextColorWithTimerTag, tag is null");
        }

        View timerView = timerViewMap.get(setTimerTag);
        if (null == timerView) {
            Logger.log("setTimerViewTextColorWithTimerTag, v is null, tag = " + setTimerTag);
            return;
        }

        if (null == currentTimerTag) {
            currentTimerTag = "0";
        }

        Logger.log("setTimerViewTextColorWithTimerTag, tag = " + setTimerTag);

        clearTimerColors();
        setChildTextColor(timerView, Color.GREEN);

        if (currentTimerTag.equals(setTimerTag) && powerSwitchView.isOn()) {
            return;
        }
        currentTimerTag = setTimerTag;
        if (sendAll) {
            // A mesh controller with the power on gets just the timer command. Every other case
            // resends the stored settings with the new tag, writing it through the stored settings
            // only when the power is on.
            if (deviceManager.isMeshController() && powerSwitchView.isOn()) {
                BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
                meshManager.sendTimerLight(Integer.decode(setTimerTag).byteValue());
            } else {
                sendStoredStatusWithTag(setTimerTag, powerSwitchView.isOn());
            }
        }
    }

    /**
     * Sends a stored settings record to the target device or devices. Each field is masked to 0 to
     * 255 first.
     */
    public void sendLightStatus(MonsterStoredDataStatus.LightSettings light) {
        int mode_value = light.mode & 0xff;
        int w = light.white & 0xff;
        int r = light.red & 0xff;
        int g = light.green & 0xff;
        int b = light.blue & 0xff;
        int t = light.effect & 0xff;
        int l = light.level & 0xff;

        if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
            // Flame models keep the cycle bit and only default the timer bits. For example, 0x80
            // becomes 0x82. Other models just turn 0 into 2.
            if ((t & 0x7f) == 0) {
                t |= 0x02;
            }
        } else {
            if (t == 0) {
                t = 2;
            }
        }

        if (deviceManager.isMeshController()) {
            BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
            // On mesh, mode 1 selects the music light; otherwise a non-zero white sends white,
            // else RGB. The timer is always sent afterwards.
            if (mode_value == 1) {
                meshManager.sendLightWithMusic();
            } else {
                if (w != 0) {
                    meshManager.sendWhiteLight((byte) w, (byte) l);
                } else {
                    meshManager.sendRgbLight((byte) r, (byte) g, (byte) b, (byte) l);
                }
            }
            meshManager.sendTimerLight((byte) t);
        } else {
            if (MonsterBleController.getInstance().isRetroAndDecora()
                    || MonsterBleController.getInstance().isLiuRetro()
                    || (hostedByRr4Main && deviceManager.isRr270())) {
                BleDeviceBase device = deviceManager.getSelectedDevice();
                MonsterBleController.getInstance().sendLightSettings((device != null) ? device.getAddress() : "",
                        (byte) w, (byte) r, (byte) g, (byte) b, (byte) t, (byte) mode_value, (byte) l);
            } else {
                MonsterBleController.getInstance().sendLightSettingsAll(
                        (byte) w, (byte) r, (byte) g, (byte) b, (byte) t, (byte) mode_value,
                        (byte) l);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Flame models use the mode layout. Others pick their layout by hostedByRr4Main.
        if (deviceManager.isGloAndSolaraFlame() || deviceManager.isTorchFlame()) {
            rootView = inflater.inflate(R.layout.fragment_mode_tb_lighting, null);
        } else {
            if (hostedByRr4Main) {
                rootView = inflater.inflate(R.layout.fragment_tb_lighting, null);
            } else {
                rootView = inflater.inflate(R.layout.fragment_tb_lightingvol270, null);
            }
        }

        // These models control brightness through the power switch listener, so the brightness row
        // is hidden but keeps its space.
        if (deviceManager.isRr270() || deviceManager.isRrxChange() || deviceManager.isRr4()) {
            LinearLayout layoutBrightness = (LinearLayout) rootView.findViewById(R.id.layoutBrightness);
            layoutBrightness.setVisibility(View.INVISIBLE);
        }

        // findViewById results are used without null checks, so each of the three layouts must
        // contain these ids.
        txtMasterVolume = (TextView) rootView.findViewById(R.id.txtMasterVolume270);
        TypeFaceUtil.applyTypeFace(context, txtMasterVolume, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        volumeSubButton = (ImageView) rootView.findViewById(R.id.volumeSub270);
        volumeSubButton.setOnClickListener(volumeClickListener);

        volumeAddButton = (ImageView) rootView.findViewById(R.id.volumeAdd270);
        volumeAddButton.setOnClickListener(volumeClickListener);

        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider270);
        // The volume is sent only when the touch is released. Starting a touch only posts
        // DeviceChangedEvent.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) { //touch start
                Logger.log("all volume onStartTrackingTouch value = " + value);
                EventBus.getDefault().post(new DeviceChangedEvent());
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) { // touch stop
                Logger.log("all volume onStopTrackingTouch value = " + value);
                deviceManager.setVolumeAll((byte) value);
            }
        });

        timerViewContainer = rootView.findViewById(R.id.timerViewSupperView);
        txtLightTimerContainer = rootView.findViewById(R.id.txtLightTimerSupperView);
        cycleColorContainer = rootView.findViewById(R.id.txtCycleColorSupperView);

        testColorView = rootView.findViewById(R.id.testColor);
        // Tapping the hidden preview snaps the wheel to its own point colour.
        testColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerView.setColor(colorPickerView.getPointColor());
            }
        });
        testColorView.setVisibility(View.GONE);

        powerSwitchView = (PowerSwitchView) rootView.findViewById(R.id.powerSwitchView);
        powerSwitchView.setOnPowerSwitchChangedListener(powerSwitchListener);

        colorPickerView = (ColorPickerView) rootView.findViewById(R.id.colorPickerView);
        colorPickerView.setOnColorChangedListener(colorChangeListener);

        colorModePickerView = (ColorModePickerView) rootView.findViewById(R.id.colorModePickerView);
        colorModePickerView.setOnColorModeChangedListener(colorModeListener);

        brightnessSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider);
        brightnessSlider.setOnTrackingChangeListener(brightnessTrackingListener);

        brightnessSubButton = (ImageView) rootView.findViewById(R.id.imgBrightnessSub);
        brightnessAddButton = (ImageView) rootView.findViewById(R.id.imgBrightnessAdd);

        timer2HourView = rootView.findViewById(R.id.timerView2HourSupperView);
        timer4HourView = rootView.findViewById(R.id.timerView4HourSupperView);
        timer6HourView = rootView.findViewById(R.id.timerView6HourSupperView);
        timer8HourView = rootView.findViewById(R.id.timerView8HourSupperView);
        applyMediumTypeface(timer2HourView);
        applyMediumTypeface(timer4HourView);
        applyMediumTypeface(timer6HourView);
        applyMediumTypeface(timer8HourView);



        // The content descriptions become the map keys and, through timerClickListener, the timer
        // tags that are later decoded as numbers.
        timerViewMap.put(timer2HourView.getContentDescription().toString(), timer2HourView);
        timerViewMap.put(timer4HourView.getContentDescription().toString(), timer4HourView);
        timerViewMap.put(timer6HourView.getContentDescription().toString(), timer6HourView);
        timerViewMap.put(timer8HourView.getContentDescription().toString(), timer8HourView);

        brightnessSubButton.setOnClickListener(timerClickListener);
        brightnessAddButton.setOnClickListener(timerClickListener);
        timer2HourView.setOnClickListener(timerClickListener);
        timer4HourView.setOnClickListener(timerClickListener);
        timer6HourView.setOnClickListener(timerClickListener);
        timer8HourView.setOnClickListener(timerClickListener);

        switchCycleColor = (SwitchCompat) rootView.findViewById(R.id.switchCycleColor);
        switchCycleColor.setOnCheckedChangeListener(cycleColorListener);

        txtLightTimer = (TextView) rootView.findViewById(R.id.txtLightTimer);
        TypeFaceUtil.applyTypeFace(getContext(), txtLightTimer, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        txtCycleColor = (TextView) rootView.findViewById(R.id.txtCycleColor);
        TypeFaceUtil.applyTypeFace(getContext(), txtCycleColor, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        // These models hide the timer row and its label and pin the cycle-colour row to the bottom
        // of its parent. Rr4 and Rr4Anz also get a grey background on that row.
        if (deviceManager.isRr4() || deviceManager.isRr4Anz()
                || deviceManager.isRrx() || deviceManager.isRrxChange() || deviceManager.isRr270()
                || deviceManager.isPaProduct()
                || deviceManager.isRetroAndDecora()
                || deviceManager.isLiuRetro()
                ) {
            if (deviceManager.isRr4() || deviceManager.isRr4Anz()) {
                cycleColorContainer.setBackgroundColor(getResources().getColor(R.color.dimgray));
            }

            timerViewContainer.setVisibility(View.INVISIBLE);
            txtLightTimerContainer.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cycleColorContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // This check and the next overlap on Rr270 and RrxChange. Either way, the listed
            // models hide both the wheel and the cycle-colour row.
            if (deviceManager.isRrx() || deviceManager.isRrxChange() || deviceManager.isRr270()) {
                colorPickerView.setVisibility(View.INVISIBLE);
                cycleColorContainer.setVisibility(View.INVISIBLE);
            }

            if (deviceManager.isRr270() || deviceManager.isRrxChange() || deviceManager.isRr4()) {
                colorPickerView.setVisibility(View.INVISIBLE);
                cycleColorContainer.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventItemControlled(DeviceChangedEvent event) {
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        // The check keeps a second visibility callback from registering twice, since EventBus
        // rejects a duplicate registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Paired with removeGattDataCallback in onSupportInvisible, so notifications reach this
        // fragment only while it is visible.
        deviceManager.addGattDataCallback(protocolListener);

        // The same target-device rule as the send paths. Without a device, the light and volume
        // state is left untouched.
        BleDeviceBase device = null;
        if (MonsterBleController.getInstance().isRetroAndDecora()
                || MonsterBleController.getInstance().isLiuRetro()
                || (hostedByRr4Main && deviceManager.isRr270())) {
            device = deviceManager.getSelectedDevice();
        } else {
            device = deviceManager.getMasterDevice();
        }
        if (null != device) {
            MonsterStoredDataStatus.LightSettings lightInfo = device.getStoredDataStatus().getLightSettings();
            Logger.log("lightInfo.read = " + lightInfo.hasChanged);
            // Only settings flagged hasChanged are applied and resent. The edits below change the
            // object returned by getLightSettings.
            if (lightInfo.hasChanged) {
                Logger.log("lightInfo = " + lightInfo);

                if (MonsterBleController.getInstance().isGloAndSolaraFlame()
                        || MonsterBleController.getInstance().isTorchFlame()) {
                    boolean allOff;
                    // The do/while(false) only computes allOff: it is true when white, colours,
                    // level and mode are all zero.
                    do {
                        if (lightInfo.white != 0 || lightInfo.red != 0 || lightInfo.green != 0 ||
                                lightInfo.blue != 0 || lightInfo.level != 0 || lightInfo.mode != 0) {
                            allOff = false;
                            break;
                        }
                        allOff = true;
                    } while (false);

                    if (allOff) {
                        if (lightInfo.effect == 0) {
                            lightInfo.effect = 0x02;
                        }
                    } else {
                        // A timer outside 2, 4, 6 and 8 is reset to 2 while the cycle bit is kept.
                        // For example, 0x85 becomes 0x82.
                        if ((lightInfo.effect & 0x7f) != 2 && (lightInfo.effect & 0x7f) != 4
                                 && (lightInfo.effect & 0x7f) != 6 && (lightInfo.effect & 0x7f) != 8) {

                            lightInfo.effect = (byte) ((lightInfo.effect & 0x80) | 0x02);
                        }

                        // The mode and level are signed bytes, so values read as 128 to 255 are
                        // negative and also fall back, to 3 and 50.
                        if (lightInfo.mode < 1 || lightInfo.mode > 4) {
                            lightInfo.mode = 3;
                        }
                        if (lightInfo.level < 0 || lightInfo.level > 100) {
                            lightInfo.level = 50;
                        }
                    }
                    applyStoredState(lightInfo.white, lightInfo.red, lightInfo.green, lightInfo.blue,
                            lightInfo.effect, lightInfo.mode, lightInfo.level, true);
                    sendCurrentLightState(true);
                } else {
                    if (lightInfo.effect == 0) {
                        lightInfo.effect = 0x02;
                    }
                    sendLightStatus(lightInfo);
                }
                // Message 10 applies the same settings to the controls again 100 ms later, this
                // time with displayFlag true.
                Message message = messageHandler.obtainMessage(10, lightInfo);
                messageHandler.sendMessageDelayed(message, 100);
            }

            // The slider is set from stored volume now and re-read 2300 ms later through
            // refreshHandler.
            volumeSlider.setProgress(device.getStoredDataStatus().getVolume());
            refreshHandler.sendEmptyMessageDelayed(volumeSyncMessage, messageDelayMs);
        }

        if (deviceManager.isMeshController()) {
            BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
            // The mesh light timer is active only while this fragment is visible;
            // onSupportInvisible turns it off.
            meshManager.setLightTimerActive(true);
        }

        Logger.log(" tblight == onSupportVisible");
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();

        // Undoes the registrations made in onSupportVisible, so no EventBus events or GATT data
        // reach a hidden fragment.
        EventBus.getDefault().unregister(this);

        deviceManager.removeGattDataCallback(protocolListener);

        if (deviceManager.isMeshController()) {
            BleMeshManager meshManager = (BleMeshManager) deviceManager.getDeviceController();
            meshManager.setLightTimerActive(false);
        }

        Logger.log(" tblight not == onSupportInvisible");
    }

    private LightMessageHandler messageHandler;

    /**
     * Static, with a WeakReference, so a pending message does not keep the fragment alive. If the
     * fragment is gone, the message is dropped. It runs on the main looper because it touches
     * views.
     */
    private static class LightMessageHandler extends Handler {
        private final WeakReference<TBLightFragment> fragmentRef;

        private LightMessageHandler(TBLightFragment fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final TBLightFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }

            if (msg.what == 10) {
                Object messageObject = msg.obj;
                // Only a LightSettings payload on what 10 is handled. It is routed to the flame or
                // the colour apply method by the current model.
                if (!(messageObject instanceof MonsterStoredDataStatus.LightSettings)) {
                    return;
                }
                MonsterStoredDataStatus.LightSettings lightInfo = (MonsterStoredDataStatus.LightSettings) messageObject;

                if (MonsterBleController.getInstance().isGloAndSolaraFlame()
                        || MonsterBleController.getInstance().isTorchFlame()) {
                    fragment.applyStoredState(lightInfo.white, lightInfo.red, lightInfo.green, lightInfo.blue,
                            lightInfo.effect, lightInfo.mode, lightInfo.level, true);
                } else {
                    fragment.applyLightSettings(lightInfo.white, lightInfo.red, lightInfo.green, lightInfo.blue,
                            lightInfo.effect, lightInfo.mode, lightInfo.level, true);
                }
            }
        }
    } // end of LightMessageHandler class.


    /**
     * Applies the medium typeface to the direct TextView children of a timer view. A null view or
     * one that is not a group is skipped.
     */
    void applyMediumTypeface(View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int count = viewGroup.getChildCount();
        View child = null;
        for (int i = 0; i < count; i++) {
            child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                TypeFaceUtil.applyTypeFace(getContext(), textView, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
            }
        }
    }

}
