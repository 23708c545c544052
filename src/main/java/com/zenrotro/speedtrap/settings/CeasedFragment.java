/*
 * Loads the ceased alarm preferences and shows the chosen sound's title as the ringtone picker's
 * summary, refreshing it when the sound key changes. A change to ceased_alarm recomputes the
 * enabled state of every row. The preferences captured in onCreate are read again by
 * isPreferenceEnabled, which turns the sound picker off unless sound_advice is 2. The change
 * listener is paired between onCreate and onDestroy.
 */
package com.zenrotro.speedtrap.settings;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.settings.switches.CeasedAlarmSwitch;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

/**
 * Ceased alarm screen: the sound played when a camera is passed, enabled only when sound_advice
 * is 2.
 */
public class CeasedFragment extends PreferenceBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences = null;
	private RingtonePreference ringtonePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ceased);

		preferences = getPreferenceManager().getSharedPreferences();
		ringtonePreference = (RingtonePreference) findPreference("sound_ceased_alarm");
		// Falls back to the system notification sound, as TrapTracker does.
		String uriString = preferences.getString("sound_ceased_alarm", "content://settings/system/notification_sound");
		Uri notificationUri = Uri.parse(uriString);

		// getRingtone may return null for an unplayable URI; the summary from the XML then stays.
		Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
		if (notificationRingtone != null) {
			ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
		}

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
		case "ceased_alarm":
			// Runs when the action bar switch writes the key, so every row's enabled state follows
			// it.
			refreshPreferences();
			break;

		case "sound_ceased_alarm":
			// Read again from storage with the same fallback as onCreate, so an unset key still
			// names a sound.
			String uriString = getPreferenceManager().getSharedPreferences().getString(key,
					"content://settings/system/notification_sound");
			Uri notificationUri = Uri.parse(uriString);
			Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
			if (notificationRingtone != null) {
				ringtonePreference.setSummary(notificationRingtone.getTitle(getActivity()));
			} else {
				// Cleared so that the title of an earlier choice does not remain after an
				// unplayable one.
				ringtonePreference.setSummary("");
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.ceased_alarm_title;
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new CeasedAlarmSwitch(getActivity(), widget);
	}

	@Override
	protected boolean isPreferenceEnabled(Preference pref, boolean enabled) {
		// While the picker field is still null, or for any other row, the given state is returned
		// unchanged.
		if (ringtonePreference != null && pref.getKey().equals(ringtonePreference.getKey())) {
			// The ceased sound is played only with the ringtone advice (2).
			switch (Integer.valueOf(preferences.getString("sound_advice", "1"))) {
			case 2:
				// With 2 the master switch state passes through, so a switched-off screen still
				// keeps the picker off.
				break;
			default:
				enabled = false;
				break;
			}
		}

		return enabled;
	}
}
