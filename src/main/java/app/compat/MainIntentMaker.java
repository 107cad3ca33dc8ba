/*
 * Passes straight through to Intent.makeMainActivity, so the launcher-style intent is built by the
 * platform itself.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Intent.makeMainActivity, added in API 11: ACTION_MAIN with CATEGORY_LAUNCHER for the component.
 */
@TargetApi(11)
class MainIntentMaker {
    public static Intent makeMainIntent(ComponentName componentName){
        return Intent.makeMainActivity(componentName);
    }
}
