package com.ralrovik.ralrovik.speech;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.libator.Logger;

/**
 * Utility for speeches. On calling <code>Speech.say</code> a broadcast is
 * dispatched, which calls the text to speech engine.
 */
public class Speech implements RalroVikConfigKeys
{
	private static final String CLASS_NAME = Speech.class.getCanonicalName();

	/** Action for sending broadcasts with text to say. */
	public static final String BROADCAST_ACTION = "com.ralrovik.speech.say";

	/** text to say */
	public static final String BROADCAST_EXTRA_TEXT = "text";

	/**
	 * Say given text by broadcasting it to the text to speech engine.
	 * 
	 * @param text
	 */
	public static void say(String text)
	{
		RalroVikFactory.getInstance().broadcast(BROADCAST_ACTION, BROADCAST_EXTRA_TEXT, text);
	}

	/**
	 * Create a text describing the given time in seconds.
	 * 
	 * @param seconds time in seconds
	 * @return text like!: "Dauer: 3 Minuten 32 Sekunden"
	 */
	public static String getTimeString(long seconds)
	{
		return getTimeString(Text.getText(Text.SAY_SPEEDO_TIME,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), seconds);
	}

	/**
	 * Create a text describing the given time in seconds.
	 * 
	 * @param seconds time in seconds
	 * @return text like!: "Dauer: 3 Minuten 32 Sekunden"
	 */
	public static String getTimeString(Text text, long seconds)
	{
		return getTimeString(Text.getText(text,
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
		StringBuffer sb = new StringBuffer();
		if (text != null)
			sb.append(text);
		// Example: 212 seconds gives " 3 <minutes> 32 <seconds>"; under 60 only seconds are added.
		if (seconds >= 60)
		{
			// The cast applies before the division, so values past the int range wrap.
			sb.append(" ").append(numberToWord((int) seconds / 60));
			sb.append(" ").append(Text.getText(Text.SAY_SPEEDO_MINUTES,
					"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		// The seconds part is always added, even when it is 0.
		sb.append(" ").append(numberToWord((int) seconds % 60));
		sb.append(" ").append(Text.getText(Text.SAY_SPEEDO_SECONDS,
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
	public static String getDistanceString(Text text, long meters)
	{
		return getDistanceString(Text.getText(text, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE), meters);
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
		// Example: 1530 m gives " 1 <kilometer> 530 <meter>"; the remainder is always added.
		if (meters >= 1000)
		{
			sb.append(" ").append(numberToWord((int) meters / 1000));
			sb.append(" ").append(Text.getText(Text.SAY_SPEEDO_KILOMETER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		sb.append(" ").append(numberToWord((int) meters % 1000));
		sb.append(" ").append(Text.getText(Text.SAY_SPEEDO_METER, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));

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
			sb.append(" ").append(Text.getText(Text.SAY_SPEEDO_MINUTES,
					"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		}
		sb.append(" ").append(numberToWord((int) seconds % 60));
		sb.append(" ").append(Text.getText(Text.SAY_SPEEDO_SECONDS,
				"tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE));
		say(sb.toString());
	}

	/**
	 * Convert a number into a string. The configured speech language is read,
	 * but the number is always returned as digits.
	 * 
	 * @param nr number to convert
	 * @return the number as digits
	 */
	public static String numberToWord(int nr)
	{
		// The configured language is read but not used; the number is always returned as digits.
		RalroVikFactory.getInstance().getConfig().getValue("tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

		return "" + nr;
	}
	
	/**
	 * Constants for speech conversion. Zero always to make indices simple.
	 */
	static final String[] unter20 = { "", "ein",
		"zwei", "drei", "vier", "f\u00c3\u00bcnf",
		"sechs",
		"sieben", "acht", "neun", "zehn", "elf", "zw\u00c3\u00b6lf",
		"dreizehn", "vierzehn", "f\u00c3\u00bcnfzehn",
		"sechszehn", "siebzehn", "achtzehn", "neunzehn" };
	static final String[] zehner = { "", "zehn", "zwanzig", "dreissig", "vierzig", "f\u00c3\u00bcnfzig",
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
		
		// result builds up from the lowest group of three digits to the highest, with each group's
		// words placed in front.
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

		// Only 0 gives "null"; the loop then does not run.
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
			// The group name (tausend, millionen, ...) is put after this group's words; g counts
			// groups from 0 upward.
			String e = gruppen[g++] + result;

			int z = nr % 100;
			if (z < 20)
			{
				result = unter20[z] + e;
			}
			else
			{
				result = zehner[z / 10] + e;
				// Units go before the tens word with "und", as in German: 52 gives
				// "zweiundfuenfzig".
				if (nr % 10 != 0)
				{
					result = unter20[nr % 10] + "und" + result;
				}
			}
			// Example: 252 gives "zwei" + "hundert" + "zweiundfuenfzig".
			if (nr % 1000 >= 100)
			{
				result = unter20[(nr % 1000) / 100] + "hundert" + result;
			}

			nr = nr / 1000;
		}

		// The sign is put in front only at the end.
		String ret = (negativ ? "minus " : "") + result;
		Logger.trace(CLASS_NAME, "numberToWordDe", "result: " + ret);

		return ret;
	}
}
