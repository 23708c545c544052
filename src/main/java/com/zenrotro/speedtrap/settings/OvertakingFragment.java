package com.zenrotro.speedtrap.settings;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.dialog.BarDialogPreference;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;
import com.zenrotro.speedtrap.settings.switches.OvertakingSwitch;

/**
 * Overtaking screen, as the traffic light screen: keeps summaries in step with stored
 * values and enables the sound picker only when sound_advice is 2.
 */
public class OvertakingFragment extends PreferenceBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences = null;
	private RingtonePreference ringtonePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.overtaking);

		ListPreference ringsPreference = (ListPreference) findPreference("overtaking_first_alarm");
		ringsPreference.setSummary(ringsPreference.getValue() + " "
				+ getResources().getString(R.string.distance_unit_5678910));

		BarDialogPreference barPreference = (BarDialogPreference) findPreference("overtaking_bar_angle");
		SettingsFragment.setSummaryWithUnit(getResources(), barPreference,
				getResources().getString(R.string.angle_unit_measure));

		preferences = getPreferenceManager().getSharedPreferences();
		ringtonePreference = (RingtonePreference) findPreference("sound_overtaking");
		// Falls back to the system alarm sound when nothing has been chosen yet.
		String uriString = preferences.getString("sound_overtaking", "content://settings/system/alarm_alert");
		Uri notificationUri = Uri.parse(uriString);

		Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
		// getRingtone may return null for an unplayable URI; the XML summary then stays.
		if (notificationRingtone != null) {
			ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
		}

		// Paired with the unregister in onDestroy; leaving it registered would call back into a
		// detached fragment.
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
		case "overtaking_enabled":
			// The action bar switch writes this key, so the enabled state of every row is
			// recomputed.
			refreshPreferences();
			break;

		case "overtaking_first_alarm":
			ListPreference ringsPreference = (ListPreference) findPreference(key);
			ringsPreference.setSummary(ringsPreference.getValue() + " "
					+ getResources().getString(R.string.distance_unit_5678910));
			break;

		case "overtaking_bar_angle":
			BarDialogPreference barPreference = (BarDialogPreference) findPreference(key);
			SettingsFragment.setSummaryWithUnit(getResources(), barPreference,
					getResources().getString(R.string.angle_unit_measure));
			break;

		case "sound_overtaking":
			RingtonePreference ringtonePreference = (RingtonePreference) findPreference(key);
			String uriString = getPreferenceManager().getSharedPreferences().getString(key,
					"content://settings/system/alarm_alert");
			Uri notificationUri = Uri.parse(uriString);
			Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
			if (notificationRingtone != null) {
				ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
			} else {
				// Cleared so a stale title does not stay after an unplayable choice.
				ringtonePreference.setSummary("");
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.category_overtaking;
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new OvertakingSwitch(getActivity(), widget);
	}

	@Override
	protected boolean isPreferenceEnabled(Preference pref, boolean enabled) {
		if (ringtonePreference != null && pref.getKey().equals(ringtonePreference.getKey())) {
			// sound_advice is stored as a string; a non-numeric value throws
			// NumberFormatException. With value 2 the master switch state is kept; 0, 1 or any
			// other value disables the picker.
			switch (Integer.valueOf(preferences.getString("sound_advice", "1"))) {
			case 2:
				break;
			case 1:
			case 0:
			default:
				enabled = false;
				break;
			}
		}

		return enabled;
	}
}
