/*
 * Main screen that lists speed-camera categories loaded through a loader, with a floating button
 * that starts or stops the TrapTracker tracking service. Tapping a row runs a storage permission
 * check, then opens a file-type dialog and a file picker. The picker's result chooses an import
 * fragment by file extension. The button icon follows whether TrapTracker is running, and is
 * checked on resume and on local REFRESH broadcasts. Permission requests use request codes 1 (file
 * import), 2 (start tracking) and 3 (after EULA acceptance), and onRequestPermissionsResult uses
 * these codes to resume the interrupted action once every permission is granted.
 */
package com.zenrotro.speedtrap;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenrotro.speedtrap.dialog.AutoStartDialogFragment;
import com.zenrotro.speedtrap.dialog.EulaDialogFragment;
import com.zenrotro.speedtrap.dialog.FabScrollAnimator;
import com.zenrotro.speedtrap.dialog.FileDialog;
import com.zenrotro.speedtrap.dialog.FileTypeDialog;
import com.zenrotro.speedtrap.dialog.OverlayPermissionDialog;
import com.zenrotro.speedtrap.linereader.DataLoadFragment;
import com.zenrotro.speedtrap.linereader.ImportFragment;
import com.zenrotro.speedtrap.linereader.TxtImportFragment;
import com.zenrotro.speedtrap.linereader.AscImportFragment;
import com.zenrotro.speedtrap.linereader.TsvImportFragment;
import com.zenrotro.speedtrap.permission.PermissionHelper;
import com.zenrotro.speedtrap.permission.PermissionHost;
import com.zenrotro.speedtrap.permission.SettingsRedirectDialog;
import com.zenrotro.speedtrap.settings.SettingsActivity;
import com.google.android.gms.drive.DriveId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends ListActivity implements LoaderManager.LoaderCallbacks,OnClickListener,
		PermissionHost, EulaDialogFragment.EulaAcceptedListener,
		FileTypeDialog.FileTypeListener {

    /**
     * Local-broadcast listener, registered only between onResume and onPause, that re-syncs the
     * button icon when the tracker's state may have changed.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenrotro.speedtrap.REFRESH")) {
                updateFabIcon();
            }
        }
    }

	private CategoryAdapter adapter;
	/**
	 * Row index whose import is waiting on the storage permission result; -1 means none. It is
	 * saved across recreation under the importIndex key.
	 */
	private int selectedPosition = -1;
	private PermissionHelper permissionHelper;
	private RefreshReceiver receiver;
    private ImageButton fab;
	private ProgressBar progressBar;

	/**
	 * The helper is created in the constructor so that it exists before any lifecycle callback or
	 * permission result reaches the activity.
	 */
	public MainActivity() {
		super();
		permissionHelper = new PermissionHelper(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// API 21 and later also clip the button to its outline. Both paths attach the same scroll
		// animator and set the first icon.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			setupFabLollipop();
		} else {
			setupFab();
	    }
		progressBar = findViewById(R.id.waitView);
		receiver = new RefreshReceiver();
		adapter = new CategoryAdapter(this);
		// Loader id 0 produces the category list. Until onLoadFinished runs, the progress bar
		// stays visible and the adapter is empty.
		getLoaderManager().initLoader(0, null, this);
		setListAdapter(adapter);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults from every preference screen are applied only while this flag is unset. Passing
		// true for readAgain makes each XML file load even after an earlier call in this block has
		// set the shared marker.
		boolean hasSetDefaults = sharedPreferences.getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false);
		if (!hasSetDefaults) {
    		PreferenceManager.setDefaultValues(this, R.xml.settings, true);
            PreferenceManager.setDefaultValues(this, R.xml.box, true);
            PreferenceManager.setDefaultValues(this, R.xml.fixed, true);
            PreferenceManager.setDefaultValues(this, R.xml.mobile, true);
            PreferenceManager.setDefaultValues(this, R.xml.overtaking, true);
            PreferenceManager.setDefaultValues(this, R.xml.trafficlight, true);
            PreferenceManager.setDefaultValues(this, R.xml.tutor, true);
            PreferenceManager.setDefaultValues(this, R.xml.auto_shutdown, true);
		}
		FragmentManager fm = getFragmentManager();
		// Looking for an existing fragment with the eula tag keeps a recreated activity from
		// adding a second dialog while the first is still shown.
		if (fm.findFragmentByTag("eula") == null) {
		    if (!EulaDialogFragment.isEulaAccepted(this)) {
                EulaDialogFragment fragment = new EulaDialogFragment();
                fm.beginTransaction().add(fragment, "eula").commit();
		    }
		}
		// Restores the pending row so that a permission grant arriving after recreation can still
		// open its dialog.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("importIndex");
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("importIndex", selectedPosition);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupFabLollipop() { 
		fab = findViewById(R.id.fab);
        fab.setClipToOutline(true);
		fab.setOnClickListener(this);
        getListView().setOnScrollListener(new FabScrollAnimator(fab, this));
        updateFabIcon();
	}

    private void setupFab() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        getListView().setOnScrollListener(new FabScrollAnimator(fab, this));
        updateFabIcon();
    }

	@Override
	protected void onPause() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(receiver);
	    super.onPause();
	}

	@Override
	protected void onResume() {
    	IntentFilter filter = new IntentFilter("com.zenrotro.speedtrap.REFRESH");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(receiver, filter);
        updateFabIcon();
	    super.onResume();
	}

    /**
     * The position is used both as the request code, which onActivityResult passes on to the
     * import fragment, and as an index into CameraType.values(). For example, 2 selects BOX, so
     * row order must match the enum's declaration order.
     */
    @Override
    public void onFileTypeSelected(String selectedFileString, int position) {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        // The picker starts at the root of external storage and is filtered by the chosen
        // file-type string.
        intent.putExtra("PATH", Environment.getExternalStorageDirectory().getPath());
        intent.putExtra("FILTER", selectedFileString);
        CameraType type = CameraType.values()[position];
        intent.putExtra("CATEGORY", SpeedCamera.getCategoryName(this, type));
        startActivityForResult(intent, position);
    }

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
        // On API 23 and later, read access to storage is checked at runtime. If it is missing, the
        // row is remembered and the dialog opens later from the code 1 branch of
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Map<String, Integer> permissionsMap = new HashMap<>();
            permissionsMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.read_external_storage_rational);
            if (permissionHelper.requestMissingPermissions(permissionsMap, 1)) {
                FileTypeDialog.newInstance(position).show(getFragmentManager(), "fileTypeSelectorDialog");
            } else {
                selectedPosition = position;
            }
        } else {
            FileTypeDialog.newInstance(position).show(getFragmentManager(), "fileTypeSelectorDialog");
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick does nothing. The ending of RESULT_TYPE chooses the importer: csv, kml,
		// txt and asc each have their own fragment, and anything else goes to TsvImportFragment.
		// Each fragment replaces the whole content view and receives the category request code,
		// the URI and the Drive id.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra("RESULT");
			String type = data.getStringExtra("RESULT_TYPE");
            DriveId driveId = data.getParcelableExtra("RESULT_DRIVE");
            if (type.endsWith("csv")) {
				Fragment fragment = DataLoadFragment.newInstance(requestCode, uri, driveId);
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			} else if (type.endsWith("kml")) {
				Fragment fragment = ImportFragment.newInstance(requestCode, uri, driveId);
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			} else if (type.endsWith("txt")) {
				Fragment fragment = TxtImportFragment.newInstance(requestCode, uri, driveId);
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            } else if (type.endsWith("asc")) {
                Fragment fragment = AscImportFragment.newInstance(requestCode, uri, driveId);
                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            } else {
				Fragment fragment = TsvImportFragment.newInstance(requestCode, uri, driveId);
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
		}
	}	
	
	/**
	 * Scans every running service for TrapTracker's class name; both the button icon and the click
	 * action depend on this answer.
	 */
	private static boolean isTrackerRunning(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrapTracker.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Shows the close icon while tracking runs and the play icon otherwise.
	 */
	private void updateFabIcon() {
		if (isTrackerRunning(this)) {
			fab.setImageResource(R.drawable.ic_fab_close);
		} else {
            fab.setImageResource(R.drawable.ic_fab_play);
		}		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the settings item is handled here; any other id falls through to the framework.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Fine location is requested right after the EULA is accepted, under code 3. The grant branch
	 * for code 3 takes no further action, so this only obtains the permission ahead of the first
	 * start.
	 */
	@Override
	public void onEulaAccepted() {
		Map<String, Integer> permissionsMap = new HashMap<>();
		permissionsMap.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
		permissionHelper.requestMissingPermissions(permissionsMap, 3);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		// An empty result array or any single denial drops the pending action; nothing is retried.
		if (grantResults.length == 0) {
			return;
		}
		for (int result: grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return;
			}
		}
		switch (requestCode) {
		// Code 1 reopens the file-type dialog for the row saved in onListItemClick; -1 means no
		// row was waiting.
		case 1:
			if (selectedPosition != -1) {
				FileTypeDialog.newInstance(selectedPosition).show(getFragmentManager(), "fileTypeSelectorDialog");
			}
			break;

		// Code 2 repeats the start sequence from onClick: the auto-start prompt, the optional GPS
		// warning service, cancelling auto-shutdown, starting TrapTracker, then closing this
		// screen.
		case 2:
			AutoStartDialogFragment.launchAutoStart(this);
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_warning", false)) {
                Intent gpsWarningService = new Intent(this, WarningGPSService.class);
                startService(gpsWarningService);
            }
            TrapTracker.cancelAutoShutdown(this);
            Intent trapTrackerService = new Intent(this, TrapTracker.class);
            startService(trapTrackerService);
            finish();
			break;

		case 3:
			//eula accepted
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	@Override
	public Loader<List<CategoryItem>> onCreateLoader(int id, Bundle args) {
		return new CategoryLoader(this);
	}

	public void showTrapList(Loader<List<CategoryItem>> loader, List<CategoryItem> items) {
		progressBar.setVisibility(View.GONE);
		adapter.setItems(items);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object arg1) {
		showTrapList(loader, (List<CategoryItem>)arg1);
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		progressBar.setVisibility(View.VISIBLE);
		adapter.setItems(null);
	}

	/**
	 * The button toggles tracking. While tracking runs, both the GPS warning and TrapTracker
	 * services are stopped and the screen closes. Otherwise, API 23 and later first need overlay
	 * permission, then fine location, and with both granted the services start and the screen
	 * closes.
	 */
	@Override
    public void onClick(View v) {
	if (isTrackerRunning(this)) {
	    Intent gpsWarningService = new Intent(this, WarningGPSService.class);
            stopService(gpsWarningService);
            Intent trapTrackerService = new Intent(this, TrapTracker.class);
            stopService(trapTrackerService);
            finish();
	    } else {
	    	// Without overlay permission, only the explanation dialog is shown, and the user must
	    	// press the button again once permission is granted.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
	    		OverlayPermissionDialog dlg = new OverlayPermissionDialog();
	    		dlg.show(getFragmentManager(), OverlayPermissionDialog.TAG);
	    	} else {
				Map<String, Integer> permissionsMap = new HashMap<>();
				permissionsMap.put(Manifest.permission.ACCESS_FINE_LOCATION,
						R.string.access_fine_location_rational);
				// A true result is treated as all permissions being present. Otherwise the request
				// is in progress, and the code 2 branch finishes the start once it is granted.
				if (permissionHelper.requestMissingPermissions(permissionsMap, 2)) {
					AutoStartDialogFragment.launchAutoStart(this);
					// The gps_warning preference, off by default, decides whether the spoken
					// GPS-off warning service starts alongside the tracker.
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_warning", false)) {
						Intent gpsWarningService =
								new Intent(this, WarningGPSService.class);
						startService(gpsWarningService);
					}
					TrapTracker.cancelAutoShutdown(this);
					Intent trapTrackerService = new Intent(this, TrapTracker.class);
					startService(trapTrackerService);
					finish();
				} else {
					// If the helper reports that no rationale is due, a dialog offering a route to
					// the system settings is shown instead.
					if (!permissionHelper.shouldShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
						SettingsRedirectDialog.newInstance(R.string.access_fine_location_rational)
								.show(getFragmentManager(), "SystemPermissionDialog");
					}
				}
	    	}
	    }
	}
}
