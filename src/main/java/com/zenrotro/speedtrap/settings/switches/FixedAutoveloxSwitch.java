/*
 * Connects a Switch to the boolean autovelox_fixed_enabled in the default shared preferences.
 * Every toggle is written with apply, and isEnabled reads the value back so SwitchBinding can
 * check or uncheck the view.
 */
package com.zenrotro.speedtrap.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class FixedAutoveloxSwitch extends SwitchBinding {
    public FixedAutoveloxSwitch(Context context, Switch switchView) {
        super(context, switchView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean("autovelox_fixed_enabled", isChecked);
        sp.apply();
    }

    @Override
    public boolean isEnabled() {
        // Defaults to on when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autovelox_fixed_enabled", true);
    }
}
