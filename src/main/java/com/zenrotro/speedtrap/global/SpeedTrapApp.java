/*
 * Creates the process-wide PoiDatabase once when the application starts and hands it out; other
 * code reaches it through from(), which expects the Application object as its Context.
 */
package com.zenrotro.speedtrap.global;

import android.app.Application;
import android.content.Context;

public class SpeedTrapApp extends Application {

	private static PoiDatabase database;

	@Override
	public void onCreate() {
		super.onCreate();

		if (database == null) {
			database = new PoiDatabase(getApplicationContext());
		}

	}

	public PoiDatabase getDatabase() {
		return database;
	}

	public static SpeedTrapApp from(final Context context) {
		SpeedTrapApp app;

		try {
			app = (SpeedTrapApp) context;
		} catch (ClassCastException ex) {

			// A Context that is not this application ends the whole process.
			android.os.Process.killProcess(android.os.Process.myPid());
			app = null;
		}

		return app;
	}
}
