/*
 * Forwards the older TextToSpeech utterance-completed callback to SpeechService.onSpeakingDone,
 * which lowers the active sentence count and frees audio focus when it reaches zero.
 */
package com.ralrovik.ralrovik.speech;

import android.speech.tts.TextToSpeech;

import com.ralrovik.libator.Logger;

class SpeechServiceUtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {

	final SpeechService service;

	SpeechServiceUtteranceCompletedListener(SpeechService service) {
		this.service = service;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		Logger.trace(SpeechService.CLASS_NAME, "onUtteranceCompleted", "speech finished");
		service.onSpeakingDone(utteranceId);
	}

}
