/*
 * Builds 300 ms fade-in and scale animations that keep their final state once they end.
 */
package app.view;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationFactory {
    public static Animation createFadeInAnimation() {
        // 渐显动画
        Animation fadeIn = new AlphaAnimation(0, 1f);
        fadeIn.setDuration(300); // 300ms
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setFillEnabled(true);// 使其可以填充效果从而不回到原地方
        fadeIn.setFillAfter(true);// 不回到起始位置

        return fadeIn;
    }

    public static Animation createScaleAnimation(float fromXScale, float toXScale, float fromYScale, float toYScale, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        // Arguments pass straight to ScaleAnimation, with pivot types taken from Animation
        // constants such as RELATIVE_TO_SELF; fill-after keeps the end scale.
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale, pivotXType, pivotXValue, pivotYType, pivotYValue);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }
}
