/*
 * Declares the single call that applies an interpolator to a given view.
 */
package app.animation;

import android.view.View;

/**
 * Sets the interpolator of a view's property animations (ViewAnimatorCompat picks the implementation).
 */
interface ViewAnimatorImpl {
    void applyInterpolator(View v);
}
