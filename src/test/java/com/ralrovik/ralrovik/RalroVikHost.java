package com.ralrovik.ralrovik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrovik.libator.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test side of the host: does what Android and the user do around the app under Robolectric.
 * The user's directory choice goes through the app's own Configuration.setDataDir (as
 * SelectConfigDirectoryActivity does) before the lazily created RalroVikApp starts, the user
 * grants location and storage, the services the app starts are created as the system would,
 * and RalroVikActivity is launched through the manifest's launcher intent.
 * Test classes using it are annotated with @LazyApplication(LazyApplication.LazyLoad.ON).
 */
public final class RalroVikHost {
	public final File dataDir;
	public RalroVikApp app;
	public ActivityController<RalroVikActivity> controller;
	public RalroVikActivity activity;
	public final List<ServiceController<? extends Service>> services = new ArrayList<>();

	public RalroVikHost(File dataDir) {
		this.dataDir = dataDir;
		// The directory exists before file() or the app writes into it.
		dataDir.mkdirs();
	}

	/** Writes a file into the data directory before the start, as an earlier run would have left it. */
	public RalroVikHost file(String name, String text) throws IOException {
		File f = new File(dataDir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return this;
	}

	/** config.txt lines "key = value", as the app itself writes them. */
	public RalroVikHost config(String... keyValues) throws IOException {
		StringBuilder sb = new StringBuilder();
		// An unpaired last key is dropped.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			sb.append(keyValues[i]).append(" = ").append(keyValues[i + 1]).append('\n');
		}
		// Replaces any config.txt written before.
		return file("config.txt", sb.toString());
	}

	/** Starts the app (data dir chosen, permissions granted, services up) and its launcher activity. */
	public RalroVikHost start() {
		startApp();
		launch();
		return this;
	}

	public RalroVikApp startApp() {
		// This must come before the first getApplication, which creates the app lazily and makes
		// it read this directory.
		Configuration.setDataDir(dataDir.getAbsolutePath());
		// The app's data directory probe runs while the app is created, so creation holds the
		// cross-JVM lock.
		try (ProbeLock lock = new ProbeLock()) {
			app = (RalroVikApp) RuntimeEnvironment.getApplication();
		}
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		startServices();
		return app;
	}

	/** Creates every service the app asked to start, as the system does. */
	@SuppressWarnings("unchecked")
	public void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Start ids run 1, 2, 3 in creation order. Services started from another service's
				// create are picked up by the same loop.
				ServiceController<? extends Service> sc = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1);
				services.add(sc);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}

	public RalroVikActivity launch() {
		// The activity the manifest marks as launcher, as the home screen would start it.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(launcher);
	}

	@SuppressWarnings("unchecked")
	public RalroVikActivity launch(Intent intent) {
		try {
			Class<RalroVikActivity> cls = (Class<RalroVikActivity>) Class.forName(intent.getComponent().getClassName());
			// Activity setup holds the lock too, in case it probes as well.
			try (ProbeLock lock = new ProbeLock()) {
				controller = Robolectric.buildActivity(cls, intent).setup();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activity = controller.get();
		idle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		for (ServiceController<? extends Service> sc : services) {
			// Returns the first created service of the class, or null if none was started.
			if (cls.isInstance(sc.get())) {
				return (T) sc.get();
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up (work on other threads). */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		// Wall-clock time. Each 20 ms sleep lets the worker threads go on, and an interrupt ends
		// the wait with false.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// The condition is checked once more after the deadline, following a last looper run.
		idle();
		return condition.getAsBoolean();
	}

	/** Presses the main menu's button with this text or onClick handler; goes back to the menu first. */
	public void press(String name) {
		View button = findButton(name);
		if (button == null) {
			// Goes back to the menu once. If the button is still missing, the call throws.
			activity.onBackPressed();
			idle();
			button = findButton(name);
		}
		if (button == null) {
			throw new IllegalArgumentException("no button: " + name);
		}
		button.performClick();
		idle();
	}

	private View findButton(String name) {
		View moduleView = activity.findViewById(com.ralrovik.ralrovik_lib.R.id.moduleView);
		for (View v : views(moduleView)) {
			// Matches a clickable text ignoring case, or the name of its android:onClick method.
			if (v instanceof TextView && v.isClickable()
					&& (name.equalsIgnoreCase(String.valueOf(((TextView) v).getText())) || name.equals(handler(v)))) {
				return v;
			}
		}
		return null;
	}

	private static String handler(View v) {
		try {
			// Reads View internals by reflection. A missing listener or a listener class without
			// mMethodName gives null.
			java.lang.reflect.Field f = View.class.getDeclaredField("mListenerInfo");
			f.setAccessible(true);
			Object info = f.get(v);
			if (info == null) {
				return null;
			}
			java.lang.reflect.Field l = info.getClass().getDeclaredField("mOnClickListener");
			l.setAccessible(true);
			Object listener = l.get(info);
			java.lang.reflect.Field m = listener == null ? null : listener.getClass().getDeclaredField("mMethodName");
			if (m == null) {
				return null;
			}
			m.setAccessible(true);
			return (String) m.get(listener);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** All views below root, depth first. */
	public static List<View> views(View root) {
		List<View> list = new ArrayList<>();
		if (root != null) {
			list.add(root);
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					list.addAll(views(((ViewGroup) root).getChildAt(i)));
				}
			}
		}
		return list;
	}

	/** The texts the user sees in the module area, in screen order. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (View v : views(activity.findViewById(com.ralrovik.ralrovik_lib.R.id.moduleView))) {
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
	public void screenshot(File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, because createBitmap rejects a zero width or height before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		// the first pass lets the buttons compose their icons, the second draws them
		root.draw(new Canvas(bitmap));
		idle();
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * On a desktop JVM run as root the app's data directory probe creates and removes
	 * <candidate>/ator/ralrovik under /sdcard, /mnt, /storage and /tmp; test JVMs running at the
	 * same time take turns so that none sees another's probe as an existing data directory.
	 */
	private static final class ProbeLock implements AutoCloseable {
		private final java.nio.channels.FileChannel channel;
		private final java.nio.channels.FileLock lock;

		ProbeLock() {
			try {
				// The lock file in java.io.tmpdir is shared by every JVM on the machine. lock()
				// blocks until no other process holds it.
				channel = java.nio.channels.FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "ralrovik-probe.lock").toPath(),
						java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
				lock = channel.lock();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void close() {
			try {
				// Released before the channel is closed. An error here is ignored, because closing
				// the channel releases the lock too.
				lock.release();
				channel.close();
			} catch (IOException e) {
				// released with the channel
			}
		}
	}
}
