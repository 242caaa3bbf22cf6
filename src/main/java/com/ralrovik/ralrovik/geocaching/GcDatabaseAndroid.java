/*
 * Keeps geocache points and their text logs in an SQLite database at the configured data directory
 * and moves them between that database, PoiGeoCache objects and the map data. Most operations
 * first call openDatabase, which opens the single shared handle in db once, creating or migrating
 * the schema, and every later call reuses it. insertOrUpdatePoi tries an INSERT, falls back to an
 * UPDATE by identifier, and then rewrites the cache's logs by deleting and reinserting them.
 * loadPoisAsync stores a position in fields and starts a thread whose run queries a square of
 * zoom-20 pixel coordinates around it and hands each row to MapDataAndroid. findPois runs a LIKE
 * search and returns the matching caches.
 */
package com.ralrovik.ralrovik.geocaching;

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
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.Vector;

public class GcDatabaseAndroid implements GcDatabase, Runnable, RalroVikConfigKeys
{
    private static final String CLASS_NAME = GcDatabaseAndroid.class.getName();
    /**
     * Created on first use by getInstance; the constructor is private, so all callers share this
     * one object and its db handle.
     */
    private static GcDatabaseAndroid INSTANCE = null;

    private static final String TABLE_NAME_GEOCACHING     = "geocache";
    private static final String TABLE_NAME_GEOCACHING_LOG = "geocachelog";

    
    /**
     * Shared by every method; stays null until openDatabase succeeds, and once set it is returned
     * as is without reopening or checking the path.
     */
    private SQLiteDatabase db = null;

    /**
     * Position for the next background load, written by loadPoisAsync and copied by run when it
     * starts; NaN until the first request.
     */
    private double loadLat  = Double.NaN;
    private double loadLon  = Double.NaN;
    /**
     * Set and tested inside run under the CLASS_NAME lock and cleared in run's finally block.
     */
    private boolean running = false;

