/*
 * A process-wide singleton that writes one log line per permission in a request result.
 */
package helper;

import android.content.Context;
import android.content.pm.PackageManager;

import util.Logger;

/**
 * Logs the results of the runtime-permission requests the app has made.
 */
public class PermissionHelper {
    private static PermissionHelper instance;
    private final Context context;

    private PermissionHelper(Context context) {
        // Holds the application context, so an Activity passed in is not kept alive by the static
        // instance.
        this.context = context.getApplicationContext();
    }

    public static synchronized PermissionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionHelper(context);
        }
        return instance;
    }

    /** Logs each permission's result (an interrupted request brings empty arrays). */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the shorter array, so mismatched or empty arrays never index past either end.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Logger.log("permission " + permissions[i] + (granted ? " granted" : " denied") + ", request " + requestCode
                    + ", package " + context.getPackageName());
        }
    }
}
