/*
 * Binds CategoryFragment to the mobile camera category: the constructor passes its preference XML,
 * tag, enabled and sound keys and title, and createController wraps the given Switch in
 * MobileAutoveloxSwitch.
 */
package com.zenrotro.speedtrap.settings;

import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.settings.switches.MobileAutoveloxSwitch;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

/**
 * Mobile speed camera screen, as the traffic light screen.
 */
public class MobileFragment extends CategoryFragment {
	public MobileFragment() {
		super(R.xml.mobile, "mobile", "autovelox_mobile_enabled", "sound_mobile_autovelox", R.string.category_mobile_autovelox);
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new MobileAutoveloxSwitch(getActivity(), widget);
	}
}
