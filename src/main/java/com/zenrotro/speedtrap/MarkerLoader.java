/*
 * Loads every point of interest from six camera tables on a background thread and hands the result
 * to a listener as an AlertIndex. run opens the readable database, queries each CameraType in a
 * fixed order, turns each row into a SpeedCamera, and stores it in one map keyed by its
 * coordinates. The volatile running flag, cleared by cancel, is checked on every row and between
 * tables. Once it is cleared, the database is closed and the listener is never called.
 */
package com.zenrotro.speedtrap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.speedtrap.global.PoiDatabase;

import java.util.HashMap;

public class MarkerLoader extends Thread {

	/**
	 * Receives the finished index once, and only if loading was not cancelled.
	 */
	private AlertIndexListener listener;
	private PoiDatabase database;
	/**
	 * Volatile, so a cancel from another thread is seen by the loop checks without extra locking.
	 */
	private volatile boolean running;
	
	public MarkerLoader (PoiDatabase database, AlertIndexListener listener) {
		super();
		this.listener = listener;
		this.database = database;
		running = true;
	}
	
	/**
	 * Takes effect at the next row or table boundary; run then closes the database and skips the
	 * listener.
	 */
	public void cancel() {
		running = false;
	}
	
	/**
	 * A positive velocity gives the generic sign icon and zero or a negative value gives the box
	 * icon, e.g. 50 gives generic_sign and 0 gives box.
	 */
	public int iconFor (int velocity) {
		return velocity > 0 ? R.drawable.generic_sign : R.drawable.box;
	}
	
	@Override
	public void run() {
		// Array keys use identity equality and hashing, so each put adds a new entry even when two
		// rows share the same coordinates.
		HashMap<double[], SpeedCamera> map = new HashMap<double[], SpeedCamera>();
		SQLiteDatabase db;
		float latitude, longitude;
		int velocity, direction, dirtype;
		SpeedCamera sc;
		
		Cursor cursor;
		
		try {
			db = database.getReadableDatabase();
		} catch (Exception e) {
			return;
		}

		// Cancelled before the first query, so release the database and stop.
		if (!running) {
			database.close();
			return;
		}
		
		cursor = database.queryAll(db, CameraType.AUTOVELOX_FIXED);
		while (cursor.moveToNext() && running) {
			// iterazione sulla tabella autovelox_fissi
			try {
				latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
				longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
				velocity = cursor.getInt(cursor.getColumnIndex("velocity"));
				direction = cursor.getInt(cursor.getColumnIndex("direction"));
				dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));
				sc = new SpeedCamera (latitude, longitude, velocity, iconFor(velocity), CameraType.AUTOVELOX_FIXED, direction, dirtype);
				// The key is built from the SpeedCamera getters, not from the raw float columns.
				map.put(new double[] {sc.getLatitude(), sc.getLongitude()} , sc);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// Each cursor is closed before the cancel check, so an early return leaves no open cursor.
		cursor.close();
		
		if (!running) {
			database.close();
			return;
		}
		
		// iterazione sulla tabella autovelox_mobili
		cursor = database.queryAll(db, CameraType.AUTOVELOX_MOBILE);
		while (cursor.moveToNext() && running) {
			try {
				latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
				longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
				velocity = cursor.getInt(cursor.getColumnIndex("velocity"));
				direction = cursor.getInt(cursor.getColumnIndex("direction"));
				dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));
				sc = new SpeedCamera (latitude, longitude, velocity, iconFor(velocity), CameraType.AUTOVELOX_MOBILE, direction, dirtype);
				map.put(new double[] {sc.getLatitude(), sc.getLongitude()} , sc);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		cursor.close();
		
		if (!running) {
			database.close();
			return;
		}
				
		// iterazione sulla tabella box
		cursor = database.queryAll(db, CameraType.BOX);
		while (cursor.moveToNext() && running) {
			try {
				latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
				longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
				velocity = cursor.getInt(cursor.getColumnIndex("velocity"));
				direction = cursor.getInt(cursor.getColumnIndex("direction"));
				dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));
				sc = new SpeedCamera (latitude, longitude, velocity, iconFor(velocity), CameraType.BOX, direction, dirtype);
				map.put(new double[] {sc.getLatitude(), sc.getLongitude()} , sc);
			} 
			catch (Exception e){
				e.printStackTrace();
			}
		}
		cursor.close();
		
		if (!running) {
			database.close();
			return;
		}
				
		// iterazione sulla tabella overtaking
		cursor = database.queryAll(db, CameraType.OVERTAKING);
		while (cursor.moveToNext() && running) {
			try {
				latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
				longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
				// Overtaking, tutor and traffic light rows read no velocity; they get 0 and a
				// fixed icon per type instead of iconFor.
				direction = cursor.getInt(cursor.getColumnIndex("direction"));
				dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));
				sc = new SpeedCamera (latitude, longitude, 0, R.drawable.overtaking, CameraType.OVERTAKING, direction, dirtype);
				map.put(new double[] {sc.getLatitude(), sc.getLongitude()} , sc);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		cursor.close();
		
		if (!running) {
			database.close();
			return;
		}
			
	// iterazione sulla tabella tutor
	cursor = database.queryAll(db, CameraType.TUTOR);
	while (cursor.moveToNext() && running) {
		try {
			latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
			longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
			direction = cursor.getInt(cursor.getColumnIndex("direction"));
			dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));
			sc = new SpeedCamera (latitude, longitude, 0, R.drawable.tutor, CameraType.TUTOR, direction, dirtype);
			map.put(new double[] {sc.getLatitude(), sc.getLongitude()} , sc);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	cursor.close();
	
	if (!running) {
		database.close();
		return;
	}
	
	// iterazione sulla tabella traffic light
	cursor = database.queryAll(db, CameraType.TRAFFIC_LIGHT);
	while (cursor.moveToNext() && running) {
		try {
			latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
			longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
			direction = cursor.getInt(cursor.getColumnIndex("direction"));
			dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));
			sc = new SpeedCamera (latitude, longitude, 0, R.drawable.trafficlight, CameraType.TRAFFIC_LIGHT, direction, dirtype);
			map.put(new double[] {sc.getLatitude(), sc.getLongitude()} , sc);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	cursor.close();
	
	
		// Reached after the last table even if cancel happened inside its loop, so the database is
		// always closed here.
		database.close();
		
		// Cancelling during the traffic light loop still ends the loop normally but suppresses the
		// callback.
		if (running)
			listener.onIndexLoaded(new AlertIndex (map));
	}
	
}
