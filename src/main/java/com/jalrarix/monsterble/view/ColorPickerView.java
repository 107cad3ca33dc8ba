/*
 * Keeps one angle, currentRadian, and derives everything else from it through colorAt: the dot's
 * position on the ring, its fill colour and the colour handed to the listener. Touches set the
 * angle from atan2 and report isUser true; setPointColor maps a colour back to an angle and
 * reports false. onSizeChanged builds the wheel's shader and stroke width for the current size, so
 * it must have run before drawing is meaningful.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel. The point sits on the ring and its colour follows its angle: the hue runs
 * clockwise from 0 degrees (the right side), and the last 8 degrees before it (-8..0, just above
 * the right side) are white. getCurrentRadian returns that angle in radians, -PI..PI.
 */
public class ColorPickerView extends View {

    public interface ColorChangeListener {
        void onColorChanged(ColorPickerView colorPickerView, int color, boolean isUser);

        void onStartTracking(ColorPickerView colorPickerView);

        void onStopTracking(ColorPickerView colorPickerView);
    }

    /** Degrees of the wheel before 0 that are white. */
    private static final float WHITE_DEGREES = 8f;
    /**
     * The full hue range is spread over 352 degrees of the circle, so hues are squeezed by 352/360
     * onto the wheel.
     */
    private static final float HUE_DEGREES = 360f - WHITE_DEGREES;

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float currentRadian;
    private boolean showDot = true;
    private boolean tracking;
    private ColorChangeListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheelPaint.setStyle(Paint.Style.STROKE);
        dotBorderPaint.setStyle(Paint.Style.STROKE);
        dotBorderPaint.setColor(Color.BLACK);
        dotBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
        invalidate();
    }

    public float getCurrentRadian() {
        return currentRadian;
    }

    public int getPointColor() {
        return colorAt((float) Math.toDegrees(currentRadian));
    }

    /** Moves the point to the given colour's hue (white and greys to the white part). */
    public void setPointColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float degrees;
        // Colours with saturation under 0.1 have no usable hue, so they go to -4 degrees, the
        // middle of the white band.
        if (hsv[1] < 0.1f) {
            degrees = -WHITE_DEGREES / 2;
        } else {
            // Pure blue, hue 240, lands at 240 * 352 / 360 = 234.67 degrees. It is folded to
            // -125.33 to match the -180..180 range that atan2 produces for touches.
            degrees = hsv[0] * HUE_DEGREES / 360f;
            if (degrees > 180) {
                degrees -= 360;
            }
        }
        currentRadian = (float) Math.toRadians(degrees);
        invalidate();
        if (listener != null) {
            // Reported with isUser false, and it fires even when the angle did not change.
            listener.onColorChanged(this, getPointColor(), false);
        }
    }

    public void setColor(int color) {
        setPointColor(color);
    }

    private static int colorAt(float degrees) {
        // The white band is checked before negatives are wrapped. The hue scale then stretches
        // 0..352 back to 0..360: the bottom (90 degrees) gives hue 92.05, and the top (-90,
        // wrapped to 270) gives hue 276.14.
        if (degrees >= -WHITE_DEGREES && degrees <= 0) {
            return Color.WHITE;
        }
        if (degrees < 0) {
            degrees += 360;
        }
        return Color.HSVToColor(new float[] {Math.min(360f, degrees * 360f / HUE_DEGREES), 1f, 1f});
    }

    private float ringWidth() {
        return Math.min(getWidth(), getHeight()) / 6f;
    }

    private float ringRadius() {
        // The stroke is centred on this radius, so subtracting half the ring width makes the
        // ring's outer edge touch the shorter side of the view.
        return Math.min(getWidth(), getHeight()) / 2f - ringWidth() / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] colors = new int[] {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
                Color.MAGENTA, Color.RED, Color.WHITE, Color.WHITE};
        float[] positions = new float[colors.length];
        // Stops 0..6 place red, yellow, green, cyan, blue, magenta and red again every 60 hue
        // degrees, scaled by 352/360, so the closing red sits at 352/360. White starts at that
        // same position, giving a hard edge, and runs to 1. SweepGradient starts at the positive x
        // axis and runs clockwise on screen, matching atan2 and colorAt.
        for (int i = 0; i < 7; i++) {
            positions[i] = i * 60f * HUE_DEGREES / 360f / 360f;
        }
        positions[7] = HUE_DEGREES / 360f;
        positions[8] = 1f;
        // The gradient centre must match the centre used in onDraw and moveTo, which is why it is
        // rebuilt on every size change.
        wheelPaint.setShader(new SweepGradient(w / 2f, h / 2f, colors, positions));
        wheelPaint.setStrokeWidth(ringWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = ringRadius();
        canvas.drawCircle(cx, cy, r, wheelPaint);
        if (showDot) {
            float x = cx + (float) (r * Math.cos(currentRadian));
            float y = cy + (float) (r * Math.sin(currentRadian));
            dotPaint.setColor(getPointColor());
            // The dot is as wide as the ring, so it covers the band at the current angle.
            canvas.drawCircle(x, y, ringWidth() / 2f, dotPaint);
            canvas.drawCircle(x, y, ringWidth() / 2f, dotBorderPaint);
        }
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
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTracking(this);
                }
                moveTo(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    moveTo(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTracking(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(MotionEvent event) {
        // Only the angle of the touch is used; its distance from the centre is ignored, so a touch
        // anywhere puts the point on the ring.
        float radian = (float) Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f);
        // An identical angle is not reported again, so repeated move events at one spot make no
        // callbacks.
        if (radian == currentRadian) {
            return;
        }
        currentRadian = radian;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(this, getPointColor(), true);
        }
    }
}
