package com.ralrovik.libator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.ralrovik.libator.ConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

/**
 * Text view with a minimum height of the configured icon size and the configured font scale
 */
public class AtorTextView extends TextView implements ConfigKeys {

	/** class name for logging */
	private static final String CLASS_NAME = AtorTextView.class.getName();

	public AtorTextView(Context context) {
		super(context);
		init();
	}

	public AtorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AtorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public AtorTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * hook into init process to make specialized settings for this
	 */
	private void init() {
		// Minimum height matches the configured icon size, so text rows line up with
		// AtorImageButton rows.
		long size = Configuration.getInstance().getLongValue("ator.iconSize", 72);

		setMinimumHeight((int) size + getPaddingTop() + getPaddingBottom());

		// override fontSize
		float scale = Configuration.getInstance().getFloatValue("ator.fontScale", 1);
		Logger.debug(CLASS_NAME, "init", "scale: " + scale);

		android.content.res.Configuration configuration = getResources().getConfiguration();
		// Changes the shared Resources configuration, so the font scale reaches every view using
		// these Resources, not only this one.
		configuration.fontScale = scale;

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Needed for the new fontScale to take effect; the display metrics are passed unchanged.
		getResources().updateConfiguration(configuration,metrics);
	}
};
