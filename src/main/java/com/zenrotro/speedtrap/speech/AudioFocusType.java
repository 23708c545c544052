package com.zenrotro.speedtrap.speech;

/**
 * Enumeration of the possible types of audio focus that can be
 * requested through and {@link AudioFocusRequester}
 *
 *
 */
public enum AudioFocusType {
	TRANSIENT,
	TRANSIENT_DUCKING
}
