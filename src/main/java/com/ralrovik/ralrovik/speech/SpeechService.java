/*
 * Speaks text that arrives as a broadcast on BROADCAST_ACTION, with the words in the "text" extra,
 * through the platform TextToSpeech engine, and holds transient audio focus while it speaks. Text
 * that arrives before the engine has started is kept in texts and replayed in onInit once
 * initialisation succeeds. activeSentences counts utterances handed to the engine: addTextToEngine
 * raises it and onSpeakingDone lowers it. Focus is requested only when the count is zero and is
 * given up when it falls back to zero. A second release path is the watchdog thread started in
 * onInit, which runs until onDestroy clears ttsStarted.
 */
package com.ralrovik.ralrovik.speech;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class SpeechService extends Service implements Runnable, RalroVikConfigKeys, TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

	final static String CLASS_NAME = SpeechService.class.getName();
	/**
	 * Holds texts received before the engine was ready; access is guarded by this vector's own
	 * monitor, separate from the service lock.
	 */
	final private Vector<String> texts = new Vector<>();
	private TextToSpeech tts = null;
	private boolean ttsStarted = false;
	/**
	 * Number of utterances queued to the engine and not yet reported done; zero or more after
	 * onSpeakingDone clamps it.
	 */
	private int activeSentences = 0;
	/**
	 * Time of the latest speak call, which the watchdog uses as a one second grace period before
	 * it treats the engine as idle.
	 */
	private long speakStartTime = 0;
	private AudioManager audioManager = null;

	public static final String BROADCAST_ACTION = "com.ralrovik.speech.say";
	public static final String BROADCAST_EXTRA_TEXT = "text";

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.info(CLASS_NAME, "onCreate", "start");

		tts = new TextToSpeech(this, this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 on, dynamically registered receivers must state whether they are
			// exported; this one only accepts broadcasts from this app.
			registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
		}
		try {
			audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "onCreate", e);
		}

		Logger.info(CLASS_NAME, "onCreate", "finish");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.info(CLASS_NAME, "onDestroy", "start");

		audioManager = null;

		// Unregistering is required because onCreate registered the receiver on this service's
		// context.
		unregisterReceiver(broadcastReceiver);

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		// Clearing the flag ends the watchdog loop in run within one 300 ms sleep.
		ttsStarted = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.info(CLASS_NAME, "onStart", "start");

		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	@Override
	public void onInit(int status) {
		Logger.info(CLASS_NAME, "onInit", "start");

		try {

			if (status == TextToSpeech.SUCCESS) {

				String languageString = ConfigurationAndroid.getInstance().getValue("tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

				Locale locale = new Locale(languageString);
				Logger.debug(CLASS_NAME, "onInit", "locale: " + locale);

				// The engine needs a language before the queued texts are replayed below.
				tts.setLanguage(locale);

				addDoneListener(tts);

				// This must be set before the replay loop, because sayText only queues into texts
				// while ttsStarted is false, and adding to the vector while iterating it would
				// fail.
				ttsStarted = true;
				// the watchdog that releases the audio focus once the engine is idle
				new Thread(this).start();

				synchronized (texts) {
					for (String text : texts) {
						sayText(text);
					}
					texts.clear();
				}
			} else {
				Logger.info(CLASS_NAME, "onInit", "Could not initialize TTS");
			}
		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "onInit", e);
		}
	}

	private synchronized void sayText(String text) {

		try {
			// Speech is off unless the configuration enables it, and a disabled call drops the
			// text instead of queuing it.
			boolean ttsActive = ConfigurationAndroid.getInstance().getBooleanValue("tts.allowed", false);
			if (ttsActive == false) {
				Logger.info(CLASS_NAME, "sayText", "paused");
				return;
			}

			if (ttsStarted == true && tts != null) {
				// The language is read again on every call, so a configuration change applies from
				// the next sentence.
				String languageString = ConfigurationAndroid.getInstance().getValue("tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

				Locale locale = new Locale(languageString);
				Logger.debug(CLASS_NAME, "sayText", "locale: " + locale);

				tts.setLanguage(locale);

				if (audioManager != null) {

					// request audio focus
					if (activeSentences <= 0) {
						int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							Logger.info(CLASS_NAME, "sayText", "focus gained. is speaking: " + tts.isSpeaking());
							addTextToEngine(text);
						} else {
							Logger.warn(CLASS_NAME, "sayText", "could not get audio focus: " + text + " result: " + result);
						}
					} else {
						Logger.info(CLASS_NAME, "sayText", "already speaking: " + tts.isSpeaking());
						addTextToEngine(text);
					}

				} else {
					// Without an audio manager the text is spoken without any focus handling.
					addTextToEngine(text);
				}
			} else {
				synchronized (texts) {
					texts.add(text);
				}
			}

		} catch (Throwable e) {
			Logger.warn(CLASS_NAME, "sayText", e);
		}
	}

	private synchronized void addTextToEngine(String text) {
		Logger.info(CLASS_NAME, "addTextToEngine", "already speaking: " + tts.isSpeaking());

		// start speaking
		activeSentences++;

		HashMap<String, String> speechParams = new HashMap<String, String>();
		// Every utterance uses the same id, so completions cannot be told apart, and the counter
		// assumes one onDone for each speak call.
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ralrovik");

		tts.speak(text, TextToSpeech.QUEUE_ADD, speechParams);
		// Set after speak so the watchdog waits. For example, speak at t=5000, poll at 5600: the
		// engine may not be speaking yet, but 6000 < 5600 is false, so focus is kept. At 6100 the
		// idle engine loses focus.
		speakStartTime = System.currentTimeMillis();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		try {

			// Permanent loss and gain, including any other value via the default branch, both
			// abandon focus; transient loss only logs.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS: {
					Logger.info(CLASS_NAME, "onAudioFocusChange", "loss");
					if (audioManager != null) {
						audioManager.abandonAudioFocus(this);
						Logger.debug(CLASS_NAME, "onAudioFocusChange", "audio focus removed");
					}
					break;
				}
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
					Logger.info(CLASS_NAME, "onAudioFocusChange", "paused");
					break;
				}
				case AudioManager.AUDIOFOCUS_GAIN:
				default: {
					Logger.info(CLASS_NAME, "onAudioFocusChange", "gain");
					if (audioManager != null) {
						audioManager.abandonAudioFocus(this);
						Logger.debug(CLASS_NAME, "onAudioFocusChange", "audio focus gained");
					}
					break;
				}
			}
		} catch (Throwable e) {
			Logger.error(CLASS_NAME, "onAudioFocusChange", e);
		}

	}

	// finally remove audio focus
	final synchronized void onSpeakingDone(String utteranceId) {
		// Runs on the engine's callback thread; the method lock orders it with sayText and
		// addTextToEngine. For example, two queued sentences make the count 2; the first done
		// leaves 1 and keeps focus, and the second reaches 0 and releases it.
		activeSentences--;
		Logger.info(CLASS_NAME, "onSpeakingDone", "active sentences: " + activeSentences);

		if (audioManager != null && activeSentences <= 0) {
			// Resetting to zero keeps extra done callbacks from leaving the counter negative,
			// which would make later sentences skip the focus request.
			activeSentences = 0;
			audioManager.abandonAudioFocus(this);
			Logger.info(CLASS_NAME, "onSpeakingDone", "audio foucus removed");
		}
	}

	public void addDoneListener(TextToSpeech mTts) {
		Logger.debug(CLASS_NAME, "addDoneListener", "start");

		// onError and onStart are empty, so only completed utterances lower the counter.
		int result = mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onDone(String utteranceId) {
				onSpeakingDone(utteranceId);
			}

			@Override
			public void onError(String utteranceId) {
			}

			@Override
			public void onStart(String utteranceId) {
			}
		});

		if (result == TextToSpeech.ERROR) {
			Logger.error(CLASS_NAME, "addDoneListener", "could not initialize UtteranceProgressListener");
		} else {
			Logger.debug(CLASS_NAME, "addDoneListener", "added");
		}
	}

	@Override
	public void run() {

		// Polls every 300 ms. While the engine is idle and the grace second has passed, every poll
		// calls abandonAudioFocus again.
		while (ttsStarted) {
			if (audioManager != null && tts.isSpeaking() == false && speakStartTime + 1000 < System.currentTimeMillis()) {
				audioManager.abandonAudioFocus(this);
				Logger.debug(CLASS_NAME, "run", "audio foucus removed");
			}

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// ignored, the loop checks ttsStarted again
			}
		}

		Logger.info(CLASS_NAME, "run", "finished");
	}

	final private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// onReceive runs on the main thread; a broadcast without the text extra is logged and
			// ignored.
			String text = intent.getStringExtra(BROADCAST_EXTRA_TEXT);

			if (text != null) {
				sayText(text);
			} else {
				Logger.warn(CLASS_NAME, "onReceive", "no text");
			}
		}
	};

}
