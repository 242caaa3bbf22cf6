package com.ralrovik.ralrovik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.poi.Geonames;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Error answers of the servers: geonames' status object (here for a search URL without lat/lng)
 * is shown as a failed download and stores no POI; a position sharing answer other than 200 is
 * not counted as shared, and the module still says it never shared.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerErrorAnswersTest extends StandInCase {

	@Test
	public void errorAnswersAreShownAndNothingTaken() throws Exception {
		standIn();
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config(
				"geonames.searchUrl", url("/geonames/findNearbyWikipediaJSON?maxRows=$rows"),
				"positionSharing.allowed", "true", "positionSharing.url", url("/share/api/nothing.php")).start();

		// The download runs asynchronously, so the toast is waited for.
		Geonames.getInstance().downloadAsync();
		String failed = host.activity.getString(R.string.DISP_GEONAMES_DOWNLOAD_FAILED);
		assertTrue(RalroVikHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The raw answer is kept in tmp/geonames.json.
		String answer = new String(Files.readAllBytes(new File(host.dataDir, "tmp/geonames.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(answer, answer.startsWith("{\"status\":{"));
		assertTrue(MapDataAndroid.getInstance().getPois().isEmpty());

		// Sends synchronously, so the count can be checked right after.
		PositionSharer.getInstance().sendPositionSynchron();
		assertEquals(0, PositionSharer.getInstance().getSharedEntries());
		host.press("Position sharing");
		// The module still says it has never shared.
		assertTrue(host.texts().toString(), host.texts().contains(host.activity.getString(R.string.DISP_POSITION_SHARING_NEVER)));
	}
}
