/*
 * Loads the auto shutdown preferences from XML and keeps the minutes picker's summary equal to its
 * stored value. A change to the enable key written by the action bar switch recomputes which rows
 * are enabled. The change listener is registered in onCreate and removed in onDestroy.
 */
package com.zenrotro.speedtrap.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.dialog.NumberPickerDialogPreference;
import com.zenrotro.speedtrap.settings.switches.AutoShutdownSwitch;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

/**
 * Auto shutdown screen: the minutes without GPS after which tracking stops, enabled by the action
 * bar switch.
 */
public class AutoShutdownFragment extends PreferenceBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private NumberPickerDialogPreference minutesPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.auto_shutdown);

		minutesPicker = (NumberPickerDialogPreference) findPreference("auto_shutdown_pref");
		// The summary is the bare number, for example 15, with no unit.
		minutesPicker.setSummary(Integer.valueOf(minutesPicker.getValue()).toString());

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
		case "auto_shutdown_enabled":
			// Recomputes the enabled state of every row from the new switch value.
			refreshPreferences();
			break;

		case "auto_shutdown_pref":
			minutesPicker.setSummary(Integer.valueOf(minutesPicker.getValue()).toString());
			break;

		default:
			break;
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.auto_shutdown_title;
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		// This binding is what the action bar switch writes through.
		return new AutoShutdownSwitch(getActivity(), widget);
	}
}
