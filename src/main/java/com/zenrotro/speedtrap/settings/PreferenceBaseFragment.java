/*
 * Puts an on/off Switch in the action bar of a settings screen and enables or disables each
 * top-level preference to match the state of a SwitchBinding that the subclass builds around that
 * Switch. onActivityCreated creates the switch and the controller, onResume and onPause attach and
 * detach the controller's listener, and refreshPreferences applies the controller's state.
 * Subclasses can adjust that state for a single preference through isPreferenceEnabled. All of
 * this runs only above HONEYCOMB_MR2; on older releases controller stays null and
 * refreshPreferences does nothing.
 */
package com.zenrotro.speedtrap.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.Switch;

import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

public abstract class PreferenceBaseFragment extends PreferenceFragment {
	/**
	 * Stays null until onActivityCreated runs on a new enough release, which is why
	 * refreshPreferences checks it first.
	 */
	private SwitchBinding controller;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Activity activity = getActivity();
			final ActionBar actionBar = activity.getActionBar();
	
			// The Switch is created even when there is no action bar, so the controller always
			// gets a widget to bind to.
			Switch actionBarSwitch = new Switch(activity);
	
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
	
				int titleResId = getTitleResId();
				// A subclass returns zero to leave the current title unchanged.
				if (titleResId != 0) {
					actionBar.setTitle(getResources().getString(titleResId));
				}
	
				actionBar.setCustomView(actionBarSwitch, new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
			}
	
			controller = createController(actionBarSwitch);
			refreshPreferences();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The fragment lifecycle calls onActivityCreated before onResume, so controller has
			// been set by the time this runs.
			controller.attachListener();
			refreshPreferences();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			controller.detachListener();
		}
	}

	protected abstract int getTitleResId();

	protected abstract SwitchBinding createController(Switch widget);

	/**
	 * Hook for subclasses; the default passes the controller's state through unchanged.
	 */
	protected boolean isPreferenceEnabled(Preference pref, boolean enabled) {
		return enabled;
	}

	protected void refreshPreferences() {
		if (controller != null) {
			boolean enabled = controller.isEnabled();

			// Only the direct children of the preference screen are visited.
			int count = getPreferenceScreen().getPreferenceCount();
			for (int i = 0; i < count; ++i) {
				Preference pref = getPreferenceScreen().getPreference(i);
				pref.setEnabled(isPreferenceEnabled(pref, enabled));
			}
		}
	}
}
