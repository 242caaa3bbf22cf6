/*
 * Keeps one open SQLite database per map layer file and serves tile image reads and writes against
 * a table named image, keyed by identifier. selectImageFromDb and insertOrUpdate each get their
 * database through openDatabase, which caches handles in openDatabases under that map's lock, so
 * closeAllDatabases forces the next call to reopen the file. A read sets the layer's state and
 * bytes. When the query fails, the file is either moved aside or the user is shown a one-time
 * dialog that offers to delete it. A corrupt-database exception leads to restoring a backup copy
 * that openDatabase may have written earlier. Construction registers the singleton and starts a
 * thread running this object.
 */
package com.ralrovik.ralrovik.map;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.view.View;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public class MapImageDatabaseAndroid extends MapImageDatabase implements Runnable, RalroVikConfigKeys {
    private static final String CLASS_NAME = MapImageDatabaseAndroid.class.getName();
    private static MapImageDatabaseAndroid INSTANCE = null;
    /**
     * Maps a database file path to its open handle; all lookups, inserts and clearing go through
     * synchronized blocks on this map.
     */
    HashMap<String, SQLiteDatabase> openDatabases = new HashMap<String, SQLiteDatabase>();
    /**
     * Holds the file paths for which the maybe-corrupt dialog was already shown, so each file
     * prompts the user at most once while this instance lives.
     */
    HashSet<String> corruptRequesterShown = new HashSet<String>();

    /**
     * starts the worker thread
     */
    public MapImageDatabaseAndroid() {
    	// getInstance returns whichever instance was constructed last, and returns null again
    	// after finish.
    	MapImageDatabaseAndroid.INSTANCE = this;
        new Thread(this).start();
        Logger.info(CLASS_NAME, "MapImageDatabase", "started");
    }

    /**
     * singleton for android imagedB
     */
    public synchronized static MapImageDatabaseAndroid getInstance() {
		return INSTANCE;
	}

	/**
     * calls superclass
     * bitmap allready in Intent
     */
    protected void onImageFetchedFromInet(Intent intent) {
        Logger.trace(CLASS_NAME, "onImageFetchedFromInet", "start");
        // The bitmap arrives as the Serializable BITMAP extra and is handed unchanged to the
        // overload that takes that value.
        Serializable dataBitmap = intent.getSerializableExtra("BITMAP");
        onImageFetchedFromInet(dataBitmap);
    }

    /**
	 * closes all open databases
	 */
    public void closeAllDatabases() {
		synchronized(openDatabases) {
			// A failing close is swallowed, so the remaining handles still get closed and the map
			// is still cleared.
			for(SQLiteDatabase db : openDatabases.values()) {
				try {
					db.close();
				} catch(Throwable e) { }
			}
			openDatabases.clear();
		}
	}    

    /**
     * looks up the image of the layer in its database
     */
    public void selectImageFromDb(MapImageLayer layer) {

        // The state starts as not found, so every early return below leaves the layer marked that
        // way unless a row with data was read.
        layer.setState(MapImageLayer.State.DB_NOT_FOUND);
        try {
            SQLiteDatabase db = openDatabase(layer);
            if(db == null || !db.isOpen()) {
                GUI.makeToast(RalroVikText.getText(RalroVikText.DATABASE_COULD_NOT_OPEN) + ":\n" + layer.getDbName());
                Logger.warn(CLASS_NAME, "selectImageFromDb", "could not open database: " + layer.getDbName());
                return;
            }
            selectCounter++;

            Cursor result = null;
            if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "selectImageFromDb", "look for: " + layer.getDbKey());
            try {
            	// Selects the data blob and the insertdate column for the layer's key; identifier
            	// is the table's primary key, so at most one row can match.
            	result = db.query("image", new String[] { "data", "insertdate" }, "identifier = ?", new String[] { layer.getDbKey() }, null, null, null, null);
            }
            catch(SQLiteException sle) {
              try {
            	Logger.warn(CLASS_NAME, "selectImageFromDb", RalroVikText.getText(RalroVikText.DATABASE_COULD_NOT_SELECT) + ":\n" + layer.getDbName());
            	Logger.warn(CLASS_NAME, "selectImageFromDb", sle);
              	// With map.db.rename set, the file is moved aside or deleted; otherwise the user
              	// is asked. Both branches first close all open handles so the file is not held
              	// open while it is renamed or deleted.
              	boolean dbRename = RalroVikFactory.getInstance().getConfig().getBooleanValue("map.db.rename", false);
                if(dbRename) {
                   	String dataDir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
                   	if(dataDir != null) {
                   		closeAllDatabases();
                		String layerDir = dataDir + File.separatorChar + "layer" + File.separatorChar;
                		String dbName = layerDir + layer.getDbName();
                		File originalFile = new File(dbName);
                		boolean renamed = false;
                		// Tries the suffixes .0, .1 and .2 on the file name, attempting a rename
                		// only onto targets that do not exist yet; if renamed is false after the
                		// loop, the file is deleted instead.
                		for(int i=0; i<3; i++) {
                			String targetFileName = dbName + "." + i;
                			File targetFile = new File(targetFileName);
                			if(!targetFile.exists()) {
                				renamed = originalFile.renameTo(targetFile);
                				if(renamed) {
                					Logger.warn(CLASS_NAME, "selectImageFromDb", "renamed file: " + dbName + "to:" + targetFileName);
                					GUI.showInformation(RalroVikText.getText(RalroVikText.DATABASE_RENAME) + ":\n" + dbName + "to:\n" +  targetFileName);
                				}
                			}
                		}
                		if(!renamed) {
                			boolean deleted = originalFile.delete();
                			if(deleted) GUI.makeToast(RalroVikText.getText(RalroVikText.DATABASE_DELETE)+ ":\n"+ dbName, GUI.ToastLength.LONG);
                		}
                   	}
                }
                else {
                	String dataDir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
                   	if(dataDir != null) {
                   		closeAllDatabases();
                		String layerDir = dataDir + File.separatorChar + "layer" + File.separatorChar;
                		String dbFilename = layerDir + layer.getDbName();
                		// The path is recorded before the dialog is shown, so later failing
                		// queries on the same file don't raise the dialog again, even if the user
                		// dismissed it.
                		if(!corruptRequesterShown.contains(dbFilename)) {
                			corruptRequesterShown.add(dbFilename);
                			YesNoDialog dia = new YesNoDialog(RalroVikText.getText(RalroVikText.DATABASE_MAYBE_CORRUPT) + "\n" + dbFilename);
                			dia.setNegativeIcon("b_trash96");
                			// The negative button, shown with a trash icon, is the one that
                			// deletes the file.
                			dia.setNoListener(new View.OnClickListener() {
    							
    							@Override
    							public void onClick(View v) {
    								Logger.warn(CLASS_NAME, "selectImageFromDb::onClick", "delete file: " + dbFilename);
    								new File(dbFilename).delete();
    							}
    						});
                			dia.show();
                		}
                   	}
                }
              }
              catch(Exception e) {
            	Logger.warn(CLASS_NAME, "selectImageFromDb", e);
              }
            }
            
            try {
                // result stays null when the query threw, so that path ends here with the layer
                // still marked not found.
                if (result != null && result.moveToNext()) {
                	byte[] bbuf = result.getBlob(0);
                	// A null or empty blob counts as no image and keeps the not found state.
                	if(bbuf == null || bbuf.length == 0) {
                		Logger.warn(CLASS_NAME, "selectImageFromDb", "no data: " + layer);
                		return;
                	}
                    layer.setBitmapBytes(bbuf);
                    layer.setState(MapImageLayer.State.DB_FOUND);
                    // A value of 0 or below disables expiry. For example, with 7 days the limit is
                    // 7*24*60*60*1000 = 604,800,000 ms; a row inserted 8 days ago is past it, so
                    // its layer becomes DB_NEED_UPDATE while keeping the bytes it was just given.
                    // The product is computed in long because maxImageAgeInDays is a long.
                    long maxImageAgeInDays = RalroVikFactory.getInstance().getConfig().getLongValue("map.db.image.maxDays", 0L);
                    if(maxImageAgeInDays > 0) {
                    	long insertDate = result.getLong(1);
                		if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "selectImageFromDb", "refetch image" + System.currentTimeMillis() + "/" + insertDate + "->" + (System.currentTimeMillis() - insertDate) );
                		if(System.currentTimeMillis() - insertDate > maxImageAgeInDays * 24 * 60 * 60 * 1000) {
                			layer.setState(MapImageLayer.State.DB_NEED_UPDATE);
                			Logger.debug(CLASS_NAME, "selectImageFromDb", "update needed");
                		}
                    }
                } else {
                	if(Logger.isDebugEnabled(CLASS_NAME)) Logger.debug(CLASS_NAME, "selectImageFromDb", "no row found: " + layer);
                }
            
            }
            finally {
                // The cursor is closed on every path, including the early return for empty data.
                if(result != null) result.close();
            }
        }
        catch(SQLiteDatabaseCorruptException sqdc) {
        	// Thrown from opening or querying a damaged file. restoreDbBackup only copies back a
        	// backup larger than 13 KB, so a missing or small backup just logs a warning.
        	Logger.warn(CLASS_NAME, "selectImageFromDb", sqdc.toString());
        	String dbFilename = getDbFilename(layer);
        	if(dbFilename != null) {
	        	try {
					restoreDbBackup(dbFilename);
				} catch (IOException e) {
					Logger.warn(CLASS_NAME, "selectImageFromDb", e);
				}
        	}
        }
    }

    
    
    /**
     * creates or updates a layer
     */
    public boolean insertOrUpdate(MapImageLayer layer, byte[] data) {
        // A null data array throws here rather than returning false.
        if(data.length == 0) {
        	Logger.warn(CLASS_NAME, "insertOrUpdate", "no data");
        	return false;
        }
        
        SQLiteDatabase db = openDatabase(layer);
        if(db == null || !db.isOpen()) {
            GUI.makeToast(RalroVikText.getText(RalroVikText.DATABASE_COULD_NOT_OPEN) + ":\n" + layer.getDbName());
            Logger.warn(CLASS_NAME, "insertOrUpdate", "could not open database: " + layer.getDbName());
            return false;
        }
        
        storeCounter++;
    	try {
	    	db.beginTransaction();
	    	
	    	// Tries a plain insert first; a duplicate identifier violates the primary key and
	    	// throws SQLiteConstraintException.
	    	SQLiteStatement ss = db.compileStatement("INSERT INTO image (identifier, insertdate, data) VALUES (?, ?, ?)");
	    	ss.bindString(1, layer.getDbKey());
	    	ss.bindLong(2, System.currentTimeMillis());
	    	ss.bindBlob(3, data);
	    	try {
		    	// executeInsert returns the new row id, or -1 when no row was inserted; in that
		    	// case the code also falls through to update.
		    	long id = ss.executeInsert();
		    	if(id == -1) {
		    		Logger.warn(CLASS_NAME, "insertOrUpdate", "could not insert: " + layer);
		    	}
		    	else {  // all ok
		    		db.setTransactionSuccessful();
		    		Logger.debug(CLASS_NAME, "insertOrUpdate", "inserted: " + layer);
		    		return true;
		    	}
	    	}
	    	catch(SQLiteConstraintException sqce) {
	    		// row already exists, updated below
	    	}
    	}
    	finally {
    		// Without setTransactionSuccessful, the insert transaction is rolled back here, and it
    		// has ended before update opens its own transaction on the same handle.
    		db.endTransaction();
    	}
    	
    	// Reached only when the insert did not succeed; replaces the existing row's data and
    	// insert date.
    	boolean updated = update(db, layer.getDbKey(), data);
    	if(updated) return true;
    	
    	return false;
    }

	private boolean update(SQLiteDatabase db, String key, byte[] data) {
		if(data.length == 0) {
        	Logger.warn(CLASS_NAME, "update", "no data");
        	return false;
        }
        
        if(db == null || !db.isOpen()) {
        	return false;
        }
        
        Logger.trace(CLASS_NAME, "update", "start");
		
    	try {
	    	db.beginTransaction();
	    	
	    	ContentValues values = new ContentValues();
	    	values.put("insertdate", System.currentTimeMillis());
	    	values.put("data", data);
	    	
	    	// Success requires exactly one changed row. Zero rows means no row with this key
	    	// exists, and the transaction is then rolled back.
	    	int changes = db.update("image", values, "identifier = ?", new String[] { key });
	    	if(changes == 1) { // all ok
	    		db.setTransactionSuccessful();
	    		Logger.debug(CLASS_NAME, "update", "upated: " + key);
	    		return true;
	    	}
	    	else Logger.warn(CLASS_NAME, "update", "could not update: " + key);
    	}
    	finally {
    		db.endTransaction();
    	}
		return false;
	}    
    
	private SQLiteDatabase openDatabase(MapImageLayer layer) {
    	// getDbFilename may return null; the caller then sees no database and reports that it
    	// could not open one.
    	String dbFilename = getDbFilename(layer);
    	if(dbFilename == null) return null;
    	Logger.debug(CLASS_NAME, "openDatabase", "try to open db: " + dbFilename);
    	return openDatabase(dbFilename);
    }
	
	
	private SQLiteDatabase openDatabase(String dbFilename) {
		synchronized(openDatabases) {
			// A cached handle is returned as is, without checking that it is still open; both
			// callers check isOpen themselves.
			SQLiteDatabase ret = openDatabases.get(dbFilename);
			if(ret != null) {
				if (Logger.isTraceEnabled(CLASS_NAME)) Logger.trace(CLASS_NAME, "openDatabase", "database already open: " + dbFilename);
			}
			else {
				File file = new File(dbFilename);
				Logger.info(CLASS_NAME, "openDatabase", "try to open database: " + dbFilename);
				if(file.exists()) {
		            boolean doBackup = RalroVikFactory.getInstance().getConfig().getBooleanValue("db.autobackup", false);
		            // Files of 13 * 1024 = 13,312 bytes or less are not backed up, and with
		            // db.autobackup unset no backup is made at all.
		            if(doBackup && file.isFile() && file.length() > 13 * 1024) {
		            	try {
							com.ralrovik.libator.Util.backupFile(dbFilename);
						} catch (IOException e) {
							Logger.warn(CLASS_NAME, "openDatabase", "could not backup file: " + dbFilename);
						}
		            }
					// An existing file is assumed to hold the image table already, so no create
					// statement runs for it.
					ret = SQLiteDatabase.openOrCreateDatabase(file, null);
					disableJournal(ret);
					openDatabases.put(dbFilename, ret);
					Logger.info(CLASS_NAME, "openDatabase", "database opened: " + dbFilename);
				}
				else {
					// The file does not exist yet, so openOrCreateDatabase creates it and the
					// image table is created next; identifier is the primary key that
					// insertOrUpdate relies on to detect existing rows.
					ret = SQLiteDatabase.openOrCreateDatabase(file, null);
		            if(ret != null && ret.isOpen()) {
		            	Logger.info(CLASS_NAME, "openDatabase", "database opened: " + dbFilename);
		            	disableJournal(ret);
		            	openDatabases.put(dbFilename, ret);
						try {
					    	ret.execSQL("create table image (identifier varchar(128) primary key, insertdate timestamp, data blob )");
						}
						catch(SQLiteException sqle) {
							Logger.trace(CLASS_NAME, "openDatabase", "table already exists: " + sqle.toString());
						}	
		            }
				}
			}
			return ret;
		}
	}

	/**
	 * disables the journal file unless map.db.journal is set
	 */
	private void disableJournal(SQLiteDatabase db) {
		if(db != null) {
			boolean doJournal = RalroVikFactory.getInstance().getConfig().getBooleanValue("map.db.journal", false);
			if(!doJournal) {
				Cursor c = db.rawQuery("PRAGMA journal_mode=OFF", null);
				c.moveToNext();
				Logger.info(CLASS_NAME, "disableJournal", c.getString(0));
				c.close();
			}
		}
	}
    
	private void restoreDbBackup(String dbFilename) throws IOException {
		// The backup must exist as a regular file larger than 13,312 bytes, the same size limit
		// openDatabase uses before making a backup.
		File backupFile = new File(dbFilename + com.ralrovik.libator.Util.BACKUP_EXTENSION);
		if(backupFile.exists() && backupFile.isFile() && backupFile.length() > 13 * 1024) {
			com.ralrovik.libator.Util.restoreFile(dbFilename);
		}
		else Logger.warn(CLASS_NAME, "restoreDbBackup", "no backup found: " + dbFilename);
	}
	
    /**
     * should be called for shutdown
     */
    public void finish() {
    	super.finish();
    	// Clears the singleton so that getInstance returns null after shutdown.
    	INSTANCE = null;
    }

}
