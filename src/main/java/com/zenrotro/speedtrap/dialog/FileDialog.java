/*
 * Lists files under external storage so the user can pick one, and returns it to the calling
 * activity as an intent result, or lets the user pick from another app or from Google Drive
 * instead. navigateTo builds two index-aligned lists, paths for the click handler and entries for
 * the adapter, so a clicked position maps directly to a file path. The FILTER extra limits files
 * by suffix and also decides the MIME type and Drive title filter for the cloud pickers. Every
 * result path writes RESULT or RESULT_DRIVE (plus RESULT_TYPE) into the activity's own intent,
 * sets OK and finishes. Read access to storage is checked on create and on resume, and the
 * activity closes when it is missing.
 */
package com.zenrotro.speedtrap.dialog;

import android.Manifest;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.permission.PermissionHelper;
import com.zenrotro.speedtrap.permission.PermissionHost;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Load file given applications through intent
 */

public class FileDialog extends ListActivity implements
        PermissionHost, ShareTargetDialogFragment.PackageChooserListener {

    private static final int OPEN_CANCELED = RESULT_CANCELED;
    private static final int OPEN_OK = RESULT_OK;

    /**
     * Request codes used to tell apart the results that come back in onActivityResult.
     */
    private static final int EXTERNAL_STORAGE_OPEN = 1;
    private static final int CLOUD_OPENED = 2;
    private static final int GOOGLE_DRIVE_OPENED = 3;

    /**
     * lastPath is the directory most recently asked for, kept across recreation; parentPath is
     * only set when a directory other than the storage root is listed.
     */
    private String lastPath;
    private String parentPath;
    private String currentPath;
    private TextView pathView;

    /**
     * Maps a directory path to the list position that was clicked in it, so that returning upward
     * can reselect that entry.
     */
    private HashMap<String, Integer> scrollPositions = new HashMap<>();

    /**
     * paths.get(i) is the file or directory behind list row i.
     */
    private List<String> paths = null;
    private String filter = null;

    private PermissionHelper permissions = new PermissionHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String[] perms = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        //ask for permissions
        if (!permissions.hasPermissions(perms)) {
            // Without read access the activity closes at once without asking; permission requests
            // are left to other code.
            finish();
        } else {
            // The default result is CANCELED with the original intent, so leaving by Back reports
            // no selection.
            setResult(OPEN_CANCELED, getIntent());

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            setContentView(R.layout.file_dialog);
            pathView = findViewById(R.id.path);

            filter = getIntent().getStringExtra("FILTER");

            TextView view = findViewById(R.id.category_value);
            view.setText(getIntent().getStringExtra("CATEGORY"));

            // A saved lastPath from a recreated activity wins over the PATH extra; with neither,
            // the listing starts at the storage root.
            String startPath = null;
            if (savedInstanceState != null) {
                startPath = savedInstanceState.getString("lastPath");
            } else {
                startPath = getIntent().getStringExtra("PATH");
            }

            // currentPath must be set before navigateTo, which compares the new path's length
            // against it to decide whether the move is upward.
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (startPath == null) {
                startPath = currentPath;
            }

            navigateTo(startPath);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("lastPath", lastPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the listing for a directory: storage-root and parent shortcuts first (unless
     * already at the root), then subdirectories, then files, each group sorted by name.
     */
    private void navigateTo(String path) {

        lastPath = path;

        // A shorter path counts as going up, for example from /sdcard/Music/Rock to /sdcard/Music.
        boolean up = path.length() < currentPath.length();

        // The position saved in the directory being returned to, which may be the parent or the
        // storage root.
        Integer savedPosition = scrollPositions.get(path);

        currentPath = path;

        paths = new ArrayList<>();
        entries = new ArrayList<>();

        File f = new File(currentPath);
        File[] files = f.listFiles();
        // listFiles gives null for an unreadable or missing directory; the storage root is then
        // listed instead.
        if (files == null) {
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            f = new File(currentPath);
            files = f.listFiles();
        }
        pathView.setText(currentPath);

        // At the storage root neither shortcut is added, so the first row is the first
        // subdirectory.
        if (!currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            addEntry(Environment.getExternalStorageDirectory().getAbsolutePath(), R.drawable.ic_circle_folder);
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

            addEntry("../", R.drawable.ic_circle_folder);
            // Every addEntry here is matched by a paths.add in the same order, which keeps row
            // positions and paths aligned.
            paths.add(f.getParent());
            parentPath = f.getParent();
        }

        // TreeMaps keyed by name sort each group in String order, so uppercase names come before
        // lowercase ones.
        TreeMap<String, String> dirsMap = new TreeMap<>();
        TreeMap<String, String> dirsPathMap = new TreeMap<>();
        TreeMap<String, String> filesMap = new TreeMap<>();
        TreeMap<String, String> filesPathMap = new TreeMap<>();

        if (files != null) {

            for (File file : files) {

                String dirName;

                if (file.isDirectory()) {

                    dirName = file.getName();
                    dirsMap.put(dirName, dirName);
                    dirsPathMap.put(dirName, file.getPath());

                } else {

                    String fileName = file.getName();
                    // The filter is matched against the lower-cased name as a suffix, so a filter
                    // of csv accepts both data.csv and DATA.CSV.
                    String fileNameLwr = fileName.toLowerCase(Locale.ENGLISH);

                    //apply filter if not null
                    if (filter != null) {

                        // Filter wants file extension
                        if (fileNameLwr.endsWith(filter.toLowerCase(Locale.ENGLISH))) {
                            filesMap.put(fileName, fileName);
                            filesPathMap.put(fileName, file.getPath());
                        }

                    } else {
                        filesMap.put(fileName, fileName);
                        filesPathMap.put(fileName, file.getPath());
                    }
                }
            }

        }

        // tailMap("") covers every key, so paths receive the directories and then the files in
        // sorted name order.
        paths.addAll(dirsPathMap.tailMap("").values());
        paths.addAll(filesPathMap.tailMap("").values());

        final String[] from = {"id", "image"};
        final int[] to = new int[]{R.id.file_rowtext, R.id.file_rowimage};

        SimpleAdapter adapter = new SimpleAdapter(this,
                entries,
                R.layout.row_file_dialog,
                from,
                to);

        // Rows are added in the same sequence as paths above: directories, then files.
        for (String dirName : dirsMap.tailMap("").values()) {
            addEntry(dirName, R.drawable.ic_circle_folder); //directory
        }
        for (String fileName : filesMap.tailMap("").values()) {
            addEntry(fileName, R.drawable.ic_circle_file);
        }
        adapter.notifyDataSetChanged();
        setListAdapter(adapter);

        // The saved position is restored only when going up; going down into a directory always
        // starts at the top.
        if (savedPosition != null && up)
            getListView().setSelection(savedPosition);
    }

    private ArrayList<HashMap<String, Object>> entries;

    /**
     * Each row is a map with the name under id and the icon resource under image, the keys the
     * adapter binds to its text and image views.
     */
    private void addEntry(String id, int imageId) {

        HashMap<String, Object> item = new HashMap<>();
        item.put("id", id);
        item.put("image", imageId);

        entries.add(item);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back goes to the parent directory, and falls through to the default Back handling
            // (closing the activity) once at the storage root.
            if (!currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                    && !TextUtils.isEmpty(parentPath)) { //Go one dir up, but not if in root already
                navigateTo(parentPath);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = new File(paths.get(position));

        if (file.isDirectory()) {
            if (file.canRead()) {
                // Saves the clicked position for the directory being left before navigateTo
                // changes currentPath.
                scrollPositions.put(currentPath, position);
                navigateTo(paths.get(position));
            } else {
                Toast.makeText(this, getText(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            // A plain file ends the activity with its file URI under RESULT and, when a filter is
            // set, the filter under RESULT_TYPE.
            getIntent().putExtra("RESULT", Uri.fromFile(file));
            if (filter != null)
                getIntent().putExtra("RESULT_TYPE", filter);
            setResult(OPEN_OK, getIntent());
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;

        switch (item.getItemId()) {
            case R.id.cloud_menu:
                // The chosen app comes back through onPackageChosen.
                ShareTargetDialogFragment.newInstance(getMimeType())
                        .show(getFragmentManager(), "cloudDialog");
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.load, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the known filter suffixes to a MIME type for other apps' pickers; no filter or an
     * unknown one asks for any type.
     */
    private String getMimeType() {

        String mimeType = "*/*";

        if (filter != null) {
            if (filter.equalsIgnoreCase("csv")) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
            } else if (filter.equalsIgnoreCase("txt")) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
            } else if (filter.equalsIgnoreCase("asc")) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("asc");
            } else if (filter.equalsIgnoreCase("kml")) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("kml");
            } else if (filter.equalsIgnoreCase("tsv")) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("tsv");
            } else if (filter.equalsIgnoreCase("bck")) {
                mimeType = "application/octet-stream";
            }
        }

        return mimeType;
    }

    @Override
    public void onPackageChosen(String packageName) {

        // Any app other than Google Drive gets a standard GET_CONTENT request limited to that
        // package; its answer arrives under EXTERNAL_STORAGE_OPEN.
        if (!packageName.equals("com.google.android.apps.docs")) {

            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType(getMimeType());

            intent.setPackage(packageName);

            // If the app cannot handle the request the exception is dropped and the dialog stays
            // open.
            try {
                startActivityForResult(intent, EXTERNAL_STORAGE_OPEN);
            } catch (Exception ignore) {
            }

        } else { //Special Case for Google Drive

            openGoogleDrive();

        }

    }

    /**
     * Opens the Drive file picker; without the Drive file scope it first requests that scope, and
     * the answer under CLOUD_OPENED calls this method again.
     */
    private void openGoogleDrive() {

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

        if (!GoogleSignIn
                .hasPermissions(signInAccount, Drive.SCOPE_FILE)
                ) {

            GoogleSignIn.requestPermissions(this,
                    CLOUD_OPENED, signInAccount, Drive.SCOPE_FILE);

        } else {

            DriveClient
                    driveClient = Drive.getDriveClient(this, signInAccount);

            // A null filter (no or unknown FILTER extra) leaves the picker showing all files.
            Filter filter = buildDriveFilter();

            OpenFileActivityOptions.Builder optionsBuilder = new OpenFileActivityOptions.Builder();

            if (filter != null) {
                optionsBuilder.setSelectionFilter(filter);
            }

            driveClient
                    .newOpenFileActivityIntentSender(optionsBuilder.build())
                    .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                        @Override
                        public void onSuccess(IntentSender intentSender) {
                            try {
                                // The picker's answer arrives in onActivityResult under
                                // GOOGLE_DRIVE_OPENED.
                                startIntentSenderForResult(
                                        intentSender, GOOGLE_DRIVE_OPENED, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    });

        }

    }

    /**
     * Permission can be revoked while the activity is in the background, so it is checked again
     * each time it resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String[] perms = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        if (!permissions.hasPermissions(perms)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case EXTERNAL_STORAGE_OPEN:
                // A result without a URI is ignored and the activity stays open.
                if (resultCode == OPEN_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        getIntent().putExtra("RESULT", uri);
                        if (filter != null)
                            getIntent().putExtra("RESULT_TYPE", filter);
                        setResult(OPEN_OK, getIntent());
                        finish();
                    }
                }
                break;
            case CLOUD_OPENED:
                // Runs again whatever the result, and openGoogleDrive checks the scope once more.
                openGoogleDrive();
                break;
            case GOOGLE_DRIVE_OPENED:
                if (resultCode == OPEN_OK) {
                    DriveId id = data.getParcelableExtra("response_drive_id");

                    // Drive picks are returned as a DriveId under RESULT_DRIVE, not as a URI under
                    // RESULT.
                    getIntent().putExtra("RESULT_DRIVE", id);

                    if (filter != null)
                        getIntent().putExtra("RESULT_TYPE", filter);
                    setResult(OPEN_OK, getIntent());
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Builds a Drive query that matches titles containing the dotted suffix in all-lowercase or
     * all-uppercase only; mixed case such as .Csv does not match.
     */
    private Filter buildDriveFilter() {

        Filter filter = null;

        if (this.filter != null) {
            if (this.filter.equalsIgnoreCase("csv")) {
                filter = Filters.or(
                        Filters.contains(
                                SearchableField.TITLE,
                                ".csv"),
                        Filters.contains(
                                SearchableField.TITLE,
                                ".CSV")
                );
            } else if (this.filter.equalsIgnoreCase("txt")) {
                filter = Filters.or(
                        Filters.contains(
                                SearchableField.TITLE,
                                ".txt"),
                        Filters.contains(
                                SearchableField.TITLE,
                                ".TXT")
                );
            } else if (this.filter.equalsIgnoreCase("asc")) {
                filter = Filters.or(
                        Filters.contains(
                                SearchableField.TITLE,
                                ".asc"),
                        Filters.contains(
                                SearchableField.TITLE,
                                ".ASC")
                );
            } else if (this.filter.equalsIgnoreCase("kml")) {
                filter = Filters.or(
                        Filters.contains(
                                SearchableField.TITLE,
                                ".kml"),
                        Filters.contains(
                                SearchableField.TITLE,
                                ".KML")
                );
            } else if (this.filter.equalsIgnoreCase("tsv")) {
                filter = Filters.or(
                        Filters.contains(
                                SearchableField.TITLE,
                                ".tsv"),
                        Filters.contains(
                                SearchableField.TITLE,
                                ".TSV")
                );
            } else if (this.filter.equalsIgnoreCase("bck")) {
                filter = Filters.or(
                        Filters.contains(
                                SearchableField.TITLE,
                                ".bck"),
                        Filters.contains(
                                SearchableField.TITLE,
                                ".BCK")
                );
            }
        }

        return filter;
    }

    /**
     * Exposes the helper so dialogs such as PermissionRationaleDialog can reach it through
     * PermissionHost.
     */
    @Override
    public PermissionHelper getPermissionHelper() {
        return permissions;
    }

}
