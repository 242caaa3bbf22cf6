/*
 * Builds the app's settings on top of the shared configuration base. init() runs the base setup,
 * fills defaults and built-in map entries, and then adds one entry per rendered map file and per
 * line of the user map file. The valueChanged overrides react to particular keys, such as theme,
 * log level, token removal and full reset, before handing off to the base class. A reset clears
 * everything and runs init() again, so every default and map entry is rebuilt.
 */
package com.ralrovik.ralrovik.config;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public abstract class RalroVikConfiguration extends Configuration implements RalroVikConfigKeys 
{
	private final static String CLASS_NAME="com.ralrovik.ralrovik.config.RalroVikConfiguration";
	 
	/** try to guess datadir */
	public static String guessDataDir()
	{
		Logger.warn(CLASS_NAME, "guessDataDir", "start");
		return getDataDir();
	}
	

	static String getMapsConfigFilename()
	{
		return getDataDir()+ File.separatorChar+"maps.txt";
	}
	
	public static String getRenderMapsDir()
	{
		return getDataDir()+File.separatorChar+"map";
	}
	
	public static String getPoiDir()
	{
		return getDataDir()+File.separatorChar+"poi";
	}

	
	/** do some other initialization */
	@Override
	protected void init() 
	{
		super.init();
		
		// Order matters: defaults first, so the data directory key is settled before both map
		// loaders build paths from getDataDir().
		setDefaultValues();
		
		loadRenderMaps();
		
		loadUserMaps();
	}
	
	/** set default values */
	protected void setDefaultValues()
	{
		Logger.debug(CLASS_NAME, "setDefaultValues", "start: "+dataDir);
		
		String value=getValue("ator.dataDir");
		value=getValue("ator.dataDir");
		// A missing value or the "NONE_VALUE" marker both mean unset; the data directory is then
		// stored if one is known, and the user only gets a toast otherwise.
		if(value==null || value.equals("NONE_VALUE"))
		{
			if(getDataDir()!=null)
			{
				setValue("ator.dataDir", getDataDir());
			}
			else
			{
				Logger.warn(CLASS_NAME, "setDefaultValues", "could not get datadir: "+value);
				GUI.makeToast(com.ralrovik.libator.Text.getText(Text.DATA_DIRECTORY_NOT_FOUND));
			}
		}
		else
		{
			File file=new File(value);
			// mkdirs() is false for a directory that already exists, so isDirectory() is needed to
			// accept that case.
			if(file.mkdirs() || file.isDirectory())
			{
				Logger.debug(CLASS_NAME, "setDefaultValues", "datadir: "+value);
			}
			else
			{
				GUI.makeToast(com.ralrovik.libator.Text.getText(Text.DATA_DIRECTORY_NOT_FOUND)+": "+value);
				
			}
		}

		// The return values of these two calls are not used here.
		getBooleanValue("ralrovik.menubar.show", true);
		getBooleanValue("developer", false);
		
		int i=1;
		setValue("!map.layer"+i, "OSM | https://tile.openstreetmap.org/$z/$x/$y.png"); i++;
		setValue("!map.layerCopyright"+(i-1), "https://www.openstreetmap.org\n(c) Openstreetmap contributors");

		setValue("!map.layer"+i, "Opencyclemap | https://a.tile.opencyclemap.org/cycle/$z/$x/$y.png"); i++;
		setValue("!map.layerCopyright"+(i-1), "https://www.opencyclemap.org\n(c) OpenCycleMap\n(c) Openstreetmap contributors");
		
		i=1;
		// Map entries have the form "map name | layer name", and each one points at a layer name
		// defined above.
		setValue("!map.map"+i, "OSM | OSM"); i++;
		setValue("!map.map"+i, "Opencyclemap | Opencyclemap"); i++;

		value=getValue("map.map", "OSM");
		
		// correct secure/unsecure url on startup. 
		value=getValue("geocaching.com.oauthUrl", "https://www.geocaching.com/OAuth/mobileoauth.ashx"); 
		// Only the exact http form is rewritten to https; any other stored url is kept as it is.
		if(value.equals("http://www.geocaching.com/OAuth/mobileoauth.ashx"))
		{
			setValue("geocaching.com.oauthUrl", "https://www.geocaching.com/OAuth/mobileoauth.ashx");
		}
		
		// Saved once at the end, so all the defaults above are written in one go.
		saveConfigFile();
	}

	private void loadRenderMaps() {

		Logger.debug(CLASS_NAME, "loadRenderMaps", "start");
	 			
		if(getDataDir()==null)
			return;
		
		File dir=new File(getRenderMapsDir());
	    File[] files = dir.listFiles();
	    
	    if(files==null)
	    	return;
	    
	    // Sorting by name keeps the numbering stable between starts: a.map and b.map always become
	    // entries 1 and 2.
	    Arrays.sort(files, new Comparator<File>() {
	        public int compare(File a, File b) {
	            return a.getName().compareTo(b.getName());
	        }
	    });

	    int n=0;
	    for (int i = 0; i < files.length; i++) 
	    {
	      if (files[i].isFile()) 
	      {
	    	  String filename=files[i].getName();
	    	  
	    	  if(filename.endsWith(".map"))
	    	  {
	    		  n++;
		    	  // For "topo.map" this gives layerRender1 = "R_topo | map:topo | 1-20" and
		    	  // mapRender1 = "R_topo | R_topo"; only files ending in .map are counted.
		    	  String key="!map.layerRender"+n;
	    		  String map=filename.substring(0, filename.length()-4);
	    		  map=map.trim();
	    		  Logger.info(CLASS_NAME, "loadRenderMaps", "set value "+key+" "+map);
		    	  setValue(key, "R_"+map+" | map:"+map+" | 1-20");
		    	  setValue("!map.mapRender"+n, "R_"+map+" | R_"+map);
		    	  
	    	  }
	      }
	      else if (files[i].isDirectory()) 
	      {
	      }
	    }	
	}

	private void loadUserMaps() {
		
		Logger.debug(CLASS_NAME, "loadUserMaps", "start");
		try 
		{
			int nUserLayer=0;
			int nUserMap=0;
			
			FileReader fileReader;
			// A missing maps.txt is not an error; no user maps or layers are added.
			File f = new File(getMapsConfigFilename());
			if(!f.exists())
			{
				Logger.warn(CLASS_NAME, "loadUserMaps", "configurationfile does not exist: "+getMapsConfigFilename());
				return;
			}
			
			fileReader = new FileReader(f);
			BufferedReader buffer = new BufferedReader(fileReader);
			String line = null;
			while ((line=buffer.readLine()) != null) 
			{
				if(line.startsWith("#"))
					continue;
				// Lines shorter than two characters are skipped, so blank lines never reach the
				// prefix checks or the error toast.
				if(line.length()<2) // skip lines in File as a comment, or with no content
					continue;

				if(line.startsWith("MAP: "))
				{
					nUserMap++;
					
					String key="!map.mapUser"+nUserMap;
					
					// 5 and 7 are the lengths of "MAP: " and "LAYER: ", so only the text after the
					// prefix is kept and trimmed.
					String value=line.substring(5);
					value=value.trim();
					Logger.debug(CLASS_NAME, "loadUserMaps", "set value "+key+" "+value);
					
					setValue(key, value);
				}
				else if(line.startsWith("LAYER: "))
				{
					nUserLayer++;
					
					String key="!map.layerUser"+nUserLayer;
					
					String value=line.substring(7);
					value=value.trim();
					Logger.debug(CLASS_NAME, "loadUserMaps", "set value "+key+" "+value);
					
					setValue(key, value);
				}
				else if(line.startsWith("LAYERCOPYRIGHT: "))
				{
					String key="!map.layerUserCopyright"+nUserLayer;
					
					String value=line.substring(16);
					value=value.trim();
					Logger.debug(CLASS_NAME, "loadUserMaps", "set value "+key+" "+value);
					
					setValue(key, value);
				}
				else
				{
					// Any other line shows a toast and is skipped, so reading continues after a
					// bad line.
					GUI.makeToast("Error in file "+getMapsConfigFilename());
				}
			}
			Logger.info(CLASS_NAME, "loadUserMaps", "found "+nUserMap+" maps and "+nUserLayer+" layer in: "+getMapsConfigFilename());
		} 
		catch (IOException ex) 
		{
			Logger.warn(CLASS_NAME, "loadUserMaps", "could not load config: "+getMapsConfigFilename());
		}
	}




	@Override
	public void valueChanged(String key, String value) {
		if("ralrovik.gui.theme".equals(key))
		{
			// The theme choice is copied into the icon set key, so changing one also switches the
			// other.
			RalroVikFactory.getInstance().getConfig().setValue("ator.iconSet", value);
		}
		super.valueChanged(key, value);
	}


	@Override
	public void valueChanged(String configValue, long value) 
	{
		if("ator.log.level".equals(configValue))
		{
			Logger.setLoglevel((int)value);
		}
		
		super.valueChanged(configValue, value);
	}


	@Override
	public void valueChanged(String configValue, boolean value) 
	{
		if(configValue.equals("!geocaching.com.removeAccessToken"))
		{
			if(value)
			{
				// Setting the trigger to true only clears the token; "NONE_VALUE" is the same
				// unset marker used for the data directory.
				setValue("geocaching.com.accessToken", "NONE_VALUE");
			}
			
		}
		else if(configValue.equals("!opencaching.de.removeAccessToken"))
		{
			if(value)
			{
				setValue("opencaching.de.accessToken", "NONE_VALUE");
				setValue("opencaching.de.accessTokenSecret", "NONE_VALUE");
				// The trigger is switched back to false, so it can be used again.
				setValue("!opencaching.de.removeAccessToken", false);
			}
			
		}
		else if(configValue.equals("!ralrovik.reset"))
		{
			if(value)
			{
				Logger.info(CLASS_NAME, "valueChanged(boolean)", "reset config");
				// clearConfig() drops every value, and the init() below rebuilds the defaults and
				// reloads both map sources.
				clearConfig();
				
				setValue("!ralrovik.reset", false);

				// set default values again
				init();
			}
			
		}
		
		super.valueChanged(configValue, value);
	}


	@Override
	public void valueChanged(String configValue, double value) 
	{
		super.valueChanged(configValue, value);
	}



}
