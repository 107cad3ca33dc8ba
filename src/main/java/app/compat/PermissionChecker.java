/*
 * Checks a permission in two stages. First, the platform grant for the pid and uid. Second, if the
 * permission maps to an app op, whether that op is allowed for the package. checkSelfPermission
 * runs both stages for this process and its own package.
 */
package app.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.AppOpsManagerCompat;

public final class PermissionChecker {

    // returns 0 when granted, -1 when denied, -2 when denied by app ops
    public static int checkPermissionForPackage(Context context, String permission, int pid, int uid,
            String packageName) {
        // A platform denial ends the check before app ops are looked at.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }
        String op = AppOpsManagerCompat.permissionToOp(permission);
        // A permission with no app op is decided by the platform grant alone.
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (packageName == null) {
            // With no package given, the first package that shares the uid is used; if the uid has
            // none, the result is a denial.
            String[] packagesByUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesByUid != null && packagesByUid.length > 0) {
                packageName = packagesByUid[0];
            } else {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        // noteProxyOp records the op against packageName. Any mode other than MODE_ALLOWED yields
        // the app-op denial.
        if (AppOpsManagerCompat.noteProxyOp(context, op, packageName) != AppOpsManagerCompat.MODE_ALLOWED) {
            return android.support.v4.content.PermissionChecker.PERMISSION_DENIED_APP_OP;
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    public static int checkSelfPermission(Context context,String permission){
        return checkPermissionForPackage(context, permission, Process.myPid(), Process.myUid(),
                context.getPackageName());
    }

}
