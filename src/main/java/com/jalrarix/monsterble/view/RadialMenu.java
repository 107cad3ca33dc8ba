/*
 * Lays out items by angle and hit-tests touches with the same geometry. onDraw starts wedge i at
 * -90 - sweep/2 + i * sweep, and indexAt inverts that formula, so the wedge drawn for item i is
 * the one that reports i. pressedIndex carries the press from ACTION_DOWN to ACTION_UP: it
 * highlights the pressed part, and on release an item is selected only if the finger lifts over
 * the part it pressed.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A round menu: one centre button and a ring of items split into equal sectors, the first one
 * at the top and the next ones clockwise. A tap calls the touched item's onSelected.
 */
public class RadialMenu extends View {

    public interface Item {
        String getLabel();

        int getIcon();

        void onSelected();
    }

    private Item centerItem;
    private final List<Item> items = new ArrayList<>();
    /**
     * Holds the codes from indexAt: -2 for nothing pressed, -1 for the centre, 0 and up for a ring
     * item.
     */
    private int pressedIndex = -2;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RadialMenu(Context context) {
        this(context, null);
    }

    public RadialMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setCenterCircle(Item item) {
        centerItem = item;
        invalidate();
    }

    public void addItem(Item item) {
        items.add(item);
        invalidate();
    }

    private float outerRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - linePaint.getStrokeWidth();
    }

    private float innerRadius() {
        // The centre disc covers the inner 40% of the radius; taps there go to the centre item,
        // never to a wedge.
        return outerRadius() * 0.4f;
    }

    /** -1 for the centre, 0.. for the ring items, -2 for nothing. */
    private int indexAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance <= innerRadius()) {
            // With no centre item, the middle is dead space rather than part of a wedge.
            return centerItem != null ? -1 : -2;
        }
        if (distance > outerRadius() || items.isEmpty()) {
            return -2;
        }
        float sweep = 360f / items.size();
        // Adding 90 makes the top 0 degrees, and adding half a sweep makes item 0's wedge begin
        // half a sector left of the top. With four items (sweep 90), a touch on the right gives 0
        // + 90 + 45 = 135, item 1; the top gives 45, item 0; the left gives 315, item 3.
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90 + sweep / 2;
        // Java's % keeps the sign, so negatives are lifted into 0..360: a touch at -170 degrees
        // gives -35, then 325, which is item 3.
        degrees = (degrees % 360 + 360) % 360;
        return (int) (degrees / sweep);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = outerRadius();
        float inner = innerRadius();
        rect.set(cx - outer, cy - outer, cx + outer, cy + outer);
        if (!items.isEmpty()) {
            float sweep = 360f / items.size();
            for (int i = 0; i < items.size(); i++) {
                float start = -90 - sweep / 2 + i * sweep;
                ringPaint.setColor(i == pressedIndex ? Color.GRAY : Color.DKGRAY);
                canvas.drawArc(rect, start, sweep, true, ringPaint);
                // Each wedge is filled and then outlined with useCenter true. The centre disc
                // drawn afterwards covers the wedges' inner points.
                canvas.drawArc(rect, start, sweep, true, linePaint);
                double middle = Math.toRadians(start + sweep / 2);
                // Items sit halfway between the two radii, with half the ring's depth as their
                // size.
                float r = (outer + inner) / 2;
                drawItem(canvas, items.get(i), cx + (float) (r * Math.cos(middle)),
                        cy + (float) (r * Math.sin(middle)), (outer - inner) / 2);
            }
        }
        if (centerItem != null) {
            ringPaint.setColor(pressedIndex == -1 ? Color.GRAY : Color.rgb(0x40, 0x40, 0x40));
            canvas.drawCircle(cx, cy, inner, ringPaint);
            canvas.drawCircle(cx, cy, inner, linePaint);
            drawItem(canvas, centerItem, cx, cy, inner * 0.8f);
        }
    }

    private void drawItem(Canvas canvas, Item item, float x, float y, float size) {
        int half = (int) (size / 2);
        if (item.getIcon() != 0) {
            Drawable icon = ContextCompat.getDrawable(getContext(), item.getIcon());
            if (icon != null) {
                icon.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
                icon.draw(canvas);
            }
        }
        if (!TextUtils.isEmpty(item.getLabel())) {
            // Subtracting the negative ascent puts the top of the text at the icon's lower edge.
            canvas.drawText(item.getLabel(), x, y + half - textPaint.ascent(), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = indexAt(event.getX(), event.getY());
                invalidate();
                // Returning false when nothing was hit means the rest of this gesture is not
                // delivered here.
                return pressedIndex != -2;
            case MotionEvent.ACTION_UP:
                int index = indexAt(event.getX(), event.getY());
                // A release over a different part, or outside the menu, selects nothing. Sliding
                // does not move the highlight, because moves are not hit-tested.
                if (index == pressedIndex) {
                    if (index == -1) {
                        centerItem.onSelected();
                    } else if (index >= 0) {
                        items.get(index).onSelected();
                    }
                }
                pressedIndex = -2;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedIndex = -2;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
