/*
 * Extends the platform NumberPicker in three ways. It reads displayed labels from the layout's
 * android:entries, offers a listener interface that receives this subclass, and adds a switch that
 * blocks all touch input.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.NumberPicker;

/**
 * A NumberPicker with its own change listener type. Values shown in place of the numbers come
 * from android:entries in the layout (the half-day picker shows AM and PM this way).
 */
public class NumberPickerView extends NumberPicker {

    public interface OnValueChangedListener {
        void onValueChanged(NumberPickerView picker, int oldVal, int newVal);
    }

    private boolean touchEnabled = true;

    public NumberPickerView(Context context) {
        super(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // NumberPicker shows displayed values starting at its minValue, so the min and max set on
        // the picker need to span exactly the number of entries.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null && entries.length > 0) {
            String[] values = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                values[i] = entries[i].toString();
            }
            setDisplayedValues(values);
        }
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        if (listener == null) {
            // The cast selects NumberPicker's own overload; a bare null would match both methods.
            setOnValueChangedListener((NumberPicker.OnValueChangeListener) null);
            return;
        }
        setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The wrapper passes this view rather than the picker argument, so callers get the
                // subclass type.
                listener.onValueChanged(NumberPickerView.this, oldVal, newVal);
            }
        });
    }

    /** Shows the value; like setValue, it does not call the listener. */
    public void scrollToValue(int value) {
        setValue(value);
    }

    /** With touch disabled the picker only displays; it stays drawn as enabled. */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When touch is disabled, no child sees the event, neither the buttons nor the text field,
        // and false tells the parent it was not handled.
        return touchEnabled && super.dispatchTouchEvent(event);
    }
}
