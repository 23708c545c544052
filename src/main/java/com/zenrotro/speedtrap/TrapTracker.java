/*
 * Runs as a foreground Android service that compares each GPS fix against a loaded marker index
 * and raises overlay, sound or speech alerts for a marker that lies ahead within the distance and
 * angle set for its category. onCreate builds the views, threads, speech engine and settings.
 * onStartCommand starts the index loader and the location looper, checks permissions and registers
 * GPS updates on that looper. Each fix goes to onLocationChanged, which either picks the closest
 * qualifying marker into currentTrap or hands it to updateAlarm. Alerts and their removal are
 * queued as tasks on alarmQueue, which runs them in order. Loss of GPS can schedule an alarm that
 * shuts the service down.
 */
package com.zenrotro.speedtrap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.speedtrap.global.SpeedTrapApp;
import com.zenrotro.speedtrap.notification.NotificationChannels;
import com.zenrotro.speedtrap.permission.PermissionHelper;
import com.zenrotro.speedtrap.speech.AudioFocusType;
import com.zenrotro.speedtrap.speech.SpeechFocusManager;
import com.zenrotro.speedtrap.threads.LooperThread;
import com.zenrotro.speedtrap.threads.TaskDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * One instance receives the preference, location, speech-engine and index-loaded callbacks, so all
 * of them share the fields below; onDestroy undoes what onCreate and loadPreferences register.
 */
