/*
 * A static logging front with a fixed tag; log and debug both write at debug level.
 */
package util;

import android.util.Log;

/**
 * The app's log: one tag, android.util.Log underneath.
 */
public class Logger {
    private static final String TAG = "MonsterBle";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
