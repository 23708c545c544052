/*
 * Base class for the settings switches. It holds one Switch, listens to its checked changes and
 * sets the view from isEnabled, while each subclass stores the changes under its own key.
 */
package com.zenrotro.speedtrap.settings.switches;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.Switch;

public abstract class SwitchBinding implements CompoundButton.OnCheckedChangeListener {
    protected final Context context;
    private Switch switchView;

    public SwitchBinding(Context context, Switch switchView) {
        this.context = context;
        // The constructor calls the abstract isEnabled, so subclass overrides must not depend on
        // their own fields, which are not yet assigned; context is already set at this point.
        bindSwitch(switchView);
    }

    abstract public boolean isEnabled();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void bindSwitch(Switch switchview) {
        // Binding the same view again does nothing; a new view first removes this listener from
        // the old one.
        if (this.switchView != switchview) {
            if (this.switchView != null) {
                this.switchView.setOnCheckedChangeListener(null);
            }

            this.switchView = switchview;
            this.switchView.setOnCheckedChangeListener(this);
            this.switchView.setChecked(isEnabled());
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void attachListener() {
        switchView.setOnCheckedChangeListener(this);
        switchView.setChecked(isEnabled());
    }

    /**
     * detachListener and attachListener let the owner pause updates; attachListener also syncs the
     * view with the stored value again.
     */
    public void detachListener() {
        switchView.setOnCheckedChangeListener(null);
    }
}