public class TrapTracker extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                    LocationListener, TextToSpeech.OnInitListener,
                                                    AlertIndexListener {

    // data core
    private AlertIndex trapDatabase;
    /**
     * The single marker being tracked, or null while onLocationChanged is searching for one; every
     * path that drops it calls reset() on it first.
     */
    private SpeedCamera currentTrap;
    /**
     * Started at most once from onStartCommand; it delivers the index to onIndexLoaded, and until
     * then trapDatabase stays null and location fixes are ignored.
     */
    private MarkerLoader databaseLoader;
    private LocationManager locationManager;

    // hear and speak
    private SpeechFocusManager speechHelper;
    /**
     * Stays false until onInit succeeds, and setSpeechLocale clears it again when the chosen
     * language is missing or unsupported; every spoken path checks it first.
     */
    private boolean ttsReady;
    private TextToSpeech textToSpeech;
    private LocaleChangeReceiver configReceiver;
    /**
     * Non-null only while the auto_mute setting has a receiver registered; onDestroy and the
     * auto_mute branch of the preference listener unregister it.
     */
    private RingerModeReceiver ringerReceiver;

    // ringer state
    private boolean ringerSilenced;

    // view stuff
    private WindowManager windowManager;
    /**
     * Inflated once and reused for every alert; the queued AlertTask and OverlayRemover tasks
     * receive the same instance.
     */
    private View alertView;
    private View ceasedView;

    // threading stuff
    private LooperThread radarThread;
    /**
     * Runs tasks one after another in enqueue order, so an alert task always runs before the
     * OverlayRemover queued right after it.
     */
    private TaskDispatcher alarmQueue;
    /**
     * Created without a looper argument inside onCreate, so it is bound to the thread running
     * onCreate; toasts and spoken GPS warnings are posted through it from other threads.
     */
    private Handler handler;

    // cpu wake lock
    private PowerManager.WakeLock wakeLock;

    // general settings
    private boolean kmhUnit;
    private boolean speedEnabled;
    /**
     * Percentage added on top of the marker's speed before an alert is allowed; with the default 5
     * the threshold is 105% of the limit.
     */
    private int barSpeed;
    /**
     * Last direction of travel in degrees; it is only refreshed when the fix is moving faster than
     * 0.55 m/s, so it keeps its old value when nearly stationary.
     */
    private float bearing;
    /**
     * Turns a configured speed into metres per second so it can be compared with
     * Location.getSpeed(): 1 km/h = 1000/3600 = 0.2777778 m/s and 1 mph = 0.44704 m/s.
     */
    private float speedUnitFactor = 0.2777778f;
    private boolean ceasedAlarm;
    private boolean gpsWarning;
    private boolean autoveloxFixedEnabled;
    private boolean autoveloxMobileEnabled;
    private boolean boxEnabled;
    private boolean overtakingEnabled;
    private boolean tutorEnabled;
    private boolean trafficLightEnabled;
    private boolean screenOn;
    /**
     * Replaces the marker's own speed in the threshold check for TUTOR markers only.
     */
    private int maxTutorSpeed;
    private AudioFocusType focusType;

    // enum indexed arrays
    private AlarmHandler[] alarmHandlers = new AlarmHandler[CameraType.values().length];
    /**
     * Metres, indexed by CameraType.ordinal(); a marker only counts as ahead when strictly closer
     * than its category's value.
     */
    private int[] firstAlarmDistance = new int[CameraType.values().length];
    /**
     * Full aperture of the detection arc in degrees per category; isTrapAhead uses half of it on
     * each side of the current bearing.
     */
    private int[] barAngle = new int[CameraType.values().length];

    // shutdown timer stuff
    private boolean autoShutdownEnabled;
    /**
     * Delay before the shutdown alarm fires, converted to milliseconds in scheduleAutoShutdown.
     */
    private int autoShutdownMinutes;

    // visual alert style
    AlertType visualAdvice;

    // audio stuff
    private boolean useVoiceAdvice;
    private boolean useToneAdvice;
    /**
     * Holds the sound URIs read from preferences; created in onCreate before loadPreferences fills
     * it and passed to alert tasks for sound playback.
     */
    private CameraDetails alertSounds;
    /**
     * Language the speech engine was last set to; LocaleChangeReceiver compares it with the system
     * locale to decide whether to reapply the language.
     */
    private Locale currentLocale;

    // used by android
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through start commands.
        return null;
    }

    /**
     * Builds everything the later callbacks rely on; location updates are not requested here but
     * in onStartCommand, once radarThread is running.
     */
    @Override
    public void onCreate() {
        // display foreground notification
        startForegroundNotification();

        // background thread for location tracking
        radarThread = new LooperThread("trapRadar");

        // initialize database loader
        databaseLoader = new MarkerLoader(SpeedTrapApp.from(getApplicationContext()).getDatabase(), this);

        // ui handler
        handler = new Handler();

        // custom alert view, each inflated view gets its own element holder
        OverlayViews alertHolder = new OverlayViews();
        // The view is inflated without a parent because queued tasks attach it to the window
        // manager; its label holder is stored as a tag keyed by the layout id.
        alertView = View.inflate(this, R.layout.custom_overlay_alert, null);
        alertHolder.setSignLabel((TextView) alertView.findViewById(R.id.toast_alert_sign));
        alertHolder.setTextLabel((TextView) alertView.findViewById(R.id.toast_alert_text));
        alertView.setTag(R.layout.custom_overlay_alert, alertHolder);

        // custom alarm cease view
        OverlayViews ceasedHolder = new OverlayViews();
        // The ceased view only carries a text label, so its holder's sign label stays unset.
        ceasedView = View.inflate(this, R.layout.custom_overlay_ceased, null);
        ceasedHolder.setTextLabel((TextView) ceasedView.findViewById(R.id.toast_ceased_text));
        ceasedView.setTag(R.layout.custom_overlay_ceased, ceasedHolder);

        // serialized tasks runner
        alarmQueue = new TaskDispatcher();
        // The dispatcher is started here so it can accept alert tasks as soon as the first fix
        // arrives.
        alarmQueue.start();

        // get window manager
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // prepare text to speech engine
        textToSpeech = new TextToSpeech(getApplicationContext(), this);

        // auxiliary audio focus manager
        speechHelper = new SpeechFocusManager(getApplicationContext(), textToSpeech);

        // speech and audio alarm player
        AlertPlayer.getInstance().initAudioManager(getApplicationContext());

        // monitor language change requests
        configReceiver = new LocaleChangeReceiver();
        // Configuration broadcasts include locale changes; the receiver reapplies the speech
        // language when the system locale no longer matches currentLocale.
        registerReceiver(configReceiver, new IntentFilter(android.content.Intent.ACTION_CONFIGURATION_CHANGED));

        // no initial direction information
        this.bearing = 0.0f;

        // get a cpu wake lock
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off; triggerAlert and updateAlarm
        // acquire it once per queued alert and pass it to the tasks.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeedTrapService");
        // Being reference counted, each acquire needs its own release, which is why onDestroy
        // releases in a loop until the lock is no longer held.
        wakeLock.setReferenceCounted(true);

        // ringer silencing monitor
        ringerReceiver = null;

        // sound alert player
        alertSounds = new CameraDetails();

        // settings
        loadPreferences();

        // set up gps tracking
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Runs after loadPreferences because scheduleAutoShutdown reads autoShutdownEnabled and
        // autoShutdownMinutes, which are only set there.
        startTracking();

        // send broadcast to listeners
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenrotro.speedtrap.REFRESH"));
    }

    /**
     * Can run many times for one service instance; the guards below keep each thread from being
     * started twice, since Thread.start throws on a second call.
     */
    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // start map database loading procedure (if not already running)
        if (trapDatabase == null && !databaseLoader.isAlive()) {
            // The loader is only started when no index has arrived yet and it is not already
            // running.
            databaseLoader.start();
        }

        // start location tracking looper
        if (!radarThread.isAlive()) {
            // The looper thread has to be running before its looper is passed to
            // requestLocationUpdates below.
            radarThread.start();
        }

        // When the helper returns false for the fine location permission the service stops without
        // asking to be restarted.
        if (!PermissionHelper.showPermissionNotification(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, R.string.tap_here)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // starting from android 23 the overlay permission is required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the draw-over-other-apps permission the alert overlays cannot be shown, so
            // the service stops.
            if (!Settings.canDrawOverlays(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // request gps updates on bound thread
        try {
            // Removing first keeps repeated start commands from registering this listener twice.
            locationManager.removeUpdates(this);
            // Fixes arrive at most every 2000 ms or after 5 m of movement, and every callback runs
            // on radarThread rather than the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5f, this, radarThread.getLooper());
        } catch (Exception exc){
            // Any failure to register, such as a SecurityException, stops the service instead of
            // leaving it running without location updates.
            stopSelf();
            return START_NOT_STICKY;
        }

        // gps provider registration succeeded
        return START_STICKY;
    }

    /**
     * Releases every resource from onCreate and loadPreferences; each step is independent so one
     * missing resource does not block the rest.
     */
    @Override
    public void onDestroy() {
        // warn main activity
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenrotro.speedtrap.REFRESH"));

        // clear service notification
        stopForeground(true);

        // release language change monitor
        if (configReceiver != null) {
            // Guarded because the field is checked for null before use.
            unregisterReceiver(configReceiver);
        }

        // release ringer change notification monitor
        if (ringerReceiver != null) {
            // Only registered when auto_mute was on, so it may be null here.
            unregisterReceiver(ringerReceiver);
        }

        // shut the settings listener down
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        // quit location thread
        this.radarThread.quit();

        // shut the database loader down
        databaseLoader.cancel();

        // remove update subscriptions
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException ignored) {
        }

        // shutdown text to speech engine
        textToSpeech.shutdown();

        // release all held wake lock references
        while (wakeLock.isHeld()) {
            // Drops every outstanding reference from alerts whose tasks have not released yet.
            wakeLock.release();
        }

        // stop the task runner
        alarmQueue.stopQueue();

        // remove custom alert views
        try {
            // removeView throws when the view is not attached, which is the normal case when no
            // alert is showing, so each removal is guarded separately and the second still runs if
            // the first fails.
            windowManager.removeView(alertView);
        } catch (Exception ignored) { }
        try {
            windowManager.removeView(ceasedView);
        } catch (Exception ignored) { }
    }

    /**
     * Reads every setting into the fields, then registers the preference listener so later changes
     * are applied one key at a time by onSharedPreferenceChanged.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        speedEnabled = preferences.getBoolean("speed_enabled", false);
        barSpeed = preferences.getInt("bar_speed", 5);
        // Any value other than kmh, including an unknown one, selects miles per hour.
        if (preferences.getString("speed_unit", "kmh").equals("kmh")) {
            speedUnitFactor = 0.2777778f;
            kmhUnit = true;
        } else {
            speedUnitFactor = 0.44704f;
            kmhUnit = false;
        }

        // alarm policy and trigger distance for fixed autovelox
        firstAlarmDistance[CameraType.AUTOVELOX_FIXED.ordinal()] = Integer.valueOf(preferences.getString("fixed_first_alarm", "500"));
        // The trigger distance also selects the category's policy: 250 maps to DefaultSpeedPolicy,
        // 500 to SpeedLimitTable, and 1000 or any other value to ToleranceMapper; an unlisted
        // value such as 750 is still kept as the distance.
        switch(firstAlarmDistance[CameraType.AUTOVELOX_FIXED.ordinal()]) {
            case 250:
                alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new DefaultSpeedPolicy();
                break;
            case 500:
                alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new SpeedLimitTable();
                break;
            case 1000:
                alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new ToleranceMapper();
                break;
            default:
                alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new ToleranceMapper();
                break;
        }

        // alarm policy and trigger distance for mobile autovelox
        firstAlarmDistance[CameraType.AUTOVELOX_MOBILE.ordinal()] = Integer.valueOf(preferences.getString("mobile_first_alarm", "500"));
        // Same distance-to-policy mapping as the fixed category, applied to mobile markers.
        switch(firstAlarmDistance[CameraType.AUTOVELOX_MOBILE.ordinal()]) {
            case 250:
                alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new DefaultSpeedPolicy();
                break;
            case 500:
                alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new SpeedLimitTable();
                break;
            case 1000:
                alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new ToleranceMapper();
                break;
            default:
                alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new ToleranceMapper();
                break;
        }

        // alarm policy and trigger distance for box cameras
        firstAlarmDistance[CameraType.BOX.ordinal()] = Integer.valueOf(preferences.getString("box_first_alarm", "500"));
        switch(firstAlarmDistance[CameraType.BOX.ordinal()]) {
            case 250:
                alarmHandlers[CameraType.BOX.ordinal()] = new DefaultSpeedPolicy();
                break;
            case 500:
                alarmHandlers[CameraType.BOX.ordinal()] = new SpeedLimitTable();
                break;
            case 1000:
                alarmHandlers[CameraType.BOX.ordinal()] = new ToleranceMapper();
                break;
            default:
                alarmHandlers[CameraType.BOX.ordinal()] = new ToleranceMapper();
                break;
        }

        // alarm policy and trigger distance for overtaking
        firstAlarmDistance[CameraType.OVERTAKING.ordinal()] = Integer.valueOf(preferences.getString("overtaking_first_alarm", "500"));
        switch(firstAlarmDistance[CameraType.OVERTAKING.ordinal()]) {
            case 250:
                alarmHandlers[CameraType.OVERTAKING.ordinal()] = new DefaultSpeedPolicy();
                break;
            case 500:
                alarmHandlers[CameraType.OVERTAKING.ordinal()] = new SpeedLimitTable();
                break;
            case 1000:
                alarmHandlers[CameraType.OVERTAKING.ordinal()] = new ToleranceMapper();
                break;
            default:
                alarmHandlers[CameraType.OVERTAKING.ordinal()] = new ToleranceMapper();
                break;
        }

        // alarm policy and trigger distance for tutor autovelox
        firstAlarmDistance[CameraType.TUTOR.ordinal()] = Integer.valueOf(preferences.getString("tutor_first_alarm", "500"));
        switch(firstAlarmDistance[CameraType.TUTOR.ordinal()]) {
            case 250:
                alarmHandlers[CameraType.TUTOR.ordinal()] = new DefaultSpeedPolicy();
                break;
            case 500:
                alarmHandlers[CameraType.TUTOR.ordinal()] = new SpeedLimitTable();
                break;
            case 1000:
                alarmHandlers[CameraType.TUTOR.ordinal()] = new ToleranceMapper();
                break;
            default:
                alarmHandlers[CameraType.TUTOR.ordinal()] = new ToleranceMapper();
                break;
        }

        // alarm policy and trigger distance for traffic light cameras
        firstAlarmDistance[CameraType.TRAFFIC_LIGHT.ordinal()] = Integer.valueOf(preferences.getString("traffic_light_first_alarm", "500"));
        switch(firstAlarmDistance[CameraType.TRAFFIC_LIGHT.ordinal()]) {
            case 250:
                alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new DefaultSpeedPolicy();
                break;
            case 500:
                alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new SpeedLimitTable();
                break;
            case 1000:
                alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new ToleranceMapper();
                break;
            default:
                alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new ToleranceMapper();
                break;
        }

        // detection bar aperture per marker category
        barAngle[CameraType.AUTOVELOX_FIXED.ordinal()] = preferences.getInt("fixed_bar_angle", 60);
        // Each category's arc defaults to 60 degrees, that is 30 degrees either side of the
        // bearing.
        barAngle[CameraType.AUTOVELOX_MOBILE.ordinal()] = preferences.getInt("mobile_bar_angle", 60);
        barAngle[CameraType.BOX.ordinal()] = preferences.getInt("box_bar_angle", 60);
        barAngle[CameraType.OVERTAKING.ordinal()] = preferences.getInt("overtaking_bar_angle", 60);
        barAngle[CameraType.TUTOR.ordinal()] = preferences.getInt("tutor_bar_angle", 60);
        barAngle[CameraType.TRAFFIC_LIGHT.ordinal()] = preferences.getInt("traffic_light_bar_angle", 60);

        // sound advice mode
        switch (Integer.valueOf(preferences.getString("sound_advice", "1"))) {
            case 0:
                useToneAdvice = false;
                useVoiceAdvice = false;
                break;
            case 1:
                useToneAdvice = true;
                useVoiceAdvice = false;
                break;
            case 2:
                useToneAdvice = false;
                useVoiceAdvice = true;
                break;
            default:
                useToneAdvice = true;
                useVoiceAdvice = false;
                break;
        }

        // visual warning style
        visualAdvice = AlertType.values()[Integer.valueOf(preferences.getString("visual_advice", "1"))];

        // alert sounds
        alertSounds.setBoxSound(preferences.getString("sound_box", "content://settings/system/alarm_alert"));
        // Each sound preference goes to its own setter; onSharedPreferenceChanged must use the
        // same pairing.
        alertSounds.setFixedAutoveloxSound(preferences.getString("sound_fixed_autovelox", "content://settings/system/alarm_alert"));
        alertSounds.setMobileAutoveloxSound(preferences.getString("sound_mobile_autovelox", "content://settings/system/alarm_alert"));
        alertSounds.setOvertakingSound(preferences.getString("sound_overtaking", "content://settings/system/alarm_alert"));
        alertSounds.setTrafficLightSound(preferences.getString("sound_traffic_light", "content://settings/system/alarm_alert"));
        alertSounds.setTutorSound(preferences.getString("sound_tutor", "content://settings/system/alarm_alert"));
        alertSounds.setCeasedAlarmSound(preferences.getString("sound_ceased_alarm", "content://settings/system/notification_sound"));

        // autovelox enable settings
        autoveloxFixedEnabled = preferences.getBoolean("autovelox_fixed_enabled", true);
        autoveloxMobileEnabled = preferences.getBoolean("autovelox_mobile_enabled", true);
        boxEnabled = preferences.getBoolean("box_enabled", true);
        overtakingEnabled = preferences.getBoolean("overtaking_enabled", true);
        tutorEnabled = preferences.getBoolean("tutor_enabled", true);
        trafficLightEnabled = preferences.getBoolean("traffic_light_enabled", true);

        // screen on alarm
        screenOn = preferences.getBoolean("screen_on", false);

        // mute on ringer change
        if (preferences.getBoolean("auto_mute", false)) {
            // Registered only when auto_mute is on; until the first ringer broadcast arrives,
            // ringerSilenced keeps its default of false.
            ringerReceiver = new RingerModeReceiver();
            IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(ringerReceiver, intentFilter);
        }

        // gps acquisition/loss warning
        gpsWarning = preferences.getBoolean("gps_warning", false);

        // alarm cease warning
        ceasedAlarm = preferences.getBoolean("ceased_alarm", true);

        // audio focus style
        focusType = AudioFocusType.values()[Integer.valueOf(preferences.getString("focus_type", "0"))];

        // max tutor speed
        maxTutorSpeed = preferences.getInt("max_tutor_speed", 130);

        // shutdown timer settings
        autoShutdownMinutes = preferences.getInt("auto_shutdown_pref", 5);
        // Both shutdown values must be set before startTracking runs from onCreate.
        autoShutdownEnabled = preferences.getBoolean("auto_shutdown_enabled", false);

        // capture settings update events
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Puts the service in the foreground with an ongoing notification that opens MainActivity
     * through a synthesized back stack.
     */
    @SuppressLint("NewApi")
    private void startForegroundNotification() {
        Resources r = getResources();
        NotificationChannels.createChannel(this, NotificationChannels.ChannelSpec.ONGOING);
        // The channel is created before the builder uses its id, since Android 8 and later will
        // not show a notification on a channel that does not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.ChannelSpec.ONGOING.getChannelId())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentTitle("Speed Trap")
                .setContentText(r.getString(R.string.running));
        builder.setTicker(r.getString(R.string.ticker));

        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for request code
        // 0 instead of creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Notification id 1 is reused on every start, so repeated calls replace the same
        // notification.
        startForeground(1, builder.build());
    }

    /**
     * Queues an alert for trap at the given distance when its policy and the speed filter both
     * allow it; callers always pass currentTrap.
     */
    @SuppressLint("WakelockTimeout")
    private void triggerAlert(Location location, SpeedCamera trap, float distance) {
        try {
            // alert when the policy allows it and, if speed filtering is on, the speed is above the threshold
            if (trap.reduceLimit((int) distance) &&
                    (!speedEnabled ||
                            (trap.getCategory() == CameraType.TUTOR ? !(location.getSpeed() < (maxTutorSpeed * speedUnitFactor * (barSpeed + 100)) / 100.0f) : !(location.getSpeed() < (trap.getSpeed() * speedUnitFactor * (barSpeed + 100)) / 100.0f))))  {
                // Acquired once per queued alert; the lock is passed to the AlertTask below.
                wakeLock.acquire();
                AlertTask alertTask;

                // With useToneAdvice set and the engine ready the task speaks through
                // textToSpeech; with useVoiceAdvice set it plays through alertSounds; otherwise,
                // including tone mode while the engine is not ready or a silenced ringer, the
                // alert is visual only.
                if (ttsReady && useToneAdvice && !ringerSilenced) {
                    alertTask = new AlertTask(trap, (int) distance, getApplicationContext(), screenOn, wakeLock, visualAdvice, kmhUnit, alertView);
                    // isActive() is still false on the first alert for this marker, because
                    // activate() is only called after the tasks are queued.
                    alertTask.setNewAlert(!trap.isActive());
                    alertTask.setSpeech(this.textToSpeech, speechHelper, focusType);
                    alarmQueue.enqueue(alertTask);
                } else if (useVoiceAdvice && !ringerSilenced) {
                    alertTask = new AlertTask(trap, (int) distance, getApplicationContext(), screenOn, wakeLock, visualAdvice, kmhUnit, alertView);
                    alertTask.setAlertSource(alertSounds, focusType);
                    alarmQueue.enqueue(alertTask);
                } else {
                    // Visual-only alert: no speech engine or sound player is attached to the task.
                    alarmQueue.enqueue(new AlertTask(trap, (int) distance, getApplicationContext(), screenOn, wakeLock, visualAdvice, kmhUnit, alertView));
                }

                // alarm removal, queued
                alarmQueue.enqueue(new OverlayRemover(alertView, windowManager));

                // Marks the marker as alerted, which updateAlarm checks later to decide whether a
                // ceased notice is due.
                trap.activate();
            }
        } catch (MissingPolicyException missingPolicy) {
            // no usable policy for this marker, drop it
            currentTrap.reset();
            // Since trap is always currentTrap, dropping currentTrap drops this marker, and the
            // next fix searches for a new one.
            currentTrap = null;
        }
    }

    // checks whether the target direction lies within the arc delimited by x and y
    public boolean isWithinBearing(float targetBearing, float x, float y) {
        // express both bounds relative to the target, in (-180, 180]
        x = normalizeAngle(x - targetBearing);
        // Both bounds are made relative to the target before the test. With target 10, x = 40 and
        // y = -20, the relative bounds are 30 and -30: opposite signs and 60 ≤ 180, so the target
        // is inside. With target 100 they become -60 and -120, same sign, so it is outside.
        y = normalizeAngle(y - targetBearing);

        // bounds on opposite sides of the target spanning at most 180 degrees (0.01 tolerance),
        // or the target lies exactly on a bound
        return (Math.signum(x) != Math.signum(y) && (Math.abs(x) + Math.abs(y) - 180.0f) <= 0.01f) || x == 0.0f || y == 0.0f;
    }

    /**
     * Brings any angle into (-180, 180]: 540 becomes 180, -190 becomes 170 and -180 becomes 180.
     */
    public float normalizeAngle(float angle) {
        // Java's remainder keeps the sign of the dividend, so the result is still in (-360, 360)
        // and needs the single correction below.
        angle = angle % 360.0f;
        if (angle > 180.0f) {
            angle -= 360.0f;
        } else if (angle <= -180.0f) {
            angle += 360.0f;
        }
        return angle;
    }

    /**
     * Returns true and writes the metre distance into distance[0] when candidate lies within the
     * detection arc around bearing and closer than its category's first alarm distance;
     * distance[0] is left untouched when it returns false.
     */
    private boolean isTrapAhead(Location position, SpeedCamera candidate, float bearing, Float[] distance) {
        Location pos = candidate.toLocation();
        // bearingTo gives the initial bearing from the position to the marker in degrees, which is
        // compared against the arc.
        float trapBearing = position.bearingTo(pos);

        // half of bar aperture
        float halfAperture;

        // use a 179 degrees bar for suppressed markers
        if (candidate.isSuppressed()) {
            // Half of 179 degrees, so a suppressed marker counts as ahead anywhere short of the
            // side-on positions.
            halfAperture = 89.5f;
        } else {
            // With the default 60-degree aperture this is 30, so the arc runs from bearing - 30 to
            // bearing + 30.
            halfAperture = barAngle[candidate.getCategory().ordinal()] / 2.0f;
        }

        // The upper bound is passed as x and the lower as y; a marker exactly on either edge also
        // counts as inside.
        if (!isWithinBearing(trapBearing, bearing + halfAperture, bearing - halfAperture)) {
            // the marker is outside the detection bar
            return false;
        }

        // Distance is only computed once the cheaper angle test has passed.
        float dist = position.distanceTo(pos);

        // use clip distance for this marker category
        if (dist < firstAlarmDistance[candidate.getCategory().ordinal()]) {
            // directional checks only apply to valid markers
            if (candidate.isValid()) {

                // Only valid markers are checked against their stored direction; a valid marker
                // that is neither forward nor backward skips this test.
                if (candidate.isForwardDirection()) {
                    // the marker direction must lie within the detection bar
                    if (!isWithinBearing(candidate.getDirection(), bearing + halfAperture, bearing - halfAperture)) {
                        // wrong direction
                        return false;
                    }
                } else if (candidate.isBackwardDirection()) {
                    // the marker direction or its opposite must lie within the detection bar
                    if (!isWithinBearing(candidate.getDirection(), bearing + halfAperture, bearing - halfAperture) &&
                                !isWithinBearing((candidate.getDirection() + 180) % 360, bearing + halfAperture, bearing - halfAperture)) {
                        // wrong direction
                        return false;
                    }
                }
            }

            // all checks passed
            distance[0] = dist;
            // distance is a one-element array so the caller can receive the distance alongside the
            // boolean result.
            return true;
        }

        // The marker is inside the arc but not yet within its trigger distance.
        return false;
    }

    /**
     * Handles a fix while currentTrap is set: either drops the marker once it is no longer ahead,
     * or registers another detection and lets triggerAlert decide whether to alert again.
     */
    @SuppressLint("WakelockTimeout")
    public void updateAlarm(Location position) {
        // Receives the distance from isTrapAhead; it is only read on the branch where isTrapAhead
        // returned true.
        Float[] distance = new Float[1];

        // check current trap status
        if (!isTrapAhead(position, currentTrap, this.bearing, distance)) {
            // the trap is dropped once out of sight, unless it is suppressed and not yet expired
            if (!currentTrap.isSuppressed() || currentTrap.registerMiss()) {
                // A ceased notice is only queued when the marker had alerted and the ceased_alarm
                // setting is on; either way the marker is dropped below.
                if (currentTrap.isActive() && ceasedAlarm) {
                    // Acquired once for the ceased task, like the per-alert acquire in
                    // triggerAlert.
                    wakeLock.acquire();

                    // there is a current alarm, prepare a cessation view
                    if (ttsReady && useToneAdvice && !ringerSilenced) {
                        // The same mode selection as in triggerAlert: speech engine, sound player
                        // or visual only.
                        AlertStopTask ceasedTask = new AlertStopTask(getApplicationContext(), screenOn, wakeLock, visualAdvice, ceasedView);
                        ceasedTask.setSpeech(textToSpeech, speechHelper, focusType);
                        alarmQueue.enqueue(ceasedTask);
                    } else if (useVoiceAdvice && !ringerSilenced) {
                        AlertStopTask ceasedTask = new AlertStopTask(getApplicationContext(), screenOn, wakeLock, visualAdvice, ceasedView);
                        ceasedTask.setAlertSource(alertSounds, focusType);
                        alarmQueue.enqueue(ceasedTask);
                    } else {
                        alarmQueue.enqueue(new AlertStopTask(getApplicationContext(), screenOn, wakeLock, visualAdvice, ceasedView));
                    }

                    // alarm removal, queued
                    alarmQueue.enqueue(new OverlayRemover(ceasedView, windowManager));
                }
                // pass point
                currentTrap.reset();
                // Clearing currentTrap returns onLocationChanged to searching for the closest
                // marker on the next fix.
                currentTrap = null;
            }
        } else if (currentTrap.registerDetection()) {
            // register a new detection, trigger alarm or update text when due
            float dist = distance[0];

            // A flagged marker has its policy limit reset to the current distance before the alert
            // check; clearFlag then prevents this from repeating on the following detections.
            if (currentTrap.isFlagged()) {
                try {
                    // Throws MissingPolicyException when no usable policy is attached, in which
                    // case the marker is dropped and no alert is tried.
                    currentTrap.resetLimit((int) dist);
                } catch (MissingPolicyException missingPolicy) {
                    // no usable policy for this marker, drop it
                    currentTrap.reset();
                    currentTrap = null;
                    return;
                }
                currentTrap.clearFlag();
            }

            // Runs on every detection that registerDetection accepts; triggerAlert applies the
            // policy and speed checks.
            triggerAlert(position, currentTrap, dist);
        }
    }

    /**
     * Runs on radarThread for each GPS fix; with a tracked marker it only updates that marker,
     * otherwise it scans nearby markers and keeps the closest qualifying one.
     */
    @Override
    public void onLocationChanged(Location location) {
        Float[] distance = new Float[1];

        // do nothing without a loaded database, bearing or speed
        if (trapDatabase == null || !location.hasBearing() || !location.hasSpeed()) {
            // Fixes without a bearing or speed cannot be tested against the arc or the speed
            // filter, so they are ignored.
            return;
        }

        // save direction if able
        if (location.getSpeed() > 0.55f) {
            // Above 0.55 m/s (about 2 km/h) the GPS course is taken as the direction of travel;
            // below that the previous bearing is kept.
            bearing = location.getBearing();
        }

        if (currentTrap != null) {
            // While a marker is tracked no other marker is considered, even a closer one.
            updateAlarm(location);
            return;
        }

        // markers close to the current position, walked from the end of the list
        List<SpeedCamera> nearbyCameras = trapDatabase.findNearby(location);
        // The list is walked from its last element to its first; an empty list leaves currentTrap
        // null.
        ListIterator<SpeedCamera> it = nearbyCameras.listIterator(nearbyCameras.size());
        // Starts at Float.MAX_VALUE so the first qualifying marker always becomes the best.
        float bestDistance = Float.MAX_VALUE;

        while (it.hasPrevious()) {
            SpeedCamera selected = it.previous();

            // check if we are interested in this type of marker
            switch (selected.getCategory()) {
                // A category whose enable setting is off is skipped before any distance or angle
                // work; categories not listed here are always evaluated.
                case AUTOVELOX_FIXED:
                    if (!autoveloxFixedEnabled) {
                        // skip evaluation
                        continue;
                    }
                    break;
                case TRAFFIC_LIGHT:
                    if (!trafficLightEnabled) {
                        continue;
                    }
                    break;
                case TUTOR:
                    if (!tutorEnabled) {
                        continue;
                    }
                    break;
                case OVERTAKING:
                    if (!overtakingEnabled) {
                        continue;
                    }
                    break;
                case BOX:
                    if (!boxEnabled) {
                        continue;
                    }
                    break;
                case AUTOVELOX_MOBILE:
                    if (!autoveloxMobileEnabled) {
                        continue;
                    }
                    break;
                default:
                    break;
            }

            // check if the camera lies within the detection area and extract its distance
            if (isTrapAhead(location, selected, this.bearing, distance)) {
                float dist = distance[0];
                // ignore markers that are 30 meters or less from the gps point, keep the closest one
                if (dist > 30.0f && dist < bestDistance) {
                    // Markers 30 m or closer are ignored, and the strict comparison keeps the
                    // first of equally distant markers met in the reverse walk. The isTrapAhead
                    // result also ensures the marker is within its category's trigger distance.
                    currentTrap = selected;
                    bestDistance = dist;
                }
            }
        }

        // new alarm detected, attach the policy for its category and register the detection
        if (currentTrap != null) {
            // The policy is attached only once a marker is chosen, using the handler current for
            // its category at that moment.
            currentTrap.setPolicy(alarmHandlers[currentTrap.getCategory().ordinal()]);
            // The first detection is registered here, without an alert; the alert check starts on
            // the next fix through updateAlarm.
            currentTrap.registerDetection();
        }
    }

    /**
     * Losing the provider drops the tracked marker and may start the shutdown timer, if that
     * setting is on.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // invalidate traps as we don't know if the user has moved
        if (currentTrap != null) {
            currentTrap.reset();
            currentTrap = null;
        }

        // schedule auto shutdown
        scheduleAutoShutdown();
    }

    /**
     * A re-enabled provider may report a different place, so the tracked marker is dropped and any
     * pending shutdown is cancelled.
     */
    @Override
    public void onProviderEnabled(String provider) {
        // reset current trap and data as we may be somewhere else now
        if (currentTrap != null) {
            currentTrap.reset();
            currentTrap = null;
        }

        // cancel auto shutdown
        cancelAutoShutdown(this);
    }

    /**
     * Compares the reported status with gpsStatus, the previous report, so warnings and shutdown
     * scheduling react to changes between statuses.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only a change from AVAILABLE to another status schedules a shutdown; only an AVAILABLE
        // report cancels a pending one.
        if (status != LocationProvider.AVAILABLE && this.gpsStatus == LocationProvider.AVAILABLE) {
            scheduleAutoShutdown();
        } else if (status == LocationProvider.AVAILABLE) {
            cancelAutoShutdown(this);
        }

        // Losing service after being available drops the tracked marker and can speak a warning; a
        // recovery from OUT_OF_SERVICE can announce availability.
        if (status == LocationProvider.OUT_OF_SERVICE && this.gpsStatus == LocationProvider.AVAILABLE) {
            if (currentTrap != null) {
                currentTrap.reset();
                currentTrap = null;
            }

            // spoken warning for loss of gps
            if (gpsWarning) {
                // Posted to handler so the speech request runs on the thread that created the
                // handler rather than on radarThread.
                handler.post(new SpeechTask(getResources().getString(R.string.gps_out_of_order)));
            }
        } else if (status == LocationProvider.AVAILABLE && this.gpsStatus == LocationProvider.OUT_OF_SERVICE) {
            // spoken warning for gps availability
            if (gpsWarning) {
                handler.post(new SpeechTask(getResources().getString(R.string.gps_available)));
            }
        }

        // Stored last so both comparisons above see the previous status.
        this.gpsStatus = status;
    }

    // this is used to react to locale change requests
    private void setSpeechLocale(Locale useLocale) {
        // When the lang resource is "default" the engine is set to US English; otherwise the
        // requested locale is applied and currentLocale is read back from the engine.
        if (getResources().getString(R.string.lang).compareTo("default") == 0) {
            // use default text to speech engine language
            int result = textToSpeech.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsReady = false;
            } else {
                currentLocale = Locale.US;
                ttsReady = true;
            }
        } else {
            // use specified locale
            int result = textToSpeech.setLanguage(useLocale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsReady = false;
            } else {
                // Up to API 20 the language is read with getLanguage; later versions read it from
                // the current Voice, falling back to US English when there is none or the call
                // throws.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    currentLocale = textToSpeech.getLanguage();
                } else {
                    // Voice API is available from Lollipop
                    try {
                        Voice voice = textToSpeech.getVoice();
                        if (voice != null) {
                            currentLocale = voice.getLocale();
                        } else {
                            currentLocale = Locale.US;
                        }
                    } catch (Exception ex) {
                        currentLocale = Locale.US;
                    }
                }
                ttsReady = true;
            }
        }
    }

    /**
     * Called by the engine once it finishes initialising; ttsReady ends true only when
     * initialisation succeeded, the language step did not fail, and attachListener returned true.
     */
    @Override
    public void onInit(int status) {
        // the engine is ready only if the language is set and the focus listener is attached
        if (status == TextToSpeech.SUCCESS) {
            if (getResources().getString(R.string.lang).compareTo("default") == 0) {
                // use default text to speech engine language
                int result = textToSpeech.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    ttsReady = false;
                } else {
                    currentLocale = Locale.US;
                    // Attaching the focus listener must succeed as well, or speech stays disabled.
                    if (!speechHelper.attachListener(textToSpeech)) {
                        ttsReady = false;
                    } else {
                        ttsReady = true;
                    }
                }
            } else {
                // In this branch the engine's current language is read back as currentLocale, the
                // same way setSpeechLocale does.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    currentLocale = textToSpeech.getLanguage();
                } else {
                    // Voice API is available from Lollipop
                    try {
                        Voice voice = textToSpeech.getVoice();
                        if (voice != null) {
                            currentLocale = voice.getLocale();
                        } else {
                            currentLocale = Locale.US;
                        }
                    } catch (Exception ex) {
                        currentLocale = Locale.US;
                    }
                }

                if (!speechHelper.attachListener(textToSpeech)) {
                    ttsReady = false;
                } else {
                    ttsReady = true;
                }
            }
        } else {
            ttsReady = false;
        }
    }

    /**
     * Receives the loaded index; from now on onLocationChanged processes fixes. An empty index
     * stops the service.
     */
    @Override
    public void onIndexLoaded(AlertIndex db) {
        trapDatabase = db;

        if (trapDatabase.size() == 0) {
            // The toast is posted through handler so it is shown on the thread that created it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TrapTracker.this.getApplicationContext(), R.string.database_empty, Toast.LENGTH_LONG).show();
                }
            });

            // Stopping runs onDestroy, which releases the receivers, threads and location updates.
            stopSelf();
        }
    }

    // last reported gps provider status
    private int gpsStatus = LocationProvider.AVAILABLE;

    /**
     * Schedules the shutdown alarm when the GPS provider is off or no location manager exists, and
     * cancels any pending one otherwise.
     */
    private void startTracking() {
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scheduleAutoShutdown();
        } else {
            cancelAutoShutdown(this);
        }
    }

    /**
     * Does nothing unless auto shutdown is enabled; the pending intent targets AlarmReceiver with
     * request code 0.
     */
    private void scheduleAutoShutdown() {
        if (autoShutdownEnabled) {

            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // The delay is minutes × 60000 ms, so the default 5 gives 300000 ms; setting again
                // with a matching pending intent replaces the earlier alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + autoShutdownMinutes * 60000, intent);
            }
        }
    }

    /**
     * Static so any Context can cancel the alarm; it rebuilds the same intent and request code
     * used by scheduleAutoShutdown so the pending intents match.
     */
    public static void cancelAutoShutdown(Context parent) {
        // cancel a pending shutdown alarm, if any
        PendingIntent sender = PendingIntent.getBroadcast(parent, 0, new Intent(parent, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);

        // FLAG_NO_CREATE returns null when no matching pending intent exists, meaning no alarm was
        // scheduled and there is nothing to cancel.
        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager)parent.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(sender);
            }
        }
    }

    /**
     * Applies a single changed key with the same defaults and conversions as loadPreferences; keys
     * it does not list are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        switch (key) {
            case "speed_enabled":
                speedEnabled = preferences.getBoolean(key, false);
                break;
            case "bar_speed":
                barSpeed = preferences.getInt(key, 5);
                break;
            case "speed_unit":
                if (preferences.getString(key, "kmh").equals("kmh")) {
                    speedUnitFactor = 0.2777778f;
                    kmhUnit = true;
                } else  {
                    speedUnitFactor = 0.44704f;
                    kmhUnit = false;
                }
                break;
            // Same distance-to-policy mapping as in loadPreferences; a marker already tracked
            // keeps the policy it was given when it was chosen.
            case "fixed_first_alarm":
                firstAlarmDistance[CameraType.AUTOVELOX_FIXED.ordinal()] = Integer.valueOf(preferences.getString(key, "500"));
                switch (firstAlarmDistance[CameraType.AUTOVELOX_FIXED.ordinal()]) {
                    case 250:
                        alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new DefaultSpeedPolicy();
                        break;
                    case 500:
                        alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new SpeedLimitTable();
                        break;
                    case 1000:
                        alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new ToleranceMapper();
                        break;
                    default:
                        alarmHandlers[CameraType.AUTOVELOX_FIXED.ordinal()] = new ToleranceMapper();
                        break;
                }
                break;
            case "fixed_bar_angle":
                barAngle[CameraType.AUTOVELOX_FIXED.ordinal()] = preferences.getInt(key, 60);
                break;
            case "mobile_first_alarm":
                firstAlarmDistance[CameraType.AUTOVELOX_MOBILE.ordinal()] = Integer.valueOf(preferences.getString(key, "500"));
                switch (firstAlarmDistance[CameraType.AUTOVELOX_MOBILE.ordinal()]) {
                    case 250:
                        alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new DefaultSpeedPolicy();
                        break;
                    case 500:
                        alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new SpeedLimitTable();
                        break;
                    case 1000:
                        alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new ToleranceMapper();
                        break;
                    default:
                        alarmHandlers[CameraType.AUTOVELOX_MOBILE.ordinal()] = new ToleranceMapper();
                        break;
                }
                break;
            case "mobile_bar_angle":
                barAngle[CameraType.AUTOVELOX_MOBILE.ordinal()] = preferences.getInt(key, 60);
                break;
            case "box_first_alarm":
                firstAlarmDistance[CameraType.BOX.ordinal()] = Integer.valueOf(preferences.getString(key, "500"));
                switch (firstAlarmDistance[CameraType.BOX.ordinal()]) {
                    case 250:
                        alarmHandlers[CameraType.BOX.ordinal()] = new DefaultSpeedPolicy();
                        break;
                    case 500:
                        alarmHandlers[CameraType.BOX.ordinal()] = new SpeedLimitTable();
                        break;
                    case 1000:
                        alarmHandlers[CameraType.BOX.ordinal()] = new ToleranceMapper();
                        break;
                    default:
                        alarmHandlers[CameraType.BOX.ordinal()] = new ToleranceMapper();
                        break;
                }
                break;
            case "box_bar_angle":
                barAngle[CameraType.BOX.ordinal()] = preferences.getInt(key, 60);
                break;
            case "overtaking_first_alarm":
                firstAlarmDistance[CameraType.OVERTAKING.ordinal()] = Integer.valueOf(preferences.getString(key, "500"));
                switch (firstAlarmDistance[CameraType.OVERTAKING.ordinal()]) {
                    case 250:
                        alarmHandlers[CameraType.OVERTAKING.ordinal()] = new DefaultSpeedPolicy();
                        break;
                    case 500:
                        alarmHandlers[CameraType.OVERTAKING.ordinal()] = new SpeedLimitTable();
                        break;
                    case 1000:
                        alarmHandlers[CameraType.OVERTAKING.ordinal()] = new ToleranceMapper();
                        break;
                    default:
                        alarmHandlers[CameraType.OVERTAKING.ordinal()] = new ToleranceMapper();
                        break;
                }
                break;
            case "overtaking_bar_angle":
                barAngle[CameraType.OVERTAKING.ordinal()] = preferences.getInt(key, 60);
                break;
            case "tutor_first_alarm":
                firstAlarmDistance[CameraType.TUTOR.ordinal()] = Integer.valueOf(preferences.getString(key, "500"));
                switch (firstAlarmDistance[CameraType.TUTOR.ordinal()]) {
                    case 250:
                        alarmHandlers[CameraType.TUTOR.ordinal()] = new DefaultSpeedPolicy();
                        break;
                    case 500:
                        alarmHandlers[CameraType.TUTOR.ordinal()] = new SpeedLimitTable();
                        break;
                    case 1000:
                        alarmHandlers[CameraType.TUTOR.ordinal()] = new ToleranceMapper();
                        break;
                    default:
                        alarmHandlers[CameraType.TUTOR.ordinal()] = new ToleranceMapper();
                        break;
                }
                break;
            case "tutor_bar_angle":
                barAngle[CameraType.TUTOR.ordinal()] = preferences.getInt(key, 60);
                break;
            case "traffic_light_first_alarm":
                firstAlarmDistance[CameraType.TRAFFIC_LIGHT.ordinal()] = Integer.valueOf(preferences.getString(key, "500"));
                switch (firstAlarmDistance[CameraType.TRAFFIC_LIGHT.ordinal()]) {
                    case 250:
                        alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new DefaultSpeedPolicy();
                        break;
                    case 500:
                        alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new SpeedLimitTable();
                        break;
                    case 1000:
                        alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new ToleranceMapper();
                        break;
                    default:
                        alarmHandlers[CameraType.TRAFFIC_LIGHT.ordinal()] = new ToleranceMapper();
                        break;
                }
                break;
            case "traffic_light_bar_angle":
                barAngle[CameraType.TRAFFIC_LIGHT.ordinal()] = preferences.getInt(key, 60);
                break;
            case "sound_advice":
                switch (Integer.valueOf(preferences.getString(key, "1"))) {
                    case 0:
                        useToneAdvice = false;
                        useVoiceAdvice = false;
                        break;
                    case 1:
                        useToneAdvice = true;
                        useVoiceAdvice = false;
                        break;
                    case 2:
                        useToneAdvice = false;
                        useVoiceAdvice = true;
                        break;
                    default:
                        useToneAdvice = true;
                        useVoiceAdvice = false;
                        break;
                }
                break;
            // The setter for each sound key must match the pairing used in loadPreferences.
            case "sound_fixed_autovelox":
                alertSounds.setFixedAutoveloxSound(preferences.getString(key, "content://settings/system/alarm_alert"));
                break;
            case "sound_mobile_autovelox":
                alertSounds.setMobileAutoveloxSound(preferences.getString(key, "content://settings/system/alarm_alert"));
                break;
            case "sound_overtaking":
                alertSounds.setOvertakingSound(preferences.getString(key, "content://settings/system/alarm_alert"));
                break;
            case "sound_box":
                alertSounds.setBoxSound(preferences.getString(key, "content://settings/system/alarm_alert"));
                break;
            case "sound_traffic_light":
                alertSounds.setTrafficLightSound(preferences.getString(key, "content://settings/system/alarm_alert"));
                break;
            case "sound_tutor":
                alertSounds.setTutorSound(preferences.getString(key, "content://settings/system/alarm_alert"));
                break;
            case "sound_ceased_alarm":
                alertSounds.setCeasedAlarmSound(preferences.getString(key, "content://settings/system/notification_sound"));
                break;
            case "autovelox_fixed_enabled":
                autoveloxFixedEnabled = preferences.getBoolean(key, true);
                break;
            case "autovelox_mobile_enabled":
                autoveloxMobileEnabled = preferences.getBoolean(key, true);
                break;
            case "box_enabled":
                boxEnabled = preferences.getBoolean(key, true);
                break;
            case "overtaking_enabled":
                overtakingEnabled = preferences.getBoolean(key, true);
                break;
            case "tutor_enabled":
                tutorEnabled = preferences.getBoolean(key, true);
                break;
            case "traffic_light_enabled":
                trafficLightEnabled = preferences.getBoolean(key, true);
                break;
            case "gps_warning":
                gpsWarning = preferences.getBoolean(key, false);
                break;
            case "ceased_alarm":
                ceasedAlarm = preferences.getBoolean(key, true);
                break;
            case "focus_type":
                focusType = AudioFocusType.values()[Integer.valueOf(preferences.getString(key, "0"))];
                break;
            case "screen_on":
                screenOn = preferences.getBoolean(key, false);
                break;
            case "visual_advice":
                visualAdvice = AlertType.values()[Integer.valueOf(preferences.getString(key, "1"))];
                break;
            case "max_tutor_speed":
                maxTutorSpeed = preferences.getInt(key, 130);
                break;
            case "auto_shutdown_enabled":
                autoShutdownEnabled = preferences.getBoolean(key, false);
                // Enabling reruns startTracking so a provider that is already off schedules the
                // alarm immediately; disabling cancels any pending alarm.
                if (autoShutdownEnabled) {
                    startTracking();
                } else {
                    cancelAutoShutdown(this);
                }
                break;
            case "auto_mute":
                    // Enabling registers a new RingerModeReceiver and stores it in ringerReceiver;
                    // disabling unregisters the stored one, clears the field and unmutes.
                    if (preferences.getBoolean(key, false)) {
                        ringerReceiver = new RingerModeReceiver();
                        IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
                        registerReceiver(ringerReceiver, intentFilter);
                    } else if (ringerReceiver != null) {
                        unregisterReceiver(ringerReceiver);
                        ringerReceiver = null;
                        ringerSilenced = false;
                    }
                break;
            default:
                break;
        }
    }

    /**
     * Speaks one message on the music stream, queued after any speech already playing; it does
     * nothing when the engine is not ready or audio focus is refused.
     */
    private class SpeechTask implements Runnable {
        private String text;

        public SpeechTask(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            // Focus is requested with the configured focus type before speaking; a refusal skips
            // the message.
            if (ttsReady && textToSpeech != null && speechHelper != null && speechHelper.requestFocus(focusType)) {
                // Up to API 20 parameters are passed in a HashMap with the utterance id inside it;
                // later versions take a Bundle and a separate utterance id.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    HashMap<String, String> textParams = new HashMap<>();
                    textParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    textParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unused");
                    textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, textParams);
                } else {
                    Bundle params = new Bundle();
                    params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params, "unused");
                }
            }
        }
    }

    /**
     * Reapplies the speech language when the system locale changes while the engine is ready.
     */
    private class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.content.Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                // From Android N the first entry of the locale list is used; earlier versions read
                // Configuration.locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        // Any exception from the locale lookup is swallowed, leaving the current
                        // language in place.
                        if (textToSpeech != null && ttsReady && currentLocale != null && !currentLocale.equals(getResources().getConfiguration().getLocales().get(0))) {
                            setSpeechLocale(getResources().getConfiguration().getLocales().get(0));
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    if (textToSpeech != null && ttsReady && currentLocale != null && !currentLocale.equals(getResources().getConfiguration().locale)) {
                        setSpeechLocale(getResources().getConfiguration().locale);
                    }
                }
            }
        }
    }

    /**
     * Keeps ringerSilenced in step with the ringer mode; while it is true alerts and ceased
     * notices are visual only.
     */
    private class RingerModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra counts as normal mode and clears the flag; vibrate and silent
                // both set it.
                switch (intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL)) {
                    case AudioManager.RINGER_MODE_VIBRATE:
                    case AudioManager.RINGER_MODE_SILENT:
                        ringerSilenced = true;
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        ringerSilenced = false;
                        break;
                }
            }
        }
    }
}
