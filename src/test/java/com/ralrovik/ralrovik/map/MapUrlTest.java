package com.ralrovik.ralrovik.map;

import static org.junit.Assert.assertEquals;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapServerLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Tile URLs of the layers in maps.txt: $x, $y, $-y (TMS row), $z, $v (quadkey) and the SWEREF 99 TM
 * corners of the tile ($SWEREF99x1/y1 bottom-left, x2/y2 top-right; x northing, y easting).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapUrlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void placeholders() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		host.file("maps.txt", "# placeholders\n"
				+ "LAYER: Xyz | http://tiles.test/$z/$x/$y.png?tms=$-y&q=$v | 1-18\n"
				+ "LAYER: Wms | http://wms.test/?bbox=$SWEREF99x1,$SWEREF99y1,$SWEREF99x2,$SWEREF99y2&z=$z | 1-18\n"
				+ "MAP: Both | Xyz Wms\n");
		host.startApp();

		MapServerLayer xyz = MapServerLayer.getLayerByName("Xyz");
		// zoom 3, x 5 = 101b, y 2 = 010b: quadkey digits 1 2 1, TMS row 8 - 2 - 1
		assertEquals("http://tiles.test/3/5/2.png?tms=5&q=121", xyz.getUrl(5, 2, 3));
		// Zoom 1, x 0, y 1: the quadkey digit is 2 * 1 + 0 = 2 and the TMS row is 2 - 1 - 1 = 0.
		assertEquals("http://tiles.test/1/0/1.png?tms=0&q=2", xyz.getUrl(0, 1, 1));
		// The database key is z/x/y.png whatever the layer's URL template.
		assertEquals("3/5/2.png", xyz.getDbKey(5, 2, 3));

		// zoom 15 tile 18028/9636 holds Stockholm (WGS84 59.3293, 18.0686 = EPSG:3006 N 6580743.008,
		// E 674571.866); its corners projected by the Gauss-Krueger formulas of EPSG:3006
		String[] bbox = MapServerLayer.getLayerByName("Wms").getUrl(18028, 9636, 15).replaceAll(".*bbox=|&z=15$", "").split(",");
		// Order: bottom-left northing, easting, then top-right northing, easting; the tolerance is
		// 0.01 m.
		double[] expected = {6580533.680, 674178.244, 6581186.079, 674774.207};
		for (int i = 0; i < 4; i++) {
			assertEquals("corner " + i, expected[i], Double.parseDouble(bbox[i]), 0.01);
		}
	}
}
