/*
 * Drawable that draws nothing and ignores alpha and color filters.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;

public class CustomDrawable extends BaseDrawable {

    @Override
    public void draw(Canvas canvas) {
        
    }

    @Override
    public void setAlpha(int alpha) {
        
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }

}
