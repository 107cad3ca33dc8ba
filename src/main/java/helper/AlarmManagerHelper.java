/*
 * Persists alarms through a content provider and mirrors each one into the system AlarmManager.
 * addAlarm inserts a row and takes the new row id, and updateAlarm rewrites the row. Both end in
 * schedule, which sets or cancels one broadcast PendingIntent keyed by that id. nextAlarmTime
 * computes the trigger time from the alarm's hour, minute and weekday bits. The id must be set
 * before schedule runs, since it builds both the intent's data URI and its request code.
 */
package helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jalrarix.monsterble.alarm.AlarmReceiver;
import com.jalrarix.monsterble.alarm.provider.Alarm;

import java.util.Calendar;

/**
 * Saves app alarms through the Alarm provider and keeps one AlarmManager alarm per enabled one.
 * When it is due, AlarmReceiver sends ACTION_ALARM_ALERT with the long extra EXTRA_ALARM_ID.
 */
public class AlarmManagerHelper {

    public static final String ACTION_ALARM_ALERT = "com.jalrarix.monsterble.alarm.ALARM_ALERT";
    public static final String EXTRA_ALARM_ID = "alarmId";

    private final Context context;

    public AlarmManagerHelper(Context context) {
        this.context = context;
    }

    /** Inserts the alarm, sets its id and schedules it if it is enabled. */
    public void addAlarm(Alarm alarm) {
        Uri uri = context.getContentResolver().insert(Alarm.CONTENT_URI, alarm.toContentValues());
        if (uri != null) {
            // The id is only known after the insert; when insert returns null, the alarm gets no
            // id and is not scheduled.
            alarm.id = ContentUris.parseId(uri);
            schedule(alarm);
        }
    }

    /** Saves the alarm, then schedules it again, or cancels it when it is disabled. */
    public void updateAlarm(Alarm alarm) {
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.CONTENT_URI, alarm.id),
                alarm.toContentValues(), null, null);
        // Runs whatever the update returned, so the system alarm always follows the object's
        // enabled flag.
        schedule(alarm);
    }

    private void schedule(Alarm alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The data URI keeps the pending intents of different alarms apart.
        intent.setData(ContentUris.withAppendedId(Alarm.CONTENT_URI, alarm.id));
        intent.putExtra(EXTRA_ALARM_ID, alarm.id);
        // FLAG_UPDATE_CURRENT makes a later schedule replace the extras of a matching pending
        // intent instead of keeping the old ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Newer platforms require an explicit mutability flag on pending intents.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Disabling builds the same intent and request code, so cancel matches the pending intent
        // that was set earlier.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarm.id, intent, flags);
        if (!alarm.enabled) {
            alarmManager.cancel(pendingIntent);
            return;
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis()); // the clock that AlarmManager.RTC_WAKEUP follows
        long time = nextAlarmTime(alarm, now);
        // Without the exact-alarm permission on S and later, an inexact alarm is set rather than
        // failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * The first time after now at the alarm's hour and minute, on one of its days; a one-time
     * alarm (no days) rings at the next such time.
     */
    static long nextAlarmTime(Alarm alarm, Calendar now) {
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, alarm.hour);
        next.set(Calendar.MINUTE, alarm.minutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed. Example: at Monday 08:00, an alarm for 07:30 gives
        // Tuesday 07:30, while 09:00 stays Monday 09:00.
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        // With no day bits, the time found above is used as is. Otherwise days are skipped until
        // DAY_OF_WEEK (1 Sunday to 7 Saturday) is set; e.g. Tuesday 07:30 with only Thursday set
        // moves two days.
        if (alarm.daysOfWeek.getBits() != 0) {
            while (!alarm.daysOfWeek.isSet(next.get(Calendar.DAY_OF_WEEK))) {
                next.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return next.getTimeInMillis();
    }
}
