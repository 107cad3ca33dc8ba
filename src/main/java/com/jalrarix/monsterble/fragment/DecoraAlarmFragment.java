/*
 * Edits one numbered alarm and saves it either to the connected device over BLE or to a matching
 * alarm inside the app. The caller sets the alarm number first. Each time the page becomes
 * visible, it loads that alarm's slot from the selected device's stored alarm backup into the time
 * pickers, the sound and repeat buttons, and the alarmSource and repeatType fields. Taps on the
 * sound and repeat buttons update those two fields. Save writes the time and both fields back into
 * the same backup slot. Alarms 1 and 2 then send the whole backup to the device; higher numbers
 * update the app alarm whose label matches, then the page pops.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.NumberPickerView;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.util.Calendar;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import util.Logger;
import helper.AlarmManagerHelper;
import helper.SoundPreviewPlayer;

public class DecoraAlarmFragment extends SupportFragment {
    /**
     * Set from the activity in onCreate and returned by the getContext override below, so
     * getContext returns null until onCreate has run.
     */
    private Context context;
    private View rootView;
    private TextView titleText, backText, alarmTypeText, sound1Text, sound2Text, soundFmText,
            repeatOnceText, repeatWorkDayText, repeatEveryDayText, repeatWeekendText;

    private NumberPickerView hourPicker, minutePicker, halfDayPicker;

    private Button saveButton;

    /**
     * One-based alarm number: it picks backup slot alarmNumber - 1, values below 3 are device
     * alarms, and 3 and above are app alarms.
     */
    private int alarmNumber;

    private MonsterBleController bleController = MonsterBleController.getInstance();

    /**
     * Current sound and repeat choices. loadAlarmToViews seeds them from the stored slot, so
     * saving without tapping any button writes the stored values back unchanged.
     */
    private MonsterStoredDataStatus.AlarmControlSource alarmSource;
    private MonsterStoredDataStatus.AlarmControlRepeatType repeatType;

    private AlarmManagerHelper alarmHelper;
    private SoundPreviewPlayer configStore;

    /**
     * Used by both the hour and minute pickers, but only an hour change moves the half-day picker.
     * For example, hour 11 to 12 scrolls it to its maximum (1), and 12 to 11 scrolls it to its
     * minimum (0).
     */
    private NumberPickerView.OnValueChangedListener pickerListener = new NumberPickerView.OnValueChangedListener() {
        @Override
        public void onValueChanged(NumberPickerView picker, int oldVal, int newVal) {
            Logger.debug("oldVal = " + oldVal + ", newVal = " + newVal);
            Logger.debug("getMinValue = " + halfDayPicker.getMinValue() + ", getMaxValue = " + halfDayPicker.getMaxValue());

            if (picker == hourPicker) {
                if (newVal >= 12) {
                    halfDayPicker.scrollToValue(halfDayPicker.getMaxValue());
                } else {
                    halfDayPicker.scrollToValue(halfDayPicker.getMinValue());
                }
            }
            // Called on every hour or minute change, not only when a sound preview was started.
            configStore.release();
        }
    };


    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
            // Runs for every tapped view, including views that return below without popping.
            configStore.release();

            // Back and save both fall through to pop(); any other view returns before it.
            if (view == backText) {
                // Back only closes the page
            } else if (view == saveButton) {
                saveAlarmSettings();

            } else {
                return;
            }
            pop();
        }
    };

    /**
     * Writes the picked values into the shared backup slot before either branch runs, so both
     * branches read them back from that slot. With no selected device it returns without saving,
     * but the click handler still pops the page.
     */
    private void saveAlarmSettings () {
        BleDeviceBase targetDevice = bleController.getSelectedDevice();
        if (targetDevice == null)
            return;

        MonsterStoredDataStatus storedStatus = targetDevice.getStoredDataStatus();
        // For example, alarm 1 edits slot 0. The slot belongs to the device's stored status, so
        // these edits stay there even for app alarms that are never sent.
        MonsterStoredDataStatus.AlarmControlItem alarmBackup = storedStatus.getAlarmControlBackup().getAlarm(alarmNumber - 1);

        // The hour picker is limited to 0–23 and the minute picker to 0–59, so both values fit in
        // a byte without loss.
        alarmBackup.setHour((byte) hourPicker.getValue());
        alarmBackup.setMinute((byte) minutePicker.getValue());
        alarmBackup.setRepeatType(repeatType);
        alarmBackup.setSource(alarmSource);

        Logger.debug("hour = " + hourPicker.getValue() + ", min = " + minutePicker.getValue());

        if (alarmNumber < 3) {
            sendAlarmBackup();
        } else {
            // App alarm
            String alarmLabel = getContext().getResources().getString(R.string.decora_app_alarm_label, alarmNumber);
            List<Alarm> alarmList = Alarm.getAlarms(getContext().getContentResolver(),
                    "label=?", new String[] {alarmLabel});
            Logger.debug("alarmNumber = " + alarmNumber + ", alarmList = " + alarmList);
            // If no alarm has that label, only the backup slot has changed.
            if (!alarmList.isEmpty()) {
                // Only the first matching alarm is updated. Any further alarms with the same label
                // are left as they are.
                Alarm alarm = alarmList.get(0);
                alarm.hour = alarmBackup.getHour();
                alarm.minutes = alarmBackup.getMinute();

                Uri alarmSoundUri;
                // Buzzer2 maps to the second bundled sound. Buzzer1 and FM both take the else
                // branch and get the first sound.
                if (alarmBackup.getSource() == MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer2) {
                    alarmSoundUri = Uri.parse(String.format("android.resource://%s/%d", getContext().getPackageName(), R.raw.alarm_sound_2));
                } else {
                    alarmSoundUri = Uri.parse(String.format("android.resource://%s/%d", getContext().getPackageName(), R.raw.alarm_sound_1));
                }
                alarm.alert = alarmSoundUri;

                // setDays only adds days, so the old repeat days are cleared first.
                alarm.daysOfWeek.clear();
                switch (alarmBackup.getRepeatType()) {
                    case AlarmControlRepeatTypeEveryDay:
                        // 127 is binary 1111111, with all seven low bits set, which matches the
                        // every-day choice.
                        alarm.daysOfWeek.setBits(127);
                        break;
                    case AlarmControlRepeatTypeWorkDay:
                        alarm.daysOfWeek.setDays(true, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);
                        break;
                    case AlarmControlRepeatTypeWeekendDay:
                        alarm.daysOfWeek.setDays(true, Calendar.SATURDAY, Calendar.SUNDAY);
                        break;
                    default:
                        // Once, and any other repeat type, leaves no days set.
                        alarm.daysOfWeek.clear();
                        break;
                }

                alarmHelper.updateAlarm(alarm);
            }
        }
    }

    /**
     * Sends the whole backup, not just the edited slot, so every alarm held in it goes to the
     * device together. It looks up the selected device again and does nothing if there is none.
     */
    private void sendAlarmBackup() {
        BleDeviceBase targetDevice = bleController.getSelectedDevice();
        if (targetDevice == null)
            return;

        MonsterStoredDataStatus storedStatus = targetDevice.getStoredDataStatus();

        MonsterStoredDataStatus.AlarmControlInfo alarmBackup = storedStatus.getAlarmControlBackup();

        bleController.sendAlarmClock(targetDevice.getAddress(), alarmBackup);
    }

    /**
     * Highlights only the tapped sound button and stores its tag as the alarm source. Only the two
     * buzzer buttons start a preview; FM returns before the player is touched.
     */
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));

            sound1Text.setSelected(false);
            sound2Text.setSelected(false);
            soundFmText.setSelected(false);

            view.setSelected(true);
            // The tags are set in onCreateView. A view without a source tag would be highlighted
            // but would leave alarmSource unchanged.
            if (view.getTag() instanceof MonsterStoredDataStatus.AlarmControlSource)
                alarmSource = (MonsterStoredDataStatus.AlarmControlSource) view.getTag();

            String alarmSoundPath =  null;
            String packagePath = getContext().getPackageName();

            if (view == sound1Text) {
                alarmSoundPath = String.format("android.resource://%s/%d",
                        packagePath, R.raw.alarm_sound_1);

            } else if (view == sound2Text) {
                alarmSoundPath = String.format("android.resource://%s/%d",
                        packagePath, R.raw.alarm_sound_2);
            } else {
                return;
            }
            // The player is released before each new preview, so the next sound starts on a
            // released player.
            configStore.release();
            configStore.playSound(Uri.parse(alarmSoundPath));
        }
    };

    /**
     * Same single-choice pattern as the sound buttons: the tapped view's repeat-type tag becomes
     * repeatType, which saveAlarmSettings later writes.
     */
    private View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));

            repeatOnceText.setSelected(false);
            repeatWorkDayText.setSelected(false);
            repeatEveryDayText.setSelected(false);
            repeatWeekendText.setSelected(false);

            view.setSelected(true);

            if (view.getTag() instanceof MonsterStoredDataStatus.AlarmControlRepeatType)
                repeatType = (MonsterStoredDataStatus.AlarmControlRepeatType) view.getTag();

            configStore.release();
        }
    };

    /**
     * Needs the views from onCreateView, so it runs from onSupportVisible. With no selected device
     * the pickers and buttons keep their previous state.
     */
    private void loadAlarmToViews() {
        BleDeviceBase targetDevice = bleController.getSelectedDevice();
        if (targetDevice == null)
            return;

        MonsterStoredDataStatus storedStatus = targetDevice.getStoredDataStatus();

        MonsterStoredDataStatus.AlarmControlInfo alarmBackup = storedStatus.getAlarmControlBackup();
        MonsterStoredDataStatus.AlarmControlItem alarmItem = alarmBackup.getAlarm(alarmNumber - 1);
        int alarmHour = alarmItem.getHour();
        int alarmMin = alarmItem.getMinute();

        hourPicker.setValue(alarmHour);
        minutePicker.setValue(alarmMin);
        // Reads the picker value back instead of alarmHour, so the half-day position matches what
        // the picker actually shows.
        if (hourPicker.getValue() >= 12) {
            halfDayPicker.scrollToValue(halfDayPicker.getMaxValue());
        } else {
            halfDayPicker.scrollToValue(halfDayPicker.getMinValue());
        }

        sound1Text.setSelected(false);
        sound2Text.setSelected(false);
        soundFmText.setSelected(false);

        // For an unrecognized source the first sound button is highlighted, but alarmSource still
        // keeps the stored value.
        alarmSource = alarmItem.getSource();
        switch (alarmItem.getSource()) {
            case AlarmControlSourceBuzzer2:
                sound2Text.setSelected(true);
                break;
            case AlarmControlSourceFM:
                soundFmText.setSelected(true);
                break;
            case AlarmControlSourceBuzzer1:
            default:
                sound1Text.setSelected(true);
                break;
        }

        repeatOnceText.setSelected(false);
        repeatWorkDayText.setSelected(false);
        repeatEveryDayText.setSelected(false);
        repeatWeekendText.setSelected(false);

        repeatType = alarmItem.getRepeatType();
        switch (alarmItem.getRepeatType()) {
            case AlarmControlRepeatTypeWorkDay:
                repeatWorkDayText.setSelected(true);
                break;
            case AlarmControlRepeatTypeEveryDay:
                repeatEveryDayText.setSelected(true);
                break;
            case AlarmControlRepeatTypeWeekendDay:
                repeatWeekendText.setSelected(true);
                break;
            case AlarmControlRepeatTypeOnce:
            default:
                repeatOnceText.setSelected(true);
                break;
        }

        // INVISIBLE hides the FM option for app alarms while keeping its space in the layout.
        if (soundFmText != null)
            soundFmText.setVisibility(alarmNumber >= 3 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * May be called before the view exists. In that case soundFmText is null here, and
     * loadAlarmToViews sets the visibility later.
     */
    public void setAlarmNumber(int alarmNumber) {
        this.alarmNumber = alarmNumber;
        if (soundFmText != null)
            soundFmText.setVisibility(alarmNumber >= 3 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        // Title, alarm-type label and loaded values are refreshed on every show, so a number set
        // while the page was hidden takes effect here.
        titleText.setText(getString(R.string.decora_alarm_toolbar_title, alarmNumber));
        alarmTypeText.setText(alarmNumber >= 3 ? R.string.decora_alarm_app_alarm : R.string.decora_alarm_device_alarm);
        loadAlarmToViews();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is captured before onCreateView, where getContext is first used.
        context = _mActivity;
        alarmHelper = new AlarmManagerHelper(context);
        configStore = new SoundPreviewPlayer(context, "decoraAlarmConfig");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent container.
        rootView = inflater.inflate(R.layout.fragment_decora_alarm, null);

        titleText = rootView.findViewById(R.id.toolbarTxtMode);
        backText = rootView.findViewById(R.id.toolbarTxtBack);

        TypeFaceUtil.applyTypeFace(getContext(), backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        backText.setOnClickListener(actionClickListener);

        saveButton = rootView.findViewById(R.id.btnSaveAlarm);
        saveButton.setOnClickListener(actionClickListener);

        sound1Text = rootView.findViewById(R.id.txtSound1);
        sound2Text = rootView.findViewById(R.id.txtSound2);
        soundFmText = rootView.findViewById(R.id.txtSoundFM);

        sound1Text.setOnClickListener(soundClickListener);
        sound2Text.setOnClickListener(soundClickListener);
        soundFmText.setOnClickListener(soundClickListener);

        // These tags are the values the sound click listener copies into alarmSource; the repeat
        // tags below work the same way for repeatType.
        sound1Text.setTag(MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer1);
        sound2Text.setTag(MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer2);
        soundFmText.setTag(MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceFM);

        repeatOnceText = rootView.findViewById(R.id.txtRepeatOnce);
        repeatWorkDayText = rootView.findViewById(R.id.txtRepeatWorkDay);
        repeatEveryDayText = rootView.findViewById(R.id.txtRepeatEveryDay);
        repeatWeekendText = rootView.findViewById(R.id.txtRepeatWeekend);

        repeatOnceText.setOnClickListener(repeatClickListener);
        repeatWorkDayText.setOnClickListener(repeatClickListener);
        repeatEveryDayText.setOnClickListener(repeatClickListener);
        repeatWeekendText.setOnClickListener(repeatClickListener);

        repeatOnceText.setTag(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeOnce);
        repeatWorkDayText.setTag(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeWorkDay);
        repeatEveryDayText.setTag(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeEveryDay);
        repeatWeekendText.setTag(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeWeekendDay);

        hourPicker = rootView.findViewById(R.id.picker_hour);
        minutePicker = rootView.findViewById(R.id.picker_minute);
        halfDayPicker = rootView.findViewById(R.id.picker_half_day);

        // A 24-hour picker. The half-day picker below only mirrors whether the hour is 12 or more.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        // Touch is disabled, so the half-day value changes only through the hour listener and
        // loadAlarmToViews.
        halfDayPicker.setTouchEnabled(false);
        halfDayPicker.setMinValue(0);
        halfDayPicker.setMaxValue(1);

        // The half-day picker gets no listener, so its programmatic scrolls trigger nothing here.
        hourPicker.setOnValueChangedListener(pickerListener);
        minutePicker.setOnValueChangedListener(pickerListener);

        alarmTypeText = rootView.findViewById(R.id.txtAlarmType);

        return rootView;
    }

}
