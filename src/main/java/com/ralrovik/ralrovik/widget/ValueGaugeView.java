/*
 * Draws a dial gauge: a 270-degree scale of ticks starting at the minimum, a needle for the
 * current value, optional marker lines, a box with the value as text and an optional information
 * box. The setters only store fields, and setValue alone invalidates, so other changes show on the
 * next redraw. onDraw chooses a tick step from the range, derives the degrees per tick from it,
 * and uses one formula to turn any value into an angle for the needle and the marker lines.
 * onMeasure keeps the height at three quarters of the width unless the parent fixes it.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;

public class ValueGaugeView extends View {
	private static final String CLASS_NAME = ValueGaugeView.class.getCanonicalName();
	
	/**
	 * One Paint is reused for every draw, so onDraw sets colour, style, alignment and shader again
	 * before each use.
	 */
	private final Paint paint = new Paint();
	private float minValue=0;
	/**
	 * NaN means no maximum: onDraw then falls back to a 9.9 range and skips the maximum line.
	 */
	private float maxValue=Float.NaN;
	private float actValue=0;
	/**
	 * While this is NaN the yellow marker line is not drawn.
	 */
	private float markValue=Float.NaN;
	private String information= null;
	private final DecimalFormat integerFormat = new DecimalFormat("0");
	private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private DecimalFormat userFormat = null;
	
	public ValueGaugeView(Context context) {
		super(context);
		init(context);
	}
	
	public ValueGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override
	protected void onAttachedToWindow() {
	}
	
	@Override
	protected void onDetachedFromWindow() {
	}

	public void setMinValue(float val){
		minValue = val;
	}

	public void setMaxValue(float val){
		maxValue = val;
	}
	
	public void setMarkerValue(float val){
		markValue = val;
	}
	
	public void setValue(float act){
		actValue = act;
		this.invalidate();
	}
	
	public void setInformation(String info){
		this.information = info;
	}
	
	public void setFormat(DecimalFormat format){
		this.userFormat = format;
	}

	private void init(Context context) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		Logger.trace(CLASS_NAME, "onDraw", "start");
		try{
			int height = getHeight();
			int width = getWidth();
			// The drawing height is capped at three quarters of the width so the dial keeps its
			// proportions in tall views.
			int h = width * 3 / 4;
			if(height > h){
				height = h;
			}
			int grad = 270;
			int marker = width / 100;
			int space = width / 15;
			
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			// This is reset on every draw because the information text at the end leaves the
			// shared paint right-aligned.
			paint.setTextAlign(Paint.Align.CENTER);
			int textSize = width / 25;
			paint.setTextSize(textSize);
			paint.setStrokeWidth(10);
			
			canvas.drawColor(Color.BLACK);
	
			float offsetY = height*0.6f;
			// The origin moves to the dial centre, horizontally centred and 60% of the height
			// down; all later coordinates are relative to it.
			canvas.translate(width/2, offsetY);
			
			float diff = maxValue-minValue;
			// Ranges below 10, or a NaN range from an unset maximum, use 9.9, which selects a step
			// of 1.
			if (Float.isNaN(diff) || diff < 10){
				diff = 9.9f;
			}
			
			int factor = 5;
			int fat = 10;			
			
			// The tick step (factor) and the labelled step (fat) grow with the range. Ranges over
			// 2500 use a step of a 25th of the range, labelled every second tick.
			if (diff <= 25){
				factor = 1;
				fat = 2;
			}else if (diff <= 50){
				factor = 2; 
				fat = 5;
			}else if (diff <= 130){
				factor = 5;
				fat = 10;
			}else if (diff <= 250){
				factor = 10;
				fat = 20;
			}else if (diff <= 1125){
				factor = 50;
				fat = 100;
			}else if (diff <= 2500){
				factor = 100;
				fat = 200;
			}else{
					factor = (int)Math.ceil(diff/25);
					fat = factor*2;
			} 

			
			// Integer arithmetic gives the degrees per tick. For the default 9.9 range with factor
			// 1: 270 × 1 / (9 + 1) / 1 = 27°, which gives 11 ticks. For a range of 100 with factor
			// 5: 1350 / 21 = 64, then 64 / 5 = 12°, which gives 23 ticks. Clamping to 1 makes the
			// loop always advance.
			int degree = Math.max(1, (int)(270*factor/((int)(diff/factor)+1)/factor));
			
			
			Logger.debug(CLASS_NAME, "onDraw", "degree: "+degree+" factor: "+factor);

			canvas.save();
			
			// Rotating by −135° puts the first tick at the lower left, so the scale sweeps
			// clockwise over 270° with its middle at the top.
			canvas.rotate(-135);
			
			// The scale starts at the minimum truncated to a multiple of the step; for example, a
			// minimum of 7 with factor 5 starts at 5. Every angle formula below uses the same
			// base.
			int v = (int)(minValue/factor)*factor;
			
			// scale ticks across the 270 degree arc, labelled every "fat" units
			for (float d=0; d<=grad; ){
				
				// Multiples of fat get a wider white tick with a number; other ticks are narrower
				// and grey.
				if ((v%fat)==0){
				
					marker = width / 100;
					paint.setColor(Color.WHITE);
					
					canvas.drawText(""+v, 0, -height/2+space+textSize, paint);

				}else{
					marker = width / 150;
					paint.setColor(Color.rgb(200, 200, 200));
				}
				
				canvas.drawRect(-marker, -height / 2,
						marker, -height / 2 + space, paint);
				
				v+=factor;
				d+=degree;
				canvas.rotate(degree);
				
			}

			// Restoring drops the per-tick rotations, so the lines below compute their own
			// endpoints with sin and cos.
			canvas.restore();

			marker = width / 150;
		
			if (!Float.isNaN(markValue)){
				paint.setColor(Color.YELLOW);

				// Maps a value to an angle where 0 points straight up and 135 is the scale start,
				// decreasing as the value grows; a point is (r·sin, r·cos) with a negative radius.
				// A value equal to the base gives 135, the lower-left first tick.
				float d2 = (markValue-(int)(minValue/factor)*factor)*-1*degree/factor+135;
				
				if (Logger.isTraceEnabled(CLASS_NAME))
					Logger.trace(CLASS_NAME, "onDraw", "angle: "+d2);
			
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(marker);
				// The yellow line starts a quarter space beyond the outer tick edge, while the
				// minimum and maximum lines start at that edge.
				canvas.drawLine((float)((-height/2-space/4)*Math.sin(Math.toRadians(d2))), 
						(float)((-height/2-space/4)*Math.cos(Math.toRadians(d2))), 
						(float)((-height/2+space/2)*Math.sin(Math.toRadians(d2))),
						(float)((-height/2+space/2)*Math.cos(Math.toRadians(d2))), paint);

			}
			
			// The minimum line is skipped when the minimum is 0 as well as when it is NaN.
			if (Float.isNaN(minValue) || minValue == 0){
				// only if min is set
			}else{
				paint.setColor(Color.rgb(255, 100, 80));

				float d2 = (minValue-(int)(minValue/factor)*factor)*-1.0f*degree/factor+135;
				
				if (Logger.isTraceEnabled(CLASS_NAME)) 
					Logger.trace(CLASS_NAME, "onDraw", "angle: "+d2);
			
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(marker);
				canvas.drawLine((float)((-height/2)*Math.sin(Math.toRadians(d2))), 
						(float)((-height/2)*Math.cos(Math.toRadians(d2))), 
						(float)((-height/2+space/2)*Math.sin(Math.toRadians(d2))), 
						(float)((-height/2+space/2)*Math.cos(Math.toRadians(d2))), paint);

			}

			if (Float.isNaN(maxValue)){
				// only if max is set
			}else{
				paint.setColor(Color.rgb(255, 100, 80));

				float d2 = (maxValue-(int)(minValue/factor)*factor)*-1.0f*degree/factor+135;
				
				if (Logger.isTraceEnabled(CLASS_NAME)) 
					Logger.trace(CLASS_NAME, "onDraw", "angle: "+d2);
			
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(marker);
				canvas.drawLine((float)((-height/2)*Math.sin(Math.toRadians(d2))), 
						(float)((-height/2)*Math.cos(Math.toRadians(d2))), 
						(float)((-height/2+space/2)*Math.sin(Math.toRadians(d2))), 
						(float)((-height/2+space/2)*Math.cos(Math.toRadians(d2))), paint);

			}
			
			// The value box is a third of the view wide and 1.5 spaces tall, and its bottom sits
			// 1.2 spaces above the hub centre.
			int infoWidth = (int)(space*1.5f);
			float pos = -space*1.2f;
			paint.setColor(Color.rgb(180, 180, 180));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(new RectF(
						-width/ 6,
						pos-infoWidth,
						width/ 6, 
						pos),
					infoWidth/ 4, infoWidth/ 4, paint);

			
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(infoWidth);
			
			// Without a user format, values above 50 print as integers and smaller ones with one
			// decimal; for example, 73.6 shows 74 and 12.34 shows 12.3.
			if (userFormat != null) 
				canvas.drawText(userFormat.format(actValue), 0, pos-infoWidth/8, paint);
			else if (actValue > 50)
				canvas.drawText(integerFormat.format(actValue), 0, pos-infoWidth/8, paint);
			else
				canvas.drawText(decimalFormat.format(actValue), 0, pos-infoWidth/8, paint);

			paint.setColor(Color.GRAY);
			
			// The hub is filled with a radial gradient, and the shader is cleared right after so
			// the needle and the next onDraw are not gradient-filled.
			RadialGradient g = new RadialGradient(0, 0, space*2/3, 
					Color.BLACK, Color.rgb(80, 80, 80), Shader.TileMode.CLAMP);
			paint.setShader(g);

			canvas.drawCircle(0, 0, space, paint);
			
			paint.setShader(null);
			paint.setColor(Color.RED);
			
			float d = (actValue-(int)(minValue/factor)*factor)*-1.0f*degree/factor+135;
			
			if (Logger.isTraceEnabled(CLASS_NAME))
				Logger.trace(CLASS_NAME, "onDraw", "angle: "+d);
		
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(marker+2);
			// The needle runs through the centre, from two spaces out on the opposite side to the
			// inner end of the ticks.
			canvas.drawLine((float)(space*2*Math.sin(Math.toRadians(d))), 
					(float)(space*2*Math.cos(Math.toRadians(d))), 
					(float)((-height/2+space/2)*Math.sin(Math.toRadians(d))), 
					(float)((-height/2+space/2)*Math.cos(Math.toRadians(d))), paint);
			
			if (information != null){
				int infoHeight = (int)(space*1.3f);
				
				// Because the centre sits at 0.6 of the height, 0.4 of the height below it is the
				// bottom of the drawing area, so the box hugs that edge.
				float infos = height*0.4f - infoHeight/8.0f;
				paint.setColor(Color.rgb(180, 180, 180));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(new RectF(
							-width/ 6,
							infos-infoHeight,
							width/ 6, 
							infos),
						infoHeight/ 4, infoHeight/ 4, paint);

				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(infoHeight);
				paint.setTextAlign(Paint.Align.RIGHT);
					
				// The text is right-aligned with a padding of a quarter of the box height from the
				// box's right edge.
				canvas.drawText(information, width/ 6-infoHeight/4, infos-infoHeight/8, paint);
			}
			
		}catch (OutOfMemoryError e) {
		    System.gc();
			Logger.warn(CLASS_NAME, "onDraw", e);
		}catch (Throwable e) {
			Logger.warn(CLASS_NAME, "onDraw", e);
		}
		Logger.trace(CLASS_NAME, "onDraw", "finished");
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);

		// The width is taken as given. An exact height is kept, AT_MOST takes the smaller of three
		// quarters of the width and the limit, and an unspecified height is three quarters of the
		// width; for example, 400 px wide gives 300 px.
		if (mode != MeasureSpec.EXACTLY){
			if (mode == MeasureSpec.AT_MOST){
				h = Math.min(w * 3 / 4, h);
			}else{
				h = w * 3 / 4;
			}
		}

		setMeasuredDimension(w, h);
	}
}
