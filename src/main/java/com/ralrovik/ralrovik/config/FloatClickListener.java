/*
 * Lets a click step a float setting up or down and show the result. Each click adds the increment
 * to the stored value, clamps it to the limits, saves it and rewrites the label with the format
 * string. The constructor fills the label once, so it shows the current value before any click.
 */
package com.ralrovik.ralrovik.config;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.libator.ConfigurationAndroid;

/** click listener that increments a float config value within limits and shows it in a textview */
public class FloatClickListener implements View.OnClickListener 
{
	
	private String configValue;  
	private float minValue;
	private float maxValue;
	private float increment;
	private TextView text;
	private String format;
	
	public FloatClickListener(String configValue, float minValue, float maxValue, float increment, TextView text, String format)
	{
		this.configValue=configValue;
		this.minValue=minValue;
		this.maxValue=maxValue;
		this.increment=increment;
		this.text=text;
		this.format=format;
		
		setValue();
	}

	@Override
	public void onClick(View v) 
	{
		// A negative increment steps downward, and clamping both ends covers either sign: 0.9 +
		// 0.2 = 1.1 is stored as 1.0 when the maximum is 1.0.
		float value=ConfigurationAndroid.getInstance().getFloatValue(configValue)+increment;
		if(value>maxValue)
			value=maxValue;
		if(value<minValue)
			value=minValue;
		
		ConfigurationAndroid.getInstance().setValue(configValue, value);
		setValue();
	}

	private void setValue()
	{
		// A null label is allowed; the value is still saved, only nothing is shown.
		if(text!=null)
			text.setText(String.format(format, (float)ConfigurationAndroid.getInstance().getFloatValue(configValue)));
		
	}
}
