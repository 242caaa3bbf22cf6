package com.ralrovik.ralrovik.speech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gps.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/**
 * During a ride the speedometer's announcements are spoken: started on the first fix, GPS
 * found while fixes are fresh, each kilometre, GPS lost when fixes stop, and the summary on stop
 * after one minute.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RideAnnouncementsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ShadowTextToSpeech engine;

	@Test
	public void rideIsAnnounced() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"))
				.config("tts.allowed", "true", "tts.language", "en", "speedo.say.gpslost.time", "2").start();
		engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Texts are held until the engine reports ready.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

		Device.fix(49.0, 8.0, 100, 5f);
		assertTrue(spoken("Speedometer started."));
		assertTrue(spoken("GPS signal found"));
		// 1057 m north
		Device.fix(49.0095, 8.0, 100, 5f);
		assertTrue(spoken("Distance 1 kilometres. "));
		// no fix for more than 2 s
		assertTrue(spoken("GPS signal lost"));

		// stopped at one minute: the summary speaks its minute, and the time per kilometre as the
		// average time
		host.press("Speedometer");
		// Waits up to 65 s for 60 s to elapse, so this test runs for over a minute.
		assertTrue(RalroVikHost.waitFor(() -> SpeedoData.getInstance().getElapsedTime() >= 60000, 65000));
		Device.press(host.activity.getWindow().getDecorView(), "b_stop96");
		// 1057 m in 60 s is about 63.42 km/h and 56.8 s per kilometre, hence 56 or 57; either
		// decimal separator is accepted.
		assertTrue(RalroVikHost.waitFor(() -> engine.getSpokenTextList().stream().anyMatch(t -> t.matches(
				"Distance 1057 metres\\. Time 1 minutes 0 seconds\\. Speed \\d+[.,]\\d\\d kilometres per hour\\. Average time 5[67] seconds")), 4000));
	}

	/** Whether a spoken text starts with this, within the speedometer's one-second rhythm. */
	private boolean spoken(String start) {
		return RalroVikHost.waitFor(() -> {
			List<String> texts = engine.getSpokenTextList();
			return texts.stream().anyMatch(t -> t.startsWith(start));
		}, 4000);
	}
}
