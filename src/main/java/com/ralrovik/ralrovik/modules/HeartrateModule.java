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
 * Module showing the current heart rate on a gauge and its history as a line plot.
 */
public class HeartrateModule implements RalroVikModule, RalroVikConfigKeys
{
	private static final String CLASS_NAME = HeartrateModule.class.getName();

	private ValueGaugeView gaugeView = null;
	private XYPlot heartratePlot = null;
	/**
	 * One series lives as long as the module and is refilled from the history on updates.
	 */
	private final SimpleXYSeries heartratePlotSeries = new SimpleXYSeries("bpm");

	/**
	 * create a new instance of a view element.
	 * @param mainActivity activity used to inflate the layout
	 * @return A new view, which can be added to the MainWindow
	 */
	@Override
	public View getView(AbstractRalroVikActivity mainActivity)
	{
		final View moduleView = mainActivity.getLayoutInflater().inflate(R.layout.module_heartrate, null);

		this.gaugeView = (ValueGaugeView) moduleView.findViewById(R.id.heartrateGaugeView);
		if (this.gaugeView != null)
		{
			// Heart rate is shown without decimals.
			final DecimalFormat formatter = new DecimalFormat("0");
			this.gaugeView.setFormat(formatter);
		}

		if ((this.heartratePlot = (XYPlot) moduleView.findViewById(R.id.heartratePlot)) != null)
		{
			final LineAndPointFormatter heartrateSeriesFormatter = new LineAndPointFormatter(
					Color.rgb(0, 0, 200), Color.rgb(0, 0, 100), Color.argb(0x96,0, 0, 255), null);
			this.heartratePlot.addSeries(this.heartratePlotSeries, heartrateSeriesFormatter);
			this.heartratePlot.setDomainLabel("");
			this.heartratePlot.setRangeLabel("");
			this.heartratePlot.setTitle("");

			// customize our plot control:
			this.heartratePlot.getLegend().setVisible(false);
			this.heartratePlot.getDomainTitle().setVisible(false);
			this.heartratePlot.getRangeTitle().setVisible(false);
			this.heartratePlot.getTitle().setVisible(false);

			// Draws current data at once; this runs on the main thread because getView inflates
			// views.
			this.onDataUpdated();
		}

		return (moduleView);
	}


	/**
	 * called, if bikeatordata is changed.
	 */
	@Override
	public void onDataUpdated()
	{
		// nop if we arent in the main thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			return;

		if (this.gaugeView != null)
		{
			this.gaugeView.setMaxValue(MapDataAndroid.getInstance().getHeartrateMax());
			this.gaugeView.setMinValue(MapDataAndroid.getInstance().getHeartrateMin());
			this.gaugeView.setValue(MapDataAndroid.getInstance().getHeartrate());
		}

		// update the heartrate history plot
		if (this.heartratePlot != null)
		{
			final HistoryData heartrateHistory = MapDataAndroid.getInstance().getHeartrateHistory();
			Logger.trace(CLASS_NAME, "onDataUpdated", "data size: "+heartrateHistory.size());
				// The series is rebuilt whenever the history has entries; otherwise only a redraw
				// happens.
				if (heartrateHistory.size() > 0)
			{
				// delete old values
				while (this.heartratePlotSeries.size() > 0)
					this.heartratePlotSeries.removeFirst();

				// re-add all values from the history to the plot
				final Vector<HistoryValue> heartrateHistClone = heartrateHistory.getValuesClone();
				HistoryValue histVal = null;
				for (int index = 0; index < heartrateHistory.size(); index++)
				{
					histVal = heartrateHistClone.elementAt(index); // elements are HistoryValue
					// X is in minutes: with a 5000 ms interval, index 12 is at 5000*12/60000 =
					// 1.0.
					this.heartratePlotSeries.addLast((heartrateHistory.getIntervallMsec() * index) / 60000.0, histVal.getValue());
				}

				// if there is only one entry, add a second point offset from the last value
				if (heartrateHistory.size() == 1)
				{
					// A lone point gives the plot no range, so a second point one unit to the
					// right and one bpm higher is added.
					this.heartratePlotSeries.addLast(this.heartratePlotSeries.size()+1, histVal.getValue()+1 );
				}
				Logger.trace(CLASS_NAME, "onDataUpdated", "plot size: "+this.heartratePlotSeries.size());
			}
			// Redraws even without a rebuild, keeping the plot in step with the gauge.
			this.heartratePlot.invalidate(); // redraw the heartrate history plot

		}

	}

	/**
	 * return the name of this module.
	 * @return name of this module
	 */
        @Override
	public String getModuleName()
	{
		return (RalroVikApp.getStringStatic(R.string.MODULE_HEARTRATE));
	}

	@Override
	public Vector<AtorImageButton> getActionButtons(
			AbstractRalroVikActivity activity) {
		return new Vector<AtorImageButton>();
	}


}
