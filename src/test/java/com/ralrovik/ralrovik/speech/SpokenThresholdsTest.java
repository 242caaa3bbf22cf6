package com.ralrovik.ralrovik.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.gps.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/**
 * Thresholds of the spoken announcements: distance on a grid of speedo.say.km.dist kilometres,
 * heart-rate levels when the filtered rate reaches a level or falls 2 bpm below it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpokenThresholdsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void distanceGridAndHeartRateLevels() throws Exception {
		// The gpslost and per-kilometre time texts are off, so the spoken list can be compared
		// exactly.
		new RalroVikHost(tmp.newFolder("data")).config("tts.allowed", "true", "tts.language", "en",
				"speedo.say.gpslost", "false", "speedo.say.km.dist", "2", "speedo.say.km.time", "false",
				"speedo.say.km.avgTime", "false", "speedo.say.km.allTime", "false",
				"speedo.say.heartrate.lvl0", "120", "speedo.say.heartrate.lvl1", "150").start();
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

		// 5.0 km at once is spoken, the next step is 6 km (not 7), 5.6 km is silent
		Device.fix(49.0, 8.0, 100, 5f);
		// At about 111.2 km per degree of latitude, 0.045° is 5.00 km, 0.050° is 5.56 km and
		// 0.0545° is 6.06 km.
		Device.fix(49.045, 8.0, 100, 5f);
		Device.fix(49.050, 8.0, 100, 5f);
		Device.fix(49.0545, 8.0, 100, 5f);

		// seven readings fill the heart-rate filter
		heart(125, 7);
		heart(155, 7);
		// 149 is within 2 bpm of 150: silent; 148 is below
		heart(149, 7);
		heart(148, 7);

		// No "below 120" follows, as the rate never falls under 118.
		assertEquals(Arrays.asList("Speedometer started.", "Distance 5 kilometres. ", "Distance 6 kilometres. ",
				"Heart rate above 120", "Heart rate above 150", "Heart rate below 150"), engine.getSpokenTextList());
	}

	/** Readings of a heart-rate strap, as its sensor listener hands them to the map data. */
	private static void heart(int bpm, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			MapDataAndroid.getInstance().setHeartrate(bpm);
			// Lets the app handle each reading before the next one.
			RalroVikHost.idle();
			Thread.sleep(2);
		}
	}
}
