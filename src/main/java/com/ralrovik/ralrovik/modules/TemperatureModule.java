/*
 * Shows temperature readings from the shared MapDataAndroid store in two ways: as a gauge for the
 * current value within the recorded minimum and maximum, and as a line plot of the stored history.
 * getView inflates the layout, keeps the gauge and plot in fields, styles the plot and fills both
 * once. onDataUpdated redraws them from the store. The plot series is one object kept for the life
 * of the module and refilled in place on each update.
 */
package com.ralrovik.ralrovik.modules;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.HistoryData;
import com.ralrovik.ralrovik.data.HistoryValue;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.widget.ValueGaugeView;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * this is a temperature modul
 */
public class TemperatureModule implements RalroVikModule, RalroVikConfigKeys
{
	/**
	 * name of this class
	 */
	private static final String CLASS_NAME = TemperatureModule.class.getName();
		
	/**
	 * gauge view to display temperature
	 */
	private ValueGaugeView gaugeView = null;
	
	/**
	 * plot view to display temperature values
	 */
	private XYPlot temperaturePlot = null;
		
	/**
	 * this is a series for temperature
	 */
	private final SimpleXYSeries temperaturePlotSeries = new SimpleXYSeries("°C");
	
	@Override
	public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity activity)
	{
		// This module has no actions, so an empty list is returned rather than null.
		final Vector<AtorImageButton> toRet = new Vector<AtorImageButton>();
		
			
		return toRet;
	}
	
	@Override
	public View getView(final AbstractRalroVikActivity activity)
	{
		final  View view = activity.getLayoutInflater().inflate(R.layout.module_temperature, null);
		
		gaugeView = (ValueGaugeView) view.findViewById(R.id.temperatureGaugeView);
		if(gaugeView != null)
		{
			gaugeView.setFormat(new DecimalFormat("0.00"));
		}
		
		temperaturePlot = (XYPlot)view.findViewById(R.id.temperaturePlot);
		if(temperaturePlot != null)
		{
			// Draws a blue line with darker blue points and a semi-transparent blue fill; the null
			// argument means no point labels.
			final LineAndPointFormatter formatterLocal = new LineAndPointFormatter(  Color.rgb(0, 0, 200), Color.rgb( 0, 0, 100), Color.argb(150, 0, 0, 255), null);
						
			temperaturePlot.addSeries( temperaturePlotSeries, formatterLocal);
			
			// Set labels to an empty String
			temperaturePlot.setDomainLabel("");
			temperaturePlot.setRangeLabel( "");
			temperaturePlot.setTitle( "");
					
			temperaturePlot.getLegend().setVisible( false);
			temperaturePlot.getDomainTitle().setVisible( false);
			temperaturePlot.getRangeTitle().setVisible( false);
			temperaturePlot.getTitle().setVisible( false);						
					
			// The first fill runs only when the plot is found in the layout.
			onDataUpdated();	
		}
			
		return view;
	}


	@Override
	public void onDataUpdated()
	{		
		// Android views may only be touched from the main thread, so calls from any other thread
		// are dropped. The widgets then wait for the next update made on the main thread.
		if(Looper.getMainLooper().getThread() != Thread.currentThread())
		{			
			// do nothing if not running in ui thread
			return;
		}
		
		//
		// SET VALUES
		//		
		if(gaugeView != null)
		{
			gaugeView.setMaxValue(MapDataAndroid.getInstance().getTemperatureMax());
			gaugeView.setMinValue(MapDataAndroid.getInstance().getTemperatureMin());
			gaugeView.setValue(MapDataAndroid.getInstance().getTemperature());
		}
		
		if(temperaturePlot != null)
		{
			final HistoryData histData = MapDataAndroid.getInstance().getTemperatureHistory();
			Logger.trace(CLASS_NAME, "onDataUpdated", "data size: " + histData.size());
			
			// The plot is rebuilt whenever the history has entries. If the history is empty, the
			// series is left as is.
			if(histData.size() > 0)
			{
				// data changed -> update plot
				
				// delete old data
				while(temperaturePlotSeries.size() > 0)
				{
					// Old points are removed one by one and the series is refilled from a copy of
					// the history, so points never pile up across updates.
					temperaturePlotSeries.removeFirst();
				}
				
				// fill in new data
				final Vector<HistoryValue> values = histData.getValuesClone();
				double xAchsis;
				HistoryValue value = null;
				
				for(int i = 0; i < histData.size(); i++)
				{
					value = values.elementAt(i);
					// X is minutes since the first entry: the index times the sample interval,
					// divided by 60000 ms. For example, with a 30000 ms interval the fourth entry
					// (i = 3) lands at 1.5.
					xAchsis = (double)(i * histData.getIntervallMsec()) / (double)(60 * 1000);
										
					temperaturePlotSeries.addLast(xAchsis, value.getValue());					
				}
				
				// For example, a single reading of 21.5 at x = 0 gets a second point at x = 2
				// (series size 1 plus 1) with the value 22.5.
				if(histData.size() == 1)
				{
					// plot needs at least 2 values -> add one
					temperaturePlotSeries.addLast(temperaturePlotSeries.size() + 1, value.getValue() + 1);
				}
				Logger.trace(CLASS_NAME, "onDataUpdated", "plot size: " + temperaturePlotSeries.size());
			}
						
			// The redraw runs even when the history is empty, and in that case the previous points
			// stay on screen.
			temperaturePlot.invalidate();			
		}
		
	}
	
	@Override
	public String getModuleName()
	{
		return RalroVikApp.getStringStatic(R.string.MODULE_TEMPERATURE);
	}
}
