/*
 * Builds a speedometer screen with three action buttons, and copies figures from the shared
 * SpeedoData, GpsData and configuration singletons into that screen's widgets. getView inflates
 * the layout, keeps the widgets in fields and fills them once. onDataUpdated rewrites every bound
 * widget from the singletons each time it is called. The buttons change SpeedoData state (start,
 * stop, pause, resume, reset) and then ask the activity to show the module again. Speeds are shown
 * in km/h, and altitudes follow the "unit" setting: 0 means metres and any other value means feet.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.widget.ValueGaugeView;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * this is a speedometer modul
 */
public class SpeedoModule implements RalroVikModule, RalroVikConfigKeys
{
	/**
	 * name of this class
	 */
	private static final String CLASS_NAME = SpeedoModule.class.getName();
	
	/**
	 * format for the minutes at average speed
	 */
	private static final String FORMAT_MIN_SEC = "%d:%02d";
	
	/**
	 * text view to display last speed
	 */
	private final TextView speedView = null;
	
	/**
	 * text view to display distance
	 */
	private final TextView distanceView = null;
	
	/**
	 * textview to display average km/h
	 */
	private TextView kmHAvgView = null;
	
	/**
	 * text view to display average min/km
	 */
	private TextView minKmAvgView = null;
	
	/**
	 * text view to display max km/h
	 */
	private TextView maxKmHView = null;
	
	/**
	 * text view to display ellapsed time
	 */
	private TextView timeView = null;
	
	/**
	 * text view to display altitude
	 */
	private TextView altView = null;
	
	/**
	 * text view to display altitude max
	 */
	private TextView altMaxView = null;
	
	/**
	 * text view to display altitude min
	 */
	private TextView altMinView = null;
	
	/**
	 * text view to display altitude diff
	 */
	private TextView altDiffView = null;
	
	/**
	 * text view to display altitude diff pressure
	 */
	private TextView altDiffPressureView = null;
	
	/**
	 * row to display altitude diff pressure
	 */
	private TableRow altDiffPressureViewRow = null;
	
	/**
	 * gauge view to display speed
	 */
	private ValueGaugeView gaugeView = null;
	
