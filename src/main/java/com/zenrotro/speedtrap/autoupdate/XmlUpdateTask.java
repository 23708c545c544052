/*
 * Loads camera points of one type from XML placemark data into the POI database, fetched from a
 * URL or from local files turned into file URLs. A namespace-aware SAX reader feeds a PointHandler
 * that fills one PointCollector per source. execute parses every source once, sums placemark
 * counts into totalCount, and rejects out-of-range coordinates or an empty result. It then calls
 * importSpeedPoints or importPoints by camera type. These parse the sources again, replace the
 * type's existing points, report progress against totalCount, record the update and close the
 * database.
 */
package com.zenrotro.speedtrap.autoupdate;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrotro.kml.Point;
import com.zenrotro.kml.PointCollector;
import com.zenrotro.kml.PointHandler;
import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.global.PoiDatabase;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds one task's target type, source and running totalCount, which only execute increases.
 */
public class XmlUpdateTask extends UpdateTask {

	private PoiDatabase database;
	private CameraType type;
	private ArrayList<String> fileNames;
	private boolean deleteAfter;
	private int totalCount;
	private URL url;
	
	private int sourceCount() {
		if (url != null)
			return 1;
		// Only reached when url is null; the constructor leaves fileNames empty.
		return fileNames.size();
	}

	/**
	 * Index i is used only when url is null, and a file path becomes a file: URL string. If that
	 * conversion throws MalformedURLException, the trace is printed and the initial value is
	 * handed to the parser.
	 */
	private String getSourceUrl(int i) {
		String u = "";
		if (url != null) {
			u =  url.toString();
		} else {
			try {
				u = (new File(fileNames.get(i))).toURI().toURL().toString();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		}
		return u;
	}
	
	/**
	 * With a null url there is nothing to parse, so execute fails with "invalid file".
	 */
	public XmlUpdateTask(PoiDatabase db, CameraType cameraType, URL url) {
		this.type = cameraType;
		this.url = url;
		deleteAfter = false;
		database = db;
		fileNames = new ArrayList<String>();
	}

	/**
	 * Called from execute after validation, so totalCount is already positive and the sources have
	 * parsed once before.
	 */
	private void importSpeedPoints() throws UpdateException {
		List<PointCollector> collectors = new LinkedList<PointCollector>();
		SAXParserFactory aFactory = SAXParserFactory.newInstance();
		aFactory.setNamespaceAware(true);
		SAXParser aSAXParser = null;
		try {
			aSAXParser = aFactory.newSAXParser();
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		} catch (SAXException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		}
		XMLReader anXMLReader = null;
		try {
			anXMLReader = aSAXParser.getXMLReader();
			// external entities resolve to empty content
			anXMLReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		} catch (SAXException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		}
		// A fresh collector and handler per source on the same reader keep each source's
		// placemarks in their own collector. Any IO or SAX failure aborts before the database is
		// opened.
		for (int i = 0; i < sourceCount(); i++) {
			try {
				PointCollector pc = new PointCollector();
				collectors.add(pc);
				anXMLReader.setContentHandler(new PointHandler(pc));
				String u = getSourceUrl(i);
				anXMLReader.parse(u);
			} catch ( IOException e ) {
				System.out.println(e.toString());
				throw new UpdateException("invalid file");
			} catch ( SAXException se ) {
				se.printStackTrace();
				throw new UpdateException("invalid file");
			}
		}
		SQLiteDatabase db;
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e3) {
			throw new UpdateException(e3.getMessage());
		}
		// The database is opened and the old points deleted only once the sources have been
		// parsed again, so a failed fetch or parse leaves them as they were.
		database.deletePois(db, type);
		int inserted = 0;
		for (PointCollector pp : collectors) {
			for (Point t : pp.getPlacemarks()) {
				try {
					float lat = t.getLatitude();
					float lon = t.getLongitude();
					// The placemark's number is stored as the speed.
					int vel = t.getNumber();
					database.insertWithVelocity(db, lat, lon, vel, type , -1, 0);
					inserted++;
					// With totalCount 200 from execute, the 50th insert reports (int)(5000f / 200)
					// = 25.
					int perc = (int)((float)inserted * 100 / totalCount);
					notifyProgress(perc);
				} catch (NumberFormatException e) {
					database.close();
					throw new UpdateException("invalid file");
				}
			}
		}
		
		// Reached only when every placemark has been inserted.
		database.recordUpdate(db, type);
		database.close();
	}

