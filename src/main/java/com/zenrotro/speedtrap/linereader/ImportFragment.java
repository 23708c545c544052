/*
 * Imports camera positions from an XML placemark file into the POI database under one camera type,
 * taking them from a content URI, a Drive file or both, while a retained fragment shows a progress
 * dialog. onCreate starts one ImportTask. Its first pass parses every source to count the
 * placemarks and range-check them, then hands off to importWithSpeed or importPoints, which clear
 * the type's rows and parse again to insert. Insert progress reaches the dialog as a percentage of
 * the first pass's total. The attach and detach callbacks rebuild or dismiss the dialog across
 * activity changes, and onImportFinished reports the result in a toast.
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

import com.zenrotro.kml.Point;
import com.zenrotro.kml.PointCollector;
import com.zenrotro.kml.PointHandler;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Must be created through newInstance, since onCreate reads position, path and driveFile from the
 * arguments, and starts the import only when an activity is present.
 */
public class ImportFragment extends Fragment {

  /**
   * String resource shown as the dialog message: downloading while a Drive file is fetched,
   * retrieving data otherwise and after resetProgress.
   */
  private int messageResId;
  /**
   * Shared app database; the import methods take a writable handle from it and close it after
   * inserting.
   */
  private PoiDatabase database;
  /**
   * True from onPreExecute until onImportFinished; it tells onAttach that an import is still
   * running and needs a fresh dialog.
   */
  private boolean showDialogPending;
  /**
   * Application context, so the background task keeps no reference to an activity that may be
   * destroyed.
   */
  private Context context = null;
  /**
   * CameraType ordinal handed to the task; -1 until onCreate reads the argument.
   */
  private int position = -1;
  /**
   * Local content URI to import, or null when only a Drive file is given.
   */
  private Uri path = null;
  /**
   * Last percentage saved by onDetach, so createProgressDialog can restore it for the next
   * activity; reset to 0 when the import ends.
   */
  private int progress = 0;
  /**
   * Stream of the local URI being parsed, shared with TimeoutCloser so it can close the stream
   * from the handler's thread.
   */
  private InputStream inputStream;
  /**
   * onImportFinished shows its toast only while this is true, because getActivity has no activity
   * to give otherwise.
   */
  private boolean attached = false;
  /**
   * Bound to the looper of the thread that constructs the fragment; it runs timeoutCloser after
   * the delay.
   */
  private Handler handler = new Handler();
  private TimeoutCloser timeoutCloser = new TimeoutCloser();
  /**
   * Null while detached, so progress and message changes are skipped until a new activity gets a
   * new dialog.
   */
  private ProgressDialog progressDialog;

