/*
 * Shows and edits the alarm slots kept in the selected BLE device's alarm backup, and sends either
 * those slots or the phone's current time to that device. Slots 0 and 1 appear in two fixed
 * layouts. Slots 2 to 5 are rows of an inner list adapter, and each row is tied to a local app
 * alarm whose label carries the slot number plus one. When the view is created, the local alarms
 * are made if needed and copied into slots 2 to 5. A GATT callback registered while the fragment
 * is visible, and a broadcast receiver registered with the view, keep the screen in step with
 * device replies and fired alarms.
 */
package com.jalrarix.monsterble.fragment;

import org.greenrobot.eventbus.EventBus;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.ezplay2.R;
import app.ble.gatt.GattDataCallback;
import app.holder.ValueHolder;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlInfo;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlItem;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlRepeatType;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlSource;
import com.ti.ble.protocol.MonsterStoredDataStatus.DateTimeInfo;
import util.HexUtil;
import util.Logger;
import helper.AlarmManagerHelper;

import java.util.Calendar;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Lifecycle order matters here. onCreate sets the context and the alarm helper that onCreateView
 * uses, and the receiver that onCreateView registers is released in onDestroyView.
 */
public class DecoraClockFragment extends SupportFragment {
    /**
     * Shared controller instance. Each method reads the selected device through it at the time of
     * use, so a change of device shows up on the next read.
     */
    private MonsterBleController mBleController = MonsterBleController.getInstance();

    private View v;
    private ImageView imgSync;
    private View layoutAlarm1;
    private View layoutAlarm2;
    private SwitchCompat switchAlarm1;
    private SwitchCompat switchAlarm2;
    private ImageView imgIcon1;
    private ImageView imgIcon2;
    private ImageView imgArrow1;
    private ImageView imgArrow2;
    private View layoutArrow1;
    private View layoutArrow2;
    private TextView txtSourceType1;
    private TextView txtSourceType2;
    private TextView txtTime1;
    private TextView txtTime2;
    private TextView txtRepeatType1;
    private TextView txtRepeatType2;
    private TextView txtAM1;
    private TextView txtAM2;
    private TextView txtPM1;
    private TextView txtPM2;

    private ListView listView;
    private AlarmListAdapter mAdapter;
    /**
     * Built in onCreate and used to add, update and reset the local app alarms while the view is
     * created.
     */
    private AlarmManagerHelper mAlarmHelper;

