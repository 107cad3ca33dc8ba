/*
 * Keeps the device clock in step with the phone and shows the device's two alarms.
 * syncClockToDevice() turns the phone's Calendar fields into a DateTimeInfo and sends its first
 * six bytes with sendClock(). Alarms are requested with readAlarmClock(); when alarmclock_set data
 * for the selected device arrives, bleListener calls refreshAlarms(), which reads the stored
 * status and updates the switches and time texts on the UI thread. The listener is added in
 * onCreateView() when a device is selected and in onSupportVisible(), and removed in
 * onSupportInvisible().
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

import app.ble.gatt.GattDataCallback;

/**
 * Shows the phone time and the device's two alarms. Pushes the phone's clock to the device each
 * time onSupportVisible() runs and whenever the time text is tapped.
 */
public class RetroClockFragment extends SupportFragment {

    private TextView timeText;
    private TextView alarm1TimeText;
    private TextView alarm2TimeText;
    private SwitchCompat alarm1Switch;
    private SwitchCompat alarm2Switch;
    private View alarm1CalmingLayout;
    private View alarm2CalmingLayout;
    private View syncLayout;

    private View rootView;

    private MonsterBleController bleController = MonsterBleController.getInstance();

    private Context context;

    /**
     * Formats in 24-hour hours and minutes, e.g. 9:05 pm becomes "21:05"; a new formatter is built
     * on each call.
     */
    public String formatTime(Date date) {
        String dataString;
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        dataString = formatter.format(date);
        Logger.log("dataString =  " + dataString);
        return dataString;
    }

    /**
     * Runs even with no selected device, in which case the clock is sent to the empty address.
     */
    private void syncClockToDevice() {
        BleDeviceBase device = bleController.getSelectedDevice();
        String bleAddress = device != null ? device.getAddress() : "";

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Sunday is 1, Monday is 2, ... Saturday is 7
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        MonsterStoredDataStatus.DateTimeInfo info = new MonsterStoredDataStatus.DateTimeInfo();
        // the device stores the year as an offset from 2000
        info.year = (byte) (year - 2000);
        // Years before 2000 give a negative offset and are replaced by 18; e.g. year 2024 is
        // stored as 24.
        if (info.year < 0) {
            info.year = 18;
        }
        // Calendar.MONTH counts from 0, so January becomes 1.
        info.month = (byte) (monthOfYear + 1);
        // the device counts Monday as 1 and Sunday as 7
        info.week = (byte) (dayOfWeek - 1);
        // Sunday gives 1 - 1 = 0, which is turned into 7; Monday gives 2 - 1 = 1.
        if (info.week <= 0) {
            info.week = 7;
        }

        info.day = (byte) dayOfMonth;
        info.hour = (byte) hourOfDay;
        info.minute = (byte) minute;
        info.second = (byte) second;

        byte[] data = info.toBytes();
        int length = data.length;
        // Only the first six bytes of toBytes() are sent, and nothing is sent if it returns fewer.
        if (length >= 6) {
            bleController.sendClock(bleAddress, data[0], data[1], data[2], data[3], data[4], data[5]);
        }

        // Logs every byte both as unsigned hex and as an unsigned decimal.
        for (int i = 0; i < data.length; i++) {
            Logger.log("data[" + i + "] = " + "0x" + Integer.toHexString(data[i] & 0xFF));
            Logger.log("data[" + i + "] = " + (data[i] & 0xFF));
        }
    }

    /**
     * Attached to the time text, both calming layouts and the sync layout; each tap plays the
     * click animation, but only the time text syncs the clock, resets the shown time and asks the
     * device for its alarms.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            view.startAnimation(animation);
            if (view == timeText) {
                syncClockToDevice();
                timeText.setText(formatTime(new Date()));
                BleDeviceBase device = bleController.getSelectedDevice();
                if (device != null) {
                    // The reply arrives later through bleListener, which refreshes the alarm
                    // views.
                    bleController.readAlarmClock(device.getAddress());
                }
            }
        }
    };

    private GattDataCallback bleListener = new GattDataCallback() {
        @Override
        public void onGattData(String bleAddress, final MonsterGattServiceAttr bleAttr, byte[] value, int errorCode, MonsterDataActionType actionType) {
            Logger.log("bleAddress = " + bleAddress + ", attr = " + bleAttr + ", value = " + HexUtil.toHex(value) + ", type = " + actionType);
            if (bleAttr == null || TextUtils.isEmpty(bleAddress))
                return;
            BleDeviceBase bleDevice = bleController.getSelectedDevice();
            if (bleDevice == null)
                return;

            if (!bleAddress.equals(bleDevice.getAddress()))
                return;

            // Only alarm data for the selected device triggers a refresh; other attributes and
            // addresses are ignored.
            if (bleAttr == MonsterGattServiceAttr.alarmclock_set) {
                refreshAlarms();
            }
        }
    };

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The device clock is re-synced every time onSupportVisible() runs, before the listener is added.
        syncClockToDevice();
        timeText.setText(formatTime(new Date()));
        bleController.addGattDataCallback(bleListener);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        bleController.removeGattDataCallback(bleListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters come from the container it is
        // later added to.
        rootView = inflater.inflate(R.layout.fragment_retro_clock, null);
        timeText = (TextView) rootView.findViewById(R.id.txtTime);
        alarm1TimeText = (TextView) rootView.findViewById(R.id.txtAlarm1Time);
        alarm2TimeText = (TextView) rootView.findViewById(R.id.txtAlarm2Time);
        alarm1Switch = (SwitchCompat) rootView.findViewById(R.id.switchAlarm1);
        alarm2Switch = (SwitchCompat) rootView.findViewById(R.id.switchAlarm2);
        alarm1CalmingLayout = rootView.findViewById(R.id.layoutAlarm1Calming);
        alarm2CalmingLayout = rootView.findViewById(R.id.layoutAlarm2Calming);
        syncLayout = rootView.findViewById(R.id.layoutSync);

        timeText.setOnClickListener(timeClickListener);
        alarm1CalmingLayout.setOnClickListener(timeClickListener);
        alarm2CalmingLayout.setOnClickListener(timeClickListener);
        syncLayout.setOnClickListener(timeClickListener);

        // The alarms are read once at creation, and only when a device is already selected.
        BleDeviceBase device = bleController.getSelectedDevice();
        if (device != null) {
            bleController.readAlarmClock(device.getAddress());
            bleController.addGattDataCallback(bleListener);
        }
        return rootView;
    }

    private void refreshAlarms() {
        // The GATT callback may arrive off the UI thread, so the views are updated through
        // runOnUiThread; the device and status are read inside the Runnable when it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDeviceBase bleDevice = bleController.getSelectedDevice();
                if (bleDevice == null)
                    return;
                MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();

                MonsterStoredDataStatus.AlarmControlInfo info = status.getAlarmControl();
                // Positions 0 and 1 of the alarm control map to the first and second alarm rows.
                MonsterStoredDataStatus.AlarmControlItem alarm1 = info.getAlarm(0);
                MonsterStoredDataStatus.AlarmControlItem alarm2 = info.getAlarm(1);
                alarm1Switch.setChecked(alarm1.isEnabled());
                alarm2Switch.setChecked(alarm2.isEnabled());
                alarm1TimeText.setText(alarm1.getTimeText());
                alarm2TimeText.setText(alarm2.getTimeText());
            }
        });

    }
}
