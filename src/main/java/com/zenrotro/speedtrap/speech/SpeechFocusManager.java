package com.zenrotro.speedtrap.speech;

import android.annotation.TargetApi;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Class for managing the audio focus to be gained before a speech operation and that must be released after the operation is finished
 *
 *
 */
public class SpeechFocusManager {

	private AudioFocusRequester delegate;
	
	/**
	 * Initialize a new focus manager.
	 * 
	 * This object must be used every time a speech operation is needed.
	 * <p>
	 * Multiple utterances are supported. In this case, the system will gain focus on the first utterance request and 
	 * will release it when the last one is completed.
	 *
	 * @param context	the context from where the class is instantiated
	 * @param tts		the TextToSpeech object that is used for the utterances
	 */
	public SpeechFocusManager (Context context, TextToSpeech tts) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			delegate = new FocusListener(context, tts, null);
		else
			delegate = new LegacyFocusListener (context, tts, null);
		
	}
	
	/**
	 * Initialize a new focus manager with a callback that is called when the focus is released.
	 * 
	 * This object must be used every time a speech operation is needed.
	 * <p>
	 * Multiple utterances are supported. In this case, the system will gain focus on the first utterance request and 
	 * will release it when the last one is completed.
	 *
	 * @param context	the context from where the class is instantiated
	 * @param tts		the TextToSpeech object that is used for the utterances
	 * @param callback 	the callback that will be called when the focus is released
	 */
	public SpeechFocusManager (Context context, TextToSpeech tts, SpeechFinishedCallback callback) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			delegate = new FocusListener(context, tts, callback);
		else
			delegate = new LegacyFocusListener (context, tts, callback);
	}
	
	/**
	 * Requests focus for a singular speech operation.
	 * 
	 * @param type The type of focus required
	 * @return
	 * 		{@code true} if focus has been correctly gained,
	 * 		{@code false} otherwise
	 */
	public boolean requestFocus (AudioFocusType type) {
		return delegate.requestFocus(type);
	}
	
	
	
	/**
	 * Attach the utterance listener to the passed TextToSpeech engine
	 * @param tts
	 * @return
	 * 	{@code true} if the listener has been successfully attached,
	 * 	{@code false} otherwise
	 */
	@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public boolean attachListener (TextToSpeech tts) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				UtteranceProgressListener listener = (UtteranceProgressListener)delegate;
				if (tts.setOnUtteranceProgressListener(listener) == TextToSpeech.SUCCESS)
					return true;
				return false;
			} catch (ClassCastException cce) {
				cce.printStackTrace();
				return false;
			}
		}
		else {
			try {
				TextToSpeech.OnUtteranceCompletedListener listener = (TextToSpeech.OnUtteranceCompletedListener)delegate;
				if (tts.setOnUtteranceCompletedListener(listener) != TextToSpeech.SUCCESS)
					return false;
				return true;
			} catch (ClassCastException cce) {
				cce.printStackTrace();
				return false;
			}
		}
	}
}