    /**
     * Captured from the hosting activity in onCreate. The click listeners, receivers and adapter
     * setup all reach it, directly or through getContext.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        mAlarmHelper = new AlarmManagerHelper(context);
    }

    /**
     * Returns the context stored in onCreate, which is null until onCreate has run.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container's layout parameters are applied to the root.
        v = inflater.inflate(R.layout.fragment_decora_clock, null);
        imgSync = (ImageView) v.findViewById(R.id.imgSync);
        imgSync.setOnClickListener(clickListener);
        layoutAlarm1 = v.findViewById(R.id.layoutAlarm1);
        layoutAlarm2 = v.findViewById(R.id.layoutAlarm2);
        // Both fixed layouts reuse the same child ids, so every lookup is scoped to its own layout
        // to get the right pair of views.
        switchAlarm1 = (SwitchCompat) layoutAlarm1.findViewById(R.id.switchAlarm);
        switchAlarm2 = (SwitchCompat) layoutAlarm2.findViewById(R.id.switchAlarm);
        imgIcon1 = (ImageView) layoutAlarm1.findViewById(R.id.imgAlarmIcon);
        imgIcon2 = (ImageView) layoutAlarm2.findViewById(R.id.imgAlarmIcon);
        layoutArrow1 = layoutAlarm1.findViewById(R.id.layoutArrow);
        layoutArrow2 = layoutAlarm2.findViewById(R.id.layoutArrow);
        imgArrow1 = (ImageView) layoutAlarm1.findViewById(R.id.imgAlarmArrow);
        imgArrow2 = (ImageView) layoutAlarm2.findViewById(R.id.imgAlarmArrow);
        // Only the second fixed slot gets the black arrow; the first keeps whatever arrow its
        // layout declares.
        imgArrow2.setImageResource(R.drawable.ic_retro_alarm_arrow_black);
        txtSourceType1 = (TextView) layoutAlarm1.findViewById(R.id.txtAlarmSourceType);
        txtSourceType2 = (TextView) layoutAlarm2.findViewById(R.id.txtAlarmSourceType);
        txtTime1 = (TextView) layoutAlarm1.findViewById(R.id.txtAlarmTime);
        txtTime2 = (TextView) layoutAlarm2.findViewById(R.id.txtAlarmTime);
        txtRepeatType1 = (TextView) layoutAlarm1.findViewById(R.id.txtRepeatType);
        txtRepeatType2 = (TextView) layoutAlarm2.findViewById(R.id.txtRepeatType);
        txtAM1 = (TextView) layoutAlarm1.findViewById(R.id.txtAM);
        txtAM2 = (TextView) layoutAlarm2.findViewById(R.id.txtAM);
        txtPM1 = (TextView) layoutAlarm1.findViewById(R.id.txtPM);
        txtPM2 = (TextView) layoutAlarm2.findViewById(R.id.txtPM);
        // Both switches report to switchListener, while both arrows and the sync icon share
        // clickListener.
        switchAlarm1.setOnCheckedChangeListener(switchListener);
        switchAlarm2.setOnCheckedChangeListener(switchListener);
        layoutArrow1.setOnClickListener(clickListener);
        layoutArrow2.setOnClickListener(clickListener);

        listView = (ListView) v.findViewById(R.id.listView);
        // The adapter gets the activity stored in onCreate and keeps it for inflating rows and
        // looking up local alarms.
        mAdapter = new AlarmListAdapter(getContext());
        listView.setAdapter(mAdapter);

        // Four local alarms back list rows 0 to 3, which are device slots 2 to 5.
        int count = 4;
        // Matches every alarm whose label contains App Alarm. If the count is anything but four,
        // for example three after a deletion or eight after duplicates, all matches are deleted
        // and four new alarms are created. Their earlier times and switches are lost.
        List<Alarm> alarmList = Alarm.getAlarms(getContext().getContentResolver(), "label like?", new String[] {"%App Alarm%"});
        if (alarmList.size() != count) {
            for (Alarm alarm : alarmList) {
                Alarm.deleteAlarm(getContext().getContentResolver(), alarm.id);
            }
            alarmList.clear();
            // Labels use i + 3, so i = 0 gives label number 3 for device slot 2. The receiver and
            // updateItemSwitch find alarms by this same number.
            for (int i = 0; i < 4; ++i) {
                Alarm alarm = new Alarm();
                alarm.label = getString(R.string.decora_app_alarm_label, i + 3);
                mAlarmHelper.addAlarm(alarm);
                alarmList.add(alarm);
            }
        }
        // Without a selected device the local alarms still exist, but nothing is copied into the
        // backup.
        BleDeviceBase device = mBleController.getSelectedDevice();
        if (device != null) {
            AlarmControlInfo info = device.getStoredDataStatus().getAlarmControlBackup();
            // found is true only when the saved address equals this device's address. For a new or
            // different device, the address is saved and all four local alarms are reset below.
            String bleAddress = mBleController.loadBleAddress(getContext());
            boolean found = false;
            if (!TextUtils.isEmpty(bleAddress) && bleAddress.equals(device.getAddress())) found = true;
            if (!found) {
                mBleController.saveBleAddress(getContext(), device.getAddress());
            }
            for (int i = 0; i < count; ++i) {
                // The pairing is by list position: slot i + 2 gets whichever alarm sits at index i
                // of the query result or of the freshly built list.
                AlarmControlItem item = info.getAlarm(i+2);
                Alarm alarm = alarmList.get(i);
                if (!found) {
                    // Reset to 00:00, switched off and with no repeat days before saving, so a
                    // newly seen device starts with cleared slots.
                    alarm.hour = 0;
                    alarm.minutes = 0;
                    alarm.enabled = false;
                    alarm.daysOfWeek.clear();
                }
                // Saved even when nothing changed, so the local alarm and the slot agree.
                mAlarmHelper.updateAlarm(alarm);
                // Hour and minute are narrowed to bytes; values in 0 to 23 and 0 to 59 fit
                // unchanged.
                item.setHour((byte)alarm.hour);
                item.setMinute((byte)alarm.minutes);
                item.setEnabled(alarm.enabled);
                item.setSource(AlarmControlSource.AlarmControlSourceBuzzer1);
                // The alert URI text is checked for the decimal resource id of the second sound.
                // If it is present the slot uses the second buzzer; otherwise it stays on the
                // first.
                if (alarm.alert.toString().contains(String.valueOf(R.raw.alarm_sound_2))) {
                    item.setSource(AlarmControlSource.AlarmControlSourceBuzzer2);
                }
                // Once is set first, so the continue below leaves a slot with no recognised days
                // as a one-shot alarm.
                item.setRepeatType(AlarmControlRepeatType.AlarmControlRepeatTypeOnce);
                AlarmControlRepeatType type;
                // The value 127 has all seven low bits set and selects every day. Otherwise day
                // index 2 selects workday and day index 1 selects weekend. They are checked in
                // that order, so a mask with both chooses workday.
                if (alarm.daysOfWeek.getBits() == 127) {
                    type = AlarmControlRepeatType.AlarmControlRepeatTypeEveryDay;
                } else if (alarm.daysOfWeek.isSet(2)) {
                    type = AlarmControlRepeatType.AlarmControlRepeatTypeWorkDay;
                } else if (alarm.daysOfWeek.isSet(1)) {
                    type = AlarmControlRepeatType.AlarmControlRepeatTypeWeekendDay;
                } else {
                    continue;
                }
                item.setRepeatType(type);
            }
        }

        // Listens for the alarm alert so that a fired one-shot list alarm can be switched off in
        // the backup.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrarix.monsterble.alarm.ALARM_ALERT");
        // From SDK 26 on, the receiver is registered with the not-exported flag; older releases
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= 26) {
            getContext().registerReceiver(mAlarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mAlarmReceiver, filter);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. Each created view registers once, so each
        // destroyed view unregisters once.
        getContext().unregisterReceiver(mAlarmReceiver);
    }

    /**
     * Sends every slot of the backup in one call, list slots included. Without a selected device
     * nothing is sent.
     */
    private void pushAlarmSettings() {
        BleDeviceBase device = mBleController.getSelectedDevice();
        if (device == null) return;
        AlarmControlInfo backup = device.getStoredDataStatus().getAlarmControlBackup();
        mBleController.sendAlarmClock(device.getAddress(), backup);
    }

