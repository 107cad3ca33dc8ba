/*
 * Lays out tabs side by side and tracks which position is selected. Each tab's click handler
 * captures the index it was added at, so tabs can only be appended. selectTab updates the stored
 * position and the tabs' selected states before telling the listener, so listeners read a
 * consistent bar.
 */
package com.jalrarix.monsterble.testmesh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of BottomBarTab; tab positions follow the addItem order, the first tab starts selected.
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private TabSelectedListener listener;
    /**
     * Starts at 0, so the first tab added is selected without any listener call.
     */
    private int currentPosition = 0;

    public interface TabSelectedListener {
        void onTabSelected(int position, int prevPosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar addItem(final BottomBarTab tab) {
        // The position is captured by the click handler below, so removing a tab would leave later
        // handlers pointing at wrong indices.
        final int position = tabs.size();
        tabs.add(tab);
        tab.setSelected(position == currentPosition);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(position);
            }
        });
        // A width of 0 with weight 1 gives every tab an equal share of the bar's width.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return this;
    }

    public void setOnTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    /** Redraws the tab at position with its current selection state; fires no listener. */
    public void updateTab(int position) {
        // Out-of-range positions are ignored.
        if (position >= 0 && position < tabs.size()) {
            tabs.get(position).setSelected(position == currentPosition);
            tabs.get(position).invalidate();
        }
    }

    private void selectTab(int position) {
        // A click on the selected tab fires only onTabReselected, with no selected or unselected
        // calls.
        if (position == currentPosition) {
            if (listener != null) {
                listener.onTabReselected(position);
            }
            return;
        }
        int prevPosition = currentPosition;
        currentPosition = position;
        tabs.get(prevPosition).setSelected(false);
        tabs.get(position).setSelected(true);
        if (listener != null) {
            // onTabSelected runs before onTabUnselected. Both are called after currentPosition
            // already holds the new tab.
            listener.onTabSelected(position, prevPosition);
            listener.onTabUnselected(prevPosition);
        }
    }
}
