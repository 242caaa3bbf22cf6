package com.ralrovik.libator;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>A text loader.</p>
 * <p>This class loads the texts for the language defined in the config key "ator.language" (default "en").</p>
 * <p>For every registered pack the texts are read from the resource "/pack/texts.properties" for the default
 *    language and from "/pack/texts_xx.properties" for every other language, e.g. "texts_de.properties".</p>
 * <p>In these files the name of a text (the name of the Text object) is followed by an equal sign and the text to be displayed.</p>
 * <p>If a text is not found for the requested language, the default language is searched.</p>
 */
public class Text
{
	private static final String CLASS_NAME = "com.ralrovik.libator.Text";
	/** Name of the default language, which has no language tag in its file name */
	private static final String LANGUAGE_DEFAULT = "default";
    
    /** Text for a successful download */
    public static final Text LIBATOR_DOWNLOAD_OK = new Text("LIBATOR_DOWNLOAD_OK");
    /** Text for a failed download */
    public static final Text LIBATOR_DOWNLOAD_FAILED = new Text("LIBATOR_DOWNLOAD_FAILED");
    /** Text asking for a restart */
    public static final Text LIBATOR_PLEASE_RESTART = new Text("LIBATOR_PLEASE_RESTART");
    /** Text for a failed rename */
    public static final Text LIBATOR_RENAME_FAILD = new  Text("LIBATOR_RENAME_FAILED");
    
    /** The registered packs; later packs are searched first */
    protected static Vector<String> packs = new Vector<String>();
    
    /** The cache of the texts; hierarchy is pack/language/key*/
    private static Hashtable<String,Hashtable<String,Properties>> texts = new Hashtable<String,Hashtable<String,Properties>>();
    /** The default language*/
    private static String defaultLanguage = null;
    
    /** The key of this text */
    private String myName;
    
    /**
     * Runs once when the class loads. The configured language is stored in lower case because the
     * cache keys are lower case. "libator" is added first, so it is searched last and any later
     * pack can override its texts.
     */
    static 
    {
        defaultLanguage = Factory.getConfig().getValue("ator.language","en").toLowerCase();
        packs.add("libator");
    }
    
    
    protected Text(String pName)
    {
        myName = pName;
    }

    /**
     * Returns the key under which this text is looked up in the properties files.
     */
    public final String name()
    {
        return myName;
    }
    
    
    /**
  	 * Loads the language pack into the cache if it is not cached yet.
  	 * 
  	 * @param pPack is the pack to be loaded
  	 * @param pLanguage is the language requested
  	 */
    private static void loadLanguagePack(String pPack, String pLanguage)
    {
        Logger.debug(CLASS_NAME, "loadLanguagePack", "look for: " + pPack + "/" + pLanguage);
        String lLanguage = pLanguage.toLowerCase();
        
        // first fetch the appropriate language cache hashtable
        Hashtable<String,Properties> lLanguagesHashtable = texts.get(pPack);
        if (lLanguagesHashtable == null)
        {
        	// if not found, create one
        	lLanguagesHashtable = new Hashtable<String,Properties>();
        	// An empty entry is stored before loading. If the resource is missing, the entry stays
        	// empty, and later lookups for this pack and language return no text without reading
        	// the resource again.
        	lLanguagesHashtable.put(lLanguage,new java.util.Properties());
            texts.put(pPack,lLanguagesHashtable);

            // and load the cache
        	reloadLanguagePack(pPack, lLanguage);
        }
        else
        {
        	// hashtable found; now look for the language
        	Properties lProperties = lLanguagesHashtable.get(lLanguage);
        	// No entry is stored here. reloadLanguagePack adds one only when the resource exists,
        	// so a missing resource is looked up again on every request for this language.
        	if (lProperties == null)
        	{
        		// could not be found, load it into the cache
        		reloadLanguagePack(pPack, lLanguage);
        	}
        	else
        	{
        		// nothing to do, the language cache is set for this language
                Logger.warn(CLASS_NAME, "loadLanguagePack", "laguangepack found: " + pPack + "/" + pLanguage);
        	}        	
        }
    }