  // closes a stalled input stream so the parser stops waiting
  private class TimeoutCloser implements Runnable {
    @Override
    public void run() {
      // A parse reading from a closed stream fails with an exception, which the import methods
      // turn into -1.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  // external entities resolve to nothing
  private static void ignoreExternalEntities(XMLReader reader) {
    // Each import method installs this on its reader before parsing, so references to external
    // files are read as empty input.
    reader.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
  }

  /**
   * At least one source is required. When both path and driveId are given, the task imports the
   * Drive file first and then the URI, both into the same type.
   */
  public static ImportFragment newInstance(int position, Uri path, DriveId driveId) {
    if (path == null && driveId == null) throw new RuntimeException("local and remote paths null");
    ImportFragment fragment = new ImportFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    if (path != null) args.putParcelable("path", path);
    if (driveId != null) args.putParcelable("driveFile", driveId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance does not get onCreate again on a configuration change, so the task
    // starts once and keeps reporting to this same fragment.
    setRetainInstance(true);
    if (getActivity() != null) {
      context = getActivity().getApplicationContext();
      database = SpeedTrapApp.from(context).getDatabase();
      position = getArguments().getInt("position");
      path = getArguments().getParcelable("path");
      DriveId driveId = getArguments().getParcelable("driveFile");
      // Drive imports start under the downloading message; resetProgress switches it to retrieving
      // data after the download pass.
      messageResId = (driveId != null) ? R.string.downloading : R.string.retraiving_data;
      // Built for the current activity; onPreExecute then sets its message and shows it.
      progressDialog = createProgressDialog();
      // The URI is the single execute parameter even when null; the Drive id travels through the
      // constructor instead.
      new ImportTask(position, driveId).execute(path);
    }
  }

  private ProgressDialog createProgressDialog() {
    // Assigns the field as well as returning it, and restores the saved percentage so a dialog
    // rebuilt after a detach continues from the old value.
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setCancelable(false);
    progressDialog.setTitle(getResources().getString(R.string.please_wait));
    progressDialog.setIndeterminate(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgress(progress);
    // A maximum of 100 matches updateProgress, which sends whole percentages.
    progressDialog.setMax(100);
    return progressDialog;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    attached = true;
    // showDialogPending stays true from onPreExecute until onImportFinished, so an activity
    // attached while the task is still running gets a new dialog, unless super.onAttach has
    // already built it through the Activity overload.
    if (showDialogPending && progressDialog == null) {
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
    // Only a pending import gets a dialog; otherwise the reattached fragment stays without one.
    if (showDialogPending) {
      progressDialog = createProgressDialog();
      progressDialog.setMessage(getResources().getString(messageResId));
      progressDialog.show();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onDetach() {
    super.onDetach();
    // Saves the percentage and drops the dialog, which belongs to the departing activity; onAttach
    // builds a replacement if the import is still pending.
    if (progressDialog != null && progressDialog.isShowing()) {
      progress = progressDialog.getProgress();
      progressDialog.dismiss();
      progressDialog = null;
    }
    attached = false;
  }

  @SuppressWarnings("deprecation")
  private void showProgressDialog() {
    // Set before the null check, so an activity attaching later still gets a dialog even if none
    // exists now.
    showDialogPending = true;
    if (progressDialog != null) {
      progressDialog.setMessage(getResources().getString(messageResId));
      progressDialog.show();
    }
  }

  private void updateProgress(Long current, Long count) {
    if (progressDialog != null) {
      // Computed in double, then truncated: 37 of 150 inserted gives 100.0*37/150 = 24.67, shown
      // as 24.
      int p = (int)(100.0 * current / count);
      progressDialog.setProgress(p);
    }
  }

  private void resetProgress() {
    // Kept in messageResId as well, so a dialog rebuilt on reattach shows the new message too.
    messageResId = R.string.retraiving_data;
    if (progressDialog != null) {
      progressDialog.setProgress(0);
      progressDialog.setMessage(getResources().getString(messageResId));
    }
  }

  @SuppressWarnings("deprecation")
  private void onImportFinished(Integer count) {
    // Cleared first so an activity attaching after the end gets no dialog.
    showDialogPending = false;
    progress = 0;
    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    if (attached) {
      // -1 is the failure value from every import path and from cancellation. Any other value is
      // shown as the number of loaded items, including a count returned for a type with no insert
      // step.
      if (count == -1) {
        Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(getActivity(), count.toString() + " " + getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class ImportTask extends AsyncTask<Uri, Integer, Integer> {
    /**
     * Index into CameraType.values(); an out-of-range value throws in importUris.
     */
    private int typeIndex;
    /**
     * Placemark total from the validation pass, used as the denominator for insert progress.
     */
    private int totalCount = 0;
    private DriveId driveId;
    /**
     * Fetched only when a Drive file is given; its Drive file scope is checked before each
     * download.
     */
    private GoogleSignInAccount account;
    /**
     * Assigned under a lock on the task, together with the cancellation check, so no stream is
     * taken once the task is cancelled.
     */
    private InputStream driveStream;

    public ImportTask(int typeIndex, DriveId driveId) {
      this.typeIndex = typeIndex;
      driveStream = null;
      if (driveId != null) {
        this.driveId = driveId;
        account = GoogleSignIn.getLastSignedInAccount(context);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Runs on the main thread, so the dialog is changed here rather than in doInBackground.
      reportProgress(values);
    }

    @Override
    protected void onPreExecute() {
      showProgressDialog();
    }

    @Override
    protected void onPostExecute(Integer count) {
      onImportFinished(count);
    }

    @Override
    protected void onCancelled(Integer integer) {
      // A cancelled task ends like a failure: the dialog is hidden and, if attached, the failure
      // toast appears.
      onImportCancelled(integer);
    }

    @SuppressWarnings("deprecation")
    private Integer importPoints(Uri uri, CameraType type) {
      int count = 0;
      SQLiteDatabase db;
      List<PointCollector> pois = new LinkedList<>();

      ContentResolver contentResolver = context.getContentResolver();
      db = database.getWritableDatabase();
      // Existing rows of this type are removed, and the update recorded, before any parsing
      // starts.
      database.deletePois(db, type);
      database.recordUpdate(db, type);
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp;
      try {
        sp = spf.newSAXParser();
      } catch (ParserConfigurationException e) {
        database.close();
        return -1;
      } catch (SAXException e) {
        database.close();
        return -1;
      }
      XMLReader xr;
      try {
        xr = sp.getXMLReader();
      } catch (SAXException e) {
        database.close();
        return -1;
      }
      ignoreExternalEntities(xr);
      if (driveId != null) {
        // Without the Drive file scope, a permission request is started on the activity with
        // request code 0 and this import ends with -1.
        if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
          GoogleSignIn.requestPermissions(getActivity(),0, account, Drive.SCOPE_FILE);
          return -1;
        }
        DriveResourceClient driveClient = Drive.getDriveResourceClient(context, account);
        // Once opened, the contents are discarded in the finally block on every exit from the
        // parse below.
        TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
        DriveContents driveContents = result.getResult();
        if (!result.isSuccess() || driveContents == null) {
          database.close();
          return -1;
        }
        try {
          PointCollector collector = new PointCollector();
          pois.add(collector);
          xr.setContentHandler(new PointHandler(collector));
          // Cancellation is checked and the stream taken under one lock on the task, so a
          // cancellation seen here returns before any stream is opened.
          synchronized (this) {
            if (isCancelled()) return -1;
            driveStream = driveContents.getInputStream();
          }
          // The PointHandler fills the collector just added to pois; points are inserted only
          // after all sources are parsed.
          xr.parse(new InputSource(driveStream));
          driveStream.close();
        } catch (FileNotFoundException e) {
          System.out.println(e.toString());
          database.close();
          return -1;
        } catch (IOException e) {
          System.out.println(e.toString());
          database.close();
          return -1;
        } catch (SAXException e) {
          e.printStackTrace();
          database.close();
          return -1;
        } finally {
          try {
            // The normal path has already closed driveStream; this covers the exception exits.
            if (driveStream != null) driveStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          driveClient.discardContents(driveContents);
        }
      }
      if (uri != null) {
        try {
          PointCollector collector = new PointCollector();
          pois.add(collector);
          xr.setContentHandler(new PointHandler(collector));
          // Stored in the shared field so TimeoutCloser can reach it.
          inputStream = contentResolver.openInputStream(uri);
          // If the parse has not finished within 60 s, TimeoutCloser closes the stream; a
          // successful parse removes the callback right after.
          handler.postDelayed(timeoutCloser, 60000);
          xr.parse(new InputSource(inputStream));
          handler.removeCallbacks(timeoutCloser);
          inputStream.close();
        } catch (FileNotFoundException e) {
          database.close();
          return -1;
        } catch (IOException e) {
          database.close();
          return -1;
        } catch (SAXException e) {
          database.close();
          return -1;
        } finally {
          try {
            if (inputStream != null) inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Each insert publishes the running count, which reportProgress turns into a percentage of
      // totalCount.
      for (PointCollector collector : pois) {
        List<Point> cameras = collector.getPlacemarks();
        for (Point cam : cameras) {
          try {
            float latitude = cam.getLatitude();
            float longitude = cam.getLongitude();
            database.insertPoi(db, latitude, longitude, type, -1, 0);
            count++;
            publishProgress(count);
          } catch (NumberFormatException e) {
            return -1;
          }
        }
      }
      database.close();
      return count;
    }

    /**
     * Same flow as importPoints, but each placemark's number is also read as a speed and stored
     * through insertWithVelocity.
     */
    @SuppressWarnings("deprecation")
    private Integer importWithSpeed(Uri uri, CameraType type) {
      int count = 0;
      SQLiteDatabase db;
      List<PointCollector> pois = new LinkedList<>();

      ContentResolver contentResolver = context.getContentResolver();
      // If the database cannot be opened, the import ends with -1 before anything is deleted.
      try {
        db = database.getWritableDatabase();
      } catch (Exception e) {
        return -1;
      }
      database.deletePois(db, type);
      database.recordUpdate(db, type);
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp;
      try {
        sp = spf.newSAXParser();
      } catch (ParserConfigurationException e) {
        database.close();
        return -1;
      } catch (SAXException e) {
        database.close();
        return -1;
      }
      XMLReader xr;
      try {
        xr = sp.getXMLReader();
      } catch (SAXException e) {
        database.close();
        return -1;
      }
      ignoreExternalEntities(xr);
      if (driveId != null) {
        if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
          GoogleSignIn.requestPermissions(getActivity(),0, account, Drive.SCOPE_FILE);
          return -1;
        }
        DriveResourceClient driveClient = Drive.getDriveResourceClient(context, account);
        TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
        DriveContents driveContents = result.getResult();
        if (!result.isSuccess() || driveContents == null) {
          database.close();
          return -1;
        }
        try {
          PointCollector collector = new PointCollector();
          pois.add(collector);
          xr.setContentHandler(new PointHandler(collector));
          synchronized (this) {
            if (isCancelled()) return -1;
            driveStream = driveContents.getInputStream();
          }
          xr.parse(new InputSource(driveStream));
          driveStream.close();
        } catch (FileNotFoundException e) {
          System.out.println(e.toString());
          database.close();
          return -1;
        } catch (IOException e) {
          System.out.println(e.toString());
          database.close();
          return -1;
        } catch (SAXException e) {
          e.printStackTrace();
          database.close();
          return -1;
        } finally {
          try {
            if (driveStream != null) driveStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          driveClient.discardContents(driveContents);
        }
      }
      if (uri != null) {
        try {
          PointCollector collector = new PointCollector();
          pois.add(collector);
          xr.setContentHandler(new PointHandler(collector));
          inputStream = contentResolver.openInputStream(uri);
          handler.postDelayed(timeoutCloser, 60000);
          xr.parse(new InputSource(inputStream));
          handler.removeCallbacks(timeoutCloser);
          inputStream.close();
        } catch (FileNotFoundException e) {
          database.close();
          return -1;
        } catch (IOException e) {
          database.close();
          return -1;
        } catch (SAXException e) {
          database.close();
          return -1;
        } finally {
          try {
            if (inputStream != null) inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      for (PointCollector collector : pois) {
        List<Point> cameras = collector.getPlacemarks();
        for (Point cam : cameras) {
          try {
            float latitude = cam.getLatitude();
            float longitude = cam.getLongitude();
            int speed = cam.getNumber();
            database.insertWithVelocity(db, latitude, longitude, speed, type, -1, 0);
            count++;
            publishProgress(count);
          } catch (NumberFormatException e) {
            return -1;
          }
        }
      }
      database.close();
      return count;
    }

    @Override
    protected Integer doInBackground(Uri... params) {
      return importUris(params);
    }

    @SuppressWarnings("deprecation")
    protected Integer importUris(Uri... params) {

      List<PointCollector> pois = new LinkedList<>();
      // Read before the length check, so execute must pass at least one element; a null element
      // means no local file.
      Uri uri = params[0];

      ContentResolver contentResolver = context.getContentResolver();

      // only a single file is handled
      if (params.length >  1) return -1;

      int count = 0;
      CameraType type = CameraType.values()[typeIndex];

      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp;
      try {
        sp = spf.newSAXParser();
      } catch (ParserConfigurationException e) {
        e.printStackTrace();
        return -1;
      } catch (SAXException e) {
        e.printStackTrace();
        return -1;
      }
      XMLReader xr;
      try {
        xr = sp.getXMLReader();
      } catch (SAXException e) {
        e.printStackTrace();
        return -1;
      }
      ignoreExternalEntities(xr);
      if (driveId != null) {
        if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
          GoogleSignIn.requestPermissions(getActivity(),0, account, Drive.SCOPE_FILE);
          return -1;
        }
        DriveResourceClient driveClient = Drive.getDriveResourceClient(context, account);
        TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
        DriveContents driveContents = result.getResult();
        if (!result.isSuccess() || driveContents == null) return -1;
        try {
          PointCollector collector = new PointCollector();
          pois.add(collector);
          xr.setContentHandler(new PointHandler(collector));
          synchronized (this) {
            if (isCancelled()) return -1;
            driveStream = driveContents.getInputStream();
          }
          xr.parse(new InputSource(driveStream));
          // Counts from both sources are added, so totalCount covers both. The insert pass reads
          // both again and so reaches 100%.
          count = count + collector.getPlacemarkCount();
        } catch (FileNotFoundException e) {
          System.out.println(e.toString());
          return -1;
        } catch (IOException e) {
          System.out.println(e.toString());
          return -1;
        } catch (SAXException e) {
          e.printStackTrace();
          return -1;
        } finally {
          try {
            if (driveStream != null) driveStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          driveClient.discardContents(driveContents);
        }
      }
      // A two-value update makes reportProgress reset the bar to 0 and switch the message to
      // retrieving data. It is sent whether or not a Drive file was read.
      publishProgress(0, -1);
      if (uri != null) {
        try {
          PointCollector collector = new PointCollector();
          pois.add(collector);
          xr.setContentHandler(new PointHandler(collector));
          inputStream = contentResolver.openInputStream(uri);
          // Only the local stream gets the 60 s timeout; the Drive stream above has none.
          handler.postDelayed(timeoutCloser, 60000);
          xr.parse(new InputSource(inputStream));
          handler.removeCallbacks(timeoutCloser);
          count = count + collector.getPlacemarkCount();
        } catch (FileNotFoundException e) {
          System.out.println(e.toString());
          return -1;
        } catch (IOException e) {
          System.out.println(e.toString());
          return -1;
        } catch (SAXException e) {
          e.printStackTrace();
          return -1;
        } finally {
          try {
            if (inputStream != null) inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // reject the whole import if any coordinate is out of range
      for (PointCollector collector : pois) {
        List<Point> cameras = collector.getPlacemarks();
        for (Point cam : cameras) {
          try {
            float latitude = cam.getLatitude();
            float longitude = cam.getLongitude();
            // For example, longitude 181.5 or latitude -91 rejects the whole import, while the
            // bounds 180 and -90 themselves pass.
            if (longitude > 180 || longitude < -180) return -1;
            if (latitude > 90 || latitude < -90) return -1;
          } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
          }

        }
      }
      // No placemarks in either source counts as failure. It also keeps totalCount above zero for
      // the progress division.
      if (count == 0) return -1;
      totalCount = count;
      // Fixed, box and mobile cameras keep a speed; the other types store only a position. Any
      // type outside these cases returns the count without writing to the database.
      switch(type) {
        case AUTOVELOX_FIXED:
        case BOX:
        case AUTOVELOX_MOBILE:
          return importWithSpeed(uri, type);
        case OVERTAKING:
        case TRAFFIC_LIGHT:
        case TUTOR:
          return importPoints(uri, type);
        default:
          return count;
      }
    }

    protected void reportProgress(Integer... values) {
      // Two values come only from the phase switch in importUris; a single value is the inserted
      // count from an insert method.
      if (values.length == 2) {
        resetProgress();
      } else {
        updateProgress((long) values[0], (long) totalCount);
      }
    }

    protected void onImportFinished(Integer count) {
      // The call is qualified because the task's own method of the same name would otherwise call
      // itself.
      ImportFragment.this.onImportFinished(count);
    }

    protected void onImportCancelled(Integer count) {
      // The cancelled result value is ignored; the fragment is told -1.
      ImportFragment.this.onImportFinished(-1);
    }
  }
}