    /**
     * Builds a date-time record from the phone's current local time and sends its first six bytes
     * to the selected device.
     */
    private void syncClock() {
        BleDeviceBase device = mBleController.getSelectedDevice();
        // With no device the address stays empty, and the send below still goes ahead with it.
        String address = "";
        if (device != null) {
            address = device.getAddress();
        }
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        DateTimeInfo info = new DateTimeInfo();
        // Two-digit year, for example 2024 gives 24. A negative result falls back to 18.
        info.year = (byte)(year - 2000);
        if (info.year < 0) info.year = 18;
        // Calendar months count from 0, so March (2) is sent as 3.
        info.month = (byte)(month + 1);
        info.day = (byte)day;
        info.hour = (byte)hour;
        info.minute = (byte)minute;
        info.second = (byte)second;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting one gives Monday 1
        // through Saturday 6, and Sunday's 0 is turned into 7 on the next line.
        info.week = (byte)((byte)dayOfWeek - 1);
        if (info.week <= 0) info.week = 7;
        // When the helper says so, the top bit of the hour byte is set; for example 14 becomes
        // 0x8E.
        if (HexUtil.needsHourFlag(context)) {
            info.hour |= 0x80;
        }

        // The first six bytes are sent only if toBytes returns at least six. A shorter array sends
        // nothing but is still logged below.
        byte[] data = info.toBytes();
        int length = 6;
        if (data.length < length) length = data.length;
        if (length >= 6) {
            mBleController.sendClock(address, data[0], data[1], data[2], data[3], data[4], data[5]);
        }
        // Each byte is masked with 0xff so the log shows it unsigned; for example -114 appears as
        // 0x8e and 142.
        for (int i = 0; i < data.length; i++) {
            Logger.log("data[" + i + "] = 0x" + Integer.toHexString(data[i] & 0xff));
            Logger.log("data[" + i + "] = " + (data[i] & 0xff));
        }
    }

