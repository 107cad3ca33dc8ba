/*
 * Passes straight through to Context.getDrawable; on releases before API 21 that method does not
 * exist, so calls fail.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Context.getDrawable, added in API 21, styles the drawable for the context's theme.
 */
@TargetApi(21)
class DrawableResolver {
    public static Drawable getDrawable(Context context, int drawableId){
        return context.getDrawable(drawableId);
    }
}
