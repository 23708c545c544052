/*
 * Binds CategoryFragment to the fixed camera category: the constructor passes its preference XML,
 * tag, enabled and sound keys and title, and createController wraps the given Switch in
 * FixedAutoveloxSwitch.
 */
package com.zenrotro.speedtrap.settings;

import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.settings.switches.FixedAutoveloxSwitch;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

/**
 * Fixed speed camera screen, as the traffic light screen.
 */
public class FixedFragment extends CategoryFragment {
	public FixedFragment() {
		super(R.xml.fixed, "fixed", "autovelox_fixed_enabled", "sound_fixed_autovelox", R.string.category_fixed_autovelox);
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new FixedAutoveloxSwitch(getActivity(), widget);
	}
}
