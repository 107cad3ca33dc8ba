/*
 * Reads the activity's default display metrics and returns the width and height in pixels for the
 * current orientation.
 */
package util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the activity's display.
 */
public class ScreenInfo {
    /** {width, height} in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