	/**
	 * Returns three buttons in a fixed order: start/stop, pause/resume and reset. The icons of the
	 * first two are picked from the started state read once here. Each click handler reads
	 * isStarted again when pressed, so a click acts on the current state even if the icon no
	 * longer matches it.
	 */
	@Override
	public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity activity)
	{
		final Vector<AtorImageButton> toRet = new Vector<AtorImageButton>();
		
		AtorImageButton button;
		final boolean started = SpeedoData.getInstance().isStarted();
		
		Logger.info(CLASS_NAME, "getActionButtons", "started: " + started); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (started == true)
		{
			button = ModuleHelper.getActionButton(activity, "b_stop96"); // $NON-NLS-1$

		}
		else
		{
			button = ModuleHelper.getActionButton(activity, "b_go96"); // $NON-NLS-1$
		}
		
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				
				
				// When the speedo is stopped and the elapsed time is non-zero, starting goes
				// through a confirmation dialog that uses the reset prompt, and only its yes
				// button calls start. With zero elapsed time, start runs at once.
				if(SpeedoData.getInstance().isStarted())
				{
					// click stop
					SpeedoData.getInstance().stop();					
				}
				else
				{
					// click start					
					if(SpeedoData.getInstance().getElapsedTime() > 0)
					{
						// ask to reset
						final YesNoDialog resetDialog = new YesNoDialog(RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_ASK_RESET));
						resetDialog.setYesListener(new OnClickListener()
						{
							@Override
							public void onClick(final View view)
							{
								SpeedoData.getInstance().start();
								
								// The static activity reference may be null, so the refresh is
								// skipped rather than dereferenced.
								if(AbstractRalroVikActivity.getRalroVik() != null)
								{
									AbstractRalroVikActivity.getRalroVik().showModule();
								}
								
							}
						});
						
						resetDialog.showNegativeButton();
						resetDialog.show();
					}
					else
					{
						SpeedoData.getInstance().start();
					}
				}
				
				// Runs right after the click, even while the confirmation dialog is still open.
				// The yes handler refreshes again after its own start.
				if(AbstractRalroVikActivity.getRalroVik() != null)
				{
					AbstractRalroVikActivity.getRalroVik().showModule();
				}
			}
		});
		
		toRet.add(button);
		
		if (started == true)
		{
			button = ModuleHelper.getActionButton(activity, "b_pause96"); // $NON-NLS-1$
		}
		else
		{
			button = ModuleHelper.getActionButton(activity, "b_play96"); // $NON-NLS-1$
		}
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Pause and resume are chosen by the live started flag, and neither asks for
				// confirmation.
				if(SpeedoData.getInstance().isStarted())
				{
					// click pause
					SpeedoData.getInstance().pause();					
				}
				else
				{
					// click resume
					SpeedoData.getInstance().resume();					
				}
					
				if(AbstractRalroVikActivity.getRalroVik() != null)
				{
					AbstractRalroVikActivity.getRalroVik().showModule();
				}

			}
		});
		
		toRet.add(button);
		
		
		button = ModuleHelper.getActionButton(activity, "b_reset96"); // $NON-NLS-1$
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				
				
				// Yes clears the GPS, map, GPX log and speedo data together and then starts a new
				// recording immediately. All four stores are cleared before start is called.
				final YesNoDialog resetDialog = new YesNoDialog(RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_ASK_RESET));
				resetDialog.setYesListener(new OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						GpsData.getInstance().reset();						
						MapDataAndroid.getInstance().reset();
						GpxLogger.getInstance().reset();
						SpeedoData.getInstance().reset();
						SpeedoData.getInstance().start();
					}
				});
				
				resetDialog.showNegativeButton();
				resetDialog.show();
					
				
			}
		});
		
		toRet.add(button);
		
		return toRet;
	}
	
	/**
	 * Inflates without a parent view. Each call replaces the widget fields, so later updates reach
	 * only the newest view. An id missing from the layout leaves its field null, and onDataUpdated
	 * then skips that widget.
	 */
	@Override
	public View getView(final AbstractRalroVikActivity activity)
	{
		final  View view = activity.getLayoutInflater().inflate(R.layout.speedo, null);
		
		gaugeView = (ValueGaugeView) view.findViewById(R.id.gaugeView);
		
		kmHAvgView = (TextView) view.findViewById(R.id.avgspeedkmh);
		minKmAvgView = (TextView) view.findViewById(R.id.avgspeedminkm);
		maxKmHView = (TextView) view.findViewById(R.id.speedmaxkmh);
		timeView = (TextView) view.findViewById(R.id.time);
		altView = (TextView) view.findViewById(R.id.altitude);
		altMaxView = (TextView) view.findViewById(R.id.altitudeMax);
		altMinView = (TextView) view.findViewById(R.id.altitudeMin);
		altDiffView = (TextView) view.findViewById(R.id.altitudeDiff);
		altDiffPressureView = (TextView) view.findViewById(R.id.altitudeDiffPressure);
		altDiffPressureViewRow = (TableRow) view.findViewById(R.id.altitudeDiffPressureRow);
		
		// Fills the new widgets once so they show current figures before the next data change.
		onDataUpdated();
		
		return view;
	}


	/**
	 * Rebuilds each widget's text from scratch on every call. All the work sits inside one try
	 * block: an exception is logged as a warning, and the widgets after the failing one keep their
	 * previous text until the next call.
	 */
	@Override
	public void onDataUpdated()
	{
		try
		{
			Logger.trace(CLASS_NAME, "onDataUpdated", "start"); //$NON-NLS-1$ //$NON-NLS-2$

			DecimalFormat format;
			// The unit is read on each call, so a change of setting shows on the next update.
			int unit = RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0);


			// speedView
			if (speedView != null)
			{
				format = new DecimalFormat("0.00"); //$NON-NLS-1$
				final String val = format.format(GpsData.getInstance().getSpeedKmh());
				
				speedView.setText(val);

				speedView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "speed invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// avg kmh
			if (kmHAvgView != null)
			{
							
				format = new DecimalFormat("0.00"); //$NON-NLS-1$
				final String val = format.format(SpeedoData.getInstance().getAverageSpeedKmH());
				kmHAvgView.setText(val);

				kmHAvgView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "kmHAvgView invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// avg min/km
			if (minKmAvgView != null)
			{
				// Average pace is split into whole minutes and seconds, with fractions dropped.
				// For example, 330.7 s/km gives 5 and 30, shown as 5:30.
				final double sec = SpeedoData.getInstance().getAverageSpeedSecKm();
				final int min = (int) (sec / 60);
				final int sleftover = (int) (sec % 60);

				final String val = String.format(FORMAT_MIN_SEC, min, sleftover);

				minKmAvgView.setText(val);

				minKmAvgView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "minKmAvgView invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// speedMax
			if (maxKmHView != null)
			{
				format = new DecimalFormat("0.00"); //$NON-NLS-1$
				final String val = format.format(SpeedoData.getInstance().getSpeedKmhMax());
				maxKmHView.setText(val);

				maxKmHView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "max speed invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// distance
			if (distanceView != null)
			{
				format = new DecimalFormat("0"); //$NON-NLS-1$
				final String val = format.format(SpeedoData.getInstance().getDistanceMeter());
				distanceView.setText(val);

				distanceView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "distance invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// time
			if (timeView != null)
			{
				format = new DecimalFormat("00"); //$NON-NLS-1$
				// The cast applies to the elapsed milliseconds before the division, which gives
				// whole seconds. For example, 3725000 ms is 3725 s: that leaves 5 s and 62 min,
				// which splits into 2 min and 1 h and prints 01:02:05. Under an hour the hours
				// part is left out, so 125000 ms prints 02:05.
				int secs = (int) SpeedoData.getInstance().getElapsedTime() / 1000;
				final int seconds = secs % 60;
				secs = secs / 60;
				final int minutes = secs % 60;
				final int hours = secs / 60;

				final StringBuffer buf = new StringBuffer();

				if (hours > 0)
				{
					buf.append(format.format(hours)).append(':');
				}

				buf.append(format.format(minutes)).append(':');
				buf.append(format.format(seconds));

				timeView.setText(buf);

				timeView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "time invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// altitude
			if (altView != null)
			{
				String val = "0.0"; //$NON-NLS-1$

				format = new DecimalFormat("0.0"); //$NON-NLS-1$

				// The current altitude is converted here with METER_TO_FEET, whereas the max and
				// min below use SpeedoData's own feet getters.
				if (unit == 0)
				{
					val = format.format(SpeedoData.getInstance().getAltitudeMeterFiltered());
				}
				else
				{
					// feet
					val = format.format(SpeedoData.getInstance().getAltitudeMeterFiltered() * SpeedoData.METER_TO_FEET);
				}

				altView.setText(val);

				altView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "altitude invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// altitudeMax
			if (altMaxView != null)
			{
				String val = "0.0"; //$NON-NLS-1$

				format = new DecimalFormat("0.0"); //$NON-NLS-1$

				if (unit == 0)
				{
					val = format.format(SpeedoData.getInstance().getAltitudeMeterMax());
				}
				else
				{
					// feet
					val = format.format(SpeedoData.getInstance().getAltitudeFeetMax());
				}

				altMaxView.setText(val);

				altMaxView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeMax invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// altitudeMin
			if (altMinView != null)
			{
				String val = "0.0"; //$NON-NLS-1$

				format = new DecimalFormat("0.0"); //$NON-NLS-1$

				if (unit == 0)
				{
					val = format.format(SpeedoData.getInstance().getAltitudeMeterMin());
				}
				else
				{
					// feet
					val = format.format(SpeedoData.getInstance().getAltitudeFeetMin());
				}

				altMinView.setText(val);

				altMinView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeMin invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// altitudeDiff
			if (altDiffView != null)
			{				
				format = new DecimalFormat("0.0"); //$NON-NLS-1$
				String val;
				
				if (unit == 0)
				{
					// Builds total/up/down, each with one decimal. A NaN part is shown as 0.0 so
					// the text always has three slots; for example, 12.3/40.0/0.0 when the down
					// value is NaN.
					val = "";
					if(!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiff()))	val += format.format(SpeedoData.getInstance().getAltitudeMeterDiff());
					else																val += "0.0";
					
					if(!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffUp()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffUp());
					else																val += "/0.0";
					
					if(!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffDown()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffDown());
					else																	val += "/0.0";
				}
				else
				{
				// feet
					val = "";
					if(!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiff()))	val += format.format(SpeedoData.getInstance().getAltitudeFeetDiff());
					else																val += "0.0";
					
					if(!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffUp()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffUp());
					else																val += "/0.0";
					
					if(!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffDown()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffDown());
					else																	val += "/0.0";
				}

				altDiffView.setText(val);

				altDiffView.invalidate();
				Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeDiff invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// altitudeDiffPressure
			if (altDiffPressureView != null)
			{
				// Pressure-based differences are shown only when the sensor.barometer setting is
				// true. Otherwise the whole row is hidden and its text is not touched.
				if(ConfigurationAndroid.getInstance().getBooleanValue("sensor.barometer", false) == true)
				{
					String val = "0.0"; //$NON-NLS-1$
	
					format = new DecimalFormat("0.0"); //$NON-NLS-1$
	
					if (unit == 0)
					{
						val = "";
						if(!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffPressure()))	val += format.format(SpeedoData.getInstance().getAltitudeMeterDiffPressure());
						else																		val += "0.0";
						
						if(!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffPressureUp()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffPressureUp());
						else																		val += "/0.0";
						
						if(!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffPressureDown()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffPressureDown());
						else																			val += "/0.0";
					}
					else
					{
					// feet
						val = "";
						if(!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffPressure()))	val += format.format(SpeedoData.getInstance().getAltitudeFeetDiffPressure());
						else																		val += "0.0";
						
						if(!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffPressureUp()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffPressureUp());
						else																		val += "/0.0";
						
						if(!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffPressureDown()))	val += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffPressureDown());
						else																			val += "/0.0";
					}
	
					altDiffPressureView.setText(val);
	
					altDiffPressureView.invalidate();
					Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeDiffPressure invalidated"); //$NON-NLS-1$ //$NON-NLS-2$
					
				}
				else
				{
					// no barometer
					if(altDiffPressureViewRow != null)
					{
						altDiffPressureViewRow.setVisibility(View.GONE);
					}
				}
			}
			
			// The gauge shows the current GPS speed against the maximum speed so far, with a
			// marker at the average speed. Its information text is the distance rounded to whole
			// metres.
			if(gaugeView != null)
			{
				gaugeView.setMaxValue((float)SpeedoData.getInstance().getSpeedKmhMax());
				gaugeView.setMarkerValue((float)SpeedoData.getInstance().getAverageSpeedKmH());
				gaugeView.setValue((float)GpsData.getInstance().getSpeedKmh());
				
				format = new DecimalFormat("0"); //$NON-NLS-1$
				final String val1 = format.format(SpeedoData.getInstance().getDistanceMeter());
				
				gaugeView.setInformation(val1);				
			}
		}
		catch (final Exception e)
		{
			Logger.warn(CLASS_NAME, "onDataUpdated", e); //$NON-NLS-1$;
		}
	}
	
	@Override
	public String getModuleName()
	{
		// The name is looked up from string resources on each call.
		return RalroVikApp.getStringStatic(R.string.MODULE_SPEEDO);
	}
}
