/*
 * Forwards an intent array and an options bundle to Context.startActivities, the overload
 * available from API 16.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

@TargetApi(16)
class ActivityStarterApi16{
    
    public static void startActivities(Context context, Intent[] intents, Bundle bundle){
        context.startActivities(intents, bundle);
    }

}
