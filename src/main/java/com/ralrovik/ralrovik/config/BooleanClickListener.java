package com.ralrovik.ralrovik.config;

import android.view.View;

import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.widget.AtorImageButton;

/** click listener that toggles a boolean config value and shows its state on a button */
public class BooleanClickListener implements View.OnClickListener 
{
	
	private String configValue;  
	private AtorImageButton button;  
	
	public BooleanClickListener(String configValue, AtorImageButton button)
	{
		this.configValue=configValue;
		this.button=button;

		// The icon is set at construction so the button matches the stored value before any click.
		setIcon();
	}

	@Override
	public void onClick(View v) 
	{
		// Reads the stored value each time, so changes made elsewhere are toggled correctly.
		boolean value=!ConfigurationAndroid.getInstance().getBooleanValue(configValue);
		ConfigurationAndroid.getInstance().setValue(configValue, value);
		setIcon();
	}

	private void setIcon()
	{
		setIcon(button, configValue);
	}
	
	/** show the on/off icon matching the boolean config value */
	public static void setIcon(AtorImageButton button, String configValue)
	{
		// A null button or key does nothing.
		if(button!=null && configValue!=null)
		{
			if(ConfigurationAndroid.getInstance().getBooleanValue(configValue))
			{
				button.setIconName("b_on96");
			}
			else
			{
				button.setIconName("b_off96");
			}
		}
		
	}
}
