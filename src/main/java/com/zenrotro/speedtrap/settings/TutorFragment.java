/*
 * Shows the tutor settings, keeping the summaries of the first alarm, bar angle, sound and maximum
 * speed entries in step with their stored values. It also enables or disables the screen's
 * preferences through the base class's action bar switch. onCreate loads the preference XML, fills
 * each summary once and registers for shared preference changes. onSharedPreferenceChanged turns
 * those changes into summary updates or, for the switch key, a refresh of enabled states, and
 * onDestroy unregisters. isPreferenceEnabled narrows the switch's state for the sound and speed
 * entries using other stored settings.
 */
package com.zenrotro.speedtrap.settings;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.dialog.BarDialogPreference;
import com.zenrotro.speedtrap.dialog.NumberPickerDialogPreference;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;
import com.zenrotro.speedtrap.settings.switches.TutorSwitch;

public class TutorFragment extends PreferenceBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences = null;
	/**
	 * Kept as fields so isPreferenceEnabled can match these entries by key, and the speed case of
	 * the change listener can reuse the picker without looking it up again.
	 */
	private RingtonePreference ringtonePreference;
	private NumberPickerDialogPreference speedPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tutor);

		ListPreference ringsPreference = (ListPreference) findPreference("tutor_first_alarm");
		// The summary is the stored list value, a space and a unit string; for example, a stored
		// value of 5 gives "5 " followed by the unit.
		ringsPreference.setSummary(ringsPreference.getValue() + " "
				+ getResources().getString(R.string.distance_unit_5678910));

		BarDialogPreference barPreference = (BarDialogPreference) findPreference("tutor_bar_angle");
		SettingsFragment.setSummaryWithUnit(getResources(), barPreference,
				getResources().getString(R.string.angle_unit_measure));

		preferences = getPreferenceManager().getSharedPreferences();
		ringtonePreference = (RingtonePreference) findPreference("sound_tutor");
		// Falls back to the system alarm sound URI when no tone has been stored, so the summary
		// names that alarm.
		String uriString = preferences.getString("sound_tutor", "content://settings/system/alarm_alert");
		Uri notificationUri = Uri.parse(uriString);

		Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
		// getRingtone can return null for a URI it cannot resolve; the summary is then left as
		// loaded from the XML.
		if (notificationRingtone != null) {
			ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
		}

		speedPicker = (NumberPickerDialogPreference) findPreference("max_tutor_speed");
		speedPicker.setSummary(Integer.valueOf(speedPicker.getValue()).toString());

		// Registered here rather than in onResume, so summaries keep updating while the fragment
		// is paused; onDestroy removes the registration.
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
		case "tutor_enabled":
			// Enabled states are recomputed only on releases where the base class created a
			// controller.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				refreshPreferences();
			}
			break;

		case "tutor_first_alarm":
			ListPreference ringsPreference = (ListPreference) findPreference(key);
			ringsPreference.setSummary(ringsPreference.getValue() + " "
					+ getResources().getString(R.string.distance_unit_5678910));
			break;

		case "tutor_bar_angle":
			BarDialogPreference barPreference = (BarDialogPreference) findPreference(key);
			SettingsFragment.setSummaryWithUnit(getResources(), barPreference,
					getResources().getString(R.string.angle_unit_measure));
			break;

		case "sound_tutor":
			RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
			String uriString = getPreferenceManager().getSharedPreferences().getString(key,
					"content://settings/system/alarm_alert");
			Uri notificationUri = Uri.parse(uriString);
			Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
			if (notificationRingtone != null) {
				ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
			} else {
				// Unlike onCreate, an unresolvable tone clears the summary so that a previous
				// title is not left showing.
				ringtonePreference.setSummary("");
			}
			break;

		case "max_tutor_speed":
			speedPicker.setSummary(Integer.valueOf(speedPicker.getValue()).toString());
			break;
		
		default:
			break;
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.category_tutor;
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new TutorSwitch(getActivity(), widget);
	}

	@Override
	protected boolean isPreferenceEnabled(Preference pref, boolean enabled) {
		if (ringtonePreference != null && pref.getKey().equals(ringtonePreference.getKey())) {
			// The sound entry keeps the switch's state only when "sound_advice" holds "2"; "0",
			// "1", the default "1" and any other number disable it whatever the switch says.
			switch (Integer.valueOf(preferences.getString("sound_advice", "1"))) {
			case 2:
				break;
			case 1:
			case 0:
			default:
				enabled = false;
				break;
			}
		} else if (speedPicker != null && pref.getKey().equals(speedPicker.getKey())) {
			// The maximum speed is editable only when both the switch and the stored
			// "speed_enabled" flag are on, and that flag defaults to false.
			enabled = preferences.getBoolean("speed_enabled", false) && enabled;
		}

		return enabled;
	}
}
