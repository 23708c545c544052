/*
 * Hosts the settings screens in one container, starting with SettingsFragment and swapping in a
 * category fragment when a preference whose key names one is tapped. Each category fragment is
 * added to the back stack, so the Up button and the Back key both pop it through handleBackStack.
 * handleBackStack also restores the plain titled action bar, undoing the custom switch view that
 * PreferenceBaseFragment screens install. When the stack is empty, Back falls through to the
 * default behaviour.
 */
package com.zenrotro.speedtrap.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenrotro.speedtrap.R;

public class SettingsActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_settings_layout);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.settings));
		}

		// On recreation the fragment manager restores the existing fragments itself; adding
		// SettingsFragment again would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new SettingsFragment(), "settingsFrag")
					.commit();
		}
	}

	private void resetActionBar() {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Passing only DISPLAY_SHOW_TITLE with no mask clears every other display option,
			// including DISPLAY_SHOW_CUSTOM (which hides a category screen's switch) and
			// home-as-up, so the next line turns Up back on.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.settings));
		}
	}

	/**
	 * Returns true when a category screen was on the back stack and has been popped synchronously
	 * by popBackStackImmediate, and false when only the root settings screen is showing.
	 */
	private boolean handleBackStack() {
		boolean fragmentPopped = false;

		if (getFragmentManager().getBackStackEntryCount() > 0) {
			resetActionBar();
			getFragmentManager().popBackStackImmediate();

			fragmentPopped = true;
		}

		return fragmentPopped;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// With an empty stack this returns false, so Up is reported as unhandled here rather
			// than passed to the superclass.
			return handleBackStack();

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (!handleBackStack()) {
			super.onBackPressed();
		}
	}

	/**
	 * Maps the tapped preference's key to the category fragment to show; for example,
	 * "tutor_preferences" replaces the container with a new TutorFragment, tagged and back-stacked
	 * as "tutorFrag". Any other key returns false, reporting the request as unhandled.
	 */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		boolean success = true;

		// Every preference that reaches this method must have a key, since getKey().equals is
		// called on it.
		if (pref.getKey().equals("fixed_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new FixedFragment(), "fixedFrag")
					.addToBackStack("fixedFrag").commit();
		} else if (pref.getKey().equals("mobile_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new MobileFragment(), "mobileFrag")
					.addToBackStack("mobileFrag").commit();
		} else if (pref.getKey().equals("box_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new BoxFragment(), "boxFrag")
					.addToBackStack("boxFrag").commit();
		} else if (pref.getKey().equals("overtaking_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new OvertakingFragment(), "overtakingFrag")
					.addToBackStack("overtakingFrag").commit();
		} else if (pref.getKey().equals("traffic_light_preferences")) {
			getFragmentManager().beginTransaction()
					.replace(R.id.main_menu, new TrafficLightFragment(), "trafficLightFrag")
					.addToBackStack("trafficLightFrag").commit();
		} else if (pref.getKey().equals("tutor_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new TutorFragment(), "tutorFrag")
					.addToBackStack("tutorFrag").commit();
		} else if (pref.getKey().equals("ceased_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new CeasedFragment(), "ceasedFrag")
					.addToBackStack("ceasedFrag").commit();
		} else if (pref.getKey().equals("shutdown_preferences")) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new AutoShutdownFragment(), "shutdownFrag")
					.addToBackStack("shutdownFrag").commit();
		} else {
			success = false;
		}

		return success;
	}

}
