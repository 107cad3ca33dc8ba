/*
 * Requests the soft keyboard for a view, either at once or after a delay.
 */
package app.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {
    public static void showSoftKeyboard(View view) {
        Context context = view.getContext();
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // SHOW_IMPLICIT marks the request as not made directly by the user; nothing happens if
            // the service is unavailable.
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    public static void showSoftKeyboardDelayed(final View view, long delay) {
        if (view == null) {
            return;
        }
        // Posting defers the request by delay ms on the view's message queue; a null view returns
        // early.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(view);
            }
        }, delay);
    }
}
