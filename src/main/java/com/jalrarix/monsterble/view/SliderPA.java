/*
 * A custom view draws a text label box on the left and a horizontal track filling the rest of the
 * width, with a framed thumb that slides along the track to show an integer progress between min
 * and max, plus optional number labels. Attributes are read once in initAttributes, which builds
 * the paints and then sizes the label from the text. onSizeChanged and setText size the track,
 * thumb rectangles and gradient, and onDraw reads all of these shared fields. Touches move through
 * onTouchEvent into updateProgressFromTouch, which maps the x position to a value and reports it
 * to the optional listener.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalrarix.monsterble.ezplay2.R;

import util.DisplayUtil;

public class SliderPA extends View {
    /**
     * A callback that notifies clients when the progress level has been
     * changed. This includes changes that were initiated by the user (through
     * touch block) and also changes that were initiated by a call to
     * {@link SliderPA#setProgress(int)}.
     *
     * {@link SliderPA#setProgress(int)}
     */
    public interface OnSliderPAChangeListener{
        /**
         * Notification that the progress level has changed.
         *
         * @param seek Seek Bar whose progress has changed
         * @param progress       The current progress level. This will be in the range
         *                       min..max as set by {@link SliderPA#setMin(int)} and {@link SliderPA#setMax(int)}.
         * @param fromUser       True if the progress change was initiated by the user.
         */
        void onProgressChanged(SliderPA seek, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disallow parent views from intercepting the touch events.
         *
         */
        void onStartTrackingTouch(SliderPA seek);

        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * to re-enable parent views to intercept touch events.
         *
         */
        void onStopTrackingTouch(SliderPA seek);
    }

    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here. The value is 10 dp converted to pixels for the tick labels.
     */
    private final int tickTextSize = DisplayUtil.dpToPx(getContext(), 10);

    /**
     * Starts inside min..max, because initAttributes clamps it there.
     */
    private int progress;
    private String text;
    /**
     * Always has its origin at 0,0. onDraw places it with canvas translations, and touch code uses
     * only its width.
     */
    private Rect labelRect;
    private int textSize;
    private Paint fillPaint;
    private Paint grayPaint;
    private Paint textPaint;
    private int min;
    private int max;
    private Drawable thumb;
    private Paint thumbPaint;
    private LinearGradient gradient;
    /**
     * Spread evenly across the full track width when the track is drawn as a rectangle.
     */
    private final int[] gradientColors = new int[] { Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW,  Color.MAGENTA, Color.RED};
    private Paint borderPaint;
    private RectF thumbRect;
    private RectF thumbEndRect;
    private RectF innerRect;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. It gates ACTION_MOVE
     * handling and the snap to min when a touch falls on the label.
     */
    private boolean dragging;
    private boolean thumbAsRect;
    private boolean showTicks;
    /**
     * Holds the bounds of a single "6" in the tick paint. Its width serves as the digit width when
     * ticks are laid out.
     */
    private Rect digitBounds;
    private int labelMinWidth;
    private Paint tickPaint;

    private OnSliderPAChangeListener listener;

    public SliderPA(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public SliderPA(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public SliderPA(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void updateLabelRect() {
        final Rect textBounds = getTextRect();
        // A positive labelMinWidth replaces the measured width outright. Otherwise the text width
        // is padded by a quarter, so text 80 px wide gives a box 100 px wide. The height is always
        // twice the text height.
        int width = labelMinWidth <= 0 ? textBounds.width() + (textBounds.width() / 4) : labelMinWidth;
        labelRect = new Rect(0, 0, width, textBounds.height() * 2);
    }

    private void drawThumbRects(Canvas canvas) {
        // Despite its name, this is the thumb's travel distance: the track width minus the thumb
        // rectangle width.
        final int thumbWidth = thumb.getBounds().width() - Math.round(thumbRect.width());
        final int scale = max - min;
        final int currentValue = progress - min;

        // Exact ends are set directly, so the division runs only when progress equals neither min
        // nor max. Example: track 300, thumb 28, min 1, max 13, progress 7 gives 272 * 6 / 12 =
        // 136.
        int offset = 0;
        if(progress == min)
            offset = 0;
        else if(progress == max)
            offset = thumbWidth;
        else
            offset = (thumbWidth * currentValue) / scale;

        canvas.save();
        // The stroke is centred on the rectangle edge, so without the extra stroke-width shift the
        // left border would spill past the track start.
        canvas.translate(offset + borderPaint.getStrokeWidth(), 0);

        canvas.drawRect(thumbRect, borderPaint);
        canvas.drawRect(innerRect, fillPaint);
        canvas.drawRect(thumbEndRect, grayPaint);
        canvas.restore();
    }

    private void initAttributes(Context context, AttributeSet attr) {
        TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.SliderPA, -1, 0);

        text = a.getString(R.styleable.SliderPA_sliderText);
        if(TextUtils.isEmpty(text))
            text = "Volume";
        textSize = a.getDimensionPixelSize(R.styleable.SliderPA_sliderTextSize, 20);

        thumb = a.getDrawable(R.styleable.SliderPA_sliderThumb);
        if(thumb == null)
            thumb = new ColorDrawable(Color.DKGRAY);

        // The defaults are 1..13. Equal bounds are widened by 13, so min and max both 5 give
        // 5..18, and drawThumbRects never divides by a zero range in the default case.
        max = a.getInt(R.styleable.SliderPA_sliderMax, 12 + 1);
        min = a.getInt(R.styleable.SliderPA_sliderMin, 1);
        if(max == min)
            max += 13;

        // The default progress of 6 and any value from XML are clamped into min..max.
        progress = a.getInt(R.styleable.SliderPA_sliderProgress, 6);
        if(progress < min)
            progress = min;
        if(progress > max)
            progress = max;

        thumbAsRect = a.getBoolean(R.styleable.SliderPA_sliderThumbAsRect, false);
        showTicks = a.getBoolean(R.styleable.SliderPA_sliderShowTicks, false);
        labelMinWidth = a.getDimensionPixelSize(R.styleable.SliderPA_sliderLabelMinWidth, 0);

        a.recycle();

        // Must come last, because the text paint uses textSize and the label size is measured with
        // that paint.
        initPaints();
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(1.4f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.MITER);
        borderPaint.setStrokeCap(Paint.Cap.BUTT);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setDither(true);
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.BLACK);

        tickPaint = new Paint();
        tickPaint.setTextSize(tickTextSize);
        tickPaint.setAntiAlias(true);
        tickPaint.setDither(true);
        tickPaint.setColor(Color.WHITE);

        digitBounds = new Rect();
        // Only the first character (range 0..1) is measured, so this gives the width of one digit.
        tickPaint.getTextBounds("66", 0, 1, digitBounds);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);

        // updateLabelRect relies on textPaint, so it runs after every paint has been created.
        updateLabelRect();
    }

    private void onPressDown(MotionEvent event) {
        // Tracking starts before the first position update, so dragging is already true when
        // updateProgressFromTouch runs.
        setPressed(true);
        onStartTrackingTouch();
        updateProgressFromTouch(event);
    }

    private Rect getTextRect() {
        final Rect textBounds = new Rect();
        // text must be non-null, since its length is read here.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds;
    }

    private void updateProgressFromTouch(MotionEvent event) {
        final int x = Math.round(event.getX());
        final float y = Math.round(event.getY());

        // A touch on the label sets min only while dragging. It then returns without the fromUser
        // notification.
        if(x <= labelRect.width()) {
            if(dragging)
                setProgress(getMin());
            invalidate();
            return;
        }

        // Converts to track coordinates. scale is the track width, and thumbWidth is the thumb
        // rectangle width, which is 1.4 times the track height.
        final int viewX = x - labelRect.width();
        final int scale = (Math.round(thumb.getBounds().width()));
        final int thumbWidth = Math.round(thumbRect.width());
        final int halfThumbWidth = thumbWidth / 2;

        // With track 300 and thumb 28, viewX below 14 snaps to min and above 286 snaps to max.
        if(viewX < halfThumbWidth) {
            // first/min
            setProgress(getMin());
        } else if(viewX > scale - halfThumbWidth) {
            // last/max
            setProgress(getMax());
        } else {
            final int newScale = scale - thumbWidth;
            // Between the ends, progress maps linearly over the track minus the thumb. Track 300,
            // thumb 28, viewX 150 gives 12 * 150 / 272 + 1 = 7. Near the right end the formula
            // passes max (x 281..286 on 0..32 gives 33), so it is capped there.
            setProgress(Math.min(getMax(), (getMax() - getMin()) * viewX / newScale + getMin()));
        }

        invalidate();

        // setProgress has already notified the listener with fromUser false, so each mapped touch
        // reaches the listener twice.
        if(listener != null) {
            listener.onProgressChanged(this, getProgress(), true);
        }
    }

    private void updateThumbRects() {
        // The thumb is exactly as tall as the track and 1.4 times as wide. It must be rebuilt
        // after the track bounds change.
        final float initWidth = thumb.getBounds().height() * 1.0f;
        thumbRect = new RectF(0.0f, 0.0f, initWidth * 1.4f, initWidth);

        // Inset by one stroke width on every side. For a track height of 20 and a stroke of 1.4,
        // the frame is 28 by 20 and this fill spans x 1.4..26.6.
        innerRect = new RectF(borderPaint.getStrokeWidth(), borderPaint.getStrokeWidth(),
                thumbRect.width() - borderPaint.getStrokeWidth(), thumbRect.height() - borderPaint.getStrokeWidth());

        // A gray band starting 0.2 of the height in from the fill's left edge. With height 20 it
        // spans x 5.4..22.6.
        thumbEndRect = new RectF(innerRect.left + initWidth * 0.2f, innerRect.top,
                initWidth + initWidth * 0.2f - borderPaint.getStrokeWidth(), innerRect.bottom);
    }

    private void updateShader(int parentWidth, int parentHeight) {
        // The label is twice the text height, so the track ends up one text height tall. Text 14
        // px high gives a 28 px label and a 14 px track.
        final int w = parentWidth - labelRect.width();
        final int h = labelRect.height() - getTextRect().height();
        if(thumb != null)
            thumb.setBounds(0, 0, w, h);
        updateThumbRects();
        // A horizontal gradient through the vertical middle of the track. It is used only when
        // thumbAsRect draws the track as a plain rectangle.
        gradient = new LinearGradient(0.0f, thumb.getBounds().height()/2,
                thumb.getBounds().width(), thumb.getBounds().height()/2, gradientColors, null, Shader.TileMode.CLAMP);
        thumbPaint.setShader(gradient);
    }

    void onStartTrackingTouch() {
        dragging = true;
        if(listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    void onStopTrackingTouch() {
        dragging = false;
        if(listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    /**
     * Returns the maximum value of the slider.
     *
     * @return The maximum value that the slider can use.
     */
    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // LABEL
        canvas.save();
        // Centres the label box vertically within the view.
        canvas.translate(0.0f, getHeight() / 2 - labelRect.height() / 2);
        canvas.drawRect(labelRect, fillPaint);
        canvas.restore();
        // TEXT
        canvas.save();
        final int wOffset = labelRect.width() / 2;
        final int yOffset = (getHeight() - getTextRect().height()) / 2;
        canvas.translate(wOffset, yOffset);
        // With centre alignment at half the label width, the baseline lands at (height +
        // textHeight) / 2. A 40 px view with 14 px text puts it at 27.
        canvas.drawText(text, 0.0f, labelRect.height() - getTextRect().height(), textPaint);
        canvas.restore();
        // SLIDER
        canvas.save();
        // The thumb is drawn inside this same translation, so its rectangles use track-relative
        // coordinates and line up vertically with the track.
        canvas.translate(labelRect.width(), getHeight() / 2 - thumb.getBounds().height() / 2);
        if(thumbAsRect)
            canvas.drawRect(thumb.getBounds(), thumbPaint);
        else
            thumb.draw(canvas);
        // MOVABLE THUMB
        drawThumbRects(canvas);
        canvas.restore();
        // TICKS
        if(showTicks) {
            canvas.save();
            // Tick text baselines sit on the top edge of the label box, so the numbers are drawn
            // above it.
            canvas.translate(labelRect.width(), getHeight() / 2 - labelRect.height() / 2);
            final float textH = digitBounds.width();
            // labels -6..6 in steps of 2 span six intervals
            final float tickStep = (1f * textH) / 6;
            float thumbWidthStep = (1f * thumb.getBounds().width()) / 6;
            // Each gap is at least one digit wide. Track 300 with a 6 px digit gives a step of 50,
            // less 1 for tickStep, which is 49. Label 6 (count 6) lands at 294 - 6 = 288.
            thumbWidthStep = thumbWidthStep > textH ? thumbWidthStep : textH;
            int count = 0;
            for(int i = 0; i <= 12; i++) {
                int val = i - 6;
                // Java's remainder keeps the sign, and -6 % 2 is 0, so exactly the seven even
                // values -6..6 pass.
                if(val % 2 == 0) {
                    float x = count * (thumbWidthStep - tickStep);
                    canvas.drawText(val + "", x +(val > 0 ? -textH : 0), 0.0f, tickPaint);
                    count++;
                }
            }
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int defaultHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int defaultWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = 0;
        switch(heightMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                // Wrap-content and unbounded heights use the label height and ignore any AT_MOST
                // limit. A 28 px label gives a measured height of 28.
                height = labelRect.height(); break;
            case MeasureSpec.EXACTLY:
            default: height = defaultHeight; break;
        }
        setMeasuredDimension(defaultWidth, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Track bounds, thumb rects and gradient follow the size here and the label in setText;
        // until one of them runs, nothing is sized.
        updateShader(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while the view is disabled.
        if(!isEnabled())
            return false;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPressDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if(dragging) {
                    updateProgressFromTouch(event);
                }
                break;

            // A cancel ends tracking without moving the progress.
            case MotionEvent.ACTION_CANCEL:
                if(dragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // If no drag is active, an up event runs a whole start, update and stop cycle, so
                // the listener still sees a complete gesture.
                if(!dragging) {
                    onStartTrackingTouch();
                    updateProgressFromTouch(event);
                    onStopTrackingTouch();
                } else {
                    updateProgressFromTouch(event);
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                break;

            default:break;
        }

        // Every event is consumed while the view is enabled, including actions that are otherwise
        // ignored.
        return true;
    }

    /**
     * Sets the maximum value of the slider.
     *
     * @param max The maximum value that this slider can use.
     */
    public void setMax(int max) {
        // Only the upper side is clamped, and the listener is not told when progress moves. For
        // example, progress 12 becomes 10 after setMax(10).
        this.max = max;
        if(this.progress > this.max) {
            this.progress = this.max;
        }
        invalidate();
    }

    public void setMin(int min) {
        // This mirrors setMax, clamping progress only upward to the new min.
        this.min = min;
        if(this.progress < this.min) {
            this.progress = this.min;
        }
        invalidate();
    }

    /**
     * Sets a callback listener that will be invoked when the progress level
     * has changed.
     *
     * @param l The callback that will run
     */
    public void setOnSliderPAChangeListener(OnSliderPAChangeListener l) {
        this.listener = l;
    }

    public void setProgress(int p) {
        this.progress = p;
        if(listener != null) {
            // The listener is notified with fromUser false even when setProgress is called from
            // the touch path.
            listener.onProgressChanged(this, getProgress(), false);
        }
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        // The label width determines the track width, so the label is resized first, then the
        // track, thumb and gradient are rebuilt from the current view size.
        updateLabelRect();
        updateShader(getWidth(), getHeight());
        invalidate();
    }
}
