/*
 * Preference that lets the user pick an int within a configured range from a NumberPicker in a
 * dialog, and persists it as an int. The range comes from the BarDialogPreference attributes, and
 * the picker is bound to the current value each time the dialog opens. The picked value is saved
 * only on OK and only when the change listener accepts it. Range and value are also written to a
 * SavedState, so they survive recreation of the preference screen.
 */
package com.zenrotro.speedtrap.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.SpeedtrapStyleables;

public class NumberPickerDialogPreference extends IntValuePreference {
    /**
     * Current setting, loaded from storage or the XML default in onSetInitialValue and afterwards
     * changed only by setValue or a state restore.
     */
    private int value;

    private int minValue;
    private int maxValue;

    private NumberPicker numberPicker;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors read the same attributes, so inflating with or without a style gives
        // the same range, layout and buttons.
        readAttributes(context, attrs);
    }

    public NumberPickerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes;

        attributes = context.getTheme().obtainStyledAttributes(attrs,
                SpeedtrapStyleables.DialogStyleables.BarDialogPreference, 0, 0);
        // The defaults give a 0..100 range when the attributes are absent.
        minValue = attributes.getInteger(R.styleable.BarDialogPreference_min, 0);
        maxValue = attributes.getInteger(R.styleable.BarDialogPreference_max, 100);

        attributes.recycle();

        // The layout must contain views with the ids np_title and number_picker, which
        // onBindDialogView looks up.
        setDialogLayoutResource(R.layout.number_picker_layout);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    public void setValue(int value) {
        this.value = value;
        // persistInt writes only when the preference is persistent, while the in-memory value is
        // updated either way; notifyChanged refreshes the shown preference.
        persistInt(value);

        notifyChanged();
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(R.id.np_title)).setText(getDialogMessage());
        numberPicker = view.findViewById(R.id.number_picker);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setMinValue(minValue);
        numberPicker.setValue(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int value = numberPicker.getValue();
            // An OnPreferenceChangeListener can veto the new value; on false the old value stays
            // both in memory and in storage.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not this class's SavedState goes straight to the superclass and leaves
        // range and value unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        minValue = savedState.minValue;
        maxValue = savedState.maxValue;
        value = savedState.value;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.minValue = minValue;
        savedState.maxValue = maxValue;

        savedState.value = value;

        return savedState;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, 0 when none is given.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored int is used, 0 if none is found; otherwise the XML default
        // becomes the value and is written to storage.
        if (restoreValue) {
            value = getPersistedInt(0);
        } else {
            value = (Integer) defaultValue;
            persistInt(value);
        }

    }

    /**
     * The parcel constructor and writeToParcel must keep the same order, min, max, then value, or
     * a restore reads the fields into the wrong places.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int minValue;
        int maxValue;

        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            minValue = in.readInt();
            maxValue = in.readInt();

            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(minValue);
            out.writeInt(maxValue);

            out.writeInt(value);
        }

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
