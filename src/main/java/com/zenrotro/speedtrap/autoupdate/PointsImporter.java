/*
 * Replaces the stored points of one camera type with rows from a CSV source: a single content Uri
 * or, when the Uri is null, a list of file paths. execute first reads every source once to check
 * each row's shape, coordinate ranges and direction fields, and counts the rows into recordCount,
 * failing before anything is deleted. It then picks a pass by type. That pass wipes the type's
 * points, reads the sources again and inserts each row with or without a speed, reporting progress
 * as a share of recordCount. Each pass finishes by recording the update and closing the database.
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

/**
 * Importatore dei punti di interesse
 */
public class PointsImporter extends UpdateTask {
    private PoiDatabase database;
    /**
     * Selects which stored points are replaced and, in execute, whether rows keep their speed
     * column.
     */
    private CameraType type;
    /**
     * When true, execute deletes the path sources in files after the import; the constructor sets
     * it false.
     */
    private boolean deleteAfter;
    /**
     * When non-null, this Uri is the only source and is opened through the resolver.
     */
    private Uri uri;
    private ContentResolver resolver;
    /**
     * Used only when uri is null; the constructor leaves it empty, so execute() then finds no
     * record and fails as an invalid file.
     */
    private ArrayList<String> files;
    /**
     * Row total from execute across all sources; both import passes divide by it to report
     * progress.
     */
    private int recordCount;

    public PointsImporter(PoiDatabase database, CameraType type, ContentResolver resolver, Uri uri){
        this.type = type;
        this.uri = uri;
        this.resolver = resolver;
        deleteAfter = false;
        this.database = database;
        files = new ArrayList<String>();
    }
    
    /**
     * Gives one source for a Uri, whose index is then always 0, and otherwise one per path.
     */
    private int countSources(){
        return uri != null ? 1 : files.size();
    }

    /**
     * Returns null when the resolver gives no stream for the Uri, and every caller turns that into
     * an UpdateException. A missing path throws FileNotFoundException, which callers catch as an
     * IOException.
     */
    private InputStreamReader openReader(int index) throws FileNotFoundException {
        InputStreamReader reader;

        if (uri != null){
            InputStream istream = this.resolver.openInputStream(uri);
            reader = null;
            if (istream != null){
                reader = new InputStreamReader(istream);
            }
        } else {
            String filename = this.files.get(index);
            reader = new FileReader(filename);
        }

        return reader;
    }
    
