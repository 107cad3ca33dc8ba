/*
 * Builds one tab in code as a vertical, centred LinearLayout. It adds an ImageView only when the
 * icon resource is non-zero, then always a title TextView coloured from a state list.
 * ViewGroup.setSelected passes the selected state to its children, so selecting the tab recolours
 * the title.
 */
package com.jalrarix.monsterble.testmesh.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab of BottomBar: an optional icon (0 = none) above its title; the title turns blue while
 * the tab is selected.
 */
public class BottomBarTab extends LinearLayout {
    /**
     * The selected entry must stay first: a ColorStateList takes the first state set that matches,
     * and the empty set matches every state.
     */
    private static final ColorStateList TITLE_COLORS = new ColorStateList(
            new int[][] {{android.R.attr.state_selected}, {}},
            new int[] {0xFF1E88E5, 0xFF616161});

    public BottomBarTab(Context context, int iconRes, String title) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(0, 12, 0, 12);
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            addView(icon);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(TITLE_COLORS);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);
    }
}
