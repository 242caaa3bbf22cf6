package com.ralrovik.ralrovik;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** POI database files (poi*.db) as an earlier run or a download leaves them, and what they hold. */
final class PoiRows {
	private PoiRows() {
	}

	/** Writes rows {identifier, name, lat, lon, type, description} into a new POI database file (poi*.db). */
	static void write(File file, String[]... rows) {
		// The poi table: the shared columns plus thumbnail, external URL and elevation.
		write(file, "poi", "thumbnailUrl TEXT, externalUrl TEXT, elevation REAL", rows);
	}

	/** The same rows as geocaches in a geocaching.db of the first schema (no owner column yet). */
	static void writeCaches(File file, String[]... rows) {
		write(file, "geocache", "hint TEXT, url TEXT, container TEXT, difficulty REAL, terrain REAL, state TEXT,"
				+ " gcsource INTEGER, foundbyuser INTEGER", rows);
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			// The log table starts empty.
			db.execSQL("create table geocachelog (identifier INTEGER primary key autoincrement, insertdate INTEGER,"
					+ " fs_geocache_id TEXT, comment TEXT)");
		}
	}

	private static void write(File file, String table, String moreColumns, String[]... rows) {
		// Creates the poi directory when the file is the first one in it.
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			// identifier uses collate nocase, so two rows differing only in case make
			// insertOrThrow throw.
			db.execSQL("create table " + table + " (identifier TEXT primary key collate nocase, insertdate INTEGER,"
					+ " name TEXT, lat REAL, lon REAL, x20 INTEGER, y20 INTEGER, description TEXT, type TEXT, " + moreColumns + ")");
			for (String[] r : rows) {
				double lat = Double.parseDouble(r[2]);
				double lon = Double.parseDouble(r[3]);
				ContentValues v = new ContentValues();
				v.put("identifier", r[0]);
				v.put("insertdate", 0);
				v.put("name", r[1]);
				v.put("lat", lat);
				v.put("lon", lon);
				// web mercator pixels at zoom 20, 256 px tiles
				v.put("x20", (long) Math.floor((lon + 180) / 360 * 256 * (1 << 20) + 0.5));
				double r2 = Math.toRadians(lat);
				// y grows southwards. Latitude 0 also gives 134217728.
				v.put("y20", (long) Math.floor(256 * (1 - Math.log(Math.tan(r2) + 1 / Math.cos(r2)) / Math.PI) / 2 * (1 << 20) + 0.5));
				v.put("description", r[5]);
				v.put("type", r[4]);
				db.insertOrThrow(table, null, v);
			}
		}
	}

	/** "identifier name description" of every row, in identifier order. */
	static List<String> read(File file) {
		List<String> rows = new ArrayList<>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select identifier, name, description from poi order by identifier", null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
			}
		}
		return rows;
	}
}
