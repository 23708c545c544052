/*
 * End-to-end Robolectric tests of tracking and alerting. setUp gives each test a fresh database, a
 * stored licence acceptance and a speech engine offering US English; cameras are stored north of
 * 45, 9, the main screen's button starts TrapTracker, and drive sends GPS positions that radar
 * hands to the tracker's trapRadar looper. Alerts run as tasks on a TaskDispatcher thread, which
 * nextTask and runQueue step by cutting its 5 s pause short, while overlays, speech,
 * notifications, media players and alarms are read from Robolectric shadows. startTracking or
 * createTracker must run before drive and nextTask, since they create the tracker and find the
 * dispatcher.
 */
package com.zenrotro.speedtrap;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrotro.speedtrap.global.PoiDatabase;
import com.zenrotro.speedtrap.global.SpeedTrapApp;
import com.zenrotro.speedtrap.threads.TaskDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tracking and alert jobs, started from the main screen's button and driven by GPS fixes and
 * system broadcasts; Robolectric's LocationManager, TextToSpeech, WindowManager, AlarmManager and
 * AudioManager stand for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final double LAT = 45.0;
    private static final double LON = 9.0;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private SpeedTrapApp app;
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private ServiceController<TrapTracker> tracker;
    private TextToSpeech tts;
    private Thread dispatcher;
    /**
     * Position clock in milliseconds; each simulated position adds 3 s, so times only grow within
     * a test.
     */
    private long time = 1_000_000L;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @After
    public void tearDown() {
        // Set only by tests that create a tracker; destroying it ends that service before the next
        // test.
        if (tracker != null) {
            tracker.destroy();
        }
    }

    // ---- device and user stand-ins ----

    /** Stores a camera north of the start point (metres), the way the importers do. */
    private void camera(CameraType type, double north, int speed, int direction, int dirtype) {
        // Types up to BOX carry a speed and go through insertWithVelocity; later types keep
        // position, direction and direction type only, matching the version 1 schema built below.
        PoiDatabase db = app.getDatabase();
        SQLiteDatabase sql = db.getWritableDatabase();
        try {
            if (type.ordinal() <= CameraType.BOX.ordinal()) {
                db.insertWithVelocity(sql, (float) lat(north), (float) LON, speed, type, direction, dirtype);
            } else {
                db.insertPoi(sql, (float) lat(north), (float) LON, type, direction, dirtype);
            }
            // Recording the update gives the category a date, as MainActivityTest checks.
            db.recordUpdate(sql, type);
        } finally {
            db.close();
        }
    }

    private static double lat(double north) {
        // 111195 m per degree of latitude: 400 m north adds about 0.0036 degrees.
        return LAT + north / 111195.0;
    }

    private MainActivity mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void press(MainActivity activity) {
        activity.findViewById(R.id.fab).performClick();
    }

    /** Both permissions granted, the button pressed, and the service the button starts created. */
    private void startTracking() throws Exception {
        // Granting the overlay permission too sends the press straight to starting services, past
        // both permission dialogs.
        shadowOf(app).grantPermissions(FINE);
        ShadowSettings.setCanDrawOverlays(true);
        press(mainScreen());
        Intent started;
        // Skips other started services, such as WarningGPSService, until the TrapTracker intent
        // appears; null means it was never started.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(TrapTracker.class.getName())) {
        }
        assertNotNull(started);
        createTracker(started);
    }

    private void createTracker(Intent intent) throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        tracker = Robolectric.buildService(TrapTracker.class, intent).create().startCommand(0, 1);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test completes the engine's start-up itself by calling onInit with SUCCESS, after
        // which the tracker can speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Joins every MarkerLoader so loading is done before positions arrive, and keeps the live
        // TaskDispatcher with the highest thread id, the newest, since dispatchers of earlier
        // trackers may still be alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MarkerLoader) {
                thread.join(); // waits too while the main screen's loader holds the database
            }
            if (thread instanceof TaskDispatcher && thread.isAlive()
                    && (dispatcher == null || thread.getId() > dispatcher.getId())) {
                dispatcher = thread;
            }
        }
        // Handles whatever the location thread has queued during creation.
        radar();
    }

    /** Lets the tracker's location thread handle what the location manager sent it. */
    private static void radar() {
        // Idles only a live trapRadar looper; dead ones left by earlier trackers and the main
        // looper are not touched.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("trapRadar") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** GPS fixes heading north at 90 km/h, every step metres from from to to. */
    private void drive(double from, double to, double step) {
        // Inclusive of to: drive(-600, -400) sends 11 positions at -600, -580, ..., -400.
        for (double north = from; north <= to; north += step) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat(north));
            fix.setLongitude(LON);
            fix.setBearing(0);
            fix.setSpeed(25f);
            fix.setTime(time += 3000);
            // Elapsed realtime in nanoseconds kept equal to the position time.
            fix.setElapsedRealtimeNanos(time * 1_000_000L);
            // simulateLocation hands the position to the registered listeners; radar then lets the
            // tracker's looper process it.
            shadowOf(locationManager).simulateLocation(fix);
            radar();
        }
    }

    private void drive(double from, double to) {
        // Default step of 20 m, at 3 s per position.
        drive(from, to, 20);
    }

    private void gps(boolean on) {
        // Turns the GPS provider on or off in the shadow manager, then runs the tracker's looper
        // so it can react.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        radar();
    }

    private boolean dispatcherIn(String method) {
        // A snapshot of the dispatcher's current stack; it can change a moment later, so callers
        // poll it.
        for (StackTraceElement frame : dispatcher.getStackTrace()) {
            if (frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the alert queue run its next task: true once a task has run and the queue holds its
     * 5 s pause (cut short by the next call), false when the queue waits for work.
     */
    private boolean nextTask() throws InterruptedException {
        // While the dispatcher still sleeps after the previous task, interrupting it ends that
        // pause so the next task can start.
        while (dispatcherIn("sleep")) {
            dispatcher.interrupt();
            Thread.sleep(5);
        }
        // Up to 400 rounds of 100 ms main-looper time plus 5 ms real time, letting posted window
        // and speech work run: back in sleep means a task has run, waiting in take with nothing
        // queued means all work is done.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            if (dispatcherIn("sleep")) {
                return true;
            }
            if (dispatcherIn("take") && dispatcher.getState() == Thread.State.WAITING && queue().isEmpty()) {
                return false;
            }
        }
        throw new AssertionError("alert queue stuck");
    }

    /** The dispatcher's queue: a task just enqueued may not have woken it yet. */
    private Queue<?> queue() {
        try {
            // Read by reflection from the field named queue in TaskDispatcher, so renaming that
            // field breaks this helper.
            Field field = TaskDispatcher.class.getDeclaredField("queue");
            field.setAccessible(true);
            return (Queue<?>) field.get(dispatcher);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void runQueue() throws InterruptedException {
        // Steps until nextTask reports an idle queue, so every alert queued so far has run and its
        // pause has ended.
        while (nextTask()) {
        }
    }

    private List<String> spoken() {
        // Every phrase passed to this tracker's engine, in order.
        return shadowOf(tts).getSpokenTextList();
    }

    /** The alert and ceased overlays now on the window manager. */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only views holding the alert or ceased text count, so other windows on the shadow
            // manager don't affect the checks.
            if (view.findViewById(R.id.toast_alert_text) != null || view.findViewById(R.id.toast_ceased_text) != null) {
                views.add(view);
            }
        }
        return views;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setRunning(boolean running) {
        // What ActivityManager reports as running; the main screen's button icon follows this
        // list.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrapTracker.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
                running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private int fabIcon(MainActivity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    /** Presses the positive button of the dialog shown under tag. */
    private static void confirm(MainActivity activity, String tag) {
        // Idles first so the transaction showing the dialog has run, and after the click so its
        // effects have.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Alarms still scheduled on the shadow AlarmManager; cancelled ones are gone.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    // ---- job 1: the start button ----

    @Test
    public void startButtonAsksForThePermissionsThenStartsTracking() throws Exception {
        MainActivity activity = mainScreen();
        // Without the overlay permission the first press asks for it; OK opens the system overlay
        // screen for this package and no service starts.
        press(activity);
        confirm(activity, "OverlayPermissionDialog");
        Intent overlayScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayScreen.getAction());
        assertEquals("package:com.zenrotro.speedtrap", overlayScreen.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Overlay allowed now; with a rationale due, the press shows PermissionDialog before any
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        press(activity);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("PermissionDialog")).getDialog().onBackPressed();
        confirm(activity, "PermissionDialog");   // back leaves it up: only OK closes it, with the request
        // Request code 2 marks the fine-location request, the same code fed back through
        // onRequestPermissionsResult below.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity = mainScreen();
        // No rationale due: the press requests right away, and SystemPermissionDialog's OK opens
        // this app's details settings; still no service has started.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        press(activity);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        confirm(activity, "SystemPermissionDialog");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // a navigator to launch, the GPS warning on and a shutdown still pending from before
        PackageInfo navigator = new PackageInfo();
        // Installs a package with a MAIN/LAUNCHER activity so the app_auto_start preference names
        // something launchable.
        navigator.packageName = "org.example.navigator";
        shadowOf(app.getPackageManager()).installPackage(navigator);
        ComponentName navigatorMain = new ComponentName("org.example.navigator", "org.example.navigator.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigatorMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigatorMain, launcher);
        prefs.edit().putString("app_auto_start", "org.example.navigator").putBoolean("gps_warning", true).commit();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, 1000,
                PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));

        shadowOf(app).grantPermissions(FINE);
        // Delivering the grant starts, in this order, the navigator's launcher activity,
        // WarningGPSService and TrapTracker, cancels the pending AlarmReceiver alarm and finishes
        // the screen.
        activity.onRequestPermissionsResult(2, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(navigatorMain, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(WarningGPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TrapTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(alarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonFollowsTheTrackerAndStopsIt() throws Exception {
        // One stored box, since a tracker with no cameras stops itself, as the last test shows.
        camera(CameraType.BOX, 0, 50, -1, 0);
        MainActivity screen = mainScreen();
        assertEquals(R.drawable.ic_fab_play, fabIcon(screen));

        shadowOf(app).grantPermissions(FINE);
        ShadowSettings.setCanDrawOverlays(true);
        press(screen);
        // The press finishes the screen and starts exactly one service, kept to create the tracker
        // from later.
        assertTrue(screen.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        screen = mainScreen();
        // A new screen, after the tracker is reported running and created, shows the close icon.
        setRunning(true);
        createTracker(started);
        ShadowLooper.idleMainLooper();
        // Foreground notification id 1 means the tracker is running in the foreground.
        assertEquals(1, shadowOf(tracker.get()).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_fab_close, fabIcon(screen));

        press(screen);
        // Pressing close stops WarningGPSService, then TrapTracker, and finishes the screen.
        assertEquals(WarningGPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TrapTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Reopened while the tracker still runs: once it is reported stopped and destroyed, the
        // open screen falls back to play without being recreated.
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class).setup();
        setRunning(false);
        tracker.destroy();
        tracker = null;
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_fab_play, fabIcon(reopened.get()));
    }

    // ---- job 2: warning of a camera ahead ----

    @Test
    public void warnsOfTheCameraAheadAtItsRingsThenWhenPassed() throws Exception {
        // Two fixed cameras 3 km apart with signs 90 and 110, so the second proves a fresh alert
        // after the first is passed.
        camera(CameraType.AUTOVELOX_FIXED, 0, 90, -1, 0);
        camera(CameraType.AUTOVELOX_FIXED, 3000, 110, -1, 0);
        startTracking();

        // 600 to 400 m before the first camera: one alert in the 400s, with sign 90 in the overlay
        // and 'Attention' in front of the spoken text.
        drive(-600, -400);
        assertTrue(nextTask());
        View overlay = overlays().get(0);
        assertEquals("90", text(overlay, R.id.toast_alert_sign));
        assertTrue(text(overlay, R.id.toast_alert_text).matches("Fixed speed camera 4\\d\\d meters ahead"));
        assertTrue(spoken().get(0).matches("Attention, fixed speed camera 4\\d\\d meters ahead"));
        runQueue();
        // Once its pause ends the overlay is removed.
        assertTrue(overlays().isEmpty());

        // 380 to 220 m out: a second, shorter phrase in the 200s and no third one.
        drive(-380, -220);
        runQueue();
        assertTrue(spoken().get(1).matches("Fixed speed camera 2\\d\\d meters ahead"));
        assertEquals(2, spoken().size());

        // Driving 100 m past the camera brings the passed notice, first as the ceased overlay,
        // then spoken.
        drive(-200, 100);
        assertTrue(nextTask());
        assertEquals("Speed camera passed", text(overlays().get(0), R.id.toast_ceased_text));
        runQueue();
        assertEquals("Speed camera passed", spoken().get(2));
        assertTrue(overlays().isEmpty());

        // Nothing more is announced until 400-odd metres before the camera at 3000, whose overlay
        // shows 110.
        drive(120, 2600);
        assertTrue(nextTask());
        assertEquals("110", text(overlays().get(0), R.id.toast_alert_sign));
        runQueue();
        assertTrue(spoken().get(3).matches("Attention, fixed speed camera 4\\d\\d meters ahead"));
    }

    @Test
    public void alertsAsTheVisualAndSoundSettingsSay() throws Exception {
        // notification and the category's ringtone, for two cameras in a row
        prefs.edit().putString("visual_advice", "2").putString("sound_advice", "2")
                .putString("sound_box", "content://test/box_tone").commit();
        // Collects the shadow of every MediaPlayer created, to count plays and read their sources.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Both sounds get 60 s of media info, which the shadow needs before it accepts that data
        // source.
        for (String sound : new String[]{"content://test/box_tone", "content://settings/system/notification_sound"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Four boxes 2 km apart; only the first has a speed, 70, which shows in the notification
        // text.
        camera(CameraType.BOX, 0, 70, -1, 0);
        camera(CameraType.BOX, 2000, 0, -1, 0);
        camera(CameraType.BOX, 4000, 0, -1, 0);
        camera(CameraType.BOX, 6000, 0, -1, 0);
        startTracking();
        // Two rounds, for the boxes at 0 and 2000; the ones at 4000 and 6000 are left for the
        // later settings.
        for (int road = 0; road <= 2000; road += 2000) {
            drive(road - 600, road - 400);
            assertTrue(nextTask());
            // Notification 2 on alert_channel carries the title and distance, with ' - 70km/h'
            // only for the box that has a speed.
            Notification alert = shadowOf(notifications()).getNotification(2);
            assertEquals("alert_channel", alert.getChannelId());
            assertEquals("Speed check box", shadowOf(alert).getContentTitle());
            assertTrue(shadowOf(alert).getContentText().toString().matches(road == 0 ? "4\\d\\dm - 70km/h" : "4\\d\\dm"));
            // The newest player plays the box ringtone set in sound_box and has started.
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(Uri.parse("content://test/box_tone"), player.getSourceUri());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            runQueue();
            drive(road - 380, road + 100);
            runQueue();
            // After passing, notification 2 is cancelled and the newest player uses the system
            // notification sound; the two rounds create six players in all.
            assertNull(shadowOf(notifications()).getNotification(2));
            assertEquals(Uri.parse("content://settings/system/notification_sound"), players.get(players.size() - 1).getSourceUri());
        }
        assertEquals(6, players.size());
        assertTrue(overlays().isEmpty());
        // With visual 2 and sound 2 no overlay is shown and nothing is spoken.
        assertTrue(spoken().isEmpty());

        // no visual alert, spoken: the next camera is still announced
        prefs.edit().putString("visual_advice", "0").putString("sound_advice", "1").commit();
        // Only the stretch 600 to 400 m before the box at 4000 is driven, so just its first phrase
        // is spoken.
        drive(3400, 3600);
        runQueue();
        assertTrue(spoken().get(0).matches("Attention, speed check box 4\\d\\d meters ahead"));
        assertNull(shadowOf(notifications()).getNotification(2));
        assertTrue(overlays().isEmpty());

        // overlay, silent
        prefs.edit().putString("visual_advice", "1").putString("sound_advice", "0").commit();
        // Past the box at 4000 and up to 400 m before the one at 6000: one overlay shows, while
        // nothing more is spoken and no player is created.
        drive(3620, 5600);
        assertTrue(nextTask());
        assertEquals(1, overlays().size());
        runQueue();
        assertEquals(1, spoken().size());
        assertEquals(6, players.size());
    }

    @Test
    public void enabledCamerasAboveTheirLimitAlertAtTheirPolicysRings() throws Exception {
        // With the speed check on, only cameras whose limit plus 5 % is below the 90 km/h of the
        // drive alert; ceased_alarm off drops the passed messages and visual_advice 0 the
        // overlays, so only the rings are spoken.
        prefs.edit().putBoolean("speed_enabled", true).putInt("max_tutor_speed", 86).putBoolean("box_enabled", false)
                .putString("mobile_first_alarm", "1000").putString("traffic_light_first_alarm", "250")
                .putBoolean("ceased_alarm", false).putString("visual_advice", "0").commit();
        camera(CameraType.BOX, 2000, 50, -1, 0);                 // category switched off
        camera(CameraType.AUTOVELOX_MOBILE, 4000, 50, -1, 0);    // rings at 1000, 500, 250 m
        camera(CameraType.AUTOVELOX_FIXED, 6000, 86, -1, 0);     // 86 + 5 % is above our 90 km/h
        camera(CameraType.TUTOR, 8000, 0, -1, 0);                // so is the tutor's 86 + 5 %
        camera(CameraType.TRAFFIC_LIGHT, 10000, 0, -1, 0);       // one ring at 250 m
        camera(CameraType.AUTOVELOX_FIXED, 12000, 80, -1, 0);    // rings at 500, 250 m
        startTracking();
        // 25 m steps from 810 m run past all six cameras, the last at 12000.
        drive(810, 12100, 25);
        runQueue();
        // Six phrases in order: three rings for the mobile camera, one for the traffic light and
        // two for the fixed camera at 80; each camera's first phrase alone starts with
        // 'Attention'.
        String[] expected = {"Attention, mobile speed camera 9", "Mobile speed camera 4", "Mobile speed camera 2",
                "Attention, red light camera 1", "Attention, fixed speed camera 4", "Fixed speed camera 2"};
        assertEquals(spoken().toString(), expected.length, spoken().size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(spoken().get(i), spoken().get(i).matches(expected[i] + "\\d\\d meters ahead"));
        }
    }

    @Test
    public void camerasStoredByTheFirstDatabaseVersionStillWarn() throws Exception {
        // Builds the database as version 1 of the schema had it: one table per type named in lower
        // case, velocity only up to BOX, and an updates table, holding one mobile camera at the
        // start point.
        app.getDatabasePath("poi").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("poi"), null);
        for (CameraType type : CameraType.values()) {
            old.execSQL("CREATE TABLE " + type.name().toLowerCase(Locale.ENGLISH) + " (id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT"
                    + (type.ordinal() <= CameraType.BOX.ordinal() ? ", velocity INTEGER)" : ")"));
        }
        old.execSQL("CREATE TABLE updates (id INTEGER PRIMARY KEY, date TIMESTAMP NOT NULL DEFAULT current_timestamp)");
        old.execSQL("INSERT INTO autovelox_mobile (latitude, longitude, velocity) VALUES (?, ?, 70)", new Object[]{LAT, LON});
        // Stored as user version 1, so the app opens it as an old database and must still find
        // that camera.
        old.setVersion(1);
        old.close();
        startTracking();
        drive(-600, -400);
        runQueue();
        // The spoken list is the message, so a failure shows what was said instead.
        assertTrue(spoken().toString(), spoken().get(0).matches("Attention, mobile speed camera 4\\d\\d meters ahead"));
    }

    // ---- jobs 3 to 9 ----

    @Test
    public void lossAndReturnOfTheGpsFixAreSpoken() throws Exception {
        prefs.edit().putBoolean("gps_warning", true).commit();
        camera(CameraType.BOX, 0, 50, -1, 0);
        startTracking();
        // The tracker's listener is called directly, as the location manager reports status on
        // older Android versions.
        LocationListener listener = shadowOf(locationManager).getLocationUpdateListeners().get(0);
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        ShadowLooper.idleMainLooper();
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        ShadowLooper.idleMainLooper();
        // Loss and return are each spoken once, in that order.
        assertEquals(Arrays.asList("GPS signal lost", "GPS signal is back"), spoken());
    }

    @Test
    public void gpsOffSchedulesTheShutdownThatStopsTracking() throws Exception {
        // auto_shutdown_pref counts minutes: 3 puts the alarm 180000 ms ahead, checked to within 1
        // s.
        prefs.edit().putBoolean("auto_shutdown_enabled", true).putInt("auto_shutdown_pref", 3).commit();
        camera(CameraType.BOX, 0, 50, -1, 0);
        // GPS off before start, so the shutdown is scheduled as tracking starts; switching GPS on
        // cancels it.
        gps(false);
        startTracking();
        assertEquals(1, alarms().size());
        assertEquals(System.currentTimeMillis() + 3 * 60000, alarms().get(0).getTriggerAtMs(), 1000);
        gps(true);
        assertTrue(alarms().isEmpty());
        // the signal fades, then is lost: the shutdown it scheduled stays until it comes back
        LocationListener listener = shadowOf(locationManager).getLocationUpdateListeners().get(0);
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(1, alarms().size());
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        assertTrue(alarms().isEmpty());
        // Off again schedules a new alarm; firing it stops TrapTracker.
        gps(false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(TrapTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void ringer(int mode) {
        // The broadcast the system sends on ringer changes; idling lets registered receivers run.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void silencedRingerMakesAlertsVisualOnly() throws Exception {
        // With auto_mute on, vibrate or silent keeps overlays but drops speech, and normal brings
        // speech back.
        prefs.edit().putBoolean("auto_mute", true).commit();
        camera(CameraType.AUTOVELOX_FIXED, 0, 90, -1, 0);
        camera(CameraType.AUTOVELOX_FIXED, 3000, 110, -1, 0);
        startTracking();
        ringer(AudioManager.RINGER_MODE_VIBRATE);
        drive(-600, -400);
        assertTrue(nextTask());
        assertEquals(1, overlays().size());
        runQueue();
        assertTrue(spoken().isEmpty());
        ringer(AudioManager.RINGER_MODE_NORMAL);
        drive(-380, -220);
        runQueue();
        assertEquals(1, spoken().size());
        ringer(AudioManager.RINGER_MODE_SILENT);
        drive(-200, 100);
        assertTrue(nextTask());
        assertEquals(1, overlays().size());
        runQueue();
        assertEquals(1, spoken().size());
        // auto mute turned off while the phone is still silent: alerts speak again
        prefs.edit().putBoolean("auto_mute", false).commit();
        // The second camera at 3000 is spoken though the ringer is still silent.
        drive(120, 2600);
        runQueue();
        assertEquals(2, spoken().size());
    }

    @Test
    public void alertsThatFailToShowStillReleaseTheWakeLock() throws Exception {
        PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        View view = View.inflate(app, R.layout.custom_overlay_alert, null);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(view, new WindowManager.LayoutParams());
        // the overlay is still on screen, so adding it again throws
        lock.acquire();
        // The task runs on the test thread with a held partial wake lock; its window call fails,
        // and the lock must still end up released.
        new AlertTask(new SpeedCamera(45f, 9f, 50, 0, CameraType.BOX, 0, 0), 300, app, false, lock, AlertType.POPUP, true, view).run();
        assertFalse(lock.isHeld());
        lock.acquire();
        // The stop task is held to the same rule.
        new AlertStopTask(app, false, lock, AlertType.POPUP, view).run();
        assertFalse(lock.isHeld());
        // Removes the added view so it doesn't stay on the shadow window manager.
        wm.removeView(view);
    }

    @Test
    public void alertWithTheScreenOffWakesItUntilTheUserIsPresent() throws Exception {
        prefs.edit().putBoolean("screen_on", true).commit();
        camera(CameraType.AUTOVELOX_FIXED, 0, 90, -1, 0);
        startTracking();
        // Screen off and keyguard locked: the alert starts UnlockActivity.
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setKeyguardLocked(true);
        drive(-600, -400);
        assertTrue(nextTask());
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        runQueue();

        UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        assertFalse(activity.isFinishing());
        // ACTION_USER_PRESENT finishes the unlock activity.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // unlocked, locked again, and this time nobody comes: it gives up after 2.5 s
        keyguard.setKeyguardLocked(false);
        keyguard.setKeyguardLocked(true);
        activity = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        // 2400 ms of main-looper time leaves it open; the next 100 ms reaches 2500 and finishes
        // it.
        ShadowLooper.idleMainLooper(2400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsOffWarningIsSpokenOnceThenTheServiceStops() throws Exception {
        prefs.edit().putBoolean("gps_warning", true).commit();
        gps(false);
        shadowOf(app).grantPermissions(FINE);
        ShadowSettings.setCanDrawOverlays(true);
        press(mainScreen());
        Intent warning = shadowOf(app).getNextStartedService();
        assertEquals(WarningGPSService.class.getName(), warning.getComponent().getClassName());
        // Started by the press with GPS off; it speaks once the engine's start-up completes and
        // stops itself on the next main-looper pass.
        ServiceController<WarningGPSService> service = Robolectric.buildService(WarningGPSService.class, warning).create().startCommand(0, 1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("GPS is turned off"), shadowOf(engine).getSpokenTextList());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A second start command speaks nothing more.
        service.startCommand(0, 2);
        assertEquals(1, shadowOf(engine).getSpokenTextList().size());
        service.destroy();

        gps(true);
        // With GPS on the service stops itself at once.
        service = Robolectric.buildService(WarningGPSService.class, warning).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void trackerStopsWithoutLocationPermissionOrCameras() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // No location permission granted: the tracker stops itself and posts notification 8000 on
        // permission_channel, whose tap opens this app's details settings.
        ServiceController<TrapTracker> restarted = Robolectric.buildService(TrapTracker.class).create().startCommand(0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        Notification notice = shadowOf(notifications()).getNotification(8000);
        assertEquals("permission_channel", notice.getChannelId());
        assertNotNull(notifications().getNotificationChannel("permission_channel"));
        assertEquals("Tap here to allow access to your location", shadowOf(notice).getContentText());
        Intent settings = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenrotro.speedtrap", settings.getDataString());
        restarted.destroy();

        // With permission but no stored cameras, a toast asks for an import and the tracker stops
        // itself.
        startTracking();
        ShadowLooper.idleMainLooper();
        assertEquals("No speed cameras loaded. Import a file first.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
    }

    @Test
    public void localeChangeSetsTheSpeechLanguageAgain() throws Exception {
        prefs.edit().putBoolean("gps_warning", true).commit();
        camera(CameraType.BOX, 0, 50, -1, 0);
        startTracking();
        LocationListener listener = shadowOf(locationManager).getLocationUpdateListeners().get(0);
        ShadowTextToSpeech.reset();   // the engine no longer offers the language set at start
        // Under the unchanged locale, the loss after this change is still spoken once.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, spoken().size());

        // Switched to Italian, which the shadow engine doesn't offer; the return of the signal is
        // then not spoken.
        org.robolectric.RuntimeEnvironment.setQualifiers("it-rIT");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, spoken().size());
    }
}
