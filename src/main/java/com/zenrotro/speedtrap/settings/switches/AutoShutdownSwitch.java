/*
 * Binds a Switch to the boolean auto_shutdown_enabled in the default shared preferences. Each
 * toggle writes the new state with apply, and isEnabled reads it back so that SwitchBinding can
 * set the checked state.
 */
package com.zenrotro.speedtrap.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class AutoShutdownSwitch extends SwitchBinding {
    public AutoShutdownSwitch(Context context, Switch switchView) {
        super(context, switchView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean("auto_shutdown_enabled", isChecked);
        sp.apply();
    }

    @Override
    public boolean isEnabled() {
        // Off until the user first turns it on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_shutdown_enabled", false);
    }
}
