/*
 * Converts density-independent pixels to pixels for the context's screen.
 */
package util;

import android.content.Context;

/**
 * dp/px conversion with the screen density.
 */
public class DisplayUtil {
    public static int dpToPx(Context context, int dp) {
        // Rounds to nearest: at density 2.625, 10 dp gives 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
