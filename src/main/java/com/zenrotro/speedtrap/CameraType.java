/*
 * Speed camera categories. MainActivity maps list positions to constants by ordinal, so their
 * order matters.
 */
package com.zenrotro.speedtrap;

public enum CameraType {
	AUTOVELOX_FIXED,
	AUTOVELOX_MOBILE,
	BOX,
	OVERTAKING,
	TUTOR,
	TRAFFIC_LIGHT
}
