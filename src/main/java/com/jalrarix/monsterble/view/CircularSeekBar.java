/*
 * Draws a dial from one progress value and turns touches into that value. onTouchEvent sends each
 * touch to updateFromTouch, which converts the finger's angle to progress. That value, like one
 * from setProgress, goes through setProgressInternal, which clamps to 0..max, stores it, redraws
 * and notifies the listener. During a drag the listener sees onStartTrackingTouch before the first
 * value and onStopTrackingTouch after the last.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial. Progress 0..max runs clockwise from the top of the circle. A drag moves the
 * thumb to the touched angle and reports fromUser true; setProgress reports fromUser false.
 */
public class CircularSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private int max = 100;
    private int progress;
    private boolean tracking;
    private OnSeekBarChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float strokeWidth;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.DKGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x00, 0xA0, 0xE0));
        thumbPaint.setColor(Color.WHITE);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // Zero or negative maxima become 1, so the sweep division in onDraw never divides by zero.
        // Progress above the new maximum is pulled down without telling the listener.
        this.max = max > 0 ? max : 1;
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void setProgressInternal(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        // A drag that stays on the same value is not reported again, but a programmatic set always
        // notifies, even when the value is unchanged.
        if (value == progress && fromUser) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float radius() {
        // This is half the smaller content side minus a whole stroke width. The ring extends half
        // a stroke beyond r and the thumb, whose radius is strokeWidth, a full one, so both stay
        // inside the padding.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = radius();
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, trackPaint);
        // Progress 25 of max 100 gives a 90 degree sweep. Starting at -90 (the top), the arc ends
        // at the right side, where the thumb is drawn at angle sweep - 90 = 0.
        float sweep = 360f * progress / max;
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        double a = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), strokeWidth, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once the drag has
                    // started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateFromTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    // Only a real release moves the thumb to the final touch point; a cancelled
                    // gesture keeps the last reported value.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        updateFromTouch(event);
                    }
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** Angle from the top, clockwise, in 0..360, scaled to 0..max. */
    private void updateFromTouch(MotionEvent event) {
        // The centre is taken as the middle of the whole view. atan2 gives 0 degrees to the right
        // and -90 at the top, so adding 90 puts 0 at the top. A touch on the right gives 90, which
        // is 25 with max 100; a touch on the left gives 270, which is 75.
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        // Just left of the top, atan2 returns about -91 degrees, giving -1 here and 359 after the
        // wrap, which rounds to max. So the top reads 0 when approached from the right and max
        // when approached from the left.
        if (degrees < 0) {
            degrees += 360;
        }
        setProgressInternal((int) Math.round(degrees * max / 360), true);
    }
}
