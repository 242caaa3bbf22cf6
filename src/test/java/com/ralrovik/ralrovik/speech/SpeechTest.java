package com.ralrovik.ralrovik.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.gps.Device;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/**
 * Text typed in the speech module is spoken by the TTS engine, in the configured language,
 * when its button is pressed; text pressed before the engine is ready is spoken once it is; with
 * speech off nothing is.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpeechTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typedTextIsSpoken() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("tts.allowed", "true", "tts.language", "de").start();
		host.press("Speech");
		EditText text = host.activity.findViewById(R.id.speech_text);

		text.setText("Hello rider");
		press(host);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The engine is not ready yet, so "Hello rider" is held rather than spoken.
		assertEquals(0, engine.getSpokenTextList().size());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		text.setText("Turn left");
		press(host);
		// The held text comes first, then the one pressed after onInit.
		assertEquals(Arrays.asList("Hello rider", "Turn left"), engine.getSpokenTextList());

		Configuration.getInstance().setValue("tts.allowed", false);
		// The field still holds its text, but speech is off, so the list stays at two.
		press(host);
		assertEquals(2, engine.getSpokenTextList().size());
		// Comes from the tts.language setting given at start.
		assertEquals("de", engine.getCurrentLanguage().getLanguage());

		// spoken app texts fall back to the default ones, as there are no German texts
		Configuration.getInstance().setValue("tts.allowed", true);
		Device.fix(49.0, 8.0, 100, 5f);
		// The list is the failure message, showing what was spoken instead.
		assertTrue(engine.getSpokenTextList().toString(), engine.getSpokenTextList().contains("Speedometer started."));
	}

	private static void press(RalroVikHost host) {
		Device.press(host.activity.getWindow().getDecorView(), "b_speech96");
	}
}
