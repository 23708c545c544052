/*
 * Tests the whole path of choosing an import file, from MainActivity to FileDialog and back.
 * MainActivity starts FileDialog for a result, and the test builds FileDialog from that intent. In
 * FileDialog the test browses local folders, asks another app for content, or picks through Drive.
 * answer() then hands FileDialog's result back to MainActivity, and the test checks the toast and
 * the row's count. main and root are set again before each test, so no import carries over.
 */
package com.zenrotro.speedtrap.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.speedtrap.CategoryItem;
import com.zenrotro.speedtrap.MainActivity;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.TestSupport;
import com.google.android.gms.drive.DriveId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the file: from the main screen's row through FileDialog, local, from another app, from Drive. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    /**
     * Built after TestSupport.freshApp in each setUp, so each test starts from the app's fresh
     * state.
     */
    private MainActivity main;
    private File root;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        // FileDialog opens here, and the local-browsing test writes its files here.
        root = Environment.getExternalStorageDirectory();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
    }

    @Test
    public void rowAsksPermissionThenTypeThenFileAndImportsIt() throws Exception {
        // Four entries make the local layout: a CSV and a KML at the root, a CSV in sub, and an
        // empty folder sub/deeper. With the CSV type chosen, the KML is filtered out of the
        // listing.
        write(new File(root, "cams.csv"), "12.5,41.9,50\n");
        write(new File(root, "cams.kml"), "<kml/>");
        write(new File(root, "sub/inner.csv"), "12.5,41.9,50\n13.0,42.0,60\n");
        new File(root, "sub/deeper").mkdirs();

        // Row 1 is clicked without the permission granted, so the first thing expected is a
        // request with code 1, not the type dialog.
        shadowOf(main.getListView()).performItemClick(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // The type dialog is absent until the permission result arrives.
        assertNull(main.getFragmentManager().findFragmentByTag("fileTypeSelectorDialog"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the grant is set and the callback is
        // delivered by hand with the same code 1.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.settle();

        ShadowAlertDialog types = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // The five types appear in this order, so index 0 picks CSV.
        assertEquals(Arrays.asList("CSV file", "KML file", "TXT file", "ASC file", "TSV file"), texts(types.getItems()));
        types.clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());

        FileDialog files = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        // The category shown comes from the row that was clicked, here row 1.
        assertEquals(main.getString(R.string.category_mobile_autovelox), text(files, R.id.category_value));
        assertEquals(root.getAbsolutePath(), text(files, R.id.path));
        // At the root only the folder and the matching CSV are listed; cams.kml is left out for
        // the CSV type.
        assertEquals(Arrays.asList("sub", "cams.csv"), rows(files));
        // Item 0 is "sub", so clicking it enters that folder.
        shadowOf(files.getListView()).performItemClick(0);
        assertEquals(new File(root, "sub").getAbsolutePath(), text(files, R.id.path));
        // Inside a subfolder the list starts with the parent's path and "../". Empty folders such
        // as deeper are still listed.
        assertEquals(Arrays.asList(root.getAbsolutePath(), "../", "deeper", "inner.csv"), rows(files));
        // Back goes up one folder instead of closing FileDialog, as the path assertion shows.
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(root.getAbsolutePath(), text(files, R.id.path));
        shadowOf(files.getListView()).performItemClick(0);
        // After re-entering sub, index 3 is inner.csv (root path, ../, deeper, inner.csv), and
        // choosing a file finishes FileDialog.
        shadowOf(files.getListView()).performItemClick(3);
        assertTrue(files.isFinishing());

        answer(request, files);
        // inner.csv has two lines, so two items load into row 1.
        assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((CategoryItem) main.getListAdapter().getItem(1)).getCount());
    }

    @Test
    public void cloudAppIsAskedForContentAndItsUriImported() throws Exception {
        // onFileTypeSelected is called directly below, so no permission dialog is involved; the
        // grant only lets the import read.
        grant();
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        // Two packages are registered as openable GET_CONTENT pickers for any MIME type.
        for (String app : new String[]{"com.dropbox.android", "com.example.files"}) {
            ComponentName picker = new ComponentName(app, app + ".Picker");
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(picker);
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(picker, filter);
        }
        Uri uri = Uri.parse("content://com.dropbox.android.files/cams.asc");
        // The content URI gets an in-memory stream holding one ASC line, so no real file is
        // needed.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream("12.5,41.9,30-50,a\n".getBytes()));

        // The type is chosen straight for row 2, skipping the row click and the type dialog.
        main.onFileTypeSelected("asc", 2);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        FileDialog files = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        assertTrue(shadowOf(files).clickMenuItem(R.id.cloud_menu));
        TestSupport.settle();
        ShadowAlertDialog apps = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // With two apps registered the list still has only two entries: the Drive client first,
        // then the first registered package.
        assertEquals(2, apps.getAdapter().getCount());
        assertEquals("Google Drive client", ((Map<?, ?>) apps.getAdapter().getItem(0)).get("text"));
        apps.clickOnItem(1);
        ShadowActivity.IntentForResult get = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
        assertEquals("com.dropbox.android", get.intent.getPackage());
        // The picker's answer carries the URI as its data, and FileDialog finishes with it as its
        // result.
        shadowOf(files).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(uri));

        answer(request, files);
        // The one ASC line with speed range 30-50 yields one item on row 2.
        assertEquals("1 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((CategoryItem) main.getListAdapter().getItem(2)).getCount());
    }

    @Test
    public void driveRowSignsInOpensPickerAndImportsChosenFile() throws Exception {
        grant();
        // The KML is written under the app's files/drive folder, and the Drive id below is made
        // from the same file name.
        write(new File(main.getFilesDir(), "drive/cams.kml"), "<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                + "<Placemark><name>90</name><coordinates>12.5,41.9</coordinates></Placemark></kml>");

        main.onFileTypeSelected("kml", 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        FileDialog files = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        assertTrue(shadowOf(files).clickMenuItem(R.id.cloud_menu));
        TestSupport.settle();
        // Item 0 is the Drive client, which starts its picker through an IntentSender, not a plain
        // activity for result.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentSenderRequest picker = shadowOf(files).getLastIntentSenderRequest();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.gms.drive.action.OPEN_FILE", opened.getAction());
        // The picker is filtered by file title ending in the chosen type, in either lower or upper
        // case.
        assertEquals("or(contains(title,\".kml\"),contains(title,\".KML\"))", opened.getStringExtra("selection_filter"));
        // The picker's result goes back under its own request code, with the chosen id in the
        // response_drive_id extra.
        shadowOf(files).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", DriveId.decodeFromString("cams.kml")));

        answer(request, files);
        assertEquals("1 items loaded", ShadowToast.getTextOfLatestToast());
        // The single placemark with name 90 loads into row 0, the row the KML type was chosen for.
        assertEquals(1, ((CategoryItem) main.getListAdapter().getItem(0)).getCount());
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Hands FileDialog's result back to MainActivity, as Android does when it closes. */
    private void answer(ShadowActivity.IntentForResult request, FileDialog files) throws Exception {
        // FileDialog sets its result before finishing, so the result is read only once it is
        // finishing.
        assertTrue(files.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        TestSupport.settle();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, so nested paths such as sub/inner.csv can be written.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(FileDialog files) {
        List<String> out = new ArrayList<>();
        ListView list = files.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map, and its "id" value is the text compared.
            out.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("id")));
        }
        return out;
    }

    private static List<String> texts(CharSequence[] items) {
        List<String> out = new ArrayList<>();
        for (CharSequence item : items) out.add(item.toString());
        return out;
    }
}
