/*
 * A test page for one labelled alarm. When the view is created, it adds an alarm with the label
 * string (formatted with argument 10) if no alarm has that label yet. On each button press, it
 * looks that alarm up again by label, copies the picker's hour and minute into the first match,
 * enables it, points its sound at a bundled raw resource, and saves it through
 * `AlarmManagerHelper`.
 */
package com.jalrarix.monsterble.fragment;

import helper.AlarmManagerHelper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.ezplay2.R;

import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import util.Logger;

public class DecoraTestAlarmFragment extends SupportFragment {
    /**
     * Returns the activity stored in `onCreate`. It is null before `onCreate` runs, and the click
     * handler relies on it for the package name.
     */
    @Override
    public Context getContext() {
        return context;
    }

    private AlarmManagerHelper alarmHelper;
    private TimePicker timePicker;
    private Button testButton;
    private Context context;

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        // The helper is built here so that both the creation-time insert and the button's update
        // can use it.
        alarmHelper = new AlarmManagerHelper(context);
    }

    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.decora_test_alarm,null);
        timePicker = (TimePicker)rootView.findViewById(R.id.tpPicker);
        testButton = (Button)rootView.findViewById(R.id.btnTest);
        // The alarm is re-queried on every press. If no alarm carries the label, the press does
        // nothing.
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] args = {
                        context.getResources().getString(
                                R.string.decora_app_alarm_label,10)};
                List<Alarm> alarmList = Alarm.getAlarms(
                        context.getContentResolver(),
                        "label=?", args);
                Logger.debug( "alarmList = " + alarmList);
                if(!alarmList.isEmpty()){
                    Alarm one = alarmList.get(0);
                    one.hour =timePicker.getCurrentHour();
                    one.minutes = timePicker.getCurrentMinute();
                    one.enabled = true;
                    one.alert = Uri.parse(String.format("android.resource://%s/%d", getContext().getPackageName(), R.raw.alarm_sound_1));
                    alarmHelper.updateAlarm(one);
                }
            }
        });
        // Runs on every view creation, but inserts only when the label query returns nothing, so
        // at most one alarm with this label is added here.
        String[] args = {
                context.getResources().getString(
                        R.string.decora_app_alarm_label,10)};
        List<Alarm> alarmList = Alarm.getAlarms(
                context.getContentResolver(),
                "label=?", args);
        if (alarmList.isEmpty()) {
            Alarm mAlarm = new Alarm();
            mAlarm.label = getString(
                    R.string.decora_app_alarm_label,10);
            alarmHelper.addAlarm(mAlarm);
        }

        return rootView;
    }
}