    /**
     * Added in onSupportVisible and removed in onSupportInvisible, so replies reach this fragment
     * only while it is visible.
     */
    private GattDataCallback mCallback = new GattDataCallback() {

        @Override
        public void onGattData(
                String bleAddress,
                MonsterGattServiceAttr attr,
                byte[] parsedRawData,
                int errorCode,
                MonsterDataActionType action) {
            Logger.log("bleAddress = " + bleAddress
                    + ", attr = " + attr
                    + ", value = " + HexUtil.toHexString(parsedRawData)
                    + ", type = " + action);
            // Events without an attribute or address, or from a device other than the selected
            // one, are dropped after being logged.
            if (attr == null || TextUtils.isEmpty(bleAddress)) return;
            BleDeviceBase curDevice = mBleController.getSelectedDevice();
            if (curDevice == null) return;
            if (!bleAddress.equals(curDevice.getAddress())) return;
            switch (attr) {
                // An alarm-clock set reply redraws both fixed slots, their icons and the list. The
                // redraw posts itself to the UI thread, so this callback does not have to run
                // there.
                case alarmclock_set:
                    refreshAlarmViewsAndIcons();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Acts only on user changes, because the refresh methods detach this listener while they set
     * the switches; a redraw therefore sends nothing.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == switchAlarm1) {
                updateAlarm1();
            } else if (buttonView == switchAlarm2) {
                updateAlarm2();
            }
            // Runs after the matching update, so the backup that is sent already holds the new
            // enabled flag.
            pushAlarmSettings();
        }
    };

    /**
     * Shared by both arrow layouts and the sync icon.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays -1 for the sync icon, so only the arrows post an event.
            int position = -1;
            // A new animation is loaded on every click and started on the view that was tapped.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            if (v == layoutArrow1) {
                imgArrow1.startAnimation(animation);
                position = 0;
            } else if (v == layoutArrow2) {
                imgArrow2.startAnimation(animation);
                position = 1;
            } else if (v == imgSync) {
                v.startAnimation(animation);
                syncClock();
            }
            if (position >= 0) {
                // Posts the slot index, 0 or 1, on the default bus. List rows post 2 to 5 through
                // the adapter, so subscribers receive a device slot index in both cases.
                EventBus.getDefault().post(new ValueHolder(position));
            }
        }
    };

    /**
     * Updates slot 0 from its switch. The repeat text and icon follow the switch even with no
     * device, while the enabled flag and the AM or PM marker need the backup. It changes only the
     * backup; switchListener does the sending.
     */
    private void updateAlarm1() {
        txtRepeatType1.setSelected(switchAlarm1.isChecked());
        imgIcon1.setSelected(switchAlarm1.isChecked());
        BleDeviceBase device = mBleController.getSelectedDevice();
        if (device == null) return;
        AlarmControlInfo controlInfo = device.getStoredDataStatus().getAlarmControlBackup();
        AlarmControlItem item = controlInfo.getAlarm(0);
        item.setEnabled(switchAlarm1.isChecked());
        if (switchAlarm1.isChecked()) {
            // Hours 12 to 23 light PM and hours 0 to 11 light AM. Neither is lit while the switch
            // is off.
            if (item.getHour() >= 12) {
                txtAM1.setSelected(false);
                txtPM1.setSelected(true);
            } else {
                txtAM1.setSelected(true);
                txtPM1.setSelected(false);
            }
        } else {
            txtAM1.setSelected(false);
            txtPM1.setSelected(false);
        }
    }

    /**
     * Same as updateAlarm1, but for slot 1 and the second fixed layout.
     */
    private void updateAlarm2() {
        txtRepeatType2.setSelected(switchAlarm2.isChecked());
        imgIcon2.setSelected(switchAlarm2.isChecked());
        BleDeviceBase device = mBleController.getSelectedDevice();
        if (device == null) return;
        AlarmControlInfo controlInfo = device.getStoredDataStatus().getAlarmControlBackup();
        AlarmControlItem item = controlInfo.getAlarm(1);
        item.setEnabled(switchAlarm2.isChecked());
        if (switchAlarm2.isChecked()) {
            if (item.getHour() >= 12) {
                txtAM2.setSelected(false);
                txtPM2.setSelected(true);
            } else {
                txtAM2.setSelected(true);
                txtPM2.setSelected(false);
            }
        } else {
            txtAM2.setSelected(false);
            txtPM2.setSelected(false);
        }
    }

