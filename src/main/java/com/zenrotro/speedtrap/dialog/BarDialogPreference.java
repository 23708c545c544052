/*
 * Shows an integer preference as a dialog with a seek bar, a live value label and an optional
 * unit, and saves the chosen number. The attributes supply the range and unit, onBindDialogView
 * fills the dialog from the current value, onProgressChanged keeps the label in step while
 * dragging, and onDialogClosed stores the result only on OK. The SeekBar itself always starts at
 * 0, so every value is shifted by minValue on the way in and out. The range, value and unit also
 * survive view-state saving through SavedState.
 */
package com.zenrotro.speedtrap.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.SpeedtrapStyleables;

/**
 * Custom implementation of a SeekBar preference.
 */

public class BarDialogPreference extends IntValuePreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Dialog views; they are only set once onBindDialogView has run, and onProgressChanged relies
     * on that.
     */
    private TextView valueView;
    private TextView unitView;
    private SeekBar seekBar;

    /**
     * value is the real preference value in [minValue, maxValue], not the bar's 0-based progress.
     */
    private int minValue, maxValue, value;
    private String unit;

    public BarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public BarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Reads min, max and unit from the XML attributes and sets up the dialog layout and OK/Cancel
     * buttons; both constructors call it after super.
     */
    private void initAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs,
                        SpeedtrapStyleables.DialogStyleables.BarDialogPreference,
                        0,
                        0);
        // The minimum defaults to 0 and the maximum to 100; the unit may be null.
        minValue = a.getInteger(R.styleable.BarDialogPreference_min, 0);
        maxValue = a.getInteger(R.styleable.BarDialogPreference_max, 100);
        unit = a.getString(R.styleable.BarDialogPreference_unit);

        // The TypedArray must be recycled once all three attributes have been read.
        a.recycle();

        setDialogLayoutResource(R.layout.bar_layout);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Sets the value, writes it to storage and calls notifyChanged so that views showing this
     * preference refresh.
     */
    public void setValue(int value) {

        this.value = value;

        persistInt(this.value);
        notifyChanged();
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        TextView titleView = view.findViewById(R.id.bar_title);
        titleView.setText(getDialogMessage());
        valueView = view.findViewById(R.id.current_bar_value);
        unitView = view.findViewById(R.id.unit);
        seekBar = view.findViewById(R.id.seek_bar);

        seekBar.setOnSeekBarChangeListener(this);

        String valueString = String.valueOf(value);

        unitView.setText(unit == null ? "" : unit);
        valueView.setText(valueString);

        // The bar runs from 0 to (max - min); for example min 10 and max 60 give a bar of 0..50,
        // and a value of 25 becomes progress 15.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(value - minValue);

    }

    /**
     * On Cancel nothing is stored; the bar position is simply dropped.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // Undoes the shift from onBindDialogView: progress 40 with min 10 gives the value 50.
            int newValue = seekBar.getProgress() + minValue;

            // A change listener can veto the new value by returning false, and then neither the
            // field nor storage changes.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Only a SavedState written by this class is unpacked; null or any other state goes
        // straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // restore instance state
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        minValue = ss.minValue;
        maxValue = ss.maxValue;
        value = ss.value;
        unit = ss.unit;
    }

    /**
     * Stores the range, unit and value next to the superclass state, so they come back after the
     * view hierarchy is recreated.
     */
    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();

        // save instance state
        final SavedState ss = new SavedState(superState);
        ss.minValue = minValue;
        ss.maxValue = maxValue;
        ss.value = value;
        ss.unit = unit;

        return ss;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, using 0 when the attribute has no integer value.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // With a stored value, that value is used (0 if none can be read); otherwise the default
        // becomes the value and is written at once, so later reads find it.
        if (restoreValue) {
            value = getPersistedInt(0);
        } else {
            value = (Integer) defaultValue;
            persistInt(value);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {

        // The label shows minValue plus the progress, matching what onDialogClosed would store.
        String valueString = String.valueOf(minValue + progressValue);

        unitView.setText(unit == null ? "" : unit);
        valueView.setText(valueString);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * SavedState, a subclass of {@link BaseSavedState}, will store the state
     * of this preference.
     */
    private static class SavedState extends BaseSavedState {
        int minValue, maxValue, value;
        String unit;

        /**
         * Fields must be read in the same order writeToParcel writes them: min, max, value, then
         * unit.
         */
        public SavedState(Parcel source) {
            super(source);

            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
            unit = source.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
            dest.writeString(unit);
        }

        /**
         * Lets the framework rebuild a SavedState from a Parcel through the Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
