/*
 * Uses the same counting scheme as FocusListener for engines with only a completion listener:
 * focus is requested at the first utterance and abandoned when the count returns to 0, then the
 * callback fires. It has no error path, so only completed utterances lower the count.
 */
package com.zenrotro.speedtrap.speech;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

public class LegacyFocusListener implements AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnUtteranceCompletedListener, AudioFocusRequester {
	private AudioManager audioManager;
	private int focusDepth = 0;
	private boolean focused = false;
	private TextToSpeech tts;
	private SpeechFinishedCallback callback;

	public LegacyFocusListener (Context context, TextToSpeech tts, SpeechFinishedCallback callback) {
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.tts = tts;
		this.callback = callback;
	}
	
	@Override
	public synchronized boolean requestFocus (AudioFocusType type) {
		// Only the first request at depth 0 contacts the audio manager; a later request counts up
		// only while focus is held and otherwise returns false.
		if (focusDepth == 0) {
			int result;
			if (type == AudioFocusType.TRANSIENT)
				result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			else
				result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				focused = true;
				focusDepth++;
			}
			else
				focused = false;
		}
		else if (focused)
			focusDepth++;
		
		return focused;
	}

	@Override
	public synchronized void onUtteranceCompleted(String utteranceId) {
		// The guard keeps the count at 0 when a completion arrives after a focus loss has already
		// reset it.
		if (focusDepth > 0)
			focusDepth--;
		
		if (focusDepth == 0 && focused) {
			audioManager.abandonAudioFocus(this);
			focused = false;
			if (callback != null)
				callback.onFinished();
		}
	}

	@Override
	public synchronized void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Resetting here makes any pending completions no-ops, so the callback fires once for
			// the loss.
			focusDepth = 0;
			focused = false;
			audioManager.abandonAudioFocus(this);
			tts.stop();
			if (callback != null)
				callback.onFinished();
			break;
		}
		
	}
}
