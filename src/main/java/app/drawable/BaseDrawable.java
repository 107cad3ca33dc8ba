/*
 * Abstract Drawable base with no members of its own, extended by CustomDrawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

abstract class BaseDrawable extends Drawable {

}
