/*
 * Lazily builds a single interpolator from a fresh ValueAnimator's default and reuses it for every
 * view; @TargetApi(12) matches View.animate().
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.View;

@TargetApi(12)
class ViewAnimatorImplHoneycomb implements ViewAnimatorImpl {
    private TimeInterpolator interpolator;
    
    @Override
    public void applyInterpolator(View v) {
        // The interpolator is created on the first call only, so later calls share the same
        // instance.
        if(interpolator==null)
        interpolator = new ValueAnimator().getInterpolator();
        v.animate().setInterpolator(interpolator);
    }

}
