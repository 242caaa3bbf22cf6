/*
 * A Mapsforge DatabaseRenderer that reads one map file. It uses this package's MapsForgeTileCache,
 * a tile-based label store created with 0, and two true flags with a null last argument.
 * Constructing it logs the VERSION string at warning level.
 */
package com.ralrovik.ralrovik.map;

import com.ralrovik.libator.Logger;

import java.io.File;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.reader.MapFile;

public class DatabaseRendererMapsforge extends DatabaseRenderer
{
    private static final String CLASS_NAME = DatabaseRendererMapsforge.class.getName();
    public  static final String VERSION = "0.15.0";

    public DatabaseRendererMapsforge(File mapFile, GraphicFactory graphicFactory)
    {
        super(new MapFile(mapFile),
                graphicFactory,
                new MapsForgeTileCache(),
                new TileBasedLabelStore(0),
                true,
                true,
                null);


        Logger.warn(CLASS_NAME, "constructor", VERSION);
    }
}
