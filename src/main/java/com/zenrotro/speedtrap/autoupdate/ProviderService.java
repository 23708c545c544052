/*
 * Imports camera data for one category from a URI carried by an UPDATE intent, running as queued
 * background work. onCreate creates the notification channels and two reusable builders.
 * onHandleWork picks an importer from the file extension and runs it on the worker thread, with
 * onProgress updating the progress notification under id 2. On success the source URI is deleted.
 * On failure showResult posts an error notification whose id is the category ordinal plus 3, and
 * it removes the progress notification either way.
 */
package com.zenrotro.speedtrap.autoupdate;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.SpeedCamera;
import com.zenrotro.speedtrap.global.PoiDatabase;
import com.zenrotro.speedtrap.global.SpeedTrapApp;
import com.zenrotro.speedtrap.notification.NotificationChannels;

import java.net.MalformedURLException;
import java.net.URI;

public class ProviderService extends JobIntentService implements UpdateTask.ProgressListener {
	private PoiDatabase database;
	private NotificationCompat.Builder progressNotification;
	private NotificationCompat.Builder resultNotification;
	private NotificationManager notifications;
	private Resources resources;
	
	/**
	 * All work for this service is queued under job id 1000.
	 */
	static void startUpdate (Context context, Intent i) {
		enqueueWork (context, ProviderService.class, 1000, i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		database = SpeedTrapApp.from(getApplication()).getDatabase();
		notifications = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannels.createChannel(this, NotificationChannels.ChannelSpec.UPDATE_CHANNEL);
		NotificationChannels.createChannel(this, NotificationChannels.ChannelSpec.PERM_CHANNEL);
		
		progressNotification = new NotificationCompat.Builder (this, NotificationChannels.ChannelSpec.UPDATE_CHANNEL.getChannelId())
			.setSmallIcon(android.R.drawable.stat_sys_upload);
		
		resultNotification = new NotificationCompat.Builder (this, NotificationChannels.ChannelSpec.PERM_CHANNEL.getChannelId())
			.setSmallIcon(android.R.drawable.stat_sys_upload_done)
			.setAutoCancel(true);
		
		resources = getResources();
	}

	@Override
	protected void onHandleWork(Intent i) {
		// The builder is reused across jobs, so progress is reset to 0 before each one.
		progressNotification.setContentText("0%");
		progressNotification.setProgress(100, 0, false);
		
		String action = i.getAction();
		Uri uri = i.getData();
		CameraType category;
		
		try {
			// An unknown category name ends the job silently, before any notification is shown.
			category = CameraType.valueOf(i.getStringExtra ("com.zenrotro.provider.CATEGORY"));
		} catch (IllegalArgumentException iae) {
			return;
		}
		
		if (action.equals ("com.zenrotro.provider.UPDATE")) {
			if (uri == null)
				return;
			
			progressNotification.setContentTitle(resources.getString (R.string.update_notif_title, SpeedCamera.getCategoryName(getApplicationContext(), category)));
			resultNotification.setContentTitle(resources.getString (R.string.update_notif_title, SpeedCamera.getCategoryName(getApplicationContext(), category)))
				.setContentText(resources.getString (R.string.update_notif_error));
		
			UpdateTask ut;
			String filetype;
			
			try {
				// The extension is the text after the last dot, e.g. a URI ending in data.csv
				// gives csv; with no dot the whole string is used and falls to the default case.
				filetype = uri.toString().substring (uri.toString().lastIndexOf(".")+1);
			} catch (Exception e) {
				return;
			}
			
			// Clears any earlier error notification for this category before showing the new
			// progress.
			notifications.cancel(category.ordinal()+3);
			notifications.notify(2, progressNotification.build());
			
			try {
				switch (filetype) {	// switch con oggetti di tipo String disponibile solo da java 7
				case "kml":
					// Only kml is fetched through a URL; every other type is read through the
					// content resolver.
					ut = new XmlUpdateTask (database, category, URI.create(uri.toString()).toURL());
					break;
				case "asc":
					ut = new TrapDataImportTask (database, category, getContentResolver(), uri);
					break;
				case "csv":
					ut = new TrapDataLoadTask (database, category, getContentResolver(), uri);
					break;
				case "txt":
					ut = new PointsImporter (database, category, getContentResolver(), uri);
					break;
				case "tsv":	
					ut = new TextUpdateTask (database, category, getContentResolver(), uri);
					break;
				default:
					showResult (false, category);
					return;
				}
			} catch (MalformedURLException we) {
				showResult (false, category);
				return;
			}
			
			
			ut.setListener(this);
			
			try {
				// Runs synchronously on the worker thread, and its progress arrives through
				// onProgress meanwhile.
				ut.execute();
			} catch (UpdateException e) {
				ut.clearListener();
				showResult (false, category);
				return;
			}
			
			// The source is deleted only after the import finished without an UpdateException.
			getContentResolver().delete(uri, null, null);
			ut.clearListener();
			showResult(true, category);
		}

	}
	
	private void showResult (boolean result, CameraType category) {
		// Success shows nothing beyond removing the progress notification; only failure leaves an
		// error notification.
		notifications.cancel(2);
		if (!result)
			notifications.notify(category.ordinal()+3, resultNotification.build());
	}

	@Override
	public void onProgress(int p) {
		// Only multiples of 5 refresh the notification, which limits updates to 21 for progress
		// from 0 to 100.
		if (p % 5 == 0) {
			progressNotification.setProgress(100, p, false).setContentText(p + "%");
			notifications.notify (2, progressNotification.build());
		}
		
	}

}
