/*
 * Shows the preferences defined in R.xml.preferences and copies changes into the
 * ConfigurationAndroid singleton so the rest of the app sees them. onCreate attaches change and
 * click listeners to every top-level preference. onPreferenceTreeClick re-reads the stored value
 * of the clicked preference from the default SharedPreferences and pushes it into the
 * configuration according to the preference's type.
 */
package com.ralrovik.ralrovik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

public class RalroVikSettingsActivity extends PreferenceActivity {

	final static private String CLASS_NAME = RalroVikSettingsActivity.class.getName();



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Logger.warn(CLASS_NAME,"onCreate","number of prefs: " + getPreferenceScreen().getPreferenceCount());

		// Only direct children of the root screen get these listeners; preferences nested inside
		// categories or sub-screens are handled only through onPreferenceTreeClick.
		for(int i=0;i<getPreferenceScreen().getPreferenceCount();i++) {
			getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Logger.warn(CLASS_NAME,"onCreate",newValue.toString());
					preference.setSummary(newValue.toString());
					ConfigurationAndroid.getInstance().setValue(preference.getKey(), newValue.toString());
					// Returning true lets the preference persist newValue, with its summary now
					// showing the raw string.
					return true;
				}
			});

			getPreferenceScreen().getPreference(i).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Logger.warn(CLASS_NAME,"onPreferenceClick",preference.getKey());
					// Returning false leaves the click to normal handling, so dialogs and toggles
					// still act.
					return false;
				}
			});
		}

		getPreferenceScreen().setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Logger.warn(CLASS_NAME,"onCreate",newValue.toString());
				preference.setSummary((String)newValue);
				return true;
			}
		});
	}


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen,preference);

		Logger.warn(CLASS_NAME,"onPreferenceTreeClick",preference.getKey());

		// The value is read back from SharedPreferences by key rather than from the preference
		// object. A missing key yields false for checkboxes and the string NONE_VALUE otherwise,
		// and that default is written into the configuration too.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(preference instanceof CheckBoxPreference) {
			Logger.warn(CLASS_NAME,"onPreferenceTreeClick",""+settings.getBoolean(preference.getKey(),false));
			ConfigurationAndroid.getInstance().setValue(preference.getKey(),settings.getBoolean(preference.getKey(),false));
		}else if(preference instanceof EditTextPreference) {
            ConfigurationAndroid.getInstance().setValue(preference.getKey(),settings.getString(preference.getKey(),"NONE_VALUE"));
        }else if(preference instanceof ListPreference) {
			Logger.warn(CLASS_NAME,"onPreferenceTreeClick","TODO: ListPreference");
			ConfigurationAndroid.getInstance().setValue(preference.getKey(),settings.getString(preference.getKey(),"NONE_VALUE"));
			// Here the list summary gets a px suffix. The change listener set just below replaces
			// the one from onCreate and shows later values without the suffix.
			preference.setSummary(settings.getString(preference.getKey(),"NONE_VALUE") + "px");
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Logger.warn(CLASS_NAME,"onPreferenceTreeClick",newValue.toString());
					preference.setSummary((String)newValue);
					ConfigurationAndroid.getInstance().setValue(preference.getKey(), newValue.toString());
					return true;
				}
			});
        }else if(preference instanceof PreferenceCategory) {
			Logger.warn(CLASS_NAME,"onPreferenceTreeClick","TODO: PreferenceCategory");
		}else if(preference instanceof PreferenceScreen) {
			Logger.debug(CLASS_NAME,"onPreferenceTreeClick","TODO: PreferenceScreen");
		}else{
			Logger.warn(CLASS_NAME,"onPreferenceTreeClick","Unknown class: " + preference.getClass().getName());
		}



        // Returning false reports the click as not consumed by this override.
        return false;
    }
}
