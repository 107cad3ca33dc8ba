/*
 * Stand-in for the tooltip library the dashboard uses (a small bubble with a text next to an anchor view),
 * which no registry here serves. Written from this app's calls only.
 */
package tooltip;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final PopupWindow popup;
    private boolean dismissed;

    private Tooltip(final Builder builder) {
        TextView textView = new TextView(builder.anchor.getContext(), null, 0, builder.styleRes);
        textView.setText(builder.textRes);
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(builder.cancelable);
        popup.setFocusable(builder.cancelable);
        if (builder.dismissOnClick) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (builder.dismissListener != null) {
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    builder.dismissListener.onDismiss();
                }
            });
        }
    }

    private void showAt(final View anchor, final int gravity) {
        if (anchor.getWindowToken() == null) {
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed && anchor.getWindowToken() != null) {
                        showAt(anchor, gravity);
                    }
                }
            });
            return;
        }
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = gravity == Gravity.TOP ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
        popup.showAsDropDown(anchor, x, y);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        dismissed = true;
        popup.dismiss();
    }

    public static class Builder {
        private final View anchor;
        private final int styleRes;
        private boolean cancelable = true;
        private boolean dismissOnClick;
        private int gravity = Gravity.BOTTOM;
        private int textRes;
        private OnDismissListener dismissListener;

        public Builder(View anchor, int styleRes) {
            this.anchor = anchor;
            this.styleRes = styleRes;
        }

        /** Whether a touch outside the tooltip dismisses it. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /** Whether a tap on the tooltip dismisses it. */
        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /** Gravity.BOTTOM (below the anchor) or Gravity.TOP (above it). */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setText(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.showAt(anchor, gravity);
            return tooltip;
        }
    }
}
