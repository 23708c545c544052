/*
 * Imports a comma-separated list of points into the POI database from a Google Drive file, a local
 * content Uri, or both, on a background AsyncTask owned by a fragment that is kept across
 * configuration changes. The task first reads every source once to check the line format and count
 * the valid lines. Only after that pass succeeds does it read the sources again through a
 * type-specific import that clears the table and inserts one row per line. Progress reaches a
 * horizontal dialog as a percentage of the counted total. The attach and detach callbacks rebuild
 * or dismiss that dialog, while the running, savedProgress and messageRes fields carry its state
 * between activity instances.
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
import android.widget.Toast;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.drive.Tasks;
import com.zenrotro.speedtrap.drive.TaskResult;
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

// retained fragment
public class AscImportFragment extends Fragment {
	/**
	 * Application context taken in onCreate; the task uses it for the content resolver, Drive
	 * client and account lookup, so those calls do not depend on the current activity.
	 */
	private Context appContext = null;
	private PoiDatabase dbHelper = null;
	/**
	 * Index into CameraType.values() that picks the table to replace; the task receives it as
	 * typeIndex.
	 */
	private int position = -1;
	private Uri fileUri = null;
    /**
     * Null while detached, so the progress helpers skip the dialog until onAttach builds a new
     * one.
     */
    private ProgressDialog progressDialog;
    /**
     * Last percentage shown before a detach, copied into the next dialog by createProgressDialog;
     * reset to 0 when the import ends.
     */
    private int savedProgress = 0;
    /**
     * True from onPreExecute until onImportFinished; onAttach only rebuilds and shows the dialog
     * while this holds.
     */
    private boolean running;
	/**
	 * String resource for the dialog message: downloading for a Drive import, then retraiving_data
	 * once resetProgress runs after the check pass.
	 */
	private int messageRes;
	// is the fragment attached to an activity ??
    private boolean attached = false;

	/**
	 * At least one source is required, otherwise this throws; the bundle keys "position", "path"
	 * and "driveFile" are read back in onCreate, and a missing key yields null there.
	 */
	public static AscImportFragment newInstance(int position, Uri local, DriveId remote) {
		if (local == null && remote == null)
			throw new RuntimeException("local and remote paths null");
    	// Instantiate a new fragment.
		AscImportFragment importFragment = new AscImportFragment();
		// Save the parameters using a bundle.
		Bundle args = new Bundle();
		args.putInt("position", position);
		if (local != null)
			args.putParcelable("path", local);
		if (remote != null)
			args.putParcelable("driveFile", remote);
		importFragment.setArguments(args);
		return importFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With setRetainInstance(true), onCreate runs once per fragment instance, so the task is
		// started once and keeps running through activity recreation.
		super.onCreate(savedInstanceState);
		// Retain this fragment across configuration changes.
		setRetainInstance(true);
		// Nothing is started when no activity is attached, so the fragment then stays idle.
		if (getActivity() != null) {
			appContext = getActivity().getApplicationContext();
			dbHelper = SpeedTrapApp.from(appContext).getDatabase();
			position = getArguments().getInt("position");
			fileUri = getArguments().getParcelable("path");
			DriveId driveFile = getArguments().getParcelable("driveFile");
			if (driveFile != null) {
				messageRes = R.string.downloading;
			} else {
				messageRes = R.string.retraiving_data;
			}
			// Create the progress dialog
			progressDialog = createProgressDialog();
			// Create and execute the background task.
			new ImportTask(position, driveFile).execute(fileUri);
		}
	}

    /*
     *  Progress dialog
     */
    private ProgressDialog createProgressDialog() {
        // Assigns the field as well as returning it; a max of 100 makes setProgress take a
        // percentage, and savedProgress restores the bar after a rotation.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(savedProgress);
        progressDialog.setMax(100);    	
        return progressDialog;
    }
    
    // To keep progress dialog
    @Override
    public void onAttach(Context activity) {
        // Both onAttach overloads do the same work: mark the fragment attached and, while the task
        // runs, show a fresh dialog bound to the new activity. super.onAttach may already have
        // built it through the Activity overload.
        super.onAttach(activity);
        attached = true;
        if (running && progressDialog == null) {
	        progressDialog = createProgressDialog();
			progressDialog.setMessage(getResources().getString(messageRes));
	        progressDialog.show();
        }
    }
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	attached = true;
    	if (running) {
	        progressDialog = createProgressDialog();
			progressDialog.setMessage(getResources().getString(messageRes));
	        progressDialog.show();
    	}    	
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // The old dialog belongs to the departing activity's window, so it is dismissed and
        // dropped here after its progress is stored for the next dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            // save progress in case of rotation
            savedProgress = progressDialog.getProgress();
            // It can leak the window...
            progressDialog.dismiss();
            progressDialog = null;
        }
        attached = false;
    }

    /*
     * Progress dialog management
     */
    // display at the beginning of the task
    private void showDialog() {
        // Set before the null check, so a dialog missing at start still appears at the next
        // attach.
        running = true;
    	// default at the beginning of the process
        if (progressDialog != null) {
			progressDialog.setMessage(getResources().getString(messageRes));
        	progressDialog.show();
        }
    }
    // update at each progression
    private void updateProgress(Long current, Long max) {
        if (progressDialog != null) {
            // Floating-point division avoids integer truncation; for example current 50 and max
            // 200 give 100.0 * 50 / 200 = 25.
            int progress = (int) (100.0 * current / max);
            progressDialog.setProgress(progress);
        }
    }
    
    // Something to do at the end of the task.
    private void onImportFinished(Integer result) {
        // Clearing running and savedProgress means a later attach shows no dialog and a new run
        // starts from 0.
        running = false;
        savedProgress = 0;
        // Dismiss the progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // may have rotated the screen, getActivity() may return null
        if (attached) {
	        // Tell the user the stats of the execution.
	        if (result == -1) {
	            // -1 is the failure code every import path returns; any other value is the number
	            // of rows inserted.
	            Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
	        } else {  
	            Toast.makeText(getActivity(), result.toString() + " " + getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
	        }
        }
    }
    
    //**************************************************
    // Update data
    //**************************************************

    @SuppressLint("StaticFieldLeak") private class ImportTask extends AsyncTask<Uri, Integer, Integer> {
    	// lines total number
		private int total = 0;
		/**
		 * Shared by the check pass and both import methods; each phase replaces it and closes it
		 * in its finally block.
		 */
		private BufferedReader reader;
		// which type of pois to import (cameras or tutor panels)
		private int typeIndex;
		// may import from a local file or google drive
		private DriveId driveId;
		/**
		 * Looked up only when a Drive id is given; otherwise it stays null and the Drive branches
		 * are never taken.
		 */
		private GoogleSignInAccount account;
		
    	/**
    	 * Runs on the UI thread inside onCreate, before execute.
    	 */
    	public ImportTask(int typeIndex, DriveId driveId) {
    		super();
    		this.typeIndex = typeIndex;
    		this.reader = null;
    		if (driveId != null) {
    			// import from google drive
    			this.driveId = driveId;
    			account = GoogleSignIn.getLastSignedInAccount(appContext);
    		}
    	}

    	// Import POIs of type speed cameras (mobile & fixed)
    	// into a database.
    	// Reads POIs from the Google Drive file referred to by driveId, if any,
    	// then from the file identified by uri, if any.
		private Integer importSpeedCameras(Uri uri, CameraType camera) {
			// Rows are deleted and the update is recorded before any line is read. A failure after
			// this point returns -1, leaving only the rows inserted so far.
			ContentResolver contentResolver = appContext.getContentResolver();
			LineReader lineReader = new LineReader();
			// Open a connection to the database
			SQLiteDatabase database;
		    try {
				// Any exception while opening the database ends the import before the table is
				// touched.
				database = dbHelper.getWritableDatabase();
		    } catch (Exception ex) {
		    	return -1;
		    }
			
			// Get rid the existing entries within the table
			dbHelper.deletePois(database, camera);
			
			// Record the update
			dbHelper.recordUpdate(database, camera);
			
			int idx = 0;
			String line;
			String coords[];
			// handling of one line
			if (driveId != null) {
				// Read from Google Drive
				// check up user's account and permissions
	            if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
	            	// Without Drive permission, the grant is requested from the activity and the
	            	// import fails; it has to be started again after the user answers.
	            	GoogleSignIn.requestPermissions(getActivity(), 0, account, Drive.SCOPE_FILE);
	            	return -1;
	            }
				DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
				// Tasks.await blocks this background thread until the open completes, so the
				// file can be read line by line here.
				TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
				DriveContents file = result.getResult();
				if (!result.isSuccess() || file == null) {
	        		dbHelper.close();
	        		return -1;
				}
				try {
					// Under the task's monitor, the reader is created only if the task has not
					// been cancelled; a cancelled task returns -1 before reading.
					synchronized (this) {
						if (isCancelled()) return -1;
						// read file
						reader = new BufferedReader(new InputStreamReader(file.getInputStream())); 
					}
					// process text file
					while ((line = reader.readLine()) != null) {
						// skip empty lines
						if (line.trim().length() == 0) continue;
						// Field 0 is the longitude and field 1 the latitude; the helper takes the
						// latitude first.
						coords = line.split(",");
						float longitude = Float.valueOf(coords[0].trim());
						float latitude = Float.valueOf(coords[1].trim());
						// Extract the speed limit associated with the current location.
						String speedStr = coords[2].trim();
						// Speed field examples: "50" gives 50; "30-50" gives the upper value 50;
						// "-50" splits into "" and "50" and gives 50; "10-20-30" or an unparsable
						// part gives 0.
						String[] speedsStr = speedStr.split("-");
						int speedInt;
						if (speedsStr.length == 1) {
							// 1 limit
							try {
								speedInt = Integer.parseInt(speedsStr[0]);
							} catch (NumberFormatException e) {
								speedInt = 0;
							}
						} else if (speedsStr.length == 2) {
							// 2 limits (from-to)
							try {
								speedInt = Integer.parseInt(speedsStr[1]);
							} catch (NumberFormatException e) {
								speedInt = 0;
							}					
						} else {
							// no specific limit
							speedInt = 0;
						}
						// Insert a record into the table.
						dbHelper.insertWithVelocity(database, latitude, longitude, speedInt, camera, -1, 0);
						idx += 1;
						// provide progress display
						publishProgress(idx);
					}					
				} catch (NumberFormatException e) {
					dbHelper.close();
					System.out.println(e.toString());
					return -1;
				} catch (IOException e) {
					dbHelper.close();
					System.out.println(e.toString());
					return -1;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							System.out.println(e.toString());
						}
					}
					// Runs on both the normal and failure paths so the opened Drive contents are
					// always released.
					driveClient.discardContents(file);
				}
			}
			// Read from the local file
			// parallel execution service
			ExecutorService executor = Executors.newSingleThreadExecutor();
			// get the file to be read
			try {
				// Execution falls through from the Drive branch, so when both sources are given,
				// rows from the local file are appended after the Drive rows.
				if (uri != null) {			
					InputStream input = contentResolver.openInputStream(uri);
					if (input == null) {
						executor.shutdownNow();
	            		dbHelper.close();
						return -1;
					}
					// Open our text file as a stream and setup a buffered reader for it.
					reader = new BufferedReader(new InputStreamReader(input)); 
					lineReader.setReader(reader);
					// start parallel reader thread
					Future<String> future = executor.submit(lineReader);
					// Each get waits up to 10 LineReader.TIMEOUT_UNIT for one line, and a timeout
					// fails the import. The next read is submitted before the current line is
					// parsed, so the worker fetches ahead, and a null line ends the loop.
					while ((line = future.get(10, LineReader.TIMEOUT_UNIT)) != null) {
						future = executor.submit(lineReader);
						// skip empty lines
						if (line.trim().length() == 0) continue;
						coords = line.split(",");
						float longitude = Float.valueOf(coords[0].trim());
						float latitude = Float.valueOf(coords[1].trim());
						// Extract the speed limit associated with the current location.
						String speedStr = coords[2].trim();
						String[] speedsStr = speedStr.split("-");
						int speedInt;
						if (speedsStr.length == 1) {
							// 1 limit
							try {
								speedInt = Integer.parseInt(speedsStr[0]);
							} catch (NumberFormatException e) {
								speedInt = 0;
							}
						} else if (speedsStr.length == 2) {
							// 2 limits (from-to)
							try {
								speedInt = Integer.parseInt(speedsStr[1]);
							} catch (NumberFormatException e) {
								speedInt = 0;
							}					
						} else {
							// no specific limit
							speedInt = 0;
						}
						// Insert a record into the table.
						dbHelper.insertWithVelocity(database, latitude, longitude, speedInt, camera, -1, 0);
						idx += 1;
						// provide progress display
						publishProgress(idx);
					}	
				}
			} catch (NumberFormatException e) {
				// Every failure stops the reader thread and closes the helper before returning -1;
				// the finally block still closes the stream.
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (FileNotFoundException e) {
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (InterruptedException e) {
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (ExecutionException e) {
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (TimeoutException e) {
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
			// stop parallel reader
			executor.shutdownNow();
			// Close the connection to our database through the helper
			dbHelper.close();
			return idx;	
		}
		
    	// Import POIs of type tutor panels, overtaking prohibition signs,
    	// traffic lights
    	// into a database.
    	// Reads POIs from the Google Drive file referred to by driveId, if any,
    	// then from the file identified by uri, if any.
		private Integer importTrafficPoints(Uri uri, CameraType camera) {
			// Same two-source flow as importSpeedCameras, but only the first two fields are used
			// and rows go in through insertPoi with no speed limit.
			ContentResolver contentResolver = appContext.getContentResolver();
			LineReader lineReader = new LineReader();
			// Open a connection to the database
			SQLiteDatabase database;
		    try {
		    	database = dbHelper.getWritableDatabase();
		    } catch (Exception ex) {
		    	return -1;
		    }
			
			// Get rid the existing entries within the table
			dbHelper.deletePois(database, camera);
			
			// Record the update
			dbHelper.recordUpdate(database, camera);
			
			// Counts inserted rows; it is both the progress value and the return value.
			int idx = 0;
			String line;
			String[] coords;
			// handling of one line
			if (driveId != null) {
				// Read from Google Drive
	            if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
	            	GoogleSignIn.requestPermissions(getActivity(), 0, account, Drive.SCOPE_FILE);
	            	return -1;
	            }
				DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
				TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
				DriveContents file = result.getResult();
				if (!result.isSuccess() || file == null) {
	        		dbHelper.close();
	        		return -1;
				}
				try {
					synchronized (this) {
						if (isCancelled()) return -1;
						// read file
						reader = new BufferedReader(new InputStreamReader(file.getInputStream())); 
					}
					// process text file
					while ((line = reader.readLine()) != null) {
						// skip empty lines
						if (line.trim().length() == 0) continue;
						// Fields beyond the second are ignored here, though the check pass still
						// requires four of them.
						coords = line.split(",");
						float longitude = Float.valueOf(coords[0].trim());
						float latitude = Float.valueOf(coords[1].trim());
						// no speed limit
						// Insert a record into the table.
						dbHelper.insertPoi(database, latitude, longitude, camera, -1, 0);
						idx += 1;
						// provide progress display
						publishProgress(idx);
					}					
				} catch (NumberFormatException e) {
					System.out.println(e.toString());
					dbHelper.close();
					return -1;
				} catch (IOException e) {
					System.out.println(e.toString());
					dbHelper.close();
					return -1;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							System.out.println(e.toString());
						}
					}
					driveClient.discardContents(file);
				}
			}
			// Read from the local file
			// parallel execution service
			ExecutorService executor = Executors.newSingleThreadExecutor();
			// get the file to be read
			try {
				if (uri != null) {			
					InputStream input = contentResolver.openInputStream(uri);
					if (input == null) {
						// As in the speed-camera path, a null stream stops the executor and closes
						// the helper before failing.
						executor.shutdownNow();
	            		dbHelper.close();
						return -1;
					}
					// Open our text file as a stream and setup a buffered reader for it.
					reader = new BufferedReader(new InputStreamReader(input)); 
					lineReader.setReader(reader);
					// start parallel reader thread
					Future<String> future = executor.submit(lineReader);
					// Same fetch-ahead loop as the speed-camera import, bounded by the same
					// 10-unit timeout per line.
					while ((line = future.get(10, LineReader.TIMEOUT_UNIT)) != null) {
						future = executor.submit(lineReader);
						// skip empty lines
						if (line.trim().length() == 0) continue;
						coords = line.split(",");
						float longitude = Float.valueOf(coords[0].trim());
						float latitude = Float.valueOf(coords[1].trim());
						// no speed limit
						// Insert a record into the table.
						dbHelper.insertPoi(database, latitude, longitude, camera, -1, 0);
						idx += 1;
						// provide progress display
						publishProgress(idx);
					}	
				}
			} catch (NumberFormatException e) {
				// encountered a line representing something different from a location
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (FileNotFoundException e) {
				// failed to open file
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (InterruptedException e) {
				// task failed to be executed
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (ExecutionException e) {
				// computation threw exception
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} catch (TimeoutException e) {
				// waited too long
				executor.shutdownNow();
        		dbHelper.close();
				return -1;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
						// ignored
					}
				}
			}
			// stop parallel reader
			executor.shutdownNow();
			// Close the connection to our database through the helper
			dbHelper.close();
			return idx;	
		}

	    /*
	     * Async processing of the list of POIs (either for speed cameras
   		 * or traffic panels)
	     */
		@Override
		protected Integer doInBackground(Uri... params) {
			// Only the first Uri is read, and a call with more than one fails; a null Uri skips
			// the local phase.
			Uri uri = params[0];
			ContentResolver contentResolver = appContext.getContentResolver();
			LineReader lineReader = new LineReader();
			if (params.length > 1) 
				return -1;
			// An out-of-range position throws here on the background thread.
			CameraType camera = CameraType.values()[typeIndex];
			// before processing we read the whole file to know how many lines
			// it has and to check for proper contents
			int lines = 0;
			String line;
			String[] coords;
			// handling of one line
			if (driveId != null) {
				// Read from Google Drive
	            if (!GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
	            	GoogleSignIn.requestPermissions(getActivity(), 0, account, Drive.SCOPE_FILE);
	            	return -1;
	            }
				DriveResourceClient driveClient = Drive.getDriveResourceClient(appContext, account);
				TaskResult<DriveContents> result = Tasks.await(driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY));
				DriveContents file = result.getResult();
				if (!result.isSuccess() || file == null) {
					return -1;
				}
				// Check pass: the import methods delete table rows, so every line is validated
				// first and any bad line returns -1 with the existing table untouched.
				try {
					synchronized (this) {
						if (isCancelled()) return -1;
						// read file
						reader = new BufferedReader(new InputStreamReader(file.getInputStream())); 
					}
					// process text file
					while ((line = reader.readLine()) != null) {
						// skip empty lines
						if (line.trim().length() == 0) continue;
						coords = line.split(",", -1);
						// Exactly four comma-separated fields are required, the last of which may
						// be empty; for example "12.5,45.1,50" fails the whole file.
						if (coords.length != 4) {
							// encountered a line representing something different from a location and a speed limit
							return -1;
						}
						// Check data
						// Coordinates order is longitude, latitude
						float longitude = Float.valueOf(coords[0].trim());
						// Field 0 must lie within ±180 and field 1 within ±90, matching the
						// longitude, latitude order; for example "200,45,50,x" is rejected.
						if ((longitude > 180.0) || (longitude < -180.0))
							return -1;
						float latitude = Float.valueOf(coords[1].trim());
						if ((latitude > 90.0) || (latitude < -90.0))
							return -1;
						// Only non-blank lines that pass the checks are counted, giving the
						// denominator for progress percentages.
						lines += 1;
					}
				} catch (NumberFormatException e) {
					System.out.println(e.toString());
					return -1;
				} catch (IOException e) {
					System.out.println(e.toString());
					return -1;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							System.out.println(e.toString());
						}
					}
					// These contents are released on every outcome, before the import phase,
					// which opens the Drive file again.
					driveClient.discardContents(file);
				}
			}
			// reset progress (total)
			publishProgress(0, -1);
			// Read from the local file
			// parallel execution service
			ExecutorService executor = Executors.newSingleThreadExecutor();
			// get the file to be read
			try {
				if (uri != null) {			
					InputStream input = contentResolver.openInputStream(uri);
					if (input == null)
						return -1;
					// Open our text file as a stream and setup a buffered reader for it.
					reader = new BufferedReader(new InputStreamReader(input)); 
					// check whole file, get lines number
					lineReader.setReader(reader);
					// start parallel reader thread
					Future<String> lineFetcher = executor.submit(lineReader);
					// Same fetch-ahead reader as the imports; a timeout, read failure or
					// interruption aborts the check with -1.
					while ((line = lineFetcher.get(10, LineReader.TIMEOUT_UNIT)) != null) {
						lineFetcher = executor.submit(lineReader);
						// skip empty lines
						if (line.trim().length() == 0) continue;
						coords = line.split(",", -1);
						if (coords.length != 4) {
							// encountered a line representing something different from a location and a speed limit
							return -1;
						}
						// Check data
						// Coordinates order is longitude, latitude
						float longitude = Float.valueOf(coords[0].trim());
						if ((longitude > 180.0) || (longitude < -180.0)) return -1;
						float latitude = Float.valueOf(coords[1].trim());
						if ((latitude > 90.0) || (latitude < -90.0)) return -1;
						lines += 1;
					}	
				}
			} catch (NumberFormatException e) {
				// encountered a line representing something different from a location and a speed limit
				executor.shutdownNow();
				System.out.println(e.toString());
				return -1;
			} catch (FileNotFoundException e) {
				// failed to open file
				executor.shutdownNow();
				System.out.println(e.toString());
				return -1;
			} catch (InterruptedException e) {
				// task failed to be executed
				executor.shutdownNow();
				System.out.println(e.toString());
				return -1;
			} catch (ExecutionException e) {
				// computation threw exception
				executor.shutdownNow();
				System.out.println(e.toString());
				return -1;
			} catch (TimeoutException e) {
				// waited too long
				executor.shutdownNow();
				System.out.println(e.toString());
				return -1;
			} finally {
				// A line that fails the check returns from inside the try, so the reader thread is
				// stopped here too.
				executor.shutdownNow();
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						System.out.println(e.toString());
					}
				}
			}
			// stop parallel reader
			executor.shutdownNow();
			// don't import empty tables
			if (lines == 0)
				return -1;
			// Set before either import starts, so every progress update divides by a positive
			// count.
			total = lines;
			// match table
			int result = lines;
			// Fixed, mobile and box cameras go through the speed-limit import; traffic lights,
			// tutor panels and overtaking signs go through the plain import. For any other type,
			// the counted line number is returned with no rows written.
			switch (camera) {
		    	case AUTOVELOX_FIXED:
		    	case AUTOVELOX_MOBILE:
		    	case BOX:
		    		result = importSpeedCameras(uri, camera);
		    		break;
		        case TRAFFIC_LIGHT:
				case TUTOR:
				case OVERTAKING:
					result = importTrafficPoints(uri, camera);
		    		break;
		    	default:
		    	break;
			}  
			return result;
		}

		// custom action upon task progression
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Two values come only from the reset after the check pass; a single value is an
			// inserted-row count.
			if (values.length == 2) {
				// specific to this frontline processing (total as last line number)
				resetProgress();
			} else
				updateProgress(Long.valueOf(values[0]), Long.valueOf(total));
		}
		// at each upcoming phase of processing (database ...)
		private void resetProgress() {
			// The field is updated even while detached, so a dialog rebuilt after a rotation shows
			// the same message.
			messageRes = R.string.retraiving_data;
			if (progressDialog != null) {
				progressDialog.setProgress(0);
				progressDialog.setMessage(getResources().getString(messageRes));
			}
		}

		@Override
		protected void onPreExecute() {
        	// default at the beginning of the process
        	showDialog();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onImportFinished(result);
		}

		@Override
		protected void onCancelled(Integer result) {
			// A cancelled run is reported as a failure, with the same dialog cleanup and toast as
			// an error.
			onImportFinished(-1);
		}
    }
}
