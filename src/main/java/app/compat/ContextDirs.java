/*
 * Passes straight through to the API 19 Context methods that list app directories, one per storage
 * volume; calling them on older releases fails.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.Context;

import java.io.File;

/**
 * The per-volume app directories, added in API 19.
 */
@TargetApi(19)
class ContextDirs {
    public static File[] getExternalFilesDirs(Context context, String type){
        return context.getExternalFilesDirs(type);
    }

    public static File[] getObbDirs(Context context){
        return context.getObbDirs();
    }
}
