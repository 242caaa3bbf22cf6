package com.ralrovik.ralrovik.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapServerLayer;
import com.ralrovik.ralrovik.map.MapImageLayer.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.RejectedExecutionException;

/**
 * The tile database keeps only tiles fetched from a server or rendered (not those read from it or
 * not found), finds them again by layer and z/x/y, and the download and render queues together
 * refuse work beyond map.maxImageQueueSize; a refused tile stays ready for another try.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapImageDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesFetchedAndRenderedTilesAndLimitsQueues() throws Exception {
		// a tile server that accepts connections and never answers holds the download thread
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
			host.file("maps.txt", "LAYER: Silent | http://127.0.0.1:" + silent.getLocalPort() + "/$z/$x/$y.png | 1-18\n"
					+ "LAYER: R_Nowhere | map:Nowhere | 1-20\n");
			// A limit of 3 keeps the queue test small: one running download plus three waiting
			// fill it.
			host.config("map.maxImageQueueSize", "3");
			host.startApp();
			MapServerLayer silentLayer = MapServerLayer.getLayerByName("Silent");
			MapImageDatabaseService db = RalroVikFactory.getInstance().getMapImageDatabaseService();

			// tiles arrive as the fetcher and the renderer announce them: as a broadcast layer
			State[] states = {State.INET_FOUND, State.RENDER_CREATED, State.DB_FOUND, State.INET_NOT_FOUND, State.RENDER_ERROR};
			for (int x = 0; x < states.length; x++) {
				MapImageLayerAndroid tile = tile(silentLayer, x);
				// The first byte is x, so each tile's bytes differ and a lookup cannot return
				// another tile's image.
				tile.setBitmapBytes(new byte[] {(byte) x, 1, 2, 3});
				tile.setState(states[x]);
				tile.broadcast();
			}
			// The database writes on its own thread, so the test polls.
			assertTrue("fetched and rendered stored", RalroVikHost.waitFor(() -> lookup(db, silentLayer, 0) != null
					&& lookup(db, silentLayer, 1) != null, 10000));
			assertArrayEquals(new byte[] {1, 1, 2, 3}, lookup(db, silentLayer, 1));
			for (int x = 2; x < states.length; x++) {
				assertNull("not stored: " + states[x], lookup(db, silentLayer, x));
			}
			assertTrue(new File(host.dataDir, "layer/Silent.db").isFile());
			// 2 stores: INET_FOUND and RENDER_CREATED only. DB_FOUND, INET_NOT_FOUND and
			// RENDER_ERROR must not count.
			assertEquals(2, db.getStoreCounter());

			// a queued lookup comes back as DB_FOUND and is not written back
			MapImageLayerAndroid queued = tile(silentLayer, 0);
			db.addLoadJob(queued);
			assertTrue(RalroVikHost.waitFor(() -> queued.state == State.DB_FOUND, 5000));
			assertArrayEquals(new byte[] {0, 1, 2, 3}, queued.getBitmapBytes());
			// Waits a fixed 200 ms so that a write-back, if any, would have happened before the
			// counter is read.
			RalroVikHost.waitFor(() -> false, 200);
			assertEquals(2, db.getStoreCounter());

			// queue limit 3: one download runs, three wait, the fifth is refused and stays DB_NOT_FOUND
			MapImageLayerAndroid[] downloads = new MapImageLayerAndroid[5];
			for (int i = 0; i < downloads.length; i++) {
				downloads[i] = tile(silentLayer, 100 + i);
				downloads[i].setState(State.DB_NOT_FOUND);
				downloads[i].nextAction();
				// The first download must leave the fetch queue and hang on the silent server.
				// Otherwise it would still count as queued and the limit would be hit one tile
				// early.
				if (i == 0) {
					assertTrue(RalroVikHost.waitFor(() -> MapImageFetcher.getInstance().getFetchSize() == 0, 5000));
				}
			}
			// Counts only waiting work, so the running download is not among the 3.
			assertEquals(3, Util.getImagesInQueues());
			assertTrue(Util.isImageQueueFull());
			assertEquals(State.INET_REQUESTED, downloads[3].state);
			assertEquals(State.DB_NOT_FOUND, downloads[4].state);
			MapImageLayerAndroid render = tile(MapServerLayer.getLayerByName("R_Nowhere"), 0);
			try {
				RalroVikFactory.getInstance().getMapImageRenderer().addJob(render);
				throw new AssertionError("render job accepted with full queues");
			} catch (RejectedExecutionException expected) {
				// A refused render job must not be left in the render queue.
				assertEquals(0, RalroVikFactory.getInstance().getMapImageRenderer().getRenderSize());
			}

			// once the server is gone the downloads fail fast and the queues empty
			silent.close();
			assertTrue(RalroVikHost.waitFor(() -> Util.getImagesInQueues() == 0, 20000));
			assertFalse(Util.isImageQueueFull());
		}
	}

	static MapImageLayerAndroid tile(MapServerLayer layer, int x) {
		// Tile x/7 at zoom 10, identified as "<layer>/<x>".
		return new MapImageLayerAndroid(layer.getLayerName() + "/" + x, layer, x, 7, 10);
	}

	/** The stored bytes of tile x/7 at zoom 10, null when the database has none. */
	static byte[] lookup(MapImageDatabaseService db, MapServerLayer layer, int x) {
		MapImageLayerAndroid probe = tile(layer, x);
		db.selectImageFromDb(probe);
		// Every state other than DB_FOUND means absent.
		return probe.state == State.DB_FOUND ? probe.getBitmapBytes() : null;
	}
}
