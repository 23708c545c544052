/*
 * Stores location points in SQLite, with one table per CameraType plus an updates table holding
 * one timestamp per type. Callers get a database from getReadableDatabase or getWritableDatabase,
 * pass it to the query, insert and delete methods, then call close. The get takes a lock that only
 * close releases, so that whole sequence runs under one lock on one thread. Each insert, delete
 * and update record then tells the registered listener that data changed.
 */
package com.zenrotro.speedtrap.global;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrotro.speedtrap.CameraType;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class PoiDatabase extends SQLiteOpenHelper {

	/**
	 * Called synchronously on the writing thread while this object's monitor is held, so it must
	 * not block on another thread that is writing.
	 */
	public interface DatabaseListener {
		public void onChanged();
	};

	/**
	 * Builds the version-3 schema: the fixed, mobile and box tables carry a velocity column, while
	 * the tutor, overtaking and traffic-light tables do not; updates takes its date from the
	 * insert time.
	 */
	private void _onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE " + fixedTable
				+ " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT, velocity INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + mobileTable
				+ " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT, velocity INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + boxTable
				+ " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT, velocity INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + tutorTable
				+ " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + overtakingTable
				+ " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + trafficLightTable
				+ " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE updates ( id INTEGER PRIMARY KEY, date TIMESTAMP NOT NULL DEFAULT current_timestamp)");
	}

	/**
	 * From 1 to 3 both ALTER blocks run, and from 2 to 3 only the dirtype block runs; either way
	 * the tables end with the same columns that _onCreate makes.
	 */
	private void _onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Version 1 has no direction column: any upgrade from it adds one.
		if (oldVersion == 1 && newVersion >= 2) {

			db.execSQL("ALTER TABLE " + fixedTable
					+ " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + mobileTable
					+ " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + tutorTable
					+ " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + overtakingTable
					+ " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + trafficLightTable
					+ " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + boxTable
					+ " ADD COLUMN direction INTEGER DEFAULT -1");

		}

		if (oldVersion < 3 && newVersion == 3) {

			db.execSQL("ALTER TABLE " + fixedTable
					+ " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + mobileTable
					+ " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + tutorTable
					+ " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + overtakingTable
					+ " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + trafficLightTable
					+ " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + boxTable
					+ " ADD COLUMN dirtype INTEGER DEFAULT 0");

		} else {

			// Any pair that does not end at version 3 lands here and discards every stored point
			// and update record before rebuilding.
			db.execSQL("DROP TABLE IF EXISTS " + fixedTable);
			db.execSQL("DROP TABLE IF EXISTS " + mobileTable);
			db.execSQL("DROP TABLE IF EXISTS " + boxTable);
			db.execSQL("DROP TABLE IF EXISTS " + tutorTable);
			db.execSQL("DROP TABLE IF EXISTS " + overtakingTable);
			db.execSQL("DROP TABLE IF EXISTS " + trafficLightTable);
			db.execSQL("DROP TABLE IF EXISTS updates");

			_onCreate(db);
		}
	}

	/**
	 * Held from each get until close, which serialises database use across threads; it is
	 * reentrant, so nested gets need one close apiece.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private DatabaseListener listener;

	/**
	 * Raising this makes the helper call onUpgrade on existing databases.
	 */
	private static final int VERSION = 3;

	/**
	 * Table names are the lowercased enum constant names, and the query, insert and delete methods
	 * derive the same name from the CameraType they are given. Locale.ENGLISH keeps the case
	 * mapping the same on every device locale, for example under Turkish rules for i.
	 */
	private static final String fixedTable = CameraType.AUTOVELOX_FIXED
			.toString().toLowerCase(Locale.ENGLISH);
	private static final String mobileTable = CameraType.AUTOVELOX_MOBILE
			.toString().toLowerCase(Locale.ENGLISH);
	private static final String boxTable = CameraType.BOX.toString()
			.toLowerCase(Locale.ENGLISH);
	private static final String tutorTable = CameraType.TUTOR.toString()
			.toLowerCase(Locale.ENGLISH);
	private static final String overtakingTable = CameraType.OVERTAKING
			.toString().toLowerCase(Locale.ENGLISH);
	private static final String trafficLightTable = CameraType.TRAFFIC_LIGHT
			.toString().toLowerCase(Locale.ENGLISH);

	/**
	 * Package-private, so only SpeedTrapApp in this package creates the single "poi" database.
	 */
	PoiDatabase(Context context) {
		super(context, "poi", null, VERSION);
	}

	/**
	 * Ignores null and keeps a listener that is already registered, so another caller can only
	 * take over after clearListener.
	 */
	public void setListener(final DatabaseListener l) {
		synchronized (this) {
			if (l != null && listener == null) {
				listener = l;
			}
		}
	}

	public void clearListener() {
		synchronized (this) {
			listener = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		_onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		_onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Returns with the lock held, and the caller owns it until close. If opening throws, the lock
	 * is released before rethrowing, so a failed open holds nothing.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		lock.lock();
		try {
			return super.getReadableDatabase();
		} catch (SQLiteException e) {
			lock.unlock();
			throw e;
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		lock.lock();
		try {
			return super.getWritableDatabase();
		} catch (SQLiteException e) {
			lock.unlock();
			throw e;
		}
	}

	/**
	 * Releases the lock even if closing throws. Calling this from a thread that did not take the
	 * lock makes unlock throw IllegalMonitorStateException.
	 */
	@Override
	public void close() {
		try {
			super.close();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The row id is the type's ordinal and the primary key, so a second record for the same type
	 * fails to insert and the earlier timestamp stays until deletePois removes it.
	 */
	public void recordUpdate(final SQLiteDatabase db, final CameraType camType) {
		ContentValues ins = new ContentValues();
		ins.put("id", camType.ordinal());
		db.insert("updates", null, ins);
		synchronized (this) {
			if (listener != null)
				listener.onChanged();
		}
	}

	/**
	 * strftime('%s') gives seconds since the epoch, and multiplying by 1000 gives the milliseconds
	 * Date expects: 1,700,000,000 s becomes 1,700,000,000,000 ms. The result is null when the type
	 * has no record.
	 */
	public Date getLastUpdate(final SQLiteDatabase db, final CameraType camType) {
		Date res = null;
		Cursor cu = db
				.rawQuery(
						"SELECT (strftime('%s', date) * 1000) AS lastUpdate FROM updates WHERE id="
								+ camType.ordinal(), new String[0]);
		int fld = cu.getColumnIndex("lastUpdate");
		if (fld != -1) {
			if (cu.moveToPosition(0)) {
				long time = cu.getLong(fld);
				res = new Date(time);
			}
		}
		cu.close();
		return res;
	}

	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor queryAll(final SQLiteDatabase db, final CameraType camType) {
		return db.rawQuery(
				"SELECT * FROM " + camType.toString().toLowerCase(Locale.ENGLISH),
				new String[0]);
	}

	/**
	 * An empty table yields 0; -1 comes back only when the count column or row is absent.
	 */
	public int countItems(final SQLiteDatabase db, final CameraType camType) {
		int res = -1;
		Cursor cu = db
				.rawQuery(
						"SELECT COUNT(*) AS items FROM " + camType.toString().toLowerCase(Locale.ENGLISH),
						new String[0]);
		int fld = cu.getColumnIndex("items");
		if (fld != -1) {
			if (cu.moveToPosition(0)) {
				res = cu.getInt(fld);
			}
		}
		cu.close();
		return res;
	}

	/**
	 * For the tables with a velocity column; id is omitted, so SQLite assigns the next rowid.
	 */
	public void insertWithVelocity(final SQLiteDatabase db,
                                   final float latitude, final float longitude, final float velocity,
                                   final CameraType camType, final int direction, final int dirtype) {

		ContentValues ins = new ContentValues();
		ins.put("latitude", latitude);
		ins.put("longitude", longitude);
		ins.put("velocity", velocity);
		ins.put("direction", direction);
		ins.put("dirtype", dirtype);
		db.insert(camType.toString().toLowerCase(Locale.ENGLISH), null, ins);

		synchronized (this) {
			if (listener != null)
				listener.onChanged();
		}
	}

	/**
	 * In the fixed, mobile and box tables, rows added here keep velocity NULL.
	 */
	public void insertPoi(final SQLiteDatabase db, final float latitude,
                          final float longitude, final CameraType camType, final int direction, final int dirtype) {
		ContentValues ins = new ContentValues();
		ins.put("latitude", latitude);
		ins.put("longitude", longitude);
		ins.put("direction", direction);
		ins.put("dirtype", dirtype);
		db.insert(camType.toString().toLowerCase(Locale.ENGLISH), null, ins);

		synchronized (this) {
			if (listener != null)
				listener.onChanged();
		}
	}

	/**
	 * Clears the type's points and its update record, so getLastUpdate then returns null and the
	 * next recordUpdate can insert again.
	 */
	public void deletePois(final SQLiteDatabase db, final CameraType camType) {
		db.delete(camType.toString().toLowerCase(Locale.ENGLISH), null, null);
		db.delete("updates", "id=" + camType.ordinal(), null);
		synchronized (this) {
			if (listener != null)
				listener.onChanged();
		}
	}

}