    private GcDatabaseAndroid()
    {
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance.
     */
    public static synchronized GcDatabaseAndroid getInstance()
    {
        if (INSTANCE == null) {
            INSTANCE = new GcDatabaseAndroid();
        }
        return INSTANCE;
    }

    
    /**
     * Builds the path <ator.dataDir>/poi/geocaching.db, creating the poi directory if needed;
     * returns null without touching db when ator.dataDir is not configured. Callers ignore the
     * return value and read the db field instead.
     */
    private SQLiteDatabase openDatabase()
    {
        String dir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
        if (dir != null)
        {
            // With dataDir "/data" and '/' as separator, dir becomes "/data/poi/", and then
            // "/data/poi/geocaching.db" below.
            dir += File.separatorChar + "poi" + File.separatorChar;
            File destDir = new File(dir);
            if (!destDir.isDirectory())
            {
                destDir.mkdirs();
            }
            
            dir += "geocaching.db";
            Logger.debug(CLASS_NAME, "openDatabase", "try to open db: " + dir);
    
            return openDatabase(dir);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Opens the file only while db is null; an existing file only gets migrated, a new file gets
     * both tables and indexes created. Any exception is logged and the current db, possibly still
     * null, is returned.
     */
    private synchronized SQLiteDatabase openDatabase(String dbPath)
    {
        try
        {
            if (db != null)
            {
                Logger.trace(CLASS_NAME, "openDatabase", "database already open: " + dbPath);
            }
            else
            {
                File file = new File(dbPath);
                
                Logger.info(CLASS_NAME, "openDatabase", "try to open database: " + dbPath);
                // An existing file is taken to hold the tables already, so only the version check
                // runs for it.
                if (file.exists())
                {
                    db = SQLiteDatabase.openOrCreateDatabase(file, null);
                    Logger.info(CLASS_NAME, "openDatabase", "database opened: " + dbPath);

                    int version = db.getVersion();
                    Logger.debug(CLASS_NAME, "openDatabase", "version: " + version);

                    // Versions 0 and 1 both lack the owner column; adding it and setting version 2
                    // makes this branch run at most once per file.
                    if (version < 2)
                    {
                        Logger.info(CLASS_NAME, "openDatabase", "update table: add owner");
                        db.execSQL("ALTER TABLE " + TABLE_NAME_GEOCACHING + " ADD COLUMN owner TEXT");
                        db.setVersion(2);
                    }
                }
                else
                {
                    // openOrCreateDatabase creates the missing file here, so the schema must be
                    // built before any query runs.
                    db = SQLiteDatabase.openOrCreateDatabase(file, null);

                    if (db != null && db.isOpen())
                    {
                        Logger.info(CLASS_NAME, "openDatabase", "database opened: " + dbPath);

                        // A failure while creating the schema is logged as an existing table and
                        // the version is left unset.
                        try
                        {
                            // identifier is the primary key, so inserting a cache with an
                            // identifier already stored raises a constraint error, which
                            // insertOrUpdatePoi uses to switch to an update; x20 and y20 hold the
                            // zoom-20 pixel position that run filters on.
                            db.execSQL("create table " + TABLE_NAME_GEOCACHING + " ( " +
	                                   "  identifier TEXT primary key, " +
	                                   "  insertdate INTEGER, " +
	                                   "  name TEXT, " +
	                                   "  lat REAL, " +
	                                   "  lon REAL, " +
	                                   "  x20 INTEGER, " +
	                                   "  y20 INTEGER, " +
	                                   "  description TEXT, " +
	                                   "  hint TEXT, " +
	                                   "  type TEXT, " +
	                                   "  url TEXT, " +
	                                   "  container TEXT, " +
	                                   "  difficulty REAL, " +
	                                   "  terrain REAL, " +
	                                   "  state TEXT, " +
	                                   "  gcsource INTEGER, " +
	                                   "  foundbyuser INTEGER, " +
	                                   "  owner TEXT" +
	                                   ")");
                            // run's box query filters on x20 and y20, which these indexes cover.
                            db.execSQL("CREATE INDEX iclat ON " + TABLE_NAME_GEOCACHING + " ( lat )");
                            db.execSQL("CREATE INDEX iclon ON " + TABLE_NAME_GEOCACHING + " ( lon )");
                            db.execSQL("CREATE INDEX icx20 ON " + TABLE_NAME_GEOCACHING + " ( x20 )");
                            db.execSQL("CREATE INDEX icy20 ON " + TABLE_NAME_GEOCACHING + " ( y20 )");
                            
                            // Log rows get their own autoincrement identifier; fs_geocache_id
                            // holds the identifier text of the geocache they belong to.
                            db.execSQL("create table " + TABLE_NAME_GEOCACHING_LOG + " ( " +
	                                   "  identifier INTEGER primary key autoincrement, " +
	                                   "  insertdate INTEGER, " +
	                                   "  fs_geocache_id TEXT, " +
	                                   "  comment TEXT" +
	                                   ")");
                            db.execSQL("CREATE INDEX ili ON " + TABLE_NAME_GEOCACHING_LOG + " ( identifier )");
                            db.execSQL("CREATE INDEX ilc ON " + TABLE_NAME_GEOCACHING_LOG + " ( fs_geocache_id )");
                            
                            // A new file already has the owner column, so it is stamped version 2
                            // directly and skips the migration on later opens.
                            db.setVersion(2);

                            Logger.info(CLASS_NAME, "openDatabase", "table created");
                        }
                        catch (SQLiteException ex)
                        {
                            Logger.warn(CLASS_NAME, "openDatabase", "table already exists: " + ex.toString());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Catches everything so callers still get a return value; db can remain null
            // afterwards.
            Logger.warn(CLASS_NAME, "openDatabase", ex);
        }

        return db;
    }


    /**
     * Returns true when the cache was inserted or an existing row was updated, false on any other
     * failure. The insert and its logs share one transaction; the update path runs afterwards in
     * its own transaction, with logs written outside it.
     */
    public synchronized boolean insertOrUpdatePoi(PoiGeoCache geoCache)
    {
        boolean inserted = false;
        boolean failed = false;
        openDatabase();

        // A negative zoom-20 X is taken to mean the pixel values were never computed; they must be
        // set before storing because run finds caches only by x20 and y20.
        if (geoCache.getZoom20X() < 0)
        {
            geoCache.calculateZoom20Values();
        }
        
        Logger.debug(CLASS_NAME, "insertOrUpdatePoi", geoCache.toString());

        try
        {
            db.beginTransaction();

            SQLiteStatement statement = db.compileStatement("INSERT INTO " + TABLE_NAME_GEOCACHING + 
                    " (identifier, insertdate, name, lat, lon, x20, y20, description, hint, type, url, container, difficulty, terrain, state, gcsource, foundbyuser, owner)" +
                    "VALUES (?         , ?         , ?   , ?  , ?  , ?  , ?  , ?          , ?   , ?   , ?  , ?        , ?         , ?      , ?    , ?       , ?          , ?    )");

            statement.bindString(1, geoCache.getIdentifier());
            // insertdate is the write time in milliseconds since the epoch; readers load it back
            // as the last update time.
            statement.bindLong(2, System.currentTimeMillis());
            statement.bindString(3, geoCache.getName());
            statement.bindDouble(4, geoCache.getLatitude());
            statement.bindDouble(5, geoCache.getLongitude());
            statement.bindLong(6, geoCache.getZoom20X());
            statement.bindLong(7, geoCache.getZoom20Y());
            statement.bindString(8, geoCache.getDescription());
            statement.bindString(9, geoCache.getHint());
            statement.bindString(10, geoCache.getType());
            statement.bindString(11, geoCache.getExternalUrl());
            statement.bindString(12, geoCache.getContainer());
            statement.bindDouble(13, geoCache.getDifficulty());
            statement.bindDouble(14, geoCache.getTerrain());
            // The state column accepts NULL, so a missing state is stored as SQL NULL instead of
            // being passed to bindString.
            if (geoCache.getState() != null)
            {
                statement.bindString(15, geoCache.getState());
            }
            else
            {
                statement.bindNull(15);
            }
            // The source is stored as its enum ordinal and read back through setSource(int), so
            // reordering that enum's constants changes the meaning of rows already stored.
            statement.bindLong(16, geoCache.getSource().ordinal());
            // Stored as 0 or 1; readers treat any nonzero value as found.
            statement.bindLong(17, geoCache.isFoundByUser() ? 1 : 0);
            // bindString does not take null, so a missing owner is bound as null; any exception
            // here is caught below and makes the method return false.
            if (geoCache.getOwner() != null)
            {
                statement.bindString(18, geoCache.getOwner());
            }
            else
            {
                statement.bindNull(18);
            }

            // A duplicate identifier throws SQLiteConstraintException here; it is swallowed with
            // inserted and failed both still false, so the update path below runs.
            try
            {
                // executeInsert returns the new row id or -1; logs are written only on success,
                // inside the same transaction, so the row and its logs commit together.
                if (statement.executeInsert() != -1)
                {
                    // insert the logs
                    updateLogs(db, geoCache);
                    db.setTransactionSuccessful();
                    
                    Logger.debug(CLASS_NAME, "insertOrUpdatePoi", "inserted: " + geoCache);
                    inserted = true;
                }
                else
                {
                    Logger.warn(CLASS_NAME, "insertOrUpdatePoi", "could not insert: " + geoCache);
                }
            }
            catch (SQLiteConstraintException ex)
            {
                // already exists
            }
        }
        catch (Exception ex)
        {
            Logger.warn(CLASS_NAME, "insertOrUpdatePoi", ex);
            failed = true;
        }
        finally
        {
            // Without setTransactionSuccessful the insert is rolled back here, so a duplicate or a
            // failed log write leaves no partial row.
            db.endTransaction();
        }
        
        // failed is set only by exceptions other than the constraint error, and those skip the
        // update attempt.
        if (failed)
        {
            return false;
        }
        
        // Reached on a duplicate identifier or an insert that returned -1; the existing row is
        // updated instead.
        if (!inserted)
        {
            // maybe update?
            if (updatePoi(db, geoCache))
            {
                // Runs outside any transaction, so each log delete and insert here commits on its
                // own.
                updateLogs(db, geoCache);
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }


    /**
     * Overwrites every column except identifier for the row with the cache's identifier; commits
     * and returns true only when exactly one row changed, and returns false when db is null or
     * closed or no row matched.
     */
    private synchronized boolean updatePoi(SQLiteDatabase db, PoiGeoCache geoCache)
    {
        if (db != null && db.isOpen())
        {
            Logger.trace(CLASS_NAME, "updatePoi", "start:" + db.isReadOnly());
            try
            {
                db.beginTransaction();
                
                ContentValues updateMap = new ContentValues();
                
                // An update also refreshes insertdate, so it holds the last write time, not the
                // first insert.
                updateMap.put("insertdate", System.currentTimeMillis());
                updateMap.put("name", geoCache.getName());
                updateMap.put("lat", geoCache.getLatitude());
                updateMap.put("lon", geoCache.getLongitude());
                updateMap.put("x20", geoCache.getZoom20X());
                updateMap.put("y20", geoCache.getZoom20Y());
                updateMap.put("description", geoCache.getDescription());
                updateMap.put("hint", geoCache.getHint());
                updateMap.put("type", geoCache.getType());
                updateMap.put("url", geoCache.getExternalUrl());
                updateMap.put("container", geoCache.getContainer());
                updateMap.put("difficulty", geoCache.getDifficulty());
                updateMap.put("terrain", geoCache.getTerrain());
                updateMap.put("state", geoCache.getState());
                updateMap.put("gcsource", geoCache.getSource().ordinal());
                updateMap.put("foundbyuser", geoCache.isFoundByUser() ? 1 : 0);
                updateMap.put("owner", geoCache.getOwner());
                
                
                String table = TABLE_NAME_GEOCACHING;
                ContentValues values = updateMap;
                String whereClause = "identifier = ?";
                String[] whereArgs = { geoCache.getIdentifier() };
                // The identifier is passed as a bound argument, not written into the SQL text.
                int updated = db.update(table, values, whereClause, whereArgs);
                
                // Zero rows means no stored cache has this identifier; the transaction then ends
                // without being marked successful.
                if (updated != 1)
                {
                    Logger.warn(CLASS_NAME, "updatePoi", "could not update: " + geoCache.getIdentifier());
                }
                else
                {
                    db.setTransactionSuccessful();
                    Logger.debug(CLASS_NAME, "updatePoi", "upated: " + geoCache.getIdentifier());
                    return true;
                }
            }
            finally
            {
                db.endTransaction();
            }
        }

        return false;
    }
    
    /**
     * Each call starts a new thread; because run is synchronized on this instance, those threads
     * run their loads one after another.
     */
    @Override
    public void loadPoisAsync(double lat, double lon)
    {
        this.loadLat  = lat;
        this.loadLon  = lon;
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public synchronized void run()
    {
        try
        {
            // Test-and-set of running under a lock on the CLASS_NAME string.
            synchronized (CLASS_NAME)
            {
                if (running)
                {
                    return;
                }
                else
                {
                    running = true;
                }
            }
            
            // The request fields are copied once so the rest of the load uses a fixed position.
            double lat        = this.loadLat;
            double lon        = this.loadLon;
            Thread thread     = Thread.currentThread();
            int normalPrio    = Thread.NORM_PRIORITY;
            // NORM_PRIORITY is 5, so the loader runs at priority 1, the same as
            // Thread.MIN_PRIORITY.
            thread.setPriority(normalPrio - 4);

            Logger.debug(CLASS_NAME, "run", lat + "/" + lon);

            openDatabase();

            MapServer mapServer = new MapServer();
            
            // minLon and minLat hold the zoom-20 pixel x and y of the requested point, computed
            // with a default MapServer; the box below is centred on them.
            long minLon = MapCalculator.calcPixelX(mapServer, lon, 20);
            long minLat = MapCalculator.calcPixelY(mapServer, lat, 20);
            
            // half the search box edge in zoom 20 pixels
            long size    = (long) (Math.pow(2.0, 8.0) * 512.0);
            
            // size = 2^8 * 512 = 256 * 512 = 131072, so the box spans 262144 zoom-20 pixels per
            // side; the bounds are strict, so a cache lying exactly on an edge is left out.
            String sql   = "SELECT * FROM " + TABLE_NAME_GEOCACHING + " WHERE x20 > ? AND x20 < ? AND y20 > ? AND y20 < ?";
            
            // Each disabled provider limits results to the other identifier prefix; with both
            // disabled the two LIKE conditions exclude each other and no row matches. Both
            // settings default to allowed.
            if (!ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.allowed", true))
            {
                sql += " AND identifier like 'GC%'";
            }
            if (!ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.allowed", true))
            {
                sql += " AND identifier like 'OC%'";
            }
            
            Logger.debug(CLASS_NAME, "run", "query created: " + sql);
            
            // The bounds are bound as strings; comparing them with the INTEGER-affinity x20 and
            // y20 columns makes SQLite compare them as numbers. For minLon 1000000 the x range is
            // 868928 to 1131072.
            String[] params = new String[] { (minLon - size) + "", 
                                             (minLon + size) + "", 
                                             (minLat - size) + "", 
                                             (minLat + size) + "" };
            // db is null when no data directory is configured or the open failed; then nothing is
            // loaded and no message is shown.
            if (db != null)
            {
                Cursor cursor = db.rawQuery(sql, params);
                Logger.trace(CLASS_NAME, "run", "query executed");
                
                // Column positions are looked up once before the loop instead of once per row.
                int identifierIdx = cursor.getColumnIndex("identifier");
                int insertdateIdx = cursor.getColumnIndex("insertdate");
                int nameIdx       = cursor.getColumnIndex("name");
                int latIdx        = cursor.getColumnIndex("lat");
                int lonIdx        = cursor.getColumnIndex("lon");
                int x20Idx        = cursor.getColumnIndex("x20");
                int y20Idx        = cursor.getColumnIndex("y20");
                int descIdx       = cursor.getColumnIndex("description");
                int hintIdx       = cursor.getColumnIndex("hint");
                int typeIdx       = cursor.getColumnIndex("type");
                int urlIdx        = cursor.getColumnIndex("url");
                int containerIdx  = cursor.getColumnIndex("container");
                int difficIdx     = cursor.getColumnIndex("difficulty");
                int terrainIdx    = cursor.getColumnIndex("terrain");
                int stateIdx      = cursor.getColumnIndex("state");
                int gcSourceIdx   = cursor.getColumnIndex("gcsource");
                int foundIdx      = cursor.getColumnIndex("foundbyuser");
                int ownerIdx      = cursor.getColumnIndex("owner");
                
                int entries = 0;
                // Each row becomes a PoiGeoCache handed straight to the map data; nothing is
                // collected or returned. The cursor is closed after the loop.
                do
                {
                    // moveToNext is false at the end or on an empty result; with zero rows the
                    // loop ends at once and entries stays 0.
                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                    else
                    {
                        entries++;
                        
                        String  identifier = cursor.getString(identifierIdx);
                        long insertDate    = cursor.getLong(insertdateIdx);
                        String name        = cursor.getString(nameIdx);
                        double dbLat       = cursor.getDouble(latIdx);
                        double dbLon       = cursor.getDouble(lonIdx);
                        int    dbX20       = cursor.getInt   (x20Idx);
                        int    dbY20       = cursor.getInt   (y20Idx);
                        String description = cursor.getString(descIdx);
                        String hint        = cursor.getString(hintIdx);
                        String type        = cursor.getString(typeIdx);
                        String url         = cursor.getString(urlIdx);
                        String container   = cursor.getString(containerIdx);
                        float difficulty   = cursor.getFloat (difficIdx);
                        float terrain      = cursor.getFloat (terrainIdx);
                        String state       = cursor.getString(stateIdx);
                        int gcSource       = cursor.getInt   (gcSourceIdx);
                        int foundByUser    = cursor.getInt   (foundIdx);
                        String owner       = cursor.getString(ownerIdx);
        
                        PoiGeoCache geoCache = new PoiGeoCache(dbLat, dbLon, name, identifier);
                        
                        // The stored pixel values are restored, so a later insertOrUpdatePoi of
                        // this object does not recompute them.
                        geoCache.setZoom20Values(dbX20, dbY20);
                        geoCache.setLastUpdateTime(insertDate);
                        geoCache.setDescription(description);
                        geoCache.setHint(hint);
                        geoCache.setType(type);
                        geoCache.setExternalUrl(url);
                        geoCache.setContainer(container);
                        geoCache.setDifficulty(difficulty);
                        geoCache.setTerrain(terrain);
                        geoCache.setState(state);
                        geoCache.setSource(gcSource);
                        geoCache.setFoundByUser(foundByUser != 0);
                        geoCache.setOwner(owner);
                        
                        // addPoi is called from this background thread, once per row as it is
                        // read.
                        MapDataAndroid.getInstance().addPoi(geoCache);
                    }
                }
                while (true);
                cursor.close();
                
                // The count is shown only when poi.autoload is false (default true); with 3 rows
                // DISP_POI_LOADED is formatted with 3.
                if (!ConfigurationAndroid.getInstance().getBooleanValue("poi.autoload", true))
                {
                    Logger.info(CLASS_NAME, "run", "found " + entries + " entires");
                    MapDataAndroid.getInstance().showOsdText(String.format(RalroVikApp.getStringStatic(R.string.DISP_POI_LOADED), entries));
                }
            }
            Logger.trace(CLASS_NAME, "run", "finished");
        }
        catch (Throwable th)
        {
            Logger.error(CLASS_NAME, "run", th);
        }
        finally
        {
            // Cleared on every exit path, including after an error or the early return.
            running = false;
        }
    }

    /**
     * Deletes every stored log of the cache and then inserts the vector from the last element to
     * the first. The last element thus gets the lowest autoincrement id and the first the highest,
     * so getLogs, which orders by identifier desc, reads them back in the vector's order.
     */
    private static void updateLogs(SQLiteDatabase db, PoiGeoCache geoCache)
    {
        // simple: first delete all, then update all
        deleteLogs(db, geoCache);

        Vector<PoiGeoCacheLog> poiGeoCacheLogs = geoCache.getLogs();
        for (int i = poiGeoCacheLogs.size() -1; i >= 0; i--)
        {
            PoiGeoCacheLog geoCacheLog = poiGeoCacheLogs.elementAt(i);
            // Each log gets a fresh id because insertOrUpdateLog binds the identifier as NULL.
            insertOrUpdateLog(db, geoCacheLog);
        }
    }

    /**
     * Static synchronized methods lock on the class object, a different lock from the one taken by
     * the instance methods.
     */
    private static synchronized void deleteLogs(SQLiteDatabase db, PoiGeoCache geoCache)
    {
        String table = TABLE_NAME_GEOCACHING_LOG;
        String whereClause = "fs_geocache_id = ?";
        String[] whereArgs = { geoCache.getIdentifier() };
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * Opens the shared database, then delegates to the static overload with the db field.
     */
    private synchronized boolean insertOrUpdateLog(PoiGeoCacheLog geoCacheLog)
    {
        openDatabase();
        return insertOrUpdateLog(db, geoCacheLog);
    }

    // geocache log
    synchronized static boolean insertOrUpdateLog(SQLiteDatabase db, PoiGeoCacheLog geoCacheLog)
    {
        // Inserts a new log row; when the insert returns -1 or hits a constraint error, it tries
        // updateLog on the log's own identifier and returns that result.
        Logger.debug(CLASS_NAME, "insertOrUpdateLog", geoCacheLog.toString());

        SQLiteStatement statement = db.compileStatement("INSERT INTO " + TABLE_NAME_GEOCACHING_LOG + " (identifier, insertdate, fs_geocache_id, comment)" + 
                                                        "VALUES                          (?         , ?         , ?             , ?      )");

        // Binding NULL to the INTEGER PRIMARY KEY AUTOINCREMENT column makes SQLite assign the
        // next id.
        statement.bindNull(1);
        statement.bindLong(2, System.currentTimeMillis());
        // The cache id and text must be non-null: bindString rejects null and only
        // SQLiteConstraintException is caught below.
        statement.bindString(3, geoCacheLog.getCacheId());
        statement.bindString(4, geoCacheLog.getText());

        try
        {
            // -1 falls through to the update attempt below, as a caught constraint error does.
            if (statement.executeInsert() != -1)
            {
                Logger.debug(CLASS_NAME, "insertOrUpdateLog", "inserted: " + geoCacheLog);
                return true;
            }
            else
            {
                Logger.warn(CLASS_NAME, "insertOrUpdateLog", "could not insert: " + geoCacheLog);
            }
        }
        catch (SQLiteConstraintException ex)
        {
            // already exists
        }

        // maybe update?
        if (updateLog(db, geoCacheLog))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Rewrites insertdate, cache id and text of the row whose identifier equals the log's
     * identifier; true only when exactly one row changed, false when db is null or closed.
     */
    private synchronized static boolean updateLog(SQLiteDatabase db, PoiGeoCacheLog geoCacheLog)
    {
        if (db != null && db.isOpen())
        {
            Logger.trace(CLASS_NAME, "updateLog", "start");
            
            ContentValues updateMap = new ContentValues();
            
            updateMap.put("insertdate", System.currentTimeMillis());
            updateMap.put("fs_geocache_id", geoCacheLog.getCacheId());
            updateMap.put("comment", geoCacheLog.getText());
            
            String table               = TABLE_NAME_GEOCACHING_LOG;
            ContentValues values       = updateMap;
            // The identifier is concatenated into the SQL rather than bound; identifier 42 gives
            // "identifier = 42".
            String whereClause         = "identifier = " + geoCacheLog.getIdentifier();
            String whereArgs[]         = null;
            int updated = db.update(table, values, whereClause, whereArgs);

            if (updated != 1)
            {
                Logger.warn(CLASS_NAME, "updateLog", "could not update: " + geoCacheLog.getCacheId());
            }
            else
            {
                Logger.debug(CLASS_NAME, "updateLog", "upated: " + geoCacheLog.getCacheId());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the logs stored under the cache's identifier, highest log identifier first, and
     * attaches each one to geoCache through addLog.
     */
    public synchronized Vector<PoiGeoCacheLog> getLogs(PoiGeoCache geoCache)
    {
        Vector<PoiGeoCacheLog> pois = new Vector<PoiGeoCacheLog>();
        
        Logger.debug(CLASS_NAME, "getLogs", geoCache.toString());
        
        openDatabase();
        String sql   = "SELECT * FROM " + TABLE_NAME_GEOCACHING_LOG + " WHERE fs_geocache_id = ? order by identifier desc";
        
        Logger.debug(CLASS_NAME, "getLogs", "query created: " + sql);
        
        String[] params = new String[] { geoCache.getIdentifier() };
        Cursor cursor   = db.rawQuery(sql, params);
        Logger.trace(CLASS_NAME, "getLogs", "query executed");
        
        int identifierIdx = cursor.getColumnIndex("identifier");
        int commentIdx    = cursor.getColumnIndex("comment");
        
        do
        {
            if (!cursor.moveToNext())
            {
                break;
            }
            else
            {
                // The row identifier is kept on the log object so updateLog can target the same
                // row later.
                long dbIdent       = cursor.getLong(identifierIdx);
                String comment     = cursor.getString(commentIdx);
                
                PoiGeoCacheLog geoCacheLog = new PoiGeoCacheLog(geoCache, comment);
                geoCacheLog.setIdentifier(dbIdent);
                geoCache.addLog(geoCacheLog);
            }
        }
        while (true);
        
        Logger.trace(CLASS_NAME, "getLogs", "finished");
        return pois;
    }
    
    /**
     * Turns '*' wildcards into '%' and wraps the text in '%', so "GC1*" becomes "%GC1%"; empty
     * text becomes "%", which matches every non-null value. Matching rows are rebuilt as caches
     * and returned in a new vector.
     */
    public synchronized Vector<PoiGeoCache> findPois(String searchText)
    {
        Vector<PoiGeoCache> pois = new Vector<PoiGeoCache>();
        
        // replaceAll takes a regex, so the star is escaped to match a literal '*'.
        String searchString = searchText.replaceAll("\\*", "%");
        
        if (!searchString.startsWith("%"))
        {
            searchString = "%" + searchString;
        }
        if (!searchString.endsWith("%"))
        {
            searchString += "%";
        }

        Logger.debug(CLASS_NAME, "findPois", searchString);
        
        openDatabase();
        // Matches identifier, name or description; SQLite's LIKE already ignores ASCII case.
        String sql   = "SELECT * FROM " + TABLE_NAME_GEOCACHING + " WHERE identifier like ? or name like ? or description like ? COLLATE NOCASE";
        
        Logger.debug(CLASS_NAME, "findPois", "query created: " + sql);
        
        // The same pattern is bound to all three placeholders.
        String[] params = new String[] { searchString, searchString, searchString };
        Cursor cursor   = db.rawQuery(sql, params);
        Logger.trace(CLASS_NAME, "findPois", "query executed");
        
        int identifierIdx = cursor.getColumnIndex("identifier");
        int insertdateIdx = cursor.getColumnIndex("insertdate");
        int nameIdx       = cursor.getColumnIndex("name");
        int latIdx        = cursor.getColumnIndex("lat");
        int lonIdx        = cursor.getColumnIndex("lon");
        int x20Idx        = cursor.getColumnIndex("x20");
        int y20Idx        = cursor.getColumnIndex("y20");
        int descIdx       = cursor.getColumnIndex("description");
        int hintIdx       = cursor.getColumnIndex("hint");
        int typeIdx       = cursor.getColumnIndex("type");
        int urlIdx        = cursor.getColumnIndex("url");
        int containerIdx  = cursor.getColumnIndex("container");
        int difficIdx     = cursor.getColumnIndex("difficulty");
        int terrainIdx    = cursor.getColumnIndex("terrain");
        int stateIdx      = cursor.getColumnIndex("state");
        int gcSourceIdx   = cursor.getColumnIndex("gcsource");
        int foundIdx      = cursor.getColumnIndex("foundbyuser");
        int ownerIdx      = cursor.getColumnIndex("owner");
        
        int entries = 0;
        do
        {
            if (!cursor.moveToNext())
            {
                break;
            }
            else
            {
                entries++;
                
                String  identifier = cursor.getString(identifierIdx);
                long insertDate    = cursor.getLong(insertdateIdx);
                String name        = cursor.getString(nameIdx);
                double dbLat       = cursor.getDouble(latIdx);
                double dbLon       = cursor.getDouble(lonIdx);
                int    dbX20       = cursor.getInt   (x20Idx);
                int    dbY20       = cursor.getInt   (y20Idx);
                String description = cursor.getString(descIdx);
                String hint        = cursor.getString(hintIdx);
                String type        = cursor.getString(typeIdx);
                String url         = cursor.getString(urlIdx);
                String container   = cursor.getString(containerIdx);
                float difficulty   = cursor.getFloat (difficIdx);
                float terrain      = cursor.getFloat (terrainIdx);
                String state       = cursor.getString(stateIdx);
                int gcSource       = cursor.getInt   (gcSourceIdx);
                int foundByUser    = cursor.getInt   (foundIdx);
                String owner       = cursor.getString(ownerIdx);

                PoiGeoCache geoCache = new PoiGeoCache(dbLat, dbLon, name, identifier);
                geoCache.setZoom20Values(dbX20, dbY20);
                geoCache.setLastUpdateTime(insertDate);
                geoCache.setDescription(description);
                geoCache.setHint(hint);
                geoCache.setType(type);
                geoCache.setExternalUrl(url);
                geoCache.setContainer(container);
                geoCache.setDifficulty(difficulty);
                geoCache.setTerrain(terrain);
                geoCache.setState(state);
                geoCache.setSource(gcSource);
                geoCache.setFoundByUser(foundByUser != 0);
                geoCache.setOwner(owner);

                // Unlike run, matches are collected and returned instead of being handed to the
                // map data.
                pois.add(geoCache);
            }
        }
        while (true);
        cursor.close();
        
        Logger.debug(CLASS_NAME, "findPois", "found " + entries + " entries");
        return pois;
    }

    /**
     * Deletes the geocache row with the given identifier inside a transaction and logs a warning
     * when nothing was removed.
     */
    public void delete(Poi geoCache)
    {
        openDatabase();

        try
        {
            db.beginTransaction();

            int deletesNum = 0;
            // A null or empty identifier skips the delete and leaves deletesNum at 0, so both
            // warnings are logged.
            if (geoCache.getIdentifier() != null && geoCache.getIdentifier().length() > 0)
            {
                deletesNum = db.delete(TABLE_NAME_GEOCACHING, "identifier=?", new String[] { geoCache.getIdentifier() } );
            }
            else
            {
                Logger.warn(CLASS_NAME, "delete", "no identifier: " + geoCache);
            }
            if (deletesNum == 0)
            {
                Logger.warn(CLASS_NAME, "delete", "could not delete: " + geoCache);
            }

            // Committed even when no row was deleted.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }
}
