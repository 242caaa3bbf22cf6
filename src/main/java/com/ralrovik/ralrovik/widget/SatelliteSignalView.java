/*
 * Draws a bar chart of satellite signal strength, one column per satellite, and redraws whenever a
 * broadcast with the satellite-change action arrives. onDraw reads the configuration flag
 * gps.useNMEA to pick its source: either the four constellation lists held by the NmeaPosition
 * singleton or the used-satellite list from GpsData. Each column is drawn by one of two
 * paintSatellite overloads, which scale the bar so that a signal-to-noise ratio of 50 reaches the
 * full view height. An "in use / total" count and the source name are then painted over the bars
 * through PaintHelper.
 */
package com.ralrovik.ralrovik.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.NmeaGpsPosition;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.gps.NmeaSatellite;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class SatelliteSignalView extends View implements RalroVikConfigKeys{
	private static final String CLASS_NAME = SatelliteSignalView.class.getCanonicalName();
	
    /**
     * Any broadcast it receives only invalidates the view; the intent is not read, and the next
     * onDraw pulls fresh data from the singletons.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		invalidate();
    	}
    };

	@Override
	protected void onAttachedToWindow() {
		// The receiver is registered here and unregistered on detach, so it only triggers redraws
		// while the view is attached.
		Context context = getContext();
		context.registerReceiver(broadcastReceiver, new IntentFilter(
				"com.ralrovik.data.nmea.sat.change"));
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(broadcastReceiver);
	}

	public SatelliteSignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SatelliteSignalView(Context context) {
		super(context);
		init(context);
	}
	
	public void init(Context context) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		Logger.trace(CLASS_NAME, "onDraw", "start");
		try{
			Configuration config = ConfigurationAndroid.getInstance();
			// In NMEA mode this counts satellites with an SNR above zero; in Android mode it
			// counts those used in the fix. It becomes the left side of the "inUse/sats" label.
			int inUse = 0;
			
			boolean useNMEA = config.getBooleanValue("gps.useNMEA", false);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(0);
					
			// The background gradient runs from green at the top to red at the bottom, so taller
			// bars reach into greener areas.
			paint.setShader(
					new LinearGradient(0, 0, 0, this.getHeight(), Color.GREEN, Color.RED, Shader.TileMode.MIRROR));
			canvas.drawRect(0, 0, this.getWidth()-1, this.getHeight()-1, paint);
	
			int first = 0;
			int sats = 0;
			
			if (useNMEA){		
				NmeaGpsPosition pos1 = NmeaPosition.getInstance().getGpsPosition();
				NmeaGpsPosition pos2 = NmeaPosition.getInstance().getGlonassPosition();
				NmeaGpsPosition pos3 = NmeaPosition.getInstance().getBeidouPosition();
				NmeaGpsPosition pos4 = NmeaPosition.getInstance().getGalileoPosition();
				
				Vector<NmeaSatellite> sat1 = pos1.getSatellites();
				Vector<NmeaSatellite> sat2 = pos2.getSatellites();		
				Vector<NmeaSatellite> sat3 = pos3.getSatellites();
				Vector<NmeaSatellite> sat4 = pos4.getSatellites();
	
				// The total counts all four lists, and every list is drawn, one column per
				// satellite.
				sats =  sat1.size()+sat2.size()+sat3.size()+sat4.size();
				
				if (sats > 0){
					first = 0;
					// Columns share the width equally; for example, 320 px and 8 satellites give
					// 40 px columns. The float is cast to int when it is passed on, so leftover
					// pixels stay unused at the right edge.
					float width = this.getWidth()/((float)Math.max(sats, 1));
					
					int colorInUse = Color.rgb(255, 255, 0);
					for (NmeaSatellite sat : sat1) {
	 			   		// Each of the four lists has its own hue (yellow, cyan, red and magenta in
	 			   		// list order), bright when the SNR is above zero and a darker variant
	 			   		// otherwise.
	 			   		colorInUse = sat.getSignalNoiseRatio() > 0 ? Color.rgb(255, 255, 0) : Color.rgb(100, 100, 0);
						paintSatellite(sat, canvas, first, (int)width, colorInUse);
						first ++;
	 			   		if (sat.getSignalNoiseRatio() > 0) inUse++;
					}
		            for (NmeaSatellite sat : sat2) {
		            	colorInUse = sat.getSignalNoiseRatio() > 0 ? Color.rgb(0, 255, 255) : Color.rgb(0, 100, 100);
						paintSatellite(sat, canvas, first, (int)width, colorInUse);
						first ++;
		            	if (sat.getSignalNoiseRatio() > 0) inUse++;
		            }
		            for (NmeaSatellite sat : sat3) {
		            	colorInUse = sat.getSignalNoiseRatio() > 0 ? Color.rgb(255, 0, 0) : Color.rgb(100, 0, 0);
						paintSatellite(sat, canvas, first, (int)width, colorInUse);
						first ++;
		            	if (sat.getSignalNoiseRatio() > 0) inUse++;
		            }
		            for (NmeaSatellite sat : sat4) {
		            	colorInUse = sat.getSignalNoiseRatio() > 0 ? Color.rgb(255, 0, 255) : Color.rgb(100, 0, 100);
						paintSatellite(sat, canvas, first, (int)width, colorInUse);
						first ++;
		            	if (sat.getSignalNoiseRatio() > 0) inUse++;
		            }
				}
			}else{
	 			List<GpsSatellite> satellites = GpsData.getInstance().getUsedSatellites();
				// Sorting by provider ordinal and then by PRN groups the columns by constellation
				// in ascending PRN order, so a satellite keeps its place between redraws; equal
				// provider and PRN compare as 0.
				Collections.sort(satellites, new Comparator<GpsSatellite>() {
					@Override
					public int compare(GpsSatellite lhs, GpsSatellite rhs) {
						if (lhs.getProvider().ordinal()>rhs.getProvider().ordinal()) return 1;
						if (lhs.getProvider().ordinal()<rhs.getProvider().ordinal()) return -1;
	
						if (lhs.getPrn()<rhs.getPrn()) return -1;
						return lhs.getPrn()>rhs.getPrn() ? 1:0;
					}
				});
				// The total comes from getNrSats rather than from the list size, so the label's
				// right side can differ from the number of columns drawn.
				sats = GpsData.getInstance().getNrSats();
				
				first = 0;
				// Math.max keeps the division defined when the list is empty; the loop then draws
				// no columns.
				float width = this.getWidth()/((float)Math.max(satellites.size(), 1));
				
				int colorInUse = Color.rgb(255, 255, 255);
				for (GpsSatellite sat : satellites) {
		   			// In this mode the bar colour comes from the satellite itself instead of from
		   			// a per-constellation palette.
		   			colorInUse = sat.getColorARGB();
			    	paintSatellite(sat, canvas, first, (int)width, colorInUse);
			    	first++;
		   			if (sat.usedInFix()) inUse++;
				}
			}
			// Both labels are drawn after the bars so they appear on top of them.
			PaintHelper.paintLargeValue(canvas, "" + inUse + "/" + sats, 17, 1/6d);
			PaintHelper.paintLargeValue(canvas, useNMEA ? "NMEA" : "Android", 9, 1/6d);
		}catch (OutOfMemoryError e) {
		    // An out-of-memory error requests garbage collection before logging; any throwable is
		    // logged and swallowed, leaving whatever was already painted.
		    System.gc();
			Logger.warn(CLASS_NAME, "onDraw", e);
		}catch (Throwable e) {
			Logger.warn(CLASS_NAME, "onDraw", e);
		}
		Logger.trace(CLASS_NAME, "onDraw", "finished");
	}
	
	/**
	 * Draws column pos as a light-grey bar whose top lies height/50 × SNR above the bottom, then a
	 * coloured bar inset by border pixels, the name at the bottom and the SNR at the bar top. For
	 * a 200 px view and an SNR of 30, the bar top is at 200 − 4 × 30 = 80.
	 */
	private void paintSatellite(NmeaSatellite sat, Canvas canvas, int pos, int width, int color){
		Paint paint = new Paint();

		// The border is a tenth of the column width clamped to 1..3 px: a 40 px column gives 4,
		// clamped to 3, and a 5 px column gives 0, raised to 1.
		int border = Math.min(Math.max(width/10, 1), 3);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);

  		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(pos*width, (int)(this.getHeight()-this.getHeight()/ 50.0f * sat.getSignalNoiseRatio()), 
				(pos+1)*width, this.getHeight()-1, paint);

		paint.setColor(color);
		canvas.drawRect(pos*width+border, (int)(this.getHeight()- this.getHeight()/ 50.0f * sat.getSignalNoiseRatio()+border), 
				(pos+1)*width-border, this.getHeight()-1-border, paint);

		Paint textpaint = new Paint();
		textpaint.setColor(Color.BLACK);
		textpaint.setTextAlign(Paint.Align.CENTER);
		textpaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Labels use half the column width as their text size, capped at 60.
		textpaint.setTextSize(Math.min(width/2, 60));
		
		// A satellite without a name gets no label under its bar.
		if (sat.getName() != null)
			canvas.drawText(sat.getName(), pos*width+width/2, this.getHeight()-5, textpaint);

		if (sat.getSignalNoiseRatio() > 0){
			// The "00" pattern pads to at least two digits, so 7 prints as 07; the baseline is the
			// bar top, which places the value just above the bar.
			DecimalFormat f = new DecimalFormat("00");
			
			canvas.drawText(f.format(sat.getSignalNoiseRatio()), pos*width+width/2, 
					(float)(this.getHeight()- this.getHeight()/ 50.0 * sat.getSignalNoiseRatio()), textpaint);
		}
	}
	
	/**
	 * Uses the same layout as the NMEA overload, but labels the column with the PRN and fills with
	 * FILL_AND_STROKE without anti-aliasing.
	 */
	private void paintSatellite(GpsSatellite sat, Canvas canvas, int pos, int width, int color){
		Paint paint = new Paint();

		int border = Math.min(Math.max(width/10, 1), 3);
		paint.setStrokeWidth(0);

  		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(pos*width, (int)(this.getHeight()-this.getHeight()/ 50.0f * sat.getSnr()), 
				(pos+1)*width, this.getHeight()-1, paint);

		paint.setColor(color);
		canvas.drawRect(pos*width+border, (int)(this.getHeight()- (this.getHeight()/ 50.0f * sat.getSnr())+border), 
				(pos+1)*width-border, this.getHeight()-1-border, paint);

		Paint textpaint = new Paint();
		textpaint.setColor(Color.BLACK);
		textpaint.setTextAlign(Paint.Align.CENTER);
		textpaint.setTypeface(Typeface.DEFAULT_BOLD);
		textpaint.setTextSize(Math.min(width/2, 60));
		
		canvas.drawText(""+sat.getPrn(), pos*width+width/2, this.getHeight()-5, textpaint);

		// No value text is drawn for an SNR of zero or less.
		if (sat.getSnr() > 0.0f){
			DecimalFormat f = new DecimalFormat("00");
			
			canvas.drawText(f.format(sat.getSnr()), pos*width+width/2, 
					(float)(this.getHeight()- this.getHeight()/ 50.0 * sat.getSnr()), textpaint);
		}
	}

}
