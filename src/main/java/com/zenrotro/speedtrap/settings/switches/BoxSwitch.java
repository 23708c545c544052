/*
 * Keeps a Switch and the boolean box_enabled in the default shared preferences in step. Each
 * toggle is saved through apply, and isEnabled gives the checked state when SwitchBinding binds
 * the view.
 */
package com.zenrotro.speedtrap.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class BoxSwitch extends SwitchBinding {

    public BoxSwitch(Context context, Switch switchView) {
        super(context, switchView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean("box_enabled", isChecked);
        sp.apply();
    }

    @Override
    public boolean isEnabled() {
        // An unset value counts as on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("box_enabled", true);
    }
}
