/*
 * Builds the tiny mapsforge map from TinyMapFile, checks it against the checked-in fixture, and
 * installs it under the host's data directory. It then opens the Map module centred on the
 * fixture's tile at its zoom. Because rendering runs asynchronously, the test polls the drawn view
 * until the lake shows, compares feature pixels with plain land, and then polls the layer database
 * for the stored tile.
 */
package com.ralrovik.ralrovik.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;

/**
 * A map file in <dataDir>/map gives the layer R_<name>, whose tiles mapsforge renders
 * (MapImageRendererAndroid); the map shows the rendered tile and stores it in the layer's database.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MapRenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rendersTileFromMapFile() throws Exception {
		byte[] map = TinyMapFile.bytes();
		// Fresh bytes must equal the fixture, so any change to TinyMapFile fails here until the
		// fixture file is rewritten.
		assertArrayEquals("shipped fixture", map, Files.readAllBytes(new File("stubs/data/maps/europe/Madeira.map").toPath()));
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		new File(host.dataDir, "map").mkdirs();
		Files.write(new File(host.dataDir, "map/Madeira.map").toPath(), map);
		int z = TinyMapFile.ZOOM;
		// Centres on tile pixel 128,128. For x that is 7422 * 256 + 128 = 1900160 global pixels at
		// zoom 14, turned back into degrees with 256-pixel tiles.
		host.config("map.map", "R_Madeira", "map.zoom", "" + z, "map.centered", "false",
				"map.center.lat", "" + MapCalculator.pixel2lat(256, TinyMapFile.TILE_Y * 256 + 128, z),
				"map.center.lon", "" + MapCalculator.pixel2lon(256, TinyMapFile.TILE_X * 256 + 128, z));
		host.start();
		host.press("Map");
		MapView view = host.activity.findViewById(R.id.mapView);

		// tile pixel (x, y) is drawn at the view's centre - 128 + (x, y)
		int[] pixels = new int[4];
		assertTrue("lake rendered", RalroVikHost.waitFor(() -> {
			Bitmap drawn = MapTest.draw(view);
			int left = view.getWidth() / 2 - 128;
			int top = view.getHeight() / 2 - 128;
			// Centre of the lake square (32 to 96).
			pixels[0] = drawn.getPixel(left + 64, top + 64);
			// Centre of the building square (160 to 224, 32 to 96).
			pixels[1] = drawn.getPixel(left + 192, top + 64);
			pixels[2] = drawn.getPixel(left + 100, top + TinyMapFile.ROAD_Y);
			// Below the road with no feature, so this is the land colour the other three are
			// compared with.
			pixels[3] = drawn.getPixel(left + 100, top + 232);
			// Blue must exceed red by more than 20. Until the tile is rendered this fails, and
			// waitFor retries for up to 30 s.
			return (pixels[0] & 0xFF) > (pixels[0] >> 16 & 0xFF) + 20;
		}, 30000));
		// building and road differ from the land around them
		assertNotEquals(pixels[3], pixels[1]);
		assertNotEquals(pixels[3], pixels[2]);
		assertNotEquals(pixels[3], pixels[0]);
		// Looks up the key in z/x/y.png form, here 14/7422/6618.png.
		assertTrue("rendered tile stored", RalroVikHost.waitFor(() -> MapTest.stored(new File(host.dataDir, "layer/R_Madeira_osmarender.db"),
				z + "/" + TinyMapFile.TILE_X + "/" + TinyMapFile.TILE_Y + ".png") != null, 10000));
	}
}
