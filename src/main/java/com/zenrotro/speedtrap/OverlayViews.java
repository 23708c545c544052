/*
 * Mutable holder for two label views, set and read through plain accessors. Neither field is set
 * at construction, so both start as null.
 */
package com.zenrotro.speedtrap;

import android.widget.TextView;

public class OverlayViews {
    private TextView firstLabel;
    private TextView secondLabel;

    public TextView getFirstLabel() {
        return firstLabel;
    }

    public void setFirstLabel(TextView firstLabel) {
        this.firstLabel = firstLabel;
    }

    public TextView getSecondLabel() {
        return secondLabel;
    }

    public void setSecondLabel(TextView secondLabel) {
        this.secondLabel = secondLabel;
    }
}
