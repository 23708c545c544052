/*
 * Reuses CategoryFragment with the box XML and prefix "box", so it watches box_first_alarm,
 * box_bar_angle, box_enabled and sound_box, and binds BoxSwitch.
 */
package com.zenrotro.speedtrap.settings;

import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.settings.switches.BoxSwitch;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;

/**
 * Box screen, as the traffic light screen.
 */
public class BoxFragment extends CategoryFragment {
	public BoxFragment() {
		super(R.xml.box, "box", "box_enabled", "sound_box", R.string.category_box);
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new BoxSwitch(getActivity(), widget);
	}
}
