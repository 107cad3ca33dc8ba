package compat;

import android.content.Context;

import app.compat.PermissionChecker;

/**
 * Runtime-permission check: PackageManager.PERMISSION_GRANTED (0) when granted.
 */
public class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission);
    }
}
