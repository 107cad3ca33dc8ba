/*
 * Draws four equal cells from selectedMode and maps a released touch to a cell. onTouchEvent
 * converts the x position to a mode, stores it through selectColorMode, then calls the listener,
 * so both paths share the same 1..4 check and redraw.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of four light mode cells, numbered 1..4. A tap selects its cell and reports the mode;
 * selectColorMode only changes the selection.
 */
public class ColorModePickerView extends View {

    public interface ColorModeChangeListener {
        void onColorModeChanged(int index);
    }

    private static final int MODE_COUNT = 4;

    private int selectedMode = 1;
    private ColorModeChangeListener listener;
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorModePickerView(Context context) {
        this(context, null);
    }

    public ColorModePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnColorModeChangedListener(ColorModeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Selects mode 1..4 and returns it. Any other value keeps the current selection, which is
     * returned instead.
     */
    public int selectColorMode(int mode) {
        // Modes are 1-based, matching the digits drawn in the cells; index i in onDraw is mode i +
        // 1.
        if (mode >= 1 && mode <= MODE_COUNT) {
            selectedMode = mode;
            invalidate();
        }
        return selectedMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) MODE_COUNT;
        float gap = 4 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < MODE_COUNT; i++) {
            boolean selected = i + 1 == selectedMode;
            cellPaint.setColor(selected ? Color.rgb(0xFF, 0x8C, 0x00) : Color.DKGRAY);
            canvas.drawRect(i * cellWidth + gap / 2, 0, (i + 1) * cellWidth - gap / 2, getHeight(), cellPaint);
            textPaint.setColor(selected ? Color.BLACK : Color.WHITE);
            // Subtracting half of ascent plus descent moves the baseline so the digit's glyph box
            // is centred vertically in the cell.
            canvas.drawText(String.valueOf(i + 1), i * cellWidth + cellWidth / 2,
                    getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // With width 400, a release at x = 250 gives 250 * 4 / 400 = 2.5, truncated to 2, so
            // mode 3. A release dragged outside the view falls outside 1..4, and the clamp brings
            // it back to the nearest end cell.
            int mode = (int) (event.getX() * MODE_COUNT / getWidth()) + 1;
            selectColorMode(Math.max(1, Math.min(MODE_COUNT, mode)));
            if (listener != null) {
                // The listener is called on every tap, including a tap on the cell that is already
                // selected.
                listener.onColorModeChanged(selectedMode);
            }
        }
        return true;
    }
}
