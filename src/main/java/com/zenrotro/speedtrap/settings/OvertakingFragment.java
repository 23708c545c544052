/*
 * Binds CategoryFragment to the overtaking camera category: the constructor passes its preference
 * XML, tag, enabled and sound keys and title, and createController wraps the given Switch in
 * OvertakingSwitch.
 */
package com.zenrotro.speedtrap.settings;

import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.settings.switches.OvertakingSwitch;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

/**
 * Overtaking camera screen, as the traffic light screen.
 */
public class OvertakingFragment extends CategoryFragment {
	public OvertakingFragment() {
		super(R.xml.overtaking, "overtaking", "overtaking_enabled", "sound_overtaking", R.string.category_overtaking);
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new OvertakingSwitch(getActivity(), widget);
	}
}
