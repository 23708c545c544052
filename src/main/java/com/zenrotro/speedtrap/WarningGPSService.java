/*
 * Foreground service that speaks a warning when the GPS provider is disabled and then stops
 * itself. Text-to-speech starts up asynchronously, so a start command that arrives first sets
 * startPending, and onInit speaks once the engine and the listener of SpeechFocusManager are
 * ready. Audio focus of the type chosen in the focus_type preference must be granted before
 * speaking. The service stops when speech finishes, when focus or engine setup fails, or after a
 * one-minute timeout. The stopping flag keeps later start commands from speaking again once a stop
 * is under way.
 */
package com.zenrotro.speedtrap;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.zenrotro.speedtrap.notification.NotificationChannels;
import com.zenrotro.speedtrap.speech.AudioFocusType;
import com.zenrotro.speedtrap.speech.SpeechFinishedCallback;
import com.zenrotro.speedtrap.speech.SpeechFocusManager;

import java.util.HashMap;
import java.util.Locale;

public class WarningGPSService extends Service implements TextToSpeech.OnInitListener, SpeechFinishedCallback {

	/**
	 * ttsReady and startPending are read and written inside synchronized(this) in both
	 * onStartCommand and onInit, since those can run in either order.
	 */
	private boolean ttsReady;
	private boolean startPending;
	private GpsTimeoutTask timeoutTask;
	private boolean timedOut;
	private Handler handler;
    private TextToSpeech tts;
    private SpeechFocusManager alerter;
    private AudioFocusType focusType;
    private boolean stopping;

	public WarningGPSService() {
		super();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

    @SuppressLint("NewApi")
    private void startForegroundNotification(){
        // Uses notification id 2. On API 26 and later, onCreate calls this to put the service in
        // the foreground with a notification on the ONGOING channel, after calling createChannel
        // for that channel.
        final int myID = 2;
        Resources res = getResources();
        NotificationChannels.createChannel(this, NotificationChannels.ChannelSpec.ONGOING);
        String channelId = NotificationChannels.ChannelSpec.ONGOING.getChannelId();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        Notification notification = builder.setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Speed Trap Pro")
                .setContentText(res.getString(R.string.running))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        startForeground(myID, notification);
    }

	@Override
	public void onCreate() {
		ttsReady = false;
		startPending = false;
		timedOut = false;
        stopping = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // focus_type holds a numeric string that indexes AudioFocusType in declaration order; for
        // example, the default "0" selects the first constant.
        int index = Integer.valueOf(sp.getString("focus_type", "0"));
        focusType = AudioFocusType.values()[index];
		// The engine is created before the focus manager, which receives it. onInit arrives later
		// and sets ttsReady.
		tts = new TextToSpeech(this, this);
	    alerter = new SpeechFocusManager(this, tts, this);
		timeoutTask = new GpsTimeoutTask();
		handler = new Handler();
		super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The one-minute timeout is removed unless it has already run.
		if (!timedOut) {
			handler.removeCallbacks(timeoutTask);
		}
		tts.shutdown();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    	boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	// With GPS on, or with a stop already begun, the command only stops the service.
    	// START_NOT_STICKY keeps the system from restarting the service after it is killed.
    	if (!gpsEnabled && !stopping) {
    		synchronized(this) {
    			// Speaks now if the engine is ready; otherwise the request is recorded for onInit
    			// to handle.
    			if (ttsReady) {
                    if (alerter.requestFocus(focusType)) {
                        speakGpsOff();
                        // 60,000 ms after speaking starts, the timeout stops the service even if
                        // the finish callback never arrives.
                        handler.postDelayed(timeoutTask, 1000 * 60);
                    } else {
                        stopping = true;
                        stopSelf();
                    }
    			} else {
    				startPending = true;
    			}
    		}	
    	} else {
            stopping = true;
            stopSelf();
    	}
        return START_NOT_STICKY;
	}

	@Override
	public void onInit(int status) {
    	synchronized(this) {
			if (status == TextToSpeech.SUCCESS) {
				final String lang = getResources().getString(R.string.lang);
                // When the lang resource is "default", US English is set, and the service stops if
                // that voice is missing or unsupported. Any other value keeps the engine's current
                // language.
                if (lang.compareTo("default") == 0) {	
                	int result = tts.setLanguage(Locale.US);
                	if (result == TextToSpeech.LANG_MISSING_DATA | result == TextToSpeech.LANG_NOT_SUPPORTED) {
                		ttsReady = false;
                        stopping = true;
                		stopSelf();
                		return;
                	}
                    if (!alerter.attachListener(tts)) {
                        ttsReady = false;
                        stopping = true;
                        stopSelf();
                        return;
                    }
                    ttsReady = true;
                } else {
                    if (!alerter.attachListener(tts)) {
                        ttsReady = false;
                        stopping = true;
                        stopSelf();
                        return;
                    }
                    ttsReady = true;
                }
                // A start command that arrived before setup finished is served here, with the same
                // focus check as in onStartCommand.
                if (startPending) {
                    if (alerter.requestFocus(focusType)) {
                        handler.postDelayed(timeoutTask, 1000 * 60);
                        speakGpsOff();
                    } else {
                        stopping = true;
                        stopSelf();
                    }
                }
            } else {
				ttsReady = false;
                stopping = true;
				stopSelf();
			}
    	}
	}

    @SuppressWarnings("deprecation")
    private void speakGpsOff() {
        // API 20 and below pass the utterance id inside the parameter map; later releases pass it
        // as a separate argument. Both use the music stream and QUEUE_ADD.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unused");
            tts.speak(getResources().getString(R.string.gps_off), TextToSpeech.QUEUE_ADD, params);
        } else {
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            tts.speak(getResources().getString(R.string.gps_off), TextToSpeech.QUEUE_ADD, params, "unused");
        }
    }

    /**
     * Speech completion reported by SpeechFocusManager ends the service.
     */
    @Override
    public void onFinished() {
        stopping = true;
        stopSelf();
    }

	/**
	 * Marks the timeout as run so that onDestroy skips removing it.
	 */
	private class GpsTimeoutTask implements Runnable {
		@Override
		public void run() {
            stopping = true;
			timedOut = true;
			stopSelf();
		}
	}
}
