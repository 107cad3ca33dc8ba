/*
 * Static facade that applies one shared interpolator to a view's property animator, through an
 * implementation fixed at class load.
 */
package app.animation;

import android.view.View;

public final class ViewAnimatorCompat {
    private static final ViewAnimatorImpl impl;
    
    public static void applyInterpolator(View v){
        impl.applyInterpolator(v);
    }
    
    static {
        impl = new ViewAnimatorImplHoneycomb();
    }
}