    /**
     * Redraws slots 0 and 1 and the list from the backup on the UI thread. It leaves the selected
     * state of the repeat texts and icons as it was. Called each time the fragment becomes
     * visible.
     */
    private void refreshAlarmViews() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDeviceBase device = mBleController.getSelectedDevice();
                if (device == null) return;
                AlarmControlInfo controlInfo = device.getStoredDataStatus().getAlarmControlBackup();
                AlarmControlItem item1 = controlInfo.getAlarm(0);
                AlarmControlItem item2 = controlInfo.getAlarm(1);
                String time1 = item1.getTimeText();
                String time2 = item2.getTimeText();
                String repeatType1 = item1.getRepeatType().getName();
                String repeatType2 = item2.getRepeatType().getName();
                boolean alarm1 = item1.isEnabled();
                boolean alarm2 = item2.isEnabled();
                String source1 = item1.getSource().getName();
                String source2 = item2.getSource().getName();

                // Turns the 24-hour text into 12-hour form: 00:05 gives 12:05, 17:30 gives 05:30,
                // and 12:00 stays 12:00. Text that does not split into exactly two parts shows
                // 00:00. The minute part is copied as given.
                String[] strings = time1.split(":");
                if (strings.length != 2) time1 = "00:00";
                else {
                    int hour = Integer.valueOf(strings[0]);
                    if (hour == 0) hour = 12;
                    else if (hour > 12) hour -= 12;
                    if (hour < 10) time1 = "0" + hour + ":" + strings[1];
                    else time1 = "" + hour + ":" + strings[1];
                }
                // Same conversion for slot 1.
                strings = time2.split(":");
                if (strings.length != 2) time2 = "00:00";
                else {
                    int hour = Integer.valueOf(strings[0]);
                    if (hour == 0) hour = 12;
                    else if (hour > 12) hour -= 12;
                    if (hour < 10) time2 = "0" + hour + ":" + strings[1];
                    else time2 = "" + hour + ":" + strings[1];
                }

                // Detached so the setChecked calls below do not trigger switchListener and send
                // the backup back to the device.
                switchAlarm1.setOnCheckedChangeListener(null);
                switchAlarm2.setOnCheckedChangeListener(null);

                txtTime1.setText(time1);
                txtTime2.setText(time2);
                txtSourceType1.setText(source1);
                txtSourceType2.setText(source2);
                txtRepeatType1.setText(repeatType1);
                txtRepeatType2.setText(repeatType2);
                switchAlarm1.setChecked(alarm1);
                switchAlarm2.setChecked(alarm2);

                // Reads the switch after setChecked, so the markers follow the stored enabled
                // flag.
                if (switchAlarm1.isChecked()) {
                    if (item1.getHour() >= 12) {
                        txtAM1.setSelected(false);
                        txtPM1.setSelected(true);
                    } else {
                        txtAM1.setSelected(true);
                        txtPM1.setSelected(false);
                    }
                } else {
                    txtAM1.setSelected(false);
                    txtPM1.setSelected(false);
                }

                if (switchAlarm2.isChecked()) {
                    if (item2.getHour() >= 12) {
                        txtAM2.setSelected(false);
                        txtPM2.setSelected(true);
                    } else {
                        txtAM2.setSelected(true);
                        txtPM2.setSelected(false);
                    }
                } else {
                    txtAM2.setSelected(false);
                    txtPM2.setSelected(false);
                }

                // Reattached only after every view is set, so later user taps send again.
                switchAlarm1.setOnCheckedChangeListener(switchListener);
                switchAlarm2.setOnCheckedChangeListener(switchListener);

                // Also redraws the four list rows from slots 2 to 5.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The same redraw as refreshAlarmViews, but it also sets the selected state of both repeat
     * texts and icons from the switches. Used for alarm-clock set replies.
     */
    private void refreshAlarmViewsAndIcons() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDeviceBase device = mBleController.getSelectedDevice();
                if (device == null) return;
                AlarmControlInfo controlInfo = device.getStoredDataStatus().getAlarmControlBackup();
                AlarmControlItem item1 = controlInfo.getAlarm(0);
                AlarmControlItem item2 = controlInfo.getAlarm(1);
                String time1 = item1.getTimeText();
                String time2 = item2.getTimeText();
                String repeatType1 = item1.getRepeatType().getName();
                String repeatType2 = item2.getRepeatType().getName();
                boolean alarm1 = item1.isEnabled();
                boolean alarm2 = item2.isEnabled();
                String source1 = item1.getSource().getName();
                String source2 = item2.getSource().getName();

