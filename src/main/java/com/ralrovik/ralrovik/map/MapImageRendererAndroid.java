/*
 * Renders map tiles from a mapsforge map file into PNG byte arrays on Android. A single instance,
 * created when the class loads, sets up the Android graphic factory and starts a minimum-priority
 * thread that runs this object. openDatabase must run before renderImage, because it sets the map
 * file, theme, 256-pixel display model and database renderer. Until those are set, renderImage
 * returns null. The render-theme future is built on the first render, and rebuilt when the
 * "map.render.theme" configuration value changes; openDatabase and renderImage are synchronized,
 * valueChanged is not.
 */
package com.ralrovik.ralrovik.map;

import android.graphics.Bitmap;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.ConfigurationValueChangedListener;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.ByteArrayOutputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.FixedTileSizeDisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class MapImageRendererAndroid extends MapImageRenderer implements ConfigurationValueChangedListener, RalroVikConfigKeys, Runnable {

	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = MapImageRendererAndroid.class.getName();
	
	/**
	 * Built eagerly, so the graphic factory setup and the worker thread start happen the first
	 * time the class is used.
	 */
	private static MapImageRendererAndroid INSTANCE = new MapImageRendererAndroid();

	/**
	 * returns the current Instance.
	 */
	public static synchronized MapImageRendererAndroid getInstance() {
		// Runs only if INSTANCE is null at call time; the method lock stops two callers from each
		// building a renderer and starting a worker thread.
		if (INSTANCE == null) {
			INSTANCE = new MapImageRendererAndroid();
		}
		return INSTANCE;
	}

	/**
	 * this return method can be used, if the instance may be or is not yet
	 * initialized.
	 * 
	 * @return number of images in image render queue.
	 */
	public static int getStaticRenderSize() {
		// Not synchronized: it reads INSTANCE once for the check and once for the call.
		if (INSTANCE == null) {
			return 0;
		} else {
			return INSTANCE.getRenderSize();
		}

	}

	protected MapImageRendererAndroid() {
		try {
			// Must precede any use of AndroidGraphicFactory.INSTANCE in openDatabase, valueChanged
			// and renderImage.
			AndroidGraphicFactory.createInstance(RalroVikApp.getApp());
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			Logger.warn(CLASS_NAME, "MapImageRendererAndroid", "created");
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "MapImageRendererAndroid", e);
			GUI.makeToast(e.toString());
		}
	}

	/**
	 * open an existing mapforge renderer db
	 */
	@Override
	synchronized public void openDatabase(String mapName) {
		// check that we do not reopen a db we already have opened
		if (this.mapName.equals(mapName)) {
			// Returning early keeps the current renderer and file, so repeated calls with the same
			// name are cheap.
			Logger.info(CLASS_NAME, "openDatabase", "map did not change: "+mapName);
			return;
		}

		this.mapName = mapName;

		mapFile = getMapFile(mapName);

		// An existing theme is kept across map changes; only valueChanged replaces it.
		if (theme == null) {
			theme = new MapTheme();
		}

		// 256 matches the tile size used in renderImage, so model and tiles agree on pixel size.
		model = new FixedTileSizeDisplayModel(256);

		Logger.warn(CLASS_NAME, "openDatabase", "db: " + mapFile);
		// The cache passed in never reports a hit, so every job is rendered from the map data
		// instead of being looked up.
		databaseRenderer = new DatabaseRenderer(new MapFile(mapFile), AndroidGraphicFactory.INSTANCE, new MapsForgeTileCacheFake(), null, true, true, null);
	}

	@Override
	public void valueChanged(String key, String value) {
		// Other keys are ignored.
		if ("map.render.theme".equals(key)) {
			Logger.warn(CLASS_NAME, "valueChanged", key+"="+value);
			theme = new MapTheme();

			// The old future is dropped so the branch below builds a new one from the new theme.
			if (rtfThread != null) {
				try {
					rtfThread.stop();
					Logger.info(CLASS_NAME, "valueChanged", "rtfThread stopped");
				} catch (Throwable e) {
					Logger.warn(CLASS_NAME, "valueChanged", e);
				}
				rtf = null;
			}

			if (rtf == null) {
				rtf = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, model);
				rtfThread = new Thread(rtf);
				rtfThread.start();
				Logger.warn(CLASS_NAME, "valueChanged", "renderer started");
			}
		}
	}

	/**
	 * Written by both valueChanged and renderImage and always set as a pair: a non-null rtf comes
	 * with a started rtfThread.
	 */
	RenderThemeFuture rtf = null;
	Thread rtfThread = null;
	
	@Override
	synchronized public byte[] renderImage(int x, int y, int zoom) {
		try {
			if (theme == null || databaseRenderer == null || mapFile == null || model == null) {
				Logger.warn(CLASS_NAME, "renderImage", "can not render. some values are null.");
				return null;
			}

			// The theme is parsed on its own thread the first time a tile is rendered.
			if (rtf == null) {
				rtf = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, model);
				rtfThread = new Thread(rtf);
				rtfThread.start();
				Logger.warn(CLASS_NAME, "renderImage", "renderer started");
			}

			// The zoom is cast to byte, so 14 stays 14 but 300 wraps to 44.
			Tile tile = new Tile(x, y, (byte) zoom, 256);

			// build job
			MapFile jobMapFile = new MapFile(mapFile);
			// Each job gets its own MapFile, closed in the finally block even if rendering throws.
			// The constants are text scale 1, not transparent, not labels-only.
			RendererJob rjob = new RendererJob(tile, jobMapFile, rtf, model, 1, false, false);

			TileBitmap bitmap;
			try {
				bitmap = this.databaseRenderer.executeJob(rjob);
			} finally {
				jobMapFile.close();
			}
			if (bitmap != null) {
				Logger.debug(CLASS_NAME, "renderImage", "height: " + bitmap.getHeight()+" " +bitmap.getClass().getName());
				
				Bitmap aBitmap = AndroidGraphicFactory.getBitmap(bitmap);
				ByteArrayOutputStream buf = new ByteArrayOutputStream();

				// The Android bitmap is compressed losslessly into the in-memory buffer; its bytes
				// are the return value.
				aBitmap.compress(Bitmap.CompressFormat.PNG, 100, buf);
				
				// Releases this method's reference to the mapsforge bitmap after its pixels are
				// copied out.
				bitmap.decrementRefCount();
				return buf.toByteArray();
			} else
				Logger.warn(CLASS_NAME, "renderImage", "no bitmap");
		} catch (Throwable e) {
			// Any error, including Throwable, is logged and the method falls through to return
			// null.
			Logger.warn(CLASS_NAME, "renderImage", e.toString(),e);
		}

		return null;
	}


}