	/**
	 * Reloads the given language of the given pack from its properties resource
	 * into {@link #texts}.
	 * 
	 * @param pPack is the pack to be loaded
	 * @param pLanguage is the language requested
	 */
    private static void reloadLanguagePack(String pPack, String pLanguage)
    {
        Logger.warn(CLASS_NAME, "reloadLanguagePack", "look for: " + pPack + "/" + pLanguage);
        String lLanguage = pLanguage.toLowerCase();
		InputStream	lInputStream;
        // open the stream for the desired language - for the default we have no language tag
        String	lRessourceName = "/" + pPack + "/texts" + (LANGUAGE_DEFAULT.equals(pLanguage) ? "" : "_" + lLanguage) + ".properties";
        // For pack "libator", language "de" resolves to "/libator/texts_de.properties" and
        // "default" to "/libator/texts.properties". The leading slash makes the path absolute on
        // the class path.
        lInputStream	= Text.class.getResourceAsStream(lRessourceName);

		if (lInputStream == null)
		{
		   Logger.warn(CLASS_NAME, "reloadLanguagePack", "#######" + "Could not find: " + lRessourceName);
		}
		else
		{
            // Any failure while reading is only logged, so the entry can hold some texts or none.
            try
            {
                if (texts.get(pPack) == null) {
                    Logger.warn(CLASS_NAME, "reloadLanguagePack", "pack not found: " + pPack);
                    texts.put(pPack, new Hashtable<String, Properties>());
                }
                // Reached when loadLanguagePack found the pack but not this language.
                if (texts.get(pPack).get(lLanguage) == null) {
                    Logger.warn(CLASS_NAME, "reloadLanguagePack", "language not found: " + lLanguage);
                    texts.get(pPack).put(lLanguage, new Properties());
                }
                // Properties.load adds to the existing entry. Keys read again replace their old
                // values, and other keys are kept.
                texts.get(pPack).get(lLanguage).load(lInputStream);
                Logger.warn(CLASS_NAME, "reloadLanguagePack", "loaded: " + lRessourceName);
            }
            catch (Throwable lE)
            {
                Logger.warn(CLASS_NAME, "reloadLanguagePack", "Could not load: " + lRessourceName + " " + lE.toString());
            }
        } 
    }
    

    
    /**
  	 * Gets the text for the default language in {@link #defaultLanguage}
  	 * @param pTextKey is the name of the text to be found
  	 * @return the text for the defined default language
  	 */
     public static String getText(String pTextKey)
     {
			// Uses the configured language, for example "en", not "default". The unsuffixed file
			// is only reached through the fallback in getText(String, String).
			return getText(pTextKey, defaultLanguage);
	 }


    /**
   	 * Returns the text for the Text element for the default language
   	 * @param pT the Text element to look up
   	 * @return the text for the default language
   	 */
      public static String getText(Text pT)
      {
 			return getText(pT.myName, defaultLanguage);
 	 }


    /**
  	 * Returns the text for the Text element for the language given in the config
  	 * @param pT the Text element to look up
  	 * @param pLanguageConfigKey is the config key holding the language
  	 * @param pDefaultLanguageConfigText is the language used if the config key is not set
  	 * @return the text for the configured language
  	 */
     public static String getText(Text pT, String pLanguageConfigKey, String pDefaultLanguageConfigText)
     {
        // Lower-cased like the cache keys, so "DE" in the config finds "de".
        String	lLanguageConfig = Factory.getConfig().getValue(pLanguageConfigKey, pDefaultLanguageConfigText).toLowerCase();
 			return getText(pT.myName, lLanguageConfig);
 	 }


 	 /**
 	 * Gets the text for the given language. The packs are searched from the
 	 * last registered one to the first; if nothing is found the default
 	 * language is searched.
 	 * @param pKey is the name of the text to be found
 	 * @param pLanguage the requested language
 	 * @return the text for the requested language
 	 */
     public static String getText(String pKey, String pLanguage)
     {
         
         // Search order for "de": texts_de in every pack from last to first, then texts.properties
         // in every pack, then the string "TEXT NOT FOUND " followed by the key. The fallback
         // recursion happens once, because the second call asks for "default".
         Logger.debug(CLASS_NAME, "getText", "look for: " + pKey + "/" + pLanguage + "/" + packs.size());
         for (int i = packs.size()-1; i >= 0; i--)
         {
             String lPack = packs.elementAt(i);
             Logger.debug(CLASS_NAME, "getText", "look for: " + pKey + "/" + pLanguage + " in " + lPack);
             
             Hashtable<String,Properties> lLanguagesHashtable = texts.get(lPack);
             
             // load a language pack if none exists
             if (lLanguagesHashtable == null)
             {
                 // Only the requested language is loaded here. Other languages of this pack are
                 // loaded the first time they are asked for, further down.
                 loadLanguagePack(lPack, pLanguage);
                 lLanguagesHashtable = texts.get(lPack);
             }
             
             
        	 if (lLanguagesHashtable != null)
        	 {
        		 // Cache keys are lower case, so the lookup is too.
        		 Properties lProp = lLanguagesHashtable.get(pLanguage.toLowerCase());
        		 if (lProp != null)
        		 {
        			 String lText = lProp.getProperty(pKey);
        			 if (lText != null)
        			 {
        				 return lText;
        			 }
        		 }
        		 else
        		 {
        			 // something should be loaded
        			 loadLanguagePack(lPack, pLanguage);
        			 lProp = lLanguagesHashtable.get(pLanguage.toLowerCase());
        			 if (lProp != null && lProp.getProperty(pKey) != null)
        			 {
        				 return lProp.getProperty(pKey);
        			 }
        		 }
        	 }
       }
        
       // if default lang is different from current lang, then we try default
       if (!LANGUAGE_DEFAULT.equals(pLanguage))
           return getText(pKey, LANGUAGE_DEFAULT);
       
       // default or current lang not set - return TEXT NOT FOUND
 	   return "TEXT NOT FOUND " + pKey;
	}
}
