/*
 * Builds a mapsforge RendererJob from a plain File and theme parts. It wraps the file in a new
 * MapFile and creates a fresh RenderThemeFuture from the factory, theme and display model. f is
 * passed as the text scale and b as the transparency flag, with labels-only fixed to false.
 */
package com.ralrovik.ralrovik.map;

import java.io.File;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class RendererJobMapsforge extends RendererJob{

	public RendererJobMapsforge(Tile tile, File mapFile,
			GraphicFactory graphicFactory, XmlRenderTheme mRenderTheme,
			DisplayModel mDisplayModel, float f, boolean b) {
		super(tile, new MapFile(mapFile), new RenderThemeFuture(graphicFactory, mRenderTheme, mDisplayModel), mDisplayModel, f, b, false);
	}

}
