/*
 * Tests each import format through MainActivity, as FileDialog would answer it. pick() chooses a
 * type for a row and feeds back a hand-built result with RESULT_TYPE and a URI or Drive id. rows()
 * then reads that category's table back as comma-joined text. The checks cover stored values,
 * toasts, the row's count and date, and that a failed import changes nothing. They also cover
 * reading through Drive and rotating the screen during an import. db, activity and controller are
 * shared by pick, rows and the rotation test.
 */
package com.zenrotro.speedtrap.linereader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.CategoryItem;
import com.zenrotro.speedtrap.MainActivity;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.TestSupport;
import com.zenrotro.speedtrap.global.PoiDatabase;
import com.google.android.gms.drive.DriveId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each format imported as MainActivity starts it: FileDialog's answer (RESULT, RESULT_TYPE,
 * RESULT_DRIVE) reaches onActivityResult, which runs the importer for the type.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Eight tab-separated columns. The tests put the speed in NAME, the longitude in the sixth
     * column and the latitude in the seventh.
     */
    private static final String TSV_HEADER =
            "NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS\n";
    /** One point at 12.5,41.9 with speed 50 in each format. */
    private static final String[][] ONE_POINT = {
            {"csv", "12.5,41.9,50\n"},
            {"kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>50</name>"
                    + "<coordinates>12.5,41.9</coordinates></Placemark></kml>"},
            {"txt", "12.5,41.9,1,50,1,90\n"},
            {"asc", "12.5,41.9,50,a\n"},
            {"tsv", "50\tRoad\t\t\t\t12.5\t41.9\tfixed\n"}};
    private PoiDatabase db;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshApp().getDatabase();
        // The read permission is granted up front, so pick never meets a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The controller is kept so the rotation test can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.settle();
    }

    @Test
    public void csvKeepsSpeedForCamerasAndTheListFollows() throws Exception {
        // The blank middle line is skipped, and the quoted "name@90" yields speed 90, which gives
        // two items.
        Uri file = write("cams.csv", "12.5,41.9,50\n\n13.0,42.0,\"name@90\"\n");
        pick(CameraType.AUTOVELOX_FIXED, "csv", file, null);
        assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
        // Rows read latitude first, then longitude, speed, direction and dirtype; CSV has no
        // direction, so these are -1 and 0.
        assertEquals(Arrays.asList("41.9,12.5,50,-1,0", "42.0,13.0,90,-1,0"), rows(CameraType.AUTOVELOX_FIXED));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog was shown for the import and is gone once it ends.
        assertFalse(progress.isShowing());
        CategoryItem row = (CategoryItem) activity.getListAdapter().getItem(0);
        assertEquals(2, row.getCount());
        // A successful import changes the row's date away from "-".
        assertNotEquals("-", row.getDate());
        pick(CameraType.TUTOR, "csv", file, null);
        // TUTOR rows have no velocity column, so rows() gives only four fields.
        assertEquals(Arrays.asList("41.9,12.5,-1,0", "42.0,13.0,-1,0"), rows(CameraType.TUTOR));
        // List item 4 is the TUTOR row here.
        assertEquals(2, ((CategoryItem) activity.getListAdapter().getItem(4)).getCount());
    }

    @Test
    public void kmlTakesSpeedFromPlacemarkName() throws Exception {
        Uri file = write("cams.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + "<Placemark><name>A-70</name><Point><coordinates>12.5,41.9,0</coordinates></Point></Placemark>\n"
                + "<Placemark><name>50</name><Point><coordinates>13.0,42.0</coordinates></Point></Placemark>\n"
                + "<Placemark><Point><coordinates>13.5,42.5</coordinates></Point></Placemark>\n"   // no name: speed 0
                + "</Document></kml>\n");
        pick(CameraType.BOX, "kml", file, null);
        assertEquals("3 items loaded", ShadowToast.getTextOfLatestToast());
        // The speed comes from the digits in the placemark name, so "A-70" gives 70. A third
        // coordinate is ignored, and a placemark without a name gets speed 0.
        assertEquals(Arrays.asList("41.9,12.5,70,-1,0", "42.0,13.0,50,-1,0", "42.5,13.5,0,-1,0"), rows(CameraType.BOX));
        pick(CameraType.OVERTAKING, "kml", file, null);
        assertEquals(Arrays.asList("41.9,12.5,-1,0", "42.0,13.0,-1,0", "42.5,13.5,-1,0"), rows(CameraType.OVERTAKING));
    }

    @Test
    public void kmlNamesOutsidePlacemarksAreSkipped() throws Exception {
        // The Document and Folder names are not taken as speeds; only the two placemark names are,
        // which gives 70 and 50.
        Uri file = write("folders.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name></name>\n"
                + "<Folder><name>A</name><Placemark><name>70</name><coordinates>12.5,41.9</coordinates></Placemark></Folder>\n"
                + "<Folder><name>B</name><Placemark><name>50</name><coordinates>13.0,42.0</coordinates></Placemark></Folder>\n"
                + "</Document></kml>\n");
        pick(CameraType.BOX, "kml", file, null);
        assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("41.9,12.5,70,-1,0", "42.0,13.0,50,-1,0"), rows(CameraType.BOX));
    }

    @Test
    public void txtKeepsDirection() throws Exception {
        // The header line is not counted as an item. Speed -60 is stored as 60 and "x" as 0.
        // Direction and dirtype are kept, except the last row stores -1,0 for dirtype 0.
        Uri file = write("cams.txt", "X,Y,TYPE,SPEED,DIRTYPE,DIRECTION\n"
                + "12.5,41.9,1,50,1,90\n13.0,42.0,1,-60,2,180\n13.5,42.5,1,x,0,0\n");
        pick(CameraType.AUTOVELOX_MOBILE, "txt", file, null);
        assertEquals("3 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("41.9,12.5,50,90,1", "42.0,13.0,60,180,2", "42.5,13.5,0,-1,0"),
                rows(CameraType.AUTOVELOX_MOBILE));
        pick(CameraType.TRAFFIC_LIGHT, "txt", file, null);
        assertEquals(Arrays.asList("41.9,12.5,90,1", "42.0,13.0,180,2", "42.5,13.5,-1,0"),
                rows(CameraType.TRAFFIC_LIGHT));
    }

    @Test
    public void ascTakesUpperSpeedOfRange() throws Exception {
        // For a range such as 30-50 the upper bound, 50, is stored.
        Uri file = write("cams.asc", "12.5,41.9,30-50,a\n13.0,42.0,70,b\n");
        pick(CameraType.AUTOVELOX_FIXED, "asc", file, null);
        assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("41.9,12.5,50,-1,0", "42.0,13.0,70,-1,0"), rows(CameraType.AUTOVELOX_FIXED));
        pick(CameraType.TUTOR, "asc", file, null);
        assertEquals(Arrays.asList("41.9,12.5,-1,0", "42.0,13.0,-1,0"), rows(CameraType.TUTOR));
    }

    @Test
    public void tsvTakesSpeedFromName() throws Exception {
        // The header is skipped, and quotes are removed, so "X-90" gives 90 and quoted coordinates
        // parse.
        Uri file = write("cams.tsv", TSV_HEADER + "70\tRoad 1\t\t\t\t12.5\t41.9\tfixed\n"
                + "\"X-90\"\tRoad 2\t\t\t\t\"13.0\"\t\"42.0\"\tfixed\n");
        pick(CameraType.AUTOVELOX_MOBILE, "tsv", file, null);
        assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("41.9,12.5,70,-1,0", "42.0,13.0,90,-1,0"), rows(CameraType.AUTOVELOX_MOBILE));
        pick(CameraType.OVERTAKING, "tsv", file, null);
        assertEquals(Arrays.asList("41.9,12.5,-1,0", "42.0,13.0,-1,0"), rows(CameraType.OVERTAKING));
    }

    @Test
    public void emptyLastColumnIsKept() throws Exception {
        File drive = new File(activity.getFilesDir(), "drive");
        assertTrue(drive.mkdirs() || drive.isDirectory());
        try (FileWriter w = new FileWriter(new File(drive, "empty.tsv"))) {
            w.write("50\tRoad\t\t\t\t12.5\t41.9\t\n");
        }
        // A headerless TSV from Drive with an empty last column still loads one item.
        pick(CameraType.BOX, "tsv", null, DriveId.decodeFromString("empty.tsv"));
        assertEquals("1 items loaded", ShadowToast.getTextOfLatestToast());
        pick(CameraType.BOX, "tsv", write("empty.tsv", TSV_HEADER + "70\tRoad\t\t\t\t12.5\t41.9\t\n"), null);
        assertEquals("1 items loaded", ShadowToast.getTextOfLatestToast());
        pick(CameraType.BOX, "asc", write("empty.asc", "13.0,42.0,90,\n"), null);
        assertEquals("1 items loaded", ShadowToast.getTextOfLatestToast());
        // Only the last import's point remains in BOX, so each import replaces the category's rows
        // instead of adding to them.
        assertEquals(Arrays.asList("42.0,13.0,90,-1,0"), rows(CameraType.BOX));
    }

    @Test
    public void badFileLeavesCategoryAsItWas() throws Exception {
        // A good import first sets the rows and date that every bad file must leave unchanged.
        pick(CameraType.BOX, "csv", write("good.csv", "12.5,41.9,50\n"), null);
        List<String> before = rows(CameraType.BOX);
        String date = ((CategoryItem) activity.getListAdapter().getItem(2)).getDate();
        String failed = activity.getString(R.string.loading_failed);
        // Each bad input fails in a different way. There is an unparseable CSV line, a KML
        // longitude of 200, an empty TXT file, an ASC line with three fields, and a TSV latitude
        // of 95.
        String[][] bad = {
                {"csv", "12.5,41.9,50\nnot,a,line\n"},
                {"kml", "<kml><Placemark><name>50</name><coordinates>200,41.9</coordinates></Placemark></kml>"},
                {"txt", ""},
                {"asc", "12.5,41.9,50\n"},
                {"tsv", TSV_HEADER + "70\tRoad\t\t\t\t12.5\t95\tfixed\n"}};
        for (String[] file : bad) {
            // The toasts are reset so the check sees only this import's toast.
            ShadowToast.reset();
            pick(CameraType.BOX, file[0], write("bad." + file[0], file[1]), null);
            assertEquals(file[0], failed, ShadowToast.getTextOfLatestToast());
            assertEquals(file[0], before, rows(CameraType.BOX));
            // List item 2 is the BOX row; its date must not move on failure.
            assertEquals(file[0], date, ((CategoryItem) activity.getListAdapter().getItem(2)).getDate());
        }
    }

    @Test
    public void driveFileOfEachTypeIsReadThroughDrive() throws Exception {
        File drive = new File(activity.getFilesDir(), "drive");
        assertTrue(drive.mkdirs() || drive.isDirectory());
        for (String[] file : ONE_POINT) {
            try (FileWriter w = new FileWriter(new File(drive, "cams." + file[0]))) {
                w.write(file[1]);
            }
            ShadowToast.reset();
            // No URI is given, so the file can only be read through the Drive id.
            pick(CameraType.AUTOVELOX_FIXED, file[0], null, DriveId.decodeFromString("cams." + file[0]));
            assertEquals(file[0], "1 items loaded", ShadowToast.getTextOfLatestToast());
            assertTrue(file[0], rows(CameraType.AUTOVELOX_FIXED).get(0).startsWith("41.9,12.5,50,"));
        }
    }

    @Test
    public void rotationDuringImportLeavesNoDialog() throws Exception {
        for (String[] file : ONE_POINT) {
            // The open handle stalls the import until the finally block closes it, so recreate()
            // happens mid-import.
            db.getReadableDatabase();  // holds the import at its insert pass until closed
            try {
                pick(CameraType.BOX, file[0], write("one." + file[0], file[1]), null);
                activity = controller.recreate().get();
                // Exactly one progress dialog is showing on the recreated activity.
                assertEquals(file[0], 1, showingProgress());
            } finally {
                db.close();
            }
            TestSupport.settle();
            // Once the import ends, no progress dialog is left showing, and the result toast still
            // appears.
            assertEquals(file[0], 0, showingProgress());
            assertEquals(file[0], "1 items loaded", ShadowToast.getTextOfLatestToast());
        }
    }

    private static int showingProgress() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so isShowing filters them out.
            if (d instanceof ProgressDialog && d.isShowing()) n++;
        }
        return n;
    }

    /** Chooses the type for a row as FileTypeDialog does, then answers as FileDialog does. */
    private void pick(CameraType row, String type, Uri uri, DriveId driveId) throws Exception {
        activity.onFileTypeSelected(type, row.ordinal());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result copies the request intent and adds the type, as FileDialog's answer carries
        // it.
        Intent result = new Intent(request).putExtra("RESULT_TYPE", type);
        // Only one of RESULT and RESULT_DRIVE is set per call; the tests pass the other as null.
        if (uri != null) result.putExtra("RESULT", uri);
        if (driveId != null) result.putExtra("RESULT_DRIVE", driveId);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestSupport.settle();
    }

    private static Uri write(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        // A file URI is returned, which pick puts in the RESULT extra.
        return Uri.fromFile(file);
    }

    /** Each stored row as latitude,longitude[,velocity],direction,dirtype. */
    private List<String> rows(CameraType type) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase d = db.getReadableDatabase();
        try (Cursor c = db.queryAll(d, type)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (String col : new String[]{"latitude", "longitude", "velocity", "direction", "dirtype"}) {
                    int i = c.getColumnIndex(col);
                    // Columns a category's table lacks are skipped, so types without a velocity
                    // column give four fields.
                    if (i < 0) continue;
                    // Floats are formatted through getFloat, so 41.9 reads as "41.9"; other
                    // columns are read as strings.
                    b.append(b.length() > 0 ? "," : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? String.valueOf(c.getFloat(i)) : c.getString(i));
                }
                out.add(b.toString());
            }
        } finally {
            // Closes the database after the read, so no handle stays open into the next import.
            db.close();
        }
        return out;
    }
}
