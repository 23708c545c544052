package com.zenrotro.speedtrap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrotro.speedtrap.notification.NotificationChannels;
import com.zenrotro.speedtrap.speech.AudioFocusType;
import com.zenrotro.speedtrap.speech.SpeechFocusManager;
import com.zenrotro.speedtrap.threads.LooperTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A {@link LooperTask} that shows a speed camera alert, either as an overlay popup or as a
 * notification, depending on the {@code displayMode}, with a text that depends on the camera
 * category and distance.
 * It can unlock the device, speak the alert and play the alert sound of the category.
 *
 * @see AlertType
 * @see CameraType
 * @see LooperTask
 * @see AlertStopTask
 * @see AlertPlayer
 */
public class AlertTask extends LooperTask {
    /** Text-to-speech engine or {@code null} if text-to-speech should not be used. */
    private TextToSpeech tts;

    /** Decides whether speech may be played for the current audio focus type. */
    private SpeechFocusManager speechGate;

    /** Current alert type for the alert task. */
    private AlertType displayMode;

    /** Current {@link CameraType category} for the alert or lookout type. */
    private CameraType category;

    /** Context used to access resources and system services. */
    private Context context;

    /** Name of the camera category, used as notification title. */
    private String title;

    /** Distance in meters to the camera. */
    private Integer distance;

    /** Speed threshold to be shown to the user. */
    private int speed;

    /** Resource id of the background to be displayed for the speed threshold. */
    private int backgroundRes;

    /** {@code true} if kilometers should be used, otherwise miles. */
    private boolean metric;

    /** Alert source to use for sound, {@code null} if no sound. */
    private CameraDetails alertSource;

    /** Shared alert player instance. */
    private AlertPlayer player;

    /** {@link PowerManager} to check the screen state, {@code null} if not checked. */
    private PowerManager powerManager;

    /**
     * {@link KeyguardManager} to check for possible keyguards to dismiss when the device needs
     * to be turned on.
     */
    private KeyguardManager keyguardManager;

    /** Wake-locking mechanism instance corresponding to the wake locking level we need. */
    private PowerManager.WakeLock wakeLock;

    /** Type of audio focus to use. */
    private AudioFocusType focusType;

    /** Window manager to use in case of overlay popup. */
    private WindowManager windowManager;

    /** {@code true} to use the "new camera" wording for the spoken message. */
    private boolean newAlert;

    /** {@link View} of the layout to display to the user in case of overlay popup or notification. */
    private View view;

