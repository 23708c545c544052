/*
 * Loads the points of one camera type from comma-separated text, read from one content Uri or from
 * a list of file paths, and replaces the points already stored for that type. execute reads every
 * source once to check each non-blank line and count the lines. It then reads the sources again
 * through importPoints or importSimplePoints, which delete the old points of the type, insert the
 * new ones, report progress and record the update. Error messages pass on the text of the
 * underlying parse or read exception.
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

public class TrapDataLoadTask extends UpdateTask{

	/**
	 * Set by the check pass in execute and used as the divisor for progress in both import
	 * methods.
	 */
	private int totalLines;
	private CameraType trapType;
	private boolean deleteSourcesAfter;
	private ArrayList<String> trapFilePaths;
	private Uri sourceUri;
	private ContentResolver contentResolver;
	private PoiDatabase dbHelper;
	
	public TrapDataLoadTask(PoiDatabase dbHelper, CameraType trapType, ContentResolver contentResolver, Uri sourceUri){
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
	 * Returns null only if the resolver gives no stream. Each call opens a new stream, so the
	 * second pass reads the source again from the start.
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

	private void importPoints() throws UpdateException{
		BufferedReader br = null;
		int index = 0;

		SQLiteDatabase db;
		try{
			db = dbHelper.getWritableDatabase();
		}catch(SQLiteException s){
			throw new UpdateException(s.getMessage());
		}

		// Old points of this type are removed before the first insert, so a failure later in this
		// method leaves only the lines inserted so far.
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
					// velocity is either "N" or "X@N", possibly quoted
					String velocityString = data[2].replace("\"","");
					int velocity = 0;
					// The double quotes are removed first, then the field is split on "@" and the
					// last of at most two parts is read as an absolute value. "\"20@70\"" becomes
					// "20@70" and gives 70, and "-40" has one part and gives 40. Three or more
					// parts, or a part that does not parse, keep the speed at 0.
					switch(velocityString.split("@").length){
					case 1:
						try{
							velocity = Math.abs(Integer.parseInt(velocityString.split("@")[0].trim()));
						}catch(NumberFormatException e){}
						break;
					case 2:
						try{
							velocity = Math.abs(Integer.parseInt(velocityString.split("@")[1].trim()));
						}catch(NumberFormatException e){}
						break;
					}

					dbHelper.insertWithVelocity(db, latitude, longitude, velocity, trapType, -1, 0);

					index++;
					// The share of counted lines done so far: with 8 lines, the second insert
					// reports 100 * 2 / 8 = 25.
					notifyProgress((int)(100f * index / totalLines));
				}
			}catch (NumberFormatException | IOException e){
				dbHelper.close();
				// The helper is closed before the exception leaves the method, and the exception's
				// message becomes the update error.
				throw new UpdateException(e.getMessage());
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
		// Runs only once every source has been read, so the update is recorded just for a complete
		// load.
		dbHelper.recordUpdate(db, trapType);
		dbHelper.close();
	}

	
	private void importSimplePoints() throws UpdateException{
		BufferedReader br = null;
		int index = 0;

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

					index++;
					notifyProgress((int)(100f * index / totalLines));
				}
			}catch (NumberFormatException | IOException e){
				dbHelper.close();
				throw new UpdateException(e.getMessage());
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
					// Lines need three or four fields. Because String.split drops trailing empty
					// fields, "1.0,2.0,," counts as two and is rejected.
					if (data.length != 4 && data.length != 3){
						throw new UpdateException("data len error");
					}
					// Coordinates outside [-180, 180] for longitude or [-90, 90] for latitude fail
					// the load before deletePois is reached.
					float longitude = Float.valueOf(data[0].trim());
					if (longitude > 180f || longitude < -180f){
						throw new UpdateException("invalid coordinates longitude");
					}

					float latitude = Float.valueOf(data[1].trim());
					if (latitude > 90f || latitude < -90f){
						throw new UpdateException("invalid coordinates latitude");
					}

					totalLines = totalLines + 1;
				}
			}catch (NumberFormatException | IOException e){
				throw new UpdateException(e.getMessage());
			}finally{
				if (br != null){
					try{
						br.close();
					}catch (IOException e){
					}
					br = null;
				}
			}
			i++;
		}

		// Rejects a source with no non-blank lines, which also keeps the progress calculation from
		// dividing by zero.
		if (totalLines == 0){
			throw new UpdateException("num lines zero"); 
		}

		// Types that carry a speed use importPoints, the other three store position only, and any
		// type not listed here loads nothing.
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
