/*
 * Lets a click step a whole-number setting: the stored entry is read as a long, the increment is
 * added, the result is clamped to the int limits and saved, and the stored text is copied into the
 * label.
 */
package com.ralrovik.ralrovik.config;

import android.view.View;
import android.widget.TextView;

import com.ralrovik.libator.ConfigurationAndroid;

/** click listener that increments an int config value within limits and shows it in a textview */
public class IntegerClickListener implements View.OnClickListener 
{
	
	private String configValue;  
	private int minValue;
	private int maxValue;
	private int increment;
	private TextView text;
	
	public IntegerClickListener(String configValue, int minValue, int maxValue, int increment, TextView text)
	{
		this.configValue=configValue;
		this.minValue=minValue;
		this.maxValue=maxValue;
		this.increment=increment;
		this.text=text;
		
		setValue();
	}

	@Override
	public void onClick(View v) 
	{
		// Adding in long keeps a large sum from wrapping before it is clamped; with a maximum of
		// 100, 95 + 10 is stored as 100.
		long value=ConfigurationAndroid.getInstance().getLongValue(configValue)+increment;
		if(value>maxValue)
			value=maxValue;
		if(value<minValue)
			value=minValue;
		
		ConfigurationAndroid.getInstance().setValue(configValue, value);
		setValue();
	}

	private void setValue()
	{
		if(text!=null)
			text.setText(ConfigurationAndroid.getInstance().getValue(configValue));
		
	}
}
