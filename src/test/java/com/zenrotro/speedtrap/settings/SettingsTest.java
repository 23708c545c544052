/*
 * Drives SettingsActivity with Robolectric the way a user would. Each test opens settings from
 * MainActivity's menu and taps rows of the shown PreferenceFragment. It answers list dialogs, seek
 * bars, number pickers, ringtone pickers and the action bar switch, then reads the results back
 * from SharedPreferences and the row summaries. The helpers share the fields app, prefs and
 * settings, so openSettings must run before any helper that touches settings or the shown
 * fragment. Packages added with install() decide which apps the launcher, provider and info tests
 * can find.
 */
package com.zenrotro.speedtrap.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrotro.speedtrap.InfoActivity;
import com.zenrotro.speedtrap.MainActivity;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.TestSupport;
import com.zenrotro.speedtrap.TrapTracker;
import com.zenrotro.speedtrap.providers.ProvidersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each settings job as a user does it: from the main screen's menu into SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set anew before each test. Its receiver registry is what ringerWatched inspects, and its
     * package manager is what install() fills.
     */
    private Application app;
    /**
     * The default preferences of app: every assertion about a stored setting reads from here.
     */
    private SharedPreferences prefs;
    /**
     * Null until openSettings runs; click, summary, pickSound and shown all depend on it.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Main screen, menu item Settings, and the activity that item starts. */
    private void openSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        // clickMenuItem returns true only when the menu handled the item, so a missing or ignored
        // Settings item fails here rather than later.
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checking the component proves the menu item, not the test, chose SettingsActivity; the
        // activity below is then built from that very intent.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        TestSupport.settle();
    }

    private PreferenceFragment shown() {
        // The fragment in this container is swapped when a sub-screen opens, so callers fetch it
        // again after every navigation instead of keeping it.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.main_menu);
    }

    /** Taps the row of key in the shown screen's list. */
    private Preference click(String key) {
        // May be null when the key is absent from the shown screen; then no position matches and
        // nothing is clicked.
        Preference pref = shown().findPreference(key);
        ListView list = (ListView) shown().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching is by object identity, and the loop does not break, so every adapter
            // position holding this preference is clicked.
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Click handlers post work to the main looper; without idling, the dialogs and stored
        // values would not exist yet when the caller asserts.
        idle();
        return pref;
    }

    private AlertDialog dialogOf(String key) {
        // Only valid for keys backed by a DialogPreference; getDialog returns the dialog that the
        // click just showed.
        return (AlertDialog) ((DialogPreference) click(key)).getDialog();
    }

    /** Opens a list row and picks its entry at index. */
    private void choose(String key, int index) {
        // Position and id are both the index. For example, index 1 of speed_unit ends up stored as
        // "mph".
        dialogOf(key).getListView().performItemClick(null, index, index);
        idle();
    }

    private void ok(AlertDialog dialog) {
        // Dialog values are committed only by the positive button; a seek bar set to 12 is not
        // stored until this runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing
        // summary shows up as a plain mismatch.
        return String.valueOf(shown().findPreference(key).getSummary());
    }

    /** Taps a ringtone row and answers the picker with uri. */
    private void pickSound(String key, String uri) {
        click(key);
        // The row starts the ringtone picker for a result; the test plays the picker's part.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Answering through the same started intent lets the result reach the original request.
        // The preference then receives the URI as the picked ringtone.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri)));
        idle();
        // The stored value is the URI string exactly as given.
        assertEquals(uri, prefs.getString(key, null));
    }

    /** Lets the main looper run the screen's own work (no background tasks here). */
    private static void idle() {
        // Only main-looper tasks run here. Background AsyncTask work does not, which is why the
        // auto-start test switches the executor to run inline.
        ShadowLooper.idleMainLooper();
    }

    private boolean ringerWatched() {
        boolean watched = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // ORs over all registered receivers, so it reports true if any component listens for
            // ringer mode changes.
            watched |= wrapper.getIntentFilter().hasAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        }
        return watched;
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // ACTION_MAIN plus CATEGORY_LAUNCHER is the pair a home screen lists apps by.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private void install(String packageName, String label, IntentFilter... filters) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // One activity per package, named package + ".Main", e.g. com.example.maps.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // With no filters the package is installed, but no intent resolves to its activity.
        for (IntentFilter filter : filters) {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void generalSettingsStoreWhatTheTrackerReads() throws Exception {
        openSettings();
        // The tracker is created before any change so the test can see a running service react to
        // auto_mute; the next line shows it ignores the ringer beforehand.
        ServiceController<TrapTracker> tracker = Robolectric.buildService(TrapTracker.class).create();
        assertFalse(ringerWatched());
        assertTrue(shown() instanceof SettingsFragment);
        // Defaults before any choice: the unit summary is Km/h and the bar value is 5 %.
        assertEquals("Km/h", summary("speed_unit"));
        assertEquals("5 %", summary("bar_speed"));

        choose("speed_unit", 1);
        AlertDialog bar = dialogOf("bar_speed");
        assertEquals("%", ((TextView) bar.findViewById(R.id.unit)).getText().toString());
        ((SeekBar) bar.findViewById(R.id.seek_bar)).setProgress(12);
        // Progress 12 is stored as 12 and summarised as "12 %", with no offset, unlike the tutor
        // angle below.
        ok(bar);
        choose("sound_advice", 2);
        choose("visual_advice", 2);
        choose("focus_type", 1);
        // Each of these switches starts off, since the default false is used; one tap must leave
        // it true. The key is the assertion message.
        for (String key : new String[]{"speed_enabled", "screen_on", "auto_mute", "gps_warning"}) {
            click(key);
            assertTrue(key, prefs.getBoolean(key, false));
        }

        assertEquals("mph", prefs.getString("speed_unit", null));
        assertEquals(12, prefs.getInt("bar_speed", 0));
        assertEquals("2", prefs.getString("sound_advice", null));
        assertEquals("2", prefs.getString("visual_advice", null));
        assertEquals("1", prefs.getString("focus_type", null));
        assertEquals("Mph", summary("speed_unit"));
        assertEquals("12 %", summary("bar_speed"));
        // Index 2 of both advice lists maps to the ringtone and notification summaries
        // respectively.
        assertEquals(app.getString(R.string.ringtone), summary("sound_advice"));
        assertEquals(app.getString(R.string.notification), summary("visual_advice"));
        assertEquals(app.getString(R.string.focus_transient_ducking_summary), summary("focus_type"));
        // the running tracker took auto_mute at once: it now follows the ringer mode
        assertTrue(ringerWatched());
        tracker.destroy();
    }

    @Test
    public void subScreensOpenSwitchTheirRowsAndComeBack() throws Exception {
        // Pairs of sub-screen row key and the boolean key that the sub-screen's action bar switch
        // writes.
        String[][] screens = {{"fixed_preferences", "autovelox_fixed_enabled"},
                {"mobile_preferences", "autovelox_mobile_enabled"}, {"box_preferences", "box_enabled"},
                {"overtaking_preferences", "overtaking_enabled"}, {"traffic_light_preferences", "traffic_light_enabled"},
                {"tutor_preferences", "tutor_enabled"}, {"ceased_preferences", "ceased_alarm"},
                {"shutdown_preferences", "auto_shutdown_enabled"}};
        openSettings();
        // Setting sound advice and speed checking first mirrors the later test, where these two
        // choices enable tutor rows.
        choose("sound_advice", 2);
        click("speed_enabled");
        ActionBar actionBar = settings.getActionBar();
        for (int i = 0; i < screens.length; i++) {
            Preference entry = shown().findPreference(screens[i][0]);
            click(screens[i][0]);
            PreferenceScreen screen = shown().getPreferenceScreen();
            assertTrue(shown() instanceof PreferenceBaseFragment);
            // The action bar title is the title of the row that was tapped.
            assertEquals(entry.getTitle(), actionBar.getTitle());
            Switch toggle = (Switch) actionBar.getCustomView();
            // The expected value is the opposite of the switch's current state, so the check holds
            // whatever default each key has.
            boolean on = !toggle.isChecked();
            toggle.performClick();
            idle();
            // Using !on as the default makes a missing key fail instead of passing by accident.
            assertEquals(screens[i][1], on, prefs.getBoolean(screens[i][1], !on));
            // Every row of the sub-screen must follow the switch: enabled when on, disabled when
            // off.
            for (int row = 0; row < screen.getPreferenceCount(); row++) {
                assertEquals(screen.getPreference(row).getKey(), on, screen.getPreference(row).isEnabled());
            }
            // Even screens go back through the Up (home) item and odd ones through Back. Both
            // paths must restore SettingsFragment and drop the custom switch view.
            if (i % 2 == 0) {
                assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
            } else {
                settings.onBackPressed();
            }
            idle();
            assertTrue(shown() instanceof SettingsFragment);
            assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        // Neither way back finishes the activity; only the fragment is popped.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void subScreenRowsStoreWhatTheTrackerReads() throws Exception {
        openSettings();
        click("tutor_preferences");
        // voice advice and no speed check: no alert sound, no tutor speed
        assertFalse(shown().findPreference("sound_tutor").isEnabled());
        assertFalse(shown().findPreference("max_tutor_speed").isEnabled());
        assertTrue(shown().findPreference("tutor_first_alarm").isEnabled());
        choose("tutor_first_alarm", 2);
        // Index 2 of the first-alarm list stores "1000" and shows "1000 meters".
        assertEquals("1000", prefs.getString("tutor_first_alarm", null));
        assertEquals("1000 meters", summary("tutor_first_alarm"));
        AlertDialog angle = dialogOf("tutor_bar_angle");
        SeekBar seekBar = (SeekBar) angle.findViewById(R.id.seek_bar);
        assertEquals(170, seekBar.getMax());
        // The angle bar opens at progress 50 out of a maximum of 170.
        assertEquals(50, seekBar.getProgress());
        assertEquals("degrees", ((TextView) angle.findViewById(R.id.unit)).getText().toString());
        seekBar.setProgress(80);
        // Progress 80 is shown as 90; the same 90 is what gets stored and summarised.
        assertEquals("90", ((TextView) angle.findViewById(R.id.current_bar_value)).getText().toString());
        ok(angle);
        assertEquals(90, prefs.getInt("tutor_bar_angle", 0));
        assertEquals("90 degrees", summary("tutor_bar_angle"));
        settings.onBackPressed();
        idle();

        // After switching to sound advice 2 and turning speed checking on, the sound_tutor row
        // becomes enabled.
        choose("sound_advice", 2);
        click("speed_enabled");
        click("tutor_preferences");
        assertTrue(shown().findPreference("sound_tutor").isEnabled());
        pickSound("sound_tutor", "content://media/internal/audio/media/7");
        AlertDialog speed = dialogOf("max_tutor_speed");
        NumberPicker picker = (NumberPicker) speed.findViewById(R.id.number_picker);
        // The tutor speed picker opens at 130. 110 is stored as an int, and its summary carries no
        // unit.
        assertEquals(130, picker.getValue());
        picker.setValue(110);
        ok(speed);
        assertEquals(110, prefs.getInt("max_tutor_speed", 0));
        assertEquals("110", summary("max_tutor_speed"));
        settings.onBackPressed();
        idle();

        click("ceased_preferences");
        pickSound("sound_ceased_alarm", "content://media/internal/audio/media/9");
        settings.onBackPressed();
        idle();

        click("shutdown_preferences");
        ((Switch) settings.getActionBar().getCustomView()).performClick();
        idle();
        AlertDialog minutes = dialogOf("auto_shutdown_pref");
        picker = (NumberPicker) minutes.findViewById(R.id.number_picker);
        assertEquals(5, picker.getValue());
        picker.setValue(12);
        ok(minutes);
        assertEquals(12, prefs.getInt("auto_shutdown_pref", 0));
        assertEquals("12", summary("auto_shutdown_pref"));
    }

    @Test
    public void autoStartAppIsChosenFromLauncherAppsAndReset() throws Exception {
        install("com.example.tripmaps", "Trip Maps", launcher());
        openSettings();
        // The app scan is an AsyncTask. Running it inline means the list dialog is already filled
        // when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the app scan runs in step
        click("app_auto_start");
        // This dialog is not a DialogPreference dialog, so it is taken from the latest shown
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter apps = dialog.getListView().getAdapter();
        assertEquals(1, apps.getCount());  // Speed Trap itself left out (it sorts before Trip Maps)
        assertEquals("Trip Maps", ((TextView) apps.getView(0, null, dialog.getListView())
                .findViewById(R.id.app_rowlabel)).getText().toString());
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("com.example.tripmaps", prefs.getString("app_auto_start", null));
        assertEquals("Trip Maps", summary("app_auto_start"));
        // After a pick, the dialog fragment tagged "appdialog" is gone.
        assertNull(settings.getFragmentManager().findFragmentByTag("appdialog"));

        click("app_auto_start");
        // With an app already chosen, a second tap's positive button resets both the stored value
        // and the summary to "".
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("", prefs.getString("app_auto_start", null));
        assertEquals("", summary("app_auto_start"));
    }

    @Test
    public void infoEntriesOpenTheirPagesOrSayNoAppFound() throws Exception {
        openSettings();
        // Each info key paired with the data string its view intent must carry.
        String[][] pages = {{"info_manual", "http://docs.google.com/viewer?url=http://manuals.example/ManualeEn.pdf"},
                {"info_website", "http://manuals.example/"}, {"info_plug", "market://search?q=SpeedTrap Example Developer"}};
        for (String[] page : pages) {
            // Before any browser is installed, each row shows the no-app toast and starts nothing.
            // Resetting toasts keeps the next check from seeing an old toast.
            click(page[0]);
            assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(settings).getNextStartedActivity());
            ShadowToast.reset();
        }
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addDataScheme("market");
        // The manual needs the html filter besides the plain web one, as each page resolves only
        // once both are registered.
        IntentFilter html = new IntentFilter(Intent.ACTION_VIEW, "text/html");
        html.addDataScheme("http");
        install("com.example.browser", "Browser", web, html);
        for (String[] page : pages) {
            click(page[0]);
            assertEquals(page[1], shadowOf(settings).getNextStartedActivity().getDataString());
        }
        click("info_lic");
        Intent started = shadowOf(settings).getNextStartedActivity();
        // The license row starts InfoActivity, whose text is checked for "trademarks".
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        assertTrue(((TextView) info.findViewById(R.id.infoTextView)).getText().toString().contains("trademarks"));

        click("share");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps the real send intent inside a chooser; its EXTRA_TEXT is the app's store
        // page.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.zenrotro.speedtrap",
                share.getStringExtra(Intent.EXTRA_TEXT));
        click("contact");
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Contact also uses a chooser; the inner intent's data carries the support address as its
        // scheme-specific part.
        assertEquals("help@support.example", mail.getData().getSchemeSpecificPart());

        // From here on, starting an unresolvable activity fails, so contact falls back to the same
        // no-app toast.
        shadowOf(app).checkActivities(true);
        click("contact");
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providersListShowsInstalledProviderAppsAndOpensThem() throws Exception {
        openSettings();
        click("providers");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProvidersList.class.getName(), intent.getComponent().getClassName());
        // With no provider app installed, the list is empty.
        assertEquals(0, Robolectric.buildActivity(ProvidersList.class, intent).setup().get()
                .getListAdapter().getCount());

        install("com.zenrotro.provider.italy", "Italy cameras", launcher());
        install("com.example.maps", "Maps", launcher());
        ProvidersList providers = Robolectric.buildActivity(ProvidersList.class, intent).setup().get();
        // Of two launcher apps, only the com.zenrotro.provider package is listed; the other
        // launcher app is left out.
        assertEquals(1, providers.getListAdapter().getCount());
        assertEquals("Italy cameras", ((TextView) providers.getListAdapter().getView(0, null, providers.getListView())
                .findViewById(R.id.app_rowlabel)).getText().toString());
        providers.getListView().performItemClick(null, 0, 0);
        // Tapping the row starts an intent aimed at that provider's package.
        assertEquals("com.zenrotro.provider.italy", shadowOf(providers).getNextStartedActivity().getPackage());
    }
}
