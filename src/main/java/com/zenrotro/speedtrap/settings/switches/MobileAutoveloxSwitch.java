/*
 * Connects a Switch to the boolean autovelox_mobile_enabled in the default shared preferences.
 * Every toggle is written with apply, and isEnabled reads the value back so SwitchBinding can
 * check or uncheck the view.
 */
package com.zenrotro.speedtrap.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class MobileAutoveloxSwitch extends SwitchBinding {
    public MobileAutoveloxSwitch(Context context, Switch switchView) {
        super(context, switchView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean("autovelox_mobile_enabled", isChecked);
        sp.apply();
    }

    @Override
    public boolean isEnabled() {
        // Defaults to on when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autovelox_mobile_enabled", true);
    }
}
