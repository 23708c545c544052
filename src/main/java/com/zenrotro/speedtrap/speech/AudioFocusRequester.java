package com.zenrotro.speedtrap.speech;

public interface AudioFocusRequester {

	/**
	 * Requests the audio focus to start a speech operation 
	 * 
	 * @param type	The type of focus needed
	 * 
	 * @return
	 * {@code true} if the focus has been gained successfully,
	 * {@code false} otherwise
	 */
	public boolean requestFocus (AudioFocusType type);
}
