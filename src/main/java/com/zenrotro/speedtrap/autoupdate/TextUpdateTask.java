/*
 * Loads camera points of one type from tab-separated text into the POI database, reading either a
 * content Uri or local file paths. execute first passes over every source, checks each data line,
 * and counts the lines into totalCount. Each line must have eight columns and in-range
 * coordinates. Only if that count is nonzero does execute choose importSpeedPoints or importPoints
 * by camera type. The chosen method opens the writable database, deletes the type's existing
 * points, rereads the sources, inserts each line and reports progress against totalCount, then
 * records the update and closes the database.
 */
package com.zenrotro.speedtrap.autoupdate;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.global.PoiDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextUpdateTask extends UpdateTask {

	private PoiDatabase database;
	private Uri uri;
	private ContentResolver contentResolver;
	private CameraType type;
	private ArrayList<String> fileNames;
	private boolean deleteAfter;
	private int totalCount;
	
	/**
	 * A non-null uri is the single source and the index is ignored. Otherwise the file list is
	 * used, which the constructor leaves empty, so a task built with a null uri has no sources and
	 * execute ends with "invalid file".
	 */
	private int sourceCount() {
		if (uri != null)
			return 1;
		return fileNames.size();
	}

	/**
	 * Returns null only when the content resolver yields no stream, which callers turn into
	 * "Invalid input stream". A missing file throws FileNotFoundException, an IOException, which
	 * callers turn into "invalid file".
	 */
	private InputStreamReader openReader(int index) throws FileNotFoundException {
		if (uri != null) {
			InputStream is = contentResolver.openInputStream(uri);
			return (is == null) ? null : new InputStreamReader(is);
		}
		else
			return new FileReader(fileNames.get(index));
	}
	
	public TextUpdateTask(PoiDatabase db, CameraType cameraType, ContentResolver contentResolver, Uri uri) {
		this.type = cameraType;
		this.uri = uri;
		this.contentResolver = contentResolver;
		deleteAfter = false;
		database = db;
		fileNames = new ArrayList<String>();
	}

	/**
	 * Called from execute after validation, so totalCount is already positive. Existing points of
	 * this type are deleted before any source is reread, and a read or number-parsing error closes
	 * the database and throws.
	 */
	private void importSpeedPoints() throws UpdateException {
		SQLiteDatabase db;
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e3) {
			throw new UpdateException(e3.getMessage());
		}
		database.deletePois(db, type);
		BufferedReader reader = null;
		int inserted = 0;
		InputStreamReader s = null;
		for (int i = 0; i < sourceCount(); i++) {
			try {
				s = openReader(i);
				if (s == null) {
					database.close();
					throw new UpdateException("Invalid input stream");
				}
				reader = new BufferedReader(s);
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0) //skip blank lines
						continue;
					// Only an exact match of this header row is skipped.
					if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\t" +
							"LONGITUDE\tLATITUDE\tCOMMENTS") )
						continue;
					String[] v = line.split("\t");
					// Column 5 is longitude and column 6 latitude, with double quotes removed
					// before parsing.
					float lon = Float.valueOf(v[5].replace("\"", "").trim());
					float lat = Float.valueOf(v[6].replace("\"", "").trim());
					int speed = 0;
					// The speed comes from the first column split on '-'. With one part that part
					// is parsed, and with two parts the second is parsed, so "Camera-50" gives 50
					// and "70" gives 70. Three or more parts, or a part that is not an integer,
					// leave speed at 0.
					String[] va = v[0].replace("\"", "").split("-");
					switch (va.length) {
					case 1:
						try {  speed = Integer.parseInt(va[0].trim()); } catch (NumberFormatException e2) {}
						break;
					case 2:
						try {  speed = Integer.parseInt(va[1].trim()); } catch (NumberFormatException e2) {}
						break;
					default:
						break;
					}
					database.insertWithVelocity(db, lat , lon, speed, type , -1, 0);
					inserted++;
					// totalCount holds the valid lines counted by execute, so with 3 of 8 lines
					// inserted this reports (int)(300f / 8) = 37.
					int perc = (int)((float)inserted * 100 / totalCount);
					notifyProgress(perc);
				}
			} catch ( NumberFormatException e2 ) {
				database.close();
				throw new UpdateException("invalid file");
			} catch ( IOException e ) {
				database.close();
				throw new UpdateException("invalid file");
			} finally {
				if (reader != null) try{  reader.close();  } catch (IOException e) {}
			}
		}
		// Reached only after every source has been read without error.
		database.recordUpdate(db, type);
		database.close();
	}

	/**
	 * Same flow as importSpeedPoints, but stores only the position of each line.
	 */
	private void importPoints() throws UpdateException {
		SQLiteDatabase db;
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e3) {
			throw new UpdateException(e3.getMessage());
		}
		database.deletePois(db, type);
		BufferedReader reader = null;
		int inserted = 0;
		InputStreamReader s = null;
		for (int i = 0; i < sourceCount(); i++) {
			try {
				s = openReader(i);
				if (s == null) {
					database.close();
					throw new UpdateException("Invalid input stream");
				}
				reader = new BufferedReader(s);
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0) //skip blank lines
						continue;
					if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\t" +
							"LONGITUDE\tLATITUDE\tCOMMENTS") )
						continue;
					String[] v = line.split("\t");
					float lon = Float.valueOf(v[5].replace("\"", "").trim());
					float lat = Float.valueOf(v[6].replace("\"", "").trim());
					database.insertPoi(db, lat , lon, type, -1, 0);
					inserted++;
					int perc = (int)((float)inserted * 100 / totalCount);
					notifyProgress(perc);
				}
			} catch ( NumberFormatException e2 ) {
				database.close();
				throw new UpdateException("invalid file");
			} catch ( IOException e ) {
				database.close();
				throw new UpdateException("invalid file");
			} finally {
				if (reader != null) try{  reader.close();  } catch (IOException e) {}
			}
		}
		database.recordUpdate(db, type);
		database.close();
	}

	/**
	 * Validation pass that writes nothing. Each non-blank, non-header line must have exactly eight
	 * tab-separated fields, longitude within -180..180 and latitude within -90..90, or the task
	 * fails before the database is touched.
	 */
	public void execute() throws UpdateException {
		BufferedReader reader = null;
		InputStreamReader s = null;
		for (int i = 0; i < sourceCount(); i++) {
			try {
				s = openReader(i);
				if (s == null) {
					throw new UpdateException("Invalid input stream");
				}
				reader = new BufferedReader(s);
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0) //skip blank lines
						continue;
					if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\t" +
							"LONGITUDE\tLATITUDE\tCOMMENTS") )
						continue;
					// -1 keeps an empty last column, such as COMMENTS left blank.
					String[] v = line.split("\t", -1);
					if ( v.length != 8 )
						throw new UpdateException("invalid file");
					float lon = Float.valueOf(v[5].replace("\"", "").trim());
					if ( lon > 180 || lon < -180 )
						throw new UpdateException("invalid file");
					float lat = Float.valueOf(v[6].replace("\"", "").trim());
					if ( lat > 90 || lat < -90 )
						throw new UpdateException("invalid file");
					totalCount++;
				}
			} catch ( NumberFormatException e2 ) {
				System.out.println(e2.toString());
				throw new UpdateException("invalid file");
			} catch ( IOException e ) {
				System.out.println(e.toString());
				throw new UpdateException("invalid file");
			} finally {
				if (reader != null) try{  reader.close();  } catch (IOException e) {System.out.println(e.toString());}
			}
		}
		// Input with no data lines fails here; otherwise the chosen import method rereads all
		// sources.
		if ( totalCount == 0 )
			throw new UpdateException("invalid file");
		else {
			switch (type) {
			case AUTOVELOX_MOBILE:
			case AUTOVELOX_FIXED:
			case BOX:
				importSpeedPoints();
				break;
			case TUTOR:
			case OVERTAKING:
			case TRAFFIC_LIGHT:
				importPoints();
				break;
			}
		}
		if (deleteAfter) {
			try {
				for (int i = 0; i < fileNames.size(); i++)
					(new File(fileNames.get(i))).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
