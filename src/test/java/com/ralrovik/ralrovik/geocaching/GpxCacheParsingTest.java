/*
 * Starts the app, feeds two cache files straight to the loader's parseGPX and reads the results
 * back from the map's POI list, then feeds a truncated file. The first file is the import test's
 * GPX 1.0 sample. The second is GPX 1.1 with a found, unavailable multi-cache plus a parking
 * waypoint that has no cache block.
 */
package com.ralrovik.ralrovik.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.poi.Poi;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The rules OpencachingDeLoader.parseGPX reads cache files by (what the import of cache files rests on):
 * GPX 1.0 with the cache extension inline and GPX 1.1 with it under extensions, the code from the
 * waypoint name, the cache name and values from the extension, found from the symbol, unavailable
 * caches, link vs url, logs; waypoints without a cache are skipped; a broken file throws.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpxCacheParsingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The 1.1 sample puts the cache extension under extensions with its own namespace prefix, and
	 * has an empty difficulty, a link element instead of url, the found symbol, available="False"
	 * and two logs.
	 */
	private static final String GPX11 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"test\">\n"
			+ " <wpt lat=\"49.02\" lon=\"8.03\"><name>OC7D02</name><link href=\"http://www.opencaching.example/OC7D02\"><text>OC7D02</text></link>\n"
			+ "  <sym>Geocache Found</sym><type>Geocache|Multi-cache</type><extensions>\n"
			+ "   <gs:cache xmlns:gs=\"http://www.groundspeak.com/cache/1/0\" available=\"False\" archived=\"False\">\n"
			+ "    <gs:name>Kleiner Steg</gs:name><gs:type>Multi-cache</gs:type><gs:container>Regular</gs:container>\n"
			+ "    <gs:difficulty></gs:difficulty><gs:terrain>2</gs:terrain>\n"
			+ "    <gs:logs><gs:log><gs:date>2024-03-02T00:00:00Z</gs:date><gs:type>Didn't find it</gs:type><gs:text>Flooded.</gs:text></gs:log>\n"
			+ "     <gs:log><gs:date>2024-02-01T00:00:00Z</gs:date><gs:type>Found it</gs:type><gs:text>Dry then.</gs:text></gs:log></gs:logs>\n"
			+ "   </gs:cache></extensions></wpt>\n"
			+ " <wpt lat=\"49.021\" lon=\"8.031\"><name>PK7D02</name><sym>Parking Area</sym></wpt>\n"
			+ "</gpx>\n";

	@Test
	public void readsCacheFiles() throws Exception {
		// The app is started so that MapDataAndroid is there to hold the parsed caches; results
		// are read from it, not from a return value.
		new RalroVikHost(tmp.newFolder("data")).config(OkapiSteps.switches()).start();
		OpencachingDeLoader loader = OpencachingDeLoader.getInstance();

		loader.parseGPX(GeocachingFileImportTest.GPX.getBytes(StandardCharsets.UTF_8));
		PoiGeoCache v10 = cache("OC9F01");
		assertEquals("Brückenpfeiler", v10.getName());
		assertEquals(49.012, v10.getLatitude(), 1e-9);
		assertEquals(8.015, v10.getLongitude(), 1e-9);
		// Difficulty 1 comes back as the float 1.0, while type and container are the extension's
		// text as written.
		assertEquals("Traditional Cache Small 1.0 1.5", v10.getType() + " " + v10.getContainer() + " " + v10.getDifficulty() + " " + v10.getTerrain());
		// The XML parser unescapes the description, so the stored text is raw HTML.
		assertEquals("<p>Under the bridge.</p>", v10.getDescription());
		assertEquals("pillar", v10.getHint());
		// In GPX 1.0 the external URL comes from the url element.
		assertEquals("http://www.opencaching.example/OC9F01", v10.getExternalUrl());
		assertFalse(v10.isFoundByUser());
		// The same enum value is what the import test finds stored as an ordinal in the database.
		assertEquals(PoiGeoCache.Source.OPENCACHING_DE, v10.getSource());

		loader.parseGPX(GPX11.getBytes(StandardCharsets.UTF_8));
		PoiGeoCache v11 = cache("OC7D02");
		assertEquals("Kleiner Steg", v11.getName());
		// available="False" makes the type CACHEUNAVAILABLE instead of Multi-cache.
		assertEquals("CACHEUNAVAILABLE", v11.getType());
		// Found comes from the sym text "Geocache Found", not from the logs.
		assertTrue(v11.isFoundByUser());
		// An empty difficulty element gives NaN, not 0.
		assertTrue(Float.isNaN(v11.getDifficulty()));
		// In GPX 1.1 the external URL is the link element's href.
		assertEquals("http://www.opencaching.example/OC7D02", v11.getExternalUrl());
		assertEquals(2, v11.getLogs().size());
		// A log's text joins type, date and text with <hr/>; the first log in the file is the
		// first in the list.
		assertEquals("Didn't find it<hr/>2024-03-02T00:00:00Z<hr/>Flooded.", v11.getLogs().get(0).getText());
		// The parking waypoint has no cache extension, so it must not reach the map.
		assertNull("a waypoint without a cache is no cache", find("PK7D02"));

		try {
			// The document stops inside a tag, so the parser throws a SAXException; any other
			// exception fails the test.
			loader.parseGPX("<gpx><wpt lat=\"1\"".getBytes(StandardCharsets.UTF_8));
			fail("a broken file must throw, so that the importer leaves it in place");
		} catch (org.xml.sax.SAXException expected) {
			// the importer keeps the file
		}
	}

	/**
	 * Fails with the identifier when the POI is missing or is not a PoiGeoCache, so the checks
	 * above never see null.
	 */
	private static PoiGeoCache cache(String identifier) {
		Poi poi = find(identifier);
		if (!(poi instanceof PoiGeoCache)) {
			throw new AssertionError("not on the map: " + identifier);
		}
		return (PoiGeoCache) poi;
	}

	/**
	 * Returns the first POI on the map with this identifier, or null when there is none.
	 */
	private static Poi find(String identifier) {
		for (Poi poi : MapDataAndroid.getInstance().getPois()) {
			if (identifier.equals(poi.getIdentifier())) {
				return poi;
			}
		}
		return null;
	}
}
