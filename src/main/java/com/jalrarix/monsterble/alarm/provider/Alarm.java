/*
 * Maps one alarm between a Java object and a provider row. The static helpers query, read and
 * delete rows by URI, and toContentValues produces the values for inserts and updates. DaysOfWeek
 * stores the repeat days as a bit mask, and the mask's int form is the stored column value, so its
 * bit layout must not change.
 */
package com.jalrarix.monsterble.alarm.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * One app alarm, a row of the alarms table served by {@link AlarmProvider}. Scheduling is done by
 * helper.AlarmManagerHelper.
 */
public class Alarm {

    public static final String AUTHORITY = "com.jalrarix.monsterble.ezplay2.alarm";
    /**
     * Rows are addressed by appending the id to this URI, for example "/alarm/5". AlarmProvider
     * must register the same authority and path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");

    static final String _ID = "_id";
    static final String HOUR = "hour";
    static final String MINUTES = "minutes";
    static final String DAYS_OF_WEEK = "daysofweek";
    static final String ENABLED = "enabled";
    static final String LABEL = "label";
    static final String ALERT = "alert";

    /**
     * The column order here fixes the cursor indices the private constructor reads (0 is _id, 6 is
     * alert). Change both together.
     */
    private static final String[] QUERY_COLUMNS = {_ID, HOUR, MINUTES, DAYS_OF_WEEK, ENABLED, LABEL, ALERT};

    /**
     * -1 marks an alarm that has no row yet. toContentValues never writes id, so inserts get a
     * fresh _id from the table and updates never change it.
     */
    public long id = -1;
    public String label = "";
    public int hour;
    public int minutes;
    public boolean enabled;
    /** Never null: a new alarm uses the system's default alarm sound. */
    public Uri alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);

    public Alarm() {
    }

    private Alarm(Cursor c) {
        id = c.getLong(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        // The DaysOfWeek constructor masks to seven bits, so stray higher bits in the column are
        // dropped.
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        // Only 1 counts as enabled. Any other stored number reads as off.
        enabled = c.getInt(4) == 1;
        label = c.getString(5) != null ? c.getString(5) : "";
        // A null alert column keeps the field's default sound URI, which keeps the field non-null.
        if (c.getString(6) != null) {
            alert = Uri.parse(c.getString(6));
        }
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(HOUR, hour);
        values.put(MINUTES, minutes);
        values.put(DAYS_OF_WEEK, daysOfWeek.getBits());
        values.put(ENABLED, enabled ? 1 : 0);
        values.put(LABEL, label);
        // Throws NullPointerException if a caller has set alert to null.
        values.put(ALERT, alert.toString());
        return values;
    }

    /** Alarms matching the selection, oldest first, in a list the caller may change. */
    public static List<Alarm> getAlarms(ContentResolver resolver, String selection, String[] selectionArgs) {
        List<Alarm> alarms = new ArrayList<>();
        // Sorting by _ID gives creation order because the table's ids autoincrement.
        Cursor cursor = resolver.query(CONTENT_URI, QUERY_COLUMNS, selection, selectionArgs, _ID);
        // A null cursor gives an empty list rather than null.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    alarms.add(new Alarm(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return alarms;
    }

    /** The alarm with this id, or null. */
    public static Alarm getAlarm(ContentResolver resolver, long id) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(CONTENT_URI, id), QUERY_COLUMNS, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // The cursor is closed in every case. An id with no row gives null.
            return cursor.moveToFirst() ? new Alarm(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static void deleteAlarm(ContentResolver resolver, long id) {
        resolver.delete(ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    @Override
    public String toString() {
        return "Alarm{id=" + id + ", label=" + label + ", " + hour + ":" + minutes + ", enabled=" + enabled
                + ", days=" + daysOfWeek.getBits() + ", alert=" + alert + "}";
    }

    /**
     * The days an alarm repeats on, as seven bits (Monday is bit 0, Sunday bit 6). Days are named
     * by the Calendar constants (Calendar.SUNDAY = 1 .. Calendar.SATURDAY = 7). No day set means a
     * one-time alarm.
     */
    public static final class DaysOfWeek {
        private int bits;

        public DaysOfWeek(int bits) {
            // 0x7f keeps the seven day bits, Monday through Sunday.
            this.bits = bits & 0x7f;
        }

        private static int bitOf(int calendarDay) {
            // Calendar.MONDAY (2) maps to bit 0, because (2 + 5) % 7 = 0. Calendar.SUNDAY (1) maps
            // to bit 6, because (1 + 5) % 7 = 6.
            return 1 << ((calendarDay + 5) % 7);
        }

        public void clear() {
            bits = 0;
        }

        public int getBits() {
            return bits;
        }

        public void setBits(int bits) {
            // Masked like the constructor, so getBits always stays between 0 and 127.
            this.bits = bits & 0x7f;
        }

        /** Adds (on) or removes the given Calendar days; other days keep their state. */
        public void setDays(boolean on, int... calendarDays) {
            // For example, setDays(true, Calendar.MONDAY, Calendar.FRIDAY) on empty bits sets bits
            // 0 and 4, which gives 17.
            for (int day : calendarDays) {
                if (on) {
                    bits |= bitOf(day);
                } else {
                    bits &= ~bitOf(day);
                }
            }
        }

        public boolean isSet(int calendarDay) {
            return (bits & bitOf(calendarDay)) != 0;
        }
    }
}