                String[] strings = time1.split(":");
                if (strings.length != 2) time1 = "00:00";
                else {
                    int hour = Integer.valueOf(strings[0]);
                    if (hour == 0) hour = 12;
                    else if (hour > 12) hour -= 12;
                    if (hour < 10) time1 = "0" + hour + ":" + strings[1];
                    else time1 = "" + hour + ":" + strings[1];
                }
                strings = time2.split(":");
                if (strings.length != 2) time2 = "00:00";
                else {
                    int hour = Integer.valueOf(strings[0]);
                    if (hour == 0) hour = 12;
                    else if (hour > 12) hour -= 12;
                    if (hour < 10) time2 = "0" + hour + ":" + strings[1];
                    else time2 = "" + hour + ":" + strings[1];
                }

                switchAlarm1.setOnCheckedChangeListener(null);
                switchAlarm2.setOnCheckedChangeListener(null);

                txtTime1.setText(time1);
                txtTime2.setText(time2);
                txtSourceType1.setText(source1);
                txtSourceType2.setText(source2);
                txtRepeatType1.setText(repeatType1);
                txtRepeatType2.setText(repeatType2);
                switchAlarm1.setChecked(alarm1);
                switchAlarm2.setChecked(alarm2);

                if (switchAlarm1.isChecked()) {
                    if (item1.getHour() >= 12) {
                        txtAM1.setSelected(false);
                        txtPM1.setSelected(true);
                    } else {
                        txtAM1.setSelected(true);
                        txtPM1.setSelected(false);
                    }
                } else {
                    txtAM1.setSelected(false);
                    txtPM1.setSelected(false);
                }

                if (switchAlarm2.isChecked()) {
                    if (item2.getHour() >= 12) {
                        txtAM2.setSelected(false);
                        txtPM2.setSelected(true);
                    } else {
                        txtAM2.setSelected(true);
                        txtPM2.setSelected(false);
                    }
                } else {
                    txtAM2.setSelected(false);
                    txtPM2.setSelected(false);
                }

                // Done while the listener is still detached, with the switches already holding the
                // stored flags.
                txtRepeatType1.setSelected(switchAlarm1.isChecked());
                imgIcon1.setSelected(switchAlarm1.isChecked());
                txtRepeatType2.setSelected(switchAlarm2.isChecked());
                imgIcon2.setSelected(switchAlarm2.isChecked());

