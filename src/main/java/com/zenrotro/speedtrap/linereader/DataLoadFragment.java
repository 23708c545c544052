/*
 * Imports a comma-separated list of camera positions from a content Uri or a Drive item into the
 * PoiDatabase table for one CameraType, showing a progress dialog while it runs. onCreate reads
 * the arguments set by newInstance and starts LoadTask. The task first reads the whole input to
 * check every line and count the rows, then loadSpeedRecords or loadPositionRecords empties
 * the table and inserts one row per non-blank line. Progress reaches the dialog as a
 * percentage of the counted rows, and onLoadFinished reports the outcome in a toast.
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

public class DataLoadFragment extends Fragment
{
    /**
     * Application context rather than the activity, so the background task can still use it after
     * the activity that created the fragment is gone. It is set in onCreate only when an activity
     * is present.
     */
    private Context appContext = null;
    private PoiDatabase database;
    private ProgressDialog progressDialog;
    /**
     * Argument from newInstance that is passed to LoadTask as the index into CameraType.values(),
     * so it must be a valid ordinal.
     */
    private int position = -1;
    private Uri path = null;
    /**
     * String resource shown as the dialog message: the download text while Drive content is read,
     * then the retrieval text once resetProgress runs. It is kept in a field so that a rebuilt
     * dialog shows the same text.
     */
    private int messageId;
    /**
     * Percentage saved by onDetach so that a dialog rebuilt in onAttach can resume from it. It is
     * cleared when the load finishes.
     */
    private int progress = 0;
    /**
     * True between onAttach and onDetach. onLoadFinished shows its toast only while this is set,
     * because the toast needs getActivity.
     */
    private boolean attached = false;
    /**
     * Set by showDialog when the task starts and cleared by onLoadFinished. While it is set, every
     * attach builds and shows a new dialog.
     */
    private boolean dialogPending;

    private Handler handler = new Handler();

    /**
     * Non-static inner task, so it reaches the fragment's context, database and dialog helpers
     * directly. The lint suppression covers that reference.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Uri,Integer,Integer>
    {
        /**
         * Reader over the Drive content, created under the task's monitor after a cancellation
         * check. The checking pass and the load methods each assign it again.
         */
        private BufferedReader reader;
        /**
         * Fetched only when a Drive item is given. It is used for the permission check and to
         * build the Drive client.
         */
        private GoogleSignInAccount account;
        private DriveId driveId;
        /**
         * Ordinal into CameraType.values(), taken from the fragment's position argument.
         */
        private int kind;
        /**
         * Row count from the checking pass, used as the denominator for progress percentages. It
         * is at least 1 once inserting starts, because an input with no rows ends the task with -1
         * first.
         */
        private int totalRows = 0;

        public LoadTask(int kind, DriveId driveId)
        {
            this.kind = kind;
            reader = null;
            if (driveId != null)
            {
                this.driveId = driveId;
                account = GoogleSignIn.getLastSignedInAccount(appContext);
            }
        }
        /**
         * Runs on the UI thread before doInBackground, so dialogPending is set before any progress
         * arrives.
         */
        @Override   protected void onPreExecute() { showDialog(); }

        /**
         * Both passes run here, off the UI thread. The returned count, or -1, reaches
         * onPostExecute.
         */
        @Override   protected Integer doInBackground(Uri... uri) { return loadInBackground(uri); }

        /**
         * Values from publishProgress arrive here on the UI thread: one value is a running row
         * count, and two values ask for a reset.
         */
        @Override   protected void onProgressUpdate(Integer... progress)
        {
            reportProgress(progress);
        }

        @Override   protected void onPostExecute(Integer result)
        {
            deliverResult(result);
        }

        /**
         * A cancelled task is reported as a failure, whatever it returned.
         */
        @Override   protected void onCancelled(Integer result) { deliverCancel(result); }

        // first pass: validates the file(s) and counts the rows, then loads them
        protected Integer loadInBackground(Uri... uris)
        {
            int lineCount = 0;
            Uri uri = uris[0];

            ContentResolver contentResolver = appContext.getContentResolver();
            LineReader lineReader = new LineReader();

            InputStream in;

            // Only uris[0] is read. More than one Uri ends the task as a failure before anything
            // is opened.
            if (uris.length > 1)
                // loading multiple files is not supported
                return -1;

            // Picks which table the second pass fills, so kind must be a valid ordinal.
            CameraType cameraType = CameraType.values()[kind];

            if (driveId != null) // loading google drive file
            {
                // Without the Drive permission, the activity is asked to request it and this run
                // ends with -1. The load has to be started again once permission is granted.
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE))
                {
                    GoogleSignIn.requestPermissions(
                        getActivity(),
                        0,  // local request code
                        account,
                        Drive.SCOPE_FILE);
                    return -1;
                }

                DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(appContext, account);

                // Tasks.await blocks this background thread until the open completes. A failed
                // task or missing contents ends the run with -1.
                TaskResult<DriveContents> driveContentsTask =
                    Tasks.await(driveResourceClient
                        .openFile(driveId.asDriveFile(),DriveFile.MODE_READ_ONLY));
                DriveContents driveContents = driveContentsTask.getResult();
                if (!driveContentsTask.isSuccess() || driveContents == null)
                    return -1;

                String line;
                String[] value;
                float lat;
                float lng;

                try
                {
                    // The cancellation check and the creation of the reader share the task's
                    // monitor, so a task that is already cancelled returns before the Drive stream
                    // is wrapped.
                    synchronized(this)
                    {
                        if (isCancelled())
                            return -1;
                        reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                    }
                    while (((line = reader.readLine()) != null))
                    {
                        if (line.trim().length() == 0)
                            continue;

                        // Each line must have three or four comma-separated fields, longitude
                        // first and then latitude, each within its degree range. One bad line
                        // fails the whole input before deletePois empties the category, so the
                        // existing data stays. Example: '12.5,41.9,50' passes, while '200,41.9,50'
                        // fails on longitude.
                        value = line.split(",");
                        if (value.length != 3 && value.length != 4)
                            return -1;

                        lng = Float.valueOf(value[0].trim());
                        if (lng > 180.0 || lng < -180.0)
                            return -1;
                        lat = Float.valueOf(value[1].trim());
                        if (lat > 90.0 || lat < -90.0)
                            return -1;

                        lineCount++;
                    }
                }
                catch (NumberFormatException nfex)
                {
                    System.out.println(nfex.toString());
                    return -1;
                }
                catch (IOException ioex)
                {
                    System.out.println(ioex.toString());
                    return -1;
                }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException ioex)
                        {
                            System.out.println(ioex.toString());
                        }
                    }
                    // Runs in every outcome, after the reader is closed, passing driveContents to
                    // the client's discardContents.
                    driveResourceClient.discardContents(driveContents);
                }
            }

            // reset progress and switch to the data retrieval message
            publishProgress(0,-1);

            // A single-thread executor runs LineReader, so reads from the shared reader happen one
            // at a time in file order. The caller's get can also time out instead of blocking on a
            // stalled stream.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            BufferedReader bufferedReader = null;

            // With only a Drive item, uri is null and this pass is skipped, leaving lineCount as
            // counted from the Drive content.
            if (uri != null)
            {
                try
                {
                    in = contentResolver.openInputStream(uri);

                    if (in == null)
                        return -1;

                    bufferedReader = new BufferedReader(new InputStreamReader(in));

                    lineReader.setReader(bufferedReader);
                    // The first read is queued before the loop. Each get waits at most 10 units of
                    // LineReader.TIMEOUT_UNIT, a timeout ends the pass with -1, and a null line
                    // ends the loop.
                    Future<String> lineFuture = executorService.submit(lineReader);
                    String[] value;
                    String line;
                    float lat;
                    float lng;

                    while ((line = lineFuture.get(10, LineReader.TIMEOUT_UNIT)) != null)
                    {
                        // The next read is queued before the current line is parsed, so reading
                        // overlaps parsing. If this line fails, shutdownNow drops the queued read.
                        lineFuture = executorService.submit(lineReader);  // launch next task asap
                        if (line.trim().length() == 0)
                            continue;

                        value = line.split(",");
                        if (value.length != 3 && value.length != 4)
                            return -1;

                        lng = Float.valueOf(value[0].trim());
                        if (lng > 180.0 || lng < -180.0)
                            return -1;
                        lat = Float.valueOf(value[1].trim());
                        if (lat > 90.0 || lat < -90.0)
                            return -1;

                        lineCount++;
                    }
                }
                catch (NumberFormatException nfex)
                {
                    executorService.shutdownNow();
                    System.out.println(nfex.toString());
                    return -1;
                }
                catch (FileNotFoundException fnfex)
                {
                    executorService.shutdownNow();
                    System.out.println(fnfex.toString());
                    return -1;
                }
                catch (InterruptedException | ExecutionException | TimeoutException iex)
                {
                    executorService.shutdownNow();
                    System.out.println(iex.toString());
                    return -1;
                }
                finally
                {
                    // A line that fails the checks returns from inside the try, so the executor
                    // is shut here too.
                    executorService.shutdownNow();
                    if (bufferedReader != null)
                    {
                        try
                        {
                            bufferedReader.close();
                        }
                        catch (IOException ioex)
                        {
                            System.out.println(ioex.toString());
                        }
                    }
                }
            }
            // Reached on success or when uri is null; the failure branches shut the executor down
            // themselves.
            executorService.shutdownNow();

            // An input with no non-blank lines counts as a failure, and the table is left
            // untouched.
            if (lineCount == 0)
                return -1;

            // The counted rows become the denominator for the second pass's progress percentages.
            totalRows = lineCount;
            // Speed-camera kinds also store a limit taken from the third field, while the other
            // listed kinds store only a position. A kind in neither group loads nothing and
            // returns the count from the checking pass.
            switch (cameraType)
            {
                case AUTOVELOX_FIXED:
                case AUTOVELOX_MOBILE:
                case BOX:
                    lineCount = loadSpeedRecords(uri, cameraType);
                    break;
                case OVERTAKING:
                case TRAFFIC_LIGHT:
                case TUTOR:
                    lineCount = loadPositionRecords(uri, cameraType);
                    break;
                default:
                    break;
            }
            return lineCount;
        }

        /**
         * Second pass for kinds without a speed limit. It empties the table and inserts one
         * position row per non-blank line, publishing the running count after each insert. Fields
         * are not re-checked here because the first pass accepted every line. Returns the inserted
         * count, or -1 if the database cannot be opened or reading fails.
         */
        private Integer loadPositionRecords(Uri uri, CameraType cameraType)
        {
            ContentResolver contentResolver = appContext.getContentResolver();
            LineReader lineReader = new LineReader();

            InputStream in;
            int lineCount = 0;

            SQLiteDatabase db;

            try
            {
                // Opening can throw, so a failure here returns -1 before the table is touched.
                db = database.getWritableDatabase();
            }
            catch (Exception ex)
            {
                return -1;
            }

            // Old rows are discarded before any reading. A failure from here on leaves the table
            // holding only the rows inserted so far.
            database.deletePois(db, cameraType);
            database.recordUpdate(db, cameraType);

            if (driveId != null) // loading google drive file
            {
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE))
                {
                    GoogleSignIn.requestPermissions(
                        getActivity(),
                        0,  // local request code
                        account,
                        Drive.SCOPE_FILE);
                    return -1;
                }

                DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(appContext, account);

                TaskResult<DriveContents> driveContentsTask =
                    Tasks.await(driveResourceClient
                        .openFile(driveId.asDriveFile(),DriveFile.MODE_READ_ONLY));
                DriveContents driveContents = driveContentsTask.getResult();
                if (!driveContentsTask.isSuccess() || driveContents == null)
                {
                    database.close();
                    return -1;
                }

                String line;
                String[] value;
                float lat;
                float lng;

                try
                {
                    synchronized (this)
                    {
                        if (isCancelled())
                            return -1;
                        reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                    }
                    while (((line = reader.readLine()) != null))
                    {
                        if (line.trim().length() == 0)
                            continue;

                        value = line.split(",");

                        lng = Float.valueOf(value[0].trim());
                        lat = Float.valueOf(value[1].trim());
                        database.insertPoi(db, lat, lng, cameraType, -1, 0);
                        lineCount++;
                        // The running count published here is turned into a percentage of
                        // totalRows by reportProgress.
                        publishProgress(lineCount);
                    }
                }
                catch (NumberFormatException nfex) { database.close(); return -1; }
                catch (IOException ioex) { database.close(); return -1; }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException ioex)
                        {
                        }
                    }
                    driveResourceClient.discardContents(driveContents);
                }
            }

            // Same Uri reading as the checking pass, with each accepted line stored instead of
            // only counted.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            BufferedReader bufferedReader = null;

            if (uri != null)
            {
                try
                {
                    in = contentResolver.openInputStream(uri);

                    if (in == null)
                    {
                        executorService.shutdownNow();
                        database.close();
                        return -1;
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(in));

                    lineReader.setReader(bufferedReader);
                    Future<String> lineFuture = executorService.submit(lineReader);
                    Future<String> next;
                    String[] value;
                    String line;
                    float lat;
                    float lng;

                    while ((line = lineFuture.get(10, LineReader.TIMEOUT_UNIT)) != null)
                    {
                        // The queued read is held in next and becomes lineFuture only after the
                        // current line is handled, blank lines included, so each line is taken
                        // once.
                        next = executorService.submit(lineReader);  // launch next task asap
                        if (line.trim().length() == 0)
                        {
                            lineFuture = next;
                            continue;
                        }
                        value = line.split(",");

                        lng = Float.valueOf(value[0].trim());
                        lat = Float.valueOf(value[1].trim());
                        database.insertPoi(db, lat, lng, cameraType, -1, 0);
                        lineCount++;
                        publishProgress(lineCount);
                        lineFuture = next;
                    }
                }
                catch (NumberFormatException nfex)
                {
                    executorService.shutdownNow();
                    database.close();
                    return -1;
                }
                catch (FileNotFoundException fnfex)
                {
                    executorService.shutdownNow();
                    database.close();
                    return -1;
                }
                catch (InterruptedException | ExecutionException | TimeoutException iex)
                {
                    executorService.shutdownNow();
                    database.close();
                    return -1;
                }
                finally
                {
                    if (bufferedReader != null)
                    {
                        try
                        {
                            bufferedReader.close();
                        }
                        catch (IOException ioex)
                        {
                        }
                    }
                }
            }
            executorService.shutdownNow();
            // Closes the database helper after the last insert, before the count is returned.
            database.close();
            return lineCount;
        }

        /**
         * Second pass for speed-camera kinds. It works like loadPositionRecords, but the third
         * field also yields a speed limit that is stored with each row.
         */
        private Integer loadSpeedRecords(Uri uri, CameraType cameraType)
        {
            ContentResolver contentResolver = appContext.getContentResolver();
            LineReader lineReader = new LineReader();

            InputStream in;
            int lineCount = 0;

            SQLiteDatabase db;

            try
            {
                db = database.getWritableDatabase();
            }
            catch (Exception ex)
            {
                return -1;
            }

            // As in loadPositionRecords, the table is emptied before reading, so a failure midway
            // leaves a partial import.
            database.deletePois(db, cameraType);
            database.recordUpdate(db, cameraType);

            if (driveId != null) // loading google drive file
            {
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE))
                {
                    GoogleSignIn.requestPermissions(
                        getActivity(),
                        0,  // local request code
                        account,
                        Drive.SCOPE_FILE);
                    return -1;
                }

                DriveResourceClient driveResourceClient = Drive.getDriveResourceClient(appContext, account);

                TaskResult<DriveContents> driveContentsTask =
                    Tasks.await(driveResourceClient
                        .openFile(driveId.asDriveFile(),DriveFile.MODE_READ_ONLY));
                DriveContents driveContents = driveContentsTask.getResult();
                if (!driveContentsTask.isSuccess() || driveContents == null)
                {
                    database.close();
                    return -1;
                }

                String line;
                String[] value;
                float lat;
                float lng;
                int limit;

                try
                {
                    synchronized (this)
                    {
                        if (isCancelled())
                            return -1;
                        reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
                    }
                    while (((line = reader.readLine()) != null))
                    {
                        if (line.trim().length() == 0)
                            continue;

                        value = line.split(",");

                        lng = Float.valueOf(value[0].trim());
                        lat = Float.valueOf(value[1].trim());
                        // Quotes are stripped and the field is split at '@'. A single part is the
                        // limit itself, two parts put the limit after the '@', and anything else
                        // means no limit (0). Example: '"50"' gives 50, 'x@-70' gives 70 through
                        // Math.abs, 'a@b@c' gives 0, and a non-number in either form gives 0.
                        value = value[2].replace("\"","").split("@");
                        switch (value.length)
                        {
                            case 1: // get limit
                                try
                                {
                                    limit = Math.abs(Integer.parseInt(value[0].trim()));
                                }
                                catch(NumberFormatException nfex)
                                {
                                    limit = 0;  // invalid format: no limit
                                }
                               break;
                            case 2: // limit follows the '@'
                                try
                                {
                                    limit = Math.abs(Integer.parseInt(value[1].trim()));
                                }
                                catch(NumberFormatException nfex)
                                {
                                    limit = 0;
                                }
                                break;
                            default: // invalid format: no limit
                                limit = 0;
                        }
                        // A missing or unreadable limit is stored as 0 rather than failing the
                        // line. Only bad coordinates abort the load.
                        database.insertWithVelocity(db, lat, lng,
                                limit, cameraType, -1, 0);

                        lineCount++;
                        publishProgress(lineCount);
                    }
                }
                catch (NumberFormatException nfex)
                {
                    database.close();
                    return -1;
                }
                catch (IOException ioex)
                {
                    database.close();
                    return -1;
                }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException ioex)
                        {
                        }
                    }
                    driveResourceClient.discardContents(driveContents);
                }
            }

            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            BufferedReader bufferedReader = null;

            if (uri != null)
            {
                try
                {
                    in = contentResolver.openInputStream(uri);

                    if (in == null)
                    {
                        executorService.shutdownNow();
                        database.close();
                        return -1;
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(in));

                    lineReader.setReader(bufferedReader);
                    // Same pipelined reading as in loadPositionRecords: each get waits at most 10
                    // timeout units, and a timeout ends the load with -1.
                    Future<String> lineFuture = executorService.submit(lineReader);
                    Future<String> next;
                    String[] value;
                    String line;
                    float lat;
                    float lng;
                    int limit;

                    while ((line = lineFuture.get(10, LineReader.TIMEOUT_UNIT)) != null)
                    {
                        next = executorService.submit(lineReader);  // launch next task asap

                        if (line.trim().length() == 0)
                        {
                            lineFuture = next;
                            continue;
                        }

                        value = line.split(",");

                        lng = Float.valueOf(value[0].trim());
                        lat = Float.valueOf(value[1].trim());
                        // Same limit rules as the Drive branch. For example, '@90' splits into an
                        // empty part and '90', and stores 90.
                        value = value[2].replace("\"","").split("@");
                        switch (value.length)
                        {
                            case 1: // get limit
                                try
                                {
                                    limit = Math.abs(Integer.parseInt(value[0].trim()));
                                }
                                catch(NumberFormatException nfex)
                                {
                                    limit = 0;  // invalid format: no limit
                                }
                                break;
                            case 2: // limit follows the '@'
                                try
                                {
                                    limit = Math.abs(Integer.parseInt(value[1].trim()));
                                }
                                catch(NumberFormatException nfex)
                                {
                                    limit = 0;
                                }
                                break;
                            default: // invalid format: no limit
                                limit = 0;
                        }
                        database.insertWithVelocity(db, lat, lng,
                                limit, cameraType, -1, 0);

                        lineCount++;
                        publishProgress(lineCount);
                        // The queued read becomes current only after the row is stored, so a line
                        // that fails to parse leaves it for shutdownNow to drop.
                        lineFuture = next;
                    }
                }
                catch (NumberFormatException nfex)
                {
                    executorService.shutdownNow();
                    database.close();
                    return -1;
                }
                catch (FileNotFoundException fnfex)
                {
                    executorService.shutdownNow();
                    database.close();
                    return -1;
                }
                catch (InterruptedException | ExecutionException | TimeoutException iex)
                {
                    executorService.shutdownNow();
                    database.close();
                    return -1;
                }
                finally
                {
                    if (bufferedReader != null)
                    {
                        try
                        {
                            bufferedReader.close();
                        }
                        catch (IOException ioex)
                        {
                        }
                    }
                }
            }
            executorService.shutdownNow();
            database.close();
            return lineCount;
        }

        /**
         * Two values, as sent by publishProgress(0,-1) between the passes, reset the dialog. A
         * single value is the number of rows inserted so far.
         */
        protected void reportProgress(Integer... progress)
        {
            if (progress.length == 2)
                resetProgress();
            else
                updateProgress((long) progress[0], (long)totalRows);
        }

        protected void deliverResult(Integer result)
        {
            onLoadFinished(result);
        }

        /**
         * The value handed to onCancelled is ignored; -1 makes a cancelled load look like any
         * other failure.
         */
        protected void deliverCancel(Integer result)
        {
            onLoadFinished(-1);
        }
    }

    public DataLoadFragment()
    {
    }

    /**
     * Needs at least a local Uri or a Drive item. Each is stored in the arguments only when
     * non-null, so onCreate reads null for the missing one.
     */
    public static DataLoadFragment newInstance(int position, Uri path, DriveId driveId)
    {
        if (path == null && driveId == null)
            throw new RuntimeException("local and remote paths null");

        DataLoadFragment fragment = new DataLoadFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        if (path != null)
            args.putParcelable("path",path);
        if (driveId != null)
            args.putParcelable("driveFile",driveId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment and its running LoadTask across activity
        // re-creation, so onCreate, and with it the load, runs only once.
        setRetainInstance(true);
        // Without an activity nothing is set up and no load starts.
        if (getActivity() != null)
        {
            appContext = getActivity().getApplicationContext();
            database = SpeedTrapApp.from(appContext).getDatabase();
            position = this.getArguments().getInt("position");
            path = this.getArguments().getParcelable("path");

            DriveId driveId = this.getArguments().getParcelable("driveFile");

            // A Drive load starts with the download message. resetProgress switches to the
            // retrieval message before the rows are inserted.
            if (driveId != null)
                messageId = R.string.downloading;
            else
                messageId = R.string.retraiving_data;

            // The dialog is built here, but it is shown by showDialog from onPreExecute, which
            // execute calls on this thread before the background work begins.
            progressDialog = createProgressDialog();

            new LoadTask(position, driveId)
            .execute(path);
        }
    }

    private ProgressDialog createProgressDialog()
    {
        // Assigns the field as well as returning it. A max of 100 makes the dialog's value a
        // percentage. The saved progress is restored so that a rebuilt dialog does not restart
        // from zero, and the dialog cannot be cancelled, so it stays up for the whole load.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle
            (getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(progress);
        progressDialog.setMax(100);
        return progressDialog;
    }

    @Override
    public void onAttach(Context context)
    {
        // While a load is still running, a fresh dialog is built for the new activity, with the
        // saved message and progress, unless super.onAttach has already built it through the
        // Activity overload.
        super.onAttach(context);
        attached = true;
        if (dialogPending && progressDialog == null)
        {
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(messageId));
            progressDialog.show();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Same handling as the Context overload, which reaches this one through super.onAttach on
        // platform levels that have it.
        super.onAttach(activity);
        attached = true;
        if (dialogPending)
        {
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(messageId));
            progressDialog.show();
        }
    }

    @Override
    public void onDetach()
    {
        // Saves the percentage and drops a showing dialog, since it belongs to the departing
        // activity. onAttach builds a replacement while dialogPending is still set.
        super.onDetach();

        if (progressDialog != null)
            if (progressDialog.isShowing())
            {
                progress = progressDialog.getProgress();
                progressDialog.dismiss();
                progressDialog = null;
            }
        attached = false;
    }

    private void showDialog()
    {
        // Marks the load as running even when no dialog exists yet, so that a later onAttach shows
        // one.
        dialogPending = true;
        if (progressDialog != null)
        {
            progressDialog.setMessage(getResources().getString(messageId));
            progressDialog.show();
        }
    }

    private void updateProgress(Long currProgress, Long total)
    {
        if (progressDialog != null)
        {
            // Scales the row count to a 0–100 percentage of totalRows. For example, 37 of 148 rows
            // gives 100 × 37 / 148 = 25.
            int calculated = (int)(100.0 * currProgress.doubleValue() / total.longValue());
            progressDialog.setProgress(calculated);
        }
    }

    private void resetProgress()
    {
        // The message resource is switched to the retrieval text even while detached, so a dialog
        // rebuilt on attach shows it; the dialog itself is updated only when one exists.
        messageId = R.string.retraiving_data;
        if (progressDialog != null)
        {
            progressDialog.setProgress(0);
            progressDialog.setMessage(getResources().getString(messageId));
        }
    }

    private void onLoadFinished(Integer result)
    {
        // Clears the running state first so that a later attach shows no dialog, then reports in a
        // toast only while attached. -1 covers every failure and cancellation; any other value is
        // the number of rows loaded.
        dialogPending = false;
        progress = 0;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (attached)
        {
            if (result == -1) // error loading file(s)
                Toast.makeText(this.getActivity(),
                    getResources().getString(R.string.loading_failed),
                    Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this.getActivity(),
                    result.toString() + " " +
                        getResources().getString(R.string.item_loaded),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
