/*
 * Serves the alarms table through a content provider. The UriMatcher sorts each URI as the whole
 * table or one row by id. whereOf and argsOf turn a row URI into an extra "_id=?" condition and
 * its argument, so query, update and delete share the same selection path. Every change notifies
 * resolvers, and query cursors register for notifications, so open cursors learn of edits.
 */
package com.jalrarix.monsterble.alarm.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the app alarms ({@link Alarm}) in an SQLite table. content://AUTHORITY/alarm is the
 * table, content://AUTHORITY/alarm/#id one row.
 */
public class AlarmProvider extends ContentProvider {

    private static final String TABLE = "alarms";
    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    /**
     * "#" matches only a numeric segment, so "alarm/abc" is NO_MATCH and is rejected by checkUri.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(Alarm.AUTHORITY, "alarm", ALARMS);
        MATCHER.addURI(Alarm.AUTHORITY, "alarm/#", ALARM_ID);
    }

    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1. Raising this number makes SQLiteOpenHelper call onUpgrade on existing
            // databases.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + Alarm._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Alarm.HOUR + " INTEGER NOT NULL DEFAULT 0, "
                    + Alarm.MINUTES + " INTEGER NOT NULL DEFAULT 0, "
                    + Alarm.DAYS_OF_WEEK + " INTEGER NOT NULL DEFAULT 0, "
                    + Alarm.ENABLED + " INTEGER NOT NULL DEFAULT 0, "
                    + Alarm.LABEL + " TEXT, "
                    + Alarm.ALERT + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Narrows the selection to the row of an id URI; the id is passed as a parameter. */
    private static String whereOf(Uri uri, String selection) {
        // For "alarm/5" with selection "enabled=1", this gives "(enabled=1) AND (_id=?)". A null
        // selection gives just "_id=?".
        return MATCHER.match(uri) == ALARM_ID ? DatabaseUtils.concatenateWhere(selection, Alarm._ID + "=?") : selection;
    }

    /**
     * The id is appended after the caller's args because its "?" comes last in the clause whereOf
     * builds. The two methods must keep the same order.
     */
    private static String[] argsOf(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == ALARM_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {String.valueOf(ContentUris.parseId(uri))})
                : selectionArgs;
    }

    /**
     * Runs before any database access, so unknown URIs throw instead of reading or changing the
     * whole table.
     */
    private static void checkUri(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, projection, whereOf(uri, selection),
                argsOf(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to the requested URI so notifyChange from insert, update or delete can
        // tell it that its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return MATCHER.match(uri) == ALARM_ID
                ? "vnd.android.cursor.item/vnd." + Alarm.AUTHORITY
                : "vnd.android.cursor.dir/vnd." + Alarm.AUTHORITY;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts take only the table URI. The row id is chosen by the database, never by the
        // caller.
        if (MATCHER.match(uri) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which the caller sees as a null URI.
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(Alarm.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = dbHelper.getWritableDatabase().delete(TABLE, whereOf(uri, selection), argsOf(uri, selectionArgs));
        // Notifies even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = dbHelper.getWritableDatabase().update(TABLE, values, whereOf(uri, selection), argsOf(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
