/*
 * Resolves a color resource through Context.getColor, which exists from API 23.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(23)
class ColorApi23 {
    public static int getColor(Context context, int colorId){
          return context.getColor(colorId);
    }
}