                switchAlarm1.setOnCheckedChangeListener(switchListener);
                switchAlarm2.setOnCheckedChangeListener(switchListener);

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Starts receiving GATT replies and redraws from the current backup each time the fragment
     * becomes visible.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        mBleController.addGattDataCallback(mCallback);
        refreshAlarmViews();
    }

    /**
     * Removes the listener that onSupportVisible() added, so no callback reaches this fragment afterwards.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        mBleController.removeGattDataCallback(mCallback);
    }

    /**
     * Handles the alarm-alert broadcast. It finds the fired alarm by its id extra and, for a list
     * slot set to Once, clears that slot's enabled flag in the backup.
     */
    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("mAlarmReceiver action = " + action);
            if (action != null && action.equals("com.jalrarix.monsterble.alarm.ALARM_ALERT")) {
                // A missing extra gives -1. If the lookup yields null or no device is selected,
                // the backup is left alone but the list is still redrawn.
                long id = intent.getLongExtra("alarmId", -1L);
                final Alarm alarm = Alarm.getAlarm(context.getContentResolver(),
                        id);
                BleDeviceBase device = mBleController.getSelectedDevice();
                if (alarm != null && device != null) {
                    AlarmControlInfo info = device.getStoredDataStatus().getAlarmControlBackup();
                    // Every non-digit character is removed, so only the label's digits remain.
                    String number = alarm.label.replaceAll("\\D", "");
                    try {
                        Logger.log("111111 alarmNumberString = " + number);
                        // The label is stripped to its digits before decoding, so an alarm
                        // labelled with number 3 yields 3 and maps back to item 2. No digits
                        // leaves an empty string, which makes parseInt throw; the catch below only
                        // logs it. The digits are read as decimal, a leading zero included.
                        int offset = Integer.parseInt(number);
                        // Numbers below 3 belong to no list slot and are ignored; 6, for example,
                        // maps to slot 5.
                        if (offset >= 3) {
                            AlarmControlItem item = info.getAlarm(offset - 1);
                            // Repeating slots stay enabled. Only the backup changes here; nothing
                            // is sent to the device.
                            if (item.getRepeatType() == AlarmControlRepeatType.AlarmControlRepeatTypeOnce) {
                                item.setEnabled(false);
                            }
                        }
                    } catch (Exception e) {
                        Logger.log(Log.getStackTraceString(e));
                    }
                }
                // Registered without a handler, so this runs on the main thread and can notify the
                // adapter directly, whether or not a slot changed.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Static, so it holds no fragment reference; it reads the backup through the controller
     * singleton and builds its own alarm helper. Row position p shows device slot p + 2 and is
     * tied to the local alarm labelled with p + 3.
     */
    private static class AlarmListAdapter extends BaseAdapter {
        private final Context context;
        private final AlarmManagerHelper alarmHelper;

        /**
         * One listener serves every row switch. The row is found from the holder stored in the
         * switch's tag, so it still works after rows are recycled.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Object tag = compoundButton.getTag();
                if (tag instanceof AlarmItemHolder) {
                    AlarmItemHolder holder = (AlarmItemHolder) tag;
                    updateItemSwitch(holder);
                }
            }
        };

        public AlarmListAdapter(Context context) {
            this.context = context;
            alarmHelper = new AlarmManagerHelper(context);
        }

        @Override
        public int getCount() {
            // Always four rows, even with no device selected. Such rows keep the views they were
            // inflated or recycled with.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            BleDeviceBase device = MonsterBleController.getInstance().getSelectedDevice();
            if (device == null) return null;
            // Offset by two because slots 0 and 1 are shown in the fixed layouts. Returns null
            // when no device is selected.
            return device.getStoredDataStatus().getAlarmControlBackup().getAlarm(position + 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmItemHolder holder;
            // New rows are inflated without a parent and get their holder and listeners once.
            // Recycled rows reuse the holder from their tag.
            if (convertView == null) {
                holder = new AlarmItemHolder();
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_decora_alarm, null);
                holder.alarmSwitch = (SwitchCompat) convertView.findViewById(R.id.switchAlarm);
                holder.alarmIcon = (ImageView) convertView.findViewById(R.id.imgAlarmIcon);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.imgAlarmArrow);
                holder.arrowLayout = convertView.findViewById(R.id.layoutArrow);
                holder.sourceTypeView = (TextView) convertView.findViewById(R.id.txtAlarmSourceType);
                holder.timeView = (TextView) convertView.findViewById(R.id.txtAlarmTime);
                holder.repeatTypeView = (TextView) convertView.findViewById(R.id.txtRepeatType);
                holder.amView = (TextView) convertView.findViewById(R.id.txtAM);
                holder.pmView = (TextView) convertView.findViewById(R.id.txtPM);
                convertView.setTag(holder);

                holder.alarmSwitch.setOnCheckedChangeListener(checkedListener);
                holder.arrowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is the holder that is set on every bind, so the posted value is
                        // the row's current position plus two; position 0 posts 2.
                        Object tag = view.getTag();
                        if (tag instanceof AlarmItemHolder) {
                            AlarmItemHolder holder = (AlarmItemHolder) tag;
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
                            holder.arrowIcon.startAnimation(animation);
                            EventBus.getDefault().post(new ValueHolder(holder.position + 2));
                        }
                    }
                });

            } else {
                holder = (AlarmItemHolder) convertView.getTag();
            }
            // Recycled rows move between positions, so the position and both tags are refreshed on
            // every bind.
            holder.position = position;
            holder.alarmSwitch.setTag(holder);
            holder.arrowLayout.setTag(holder);
            // Rows alternate: even positions get the gray background and arrow, odd ones black.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.monster_decora_gray_bg));
                holder.arrowIcon.setImageResource(R.drawable.ic_retro_alarm_arrow_gray);
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.black));
                holder.arrowIcon.setImageResource(R.drawable.ic_retro_alarm_arrow_black);
            }
            bindItemViews(holder);
            return convertView;
        }

        /**
         * Applies a user toggle on a row. The switch drives the repeat text and icon first. Then,
         * with a device, it sets the slot's enabled flag and AM or PM marker, and finally the
         * local alarm with the exact label for position + 3; only the first match is updated.
         * Nothing is sent to the device here.
         */
        private void updateItemSwitch(AlarmItemHolder holder) {
            holder.repeatTypeView.setSelected(holder.alarmSwitch.isChecked());
            holder.alarmIcon.setSelected(holder.alarmSwitch.isChecked());
            BleDeviceBase device = MonsterBleController.getInstance().getSelectedDevice();
            if (device == null) return;
            AlarmControlInfo controlInfo = device.getStoredDataStatus().getAlarmControlBackup();
            AlarmControlItem item = controlInfo.getAlarm(holder.position + 2);
            item.setEnabled(holder.alarmSwitch.isChecked());
            if (holder.alarmSwitch.isChecked()) {
                if (item.getHour() >= 12) {
                    holder.amView.setSelected(false);
                    holder.pmView.setSelected(true);
                } else {
                    holder.amView.setSelected(true);
                    holder.pmView.setSelected(false);
                }
            } else {
                holder.amView.setSelected(false);
                holder.pmView.setSelected(false);
            }
            List<Alarm> alarmList = Alarm.getAlarms(context.getContentResolver(), "label=?", new String[] {context.getResources().getString(R.string.decora_app_alarm_label, holder.position + 3)});
            if (!alarmList.isEmpty()) {
                Alarm alarm = alarmList.get(0);
                alarm.enabled = item.isEnabled();
                alarmHelper.updateAlarm(alarm);
            }
        }

        /**
         * Fills a row from slot position + 2, using the same 12-hour conversion as the fixed
         * slots. With no device the row keeps its previous contents.
         */
        private void bindItemViews(AlarmItemHolder holder) {
            BleDeviceBase device = MonsterBleController.getInstance().getSelectedDevice();
            if (device == null) return;
            AlarmControlInfo controlInfo = device.getStoredDataStatus().getAlarmControlBackup();
            AlarmControlItem item = controlInfo.getAlarm(holder.position + 2);
            String time = item.getTimeText();
            String repeatType = item.getRepeatType().getName();
            boolean enable = item.isEnabled();
            String source = item.getSource().getName();

            // For example 23:15 shows 11:15 and 00:00 shows 12:00.
            String[] strings = time.split(":");
            if (strings.length != 2) time = "00:00";
            else {
                int hour = Integer.valueOf(strings[0]);
                if (hour == 0) hour = 12;
                else if (hour > 12) hour -= 12;
                if (hour < 10) time = "0" + hour + ":" + strings[1];
                else time = "" + hour + ":" + strings[1];
            }
            holder.timeView.setText(time);
            holder.sourceTypeView.setText(source);
            holder.repeatTypeView.setText(repeatType);

            // Detached while the stored flag is set, so binding does not write back to the backup
            // or the local alarm.
            holder.alarmSwitch.setOnCheckedChangeListener(null);
            holder.alarmSwitch.setChecked(enable);
            holder.alarmSwitch.setOnCheckedChangeListener(checkedListener);

            holder.repeatTypeView.setSelected(holder.alarmSwitch.isChecked());
            holder.alarmIcon.setSelected(holder.alarmSwitch.isChecked());
            if (holder.alarmSwitch.isChecked()) {
                if (item.getHour() >= 12) {
                    holder.amView.setSelected(false);
                    holder.pmView.setSelected(true);
                } else {
                    holder.amView.setSelected(true);
                    holder.pmView.setSelected(false);
                }
            } else {
                holder.amView.setSelected(false);
                holder.pmView.setSelected(false);
            }
        }

        /**
         * Cached row views plus the row position. It is stored as the tag of the row, its switch
         * and its arrow layout.
         */
        private static class AlarmItemHolder {
            /**
             * Updated on every bind and read by the listeners to pick slot position + 2.
             */
            private int position;
            private TextView sourceTypeView;
            private TextView timeView;
            private TextView repeatTypeView;
            private SwitchCompat alarmSwitch;
            private ImageView alarmIcon;
            private ImageView arrowIcon;
            private View arrowLayout;
            private TextView amView;
            private TextView pmView;
        }
    }
}
