/*
 * Base for dialog preferences that expose their current setting as an int through getValue, so
 * callers can read any of them the same way.
 */
package com.zenrotro.speedtrap.dialog;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public abstract class IntValuePreference extends DialogPreference {
    public IntValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntValuePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract int getValue();
}
