/*
 * Looks up texts by enum name in the Android string resources first, and falls back to the base
 * Text tables when no resource is listed. The one-argument and three-argument lookups are separate
 * if/else chains, so a name may be listed in one and not the other. Both return null for unlisted
 * names, and getText uses that null as its cue to fall back.
 */
package com.ralrovik.ralrovik.config;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;

public class RalroVikText extends Text
{
	public RalroVikText(String languageFile) 
	{
		super(languageFile);
	}
	

	/**
	 * The resource wins whenever one exists; otherwise the base lookup supplies the text.
	 */
	static public String getText(com.ralrovik.libator.Text text)
	{
		// The match is done on the enum constant's name(), so text and resource are linked only by
		// that string.
		String aText=getAndroidText(text.name());
		if(aText!=null)
			return aText;
		return Text.getText(text);
	}
	
	static public String getText(com.ralrovik.libator.Text text, String p1, String p2)
	{
		// p1 and p2 are passed on as format arguments of the resource string.
		String aText=getAndroidText(text.name(), p1, p2);
		if(aText!=null)
			return aText;
		return Text.getText(text, p1, p2);
	}


	/** get text based on android string resources. Returns null if there is no android resource for the text */
	static public String getAndroidText(String name)
	{
		// Each branch compares the name with one constant and returns the matching resource
		// string; the first match wins.
		if(DISP_PLEASE_RESTART.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_PLEASE_RESTART);
		}
		else if(DISP_MAP_POSITION_CENTERED.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_POSITION_CENTERED);
		}
		else if(DISP_MAP_DESTINATION_CENTERED.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_DESTINATION_CENTERED);
		}
		else if(DISP_MAP_SCALE_FACTOR.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_SCALE_FACTOR);
		}
		else if(DISP_MAP_FACE_NORTH.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_FACE_NORTH);
		}
		else if(DISP_TRACK_DEFAULT.name().equals(name))
		{
			// Here the resource name DISP_MAP_TRACK_DEFAULT differs from the constant name
			// DISP_TRACK_DEFAULT, so the link cannot be found by name alone.
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_TRACK_DEFAULT);
		}
		else if(DISP_CONFIG_MAP_DOWNLOAD.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAP_DOWNLOAD);
		}
		else if(DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP);
		}
		else if(DISP_POSITION_SHARING_NO_INET.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_NO_INET);
		}
		// speedo
		else if(SAY_SPEEDO_DISTANCE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_DISTANCE);
		}
		else if(SAY_SPEEDO_ALTITUDE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_ALTITUDE);
		}
		else if(SAY_SPEEDO_METER.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_METER);
		}
		else if(SAY_GPS_FOUND.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_GPS_FOUND);
		}
		else if(SAY_GPS_LOST.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_GPS_LOST);
		}
		else if(SAY_HEARTRATE_ABOVE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_HEARTRATE_ABOVE);
		}
		else if(SAY_HEARTRATE_BELOW.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_HEARTRATE_BELOW);
		}

		else if(GPX_START_WRITING.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.GPX_START_WRITING);
		}
		
		else if(NO_DATA_DIR.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.NO_DATA_DIR);
		}
		else if(DATABASE_COULD_NOT_OPEN.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DATABASE_COULD_NOT_OPEN);
		}
		else if(DATABASE_COULD_NOT_SELECT.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DATABASE_COULD_NOT_SELECT);
		}
		else if(DATABASE_DELETE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DATABASE_DELETE);
		}
		else if(DATABASE_RENAME.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DATABASE_RENAME);
		}
		else if(DATABASE_MAYBE_CORRUPT.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DATABASE_MAYBE_CORRUPT);
		}
		else if(DISP_MAP_DOWNLOAD.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_DOWNLOAD);
		}
		else if(DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_DOWNLOAD_WAIT_FOR_WIFI);
		}
		else if(DISP_MAP_DOWNLOAD_CANCELED.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_MAP_DOWNLOAD_CANCELED);
		}
		
		else
		{
			// null is the "not here" signal; getText then falls back to the base Text lookup.
			return null;
		}
	}
	
	/** get text based on android string resources. Returns null if there is no android resource for the text */
	static public String getAndroidText(String name, String p1, String p2)
	{
		
		// This parameterised table covers a different set from the one above: display units plus
		// more spoken speedo phrases, such as minutes, speed and heart rate.
		if(DISP_ALTITUDE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_ALTITUDE, p1, p2);
		}
		else if(DISP_DISTANCE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_DISTANCE, p1, p2);
		}
		else if(DISP_METER_SHORT.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.DISP_METER_SHORT, p1, p2);
		}
		// speedo
		else if(SAY_SPEEDO_DISTANCE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_DISTANCE, p1, p2);
		}
		else if(SAY_SPEEDO_ALTITUDE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_ALTITUDE, p1, p2);
		}
		else if(SAY_SPEEDO_METER.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_METER, p1, p2);
		}
		else if(SAY_SPEEDO_MINUTES.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_MINUTES, p1, p2);
		}
		else if(SAY_SPEEDO_SECONDS.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SECONDS, p1, p2);
		}
		else if(SAY_SPEEDO_SPEED.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_SPEED, p1, p2);
		}
		else if(SAY_SPEEDO_KMH.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_KMH, p1, p2);
		}
		else if(SAY_SPEEDO_KILOMETER.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_KILOMETER, p1, p2);
		}
		else if(SAY_SPEEDO_HEARTRATE.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_HEARTRATE, p1, p2);
		}
		else if(SAY_SPEEDO_TIME_AVG.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_TIME_AVG, p1, p2);
		}
		else if(SAY_SPEEDO_TIME_ALL.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_TIME_ALL, p1, p2);
		}
		else if(SAY_SPEEDO_DISTANCE_ALL.name().equals(name))
		{
			return RalroVikApp.getStringStatic(R.string.SAY_SPEEDO_DISTANCE_ALL, p1, p2);
		}
		
		else
		{
			// A name listed only in the one-argument table still returns null here, and its
			// formatting then comes from the base Text.
			return null;
		}
	}


}
