/*
 * Stores points of interest in SQLite files kept in a "poi" folder under the configured data
 * directory, and reads them back either by map area or by text search. One shared instance opens
 * each file whose name starts with "poi" and ends with ".db" when it is built, and caches the open
 * handles by file name. Inserts, updates and deletes touch only the default file, while area
 * loading and search read every cached file. Area loading runs on a new thread: loadPoisAsync
 * stores the position in fields that run() then reads, and each loaded point goes to the map data
 * singleton. finish closes all handles and drops the instance, so the next getInstance reopens the
 * files.
 */
package com.ralrovik.ralrovik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class PoiDatabaseAndroid implements PoiDatabase, Runnable, RalroVikConfigKeys {

	private final static String CLASS_NAME = PoiDatabaseAndroid.class.getName();
	
	private final static String DEFAULT_DB_NAME = "poi.db";
	
	private static final String TABLE_NAME_POI = "poi";
	
	/**
	 * Open handles keyed by bare file name, such as "poi.db"; openDatabase adds entries and finish
	 * empties the table.
	 */
	Hashtable<String, SQLiteDatabase> databases = new Hashtable<String, SQLiteDatabase>();
	
	/**
	 * Created lazily by getInstance and set back to null by finish.
	 */
	private static PoiDatabaseAndroid INSTANCE = null;
	
	/**
	 * NaN means no position has been requested; loadPoisAsync writes these and run reads them once
	 * when it starts.
	 */
	private double loadLat = Double.NaN;
	private double loadLon = Double.NaN;

	private PoiDatabaseAndroid() {
		openAllPoiDatabases();
	}
	
	/**
	 * Synchronized, so two threads calling this at the same moment cannot build two instances.
	 */
	public synchronized static PoiDatabaseAndroid getInstance() {
		if(INSTANCE == null)
			INSTANCE = new PoiDatabaseAndroid();
		return INSTANCE;
	}
	
	/**
	 * Appends "poi" and a trailing separator to the configured data directory, creating the folder
	 * if it is missing; for "/data/x" it returns "/data/x/poi/". Returns null when "ator.dataDir"
	 * is not set, and then no database is opened at all.
	 */
	private String getDatabasesDir() {
		String basepath = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
		if(basepath != null) {
			basepath += File.separatorChar + "poi" + File.separatorChar;
			File f = new File(basepath);
			if(!f.isDirectory())
				f.mkdirs();
			return basepath;
		}
		return null;
	}
	
	private void openAllPoiDatabases() {
		String basepath = getDatabasesDir();
		if(basepath != null) {
			File dir = new File(basepath);
			// listFiles returns null when the folder cannot be listed, and then nothing is opened.
			File[] files = dir.listFiles();
			if(files != null)
			for(File f : files) {
				// Keeps the text after the last separator, so ".../poi/poi_eu.db" becomes
				// "poi_eu.db", which passes both name checks; the default "poi.db" matches too.
				String filename = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(File.separatorChar)+1);
				if(filename.startsWith("poi") && filename.endsWith(".db")) {
					Logger.warn(CLASS_NAME, "openAllPoiDatabases", "open database: "+filename);
					openDatabase(filename);
				}
			}
		}
	}

	/**
	 * Opens the default file, creating it with its schema when it does not exist yet.
	 */
	private SQLiteDatabase openDatabase() {
		return openDatabase(DEFAULT_DB_NAME);
	}
	
	/**
	 * Returns the cached handle when there is one; a new handle is cached only when it is not
	 * null. Returns null when the data directory is unset or opening fails.
	 */
	private SQLiteDatabase openDatabase(String dbName) {
		SQLiteDatabase db = databases.get(dbName);
		if(db != null) {
			Logger.trace(CLASS_NAME, "openDatabase", "database already open: "+dbName);
			return db;
		}

		String basepath = getDatabasesDir();
		if(basepath != null) {
			String fullpath = basepath+dbName;
			Logger.debug(CLASS_NAME, "openDatabase", "try to open db: "+fullpath);
			db = openDatabaseWithPath(fullpath);
			if(db != null)
				databases.put(dbName, db);
		}
		return db;
	}
	
	/**
	 * An existing file is opened as it is, with no schema check. A new file gets the poi table,
	 * indexes on lat, lon, x20 and y20, and user version 1. Any other failure is logged and shown
	 * as a toast, and whatever handle was assigned before the failure is returned.
	 */
	private synchronized SQLiteDatabase openDatabaseWithPath(String path) {
		SQLiteDatabase db = null;

		try {
			File f = new File(path);
			Logger.info(CLASS_NAME, "openDatabaseWithPath", "try to open database: "+path);
			if(f.exists()) {
				db = SQLiteDatabase.openOrCreateDatabase(f, null);
				Logger.info(CLASS_NAME, "openDatabaseWithPath", "database opened: "+path);
				Logger.debug(CLASS_NAME, "openDatabaseWithPath", "version: "+db.getVersion());
			} else {
				db = SQLiteDatabase.openOrCreateDatabase(f, null);
				if((db != null) && db.isOpen()) {
					Logger.info(CLASS_NAME, "openDatabaseWithPath", "database opened: "+path);
					try {
						// With nocase collation on the key, "Berlin" and "berlin" count as the
						// same identifier, so inserting the second one takes the update path.
						db.execSQL("create table poi ("+ 
								"  identifier TEXT primary key collate nocase"+ 
								", insertdate INTEGER"+
								", name TEXT"+
								", lat REAL"+
								", lon REAL"+
								", elevation REAL"+
								", x20 INTEGER"+
								", y20 INTEGER"+
								", description TEXT"+
								", type TEXT"+
								", thumbnailUrl TEXT"+
								", externalUrl TEXT)");
					
						db.execSQL("CREATE INDEX iclat ON poi(lat)");
						db.execSQL("CREATE INDEX iclon ON poi(lon)");
						db.execSQL("CREATE INDEX icx20 ON poi(x20)");
						db.execSQL("CREATE INDEX icy20 ON poi(y20)");

						db.setVersion(1);
						
						Logger.info(CLASS_NAME, "openDatabaseWithPath", "table created");
					} catch(SQLiteException e) {
						Logger.warn(CLASS_NAME, "openDatabaseWithPath", "table already exists: "+e.toString());
					}
				}
			}
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "openDatabaseWithPath", t);
			GUI.makeToast("POI-Database: "+t.toString());
		}
		return db;
	}

	/**
	 * Writes always go to the default file, never to other poi files in the cache; the second
	 * openDatabase call just returns the cached handle.
	 */
	public boolean insertOrUpdatePoi(PoiGeonames poi) {
		openDatabase();
		return PoiDatabaseAndroid.insertOrUpdatePoi(openDatabase(DEFAULT_DB_NAME), poi);
	}
	
	/**
	 * Fills the zoom-20 pixel values first when x is negative. The insert runs in its own
	 * transaction and is committed only when a row id comes back. On -1 or a constraint failure,
	 * such as a duplicate identifier, it is rolled back and updatePoi runs instead. Returns true
	 * when the insert succeeded or the update changed exactly one row.
	 */
	public synchronized static boolean insertOrUpdatePoi(SQLiteDatabase db, PoiGeonames poi) {
		boolean ok = true;

		if(poi.getZoom20X() < 0)
			poi.calculateZoom20Values();

		Logger.debug(CLASS_NAME, "insertOrUpdatePoi", poi.toString());

		// set when the insert did not succeed, the existing entry is updated instead
		boolean insertFailed = false;
		try {
			db.beginTransaction();
			
			StringBuffer query = new StringBuffer();
			query
			.append("INSERT INTO poi (")
			.append( "identifier"
					+", insertdate"
					+ ", name"
					+ ", lat"
					+ ", lon"
					+ ", elevation"
					+ ", x20"
					+ ", y20"
					+ ", description"
					+ ", type"
					+ ", thumbnailUrl"
					+ ", externalUrl"
					+ ")")
			.append("VALUES (")
			.append("?"         //1
					+ ", ?"     //2
					+ ", ?"     //3
					+ ", ?"    //4
					+ ", ?"    //5
					+ ", ?"        //6
					+ ", ?"     //7
					+ ", ?"     //8
					+ ", ?"     //9
					+ ", ?"   //10
					+ ", ?"   //11
					+ ", ?"   //12
					+ ")");

			SQLiteStatement stmt = db.compileStatement(query.toString());
			stmt.bindString(1, poi.getIdentifier());
			stmt.bindLong(2, System.currentTimeMillis());
			stmt.bindString(3, poi.getName());
			stmt.bindDouble(4, poi.getLatitude());
			stmt.bindDouble(5, poi.getLongitude());
			stmt.bindDouble(6, poi.getElevation());
			stmt.bindLong(7, poi.getZoom20X());
			stmt.bindLong(8, poi.getZoom20Y());
			stmt.bindString(9, poi.getDescription());
			stmt.bindString(10, poi.getType());
			// The thumbnail and external URL getters turn null into "", so these two binds never
			// receive null.
			stmt.bindString(11, poi.getThumbnailUrl());
			stmt.bindString(12, poi.getExternalUrl());

			try {
				// executeInsert gives -1 on failure and the new row id otherwise.
				if(stmt.executeInsert() == -1) {
					Logger.warn(CLASS_NAME, "insertOrUpdatePoi", "could not insert: "+poi);
					insertFailed = true;
				} else {
					db.setTransactionSuccessful();
					Logger.debug(CLASS_NAME, "insertOrUpdatePoi", "inserted: "+poi);
				}
			} catch (SQLiteConstraintException ce) {
				insertFailed = true;
			}
        } finally {
        		// Without setTransactionSuccessful, ending the transaction here rolls the insert
        		// back.
        		db.endTransaction();
        }

		// The update starts only after the insert's transaction has ended, so the two transactions
		// never nest.
		if(insertFailed) {
			ok = updatePoi(db, poi);
		}

		return ok;
	}

	/**
	 * Returns false for a null or closed handle without touching it. Rewrites every column except
	 * identifier and refreshes insertdate. It commits only when exactly one row changed; when no
	 * row has that identifier, it rolls back and returns false.
	 */
	private synchronized static boolean updatePoi(SQLiteDatabase db, PoiGeonames poi) {
		boolean result = false;

		if((db == null) || (!db.isOpen()))
			return false;
		
		Logger.trace(CLASS_NAME, "updatePoi", "start");
		try {
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("insertdate", System.currentTimeMillis());
			values.put("name", poi.getName());
			values.put("lat", poi.getLatitude());
			values.put("lon", poi.getLongitude());
			values.put("elevation", poi.getElevation());
			values.put("x20", poi.getZoom20X());
			values.put("y20", poi.getZoom20Y());
			values.put("description", poi.getDescription());
			values.put("type", poi.getType());
			values.put("thumbnailUrl", poi.getThumbnailUrl());
			values.put("externalUrl", poi.getExternalUrl());

			if(db.update(TABLE_NAME_POI, values, "identifier = ?", new String[]{poi.getIdentifier()}) == 1) {
				db.setTransactionSuccessful();
				Logger.debug(CLASS_NAME, "updatePoi", "updated: "+poi.getIdentifier());
				result = true;
			} else {
				Logger.warn(CLASS_NAME, "updatePoi", "could not update: "+poi.getIdentifier());
				result = false;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Each call starts a new thread on this same object. Because run is synchronized, these
	 * threads run one after another, and each reads the position stored at the moment it starts,
	 * so a later call can replace the coordinates before an earlier thread reads them.
	 */
	public void loadPoisAsync(double lat, double lon) {
		loadLat= lat;
		loadLon = lon;
		new Thread(this).start();
	}

	
	@Override
	public synchronized void run() {
		double lat = Double.NaN;
		double lon = Double.NaN;

		try {
			lat = loadLat;
			lon = loadLon;
			if (Double.isNaN(lat) || Double.isNaN(lon))
				return;

			// Lowest priority, so this background load yields to other threads.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);


			Logger.debug(CLASS_NAME, "run", "" + lat + "/" + lon);
			// Makes sure the default file exists and is cached, so there is at least one file to
			// query when the data directory is set.
			openDatabase();
			MapServer mapserver = new MapServer();
			long x20 = MapCalculator.calcPixelX(mapserver, lon, 20);
			long y20 = MapCalculator.calcPixelY(mapserver, lat, 20);
			// search area around the position, in zoom level 20 pixels
			int diff20 = 512;
			int zoom = 8;
			// 512 * 2^8 = 131072, so the window spans from x20-131072 to x20+131072, with both
			// ends excluded, and the same for y20.
			long delta = (long) (diff20 * Math.pow(2, zoom));
			StringBuffer query = new StringBuffer()
					.append("SELECT * FROM poi ")
					.append("WHERE x20 > ? AND x20 < ? AND y20 > ? AND y20 < ?");
			Logger.debug(CLASS_NAME, "run", "query created: " + query);
			// Each file is queried on its own, so an identifier stored in two files yields two
			// objects passed to addPoi.
			for(SQLiteDatabase db : databases.values()) {
				Cursor cursor = db.rawQuery(query.toString(), new String[] { "" + (x20 - delta), "" + (x20 + delta),
						"" + (y20 - delta), "" + (y20 + delta) });
				Logger.trace(CLASS_NAME, "run", "query executed");

				int columnIndexIdentifier = cursor.getColumnIndex("identifier");
				int columnIndexInsertdate = cursor.getColumnIndex("insertdate");
				int columnIndexName = cursor.getColumnIndex("name");
				int columnIndexlat = cursor.getColumnIndex("lat");
				int columnIndexlon = cursor.getColumnIndex("lon");
				int columnIndexElevation = cursor.getColumnIndex("elevation");
				int columnIndexx20 = cursor.getColumnIndex("x20");
				int columnIndexy20 = cursor.getColumnIndex("y20");
				int columnIndexDescription = cursor.getColumnIndex("description");
				int columnIndexType = cursor.getColumnIndex("type");
				int columnIndexThumbnailUrl = cursor.getColumnIndex("thumbnailUrl");
				int columnIndexExternalUrl = cursor.getColumnIndex("externalUrl");

				int counter = 0;
				while (cursor.moveToNext()) {
					counter++;
					String identifier = cursor.getString(columnIndexIdentifier);
					long insertdate = cursor.getLong(columnIndexInsertdate);
					String name = cursor.getString(columnIndexName);
					double loadedLat = cursor.getDouble(columnIndexlat);
					double loadedLon = cursor.getDouble(columnIndexlon);
					double elevation = cursor.getDouble(columnIndexElevation);
					int loadedX20 = cursor.getInt(columnIndexx20);
					int loadedY20 = cursor.getInt(columnIndexy20);
					String description = cursor.getString(columnIndexDescription);
					String type = cursor.getString(columnIndexType);
					String thumbnailUrl = cursor.getString(columnIndexThumbnailUrl);
					String externalUrl = cursor.getString(columnIndexExternalUrl);

					// Rebuilds the object from stored values, keeping the stored pixel coordinates
					// so they are not computed again.
					PoiGeonames poi = new PoiGeonames(loadedLat, loadedLon, name, identifier);
					poi.setZoom20Values(loadedX20, loadedY20);
					poi.setElevation((float) elevation);
					poi.setLastUpdateTime(insertdate);
					poi.setDescription(description);
					poi.setType(type);
					poi.setThumbnailUrl(thumbnailUrl);
					poi.setExternalUrl(externalUrl);

					MapDataAndroid.getInstance().addPoi(poi);
				}
				cursor.close();
				// The count message appears only when "poi.autoload" is false (the default is
				// true), and it appears once for each file.
				if(!ConfigurationAndroid.getInstance().getBooleanValue("poi.autoload", true)) {
					Logger.info(CLASS_NAME, "run", "found "+counter+" entires");
					MapDataAndroid.getInstance().showOsdText(String.format(RalroVikApp.getStringStatic(R.string.DISP_POI_LOADED), counter));
				}
			}
		} catch (Throwable t) {
			// Any failure, even in a later file, is logged and shown as a toast; points already
			// added stay on the map.
			Logger.warn(CLASS_NAME, "run", t);
			GUI.makeToast("POI-Database: " + t.toString());
		}
		Logger.trace(CLASS_NAME, "run", "finished");
	}

	/**
	 * searchText must not be null. Each "*" becomes the SQL wildcard "%", and the pattern always
	 * gets a leading and trailing "%": "Ber*in" becomes "%Ber%in%", and "" becomes "%", which
	 * matches any non-null value. An underscore in the text is not escaped and acts as the
	 * single-character wildcard.
	 */
	public Vector<PoiGeonames> findPois(String searchText) {
		Vector<PoiGeonames> result = new Vector<PoiGeonames>();
		
		StringBuffer query;
		String searchTextFormated = searchText.replaceAll("\\*", "%");
		if(!searchTextFormated.startsWith("%"))
			searchTextFormated = "%"+searchTextFormated;
		if(!searchTextFormated.endsWith("%"))
			searchTextFormated = searchTextFormated+"%";
		Logger.debug(CLASS_NAME, "findPois", searchTextFormated);
		
		openDatabase();
		query = new StringBuffer()
			.append("SELECT * FROM poi ")
			.append("WHERE identifier like ? or name like ? or description like ? COLLATE NOCASE");
		Logger.debug(CLASS_NAME, "findPois", "query created: " + query);

		// Collects matches from all cached files in the table's iteration order, with no removal
		// of duplicates.
		for(SQLiteDatabase db : databases.values()) {
			Cursor cursor = db.rawQuery(query.toString(), new String[] { searchTextFormated, searchTextFormated, searchTextFormated });
			Logger.trace(CLASS_NAME, "findPois", "query executed");

			int columnIndexIdentifier = cursor.getColumnIndex("identifier");
			int columnIndexInsertdate = cursor.getColumnIndex("insertdate");
			int columnIndexName = cursor.getColumnIndex("name");
			int columnIndexlat = cursor.getColumnIndex("lat");
			int columnIndexlon = cursor.getColumnIndex("lon");
			int columnIndexElevation = cursor.getColumnIndex("elevation");
			int columnIndexx20 = cursor.getColumnIndex("x20");
			int columnIndexy20 = cursor.getColumnIndex("y20");
			int columnIndexDescription = cursor.getColumnIndex("description");
			int columnIndexType = cursor.getColumnIndex("type");
			int columnIndexThumbnailUrl = cursor.getColumnIndex("thumbnailUrl");
			int columnIndexExternalUrl = cursor.getColumnIndex("externalUrl");

			int counter = 0;
			while (cursor.moveToNext()) {
				counter++;
				String identifier = cursor.getString(columnIndexIdentifier);
				long insertdate = cursor.getLong(columnIndexInsertdate);
				String name = cursor.getString(columnIndexName);
				double loadedLat = cursor.getDouble(columnIndexlat);
				double loadedLon = cursor.getDouble(columnIndexlon);
				double elevation = cursor.getDouble(columnIndexElevation);
				int loadedX20 = cursor.getInt(columnIndexx20);
				int loadedY20 = cursor.getInt(columnIndexy20);
				String description = cursor.getString(columnIndexDescription);
				String type = cursor.getString(columnIndexType);
				String thumbnailUrl = cursor.getString(columnIndexThumbnailUrl);
				String externalUrl = cursor.getString(columnIndexExternalUrl);

				PoiGeonames poi = new PoiGeonames(loadedLat, loadedLon, name, identifier);
				poi.setZoom20Values(loadedX20, loadedY20);
				poi.setElevation((float) elevation);
				poi.setLastUpdateTime(insertdate);
				poi.setDescription(description);
				poi.setType(type);
				poi.setThumbnailUrl(thumbnailUrl);
				poi.setExternalUrl(externalUrl);

				result.add(poi);
			}
			cursor.close();
			Logger.debug(CLASS_NAME, "findPois", "found "+counter+" entries");
		}
		
		return result;
	}
	
	/**
	 * After this the handles are closed and the instance is dropped; the next getInstance builds a
	 * new object that reopens the files.
	 */
	public void finish() {
		for(SQLiteDatabase db : databases.values()) {
			if (db != null) {
				db.close();
			}
		}
		databases.clear();

		INSTANCE = null;
	}

	/**
	 * Deletes only from the default file. It matches by identifier when one is set; otherwise it
	 * removes every row with the same name. The transaction commits even when nothing was deleted,
	 * and that case is only logged.
	 */
	public void delete(Poi poi) {
		Logger.warn(CLASS_NAME, "delete", "poi: "+poi);
		SQLiteDatabase db = openDatabase();
		int deleteCount = 0;
		try {
			db.beginTransaction();
			if(poi.getIdentifier()!= null && poi.getIdentifier().length() > 0) {
				deleteCount = db.delete(TABLE_NAME_POI, "identifier=?", new String[]{poi.getIdentifier()});
			} else {
				Logger.warn(CLASS_NAME, "delete", "no identifier: "+poi);
				deleteCount = db.delete(TABLE_NAME_POI, "name=?", new String[]{poi.getName()});
			}
			if(deleteCount == 0) {
				Logger.warn(CLASS_NAME, "delete", "could not delete: "+poi);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