    /**
     * Creates the task holding the data needed to show the alert for a camera.
     *
     * @param baseCamera    {@link SpeedCamera} with the category, speed and background data to use.
     * @param distance      Distance in meters of the detected camera.
     * @param context       {@code Context} to use to access resources.
     * @param checkLock     {@code true} when screen or lock state need to be checked.
     * @param wakeLock      Wake-locking mechanism instance corresponding to the wake locking level we need.
     * @param displayMode   Current alert type for the alert task.
     * @param metric        {@code true} if kilometers should be used, otherwise miles.
     * @param view          {@code View} holding the layout for the alert
     */
    AlertTask(SpeedCamera baseCamera, int distance, Context context, boolean checkLock, PowerManager.WakeLock wakeLock, AlertType displayMode, boolean metric, View view) {
        // The background resource comes from the camera's icon. It is only used when no speed
        // limit is known.
        this.backgroundRes = baseCamera.getIcon();
        this.speed = baseCamera.getSpeed();
        this.distance = distance;
        this.context = context;
        // The category name is resolved once here and becomes the notification title.
        this.title = SpeedCamera.getCategoryName(this.context, baseCamera.getCategory());
        this.metric = metric;
        this.displayMode = displayMode;

        // Speech, the "new" wording and the alert sound stay off until the matching setters are
        // called after construction.
        this.tts = null;
        this.category = baseCamera.getCategory();
        this.newAlert = false;
        this.alertSource = null;
        this.player = AlertPlayer.getInstance();
        this.speechGate = null;
        // When checkLock is false both managers stay null, so the unlock helpers never start
        // UnlockActivity.
        if (checkLock) {
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        } else {
            this.powerManager = null;
            this.keyguardManager = null;
        }
        this.wakeLock = wakeLock;
        // TRANSIENT is the default until setSpeech or setAlertSource replaces it. Whichever of
        // them is called last decides the focus type.
        this.focusType = AudioFocusType.TRANSIENT;
        // The window manager is always fetched, even though only the POPUP mode adds the view to
        // it.
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.view = view;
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
     * Only the spoken message uses the "new camera" strings. The text shown in the view always
     * uses the plain category string.
     */
    public void setNewAlert(boolean newAlert) {
        this.newAlert = newAlert;
    }

    /**
     * Sets or updates {@code alertSource} for the next alert and the {@code focusType}.
     *
     * @param alertSourceIn {@link CameraDetails} that is the source of the alert.
     * @param focusType     Type of audio focus to use.
     */
    public void setAlertSource(CameraDetails alertSourceIn, AudioFocusType focusType) {
        this.alertSource = alertSourceIn;
        this.focusType = focusType;
    }

    /**
     * Plays the sound that {@code alertSource} holds for the category of the camera.
     */
    private void playAlertSound() {
        // The category picks which CameraDetails getter holds the sound uri for that category.
        // Categories not listed play nothing. The caller must have checked that alertSource is
        // non-null.
        switch (category) {
            case AUTOVELOX_FIXED:
                player.play(context, Uri.parse(alertSource.getFixedAutoveloxSound()), 1, focusType);
                break;
            case AUTOVELOX_MOBILE:
                player.play(context, Uri.parse(alertSource.getMobileAutoveloxSound()), 1, focusType);
                break;
            case BOX:
                player.play(context, Uri.parse(alertSource.getBoxSound()), 1, focusType);
                break;
            case TRAFFIC_LIGHT:
                player.play(context, Uri.parse(alertSource.getTrafficLightSound()), 1, focusType);
                break;
            case OVERTAKING:
                player.play(context, Uri.parse(alertSource.getOvertakingSound()), 1, focusType);
                break;
            case TUTOR:
                player.play(context, Uri.parse(alertSource.getTutorSound()), 1, focusType);
                break;
            default:
                break;
        }
    }

    /**
     * Unlocks the device via the dedicated {@link UnlockActivity} if it was needed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void unlockIfNonInteractive() {
        // Both managers are needed. FLAG_ACTIVITY_NEW_TASK is required because an activity is
        // started from a context that may not be an activity.
        if (powerManager != null && keyguardManager != null) {
            // The unlock screen is started when the screen is off or a keyguard still restricts
            // input.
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
            // isScreenOn is used here because isInteractive only exists from API 20.
            if (!powerManager.isScreenOn() || keyguardManager.inKeyguardRestrictedInputMode()) {
                context.startActivity(new Intent(context, UnlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Returns the distance unit word that fits the last digit of {@code distance}.
     *
     * @return          {@code String} with the distance unit
     */
    private String getDistanceUnit() {
        String unit;
        // Only the last digit picks the unit word. For example 21 and 11 give distance_unit_1, 23
        // gives distance_unit_234, and 40 gives distance_unit_5678910.
        switch (distance % 10) {
            case 1:
                unit = context.getString(R.string.distance_unit_1);
                break;
            case 2:
            case 3:
            case 4:
                unit = context.getString(R.string.distance_unit_234);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 0:
                unit = context.getString(R.string.distance_unit_5678910);
                break;
            // A negative distance gives a negative remainder, for example -3 % 10 = -3, and falls
            // back to distance_unit_1.
            default:
                unit = context.getString(R.string.distance_unit_1);
                break;
        }
        return unit;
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
     * Displays the alert for the user, if the device wasn't in interactive state (screen off or
     * locked) a dedicated {@link UnlockActivity} is shown first.
     * Then the alert is spoken, the alert sound is played and the wake lock is released.
     * Completion is always signalled.
     *
     * @see UnlockActivity
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public void run() {
        // Any exception stops the remaining steps at that point. The wake lock release and
        // signalDone in the finally block still run every time.
        try {
            String alertMsg;
            int resourceId = R.drawable.box;
            // The view must contain both ids. Otherwise setText throws and the alert stops inside
            // the catch.
            TextView alertText = view.findViewById(R.id.toast_alert_text);
            TextView speedSign = view.findViewById(R.id.toast_alert_sign);
            String endExtra;

            // Devices up to KITKAT_WATCH (API 20) use the screen-on check, and newer ones use the
            // interactive check.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                unlockIfScreenOff();
            } else {
                unlockIfNonInteractive();
            }

            /*
             * Builds the text shown and the message spoken for the category, both include the
             * distance and the optional lookout_post suffix.
             */
            if (context.getResources().getString(R.string.lookout_post).compareTo("") == 0)
                endExtra = "";
            else endExtra = " " + context.getResources().getString(R.string.lookout_post);
            // Every category builds the text as "<category string> <distance> <unit><endExtra>",
            // for example "<lookout_box> 300 <unit>". endExtra is empty when lookout_post is
            // empty, so no trailing space is added.
            switch (category) {
                // BOX, both AUTOVELOX cases and the default keep the box drawable as the
                // notification icon.
                case BOX:
                    alertText.setText(context.getResources().getString(R.string.lookout_box) + " "
                        + distance.toString() + " " + this.getDistanceUnit() + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_box) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_box) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    break;
                case AUTOVELOX_FIXED:
                    alertText.setText(context.getResources().getString(R.string.lookout_autovelox_fixed) + " "
                        + distance.toString() + " " + this.getDistanceUnit() + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_autovelox_fixed) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_autovelox_fixed) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    break;
                case AUTOVELOX_MOBILE:
                    alertText.setText(context.getResources().getString(R.string.lookout_autovelox_mobile) + " "
                        + distance.toString() + " " + this.getDistanceUnit() + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_autovelox_mobile) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_autovelox_mobile) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    break;
                case TRAFFIC_LIGHT:
                    alertText.setText(context.getResources().getString(R.string.lookout_traffic_light) + " "
                        + distance.toString() + " " + this.getDistanceUnit()  + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_traffic_light) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_traffic_light) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    // Only traffic light, overtaking and tutor replace the box icon.
                    resourceId = R.drawable.trafficlight;
                    break;
                case OVERTAKING:
                    alertText.setText(context.getResources().getString(R.string.lookout_overtaking) + " "
                        + distance.toString() + " " + this.getDistanceUnit() + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_overtaking)
                            + " " + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_overtaking) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    resourceId = R.drawable.overtaking;
                    break;
                case TUTOR:
                    alertText.setText(context.getResources().getString(R.string.lookout_tutor)
                            + " " + distance.toString() + " " + this.getDistanceUnit() + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_tutor)
                            + " " + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_tutor) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    resourceId = R.drawable.tutor;
                    break;
                // Unknown categories are shown and spoken with the mobile autovelox wording.
                default:
                    alertText.setText(context.getResources().getString(R.string.lookout_autovelox_mobile) + " "
                        + distance.toString() + " " + this.getDistanceUnit() + endExtra);
                    if (this.newAlert)
                        alertMsg = context.getResources().getString(R.string.lookout_new_autovelox_mobile)
                                + " " + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    else
                        alertMsg = context.getResources().getString(R.string.lookout_autovelox_mobile) + " "
                            + distance.toString() + " " + this.getDistanceUnit() + endExtra;
                    break;
            }

            /*
             * Shows the speed limit as text, or the background of the camera when no limit is known
             */
            if (speed > 0) {
                // A speed of zero or less means no limit is known. The number is formatted with
                // the default locale's digits.
                speedSign.setText(String.format(Locale.getDefault(), "%d", speed));
            }
            else {
                // The text is cleared so only the camera background is visible in the sign.
                speedSign.setText("");
                speedSign.setBackgroundResource(backgroundRes);
            }

            /*
             * Starts displaying the view with alert description and speed limit
             */
            if (displayMode == AlertType.POPUP) {
                // From Android O, apps can no longer use TYPE_SYSTEM_ERROR for overlays, so
                // TYPE_APPLICATION_OVERLAY is used there.
                WindowManager.LayoutParams params;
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
                // Adding a view that is already attached throws. The catch then skips speech and
                // sound for this run.
                windowManager.addView(view, params);
            } else if (displayMode == AlertType.NOTIFICATION) {
                // Notification with distance and, if known, the speed limit
                String subtitle = distance.toString() + "m";
                // The distance is always shown with "m". Only the speed unit follows the metric
                // flag, for example "350m - 50km/h" or "350m - 30mph".
                if (speed > 0)
                    if (metric) subtitle += " - " + speed + "km/h";
                    else subtitle += " - " + speed + "mph";
                // Background for wearable devices
                NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                            .setBackground(BitmapFactory.decodeResource(
                                    context.getResources(), R.drawable.background_wear));

                // On Android O and later the channel must exist before notify, or the notification
                // is not shown.
                NotificationChannels.createChannel(context, NotificationChannels.ChannelSpec.ALERT_CHANNEL);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(context,
                                NotificationChannels.ChannelSpec.ALERT_CHANNEL.getChannelId());

                // The large icon is scaled to fit the system's large icon box with its aspect
                // ratio kept.
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);
                Bitmap scaledIcon;

                // Scale the icon to the large icon size, keeping its aspect ratio
                if (largeIcon.getHeight() > largeIcon.getWidth()) {
                    // A taller icon keeps the full height and shrinks the width. For example, a
                    // 100x200 source gives scale 2 and half the box width.
                    float scale = (float) largeIcon.getHeight() / largeIcon.getWidth();
                    scaledIcon = Bitmap.createScaledBitmap(largeIcon,
                            (int) (context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / scale),
                            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                            true);
                } else if (largeIcon.getHeight() < largeIcon.getWidth()) {
                    // A wider icon keeps the full width and shrinks the height. For example, a
                    // 200x100 source gives half the box height.
                    float scale = (float) largeIcon.getWidth() / largeIcon.getHeight();
                    scaledIcon = Bitmap.createScaledBitmap(largeIcon,
                            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            (int) (context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / scale),
                            true);
                } else {
                    scaledIcon = Bitmap.createScaledBitmap(largeIcon,
                            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                            true);
                }

                // The decoded source is no longer needed once the scaled copy exists.
                largeIcon.recycle();

                notificationBuilder.setContentTitle(title)
                    .setContentText(subtitle)
                    .setLargeIcon(scaledIcon)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setLights(Color.BLUE, 200, 300)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setSound(Uri.parse("android.resource://com.zenrotro.speedtrap/" + R.raw.alert_tone))
                    .extend(wearableExtender);
                // Id 2 is shared with AlertStopTask, which cancels it. A new alert replaces the
                // previous one instead of stacking.
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.notify(2, notificationBuilder.build());
            }

            /*
             * If tts is present and speechGate lets us speak, then speak the warning.
             */
            if (tts != null && speechGate != null &&
                    speechGate.requestFocus(focusType)) {
                // The map overload is used up to API 20, and the Bundle overload with an utterance
                // id is used from API 21.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    HashMap<String, String> map;
                    map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                            String.valueOf(AudioManager.STREAM_MUSIC));
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            "unused");
                    // QUEUE_ADD puts this message after any speech already playing instead of
                    // cutting it off.
                    tts.speak(alertMsg, TextToSpeech.QUEUE_ADD, map);
                } else {
                    Bundle params = new Bundle();
                    params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    tts.speak(alertMsg, TextToSpeech.QUEUE_ADD, params, "unused");
                }
            }

            /*
             * Plays the alert sound, if one was set.
             */
            if (this.alertSource != null)
                this.playAlertSound();
        } catch (Exception ignored) {}
        finally {
            // A reference-counted wake lock throws when it is released while not held, so isHeld
            // is checked first.
            if (this.wakeLock != null && this.wakeLock.isHeld())
                this.wakeLock.release();
            this.signalDone();
        }
    }
}
