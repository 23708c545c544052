/*
 * Mutable holder for an overlay's sign and text label views, set and read through plain
 * accessors. Neither field is set at construction, so both start as null.
 */
package com.zenrotro.speedtrap;

import android.widget.TextView;

public class OverlayViews {
    private TextView signLabel;
    private TextView textLabel;

    public TextView getSignLabel() {
        return signLabel;
    }

    public void setSignLabel(TextView signLabel) {
        this.signLabel = signLabel;
    }

    public TextView getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(TextView textLabel) {
        this.textLabel = textLabel;
    }
}
