/*
 * Replaces every stored point of one camera type with points read from comma-separated text, taken
 * either from one content Uri or from a list of file paths. execute first reads every source once,
 * checks each non-blank line and counts the lines in totalLines. Only after that does it call
 * importPoints or importSimplePoints, which delete the type's old points, insert one point per
 * line, report progress against the count and record the update. A file that fails the check
 * therefore leaves the stored points untouched.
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

public class TrapDataImportTask extends UpdateTask {

	/**
	 * Count of non-blank lines from the check pass in execute; the import methods divide by it for
	 * progress, so it must be set before either of them runs.
	 */
	private int totalLines;
	private CameraType trapType;
	private boolean deleteSourcesAfter;
	private ArrayList<String> trapFilePaths;
	private Uri sourceUri;
	private ContentResolver contentResolver;
	private PoiDatabase dbHelper;
	
	public TrapDataImportTask(PoiDatabase dbHelper, CameraType trapType, ContentResolver contentResolver, Uri sourceUri){
		this.trapType = trapType;
		this.sourceUri = sourceUri;
		this.contentResolver = contentResolver;
		deleteSourcesAfter = false;
		this.dbHelper = dbHelper;
		trapFilePaths = new ArrayList<String>();
	}
	
	/**
	 * With a content Uri there is exactly one source; otherwise one per path in trapFilePaths,
	 * which the constructor leaves empty.
	 */
	private int getSourceCount(){
		if (sourceUri != null){
			return 1;
		}else{
			return trapFilePaths.size();
		}
	}

	/**
	 * Returns null only when the resolver yields no stream, and callers treat that as an invalid
	 * source. Each call opens a fresh stream, so the check pass and the import pass each read the
	 * source from the start.
	 */
	private InputStreamReader openReader(int index) throws FileNotFoundException{
		InputStreamReader result = null;
		if (sourceUri != null){
			InputStream s = contentResolver.openInputStream(sourceUri);
			result = (s == null ? null : new InputStreamReader(s));
		}else{
			result = new FileReader(trapFilePaths.get(index));
		}
		return result;
	}

	/**
	 * The columns are longitude, latitude and a speed field. A NumberFormatException here closes
	 * the helper and is reported as "invalid file", but by then the old points are already
	 * deleted.
	 */
	private void importPoints() throws UpdateException{
		BufferedReader br = null;

		SQLiteDatabase db;
		try{
			db = dbHelper.getWritableDatabase();
		}catch(SQLiteException s){
			throw new UpdateException(s.getMessage());
		}

		dbHelper.deletePois(db, trapType);

		int line = 0;
		int i = 0;
		while(i < getSourceCount()){
			try{
				InputStreamReader f = openReader(i);
				if (f == null){
					dbHelper.close();
					throw new UpdateException("Invalid input stream");
				}
				br = new BufferedReader(f);
				String input;
				while((input = br.readLine()) != null){
					if (input.trim().length() == 0){
						continue;
					}
					String[] data = input.split(",");
					float longitude = Float.valueOf(data[0].trim());
					float latitude = Float.valueOf(data[1].trim());;
					// velocity is either "N" or "X-N"
					String velocityString = data[2].trim();
					int velocity = 0;
					// The split on "-" picks the speed. "50" has one part and gives 50, "30-50"
					// has two parts and gives 50, and "-50" also has two parts ("" and "50") and
					// gives 50. Three or more parts, or a number that does not parse, leave the
					// speed at 0.
					switch(velocityString.split("-").length){
					case 1:
						try{
							velocity = Integer.parseInt(velocityString.split("-")[0]);
						}catch(NumberFormatException e){}
						break;
					case 2:
						try{
							velocity = Integer.parseInt(velocityString.split("-")[1]);
						}catch(NumberFormatException e){}
						break;
					}

					dbHelper.insertWithVelocity(db, latitude, longitude, velocity, trapType, -1, 0);

					line++;
					// With 4 counted lines, the third insert reports 100 * 3 / 4 = 75. Blank lines
					// are skipped here just as in the count, so the last line reports 100.
					notifyProgress((int)(100f * line / totalLines));
				}
			}catch (NumberFormatException | IOException e){
				dbHelper.close();
				throw new UpdateException("invalid file");
			}finally{
				if (br != null){
					try{
						br.close();
					}catch (IOException e){}
					br = null;
				}
			}
			
			i++;
		}
		// The type is marked as updated only after every source has been read without error.
		dbHelper.recordUpdate(db, trapType);
		dbHelper.close();
	}

	
	private void importSimplePoints() throws UpdateException{
		BufferedReader br = null;
		int line = 0;

		SQLiteDatabase db;
		try{
			db = dbHelper.getWritableDatabase();
		}catch(SQLiteException s){
			throw new UpdateException(s.getMessage());
		}

		dbHelper.deletePois(db, trapType);

		int i = 0;
		while(i < getSourceCount()){
			try{
				InputStreamReader f = openReader(i);
				if (f == null){
					dbHelper.close();
					throw new UpdateException("Invalid input stream");
				}
				br = new BufferedReader(f);
				String input;
				while((input = br.readLine()) != null){
					if (input.trim().length() == 0){
						continue;
					}
					String[] data = input.split(",");
					float longitude = Float.valueOf(data[0].trim());
					float latitude = Float.valueOf(data[1].trim());;

					dbHelper.insertPoi(db, latitude, longitude, trapType, -1, 0);

					line++;
					notifyProgress((int)(100f * line / totalLines));
				}
			}catch (NumberFormatException | IOException e){
				dbHelper.close();
				throw new UpdateException("invalid file");
			}finally{
				if (br != null){
					try{
						br.close();
					}catch (IOException e){}
					br = null;
				}
			}
			
			i++;
		}
		
		dbHelper.recordUpdate(db, trapType);
		dbHelper.close();
	}


	@Override
	public void execute() throws UpdateException {

		// first pass: validate every line and count them for progress reporting
		BufferedReader br = null;
		int i = 0;
		while(i < getSourceCount()){
			try{
				InputStreamReader f = openReader(i);
				if (f == null){
					throw new UpdateException("Invalid input stream");
				}
				br = new BufferedReader(f);
				String input;
				while((input = br.readLine()) != null){
					if (input.trim().length() == 0){
						continue;
					}
					String[] data = input.split(",");
					// String.split drops trailing empty fields, so "12.5,45.1,," splits into two
					// parts and is rejected.
					if (data.length != 4 && data.length != 3){
						throw new UpdateException("invalid file");
					}

					// Longitude must lie in [-180, 180] and latitude in [-90, 90]. Any value
					// outside these ranges stops the whole import before anything is deleted.
					float longitude = Float.valueOf(data[0].trim());
					if (longitude > 180f || longitude < -180f){
						throw new UpdateException("invalid file");
					}

					float latitude = Float.valueOf(data[1].trim());
					if (latitude > 90f || latitude < -90f){
						throw new UpdateException("invalid file");
					}
					totalLines = totalLines + 1;
				}
			}catch (NumberFormatException | IOException e){
				System.out.println(e.toString());
				throw new UpdateException("invalid file");
			}finally{
				if (br != null){
					try{
						br.close();
					}catch (IOException e){
						System.out.println(e.toString());
					}
					br = null;
				}
			}
			i++;
		}

		// A source that holds only blank lines is rejected here, which also keeps the progress
		// calculation from dividing by zero.
		if (totalLines == 0){
			throw new UpdateException("invalid file"); 
		}

		// The first three types go through importPoints and store a speed, the next three store a
		// position only, and a type not listed here imports nothing.
		switch(trapType){
		case AUTOVELOX_FIXED:
		case AUTOVELOX_MOBILE:
		case BOX:
			importPoints();
			break;
		case OVERTAKING:
		case TRAFFIC_LIGHT:
		case TUTOR:
			importSimplePoints();
			break;
		}
		if (deleteSourcesAfter){
			try{
				int j = 0;
				while(j < trapFilePaths.size()){
					File file = new File(trapFilePaths.get(j));
					file.delete();
					j++;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
