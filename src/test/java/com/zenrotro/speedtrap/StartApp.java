/*
 * Prints rather than asserts: it builds MainActivity with setup(), lets the main looper run for
 * about a second, then writes the title, the licence dialog's first line and button labels if it
 * shows, each row's label, count and date, whether the progress view shows, the button icon and
 * the menu titles.
 */
package com.zenrotro.speedtrap;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android's launcher does and prints what the main screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Twenty rounds of idling the main looper and sleeping 50 ms give background loading about
        // a second to post its results.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getTitle() + " ==");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The licence dialog shows unless acceptance is stored; only the first line of its text is
        // printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + ((TextView) dialog.findViewById(R.id.eulaTextView)).getText().toString().split("\n")[0]
                    + " ... [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.getListView());
            System.out.println(text(row, R.id.rowlabel) + " | points: " + text(row, R.id.rowcount)
                    + " | updated: " + text(row, R.id.rowdate));
        }
        System.out.println("progress bar: " + (activity.findViewById(R.id.waitView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        int icon = org.robolectric.Shadows.shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
        // Any icon other than the play drawable is reported as stop.
        System.out.println("button: " + (icon == R.drawable.ic_fab_play ? "play" : "stop"));
        Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        // The menu may be null, so the loop checks before reading it.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
