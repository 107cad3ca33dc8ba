/*
 * Shows and controls the FM/AM radio of the selected BLE device. A circular seek bar maps its
 * progress to a frequency, and buttons tune, seek, scan and recall presets. A mute box and, for PA
 * products, volume controls send volume bytes. Device data arrives through a GATT callback that is
 * registered only while the fragment is visible; it posts messages to a main-looper handler, which
 * redraws the frequency, syncs mute and volume, or acts on the outcome of the band dialog. When no
 * usable frequency is known, a dash blink fills the readout, and ending the blink redraws the
 * frequency from the seek bar.
 */
package com.jalrarix.monsterble.fragment;

import app.holder.ShowEqFragmentEvent;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.gatt.GattDataCallback;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;
import util.Logger;
import org.greenrobot.eventbus.EventBus;

public class FMAMFragment extends SupportFragment {

    /**
     * Posted when volume data arrives for the selected device, and handled by syncStatus.
     */
    private static final int MSG_WHAT_SYNCUPDATE = 100;
    /**
     * Posted when system_state data arrives for the selected device, and handled by
     * onRadioModeChanged.
     */
    private static final int MSG_WHAT_RADIOMODEUPDATE = 101;
    /**
     * Posted by Cancel in the band dialog; the handler sends the seek bar's current frequency to
     * the device.
     */
    private static final int MSG_WHAT_UPDATE_FM = 300;
    /**
     * Posted by OK in the band dialog; the handler posts a ShowEqFragmentEvent on the default
     * EventBus.
     */
    private static final int MSG_WHAT_LEAVE_RADIO = 310;
    /**
     * Band chosen while no device is selected, set from the band switch. Only refreshDisplay's
     * no-device branch reads it.
     */
    private boolean fm;
    private FragmentHandler handler;
    private TextView muteText;
    private TextView nextText;
    private TextView previousText;
    private TextView presetsText;
    private TextView frequencyValueText;
    private TextView frequencyTypeText;
    private TextView frequencyUnitText;
    private SwitchCompat bandSwitch;
    private View switchLayout;
    private CircularSeekBar frequencySeekBar;
    private View paButtonsLayout;
    private View rr4ButtonsLayout;
    private View rrxButtonsLayout;
    private View decoraButtonsLayout;
    private View soundLayout;
    private CheckBox muteCheckBox;
    private AlertDialog confirmDialog;
    private AlertDialog presetDialog;

    private MultiSlider volumeSlider;
    private ImageView volumeUpButton;
    private ImageView volumeDownButton;

    private Button presetButton1;
    private Button presetButton2;
    private Button presetButton3;
    private Button presetButton4;
    private Button presetButton5;
    private Button presetButton6;
    private Button presetButton7;
    private Button presetButton8;
    private Button presetButton9;
    private Button presetButton10;
    private Button extraPresetButton = null;
    /**
     * Preset buttons found in the visible button layout, plus extraPresetButton. Null entries,
     * from ids missing in that layout or the unset extra slot, are skipped wherever the list is
     * walked.
     */
    private List<Button> presetButtons = new ArrayList<>();

