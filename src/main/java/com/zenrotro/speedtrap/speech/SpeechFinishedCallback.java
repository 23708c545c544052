package com.zenrotro.speedtrap.speech;

public interface SpeechFinishedCallback {

	/**
	 * Called when a speech operation is completed.
	 * 
	 * When this callback is called, every speech operation requested with an {@link AudioFocusRequester} has been completed
	 * and the audio focus has been released.
	 */
	public void onFinished ();
}
