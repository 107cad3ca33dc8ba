/*
 * A base for popups that wrap a subclass-built view in a PopupWindow. The constructor calls the
 * subclass hooks for the content, the animated child and the click-to-dismiss background. These
 * hooks therefore run before the subclass's own constructor body and field initializers.
 * showAtAnchor places the window and starts the enter animation. dismiss runs the exit animation
 * first and closes the window when it ends, with the dismissing flag blocking a second dismiss
 * meanwhile. Every close, however caused, reaches onDismiss through the window's dismiss listener.
 */
package widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import app.view.AnimationFactory;

/**
 * A PopupWindow whose content the subclass creates: the content view is made in the constructor,
 * an animated child plays the enter animation when shown and the exit animation before dismissing,
 * and an optional background view dismisses on click.
 */
public abstract class PopupBase {
    private final Activity activity;
    private final PopupWindow popupWindow;
    private final View rootView;
    private final View animatedView;
    private int xOffset;
    private int yOffset;
    /**
     * True from the start of the exit animation until the window has closed.
     */
    private boolean dismissing;

    public PopupBase(Activity activity, int width, int height) {
        this.activity = activity;
        // Calls the subclass override before the subclass constructor runs, so createContentView
        // must not rely on fields set there.
        rootView = createContentView();
        popupWindow = new PopupWindow(rootView, width, height);
        // A background drawable lets the window handle outside touches and the back key; a
        // transparent one keeps the content's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focusable, so the popup takes key input and the back key can dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopupBase.this.onDismiss();
            }
        });
        // Read after the content exists, so the subclass can look the child up with findViewById.
        animatedView = getAnimatedView();
        View background = createBackground();
        if (background != null) {
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /** The popup's content, inflated with inflateLayout. */
    public abstract View createContentView();

    /** The child that plays the enter/exit animations (null: none). */
    public abstract View getAnimatedView();

    /** A view of the content that dismisses the popup when clicked (null: none). */
    public abstract View createBackground();

    protected abstract Animation createEnterAnimation();

    protected abstract Animation createExitAnimation();

    public View inflateLayout(int layoutId) {
        // Inflated without a parent, so layout params on the XML root are not applied.
        return LayoutInflater.from(activity).inflate(layoutId, null);
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public View getRootView() {
        return rootView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Animation createScaleAnimation(float fromX, float toX, float fromY, float toY,
                                          int pivotXType, float pivotX, int pivotYType, float pivotY) {
        return AnimationFactory.createScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotX, pivotYType, pivotY);
    }

    /** Fade-in from transparent. */
    public Animation createAlphaAnimation() {
        return AnimationFactory.createFadeInAnimation();
    }

    /** The popup's width: the given width, or the content's measured width for WRAP_CONTENT/MATCH_PARENT. */
    public int getPopupWidth() {
        // WRAP_CONTENT and MATCH_PARENT are negative, so only a fixed width is returned directly;
        // otherwise the content is measured without constraints.
        if (popupWindow.getWidth() > 0) {
            return popupWindow.getWidth();
        }
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return rootView.getMeasuredWidth();
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    /** Whether a touch outside the popup dismisses it (the back key always does). */
    public void setDismissOnOutsideTouch(boolean dismiss) {
        popupWindow.setOutsideTouchable(dismiss);
    }

    /** Shows the popup below the anchor, moved by the x/y offsets, then calls onShown. */
    public void showAtAnchor(View anchor) {
        if (popupWindow.isShowing()) {
            return;
        }
        // Resets the flag, so a dismiss after this show is not ignored.
        dismissing = false;
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
        onShown(rootView);
    }

    /** Called once the popup is on screen: starts the enter animation. */
    public void onShown(View contentView) {
        Animation enter = createEnterAnimation();
        if (animatedView != null && enter != null) {
            animatedView.startAnimation(enter);
        }
    }

    /** Called after every dismiss (dismiss(), outside touch or back key); subclasses release what onShown took. */
    protected void onDismiss() {
    }

    /** Plays the exit animation (if any), then closes the popup. */
    public void dismiss() {
        // Ignored when the window is already closed or while an exit animation runs, so repeated
        // taps don't restart it.
        if (!popupWindow.isShowing() || dismissing) {
            return;
        }
        Animation exit = createExitAnimation();
        if (animatedView == null || exit == null) {
            popupWindow.dismiss();
            return;
        }
        dismissing = true;
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted, so the window closes after the animation callback returns rather than
                // inside it; the flag is cleared only once the window is closed.
                animatedView.post(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                        dismissing = false;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animatedView.startAnimation(exit);
    }
}
