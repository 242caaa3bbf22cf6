package com.ralrovik.ralrovik.gps;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikHost;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side of the phone's hardware: sensors and features present before the app starts, GPS
 * fixes and sensor readings through Robolectric's stand-ins, and the app's icon buttons.
 */
public final class Device {
	private Device() {
	}

	/**
	 * Puts sensors and features into the phone before the app starts; the stand-ins keep them
	 * device-wide (static tables), so no context is needed yet.
	 */
	public static void hardware(String[] features, int... sensorTypes) {
		for (String feature : features) {
			// A fresh shadow instance is enough because the feature table is static.
			new ShadowPackageManager().setSystemFeature(feature, true);
		}
		for (int type : sensorTypes) {
			new ShadowSensorManager().addSensor(ShadowSensor.newInstance(type));
		}
	}

	/** One GPS fix, stamped now, delivered by the location manager the app listens to. */
	public static void fix(double lat, double lon, double alt, float speedMps) {
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speedMps);
		// Every fix reports a fixed accuracy of 4 m.
		l.setAccuracy(4f);
		// Both the wall-clock time and the elapsed-realtime stamp are set, so the fix reads as
		// current whichever clock a consumer checks.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
		RalroVikHost.idle();
	}

	public static LocationManager locationManager() {
		return RalroVikApp.getApp().getSystemService(LocationManager.class);
	}

	/** One reading of the phone's sensor of this type to the listeners the app registered. */
	public static void sense(int type, float... values) {
		SensorManager sm = RalroVikApp.getApp().getSystemService(SensorManager.class);
		// The sensor type must have been added with hardware() before the app started, or there is
		// no default sensor to report.
		Sensor sensor = sm.getDefaultSensor(type);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		RalroVikHost.idle();
	}

	/** The icon button (action bar, dialog) with this icon name below root, or null. */
	public static View button(View root, String icon) {
		for (View v : RalroVikHost.views(root)) {
			if (v instanceof AtorImageButton && icon.equals(iconName(v))) {
				return v;
			}
		}
		return null;
	}

	/** Clicks the icon button with this icon name below root. */
	public static void press(View root, String icon) {
		View v = button(root, icon);
		if (v == null) {
			throw new AssertionError("no button " + icon);
		}
		v.performClick();
		RalroVikHost.idle();
	}

	private static String iconName(View v) {
		try {
			// This reads a private field by name, so renaming it in AtorImageButton makes every
			// lookup fail.
			java.lang.reflect.Field f = AtorImageButton.class.getDeclaredField("iconName");
			f.setAccessible(true);
			return (String) f.get(v);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a laid-out view draws, as Robolectric's legacy canvas records them. */
	public static List<String> drawnTexts(View v) {
		// The view must be laid out, because Bitmap.createBitmap rejects a width or height of 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		List<String> texts = new ArrayList<>();
		// Each recorded text event adds one entry, in draw order.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/** Draws a laid-out view as the screen shows it (needs @GraphicsMode(NATIVE)). */
	public static Bitmap draw(View v) {
		// As with drawnTexts, a view that is not laid out has size 0 and createBitmap fails.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}
}
