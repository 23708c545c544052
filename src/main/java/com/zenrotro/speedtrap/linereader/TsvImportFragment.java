/*
 * Imports a tab-separated list of map points from a local content Uri or a Google Drive file into
 * the PoiDatabase, showing a horizontal progress dialog and then a result toast. The retained
 * fragment starts one ImportTask in onCreate. The task first reads the whole source to validate
 * and count its data lines, and only then clears the points of the chosen CameraType and inserts
 * each line again as a camera or a plain point. Progress flows through publishProgress to
 * onProgressUpdate, which scales the running count against the validated total. Dialog state
 * (dialogPending, progress, messageResId) lives on the fragment so a dialog can be rebuilt when
 * the fragment is attached again.
 */
package com.zenrotro.speedtrap.linereader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.drive.TaskResult;
import com.zenrotro.speedtrap.drive.Tasks;
import com.zenrotro.speedtrap.global.PoiDatabase;
import com.zenrotro.speedtrap.global.SpeedTrapApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * An invisible Fragment that manages a AsyncTask to read a text file
 * to import into a sqlite database.
 */
public class TsvImportFragment extends Fragment {

    /**
     * Built by createProgressDialog in onCreate and on reattach, and set to null in onDetach, so
     * every use checks it for null first.
     */
    private ProgressDialog progressDialog;
    /**
     * True from onPreExecute until onImportFinished; onAttach reads it to decide whether a fresh
     * dialog must be shown for a task that is still running.
     */
    private boolean dialogPending;
    private PoiDatabase pointDb;
    /**
     * Application context taken in onCreate; the background task uses it for the content resolver,
     * Drive client and sign-in lookup because it outlives activity recreation.
     */
    private Context appContext = null;
    /**
     * Index into CameraType.values(), read from the "position" argument and handed to ImportTask.
     */
    private int position = -1;
    private Uri fileUri = null;
    /**
     * Last dialog progress, out of 100, saved in onDetach and restored by createProgressDialog;
     * reset to 0 when the import ends.
     */
    private int progress = 0;
    /**
     * Set in both onAttach overloads and cleared in onDetach; onImportFinished shows its toast
     * only while this is true.
     */
    private boolean attached = false;
    private Handler handler = new Handler();
    /**
     * Dialog message resource: R.string.downloading for a Drive import, R.string.retraiving_data
     * otherwise, and switched to the latter by resetProgress.
     */
    private int messageResId;

    /**
     * Runs the validation pass and then the insert pass off the main thread; the result is the
     * number of inserted items, or -1 on any failure, on cancellation or when the file holds no
     * data lines.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<Uri, Integer, Integer> {

        private int typeIndex;
        /**
         * Number of valid data lines found by the validation pass; it is the denominator for the
         * progress percentage and is set before any insert publishes progress.
         */
        private int pointCount = 0;
        private GoogleSignInAccount account;
        /**
         * Shared by every pass; each pass assigns a new reader and closes it in its own finally
         * block.
         */
        private BufferedReader reader;
        private DriveId driveId;

        /**
         * The account is looked up only for a Drive import; with a null driveId both driveId and
         * account stay null and only the Uri branches run.
         */
        public ImportTask(int typeIndex, DriveId driveId) {
            this.typeIndex = typeIndex;
            reader = null;
            if (driveId != null) {
                this.driveId = driveId;
                this.account = GoogleSignIn.getLastSignedInAccount(appContext);
            }
        }

