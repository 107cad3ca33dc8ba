/*
 * Handles a due alarm. It loads the alarm row by the id in the intent, drops alarms that are gone
 * or switched off, and updates the alarm through AlarmManagerHelper. Only then does it broadcast
 * the alert, which carries the same id.
 */
package com.jalrarix.monsterble.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrarix.monsterble.alarm.provider.Alarm;

import helper.AlarmManagerHelper;

/**
 * Runs when an app alarm is due (scheduled by AlarmManagerHelper). A one-time alarm is switched
 * off, a repeating one is scheduled for its next day, and ALARM_ALERT with the alarm id is sent
 * to this app's own receivers.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and that id is looked up like any other. When no row comes
        // back, getAlarm returns null and the method stops.
        long id = intent.getLongExtra(AlarmManagerHelper.EXTRA_ALARM_ID, -1L);
        Alarm alarm = Alarm.getAlarm(context.getContentResolver(), id);
        if (alarm == null || !alarm.enabled) {
            return;
        }
        // No repeat days means a one-time alarm. Its enabled flag is cleared before updateAlarm is
        // called, so that call gets the alarm already switched off.
        if (alarm.daysOfWeek.getBits() == 0) {
            alarm.enabled = false;
        }
        new AlarmManagerHelper(context).updateAlarm(alarm);

        Intent alert = new Intent(AlarmManagerHelper.ACTION_ALARM_ALERT);
        alert.setPackage(context.getPackageName());
        alert.putExtra(AlarmManagerHelper.EXTRA_ALARM_ID, alarm.id);
        context.sendBroadcast(alert);
    }
}
