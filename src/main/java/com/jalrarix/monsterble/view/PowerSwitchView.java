/*
 * Draws a filled circle and an ON/OFF label from one boolean. A released touch flips the boolean
 * through setOn, which redraws, and then passes the new value to the listener.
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
 * A round power button. A tap toggles it and tells the listener; setOn only changes what is
 * shown, so state loaded from the device is not sent back.
 */
public class PowerSwitchView extends View {

    public interface PowerSwitchListener {
        void onPowerSwitchChanged(PowerSwitchView powerSwitchView, boolean isOn);
    }

    private boolean on;
    private PowerSwitchListener listener;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PowerSwitchView(Context context) {
        this(context, null);
    }

    public PowerSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setOnPowerSwitchChangedListener(PowerSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circlePaint.setColor(on ? Color.rgb(0x2E, 0xB8, 0x4B) : Color.GRAY);
        // The radius is half the shorter side, so the circle fills the view without clipping.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        textPaint.setColor(on ? Color.WHITE : Color.BLACK);
        // Shifting by half of ascent plus descent centres the label's glyphs vertically on cy.
        canvas.drawText(on ? "ON" : "OFF", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Only the release toggles. Returning true for every other action keeps ACTION_UP coming,
        // because a view that refuses ACTION_DOWN gets no further events of that gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            setOn(!on);
            if (listener != null) {
                // The listener receives the value after the flip.
                listener.onPowerSwitchChanged(this, on);
            }
        }
        return true;
    }
}