        /**
         * Import fixed cameras, mobile cameras and boxes from the text file
         */
        private Integer importCameras(Uri uri, CameraType type) {
            // Returns the number of inserted rows, or -1 when the database cannot be opened, the
            // Drive scope is missing, the Drive file cannot be opened, or a line fails to parse.
            Integer count = 0;
            ContentResolver contentResolver = appContext.getContentResolver();
            LineReader lineReader = new LineReader();
            SQLiteDatabase db = null;
            try {
                db = pointDb.getWritableDatabase();
            } catch (Exception e) {
                return -1;
            }
            // Existing points of this type are removed before any insert; importFile reaches this
            // only after the whole file validated, so a rejected file leaves the old points in
            // place.
            pointDb.deletePois(db, type);
            pointDb.recordUpdate(db, type);
            if (driveId != null) {
                // import from google drive
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
                    // Without the Drive file scope the sign-in permission flow is started against
                    // the activity with request code 0, and this import returns -1 at once instead
                    // of waiting for the grant.
                    GoogleSignIn.requestPermissions(
                            getActivity(),
                            0,
                            account,
                            Drive.SCOPE_FILE
                    );
                    return -1;
                }
                DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
                // open the file for reading (read-only mode)
                TaskResult<DriveContents> driveContentsResult = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
                // Tasks.await blocks this background thread until openFile completes; a failed
                // task or null contents end the import with -1.
                DriveContents driveContents = driveContentsResult.getResult();
                if (!driveContentsResult.isSuccess() || driveContents == null) {
                    pointDb.close();
                    return -1;
                } else {
                    try {
                        String line;
                        // Under the task's lock, a task that was already cancelled returns -1
                        // before any stream is opened; otherwise the reader wraps the Drive
                        // contents stream.
                        synchronized (this) {
                            if (isCancelled()) {
                                return -1;
                            } else {
                                reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                            }
                        }
                        // Lines are read directly on this thread here, with no timeout, unlike the
                        // executor-based Uri branch below.
                        while ((line = reader.readLine()) != null) {
                            if (line.trim().length() == 0) {
                                continue;
                            }
                            // Blank lines and the exported header row are skipped; every other
                            // line needs at least seven tab-separated columns, with longitude in
                            // column 5 and latitude in column 6 after quotes are stripped.
                            if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
                                continue;
                            }
                            String[] items = line.split("\t");
                            float longitude = Float.valueOf(items[5].replace("\"","").trim());
                            float latitude = Float.valueOf(items[6].replace("\"","").trim());
                            String s = items[0].replace("\"","");
                            // Column 0 holds the speed value: "50" gives 50, "X-70" gives 70 from
                            // the second token, a non-numeric token gives 0, and three or more
                            // dash-separated tokens also give 0.
                            String[] tokens = s.split("-");
                            int speed;
                            switch (tokens.length) {
                                case 1:
                                    try {
                                        speed = Integer.parseInt(tokens[0].trim());
                                    } catch (NumberFormatException e) {
                                        speed = 0;
                                    }
                                    break;
                                case 2:
                                    try {
                                        speed = Integer.parseInt(tokens[1].trim());
                                    } catch (NumberFormatException e) {
                                        speed = 0;
                                    }
                                    break;
                                default:
                                    speed = 0;
                            }
                            // Each insert publishes the running count, which onProgressUpdate
                            // turns into a percentage of pointCount.
                            pointDb.insertWithVelocity(db, latitude, longitude, speed, type, -1, 0);
                            count += 1;
                            publishProgress(count);
                        }
                    } catch (NumberFormatException e) {
                        pointDb.close();
                        System.out.println(e.toString());
                        return -1;
                    } catch (IOException e) {
                        pointDb.close();
                        System.out.println(e.toString());
                        return -1;
                    } finally {
                        // Make sure to close the BufferedReader when finished
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                System.out.println(e.toString());
                            }
                        }
                        // release contents when done
                        driveClient.discardContents(driveContents);
                    }
                }
            }
            // Runs after the Drive branch whether or not that branch ran; with a null uri the try
            // block does nothing and the current count is returned.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                if (uri != null) {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    if (inputStream == null) {
                        // stream null, nothing to import
                        executor.shutdownNow();
                        pointDb.close();
                        return -1;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    lineReader.setReader(reader);
                    // submit the first line read
                    Future<String> future = executor.submit(lineReader);
                    // Each future.get waits at most 10 units of LineReader.TIMEOUT_UNIT; a null
                    // line ends the loop and a stalled read throws TimeoutException. The next read
                    // is queued before the current line is parsed, and the single-thread executor
                    // keeps reads in file order.
                    for (String line = future.get(10, LineReader.TIMEOUT_UNIT); line != null; line = future.get(10, LineReader.TIMEOUT_UNIT)) {
                        // submit another line read of the iterator to read the next line
                        future = executor.submit(lineReader);
                        if (line.trim().length() == 0) continue;
                        if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS"))
                            continue;
                        String[] items = line.split("\t");
                        float longitude = Float.valueOf(items[5].replace("\"","").trim());
                        float latitude = Float.valueOf(items[6].replace("\"","").trim());
                        String s = items[0].replace("\"","");
                        String[] tokens = s.split("-");
                        int speed;
                        switch (tokens.length) {
                            case 1:
                                try {
                                    speed = Integer.parseInt(tokens[0].trim());
                                } catch (NumberFormatException e) {
                                    speed = 0;
                                }
                                break;
                            case 2:
                                try {
                                    speed = Integer.parseInt(tokens[1].trim());
                                } catch (NumberFormatException e) {
                                    speed = 0;
                                }
                                break;
                            default:
                                speed = 0;
                        }
                        pointDb.insertWithVelocity(db, latitude, longitude, speed, type, -1, 0);
                        count += 1;
                        publishProgress(count);
                    }
                }
            } catch (NumberFormatException e) {
                // Every one of these failures makes the result -1; the executor is still shut down
                // and the database closed below before returning.
                count = -1;
            } catch (FileNotFoundException e) {
                count = -1;
            } catch (InterruptedException e) {
                count = -1;
            } catch (ExecutionException e) {
                count = -1;
            } catch (TimeoutException e) {
                count = -1;
            } finally {
                // Make sure to close the BufferedReader when finished
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            // shutdownNow interrupts any read still queued when an exception ended the loop early.
            executor.shutdownNow();
            pointDb.close();
            return count;
        }

        /**
         * Same flow as importCameras, but each line becomes a plain point with no speed value, so
         * only the longitude and latitude columns are read.
         */
        private Integer importPoints(Uri uri, CameraType type) {
            Integer count = 0;
            ContentResolver contentResolver = appContext.getContentResolver();
            LineReader lineReader = new LineReader();
            SQLiteDatabase db = null;
            try {
                db = pointDb.getWritableDatabase();
            } catch (Exception e) {
                return -1;
            }
            // Clearing happens only after importFile validated the file, so a rejected file keeps
            // the existing points of this type.
            pointDb.deletePois(db, type);
            pointDb.recordUpdate(db, type);
            if (driveId != null) {
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
                    GoogleSignIn.requestPermissions(
                            getActivity(),
                            0,
                            account,
                            Drive.SCOPE_FILE
                    );
                    return -1;
                }
                DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
                // open the file for reading (read-only mode)
                TaskResult<DriveContents> driveContentsResult = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
                DriveContents driveContents = driveContentsResult.getResult();
                if (!driveContentsResult.isSuccess() || driveContents == null) {
                    pointDb.close();
                    return -1;
                } else {
                    try {
                        String line;
                        synchronized (this) {
                            if (isCancelled()) {
                                return -1;
                            } else {
                                reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                            }
                        }
                        while ((line = reader.readLine()) != null) {
                            if (line.trim().length() == 0) {
                                continue;
                            }
                            if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
                                continue;
                            }
                            String[] items = line.split("\t");
                            float longitude = Float.valueOf(items[5].replace("\"","").trim());
                            float latitude = Float.valueOf(items[6].replace("\"","").trim());
                            // Every insert publishes the running count for the progress bar.
                            pointDb.insertPoi(db, latitude, longitude, type, -1, 0);
                            count += 1;
                            publishProgress(count);
                        }
                    } catch (NumberFormatException e) {
                        pointDb.close();
                        System.out.println(e.toString());
                        return -1;
                    } catch (IOException e) {
                        pointDb.close();
                        System.out.println(e.toString());
                        return -1;
                    } finally {
                        // Make sure to close the BufferedReader when finished
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                System.out.println(e.toString());
                            }
                        }
                        // release contents when done
                        driveClient.discardContents(driveContents);
                    }
                }
            }
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                if (uri != null) {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    // A null stream shuts the executor and closes the database before returning
                    // -1.
                    if (inputStream == null) {
                        // stream null, nothing to import
                        executor.shutdownNow();
                        pointDb.close();
                        return -1;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    lineReader.setReader(reader);
                    // submit the first line read
                    Future<String> future = executor.submit(lineReader);
                    for (String line = future.get(10, LineReader.TIMEOUT_UNIT); line != null; line = future.get(10, LineReader.TIMEOUT_UNIT)) {
                        // submit another line read of the iterator to read the next line
                        future = executor.submit(lineReader);
                        if (line.trim().length() == 0) continue;
                        if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS"))
                            continue;
                        String[] items = line.split("\t");
                        float longitude = Float.valueOf(items[5].replace("\"","").trim());
                        float latitude = Float.valueOf(items[6].replace("\"","").trim());
                        pointDb.insertPoi(db, latitude, longitude, type, -1, 0);
                        count += 1;
                        publishProgress(count);
                    }
                }
            } catch (NumberFormatException e) {
                count = -1;
            } catch (FileNotFoundException e) {
                count = -1;
            } catch (InterruptedException e) {
                count = -1;
            } catch (ExecutionException e) {
                count = -1;
            } catch (TimeoutException e) {
                count = -1;
            } finally {
                // Make sure to close the BufferedReader when finished
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            executor.shutdownNow();
            pointDb.close();
            return count;
        }

        /**
         * Validation pass: reads the whole source once, requires exactly eight columns, longitude
         * within -180..180 and latitude within -90..90, and counts data lines. Only after every
         * line passes does it call the insert pass, so any rejected line returns -1 before the
         * database is touched.
         */
        protected Integer importFile(Uri... uris) {
            // Only the first Uri is used and more than one argument is rejected with -1; a null
            // uri is allowed for a Drive-only import.
            Uri uri = uris[0];
            ContentResolver contentResolver = appContext.getContentResolver();
            LineReader lineReader = new LineReader();
            Integer count = 0;
            if (uris.length > 1) {
                // there is only one file argument
                return -1;
            }
            // cycle through the lines to check their validity as well as count them
            CameraType type = CameraType.values()[typeIndex];
            if (driveId != null) {
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
                    GoogleSignIn.requestPermissions(
                            getActivity(),
                            0,
                            account,
                            Drive.SCOPE_FILE
                    );
                    return -1;
                }
                DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
                // open the file for reading (read-only mode)
                TaskResult<DriveContents> driveContentsResult = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
                DriveContents driveContents = driveContentsResult.getResult();
                if (!driveContentsResult.isSuccess() || driveContents == null) {
                    return -1;
                } else {
                    try {
                        // Same cancellation check as in the insert passes: a cancelled task
                        // returns before opening the Drive stream.
                        synchronized (this) {
                            if (isCancelled()) {
                                return -1;
                            } else {
                                reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                            }
                        }
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.trim().length() == 0) {
                                continue;
                            }
                            if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
                                continue;
                            }
                            // The -1 limit keeps trailing empty fields, so an empty comments
                            // column still counts.
                            String[] items = line.split("\t", -1);
                            // Stricter than the insert passes: a line must split into exactly 8
                            // columns, so a line carrying a ninth field fails the whole import.
                            if (items.length != 8) {
                                return -1;
                            }
                            float longitude = Float.valueOf(items[5].replace("\"","").trim());
                            // Out-of-range coordinates reject the file: a longitude of 181 or a
                            // latitude of -91 both return -1.
                            if (longitude > 180.0) return -1;
                            if (longitude < -180.0) return -1;
                            float latitude = Float.valueOf(items[6].replace("\"","").trim());
                            if (latitude > 90.0) return -1;
                            if (latitude < -90.0) return -1;
                            count += 1;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println(e.toString());
                        return -1;
                    } catch (IOException e) {
                        System.out.println(e.toString());
                        return -1;
                    } finally {
                        // Make sure to close the BufferedReader when finished
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                System.out.println(e.toString());
                            }
                        }
                        // release contents when done
                        driveClient.discardContents(driveContents);
                    }
                }
            }
            // Two arguments tell onProgressUpdate to reset the bar and switch the message to
            // retrieving data, marking the end of the counting phase.
            publishProgress(0, -1);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                if (uri != null) {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    if (inputStream == null) {
                        // stream null, nothing to import
                        return -1;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    // set the reader for the lineReader
                    lineReader.setReader(reader);
                    // submit the first line read
                    Future<String> future = executor.submit(lineReader);
                    // Same bounded read loop as the insert passes: a read that takes longer than
                    // 10 units of LineReader.TIMEOUT_UNIT fails validation with TimeoutException.
                    for (String line = future.get(10, LineReader.TIMEOUT_UNIT); line != null; line = future.get(10, LineReader.TIMEOUT_UNIT)) {
                        // submit another line read of the iterator to read the next line
                        future = executor.submit(lineReader);
                        if (line.trim().length() == 0) continue;
                        if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS"))
                            continue;
                        String[] items = line.split("\t", -1);
                        if (items.length != 8) {
                            return -1;
                        }
                        float longitude = Float.valueOf(items[5].replace("\"","").trim());
                        if (longitude > 180.0) return -1;
                        if (longitude < -180.0) return -1;
                        float latitude = Float.valueOf(items[6].replace("\"","").trim());
                        if (latitude > 90.0) return -1;
                        if (latitude < -90.0) return -1;
                        count += 1;
                    }
                }
            } catch (NumberFormatException e) {
                // Each failure shuts the executor and returns -1; the finally block still closes
                // the reader.
                executor.shutdownNow();
                System.out.println(e.toString());
                return -1;
            } catch (FileNotFoundException e) {
                executor.shutdownNow();
                System.out.println(e.toString());
                return -1;
            } catch (InterruptedException e) {
                executor.shutdownNow();
                System.out.println(e.toString());
                return -1;
            } catch (ExecutionException e) {
                executor.shutdownNow();
                System.out.println(e.toString());
                return -1;
            } catch (TimeoutException e) {
                executor.shutdownNow();
                System.out.println(e.toString());
                return -1;
            } finally {
                // A line that fails validation returns from inside the try, so the executor is
                // shut here too.
                executor.shutdownNow();
                // Make sure to close the BufferedReader when finished
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        System.out.println(e.toString());
                    }
                }
            }
            // Reached only when every line passed validation.
            executor.shutdownNow();
            // A source with only blank lines or the header row counts as a failure, and nothing is
            // cleared.
            if (count == 0) {
                return -1;
            }
            // Saved for onProgressUpdate; for example, with 200 valid lines the 50th insert shows
            // 25%.
            pointCount = count;
            // import
            switch (type) {
                // Camera types also store a speed value parsed from column 0, while the other
                // types store plain points; both re-read the source from its start.
                case AUTOVELOX_FIXED:
                case AUTOVELOX_MOBILE:
                case BOX:
                    count = importCameras(uri, type);
                    break;
                case OVERTAKING:
                case TRAFFIC_LIGHT:
                case TUTOR:
                    count = importPoints(uri, type);
                    break;
            }
            return count;
        }

        @Override
        protected Integer doInBackground(Uri... uri) {
            return importFile(uri);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // importFile publishes (0, -1) to reset the bar, while the insert passes publish a
            // single value, the running count.
            if (values.length == 2) {
                resetProgress();
            } else {
                updateProgress(Long.valueOf(values[0]), Long.valueOf(pointCount));
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // doInBackground's result: an item count or -1.
            onImportFinished(result);
        }

        @Override
        protected void onCancelled(Integer result) {
            // A cancelled task reports -1, so the failure toast is shown.
            onImportFinished(-1);
        }
    }

    /**
     * Stores the type index under "position" and each non-null source under "path" or "driveFile";
     * at least one source is required, or a RuntimeException is thrown.
     */
    public static TsvImportFragment newInstance(int typeIndex, Uri fileUri, DriveId driveId) {
        if (fileUri == null && driveId == null) {
            throw new RuntimeException("local and remote paths null");
        }
        TsvImportFragment fragment = new TsvImportFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", typeIndex);
        if (fileUri != null) {
            bundle.putParcelable("path", fileUri);
        }
        if (driveId != null) {
            bundle.putParcelable("driveFile", driveId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment so it doesn't get recreated on orientation change
        setRetainInstance(true);
        // With no activity, nothing is set up and no import starts.
        Activity activity = getActivity();
        if (activity != null) {
            appContext = activity.getApplicationContext();
            pointDb = SpeedTrapApp.from(appContext).getDatabase();
            position = getArguments().getInt("position");
            fileUri = getArguments().getParcelable("path");
            DriveId driveId = getArguments().getParcelable("driveFile");
            // A Drive source opens with the downloading message, replaced by retrieving data when
            // importFile publishes its reset.
            if (driveId != null) {
                messageResId = R.string.downloading;
            } else {
                messageResId = R.string.retraiving_data;
            }
            // Created before execute so onPreExecute, which runs during execute on this thread,
            // can show it at once.
            progressDialog = createProgressDialog();
            ImportTask loaderTask = new ImportTask(position, driveId);
            // fileUri may be null for a Drive-only import, in which case importFile skips the
            // local Uri branches.
            loaderTask.execute(fileUri);
        }
    }

    /**
     * Assigns the field as well as returning it, and restores the saved progress out of 100 so a
     * rebuilt dialog resumes where the old one stopped.
     */
    private ProgressDialog createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until onImportFinished or onDetach dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(progress);
        progressDialog.setMax(100);
        return progressDialog;
    }

    @Override
    public void onAttach(Context context) {
        // If a task is still running, a new dialog is built with the saved progress and current
        // message and shown, unless super.onAttach has already built it through the Activity
        // overload.
        super.onAttach(context);
        attached = true;
        if (dialogPending && progressDialog == null) {
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(messageResId));
            progressDialog.show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Deprecated overload: platform levels that call only the Activity variant reach it
        // directly, later ones through super.onAttach(Context). It does the same work as the
        // Context overload.
        super.onAttach(activity);
        attached = true;
        if (dialogPending) {
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(messageResId));
            progressDialog.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Progress is saved before dismissing so the dialog rebuilt in onAttach resumes at the
        // same percentage.
        if (progressDialog != null && progressDialog.isShowing()) {
            progress = progressDialog.getProgress();
            progressDialog.dismiss();
            progressDialog = null;
        }
        attached = false;
    }

    private void showDialog() {
        // Set even when no dialog exists, so a later onAttach still shows one.
        dialogPending = true;
        if (progressDialog != null) {
            progressDialog.setMessage(getResources().getString(messageResId));
            progressDialog.show();
        }
    }

    /**
     * Called with the inserted count and pointCount; 50 and 200 give 100.0 * 50 / 200 = 25.
     */
    private void updateProgress(Long current, Long total) {
        if (progressDialog != null) {
            // The cast truncates: 1 of 3 gives 33.33, shown as 33.
            double pct = 100.0 * current.doubleValue() / total.longValue();
            progressDialog.setProgress((int) pct);
        }
    }

    /**
     * Marks the move from counting to inserting: the bar restarts at 0 under the retrieving data
     * message.
     */
    private void resetProgress() {
        messageResId = R.string.retraiving_data;
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            progressDialog.setMessage(getResources().getString(messageResId));
        }
    }

    private void onImportFinished(Integer importCount) {
        // Clearing the pending flag and saved progress keeps a later attach from showing a dialog
        // for a finished task.
        dialogPending = false;
        progress = 0;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (attached) {
            // -1 covers every failure path, including cancellation and an empty file; any other
            // value is the number of inserted items.
            if (importCount == -1) {
                Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), importCount.toString() + " " + getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
