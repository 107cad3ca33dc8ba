/*
 * Static helpers that route Context calls to per-API classes: colors, drawables, external files
 * and OBB directories, starting several activities, and a permission check for the current
 * process.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;

import java.io.File;

public class ContextCompat {
    private static final Object LOCK = new Object();
    
    public static int checkPermissionGranted(Context context,String permission){
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this
        // process's pid and uid; app ops are not consulted here, unlike PermissionChecker.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
    
    public static final int getColor(Context context, int colorId){
        return ColorApi23.getColor(context, colorId);
    }
    
    public static final Drawable getDrawable(Context context, int drawableId){
        return DrawableResolver.getDrawable(context,drawableId);
    }

    public static File[] getExternalFilesDirs(Context context, String type){
        return ContextDirs.getExternalFilesDirs(context,type);
    }

    public static File[] getObbDirs(Context context){
        return ContextDirs.getObbDirs(context);
    }

    /**
     * Returns true once the call hands off; any exception from starting the activities propagates
     * instead.
     */
    public static boolean startActivitiesCompat(Context context, Intent[] intents, Bundle bundle){
        ActivityStarterApi16.startActivities(context, intents, bundle);
        return true;
    }


}
