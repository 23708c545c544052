/*
 * Imports a points text file (X,Y,TYPE,SPEED,DIRTYPE,DIRECTION, one point per line) from a local
 * content Uri or a Google Drive file into the PoiDatabase table of one CameraType, showing a
 * horizontal progress dialog and then a result toast. The file is read by PointsImporter, the
 * importer the provider updates use for the same format. A Drive file is first copied to the
 * cache folder, since PointsImporter reads its source twice through the content resolver.
 */
package com.zenrotro.speedtrap.linereader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.autoupdate.PointsImporter;
import com.zenrotro.speedtrap.autoupdate.UpdateException;
import com.zenrotro.speedtrap.autoupdate.UpdateTask;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TxtImportFragment extends Fragment {

    private Context appContext = null;
    private PoiDatabase database;
    private ProgressDialog progressDialog;
    private int position = -1;
    private Uri path = null;
    /**
     * R.string.downloading while a Drive file is copied, then R.string.retraiving_data.
     */
    private int messageResId;
    /**
     * Percentage saved by onDetach for the dialog rebuilt in onAttach.
     */
    private int progress = 0;
    private boolean attached = false;
    /**
     * True from onPreExecute until onImportFinished; while set, every attach shows a new dialog.
     */
    private boolean dialogPending;

    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<Uri, Integer, Integer>
            implements UpdateTask.ProgressListener {

        private int typeIndex;
        private DriveId driveId;
        private GoogleSignInAccount account;

        public ImportTask(int typeIndex, DriveId driveId) {
            this.typeIndex = typeIndex;
            if (driveId != null) {
                this.driveId = driveId;
                account = GoogleSignIn.getLastSignedInAccount(appContext);
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        /**
         * The Drive file is read when one is given, otherwise the local one. The result is the
         * number of stored points, or -1 on any failure.
         */
        @Override
        protected Integer doInBackground(Uri... uris) {
            if (uris.length > 1)
                return -1;
            Uri uri = uris[0];
            CameraType type = CameraType.values()[typeIndex];
            File copy = null;
            if (driveId != null) {
                if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
                    GoogleSignIn.requestPermissions(getActivity(), 0, account, Drive.SCOPE_FILE);
                    return -1;
                }
                DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
                TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
                DriveContents driveContents = result.getResult();
                if (!result.isSuccess() || driveContents == null)
                    return -1;
                copy = new File(appContext.getCacheDir(), "drive_import.txt");
                OutputStream out = null;
                try {
                    InputStream in = driveContents.getInputStream();
                    out = new FileOutputStream(copy);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                } catch (IOException e) {
                    System.out.println(e.toString());
                    copy.delete();
                    return -1;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            System.out.println(e.toString());
                        }
                    }
                    driveClient.discardContents(driveContents);
                }
                uri = Uri.fromFile(copy);
            }
            // reset progress and switch to the data retrieval message
            publishProgress(0, -1);
            PointsImporter importer = new PointsImporter(database, type, appContext.getContentResolver(), uri);
            importer.setListener(this);
            try {
                importer.execute();
            } catch (UpdateException e) {
                System.out.println(e.toString());
                return -1;
            } finally {
                importer.clearListener();
                if (copy != null)
                    copy.delete();
            }
            // The table was emptied before the import, so its size is the number of points stored.
            SQLiteDatabase db = database.getReadableDatabase();
            int count = database.countItems(db, type);
            database.close();
            return count;
        }

        /**
         * PointsImporter reports a percentage on this background thread.
         */
        @Override
        public void onProgress(int percentage) {
            publishProgress(percentage);
        }

        /**
         * Two values, as published before the import, reset the dialog; one value is a percentage.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values.length == 2)
                resetProgress();
            else
                updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer count) {
            onImportFinished(count);
        }

        @Override
        protected void onCancelled(Integer count) {
            onImportFinished(-1);
        }
    }

    /**
     * Needs a local Uri or a Drive item; each is stored in the arguments only when non-null.
     */
    public static TxtImportFragment newInstance(int position, Uri path, DriveId driveId) {
        if (path == null && driveId == null)
            throw new RuntimeException("local and remote paths null");
        TxtImportFragment fragment = new TxtImportFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        if (path != null)
            args.putParcelable("path", path);
        if (driveId != null)
            args.putParcelable("driveFile", driveId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the running task survives activity re-creation and starts only once.
        setRetainInstance(true);
        if (getActivity() != null) {
            appContext = getActivity().getApplicationContext();
            database = SpeedTrapApp.from(appContext).getDatabase();
            position = getArguments().getInt("position");
            path = getArguments().getParcelable("path");
            DriveId driveId = getArguments().getParcelable("driveFile");
            messageResId = (driveId != null) ? R.string.downloading : R.string.retraiving_data;
            progressDialog = createProgressDialog();
            new ImportTask(position, driveId).execute(path);
        }
    }

    private ProgressDialog createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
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
        super.onAttach(context);
        attached = true;
        // super.onAttach may already have built the dialog through the Activity overload.
        if (dialogPending && progressDialog == null) {
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(messageResId));
            progressDialog.show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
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
        if (progressDialog != null && progressDialog.isShowing()) {
            progress = progressDialog.getProgress();
            progressDialog.dismiss();
            progressDialog = null;
        }
        attached = false;
    }

    private void showDialog() {
        dialogPending = true;
        if (progressDialog != null) {
            progressDialog.setMessage(getResources().getString(messageResId));
            progressDialog.show();
        }
    }

    private void updateProgress(int percentage) {
        if (progressDialog != null)
            progressDialog.setProgress(percentage);
    }

    private void resetProgress() {
        messageResId = R.string.retraiving_data;
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            progressDialog.setMessage(getResources().getString(messageResId));
        }
    }

    private void onImportFinished(Integer count) {
        dialogPending = false;
        progress = 0;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (attached) {
            if (count == -1)
                Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), count.toString() + " " + getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
        }
    }
}
