/*
 * Stand-in for io.apptik.widget.MultiSlider (multislider 1.3 API), which no registry here serves.
 * Written from this app's calls only: a one-thumb horizontal slider with a min..max range,
 * getProgress/setProgress and a tracking listener for touch start/stop.
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MultiSlider extends View {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** Touch start/stop on a thumb; value is the thumb's value at that moment. */
    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    /** The slider's one thumb. */
    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = Math.max(min, Math.min(max, value));
            postInvalidate();
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    private int min;
    private int max;
    private final Thumb thumb = new Thumb();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTrackingChangeListener trackingListener;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        thumb.value = min;
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        setMinimumHeight((int) (32 * density));
    }

    /**
     * In this stub every index returns the same single thumb, while the library keeps one thumb
     * per index.
     */
    public Thumb getThumb(int index) {
        return thumb;
    }

    public int getProgress() {
        return thumb.value;
    }

    public void setProgress(int value) {
        thumb.setValue(value);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setMin(int min) {
        this.min = min;
        thumb.setValue(thumb.value);
    }

    public void setMax(int max) {
        this.max = max;
        thumb.setValue(thumb.value);
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    private float thumbRadius() {
        return Math.min(getHeight() - getPaddingTop() - getPaddingBottom(), 24 * getResources().getDisplayMetrics().density) / 2f;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = max > min ? trackStart() + (trackEnd() - trackStart()) * (thumb.value - min) / (max - min) : trackStart();
        int accent = isEnabled() ? 0xFF2196F3 : 0xFF9E9E9E;
        trackPaint.setColor(0xFFBDBDBD);
        canvas.drawLine(trackStart(), cy, trackEnd(), cy, trackPaint);
        trackPaint.setColor(accent);
        canvas.drawLine(trackStart(), cy, x, cy, trackPaint);
        thumbPaint.setColor(accent);
        canvas.drawCircle(x, cy, thumbRadius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                trackTo(event.getX());
                if (trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, thumb, thumb.value);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTo(event.getX());
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (trackingListener != null) {
                    trackingListener.onStopTrackingTouch(this, thumb, thumb.value);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTo(float x) {
        float width = trackEnd() - trackStart();
        float fraction = width > 0 ? (x - trackStart()) / width : 0;
        fraction = Math.max(0f, Math.min(1f, fraction));
        thumb.setValue(min + Math.round(fraction * (max - min)));
    }
}
