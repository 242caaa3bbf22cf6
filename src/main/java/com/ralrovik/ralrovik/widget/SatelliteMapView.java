/*
 * Draws a sky map of satellites as a polar plot: three rings and a cross centred in the view, a
 * north marker, and one dot per satellite placed by its azimuth and elevation. The grid and dots
 * are rotated together so that north follows the display rotation and the heading from GpsData.
 * The "gps.useNMEA" setting chooses where satellites come from: the GpsData satellite list, or the
 * per-constellation NMEA satellite vectors, which are coloured by signal. After the canvas is
 * restored, an unrotated label is drawn for each constellation that had at least one satellite. A
 * broadcast receiver is registered while the view is attached, and each "sat.change" broadcast
 * triggers a full redraw.
 */
package com.ralrovik.ralrovik.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.NmeaGpsPosition;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.gps.NmeaSatellite;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.util.Vector;

/**
 * displays the Satellite Height Map
 * part of the SatelliteActivity
 *
 */
public class SatelliteMapView extends View implements RalroVikConfigKeys {
	/** class naming for logging */
	private static final String			CLASS_NAME			= SatelliteMapView.class.getName();

	/** handler for satellite change events */
	private final BroadcastReceiver		broadcastReceiver	= new BroadcastReceiver() {
		// Invalidates the whole view instead of working out which part changed, so the next onDraw
		// rereads all satellite data.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// just redraw the full content too complex to calculate what was
			// changed
			invalidate();
		}
	};

	/**
	 * inflate xml constructor
	 *
	 * @param context
	 *            the parent activity
	 */
	public SatelliteMapView(final Context context) {
		// Both constructors finish with init, which currently does nothing.
		super(context);
		init(context);
	}

	/**
	 * inflate xml constructor
	 *
	 * @param context
	 *            the parent activity
	 * @param attrs
	 *            stuff needed, but actually ignored
	 */
	public SatelliteMapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Registers the receiver while the view is attached, so redraws are requested only while it
	 * can be shown.
	 */
	@Override
	protected void onAttachedToWindow() {
		// listen for SatChange events
		getContext().registerReceiver(broadcastReceiver,
				new IntentFilter("com.ralrovik.data.nmea.sat.change"));
	}

	@Override
	protected void onDetachedFromWindow() {
		// unregisterReceiver throws if the receiver is not registered. That failure is logged here
		// instead of being passed on.
		try {
			getContext().unregisterReceiver(broadcastReceiver);
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "onDetachedFromWindow", t);
		}
	}

	/**
	 * inits stuff
	 *
	 * @param context
	 *            the parent activity
	 */
	private void init(final Context context) {
	}

	/**
	 * draws the satellite map status
	 *
	 * @param canvas
	 *            the placeholder for rendering
	 */
	@Override
	public void onDraw(final Canvas canvas) {
		Logger.trace(CLASS_NAME, "onDraw", "start");

		try {
			// clear background
			canvas.drawColor(Color.BLACK);

			// get display orientation
			final int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getRotation();

			// Converts the Surface rotation constant to degrees. Any other value leaves 0, which
			// means no display rotation.
			int orientation = 0;
			switch (rotation) {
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
			Logger.trace(CLASS_NAME, "onDraw", "orientation: " + orientation);

			// save current set of canvas
			canvas.save();

			// A NaN or zero direction means the heading adds no rotation.
			final float azi = GpsData.getInstance().getDirection();

			Logger.info(CLASS_NAME, "onDraw", "azi: " + azi);

			// rotate if display is rotated or gps has direction value set
			if (orientation != 0
					|| ((Float.isNaN(azi) == false) && (azi != 0.f))) {
				// Rotates about the view centre. For example, a heading of 90 with no display
				// rotation gives (360-90)%360-0 = 270, which turns north from the top to the left
				// side.
				canvas.rotate((360.f - azi) % 360.f - orientation,
						getWidth() / 2, getHeight() / 2);
			}

			// create paint for the grid
			final Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setStrokeWidth(3);

			// Uses half of the shorter side less a 7 px margin. For example, a 400x300 view gives
			// min(200,150)-7 = 143.
			final int radius = Math.min(getWidth() / 2, getHeight() / 2) - 7;

			// draw circles
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
			// The rings use integer division. With a radius of 143, they fall at 143-47 = 96 and
			// 143-94 = 49, which are roughly the 30° and 60° elevation rings in paintSatellite's
			// scale.
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - radius
					/ 3, paint);
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius
					- (radius / 3 * 2), paint);

			// draw cross lines
			canvas.drawLine(getWidth() / 2, getHeight() / 2 - radius,
					getWidth() / 2, getHeight() / 2 + radius, paint);
			// The vertical and horizontal lines span the outer ring's diameter through the centre.
			canvas.drawLine(getWidth() / 2 - radius, getHeight() / 2,
					getWidth() / 2 + radius, getHeight() / 2, paint);

			// north marker
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			// Builds a triangle with its tip on the top of the outer ring and a base radius/5
			// lower and radius/5 wide. For a radius of 143 that is 28 px down and ±14 px across.
			final Path support = new Path();
			support.setFillType(Path.FillType.EVEN_ODD);
			support.moveTo(getWidth() / 2, getHeight() / 2 - radius);
			support.lineTo(getWidth() / 2 - radius / 10,
					getHeight() / 2 - radius + radius / 5);
			support.lineTo(getWidth() / 2 + radius / 10,
					getHeight() / 2 - radius + radius / 5);
			support.lineTo(getWidth() / 2, getHeight() / 2 - radius);
			support.close();
			canvas.drawPath(support, paint);

			// Sets up fill and stroke for the satellite dots that follow.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);

			// draw the satellites passing
			boolean hasGps, hasGlonass, hasBeidou, hasGalileo;
			// Without NMEA, every satellite in GpsData is drawn in its own ARGB colour, and its
			// provider sets the matching label flag.
			if (!ConfigurationAndroid.getInstance().getBooleanValue(
					"gps.useNMEA", false)) {
				hasGps = false;
				hasGlonass = false;
				hasBeidou = false;
				hasGalileo = false;
				for (final GpsSatellite gpsSatellite : GpsData.getInstance()
						.getSatellites()) {
					switch (gpsSatellite.getProvider()) {
						// A satellite with an UNKNOWN provider is counted as GPS when choosing
						// labels.
						case UNKNOWN:
						case GPS:
							hasGps = true;
							break;
						case GLONASS:
							hasGlonass = true;
							break;
						case BEIDOU:
							hasBeidou = true;
							break;
						case GALILEO:
							hasGalileo = true;
							break;
						default:
							break;
					}
					paint.setColor(gpsSatellite.getColorARGB());
					paintSatellite(gpsSatellite, canvas, radius, paint);
				}
			} else {
				// use NMEA data
				final NmeaGpsPosition gpsNmeaGpsPosition = NmeaPosition.getInstance().getGpsPosition();
				final NmeaGpsPosition glonassNmeaGpsPosition = NmeaPosition.getInstance().getGlonassPosition();
				final NmeaGpsPosition beidouNmeaGpsPosition = NmeaPosition.getInstance().getBeidouPosition();
				final NmeaGpsPosition galileoNmeaGpsPosition = NmeaPosition.getInstance().getGalileoPosition();

				// Reads the satellite vectors of all four constellations before any of them is
				// drawn.
				final Vector<NmeaSatellite> gpsSatellites = gpsNmeaGpsPosition.getSatellites();
				final Vector<NmeaSatellite> glonassSatellites = glonassNmeaGpsPosition.getSatellites();
				final Vector<NmeaSatellite> beidouSatellites = beidouNmeaGpsPosition.getSatellites();
				final Vector<NmeaSatellite> galileoSatellites = galileoNmeaGpsPosition.getSatellites();

				// GPS
				hasGps = false;
				// In each NMEA loop, a satellite with SNR above 0 gets the bright shade and the
				// others get the dim shade. The flag is set for any listed satellite, whatever its
				// SNR.
				for (final NmeaSatellite nmeaSatellite : gpsSatellites) {
					if (nmeaSatellite.getSignalNoiseRatio() > 0) {
						paint.setColor(Color.rgb(255, 255, 0));
					} else {
						paint.setColor(Color.rgb(100, 100, 0));
					}
					paintSatellite(nmeaSatellite, canvas, radius, paint);
					hasGps = true;
				}

				// Glonass
				paint.setColor(Color.CYAN);
				hasGlonass = false;
				for (final NmeaSatellite nmeaSatellite : glonassSatellites) {
					if (nmeaSatellite.getSignalNoiseRatio() > 0) {
						paint.setColor(Color.rgb(0, 255, 255));
					} else {
						paint.setColor(Color.rgb(0, 100, 100));
					}
					paintSatellite(nmeaSatellite, canvas, radius, paint);
					hasGlonass = true;
				}

				// Beidou
				paint.setColor(Color.RED);
				hasBeidou = false;
				for (final NmeaSatellite nmeaSatellite : beidouSatellites) {
					if (nmeaSatellite.getSignalNoiseRatio() > 0) {
						paint.setColor(Color.rgb(255, 0, 0));
					} else {
						paint.setColor(Color.rgb(100, 0, 0));
					}
					paintSatellite(nmeaSatellite, canvas, radius, paint);
					hasBeidou = true;
				}

				// Galileo
				paint.setColor(Color.rgb(255, 255, 0));
				hasGalileo = false;
				// Galileo dots are drawn in magenta shades, while its label takes its colour from
				// GpsSatellite.getColorARGB.
				for (final NmeaSatellite nmeaSatellite : galileoSatellites) {
					if (nmeaSatellite.getSignalNoiseRatio() > 0) {
						paint.setColor(Color.rgb(255, 0, 255));
					} else {
						paint.setColor(Color.rgb(100, 0, 100));
					}
					paintSatellite(nmeaSatellite, canvas, radius, paint);
					hasGalileo = true;
				}
			}

			// and restore
			canvas.restore();

			// Output for used Satellite systems
			if (hasGps) {
				// The labels are drawn after canvas.restore, so they are not rotated with the map.
				PaintHelper.paintLargeValue(canvas, "GPS", 9,
						0.08333333333333333,
						GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.GPS));
			}
			if (hasGlonass) {
				PaintHelper.paintLargeValue(canvas, "GLONASS", 17,
						0.08333333333333333,
						GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.GLONASS));
			}
			if (hasBeidou) {
				PaintHelper.paintLargeValue(canvas, "BEIDOU", 10,
						0.08333333333333333,
						GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.BEIDOU));
			}
			if (hasGalileo) {
				PaintHelper.paintLargeValue(canvas, "GALILEO", 18,
						0.08333333333333333,
						GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.GALILEO));
			}
		} catch (OutOfMemoryError e) {
			// On low memory, the frame is left partly drawn, garbage collection is requested and
			// the error is logged. Any other throwable is also only logged, so a drawing error
			// does not escape onDraw.
			System.gc();
			Logger.warn(CLASS_NAME, "onDraw", e);
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "onDraw", t);
		}
		Logger.trace(CLASS_NAME, "onDraw", "finished");
	}

	/**
	 * paints satellite statur to canvas from NMEA data
	 *
	 * @param nmeaSatellite
	 *            NMEA satellite status
	 * @param canvas
	 *            the canvas to paint on
	 * @param radius
	 *            the maximum radius (for elev=00)
	 * @param paint
	 *            the sat point paint params
	 */
	private void paintSatellite(final NmeaSatellite nmeaSatellite, final Canvas canvas, final int radius,
			final Paint paint) {
		// Distance from the centre is radius/90 × (90 − elevation), so 90° elevation sits at the
		// centre and 0° on the outer ring. x is sin(azimuth) times that distance and y is
		// −cos(azimuth) times it, which puts north up and east right. For example, radius 143,
		// azimuth 90 and elevation 30 give a distance of about 95.3, so x = 95 and y = 0.
		final int azi = (int) (Math.sin(
				Math.toRadians(nmeaSatellite.getAzimuth())) * radius / 90.
				* (90 - nmeaSatellite.getElevation()));
		final int eleInv = -(int) (Math.cos(
				Math.toRadians(nmeaSatellite.getAzimuth())) * radius / 90.
				* (90 - nmeaSatellite.getElevation()));

		// The dot radius is 1% of the shorter side and is doubled when SNR is above 0. A 300 px
		// side gives 3 or 6.
		final int radiusSat = Math.min(getWidth(), getHeight()) / 100;

		final int realRadius;
		if (nmeaSatellite.getSignalNoiseRatio() > 0) {
			realRadius = radiusSat * 2;
		} else {
			realRadius = radiusSat;
		}

		canvas.drawCircle(getWidth() / 2 + azi, getHeight() / 2 + eleInv,
				realRadius, paint);
	}

	/**
	 * paints satellite statur to canvas
	 *
	 * @param gpsSatellite
	 *            the satellite info we want to paint
	 * @param canvas
	 *            where to paint
	 * @param radius
	 *            the maximum radius (for elev=00)
	 * @param paint
	 *            the settings for the paint
	 */
	private void paintSatellite(final GpsSatellite gpsSatellite,
			final Canvas canvas, final int radius, final Paint paint) {
		// Uses the same projection as the NMEA overload.
		final int azi = (int) (Math.sin(
				Math.toRadians(gpsSatellite.getAzimuth())) * radius / 90.
				* (90 - gpsSatellite.getElevation()));
		final int eleInv = -(int) (Math.cos(
				Math.toRadians(gpsSatellite.getAzimuth())) * radius / 90.
				* (90 - gpsSatellite.getElevation()));

		final int radiusSat = Math.min(getWidth(), getHeight()) / 100;

		final int realRadius;
		// Here being used in the fix, not SNR, decides whether the dot is drawn double size.
		if (gpsSatellite.usedInFix()) {
			realRadius = radiusSat * 2;
		} else {
			realRadius = radiusSat;
		}

		canvas.drawCircle(getWidth() / 2 + azi, getHeight() / 2 + eleInv,
				realRadius, paint);
	}
}