    /**
     * Points for this type are deleted before any row is read; execute() has checked every field
     * this parses, so only a source that fails between the two passes aborts midway.
     */
    private void importSpeedPoints() throws UpdateException {
        SQLiteDatabase sqDatabase;
        BufferedReader reader = null;
        // offset counts inserted rows across all sources, so progress runs over the whole import
        // rather than restarting per file.
        int offset = 0;

        try {
            // Apro il database
            sqDatabase = this.database.getWritableDatabase();
        } catch (SQLiteException e) {
            // A database that cannot be opened for writing fails the import before any point is
            // deleted.
            throw new UpdateException(e.getMessage());
        }
            
        // Faccio prima tabula rasa di tutti gli elementi finora presenti
        this.database.deletePois(sqDatabase, this.type);

        for (int index=0; index < countSources(); index++) {
            // Apro il file
            try {
                InputStreamReader in = openReader(index);
                if (in == null){
                    database.close();
                    throw new UpdateException("Invalid input stream");
                }
                reader = new BufferedReader(in);

                // parso il csv
                String line;
                String lat, lng, vel;
                String dirType, dir;
                while ((line = reader.readLine()) != null) {
                    if ((line.trim().length() == 0) || line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION")) {
                        continue;
                    }
                    // Plain split drops trailing empty fields, so a type 0 row such as
                    // 12.5,41.9,1,50,0, becomes five fields; split[5] is read only for types 1 and
                    // 2, which execute required to be numeric.
                    String[] split = line.split(",");
                    // Columns follow the header: X is longitude, Y is latitude, TYPE is not read,
                    // then come speed, direction type and direction.
                    lng = split[0];
                    lat = split[1];
                    float longitude = Float.valueOf(lng);
                    float latitude = Float.valueOf(lat);
                    vel = split[3];

                    int speed = 0;
                    try {
                        // A negative speed is stored as its magnitude, so -50 becomes 50; execute
                        // never checks this column, so a blank speed reaches here.
                        speed = Math.abs(Integer.parseInt(vel));
                    } catch (NumberFormatException nfe) {
                        // speed stays 0 when not a number
                    }

                    dirType = split[4];
                    int directionType = Integer.valueOf(dirType);
                    // -1 means no direction and is what type 0 rows store.
                    int direction = -1;
                    // Rows with a direction type outside 0..2 pass execute and are counted in
                    // recordCount but are skipped here, so the final percentage can stay under
                    // 100.
                    if (directionType < 0 || directionType > 2) {
                        // Invalid direction type
                        continue;
                    }

                    if (directionType == 1 || directionType == 2) {
                        dir = split[5];
                        direction = Integer.valueOf(dir);
                    }

                    // Aggiungo all'autovelox
                    this.database.insertWithVelocity(sqDatabase, latitude, longitude, speed,
                            this.type, direction, directionType);

                    // notifico lo stato
                    int percentage = (int)(100 * ((float)(offset + 1)) / recordCount);
                    // The share is computed in float, so with recordCount 200 the first row
                    // reports 0 and the hundredth row reports 50.
                    notifyProgress(percentage);

                    offset++;
                }
            } catch (NumberFormatException | IOException e) {
                database.close();
                throw new UpdateException("invalid file");
            } finally {
                // A close failure is ignored and does not fail the import.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        // Reached only after every source is read, so an import that throws records no update for
        // this type.
        this.database.recordUpdate(sqDatabase, this.type);
        this.database.close();
    }

    /**
     * Same deletion, parsing and progress as importSpeedPoints, except that the speed column is
     * not read and rows go through insertPoi.
     */
    private void importPoints() throws UpdateException {
        SQLiteDatabase sqDatabase;
        BufferedReader reader = null;
        int offset = 0;
        
        // Apro il database
        sqDatabase = this.database.getWritableDatabase();
        
        // Faccio prima tabula rasa di tutti gli elementi finora presenti
        this.database.deletePois(sqDatabase, this.type);

        for(int index=0; index < countSources(); index++) {
            // Apro il file
            try {
                InputStreamReader in = openReader(index);
                if (in == null){
                    database.close();
                    throw new UpdateException("Invalid input stream");
                }
                reader = new BufferedReader(in);

                // parso il csv
                String line;
                String lat, lng;
                String dirType, dir;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() == 0 || (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION"))) {
                        continue;
                    }
                    String[] split = line.split(",");

                    lng = split[0];
                    lat = split[1];
                    float longitude = Float.valueOf(lng);
                    float latitude = Float.valueOf(lat);
                    dirType = split[4];

                    int direction = -1;
                    int directionType = Integer.valueOf(dirType);
                    if ((directionType < 0) || (directionType > 2)) {
                        // Invalid direction type
                        continue;
                    }

                    if (directionType == 1 || directionType == 2) {
                        dir = split[5];
                        direction = Integer.valueOf(dir);

                    }

                    // Aggiungo al database
                    this.database.insertPoi(sqDatabase, latitude, longitude, this.type,
                            direction, directionType);

                    // notifico lo stato
                    int percentage = (int) (100 * ((float) (offset + 1)) / recordCount);
                    this.notifyProgress(percentage);

                    offset++;
                }
            } catch (NumberFormatException | IOException e) {
                database.close();
                throw new UpdateException("invalid file");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        this.database.recordUpdate(sqDatabase, this.type);
        this.database.close();
    }
    
    /**
     * Validation must finish first: it fills recordCount and rejects a bad source while the old
     * points are still stored. An UpdateException thrown inside the loop passes the catch, which
     * handles only parse and read errors, and the finally still closes the reader.
     */
    @Override
    public void execute() throws UpdateException {
        BufferedReader reader = null;
        String lat;
        String lng;
        
        // The import pass opens the same sources again, so a Uri must give the same content on
        // both reads.
        for (int index = 0; index < countSources(); index++){
            try {
                // Apro l'inputstream
                InputStreamReader in = openReader(index);
                if (in == null){
                    throw new UpdateException("Invalid input stream");
                }

                reader = new BufferedReader(in);
                // parso il csv
                String line;
                while((line = reader.readLine()) != null){
                    // The header is matched whole, ignoring only case, so a header with extra
                    // spaces or columns is parsed as data and fails the file.
                    if (line.trim().length() == 0 || (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION"))) {
                        continue;
                    }

                    // -1 keeps an empty last field, such as a direction left out for type 0.
                    String[] split = line.split(",", -1);
                    // Exactly six fields are required, so a row with a seventh column, or with a
                    // comma inside a value, fails the whole file.
                    if (split.length != 6) {
                        throw new UpdateException("invalid file");
                    }
                    // Ci sono almeno 2 campi, il primo e' la longitudine,
                    // il secondo la latitudine
                    lng = split[0];
                    lat = split[1];
                    
                    // Bounds are inclusive: a longitude of exactly 180 or a latitude of exactly
                    // -90 passes.
                    float flng = Float.valueOf(lng);
                    if (flng > 180 || flng < -180) {
                        throw new UpdateException("invalid file");
                    }
                    
                    float flat = Float.valueOf(lat);
                    if (flat > 90 || flat < -90) {
                        throw new UpdateException("invalid file");
                    }

                    // The direction type, and the direction for types 1 and 2, are parsed as the
                    // import passes parse them, so a bad one fails here before any deletion.
                    int directionType = Integer.valueOf(split[4]);
                    if (directionType == 1 || directionType == 2) {
                        Integer.valueOf(split[5]);
                    }
                    
                    this.recordCount++;
                }
            } catch (NumberFormatException|IOException e) {
                System.out.println(e.toString());
                throw new UpdateException("invalid file");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e){
                        System.out.println(e.toString());
                    }
                }
            }
        }
        // Sources that are empty or hold only blank lines and headers fail here, so the progress
        // divisor is never zero.
        if (recordCount == 0) {
            throw new UpdateException("invalid file");
        }
        
        // AUTOVELOX_FIXED, AUTOVELOX_MOBILE and BOX rows keep the speed column, while OVERTAKING,
        // TRAFFIC_LIGHT and TUTOR rows do not. Any other type falls to default and leaves the
        // stored points untouched.
        switch (this.type) {
            case AUTOVELOX_FIXED:
            case AUTOVELOX_MOBILE:
            case BOX:
                this.importSpeedPoints();
                break;
            case OVERTAKING:
            case TRAFFIC_LIGHT:
            case TUTOR :
                this.importPoints();
                break;
            default:
                break;
        }

        // Only path sources are removed and a Uri source is never deleted; File.delete signals
        // failure by returning false, which is ignored here.
        if (this.deleteAfter) {
            // Cancella il file del download
            try {
                for (int i = 0; i < this.files.size(); i++) {
                    File f = new File(this.files.get(i));
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
