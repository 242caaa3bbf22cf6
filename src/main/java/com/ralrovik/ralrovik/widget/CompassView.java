/*
 * Draws a compass rose that turns with the heading from GpsData, corrected for how the display is
 * rotated. It can also draw a navigation line to the destination in MapDataAndroid, a message that
 * shows for a while, a developer readout and the distance to the destination. Drawing is driven by
 * a self-rescheduling runnable that init posts every 100 ms. The runnable invalidates the view,
 * and onDraw reads the current heading, position and configuration again on each pass. The fields
 * text and startTime carry the message between passes of onDraw.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.gps.CoordinateCalculator;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;

public class CompassView extends View implements RalroVikConfigKeys {
	private static final String CLASS_NAME = CompassView.class.getCanonicalName();
	/**
	 * Message drawn centred near the top of the view; onDraw clears it, together with startTime,
	 * once 5000 ms have passed since it was first drawn.
	 */
	String text = null;
	/**
	 * Time in milliseconds when the current text was first drawn; 0 means it has not been drawn
	 * yet.
	 */
	long startTime = 0;

	public CompassView(Context context) {
		super(context);
		init(context);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The redraw loop runs on the view's own handler and repaints only while the view is visible,
	 * so it goes on when the view becomes visible again.
	 */
	private void init(Context context) {
		// repaint every 100 ms while the view is visible
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getVisibility() == View.VISIBLE)
					postInvalidate();
				postDelayed(this, 100);
			}

		}, 100);

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Saved before the heading rotation and the translation, so restoreToCount later undoes
		// both along with any nested saves.
		int saveIndex = canvas.save();
		Logger.trace(CLASS_NAME, "onDraw", "start: " + this.getWidth() + "/" + this.getHeight());
		// draw back
		canvas.drawColor(Color.BLACK);

		// Display rotation in degrees; it stays 0 if no WindowManager is returned or the rotation
		// matches no case.
		int orientation = 0;
		WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (w != null) {
			switch (w.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				orientation = 0;
				break;
			case Surface.ROTATION_90:
				orientation = 90;
				break;
			case Surface.ROTATION_180:
				orientation = 180;
				break;
			case Surface.ROTATION_270:
				orientation = 270;
				break;
			}
		}
		Logger.trace(CLASS_NAME, "onDraw", "orientation: " + orientation);

		// A NaN direction is treated as 0 so the rotation below always gets a defined angle.
		float azi = GpsData.getInstance().getDirection();
		if (Float.isNaN(azi))
			azi = 0f;
		Logger.debug(CLASS_NAME, "onDraw", "azi: " + azi);

		// Canvas.rotate turns clockwise, so the rose is turned by minus the heading. For example,
		// heading 90 and orientation 0 give (−90+360)%360 = 270, which puts N on the left. With
		// orientation 90 the same heading gives 180.
		if (orientation == 0 && (Float.isNaN(azi) || azi == 0)) {
			// no compass/no gps signal !?
		} else
			canvas.rotate(((-azi + 360f) % 360f) - orientation, this.getWidth() / 2, this.getHeight() / 2);

		// Translate the origin from the top-left corner to the compass'
		// center.
		canvas.translate(this.getWidth() / 2, this.getHeight() / 2);
		// compass consists of
		// 8 small eye help sticks/lines
		// 4 help sticks/lines
		// the 4 character (E W S N) with their sticks

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStrokeWidth(1);

		// Example for a 400x600 view: min(200,300)=200, so radius is 180. stickLength is 180/3*2 =
		// 120 (integer division), stickBreadth is 6 and fontSize is 20.
		int radius = (int) (0.9 * (Math.min(this.getWidth() / 2, this.getHeight() / 2)));
		int stickLength = radius / 3 * 2;
		int stickBreadth = radius / 30;
		int fontSize = radius / 9;
		Logger.trace(CLASS_NAME, "onDraw", "radius: " + radius);

		// draw lines on circle
		canvas.save();
		// Eight short sticks sit at 22.5° plus multiples of 45°, between the longer sticks. Each
		// stick is two thin triangles, white on the right and gray on the left, which gives a
		// two-tone look.
		canvas.rotate(22.5f);
		for (int i = 0; i < 8; i++) {
			paint.setColor(Color.WHITE);
			Path path = new Path();
			path.moveTo(0, -stickLength);
			path.lineTo(0, 0);
			path.lineTo(2 * stickBreadth, -2 * stickBreadth);
			canvas.drawPath(path, paint);
			paint.setColor(Color.GRAY);
			Path path2 = new Path();
			path2.moveTo(0, -stickLength);
			path2.lineTo(0, 0);
			path2.lineTo(-2 * stickBreadth, -2 * stickBreadth);
			canvas.drawPath(path2, paint);
			canvas.rotate(45f);
		}
		canvas.restore();

		canvas.save();
		// Four full-length sticks on the diagonals (45°, 135°, 225°, 315°).
		canvas.rotate(45f);
		for (int i = 0; i < 4; i++) {
			paint.setColor(Color.WHITE);
			Path path = new Path();
			path.moveTo(0, -radius);
			path.lineTo(0, 0);
			path.lineTo(3 * stickBreadth, -3 * stickBreadth);
			canvas.drawPath(path, paint);
			paint.setColor(Color.GRAY);
			Path path2 = new Path();
			path2.moveTo(0, -radius);
			path2.lineTo(0, 0);
			path2.lineTo(-3 * stickBreadth, -3 * stickBreadth);
			canvas.drawPath(path2, paint);
			canvas.rotate(90f);
		}
		canvas.restore();

		// draw NEWS - letters
		canvas.save();
		// Cardinal sticks, starting straight up and turning 90° clockwise each pass, so the
		// letters come out as N, E, S, W. Only the right half of the N stick is red.
		for (int i = 0; i < 4; i++) {
			paint.setColor(Color.WHITE);
			if (i == 0)
				paint.setColor(Color.RED);
			Path path = new Path();
			path.moveTo(0, -radius);
			path.lineTo(0, 0);
			path.lineTo(3 * stickBreadth, -3 * stickBreadth);
			canvas.drawPath(path, paint);
			paint.setColor(Color.GRAY);
			Path path2 = new Path();
			path2.moveTo(0, -radius);
			path2.lineTo(0, 0);
			path2.lineTo(-3 * stickBreadth, -3 * stickBreadth);
			canvas.drawPath(path2, paint);
			// draw degree letter and write it
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(fontSize);
			paint.setColor(Color.WHITE);
			switch (i) {
			case 0:
				// The baseline sits at the stick tip, so each letter appears just beyond the end
				// of its stick.
				canvas.drawText("N", 0, -radius, paint);
				break;
			case 1:
				canvas.drawText("E", 0, -radius, paint);
				break;
			case 2:
				canvas.drawText("S", 0, -radius, paint);
				break;
			case 3:
				canvas.drawText("W", 0, -radius, paint);
				break;
			}
			canvas.rotate(90f);
		}
		canvas.restore();

		// navigation
		if (ConfigurationAndroid.getInstance().getBooleanValue("posfinder.active", false)) {
			Position destPos = MapDataAndroid.getInstance().getDestinationPosition();
			// The bearing is used in radians and measured clockwise from north, hence x = sin and
			// y = −cos, since screen y grows downward. For dir = π/2, posX = boxLen and posY = 0,
			// a point to the right.
			double dir = CoordinateCalculator.bearingAndroid(GpsData.getInstance().getLatitude(), GpsData.getInstance()
					.getLongitude(), destPos.getLatitude(), destPos.getLongitude());

			Logger.trace(CLASS_NAME, "onDraw", "dir: " + Math.toDegrees(dir));
			// Line width is about 1% of the smaller view dimension, plus 2 in setStrokeWidth.
			int lineBreadthNavi = Math.min(this.getWidth(), this.getHeight()) / 100;
			paint.setColor(Color.RED);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineBreadthNavi + 2);
			double boxLen = radius * 0.9;

			float posX = (float) (boxLen * Math.sin(dir));
			float posY = -(float) (boxLen * Math.cos(dir));

			// The dash effect is removed right after the line so the cross at the target is drawn
			// solid.
			paint.setPathEffect(new DashPathEffect(new float[] { 5f, 10f, 12f, 14f }, 0));
			canvas.drawLine(0, 0, posX, posY, paint);
			paint.setPathEffect(null);

			float boxSize = radius / 10;

			// Two diagonals of half-size radius/10 form an X at the target point.
			canvas.drawLine(posX - boxSize, posY - boxSize, posX + boxSize, posY + boxSize, paint);
			canvas.drawLine(posX + boxSize, posY - boxSize, posX - boxSize, posY + boxSize, paint);

		}

		// Returns to plain view coordinates, so the texts below are drawn upright and unrotated.
		canvas.restoreToCount(saveIndex);

		// print messages
		if (text != null) {
			// show text for 5 seconds
			if (startTime == 0)
				startTime = System.currentTimeMillis();
			if (startTime + 5000 > System.currentTimeMillis()) {
				paint.setColor(Color.WHITE);
				canvas.drawText(text, canvas.getWidth() / 2, fontSize, paint);
			} else {
				text = null;
				startTime = 0;
			}
		}

		// Shows the GPS, compass, filtered compass and old compass directions to one decimal, on a
		// second line below the message.
		if (ConfigurationAndroid.getInstance().getBooleanValue("developer", false)) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(0);
			DecimalFormat decimalFormat = new DecimalFormat("0.0");
			double gps = GpsData.getInstance().getGPSDirection();
			double compass = GpsData.getInstance().getCompassDirection();
			double compassFilter = GpsData.getInstance().getCompassFilterDirection();
			double compassOldDirection = GpsData.getInstance().getCompassOldDirection();
			canvas.drawText(
					decimalFormat.format(gps) + "/" + decimalFormat.format(compass) + "/"
							+ decimalFormat.format(compassFilter) + "/" + decimalFormat.format(compassOldDirection),
					canvas.getWidth() / 2, fontSize * 2, paint);
		}

		if (ConfigurationAndroid.getInstance().getBooleanValue("posfinder.active", false)) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(0);
			Position destPos = MapDataAndroid.getInstance().getDestinationPosition();
			double dist = CoordinateCalculator.distanceAndroid(GpsData.getInstance().getLatitude(), GpsData
					.getInstance().getLongitude(), destPos.getLatitude(), destPos.getLongitude());
			// The distance is cut to whole metres by the int cast and drawn one font height above
			// the bottom edge.
			canvas.drawText((int) dist + "m", this.getWidth() / 2, this.getHeight() - fontSize, paint);
		}

		Logger.trace(CLASS_NAME, "onDraw", "finished");

	}

}
