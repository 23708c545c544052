/*
 * Subclasses pass a layout resource, a key prefix, a switch key, a sound key and a title. onCreate
 * loads the layout, fills the summaries of the first-alarm list, the bar-angle preference and the
 * sound picker, and then registers the fragment as a preference listener; onDestroy removes it.
 * Each later change redoes only the summary of the changed key. A change of the switch key instead
 * calls refreshPreferences of the base class.
 */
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

/**
 * Screen of one camera category (fixed, mobile, box, overtaking, traffic light): keeps summaries
 * in step with stored values and enables the sound picker only when sound_advice is 2. The keys
 * are the category's switch key, its prefix with _first_alarm and _bar_angle, and its sound key.
 */
public abstract class CategoryFragment extends PreferenceBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences = null;
	private RingtonePreference ringtonePreference;
	private final int xmlResId;
	private final String prefix;
	private final String enabledKey;
	private final String soundKey;
	private final int titleResId;

	/**
	 * A prefix such as "fixed" makes the keys fixed_first_alarm and fixed_bar_angle, which
	 * onCreate and onSharedPreferenceChanged both build.
	 */
	protected CategoryFragment(int xmlResId, String prefix, String enabledKey, String soundKey, int titleResId) {
		this.xmlResId = xmlResId;
		this.prefix = prefix;
		this.enabledKey = enabledKey;
		this.soundKey = soundKey;
		this.titleResId = titleResId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(xmlResId);

		// The summary is the stored value, a space and the distance unit; a value of "500" gives
		// "500 " followed by that string.
		ListPreference ringsPreference = (ListPreference) findPreference(prefix + "_first_alarm");
		ringsPreference.setSummary(ringsPreference.getValue() + " "
				+ getResources().getString(R.string.distance_unit_5678910));

		BarDialogPreference barPreference = (BarDialogPreference) findPreference(prefix + "_bar_angle");
		SettingsFragment.setSummaryWithUnit(getResources(), barPreference,
				getResources().getString(R.string.angle_unit_measure));

		preferences = getPreferenceManager().getSharedPreferences();
		ringtonePreference = (RingtonePreference) findPreference(soundKey);
		// With no stored sound, the system alarm sound URI is used; onSharedPreferenceChanged
		// falls back to the same one.
		String uriString = preferences.getString(soundKey, "content://settings/system/alarm_alert");
		Uri notificationUri = Uri.parse(uriString);

		Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
		// getRingtone can return null for a URI it cannot resolve. Here the summary then stays as
		// the layout set it, while onSharedPreferenceChanged empties it.
		if (notificationRingtone != null) {
			ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
		}

		// Registered last, so a change can only arrive once ringtonePreference and preferences are
		// set.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(enabledKey)) {
			refreshPreferences();
		} else if (key.equals(prefix + "_first_alarm")) {
			ListPreference ringsPreference = (ListPreference) findPreference(key);
			ringsPreference.setSummary(ringsPreference.getValue() + " "
					+ getResources().getString(R.string.distance_unit_5678910));
		} else if (key.equals(prefix + "_bar_angle")) {
			BarDialogPreference barPreference = (BarDialogPreference) findPreference(key);
			SettingsFragment.setSummaryWithUnit(getResources(), barPreference,
					getResources().getString(R.string.angle_unit_measure));
		} else if (key.equals(soundKey)) {
			String uriString = getPreferenceManager().getSharedPreferences().getString(key,
					"content://settings/system/alarm_alert");
			Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(uriString));
			ringtonePreference.setSummary(notificationRingtone != null ? notificationRingtone.getTitle(getActivity()) : "");
		}
	}

	@Override
	protected int getTitleResId() {
		return titleResId;
	}

	@Override
	protected boolean isPreferenceEnabled(Preference pref, boolean enabled) {
		// Only the sound picker is decided here, and only after onCreate has found it; every other
		// preference keeps the flag it was given.
		if (ringtonePreference != null && pref.getKey().equals(ringtonePreference.getKey())) {
			// sound_advice is stored as a string and defaults to "1". Only 2 keeps the given flag;
			// 0, 1 and any other number disable the picker, and a non-numeric value makes
			// Integer.valueOf throw.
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
