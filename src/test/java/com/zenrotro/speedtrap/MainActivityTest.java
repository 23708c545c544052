/*
 * Robolectric tests of MainActivity: each test starts from a fresh application database, stores
 * camera points per category, builds the activity and lets background loading finish with
 * TestSupport.settle before reading list rows, the progress view, the button icon, the options
 * menu and the licence dialog. One test pauses a reload by holding the assets monitor and restarts
 * the activity meanwhile; two drive the licence dialog to acceptance and to refusal.
 */
package com.zenrotro.speedtrap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrotro.speedtrap.dialog.EulaDialogFragment;
import com.zenrotro.speedtrap.global.PoiDatabase;
import com.zenrotro.speedtrap.global.SpeedTrapApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SpeedTrapApp app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /**
     * Inserts points rows of type, each 0.01 degrees further north from 45, 9, with speed 50,
     * direction -1 and dirtype 0, then records an update for the category; that update is what
     * gives a row a date instead of '-'.
     */
    private void store(CameraType type, int points) {
        PoiDatabase database = app.getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            for (int i = 0; i < points; i++)
                database.insertWithVelocity(db, 45f + i / 100f, 9f, 50, type, -1, 0);
            database.recordUpdate(db, type);
        } finally {
            // Closed in finally, so it is released even when an insert throws.
            database.close();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsCategoriesWithStoredCounts() throws Exception {
        // Stored acceptance keeps the licence dialog from opening, which the test checks at the
        // end.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
        store(CameraType.AUTOVELOX_FIXED, 3);
        store(CameraType.BOX, 1);

        // setup() takes the activity through create, start and resume; settle lets the category
        // load post its results.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        // Six rows in CameraType ordinal order, so a row index doubles as type.ordinal().
        assertEquals(6, activity.getListAdapter().getCount());
        String[] labels = new String[6];
        String[] counts = new String[6];
        for (int i = 0; i < 6; i++) {
            View row = activity.getListAdapter().getView(i, null, activity.getListView());
            labels[i] = text(row, R.id.rowlabel);
            counts[i] = text(row, R.id.rowcount);
        }
        for (CameraType type : CameraType.values())
            assertEquals(SpeedCamera.getCategoryName(activity, type), labels[type.ordinal()]);
        assertEquals("3", counts[CameraType.AUTOVELOX_FIXED.ordinal()]);
        assertEquals("1", counts[CameraType.BOX.ordinal()]);
        assertEquals("0", counts[CameraType.TUTOR.ordinal()]);
        View box = activity.getListAdapter().getView(CameraType.BOX.ordinal(), null, activity.getListView());
        // BOX had recordUpdate, so it shows a date; TUTOR never did and shows '-'.
        assertNotEquals("-", text(box, R.id.rowdate));
        View tutor = activity.getListAdapter().getView(CameraType.TUTOR.ordinal(), null, activity.getListView());
        assertEquals("-", text(tutor, R.id.rowdate));
        assertEquals(View.GONE, activity.findViewById(R.id.waitView).getVisibility());
        ImageButton fab = (ImageButton) activity.findViewById(R.id.fab);
        assertEquals(R.drawable.ic_fab_play, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(R.id.settings, shadowOf(activity).getOptionsMenu().getItem(0).getItemId());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The list follows the database.
        store(CameraType.AUTOVELOX_MOBILE, 2);
        // Stored after the screen is up: settling lets the list reload without recreating the
        // activity, and the mobile row then reads 2.
        TestSupport.settle();
        View row = activity.getListAdapter().getView(CameraType.AUTOVELOX_MOBILE.ordinal(), null, activity.getListView());
        assertEquals("2", text(row, R.id.rowcount));
    }

    @Test
    public void restartDuringAReloadKeepsEveryCategory() throws Exception {
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        synchronized (app.getAssets()) {   // the reload waits at its first label while this is held
            store(CameraType.BOX, 1);
            ShadowLooper.idleMainLooper();
            // Polls every 5 ms, giving up after 400 tries (about 2 s), until some thread sits
            // blocked in loadCategories, so the restart below lands during the reload.
            for (int i = 0; !loadingIsWaiting(); i++) {
                assertTrue("reload not started", i < 400);
                Thread.sleep(5);
            }
            // Restarting while the reload is parked must not leave a partial list: all six
            // categories stay.
            screen.pause().stop().restart().resume();
            assertEquals(6, screen.get().getListAdapter().getCount());
        }
        // Leaving the synchronized block frees the stalled reload; once it finishes, BOX shows the
        // point stored above.
        TestSupport.settle();
        View box = screen.get().getListAdapter().getView(CameraType.BOX.ordinal(), null, screen.get().getListView());
        assertEquals("1", text(box, R.id.rowcount));
    }

    /**
     * Scans every thread's stack for a loadCategories frame on a thread in BLOCKED state, that is,
     * waiting to enter a monitor such as the one held above.
     */
    private static boolean loadingIsWaiting() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("loadCategories") && thread.getKey().getState() == Thread.State.BLOCKED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void licenceMustBeScrolledAndAccepted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String eula = ((TextView) dialog.findViewById(R.id.eulaTextView)).getText().toString();
        assertTrue(eula.startsWith(new java.util.Scanner(app.getAssets().open("eula.txt")).nextLine()));

        // Accept stays disabled until the text has been scrolled to the end.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        android.widget.ScrollView scroll = (android.widget.ScrollView) dialog.findViewById(R.id.eulaScrollableView);
        // Scrolling by the child's full height brings its bottom into view, which enables Accept.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        assertTrue(EulaDialogFragment.isEulaAccepted(activity));
        assertFalse(dialog.isShowing());
        // Acceptance goes straight on to the fine location request, and the activity stays open.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        // Once accepted it no longer shows.
        ShadowDialog.reset();
        // With acceptance stored, a new activity opens no dialog; the reset above clears the
        // earlier one from ShadowDialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheLicenceClosesTheApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining finishes the activity and leaves acceptance unstored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();

        assertTrue(activity.isFinishing());
        assertFalse(EulaDialogFragment.isEulaAccepted(activity));
    }
}
