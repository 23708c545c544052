/*
 * Binds a Switch to the boolean traffic_light_enabled in the default shared preferences. Each
 * toggle writes the state with apply, and isEnabled reads it back so SwitchBinding can set the
 * view when binding.
 */
package com.zenrotro.speedtrap.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class TrafficLightSwitch extends SwitchBinding {
    public TrafficLightSwitch(Context context, Switch switchView) {
        super(context, switchView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean("traffic_light_enabled", isChecked);
        sp.apply();
    }

    @Override
    public boolean isEnabled() {
        // Defaults to on until the user first turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("traffic_light_enabled", true);
    }
}
