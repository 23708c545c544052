package com.zenrotro.speedtrap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;

import com.zenrotro.speedtrap.speech.AudioFocusType;
import com.zenrotro.speedtrap.speech.SpeechFocusManager;
import com.zenrotro.speedtrap.threads.LooperTask;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * A {@link LooperTask} that tells the user that the alarm has ceased.
 * It takes into account the {@code displayMode}: the stop view is shown as overlay popup, or
 * the alert notification is removed.
 * It can unlock the device, announce the alarm removal and play the end-of-alert sound.
 *
 * @see AlertType
 * @see LooperTask
 * @see AlertTask
 * @see AlertPlayer
 *
 */
public class AlertStopTask extends LooperTask {
    /** Text-to-speech engine or {@code null} if text-to-speech should not be used. */
    private TextToSpeech tts;

    /** Decides whether speech may be played for the current audio focus type. */
    private SpeechFocusManager speechGate;

    /** Current alert type for the alert task. */
    private AlertType displayMode;

    /** Context used to access resources and system services. */
    private Context context;

    /** End-of-alert sound source to use for sound, {@code null} if no sound. */
    private CameraDetails alertSource;

    /** Shared alert player instance. */
    private AlertPlayer player;

    /** {@link PowerManager} to check the screen state, {@code null} if not checked. */
    private PowerManager powerManager;

    /** {@link KeyguardManager} to check for possible keyguards to dismiss when the device
     * needs to be turned on. */
    private KeyguardManager keyguardManager;

    /** Wake-locking mechanism instance corresponding to the wake locking level we need. */
    private PowerManager.WakeLock wakeLock;

    /** Type of audio focus to use. */
    private AudioFocusType focusType;

    /** Window manager to use in case of overlay popup. */
    private WindowManager windowManager;

    /** View to display with the stop information. */
    private View view;

