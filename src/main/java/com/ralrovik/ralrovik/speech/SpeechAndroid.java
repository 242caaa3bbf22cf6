package com.ralrovik.ralrovik.speech;

import android.content.Intent;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

/**
 * Utility for speeches. On calling <code>Speech.say</code> an Android intent is
 * dispatched, which calls android text to speech engine.
 */
public class SpeechAndroid extends Speech
{
	private static final String CLASS_NAME = SpeechAndroid.class.getCanonicalName();

	/**
	 * Say given text by sending an Android broadcast to the text to speech engine.
	 * 
	 * @param text
	 */
	public static void say(String text)
	{
		// Without an app context no intent can be sent, so the text is only logged and dropped.
		if (RalroVikApp.getContext() != null)
		{
			Intent intent = new Intent(BROADCAST_ACTION);
			Logger.debug(CLASS_NAME, "say", "text: " + text);
			intent.putExtra(BROADCAST_EXTRA_TEXT, text);
			RalroVikApp.sendBroadcastStatic(intent);
		}
		else
		{
			Logger.warn(CLASS_NAME, "say", "no RalroVikActivity");
		}
	}

	/**
	 * Create a text describing the given time in seconds.
	 * 
	 * @param seconds time in seconds
	 * @return text like!: "Dauer: 3 Minuten 32 Sekunden"
	 */
	public static String getTimeString(long seconds)
	{
		// Uses the one-argument Text lookup; the other overloads look up text in the speech
		// language.
		return getTimeString(Text.getText(Text.SAY_SPEEDO_TIME), seconds);
	}

	/**
	 * Create a text describing the given time in seconds.
	 * 
	 * @param seconds time in seconds
	 * @return text like!: "Dauer: 3 Minuten 32 Sekunden"
	 */
	public static String getTimeString(int text, long seconds)
	{
		// text is a string resource id, looked up in the configured speech language.
		return getTimeString(RalroVikApp.getStringStatic(text,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), seconds);
	}

	/**
	 * Create a text describing the given time in seconds.
	 * 
	 * @param seconds time in seconds
	 * @return text like!: "Dauer: 3 Minuten 32 Sekunden"
	 */
	public static String getTimeString(String text, long seconds)
	{
		// Same layout as Speech.getTimeString, but the unit words come from Android resources.
		StringBuffer sb = new StringBuffer();
		if (text != null)
			sb.append(text);
		if (seconds >= 60)
		{
			// Example: 212 seconds gives " 3 <minutes> 32 <seconds>".
			sb.append(" ").append(numberToWord((int) seconds / 60));
			sb.append(" ").append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_MINUTES,
					"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		sb.append(" ").append(numberToWord((int) seconds % 60));
		sb.append(" ").append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SECONDS,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

		return sb.toString();
	}

	/**
	 * Create a text describing the given distance.
	 * 
	 * @param text prefix on the string
	 * @param meters distance in meters
	 * @return text like!: "Entfernung: 530 m"
	 */
	public static String getDistanceString(int text, long meters)
	{
		return getDistanceString(RalroVikApp.getStringStatic(text,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), meters);
	}

	/**
	 * Create a text describing the given distance.
	 * 
	 * @param text prefix on the string
	 * @param meters distance in meters
	 * @return text like!: "Entfernung: 530 m"
	 */
	public static String getDistanceString(String text, long meters)
	{
		StringBuffer sb = new StringBuffer();
		if (text != null)
			sb.append(text);
		if (meters >= 1000)
		{
			// Example: 2045 m gives " 2 <kilometer> 45 <meter>".
			sb.append(" ").append(numberToWord((int) meters / 1000));
			sb.append(" ").append(
					RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_KILOMETER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		sb.append(" ").append(numberToWord((int) meters % 1000));
		sb.append(" ").append(
				RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_METER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

		return sb.toString();
	}

	/**
	 * Say a number of seconds.
	 * 
	 * @param seconds time in seconds
	 */
	private static void sayTime(long seconds)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Text.getText(Text.SAY_SPEEDO_TIME,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		if (seconds >= 60)
		{
			sb.append(" ").append(numberToWord((int) seconds / 60));
			sb.append(" ").append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_MINUTES,
					"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		sb.append(" ").append(numberToWord((int) seconds % 60));
		sb.append(" ").append(RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SECONDS,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		say(sb.toString());
	}

	/**
	 * Convert a number into a string. The configured speech language is read
	 * from {@link ConfigurationAndroid}, but the number is always returned as digits.
	 * 
	 * @param nr number to convert
	 * @return the number as digits
	 */
	public static String numberToWord(int nr)
	{
		// The language is read from ConfigurationAndroid, but the result is still plain digits.
		ConfigurationAndroid.getInstance().getValue("tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

		return "" + nr;
	}
	
	/**
	 * Constants for speech conversion. Zero always to make indices simple.
	 */
	static final String[] unter20 = { "", "ein",
		"zwei", "drei", "vier", "f\u00fcnf",
		"sechs",
		"sieben", "acht", "neun", "zehn", "elf", "zw\u00f6lf",
		"dreizehn", "vierzehn", "f\u00fcnfzehn",
		"sechszehn", "siebzehn", "achtzehn", "neunzehn" };
	static final String[] zehner = { "", "zehn", "zwanzig", "dreissig", "vierzig", "f\u00fcnfzig",
		"sechzig", "siebzig", "achtzig", "neunzig" };
	static final String[] gruppen = { "", "tausend", "millionen", "milliarden", "billionen", "billiarden", "trillionen",
			"trilliarden", "quadrillionen" };
	
	/**
	 * Convert a long number into a german string.
	 * 
	 * @param nr number to convert
	 * @return slices like "zweihundertzweiundfuenfzig"
	 */
	private static String numberToWordDe(int nr)
	{
		Logger.trace(CLASS_NAME, "numberToWordDe", "convert number: " + nr);
		
		String result = new String();
		int g = 0;
		boolean negativ;

		if (nr < 0)
		{
			nr = -nr;
			negativ = true;
		}
		else
		{
			negativ = false;
		}

		// Zero gives "null"; an ending group of 1 gives "ein" and is taken out before the loop.
		if (nr == 0)
		{
			result = "null";
		}
		else if (nr % 1000 == 1)
		{
			nr = nr / 1000;
			result = "ein";
		}

		while (nr != 0)
		{
			String e = gruppen[g++] + result;

			int z = nr % 100;
			if (z < 20)
			{
				result = unter20[z] + e;
			}
			else
			{
				// Tens word first, then units and "und" put in front: 21 gives "einundzwanzig".
				result = zehner[z / 10] + e;
				if (nr % 10 != 0)
				{
					result = unter20[nr % 10] + "und" + result;
				}
			}
			if (nr % 1000 >= 100)
			{
				result = unter20[(nr % 1000) / 100] + "hundert" + result;
			}

			// Moves on to the next group of three digits.
			nr = nr / 1000;
		}

		String ret = (negativ ? "minus " : "") + result;
		Logger.trace(CLASS_NAME, "numberToWordDe", "result: " + ret);

		return ret;
	}
}
