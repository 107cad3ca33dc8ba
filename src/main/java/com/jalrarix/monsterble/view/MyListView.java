/*
 * Drives a pull-to-refresh header with a small state machine: DONE, PULL (header partly shown),
 * RELEASE (pulled past its height) and REFRESHING. The header is a TextView added as the list's
 * first, non-selectable row, and it is hidden and revealed by changing its top padding rather than
 * its visibility. Touches in REFRESHING go straight to ListView, so the caller must call
 * onRefreshComplete after onRefresh to leave that state.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;

/**
 * A pull-to-refresh ListView. Pulling down from the top shows a header; releasing it once it is
 * fully shown calls the RefreshListener, and the header stays until onRefreshComplete.
 */
public class MyListView extends ListView {

    public interface RefreshListener {
        void onRefresh();
    }

    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private TextView headerView;
    private int headerHeight;
    private int headerPadding;
    private int state = STATE_DONE;
    private float startY = -1;
    private RefreshListener refreshListener;

    public MyListView(Context context) {
        super(context);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerPadding = (int) (12 * getResources().getDisplayMetrics().density);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText(R.string.list_pull_to_refresh);
        headerView.setPadding(0, headerPadding, 0, headerPadding);
        // Measuring with no limits gives the natural height, text plus both paddings, before
        // layout. That height is also the pull needed to reach RELEASE.
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        // A top padding of headerPadding - headerHeight pushes the text up out of the row, so the
        // header takes no space until pulled.
        setHeaderOffset(-headerHeight);
        addHeaderView(headerView, null, false);
    }

    /** Offset -headerHeight hides the header, 0 shows all of it. */
    private void setHeaderOffset(int offset) {
        headerView.setPadding(0, headerPadding + offset, 0, headerPadding);
    }

    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void onRefreshComplete() {
        state = STATE_DONE;
        headerView.setText(R.string.list_pull_to_refresh);
        setHeaderOffset(-headerHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshListener != null && state != STATE_REFRESHING) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull only counts when the first visible row is the header, meaning the
                    // list is at its top; -1 marks that no pull has started.
                    startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // If the list reaches its top during a scroll, the pull is measured from that
                    // point instead.
                    if (startY < 0 && getFirstVisiblePosition() == 0) {
                        startY = ev.getY();
                    }
                    if (startY >= 0) {
                        // The finger distance is halved. A 150 px drag with a 60 px header gives
                        // 75, which reaches RELEASE and an offset of min(75, 120) - 60 = 15 of
                        // extra space above the text; the offset never exceeds headerHeight.
                        int pulled = (int) (ev.getY() - startY) / 2;
                        if (pulled > 0) {
                            state = pulled >= headerHeight ? STATE_RELEASE : STATE_PULL;
                            headerView.setText(state == STATE_RELEASE
                                    ? R.string.list_release_to_refresh : R.string.list_pull_to_refresh);
                            setHeaderOffset(Math.min(pulled, headerHeight * 2) - headerHeight);
                            // Returning true keeps ListView from scrolling while the header is
                            // pulled, and setSelection(0) keeps the header in view.
                            setSelection(0);
                            return true;
                        } else if (state != STATE_DONE) {
                            // Dragging back above the start point hides the header again.
                            onRefreshComplete();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startY = -1;
                    if (state == STATE_RELEASE) {
                        state = STATE_REFRESHING;
                        headerView.setText(R.string.list_refreshing);
                        setHeaderOffset(0);
                        // The state is set before the callback, so onRefresh may call
                        // onRefreshComplete right away.
                        refreshListener.onRefresh();
                    } else if (state == STATE_PULL) {
                        onRefreshComplete();
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
