/*
 * Configures the traffic light settings screen by passing CategoryFragment a layout resource,
 * three string names and a title string, and supplies a TrafficLightSwitch bound to the given
 * widget.
 */
package com.zenrotro.speedtrap.settings;

import android.widget.Switch;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.settings.switches.SwitchBinding;
import com.zenrotro.speedtrap.settings.switches.TrafficLightSwitch;

public class TrafficLightFragment extends CategoryFragment {
	public TrafficLightFragment() {
		super(R.xml.trafficlight, "traffic_light", "traffic_light_enabled", "sound_traffic_light", R.string.category_traffic_light);
	}

	@Override
	protected SwitchBinding createController(Switch widget) {
		return new TrafficLightSwitch(getActivity(), widget);
	}
}