    /**
     * Creates the task holding the data needed to tell the user that the alarm has ceased.
     *
     * @param context           Context used to access resources and system services.
     * @param checkLock         {@code true} when screen or lock state need to be checked.
     * @param wakeLock          Wake-locking mechanism instance corresponding to the wake locking level
     *                          we need.
     * @param displayMode       Current alert type for the alert task.
     * @param view              {@code View} to show in case of overlay popup
     */
    AlertStopTask(Context context, boolean checkLock, PowerManager.WakeLock wakeLock, AlertType displayMode, View view) {
        // Speech and the end-of-alert sound stay off until setSpeech or setAlertSource is called.
        this.context = context;
        this.tts = null;
        this.alertSource = null;
        this.displayMode = displayMode;
        this.player = AlertPlayer.getInstance();
        this.speechGate = null;
        // Without checkLock both managers stay null, and the unlock helpers do nothing.
        if (checkLock) {
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        } else {
            this.powerManager = null;
            this.keyguardManager = null;
        }
        this.wakeLock = wakeLock;
        // TRANSIENT is the default until a setter replaces it. The last setter called wins.
        this.focusType = AudioFocusType.TRANSIENT;
        this.view = view;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Sets or updates the data needed for speech.
     *
     * @param tts           Text-to-speech engine, {@code null} if text-to-speech
     *                      should not be used.
     * @param speechGate    Decides whether speech may be played for the focus type.
     * @param focusType     Type of audio focus to use in case of speech synthesis.
     */
    public void setSpeech(TextToSpeech tts, SpeechFocusManager speechGate, AudioFocusType focusType) {
        this.tts = tts;
        this.speechGate = speechGate;
        this.focusType = focusType;
    }

    /**
     * Sets or updates {@code alertSource} and the {@code focusType}.
     *
     * @param alertSourceIn {@link CameraDetails} that is the source of the sound.
     * @param focusType     Type of audio focus to use.
     */
    public void setAlertSource(CameraDetails alertSourceIn, AudioFocusType focusType) {
        this.alertSource = alertSourceIn;
        this.focusType = focusType;
    }

    /**
     * Plays the current alert source if present.
     * {@code alertSource} provides the uri of the "end-of-alert" sound.
     */
    private void playAlertSound() {
        // The end-of-alert sound uri is read from getCeasedAlarmSound. The caller must have checked
        // that alertSource is non-null.
        player.play(context, Uri.parse(alertSource.getCeasedAlarmSound()), 1, focusType);
    }

    /**
     * Unlocks the device via the dedicated {@link UnlockActivity} if it was needed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void unlockIfNonInteractive() {
        if (powerManager != null && keyguardManager != null) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
            if (!powerManager.isInteractive() || keyguardManager.inKeyguardRestrictedInputMode()) {
                context.startActivity(new Intent(context, UnlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Same as {@link #unlockIfNonInteractive()} for devices before API 20.
     */
    private void unlockIfScreenOff () {
        if (powerManager != null && keyguardManager != null) {
            // isScreenOn is used here because isInteractive needs API 20.
            if (!powerManager.isScreenOn() || keyguardManager.inKeyguardRestrictedInputMode()) {
                context.startActivity(new Intent(context, UnlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Returns the delay of this task.
     *
     * @return              Five seconds, in milliseconds.
     */
    @Override
    public long getDelay() {
        // That is 5 seconds, returned as 5000 ms.
        return TimeUnit.SECONDS.toMillis(5);
    }

    /**
     * Tells the user that the alarm has ceased, if the device wasn't in interactive state (screen
     * off or locked) a dedicated {@link UnlockActivity} is shown first.
     * Then the removal is spoken, the end-of-alert sound is played and the wake lock is released.
     * Completion is always signalled.
     *
     * @see UnlockActivity
     */
    @SuppressLint("InflateParams")
    @Override
    public void run() {
        // An exception skips the remaining steps, but the wake lock release and signalDone in the
        // finally block always run.
        try {
            // Up to API 20 the screen-on check is used, and after that the interactive check.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                unlockIfScreenOff();
            } else {
                unlockIfNonInteractive();
            }

            /*
             * Shows the stop popup, or removes the alert notification
             */
            if (displayMode == AlertType.POPUP) {
                WindowManager.LayoutParams params;
                // TYPE_SYSTEM_ERROR cannot be used for app overlays from Android O, so
                // TYPE_APPLICATION_OVERLAY is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSPARENT);
                else
                    params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSPARENT);
                // This view is added as a separate window. Adding it while it is still attached
                // throws and ends the run in the catch.
                windowManager.addView(view, params);
            } else if (displayMode == AlertType.NOTIFICATION) {
                // Remove notification, alert stop
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 2 must match the id AlertTask uses in notify, or the alert notification stays
                // visible.
                if (notificationManager != null)
                    notificationManager.cancel(2);
            }

            /*
             * If tts is present and speechGate lets us speak, then announce the alarm removal.
             */
            if (tts != null && speechGate != null && speechGate.requestFocus(focusType)) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    HashMap<String, String> map;
                    map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                            String.valueOf(AudioManager.STREAM_MUSIC));
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            "unused");
                    // The map overload is used up to API 20. QUEUE_ADD keeps any message already
                    // speaking.
                    tts.speak(context.getResources().getString(R.string.ceased_alarm),
                            TextToSpeech.QUEUE_ADD, map);
                } else {
                    Bundle params = new Bundle();
                    params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM,
                            String.valueOf(AudioManager.STREAM_MUSIC));
                    tts.speak(context.getResources().getString(R.string.ceased_alarm),
                            TextToSpeech.QUEUE_ADD, params, "unused");
                }
            }

            /*
             * Plays the end-of-alert sound, if one was set.
             */
            if (this.alertSource != null)
                this.playAlertSound();
        } catch (Exception ignored) {}
        finally {
            // Releasing a reference-counted lock that is not held throws, so isHeld is checked
            // first.
            if (this.wakeLock != null && this.wakeLock.isHeld())
                this.wakeLock.release();
            this.signalDone();
        }
    }
}
