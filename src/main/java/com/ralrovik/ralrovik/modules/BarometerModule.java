package com.ralrovik.ralrovik.modules;

import android.graphics.Color;
import android.view.View;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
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
 * Module showing current air pressure on a gauge and its history as a line plot; view references
 * stay null until getView has run.
 */
public class BarometerModule implements RalroVikModule
{
	private static final String CLASS_NAME = BarometerModule.class.getName();

	private ValueGaugeView gaugeView = null;
	private XYPlot pressurePlot = null;
	/**
	 * One series is kept for the module's lifetime and refilled on updates, so a plot built by a
	 * later getView shows the same points.
	 */
	private final SimpleXYSeries pressurePlotSeries = new SimpleXYSeries("hPa");

	/**
	 * create a new instance of a view element.
	 * @param mainActivity activity used to inflate the layout
	 * @return A new view, which can be added to the MainWindow
	 */
	@Override
	public View getView(AbstractRalroVikActivity mainActivity)
	{
		Logger.trace(CLASS_NAME, "getView", "start");

		final View barometerView = mainActivity.getLayoutInflater().inflate(R.layout.barometer, null);

		gaugeView = (ValueGaugeView) barometerView.findViewById(R.id.pressureGaugeView);
		if (gaugeView != null)
		{
			DecimalFormat formatter = new DecimalFormat("0.0");
			gaugeView.setFormat(formatter);
		}

		// The plot is optional in the layout; when it is missing, onDataUpdated only updates the
		// gauge.
		if ((this.pressurePlot = (XYPlot) barometerView.findViewById(R.id.pressurePlot)) != null)
		{
			final LineAndPointFormatter pressureSeriesFormatter = new LineAndPointFormatter(
					Color.rgb(0, 0, 200), Color.rgb(0, 0, 100), Color.argb(0x96,0, 0, 255), null);
			pressurePlot.addSeries(this.pressurePlotSeries, pressureSeriesFormatter);
			pressurePlot.setDomainLabel("");
			pressurePlot.setRangeLabel("");
			pressurePlot.setTitle("");

			// customize our plot control:
			pressurePlot.getLegend().setVisible(false);
			pressurePlot.getDomainTitle().setVisible(false);
			pressurePlot.getRangeTitle().setVisible(false);
			pressurePlot.getTitle().setVisible(false);

			// Fills gauge and plot right away, so the first frame shows data instead of an empty
			// chart.
			this.onDataUpdated();
		}

		return barometerView;
	}


	/**
	 * called, if bikeatordata is changed.
	 */
	@Override
	public void onDataUpdated()
	{
		Logger.trace(CLASS_NAME, "onDataUpdated", "start");
		if (gaugeView != null)
		{
			gaugeView.setMaxValue(MapDataAndroid.getInstance().getPressureMax());
			gaugeView.setMinValue(MapDataAndroid.getInstance().getPressureMin());
			gaugeView.setValue(MapDataAndroid.getInstance().getPressureFiltered());
		}
		
		// update the pressure history plot
		if (this.pressurePlot != null)
		{
			final HistoryData pressureHistory = MapDataAndroid.getInstance().getPressureHistory();
			Logger.trace(CLASS_NAME, "onDataUpdated", "data size: "+pressureHistory.size());
			// The series is rebuilt whenever the history has entries; with an empty history the
			// old points stay and only a redraw happens.
			if (pressureHistory.size() > 0)
			{
				// delete old values
				while (this.pressurePlotSeries.size() > 0)
					this.pressurePlotSeries.removeFirst();

				// re-add all values from the history to the plot
				Vector<HistoryValue> pressureHistClone = pressureHistory.getValuesClone();
				HistoryValue histVal = null; // for later use after loop
				for (int index = 0; index < pressureHistory.size(); index++)
				{
					histVal = pressureHistClone.elementAt(index); // elements are HistoryValue
					// X is minutes since the first sample: with a 30000 ms interval, index 4 lands
					// at 30000*4/60000 = 2.0.
					this.pressurePlotSeries.addLast((pressureHistory.getIntervallMsec() * index) / 60000.0, histVal.getValue());
				}

				// if there is only one entry, add a second point slightly offset from the last value
				if (pressureHistory.size() == 1)
				{
					// A single point gives the plot no range, so a second point is added next to
					// it; histVal is non-null here because the loop ran once.
					this.pressurePlotSeries.addLast(this.pressurePlotSeries.size()+0.001, histVal.getValue()+0.001 );
				}
				Logger.trace(CLASS_NAME, "onDataUpdated", "plot size: "+this.pressurePlotSeries.size());
			}
			// Redraws even when the series was not rebuilt, so gauge-only changes still appear.
			this.pressurePlot.invalidate(); // redraw the pressure history plot
		}
	}
	
	/**
	 * return the name of this module.
	 * @return name of this module
	 */
        @Override
	public String getModuleName()
	{
		return (RalroVikApp.getStringStatic(R.string.MODULE_BAROMETER));
	}

	@Override
	public Vector<AtorImageButton> getActionButtons(
			AbstractRalroVikActivity activity) {
		// Returns null rather than an empty vector; callers must handle both.
		return null;
	}

}
