/*
 * Static helpers. toHex formats byte arrays as uppercase hex, and two aliases delegate to it. The
 * rest read the clock format and this app's version name, or open a package's store page with a
 * web fallback.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateFormat;

/**
 * Hex dumps for logs, plus small app/package helpers.
 */
public class HexUtil {

    /** Hex digits of the bytes, two per byte ("" for null). */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking makes the byte unsigned, so (byte) 0xFF prints FF rather than FFFFFFFF;
            // {0x0A, (byte) 0xFF} gives 0AFF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String bytesToHex(byte[] data) {
        return toHex(data);
    }

    /** True when the phone shows 12-hour time, so the hour byte sent to the speaker carries the flag. */
    public static boolean needsHourFlag(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    /** versionName of this app, or "" when the package lookup fails. */
    public static String getVersionName(Context context) {
        try {
            // versionName itself can be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Opens the app store page of a package (the web page when no store app is installed). */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the context may not be an Activity, and starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent, still carrying the new-task flag, retries with the web store page;
            // if that also finds no activity, the failure is only logged.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Logger.log("no activity to open the store page of " + packageName);
            }
        }
    }

    /** Page where a package that is not installed can be got: its app store page. */
    public static void openPackagePage(Context context, String packageName) {
        openMarket(context, packageName);
    }
}