    private ImageView favoriteButton;
    private ImageView nextButton;
    private ImageView previousButton;
    /**
     * Non-null only while a blink runs. stopBlink nulls it, and refreshDisplay tests it so that it
     * does not restart a running blink.
     */
    private ValueAnimator blinkAnimator;
    private MonsterBleController deviceManager = MonsterBleController.getInstance();
    private Context context;
    private View rootView;
    /**
     * Returning true consumes the long press, so the button's click handler does not also run. A
     * long press on previous or next starts the dash blink and a station scan in that direction.
     */
    private View.OnLongClickListener seekLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == previousButton || v == nextButton) {
                startBlink(v == previousButton, true);
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * The clicked view is disabled for the length of its click animation, which blocks repeat
     * taps. Previous and next step the seek bar and ask the device to seek; the heart button opens
     * the preset picker.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (v == previousButton) {
                tunePrevious();
            } else if (v == nextButton) {
                tuneNext();
            } else if (v == favoriteButton) {
                showPresetDialog();
            }
        }
    };
    /**
     * The button's own label is the preset number. For example, text "3" calls applyPreset(3), and
     * a label that is not all digits is ignored. Any running blink is ended first.
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);
            stopBlink();
            if (!(v instanceof TextView))
                return;
            String text = ((TextView) v).getText().toString();
            if (TextUtils.isDigitsOnly(((TextView) v).getText().toString())) {
                //a numerical preset button was clicked
                int presetNumber = Integer.decode(text);
                applyPreset(presetNumber);
            }
        }
    };
    /**
     * A change to the mute box sends the volume with or without the mute bit. A change to the band
     * switch sends the stored frequency of the newly chosen band when a device is selected, or
     * only records the band in fm when none is, and then redraws.
     */
    private CompoundButton.OnCheckedChangeListener modeCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == muteCheckBox) {
                applyMute();
            } else if (buttonView == bandSwitch) {
                stopBlink();
                BleDeviceBase device = deviceManager.getSelectedDevice();
                if (device != null) {
                    if (isChecked) {
                        int frequency = device.getStoredDataStatus().getFmFrequency();
                        MonsterBleController.getInstance().setFmFrequency(device.getAddress(), frequency);
                        byte cmd[] = new byte[4];
                        // The frequency is sent big-endian in bytes 1 and 2. For example, FM 1015
                        // is 0x03F7, which gives {0x84, 0x03, 0xF7, 0}; the AM branch differs only
                        // in the first byte.
                        int hexFrequency = frequency & 0xffff;
                        cmd[0] = (byte) 0x84;
                        cmd[1] = (byte) ((hexFrequency >> 8) & 0xff);
                        cmd[2] = (byte) (hexFrequency & 0xff);
                        cmd[3] = 0;
                        device.sendData(MonsterGattServiceAttr.system_state, cmd, MonsterDataActionType.DATA_WRITE);
                    } else {
                        int frequency = device.getStoredDataStatus().getAmFrequency();
                        MonsterBleController.getInstance().setAmFrequency(device.getAddress(), frequency);
                        byte cmd[] = new byte[4];
                        int hexFrequency = frequency & 0xffff;
                        cmd[0] = (byte) 0x85;
                        cmd[1] = (byte) ((hexFrequency >> 8) & 0xff);
                        cmd[2] = (byte) (hexFrequency & 0xff);
                        cmd[3] = 0;
                        device.sendData(MonsterGattServiceAttr.system_state, cmd, MonsterDataActionType.DATA_WRITE);
                    }
                } else {
                    setFm(isChecked);
                }
                refreshDisplay();
            }
        }
    };
    /**
     * Dragging only redraws the readout (apply false). Releasing the thumb sends the frequency
     * once. Programmatic progress changes are ignored, so refreshDisplay's setProgress calls do
     * not echo commands back to the device.
     */
    private CircularSeekBar.OnSeekBarChangeListener seekBarListener = new CircularSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {
            updateFrequency(seekBar.getProgress(), true);
            Logger.debug("onStopTrackingTouch");
        }

        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            stopBlink();
            updateFrequency(progress, false);
        }

        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            Logger.debug("onStartTrackingTouch");
        }
    };
    /**
     * Steps the PA volume by one within the slider's min and max. Nothing is sent at either limit,
     * so a tap on volume-up at max does nothing.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            boolean changed = false;

            // volumeSlider is assigned only for PA products in onCreateView, and only those
            // products show these buttons.
            int progress = volumeSlider.getProgress();
            if (v == volumeUpButton) {
                if (progress < volumeSlider.getMax()) {
                    progress += 1;
                    changed = true;
                }
            } else if (v == volumeDownButton) {
                if (progress > volumeSlider.getMin()) {
                    progress -= 1;
                    changed = true;
                }
            }
            if (changed) {
                setVolume(progress);
                volumeSlider.setProgress(progress);
            }
        }
    };
    /**
     * Ignores data with no attribute, with no address, or from a device other than the selected
     * one. The UI work is handed to the handler, which runs on the main looper.
     */
    private GattDataCallback statusListener = new GattDataCallback() {


        @Override
        public void onGattData(final String address, MonsterGattServiceAttr attr, byte[] value, int tag, MonsterDataActionType action) {
            if (attr == null || TextUtils.isEmpty(address))
                return;
            BleDeviceBase device = deviceManager.getSelectedDevice();
            if (device == null) {
                return;
            }
            if (!address.equals(device.getAddress())) {
                return;
            }
            switch (attr) {
                case system_state:
                    handler.sendEmptyMessage(MSG_WHAT_RADIOMODEUPDATE);
                    break;
                case volume:
                    handler.sendEmptyMessage(MSG_WHAT_SYNCUPDATE);
                    break;
            }
        }
    };

    /**
     * Saves the current station to the given 1-based preset slot; the picker passes which + 1.
     * With no device selected, an empty address is passed on.
     */
    private void selectPreset(int presetNumber) {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }
        deviceManager.storePreset(address, (byte) presetNumber);
        favoriteButton.setSelected(true);

    }

    /**
     * Recalls a stored preset, as opposed to selectPreset, which stores one. The heart is lit
     * because the station now comes from a preset.
     */
    private void applyPreset(int presetNumber) {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }
        deviceManager.tuneToPreset(address, (byte) presetNumber);
        favoriteButton.setSelected(true);
    }

    /**
     * Used by single taps on previous and next after the seek bar has been stepped locally. The
     * heart is unlit because the station may no longer match a preset.
     */
    private void seekStation(boolean back) {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }

        deviceManager.seekStation(address, back);
        favoriteButton.setSelected(false);
    }

    /**
     * Used by long presses together with the blink. The heart is unlit as in seekStation.
     */
    private void scanStation(boolean back) {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }
        deviceManager.scanStation(address, back);
        favoriteButton.setSelected(false);
    }

    /**
     * Called only with frequencies already clamped by updateFrequency: tenths of MHz for FM and
     * kHz for AM.
     */
    private void setFrequency(boolean fm, int frequency) {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }
        if (fm) {
            deviceManager.setFmFrequency(address, frequency);
        } else {
            deviceManager.setAmFrequency(address, frequency);
        }
        //unlight the favorite button
        favoriteButton.setSelected(false);

    }

    /**
     * Returns the activity captured in onCreate, so this is null before onCreate runs.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Does nothing without a device. The volume level comes from stored status, so muting keeps
     * the level; for example, a stored volume of 20 (0x14) is sent as 0x94 when the box is
     * checked.
     */
    private void applyMute() {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        byte volume = (byte) device.getStoredDataStatus().getVolume();
        if (muteCheckBox.isChecked()) {
            // the high bit of the volume byte flags mute
            volume |= 0x80;
        }
        deviceManager.setVolume(address, volume);
    }

    /**
     * The int is cast to a byte, so only values up to 127 keep the mute bit clear; the slider's
     * range bounds what is passed.
     */
    private void setVolume(int volume) {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }
        deviceManager.setVolume(address, (byte) volume);
    }

    /**
     * Called once the device reports AM or FM, so a pending band question disappears by itself.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Runs ValueAnimator 0..4 over 1000 ms with 60 repeats, which is about 61 s in all. On each
     * update, the slot equal to the animated value is blanked in a four-dash string, so value 1
     * shows "- --" and value 4 shows "----". A blink already running is ended first. With scan
     * true, a station scan is also started in the given direction.
     */
    private void startBlink(final boolean back, boolean scan) {
        stopBlink();
        final byte[] ret = new byte[4];
        blinkAnimator = ValueAnimator.ofInt(0, 4);
        blinkAnimator.setDuration(1000L);
        blinkAnimator.setRepeatCount(60);
        blinkAnimator.setInterpolator(new LinearInterpolator());
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                for (int i = 0; i < ret.length; i++) {
                    if (value == i) {
                        ret[i] = ' ';
                    } else {
                        ret[i] = '-';
                    }
                }
                frequencyValueText.setText(new String(ret));
            }
        });
        // Both a natural finish after all the repeats and an early end() from stopBlink reach
        // onAnimationEnd. That is how the readout gets its real frequency back.
        blinkAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //refresh display
                updateFrequency(frequencySeekBar.getProgress(), false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        blinkAnimator.start();

        if (scan) {
            scanStation(back);
        }
    }

    /**
     * end(), not cancel(), is used so that onAnimationEnd runs and replaces the dashes with the
     * seek bar's frequency.
     */
    private void stopBlink() {
        if (blinkAnimator != null) {
            blinkAnimator.end();
            blinkAnimator = null;
        }
    }

    /***
     * Update the display
     */
    private void refreshDisplay() {
        // PA, Retro/Decora, Liu retro, RRx, RRx-change and RR270 products are always drawn as FM,
        // the same set isFmSelected forces. Other devices follow the reported radio mode; an
        // unknown mode sends the seek bar's frequency to the device and returns.
        MonsterStoredDataStatus.MSDSRadioMode mode;
        int frequency = 0;

        BleDeviceBase device = deviceManager.getSelectedDevice();
        if (device != null) {
            MonsterStoredDataStatus status = device.getStoredDataStatus();
            frequency = status.getFrequency();
            // The listener is detached around setChecked so that a programmatic change does not
            // run applyMute and send a volume command.
            muteCheckBox.setOnCheckedChangeListener(null);
            muteCheckBox.setChecked(status.isMuted());
            muteCheckBox.setOnCheckedChangeListener(modeCheckedListener);

            if (deviceManager.isPaProduct() || deviceManager.isRetroAndDecora() ||
                    deviceManager.isLiuRetro() || deviceManager.isRrx() ||
                    deviceManager.isRrxChange() || deviceManager.isRr270() ||
                    status.getRadioMode() == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                mode = MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM;
            } else if (status.getRadioMode() == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) {
                mode = MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM;
            } else {
                // apply is true, so the frequency currently on the seek bar is written to the
                // device, in the band isFmSelected picks.
                updateFrequency(frequencySeekBar.getProgress(), true);
                return;
            }
        } else {
            muteCheckBox.setOnCheckedChangeListener(null);
            muteCheckBox.setChecked(false);
            muteCheckBox.setOnCheckedChangeListener(modeCheckedListener);

            // no device: show the lowest frequency of the selected band
            if (getFm()) {
                frequencySeekBar.setMax(205);
                bandSwitch.setOnCheckedChangeListener(null);
                bandSwitch.setChecked(true);
                bandSwitch.setOnCheckedChangeListener(modeCheckedListener);

                frequencyTypeText.setText(R.string.tab_fmam_fm);
                frequencyUnitText.setText(R.string.tab_fmam_mhz);
                frequencyValueText.setText("87.5");
            } else if (deviceManager.isRr4Anz()) {
                frequencySeekBar.setMax(119);
                bandSwitch.setOnCheckedChangeListener(null);
                bandSwitch.setChecked(false);
                bandSwitch.setOnCheckedChangeListener(modeCheckedListener);

                frequencyTypeText.setText(R.string.tab_fmam_am);
                frequencyUnitText.setText(R.string.tab_fmam_khz);
                frequencyValueText.setText("531");
            } else {
                frequencySeekBar.setMax(119);
                bandSwitch.setOnCheckedChangeListener(null);
                bandSwitch.setChecked(false);
                bandSwitch.setOnCheckedChangeListener(modeCheckedListener);

                frequencyTypeText.setText(R.string.tab_fmam_am);
                frequencyUnitText.setText(R.string.tab_fmam_khz);
                frequencyValueText.setText("520");
            }
            frequencySeekBar.setProgress(0);
            return;
        }

        if (mode == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
            frequencySeekBar.setMax(205);//(1080-875)/1
            // Detaching the listener keeps setChecked from sending a band command back to the
            // device.
            bandSwitch.setOnCheckedChangeListener(null);
            bandSwitch.setChecked(true);
            bandSwitch.setOnCheckedChangeListener(modeCheckedListener);

            frequencyTypeText.setText(R.string.tab_fmam_fm);
            frequencyUnitText.setText(R.string.tab_fmam_mhz);

            // 0 and 0xffff mean the device gave no usable frequency, so dashes blink instead. If a
            // blink is already running it is left alone, so repeated status updates do not restart
            // it.
            if (frequency == 0xffff || frequency == 0) {
                if (blinkAnimator != null) {
                    return;
                }
                startBlink(false, false);
                return;
            } else {
                if (blinkAnimator != null) {
                    stopBlink();
                }
                // The value is in tenths of MHz. For example, 1015 shows "101.5" and sets progress
                // 140; values below 875 are drawn as 875.
                if (frequency < 875) {
                    frequency = 875;
                }
                frequencyValueText.setText("" + (frequency / 10) + "." + (frequency % 10));
                frequencySeekBar.setProgress((frequency - 875) / 1);
                return;
            }
        } else {
            if (deviceManager.isRr4Anz()) {
                frequencySeekBar.setMax(119);//(1602-531)/9
                bandSwitch.setOnCheckedChangeListener(null);
                bandSwitch.setChecked(false);
                bandSwitch.setOnCheckedChangeListener(modeCheckedListener);

                frequencyTypeText.setText(R.string.tab_fmam_am);
                frequencyUnitText.setText(R.string.tab_fmam_khz);
                if (frequency == 0xffff || frequency == 0) {
                    if (blinkAnimator != null) {
                        return;
                    }
                    startBlink(false, false);
                    return;
                } else {
                    if (blinkAnimator != null) {
                        stopBlink();
                    }
                    // The RR4 ANZ AM band uses 9 kHz steps from 531. For example, 999 gives
                    // progress (999-531)/9 = 52, because integer division drops the remainder.
                    if (frequency < 531) {
                        frequency = 531;
                    }
                    frequencyValueText.setText("" + frequency);
                    frequencySeekBar.setProgress((frequency - 531) / 9);
                    return;
                }
            } else {
                frequencySeekBar.setMax(119);//(1710-520)/10
                bandSwitch.setOnCheckedChangeListener(null);
                bandSwitch.setChecked(false);
                bandSwitch.setOnCheckedChangeListener(modeCheckedListener);

                frequencyTypeText.setText(R.string.tab_fmam_am);
                frequencyUnitText.setText(R.string.tab_fmam_khz);
                if (frequency == 0xffff || frequency == 0) {
                    if (blinkAnimator != null) {
                        return;
                    }
                    startBlink(false, false);
                    return;
                } else {
                    if (blinkAnimator != null) {
                        stopBlink();
                    }
                    // The other AM band uses 10 kHz steps from 520. For example, 1000 gives
                    // progress 48.
                    if (frequency < 520) {
                        frequency = 520;
                    }
                    frequencyValueText.setText("" + (frequency));
                    frequencySeekBar.setProgress((frequency - 520) / 10);
                    return;
                }
            }
        }
    }

    /**
     * The product list must match the one in refreshDisplay, or the readout and the frequency sent
     * could be in different bands. For the listed products the band switch is hidden and FM is
     * forced.
     */
    private boolean isFmSelected() {
        if (deviceManager.isPaProduct() || deviceManager.isRetroAndDecora() ||
                deviceManager.isLiuRetro() || deviceManager.isRrx() ||
                deviceManager.isRrxChange() || deviceManager.isRr270()) {
            return true;
        } else {
            return bandSwitch.isChecked();
        }
    }

    /**
     * okMessage and cancelMessage are handler message codes posted on the matching button, and 0
     * or less posts nothing. Any open preset picker is closed first. A call made while a confirm
     * dialog is already showing does nothing, so repeated mode updates do not stack dialogs.
     */
    private void showConfirmDialog(String message, final int okMessage, final int cancelMessage) {
        if (presetDialog != null) {
            presetDialog.dismiss();
            presetDialog = null;
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);
        if (message != null) {
            builder.setMessage(message);
        }
        // The dialog cannot be cancelled, so the user must press one of the two buttons, each of
        // which posts its message.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmDialog = null;
                if (cancelMessage > 0) {
                    handler.sendEmptyMessage(cancelMessage);
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmDialog = null;
                if (okMessage > 0) {
                    handler.sendEmptyMessage(okMessage);
                }
            }
        });

        confirmDialog = builder.create();
        confirmDialog.show();
    }

    private void showBandSwitchDialog() {
        String message;

        // The message chosen depends on the band currently selected in the app.
        String msgFM = getString(R.string.fmam_fm_do_pop);
        String msgAM = getString(R.string.fmam_am_do_pop);

        if (isFmSelected()) {
            message = msgFM;
        } else {
            message = msgAM;
        }
        // OK posts MSG_WHAT_LEAVE_RADIO and Cancel posts MSG_WHAT_UPDATE_FM.
        showConfirmDialog(message, MSG_WHAT_LEAVE_RADIO, MSG_WHAT_UPDATE_FM);
    }

    /**
     * One entry is offered for each non-null preset button. For example, a layout with six buttons
     * offers "Preset 1" to "Preset 6", and picking the third stores slot 3.
     */
    private void showPresetDialog() {
        int n = 0;
        for (Button button : presetButtons) {
            if (button != null) {
                n++;
            }
        }
        String presets[] = new String[n];
        for (int i = 0; i < presets.length; i++) {
            presets[i] = "Preset " + (i + 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Please select preset number");
        builder.setItems(presets, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("which = " + which);
                dialog.dismiss();
                selectPreset(which + 1);
            }
        });

        presetDialog = builder.create();
        presetDialog.show();
    }

    /**
     * The seek bar is stepped one unit and wraps from max back to 0; for example, FM progress 205
     * becomes 0, which is 87.5. The readout is only redrawn locally, and seekStation then asks the
     * device to seek forward.
     */
    private void tuneNext() {
        stopBlink();
        int max = frequencySeekBar.getMax();
        int progress = frequencySeekBar.getProgress();
        progress += 1;
        if (progress > max) {
            progress = 0;
        }
        frequencySeekBar.setProgress(progress);
        updateFrequency(progress, false);
        seekStation(false);
    }

    /**
     * Inverse of refreshDisplay's mapping. FM is progress + 875 in tenths of MHz, clamped to 875
     * to 1080. RR4 ANZ AM is progress*9 + 531, clamped to 531 to 1602. Other AM is progress*10 +
     * 520, clamped to 520 to 1710. For example, FM progress 12 shows "88.7".
     */
    private void updateFrequency(int progress, boolean apply) {
        int frequency;
        if (isFmSelected()) {
            frequency = progress * 1 + 875;
            if (frequency < 875) {
                frequency = 875;
            }
            if (frequency > 1080) {
                frequency = 1080;
            }
            frequencyValueText.setText("" + (frequency / 10) + "." + (frequency % 10));
            // Only released drags, the unknown-mode path and the band dialog's Cancel send the
            // frequency. Taps and blink ends only redraw.
            if (apply) {
                setFrequency(true, frequency);
            }
        } else {
            if (deviceManager.isRr4Anz()) {
                frequency = progress * 9 + 531;
                if (frequency < 531) {
                    frequency = 531;
                }
                if (frequency > 1602) {
                    frequency = 1602;
                }
            } else {
                frequency = progress * 10 + 520;
                if (frequency < 520) {
                    frequency = 520;
                }
                if (frequency > 1710) {
                    frequency = 1710;
                }
            }
            frequencyValueText.setText("" + (frequency));
            if (apply) {
                setFrequency(false, frequency);
            }
        }
    }

    /**
     * Mirror of tuneNext: stepping below 0 wraps to max, and the device is asked to seek backward.
     */
    private void tunePrevious() {
        stopBlink();
        int max = frequencySeekBar.getMax();
        int progress = frequencySeekBar.getProgress();
        progress -= 1;
        if (progress < 0) {
            progress = max;
        }
        frequencySeekBar.setProgress(progress);
        updateFrequency(progress, false);
        seekStation(true);
    }

    /***
     * call when the radio mode has changed.
     */
    private void onRadioModeChanged() {
        MonsterStoredDataStatus.MSDSRadioMode mode;
        BleDeviceBase device = deviceManager.getSelectedDevice();
        if (device == null) {
            return;
        }
        MonsterStoredDataStatus status = device.getStoredDataStatus();
        // AM or FM updates the display and closes any pending band question. Any other mode asks
        // the user whether to stay on the radio.
        mode = status.getRadioMode();
        switch (mode) {
            case MSDSRadioModeAM:
            case MSDSRadioModeFM:
                refreshDisplay();
                dismissConfirmDialog();
                break;
            default:
                //we need to ask the user if he wants AM or FM
                showBandSwitchDialog();
                break;
        }
    }

    /**
     * Runs when volume data arrives. The mute box follows the stored status with its listener
     * detached, and the slider is touched only for PA products, the only ones for which it exists.
     */
    private void syncStatus() {
        BleDeviceBase device = deviceManager.getSelectedDevice();
        if (device == null) {
            return;
        }
        MonsterStoredDataStatus status = device.getStoredDataStatus();
        muteCheckBox.setOnCheckedChangeListener(null);
        muteCheckBox.setChecked(status.isMuted());
        muteCheckBox.setOnCheckedChangeListener(modeCheckedListener);

        if (deviceManager.isPaProduct()) {
            volumeSlider.setProgress(status.getVolume());
        }
    }

    /**
     * The data callback is registered here and removed in onSupportInvisible(), so status updates
     * are only handled while the fragment is visible.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("FMAMFragment~~~~~onSupportVisible");
        deviceManager.addGattDataCallback(statusListener);
        refreshDisplay();
        syncStatus();
        favoriteButton.setSelected(false);
        if (deviceManager.isMeshController()) {
            BleMeshManager mm = (BleMeshManager) deviceManager.getDeviceController();
            mm.setSystemTimerActive(true);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("FMAMFragment == onSupportInvisible");
        deviceManager.removeGattDataCallback(statusListener);
        if (deviceManager.isMeshController()) {
            BleMeshManager mm = (BleMeshManager) deviceManager.getDeviceController();
            mm.setSystemTimerActive(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this._mActivity;
        handler = new FragmentHandler(FMAMFragment.this);
    }

    /**
     * Returns the band recorded while no device is selected.
     */
    public boolean getFm() {
        return fm;
    }

    /**
     * Called by the band switch when no device is selected.
     */
    public void setFm(boolean fm) {
        this.fm = fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fmam, null);
        switchLayout = rootView.findViewById(R.id.layoutSwitchFMAM);
        bandSwitch = (SwitchCompat) rootView.findViewById(R.id.switchFMAM);
        TextView amTxt = (TextView) rootView.findViewById(R.id.switchTxtAM);
        TextView fmTxt = (TextView) rootView.findViewById(R.id.switchTxtFM);
        TypeFaceUtil.applyTypeFace(getContext(), amTxt, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeFace(getContext(), fmTxt, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        muteText = (TextView) rootView.findViewById(R.id.txtMute);
        nextText = (TextView) rootView.findViewById(R.id.txtNext);
        previousText = (TextView) rootView.findViewById(R.id.txtPrevious);
        presetsText = (TextView) rootView.findViewById(R.id.txtPresets);
        frequencyValueText = (TextView) rootView.findViewById(R.id.txtFrequencyValue);
        frequencyTypeText = (TextView) rootView.findViewById(R.id.txtFrequencyType);
        frequencyUnitText = (TextView) rootView.findViewById(R.id.txtFrequencyHZ);

        muteCheckBox = (CheckBox) rootView.findViewById(R.id.checkboxMute);

        favoriteButton = (ImageView) rootView.findViewById(R.id.imgHeart);
        favoriteButton.setOnClickListener(navClickListener);
        nextButton = (ImageView) rootView.findViewById(R.id.imgNext);
        previousButton = (ImageView) rootView.findViewById(R.id.imgPrevious);

        nextButton.setOnClickListener(navClickListener);
        previousButton.setOnClickListener(navClickListener);

        nextButton.setOnLongClickListener(seekLongClickListener);
        previousButton.setOnLongClickListener(seekLongClickListener);

        paButtonsLayout = rootView.findViewById(R.id.layoutBtnPA);
        rr4ButtonsLayout = rootView.findViewById(R.id.layoutBtnRR4);
        rrxButtonsLayout = rootView.findViewById(R.id.layoutBtnRRx);
        decoraButtonsLayout = rootView.findViewById(R.id.layoutBtnDecora);
        soundLayout = rootView.findViewById(R.id.layoutSound);

        paButtonsLayout.setVisibility(View.GONE);
        rr4ButtonsLayout.setVisibility(View.GONE);
        rrxButtonsLayout.setVisibility(View.GONE);
        decoraButtonsLayout.setVisibility(View.GONE);
        soundLayout.setVisibility(View.GONE);
        View showLayout = rr4ButtonsLayout;
        if (deviceManager.isRr4() || deviceManager.isRr4Anz()) {
            showLayout = rr4ButtonsLayout;
        } else if (deviceManager.isPaProduct()) {
            switchLayout.setVisibility(View.GONE);
            showLayout = paButtonsLayout;
            soundLayout.setVisibility(View.VISIBLE);
            volumeDownButton = (ImageView) rootView.findViewById(R.id.volumeSub);
            volumeDownButton.setOnClickListener(volumeClickListener);
            volumeUpButton = (ImageView) rootView.findViewById(R.id.volumeAdd);
            volumeUpButton.setOnClickListener(volumeClickListener);

            volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider);
            volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
                @Override
                public void onStartTrackingTouch(MultiSlider view, MultiSlider.Thumb thumb, int value) {

                }

                @Override
                public void onStopTrackingTouch(MultiSlider view, MultiSlider.Thumb thumb, int value) {
                    Logger.debug("fmam pa volume onStopTrackingTouch value = " + value);
                    setVolume(value);
                }
            });
        } else if (deviceManager.isRetroAndDecora() || deviceManager.isLiuRetro()) {
            switchLayout.setVisibility(View.GONE);
            showLayout = decoraButtonsLayout;
        } else if (deviceManager.isRrx() || deviceManager.isRrxChange() || deviceManager.isRr270()) {
            switchLayout.setVisibility(View.GONE);
            showLayout = rrxButtonsLayout;
        }
        showLayout.setVisibility(View.VISIBLE);
        presetButton1 = (Button) showLayout.findViewById(R.id.btn1);
        presetButton2 = (Button) showLayout.findViewById(R.id.btn2);
        presetButton3 = (Button) showLayout.findViewById(R.id.btn3);
        presetButton4 = (Button) showLayout.findViewById(R.id.btn4);
        presetButton5 = (Button) showLayout.findViewById(R.id.btn5);
        presetButton6 = (Button) showLayout.findViewById(R.id.btn6);
        presetButton7 = (Button) showLayout.findViewById(R.id.btn7);
        presetButton8 = (Button) showLayout.findViewById(R.id.btn8);
        presetButton9 = (Button) showLayout.findViewById(R.id.btn9);
        presetButton10 = (Button) showLayout.findViewById(R.id.btn10);

        presetButtons.clear();
        presetButtons.add(presetButton1);
        presetButtons.add(presetButton2);
        presetButtons.add(presetButton3);
        presetButtons.add(presetButton4);
        presetButtons.add(presetButton5);
        presetButtons.add(presetButton6);
        presetButtons.add(presetButton7);
        presetButtons.add(presetButton8);
        presetButtons.add(presetButton9);
        presetButtons.add(presetButton10);
        presetButtons.add(extraPresetButton);

        for (Button button : presetButtons) {
            if (button != null) {
                button.setOnClickListener(presetClickListener);
                TypeFaceUtil.applyTypeFace(getContext(), button, TypeFaceUtil.TypeFaceMode.HelveticaBold);
            }
        }

        TypeFaceUtil.applyTypeFace(getContext(), muteText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeFace(getContext(), nextText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeFace(getContext(), previousText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeFace(getContext(), presetsText, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeFace(getContext(), frequencyValueText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeFace(getContext(), frequencyTypeText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeFace(getContext(), frequencyUnitText, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        // The seek bar listener is attached last. refreshDisplay, first called from
        // onSupportVisible, sets its max and progress.
        frequencySeekBar = (CircularSeekBar) rootView.findViewById(R.id.seekbarFMAM);
        frequencySeekBar.setOnSeekBarChangeListener(seekBarListener);
        return rootView;
    }

    /**
     * Static with a weak reference, so messages still queued do not keep a destroyed fragment
     * alive; a message that arrives after the fragment is collected is dropped.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<FMAMFragment> fragmentRef;

        private FragmentHandler(FMAMFragment fragment) {
            // Bound to the main looper, so every message is handled on the UI thread, whatever
            // thread posted it.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<FMAMFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FMAMFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_SYNCUPDATE:
                    fragment.syncStatus();
                    break;
                case MSG_WHAT_RADIOMODEUPDATE:
                    fragment.onRadioModeChanged();
                    break;
                case MSG_WHAT_UPDATE_FM:
                    // Cancel in the band dialog keeps the radio and sends the frequency currently
                    // on the seek bar, in the band isFmSelected picks.
                    fragment.updateFrequency(fragment.frequencySeekBar.getProgress(), true);
                    break;
                case MSG_WHAT_LEAVE_RADIO:
                    EventBus.getDefault().post(new ShowEqFragmentEvent());
                    break;
            }
        }
    }
}