	/**
	 * Same as importSpeedPoints but stores positions only, without speed.
	 */
	private void importPoints() throws UpdateException {
		List<PointCollector> collectors = new LinkedList<PointCollector>();

		SAXParserFactory aFactory = SAXParserFactory.newInstance();
		aFactory.setNamespaceAware(true);
		SAXParser aSAXParser = null;
		try {
			aSAXParser = aFactory.newSAXParser();
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		} catch (SAXException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		}
		XMLReader anXMLReader = null;
		try {
			anXMLReader = aSAXParser.getXMLReader();
			// external entities resolve to empty content
			anXMLReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		} catch (SAXException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		}
		for (int i = 0; i < sourceCount(); i++) {
			try {
				PointCollector pc = new PointCollector();
				collectors.add(pc);
				anXMLReader.setContentHandler(new PointHandler(pc));
				String u = getSourceUrl(i);
				anXMLReader.parse(u);
			} catch ( IOException e ) {
				System.out.println(e.toString());
				throw new UpdateException("invalid file");
			} catch ( SAXException se ) {
				se.printStackTrace();
				throw new UpdateException("invalid file");
			}
		}
		SQLiteDatabase db;
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e3) {
			throw new UpdateException(e3.getMessage());
		}
		// As above, the old rows are deleted only after the new data is parsed.
		database.deletePois(db, type);
		int inserted = 0;
		for (PointCollector pp : collectors) {
			for (Point t : pp.getPlacemarks()) {
				try {
					float lat = t.getLatitude();
					float lon = t.getLongitude();
					database.insertPoi(db, lat, lon, type, -1, 0);
					inserted++;
					int perc = (int)((float)inserted * 100 / totalCount);
					notifyProgress(perc);
				} catch (NumberFormatException e) {
					database.close();
					throw new UpdateException("invalid file");
				}
			}
		}
		
		database.recordUpdate(db, type);
		database.close();
	}

	/**
	 * Validation pass that writes nothing: it parses each source into its own collector and sums
	 * their placemark counts.
	 */
	public void execute() throws UpdateException {
		List<PointCollector> collectors = new LinkedList<PointCollector>();

		SAXParserFactory aFactory = SAXParserFactory.newInstance();
		aFactory.setNamespaceAware(true);
		SAXParser aSAXParser = null;
		try {
			aSAXParser = aFactory.newSAXParser();
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		} catch (SAXException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		}
		XMLReader anXMLReader = null;
		try {
			anXMLReader = aSAXParser.getXMLReader();
			// external entities resolve to empty content
			anXMLReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		} catch (SAXException e2) {
			e2.printStackTrace();
			throw new UpdateException("invalid file");
		}
		for (int i = 0; i < sourceCount(); i++) {
			try {
				PointCollector pc = new PointCollector();
				collectors.add(pc);
				anXMLReader.setContentHandler(new PointHandler(pc));
				String u = getSourceUrl(i);
				anXMLReader.parse(u);
				// totalCount accumulates across sources, so 120 and 80 placemarks give 200. It is
				// also the divisor for progress in the import methods.
				totalCount += pc.getPlacemarkCount();
			} catch ( IOException e ) {
				System.out.println(e.toString());
				throw new UpdateException("invalid file");
			} catch ( SAXException se ) {
				se.printStackTrace();
				throw new UpdateException("invalid file");
			}
		}
		// Every placemark must have longitude within -180..180 and latitude within -90..90. One
		// bad point fails the whole task before anything is deleted.
		for (PointCollector pp : collectors) {
			for (Point t : pp.getPlacemarks()) {
				try {
					float lat = t.getLatitude();
					float lon = t.getLongitude();
					if ( lon > 180 || lon < -180 )
						throw new UpdateException("invalid file");
					if ( lat > 90 || lat < -90 )
						throw new UpdateException("invalid file");
				} catch (NumberFormatException e) {
					e.printStackTrace();
					throw new UpdateException("invalid file");
				}
			}
		}
		// No placemarks at all fails. Otherwise the camera type decides whether speeds are stored,
		// and the chosen method reparses the sources.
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
