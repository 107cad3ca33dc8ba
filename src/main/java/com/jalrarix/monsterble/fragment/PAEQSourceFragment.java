/*
 * Shows nine sliders: six source volumes, a master volume, bass and treble. Each slider sends its
 * value to the selected BLE device only when the touch is released. Volume sliders go out as one
 * extended packet in which a single byte carries the value. Bass and treble go out as an EQ write
 * whose tone byte merges the new nibble with the other nibble kept from the stored settings. While
 * visible, the fragment listens for GATT data and asks the device for its EQ settings; eq_set and
 * volume notifications for the selected device become handler messages 100 and 104, which redraw
 * the sliders on the main thread from the device's stored status.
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

import app.ble.gatt.GattDataCallback;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.SliderPA;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

public class PAEQSourceFragment extends SupportFragment {
    /**
     * Only onStopTrackingTouch acts, so one command goes out per drag rather than one per progress
     * step. The slider is matched by identity against the fields set in onCreateView.
     */
    private SliderPA.OnSliderPAChangeListener sliderChangeListener = new SliderPA.OnSliderPAChangeListener() {
        @Override public void onStartTrackingTouch(SliderPA slider) {}

        @Override public void onProgressChanged(SliderPA slider, int progress, boolean fromUser) {}

        @Override public void onStopTrackingTouch(SliderPA slider) {
            int progress = slider.getProgress();
            // The narrowing cast loses nothing, since the ranges set in onCreateView top out at 32
            // for volumes and 13 for tones.
            byte value = (byte) progress;
            ControlVolume9BytesType type = ControlVolume9BytesType.typeNone;
            if (slider == volumeMic1Slider) {
                type = ControlVolume9BytesType.typeVolumeMic1;
            } else if (slider == echoMic1Slider) {
                type = ControlVolume9BytesType.typeVolumeMic1Echo;
            } else if (slider == volumeMic2Slider) {
                type = ControlVolume9BytesType.typeVolumeMic2;
            } else if (slider == echoMic2Slider) {
                type = ControlVolume9BytesType.typeVolumeMic2Echo;
            } else if (slider == mediaVolumeSlider) {
                type = ControlVolume9BytesType.typeVolumeMedia;
            } else if (slider == auxVolumeSlider) {
                type = ControlVolume9BytesType.typeVolumeAux;
            } else if (slider == masterVolumeSlider) {
                type = ControlVolume9BytesType.typeVolume;
            } else if (slider == bassSlider) {
                // Bass and treble send their own EQ write and leave type at typeNone, so the
                // volume packet below is skipped for them.
                sendBass(progress);
            } else if (slider == trebleSlider) {
                sendTreble(progress);
            }

            // typeNone also covers a slider that matches none of the fields, which then sends
            // nothing.
            if (type != ControlVolume9BytesType.typeNone) {
                VolumeCommandSender.sendVolume(bleManager, value, type);
            }

        }
    };
    private SliderPA echoMic1Slider;
    private SliderPA echoMic2Slider;
    private SliderPA volumeMic1Slider;
    private SliderPA volumeMic2Slider;
    private SliderPA mediaVolumeSlider;
    private SliderPA auxVolumeSlider;
    private SliderPA bassSlider;
    private SliderPA trebleSlider;
    private SliderPA masterVolumeSlider;
    private MonsterBleController bleManager = MonsterBleController.getInstance();
    private Context context;
    private View rootView;
    private MainThreadHandler handler;
    /**
     * A notification is dropped unless it has an attribute and an address and that address matches
     * the currently selected device. Slider updates are not made here but posted through the
     * handler, which runs them on the main looper.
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

            if (attr == MonsterGattServiceAttr.eq_set) {
                // 100 leads to refreshToneSliders and 104 to refreshVolumeSliders in
                // MainThreadHandler.
                handler.sendEmptyMessage(100);
            } else if (attr == MonsterGattServiceAttr.volume) {
                handler.sendEmptyMessage(104);
            }
        }
    };

    @Override public void onSupportVisible() {
        super.onSupportVisible();
        Logger.log("PAEQSourceFragment onSupportVisible");
        // The callback is added before the EQ read is requested, so the device's reply is already
        // routed to this fragment when it arrives.
        this.bleManager.addGattDataCallback(this.bleCallback);
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        // With no selected device, readEqSettings is still called, with an empty address.
        String bleAddress = "";
        if (device != null) {
            bleAddress = device.getAddress();
        }
        bleManager.readEqSettings(bleAddress);
        // Fills the volume sliders from the cached status at once, before any reply to the read
        // arrives.
        this.refreshVolumeSliders();
    }

    @Override public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("PAEQSourceFragment onSupportInvisible");
        // After this, notifications no longer reach the handler, so a hidden page is not redrawn.
        this.bleManager.removeGattDataCallback(this.bleCallback);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = _mActivity;
        // Created here so that it exists before onSupportVisible can register the callback that
        // posts to it.
        this.handler = new MainThreadHandler(this);
        Logger.log("PAEQSourceFragment Fragment  onCreate");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pa_eq_source, null);
        //源音量控制
        volumeMic1Slider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMicInput1);
        echoMic1Slider = (SliderPA) rootView.findViewById(R.id.sliderEchoMicInput1);
        volumeMic2Slider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMicInput2);
        echoMic2Slider = (SliderPA) rootView.findViewById(R.id.sliderEchoMicInput2);
        mediaVolumeSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMedia);
        auxVolumeSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeAux);
        //EQ控制
        bassSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeBass);
        trebleSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeTreble);
        masterVolumeSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMaster);

        // Volume sliders span 0 to 32. Bass and treble span 1 to 13, which fits in the 4 bits each
        // one gets in the tone byte.
        volumeMic1Slider.setMax(32);
        volumeMic1Slider.setMin(0);
        echoMic1Slider.setMax(32);
        echoMic1Slider.setMin(0);
        volumeMic2Slider.setMax(32);
        volumeMic2Slider.setMin(0);
        echoMic2Slider.setMax(32);
        echoMic2Slider.setMin(0);
        mediaVolumeSlider.setMax(32);
        mediaVolumeSlider.setMin(0);
        auxVolumeSlider.setMax(32);
        auxVolumeSlider.setMin(0);
        masterVolumeSlider.setMax(32);
        masterVolumeSlider.setMin(0);
        bassSlider.setMax(13);
        bassSlider.setMin(1);
        trebleSlider.setMax(13);
        trebleSlider.setMin(1);

        volumeMic1Slider.setOnSliderPAChangeListener(sliderChangeListener);
        echoMic1Slider.setOnSliderPAChangeListener(sliderChangeListener);
        volumeMic2Slider.setOnSliderPAChangeListener(sliderChangeListener);
        echoMic2Slider.setOnSliderPAChangeListener(sliderChangeListener);
        mediaVolumeSlider.setOnSliderPAChangeListener(sliderChangeListener);
        auxVolumeSlider.setOnSliderPAChangeListener(sliderChangeListener);
        bassSlider.setOnSliderPAChangeListener(sliderChangeListener);
        trebleSlider.setOnSliderPAChangeListener(sliderChangeListener);
        masterVolumeSlider.setOnSliderPAChangeListener(sliderChangeListener);

        return rootView;
    }

    // Bass is kept in the low nibble and treble in the high nibble of the tone byte.
    private void sendBass(int bass) {
        // With no selected device, nothing is sent and the slider keeps the position the user left
        // it at.
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();
        // Worked case: bass 5 with a stored preset of 0x93 keeps 0x90 from the high nibble and
        // yields the tone byte 0x95, so treble is unchanged.
        byte tone = (byte) (bass & 15);
        byte kept = (byte) (eqSettings.preset & 240);
        tone = (byte) (kept | tone);
        // The first EQ argument reuses the stored bass field, the next five are zero, and the
        // merged tone byte goes last.
        this.bleManager.sendEqSettings(device.getAddress(), eqSettings.bass, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, tone);
    }

    private void sendTreble(int treble) {
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();
        // Worked case: treble 12 shifts to 0xC0. A stored preset of 0x95 keeps 0x05, which gives
        // the tone byte 0xC5, so bass stays 5.
        byte tone = (byte) (treble << 4 & 240);
        byte kept = (byte) (eqSettings.preset & 15);
        tone = (byte) (kept | tone);
        this.bleManager.sendEqSettings(device.getAddress(), eqSettings.bass, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, tone);
    }

    /**
     * Each of the seven volume sliders takes one getter of the stored status, paired as written
     * below. Bass and treble are left to refreshToneSliders.
     */
    private void refreshVolumeSliders() {
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus status = device.getStoredDataStatus();
        this.volumeMic1Slider.setProgress(status.getBass());
        this.echoMic1Slider.setProgress(status.getTreble());
        this.volumeMic2Slider.setProgress(status.getLoudness());
        this.echoMic2Slider.setProgress(status.getSurround());
        this.mediaVolumeSlider.setProgress(status.getFade());
        this.auxVolumeSlider.setProgress(status.getBalance());
        this.masterVolumeSlider.setProgress(status.getVolume());
    }

    private void refreshToneSliders() {
        BleDeviceBase device = this.bleManager.getSelectedDevice();
        if (device == null) {
            return;
        }

        byte tone = device.getStoredDataStatus().getEqSettings().preset;
        // The & 240 mask also removes the sign extension of the byte, so 0xC5 gives treble 12 and
        // bass 5, and both stay within 0 to 15.
        this.trebleSlider.setProgress((tone & 240) >> 4);
        this.bassSlider.setProgress(tone & 15);
    }

    /**
     * typeNone marks a slider that sends no volume packet. The other constants each select one
     * byte position in VolumeCommandSender.
     */
    private enum ControlVolume9BytesType {
        typeNone,
        typeVolume,
        typeVolumeMic1,
        typeVolumeMic1Echo,
        typeVolumeMic2,
        typeVolumeMic2Echo,
        typeVolumeAux,
        typeVolumeMedia;
    }

    private static final class VolumeCommandSender {
        // Only the byte for the given type carries the value; all others stay -1.
        private static void sendVolume(MonsterBleController manager, byte value, ControlVolume9BytesType type) {
            // Positions are master 0, mic1 1, mic1 echo 2, mic2 3, mic2 echo 4, aux 5 and media 6.
            // Two trailing zero bytes follow. For example, mic2 at 20 sends -1, -1, -1, 20, -1,
            // -1, -1, 0, 0.
            byte bytes0 = -1;
            byte bytes1 = -1;
            byte bytes2 = -1;
            byte bytes3 = -1;
            byte bytes4 = -1;
            byte bytes5 = -1;
            byte bytes6 = -1;
            switch (type) {
                case typeVolumeMic1: {
                    bytes1 = value;
                }
                break;
                case typeVolumeMic1Echo: {
                    bytes2 = value;
                }
                break;
                case typeVolumeMic2: {
                    bytes3 = value;
                }
                break;
                case typeVolumeMic2Echo: {
                    bytes4 = value;
                }
                break;
                case typeVolumeAux: {
                    bytes5 = value;
                }
                break;
                case typeVolumeMedia: {
                    bytes6 = value;
                }
                break;
                case typeVolume: {
                    bytes0 = value;
                }
                break;
            }

            // The device is looked up only after the bytes are built. With none selected, the
            // packet is discarded.
            BleDeviceBase device = manager.getSelectedDevice();
            if (device == null) {
                return;
            }

            manager.sendExtendedPacket(device.getAddress(), bytes0, bytes1, bytes2, bytes3, bytes4, bytes5, bytes6, (byte) 0, (byte) 0);
        }
    }


    /**
     * The weak reference keeps a queued message from holding the fragment in memory. The main
     * looper makes slider updates run on the UI thread, whatever thread posted the message.
     */
    private static final class MainThreadHandler extends Handler {
        private final WeakReference<PAEQSourceFragment> fragmentRef;

        private MainThreadHandler(PAEQSourceFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<PAEQSourceFragment>(fragment);
        }

        @Override public void handleMessage(Message message) {
            // If the fragment has already been collected, the message is ignored.
            PAEQSourceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // What codes other than 100 and 104 fall through and do nothing.
            switch (message.what) {
                case 100: {
                    fragment.refreshToneSliders();
                }
                break;
                case 104: {
                    fragment.refreshVolumeSliders();
                }
                break;
            }
        }
    }
}
