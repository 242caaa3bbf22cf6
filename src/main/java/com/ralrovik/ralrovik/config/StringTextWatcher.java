/*
 * Saves an edit field's content into a string setting. The whole current text is written on every
 * change, so the stored value always matches the field; the other two callbacks do nothing.
 */
package com.ralrovik.ralrovik.config;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralrovik.libator.ConfigurationAndroid;

/** text watcher that stores the edited text in a string config value */
public class StringTextWatcher implements TextWatcher 
{
	
	private String configValue;
	
	public StringTextWatcher(String configValue)
	{
		this.configValue=configValue;
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Called after each change, so one typed word leads to one save per keystroke.
		ConfigurationAndroid.getInstance().setValue(configValue, s.toString());
	}
	
	
}
