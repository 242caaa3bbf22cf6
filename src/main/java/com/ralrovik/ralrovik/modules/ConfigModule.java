/*
 * Builds a paged settings screen as rows in a TableLayout, with each row tied to one configuration
 * key. getView inflates the screen once, keeps its table in configLayout and calls showPage.
 * showPage clears the table and picks one of nine page builders from configPage. Each builder adds
 * rows through private helpers, which pass configLayout as the parent to public static row
 * builders that other code can also call with its own table. Edits go back to Configuration or to
 * the MapDataAndroid and CoordinateFormatter singletons, through listener objects or spinner
 * callbacks. Swipes and the two action buttons step configPage forward or back, wrapping around
 * modulo maxConfigPages.
 */
package com.ralrovik.ralrovik.modules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.config.BooleanClickListener;
import com.ralrovik.ralrovik.config.FloatClickListener;
import com.ralrovik.ralrovik.config.IntegerClickListener;
import com.ralrovik.ralrovik.config.StringTextWatcher;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.dialog.AtorTrackColorPickerDialog;
import com.ralrovik.ralrovik.dialog.OpenAndroMapsDownloadDialog;
import com.ralrovik.ralrovik.dialog.PoiDownloadDialog;
import com.ralrovik.ralrovik.gps.CoordinateFormatter;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.map.Util;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.widget.AtorSpinner;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.view.OnSwipeTouchListener;
import com.ralrovik.libator.widget.AtorImageButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A settings module for the app. Constants used here without qualification, such as the language
 * defaults, resolve through the implemented interfaces. State is per instance: one inflated view,
 * its table and the current page index.
 */
public class ConfigModule implements RalroVikModule, RalroVikConfigKeys, BleConfigKeys {
	private final static String CLASS_NAME = ConfigModule.class.getName();
	/**
	 * Must equal the number of pages handled in showPage's switch. It sets the wrap-around for
	 * page stepping and the total shown in the "n/9" page label.
	 */
	private final int maxConfigPages = 9;
	/**
	 * Root view, created lazily by the first getView call and reused by every later call.
	 */
	private View view = null;
	/**
	 * The table that every instance helper appends rows to. It is null until getView runs, and
	 * showPage returns early while it is null.
	 */
	private TableLayout configLayout = null;
	/**
	 * Zero-based page index. Users see it as configPage + 1, both in the page label and in the
	 * switch of showPage.
	 */
	private int configPage = 0;

	/**
	 * Adds a first-level section title row to the given table. The row is inflated with the
	 * running activity's layout inflater.
	 */
	static public void addHeader1(Context context, TableLayout parent, String text) {
		// Inflated with a null root, so the row has no parent until addView below attaches it to
		// the table.
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_header1, null);
		((TextView) tableRow.findViewById(R.id.title)).setText(text);
		parent.addView(tableRow);
	}

	/**
	 * Same pattern as addHeader1, using the second-level header layout for subsections.
	 */
	static public void addHeader2(Context context, TableLayout parent, String text) {
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_header2, null);
		((TextView) tableRow.findViewById(R.id.title)).setText(text);
		parent.addView(tableRow);
	}

	/**
	 * Adds the row that shows the page position. The instance overload further down builds its
	 * text.
	 */
	static public void addPagenumber(Context context, TableLayout parent, String text) {
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_pagenumber, null);
		((TextView) tableRow.findViewById(R.id.title)).setText(text);
		parent.addView(tableRow);
	}

	/**
	 * Convenience overload: no tooltip, and false when the key has no stored value.
	 */
	static public AtorImageButton addBooleanConfig(Context context, TableLayout parent, Object title, String configKey) {
		return addBooleanConfig(context, parent, title, null, configKey, false);
	}

	/**
	 * Overload with a tooltip; a key with no stored value counts as false.
	 */
	static public AtorImageButton addBooleanConfig(Context context, TableLayout parent, Object title, String toolTie, String configKey) {
		return addBooleanConfig(context, parent, title, toolTie, configKey, false);
	}

	/**
	 * Overload without a tooltip but with an explicit fallback value.
	 */
	static public AtorImageButton addBooleanConfig(Context context, TableLayout parent, Object title, String configKey, boolean ifNotExistsDefaultValue) {
		return addBooleanConfig(context, parent, title, null, configKey, ifNotExistsDefaultValue);
	}

	/**
	 * Builds a toggle row whose label is a String, an Android Bitmap or a BitmapAndroid. A String
	 * gets the text layout; either bitmap type gets the image-button layout, scaled to the
	 * configured icon size. Any other type is reported through Logger.fatal. All three layouts
	 * share R.id.button, which becomes the toggle bound to configKey. The toggle is returned so
	 * callers can attach more behaviour.
	 */
	static public AtorImageButton addBooleanConfig(Context context, TableLayout parent, Object title, String toolTip, String configKey, boolean ifNotExistsDefaultValue) {
		TableRow tableRow = null;
		RalroVikFactory.getInstance().getConfig().getBooleanValue(configKey, ifNotExistsDefaultValue);
		if (title instanceof String) {
			tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_boolean, null);
			TextView textView = (TextView) tableRow.findViewById(R.id.title);
			String text = (String) title;
			// Keeps labels uniform. For example, "Sound" becomes "Sound: " and "Sound:" becomes
			// "Sound: ", so a colon is never doubled.
			if (!text.endsWith(":"))
				textView.setText(text + ": ");
			else
				textView.setText(text + " ");
		} else if (title instanceof Bitmap) {
			// create bitmap button
			Bitmap bitmap = (Bitmap) title;
			tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_boolean_button, null);
			ImageButton image = (ImageButton) tableRow.findViewById(R.id.image);
			// Reads the same "ator.iconSize" key that the global page lets users step from 24 to
			// 240 in steps of 12, with 72 when unset. With 72, the bitmap is scaled to a 72 by 72
			// square.
			int iconSize = (int) Configuration.getInstance().getLongValue("ator.iconSize", 72);
			image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true));
			// The image is display only; taps are meant for the separate R.id.button toggle in the
			// same row.
			image.setClickable(false);
			// Minimum and maximum are both set to iconSize, so the image stays exactly that size
			// whatever the row layout would otherwise allow.
			image.setMinimumWidth(iconSize);
			image.setMinimumHeight(iconSize);
			image.setMaxWidth(iconSize);
			image.setMaxHeight(iconSize);
		} else if (title instanceof BitmapAndroid) {
			// create bitmap button
			BitmapAndroid bitmap = (BitmapAndroid) title;
			tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_boolean_button, null);
			ImageButton image = (ImageButton) tableRow.findViewById(R.id.image);
			int iconSize = (int) Configuration.getInstance().getLongValue("ator.iconSize", 72);
			// BitmapAndroid wraps an Android bitmap, so it is unwrapped with getAndroidBitmap.
			// Scaling and sizing then match the Bitmap branch.
			image.setImageBitmap(Bitmap.createScaledBitmap(bitmap.getAndroidBitmap(), iconSize, iconSize, true));
			image.setClickable(false);
			image.setMinimumWidth(iconSize);
			image.setMinimumHeight(iconSize);
			image.setMaxWidth(iconSize);
			image.setMaxHeight(iconSize);
		} else {
			Logger.fatal(CLASS_NAME, "addBooleanConfig", "unknown type: " + title.getClass().getName());
		}

		// Every layout chosen above must provide an AtorImageButton with id R.id.button, because
		// the cast here relies on it.
		AtorImageButton configBox = (AtorImageButton) tableRow.findViewById(R.id.button);

		// Reading and writing the key when the toggle is clicked is handled by
		// BooleanClickListener, which receives both the key and the button it updates.
		configBox.setOnClickListener(new BooleanClickListener(configKey, configBox));

		// Hides or activates the row's tooltip icon, depending on whether a tip text was given.
		addToolTie(tableRow, toolTip);

		parent.addView(tableRow);
		return configBox;
	}

	/**
	 * Works only on rows whose layout contains an R.id.tooltip button; other rows are left
	 * untouched. A null tip sets the icon to GONE, so it takes no space. Otherwise the icon shows
	 * a popup with the text when pressed.
	 */
	private static void addToolTie(TableRow tableRow, String tip) {
		AtorImageButton tooltip = (AtorImageButton)tableRow.findViewById(R.id.tooltip);
		if (tooltip != null) {
			if (tip == null) {
				tooltip.setVisibility(View.GONE);
			} else {
				tooltip.setVisibility(View.VISIBLE);
				// A touch listener rather than a click listener, so the popup opens as soon as the
				// finger goes down.
				tooltip.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							Logger.debug(CLASS_NAME, "onTouch", tip);
							// A new popup view and window are created on every press; no popup is
							// kept between touches.
							LinearLayout view = (LinearLayout) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tooltip_popup, null);
							// The last argument makes the window focusable. Together with the
							// background and outside-touch settings below, this lets a tap outside
							// or the back key dismiss it.
							final PopupWindow popupMenu = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
							// The platform dismisses a popup on outside touches only when it has a
							// background drawable, so an empty BitmapDrawable is set alongside
							// setOutsideTouchable.
							popupMenu.setBackgroundDrawable(new BitmapDrawable());
							popupMenu.setOutsideTouchable(true);
							TextView text = (TextView)view.findViewById(R.id.tooltiptext);
							text.setText(tip);
							// Tapping the tip text itself also closes the popup.
							text.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupMenu.dismiss();
								}
							});
							// With Gravity.CENTER, the offsets count from the window centre, while
							// the touch coordinates are relative to the icon. A touch at (10, 20)
							// inside the icon places the popup 10 px right and 20 px below the
							// centre.
							popupMenu.showAtLocation(v, Gravity.CENTER, (int)event.getX(), (int)event.getY());
							// Consumes only the down event, which opened the popup; every other
							// action returns false and passes through.
							return true;
						}

						return false;
					}
				});
			}
		}
	}

	/**
	 * Builds an action row with the same layout as a text toggle, but shows the named icon and
	 * binds no key or listener. The caller must attach the click handler to the returned button.
	 */
	static public AtorImageButton addButtonConfig(Context context, TableLayout parent, String title, String toolTie, String iconName) {
		TableRow tableRow = null;
		tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_boolean, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		if (!title.endsWith(":"))
			textView.setText(title + ": ");
		else
			textView.setText(title + " ");
		AtorImageButton configBox = (AtorImageButton) tableRow.findViewById(R.id.button);
		// The icon is chosen by name, for example "b_internet96" for the download and web buttons
		// used on the pages below.
		configBox.setIconName(iconName);

		addToolTie(tableRow, toolTie);

		parent.addView(tableRow);
		return configBox;
	}

	/**
	 * Overload without a tooltip.
	 */
	static public void addIntegerConfig(Context context, TableLayout parent, String title, String configKey, int min, int max, int stepSize, int ifNotExistsDefaultValue) {
		addIntegerConfig(context, parent, title, null, configKey, min, max, stepSize, ifNotExistsDefaultValue);
	}

	/**
	 * Builds a row with a value label and minus and plus buttons. Both buttons get an
	 * IntegerClickListener with the same key, limits and label, differing only in the sign of the
	 * step. The bounded update and label refresh happen inside that listener.
	 */
	static public void addIntegerConfig(Context context, TableLayout parent, String title, String toolTip, String configKey, int min, int max, int stepSize, int ifNotExistsDefaultValue) {
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_integer, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		if (!title.endsWith(":"))
			textView.setText(title + ": ");
		else
			textView.setText(title + " ");
		// The fallback is used only when the key has no stored value. For "gps.alt.offset", an
		// unset key shows -45 within the range -200 to 200.
		int value = Configuration.getInstance().getIntValue(configKey, ifNotExistsDefaultValue);
		Logger.debug(CLASS_NAME, "addIntegerConfig", "value: " + configKey + " '" + value + "'");
		TextView valueTextView = (TextView) tableRow.findViewById(R.id.value);
		// Appending "" turns the int into its decimal text, for example -45 into "-45".
		valueTextView.setText(value + "");
		((AtorImageButton) tableRow.findViewById(R.id.minus)).setOnClickListener(new IntegerClickListener(configKey, min, max, -stepSize, valueTextView));
		((AtorImageButton) tableRow.findViewById(R.id.plus)).setOnClickListener(new IntegerClickListener(configKey, min, max, +stepSize, valueTextView));

		addToolTie(tableRow, toolTip);

		parent.addView(tableRow);
	}

	/**
	 * Float counterpart of addIntegerConfig, formatting with one decimal place. The same pattern
	 * is given to both FloatClickListener instances, so the label keeps one format after each
	 * step.
	 */
	static public void addFloatConfigButtons(Context context, TableLayout parent, String title, String toolTip, String configKey, float min, float max, float stepSize, float ifNotExistsDefaultValue) {
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_float_buttons, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		if (!title.endsWith(":"))
			textView.setText(title + ": ");
		else
			textView.setText(title + " ");
		float value = Configuration.getInstance().getFloatValue(configKey, ifNotExistsDefaultValue);
		Logger.debug(CLASS_NAME, "addFloatConfigButtons", "value: " + configKey + " '" + value + "'");
		TextView valueTextView = (TextView) tableRow.findViewById(R.id.value);
		// String.format uses the default locale, so 1.0 may appear as "1.0" or "1,0" depending on
		// the device language.
		valueTextView.setText(String.format("%.1f", value));
		((AtorImageButton) tableRow.findViewById(R.id.minus)).setOnClickListener(new FloatClickListener(configKey, min, max, -stepSize, valueTextView, "%.1f"));
		((AtorImageButton) tableRow.findViewById(R.id.plus)).setOnClickListener(new FloatClickListener(configKey, min, max, +stepSize, valueTextView, "%.1f"));

		addToolTie(tableRow, toolTip);

		parent.addView(tableRow);
	}

	/**
	 * Builds a text-field row and returns the EditText, so callers can add filters or block
	 * editing. With a key, the stored text is shown and later edits go to that key. With a null
	 * key, the field only shows the given text and stores nothing.
	 */
	static public EditText addStringConfig(Context context, TableLayout parent, String title, String configKey, String ifNotExistsDefaultValue) {
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_string, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		if (!title.endsWith(":"))
			textView.setText(title + ": ");
		else
			textView.setText(title + " ");
		EditText alt = (EditText) tableRow.findViewById(R.id.text);
		if (configKey != null) {
			String value = Configuration.getInstance().getValue(configKey, ifNotExistsDefaultValue);
			Logger.debug(CLASS_NAME, "addStringConfig", "value: " + configKey + " '" + value + "'");
			alt.setText(value);
			// Each text change is passed to StringTextWatcher for this key.
			alt.addTextChangedListener(new StringTextWatcher(configKey));
		} else
			alt.setText(ifNotExistsDefaultValue);
		parent.addView(tableRow);
		return alt;
	}

	/**
	 * Supplies two action buttons, left and right arrows, that step through the pages just as
	 * swipes on the view do.
	 */
	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity) {
		Vector<AtorImageButton> ret = new Vector<AtorImageButton>();

		AtorImageButton btn = ModuleHelper.getActionButton(activity, "b_left96");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastConfigPage();
			}
		});
		ret.add(btn);

		btn = ModuleHelper.getActionButton(activity, "b_right96");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextConfigPage();
			}
		});
		ret.add(btn);

		return ret;
	}

	protected void nextConfigPage() {
		// Moves forward with wrap-around. From the last page, (8 + 1) % 9 gives 0, the global
		// page.
		configPage = (configPage + 1) % maxConfigPages;
		showPage();
	}

	protected void lastConfigPage() {
		// maxConfigPages is added before the modulo because Java's % keeps the sign. From page 0,
		// (0 - 1 + 9) % 9 gives 8, where (0 - 1) % 9 would give -1.
		configPage = (configPage - 1 + maxConfigPages) % maxConfigPages;
		showPage();
	}

	/**
	 * Only stores the index. It neither checks the range nor redraws, so the page appears on the
	 * next showPage, for example through getView. setPage(PAGE_POI_SELECT) stores 6, which
	 * showPage maps to case 7, the icon page.
	 */
	public void setPage(int page) {
		configPage = page;
	}

	/**
	 * Rebuilds the visible page from scratch. Every value is read again from configuration, so
	 * changes made elsewhere appear on the next call.
	 */
	private void showPage() {
		Logger.info(CLASS_NAME, "showPage", "show page: " + configPage);
		// Returns before getView has created the table, so the page builders below can rely on
		// configLayout being set.
		if (configLayout == null)
			return;

		Context context = RalroVikApp.getContext();
		if (context == null)
			return;

		// Clears the previous page's rows; without this, every page change would append to the old
		// content.
		configLayout.removeAllViews();

		// The switch uses the one-based page number, matching the label from addPagenumber.
		switch (configPage + 1) {
			case 1:
				showPageGlobal();
				break;
			case 2:
				showPageMap();
				break;
			case 3:
				showPageSpeedo();
				break;
			case 4:
				showPageSpeech();
				break;
			case 5:
				showPagePositionSharing();
				break;
			case 6:
				showPagePOI();
				break;
			case 7:
				showPagePOI2();
				break;
			case 8:
				showPageGeocaching();
				break;
			case 9:
				showPageDeveloper();
				break;
			default:
				// Reached only for an index outside 0..8, which only setPage can produce.
				// setPage(12) would show the unknown-page text followed by ": 13".
				GUI.makeToast(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_PAGE_UNKNOWN) + ": " + (configPage + 1));
		}
	}

	/**
	 * A zero-based page index for setPage. Value 6 becomes case 7 in showPage, the per-icon POI
	 * page.
	 */
	public final static int PAGE_POI_SELECT = 6;

	/**
	 * Page 1: display, language-neutral formats, network and sensor switches, GPS timing and
	 * scaling settings. Rows appear in the order of the calls.
	 */
	private void showPageGlobal() {
		if (configLayout == null) {
			Logger.warn(CLASS_NAME, "showPageGlobal", "no configLayout");
			return;
		}

		Context context = configLayout.getContext();

		// The page label comes first, then the section header, so each page starts the same way.
		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GLOBAL));
		// "ralrovik.screenALwaysOn" keeps its spelling as written; changing the case would point
		// at another stored key.
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DISPLAY_ALWAYS_ON), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DISPLAY_ALWAYS_ON_TOOLTIP), "ralrovik.screenALwaysOn", true);
		// These selectors are instance methods with their own spinner setup; each appends its row
		// to configLayout.
		addPortLandSelect(context);
		addGuiThemeSelect(context);
		addCompassSelect(context);
		addUnitSelect(context);
		addCoordianteFormatSelect(context);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_USE_INET), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_USE_INET_TOOLTIP), "inet.allowed", true);
		PackageManager packageManager = RalroVikApp.getApp().getPackageManager();
		// The Bluetooth LE toggle appears only on devices that report FEATURE_BLUETOOTH_LE;
		// elsewhere the key gets no row.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BLUETOOTH_LE), "ble.allowed", false);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MENUBAR_SHOW), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MENUBAR_SHOW_TOOLTIP), "ralrovik.menubar.show", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_BAROMETER), "sensor.barometer", false);
		// Steps of 1 from 0 to 20, with 0 when unset.
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_UPDATETIME), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_UPDATETIME_TOOLTIP), "gps.updatetime", 0, 20, 1, 0);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ALTITUDE_OFFSET), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ALTITUDE_OFFSET_TOOLTIP), "gps.alt.offset", -200, 200, 1, -45);
		addFloatConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE_TOOLTIP), "ator.fontScale", 0.5f, 2f, 0.1f, 1f);
		// The stored value is the icon size that addBooleanConfig reads for image toggles. It
		// applies to rows built after the change, such as the next time the POI icon page is
		// built.
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ICONSIZE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_ICONSIZE_TOOLTIP), "ator.iconSize", 24, 240, 12, 72);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TOOLTIP_SHOW), "ralrovik.tooltip.show", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_RESET_CONFIG), "!ralrovik.reset", false);
	}

	/**
	 * Page 2: map source, render theme, optional map download and track appearance. The download
	 * row depends on the "developer" flag.
	 */
	private void showPageMap() {
		if (configLayout == null) {
			Logger.warn(CLASS_NAME, "showPageMap", "no configLayout");
			return;
		}

		// Read once while the page is built. Toggling the developer flag takes effect on a later
		// rebuild of this page.
		boolean isDeveloperVersion = Configuration.getInstance().getBooleanValue("developer", false);

		Context context = configLayout.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAP));
		addMapSelect(context);
		addRenderThemeSelect(context);
		if (isDeveloperVersion) {
			// The dialog is built from the clicked view's context, not from configLayout's
			// context.
			AtorImageButton config = addButtonConfig(context, RalroVikText.getText(RalroVikText.DISP_CONFIG_MAP_DOWNLOAD), RalroVikText.getText(RalroVikText.DISP_CONFIG_MAP_DOWNLOAD_TOOLTIP), "b_internet96");
			config.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Context context = view.getContext();
					OpenAndroMapsDownloadDialog dlg = new OpenAndroMapsDownloadDialog(context);
					dlg.show();
				}
			});
		}
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_SHOW), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_SHOW_TOOLTIP), "map.coordinate.show", false);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_SIZE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_SIZE_TOOLTIP), "map.track.size", 0, 1000, 100, 500);
		// A button with no tooltip; its background shows the stored track color.
		AtorImageButton trackColorButton = addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_COLOR), null, "b_color96");
		// Captured when the page is built, so the picker starts from the value stored at that
		// moment, not from any later change.
		final int color = Configuration.getInstance().getIntValue("map.track.color", -16776961);
		trackColorButton.setBackgroundColor(color);
		trackColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker gets the start color and the button view. Storing the new color and
				// updating the button are left to the dialog.
				new AtorTrackColorPickerDialog(context, color, v).show();
			}
		});
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_LINEWIDTH), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_TRACK_LINEWIDTH_TOOLTIP), "map.track.lineSize", 0, 20, 1, 0);
		// Default zoom can be stepped only between 1 and 5.
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEFAULTZOOM), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEFAULTZOOM_TOOLTIP), "map.zoom.default", 1, 5, 1, 1);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_AGE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_AGE_TOOLTIP), "map.db.image.maxDays", 0, 30, 1, 0);
		addFloatConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FONTSCALE_TOOLTIP), "map.font.scale", 0.5f, 2f, 0.1f, 1f);
	}

	/**
	 * Page 3: speedometer autostart and the sizes of its altitude and position filters, each from
	 * 1 to 20.
	 */
	private void showPageSpeedo() {
		if (configLayout == null) {
			Logger.warn(CLASS_NAME, "showPageSpeedo", "no configLayout");
			return;
		}

		Configuration.getInstance().getBooleanValue("developer", false);

		Context context = configLayout.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER));
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_AUTOSTART), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_AUTOSTART_TOOLTIP), "speedo.autostart", true);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_ALTITUDE_FILTER_SIZE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_ALTITUDE_FILTER_SIZE_TOOLTIP), "speedo.altfilter.size", 1, 20, 1, 15);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_POSITION_FILTER_SIZE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SPEEDOMETER_POSITION_FILTER_SIZE_TOOLTIP), "speedo.posfilter.size", 1, 20, 1, 1);
	}

	/**
	 * Page 4, text-to-speech. It uses the application context and skips the configLayout check,
	 * relying on showPage having returned early when the table was missing.
	 */
	private void showPageSpeech() {
		Context context = RalroVikApp.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.SPEECH));
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.SPEECH), "tts.allowed", false);

		// The spoken language is stored under "tts.language", with the interface default when
		// unset.
		addLanguageSelect(context, "tts.language", CONFIG_SPEECH_LANGUAGE_DEFAULT_VALUE);

		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST_TOOLTIP), "speedo.say.gpslost", true);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST_TIME), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_SAY_GPS_LOST_TIME_TOOLTIP), "speedo.say.gpslost.time", 2, 20, 1, 5);

		// Announcements triggered by distance. The interval key below steps from 1 to 20, and the
		// toggles that follow choose what is spoken.
		addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_DISTANCE));
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_KILOMETER), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_KILOMETER_TOOLTIP), "speedo.say.km.dist", 1, 20, 1, 1);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_KILOMETER), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_KILOMETER_TOOLTIP), "speedo.say.km", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_TOOLTIP), "speedo.say.km.time", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_AVG_TIME), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_AVG_TIME_TOOLTIP), "speedo.say.km.avgTime", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_ALL), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_ALL_TOOLTIP), "speedo.say.km.allTime", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE_TOOLTIP), "speedo.say.km.heartrate", true);

		// The same set of options for time-triggered announcements, with intervals from 1 to 10.
		addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_TIME));
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_MINUTES), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_MINUTES_TOOLTIP), "speedo.say.min.time", 1, 10, 1, 1);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_MINUTES), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_MINUTES_TOOLTIP), "speedo.say.min", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_TOOLTIP), "speedo.say.min.dist", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_AVG_TIME), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_TIME_AVG_TIME_TOOLTIP), "speedo.say.min.avgTime", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_ALL), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_DISTANCE_ALL_TOOLTIP), "speedo.say.min.distAll", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE), RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_SAY_HEARTRATE_TOOLTIP), "speedo.say.min.heartrate", true);

		// Heart-rate announcements: an interval from 5 to 60 in steps of 5, then five level
		// thresholds.
		addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE));
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_TIME), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_TIME_TOOLTIP), "speedo.say.heartrate.time", 5, 60, 5, 10);
		// Labels count from 1 but keys from 0. For example, i = 0 gives the label ending in "1"
		// and the key "speedo.say.heartrate.lvl0". Each threshold steps by 5 from 0 to 200, with 0
		// when unset.
		for (int i = 0; i < 5; ++i) {
			addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_LEVEL) + (i + 1), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_HEARTRATE_LEVEL_TOOLTIP), "speedo.say.heartrate.lvl" + i, 0, 200, 5, 0);
		}
	}

	/**
	 * Page 5: position sharing switches, the sharing id and server address, and buttons that open
	 * the shared position in a browser or send its link by SMS or email.
	 */
	private void showPagePositionSharing() {
		Context context = RalroVikApp.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING));
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ALLOW), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ALLOW_TOOLTIP), "positionSharing.allowed", false);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_FRIENDS_ALLOWED), "positionSharing.showFriends", true);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_MINUTES_TOOLTIP), "positionSharing.minutes", 1, 30, 1, 1);
		// A new random number is drawn on every build of this page. It is shown only when
		// "positionSharing.id" has no stored value.
		String def = "" + Math.abs(new SecureRandom().nextInt());
		EditText idText = addStringConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_ID), "positionSharing.id", def);
		// only letters and digits are accepted in the id
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// The whole source length is checked, not just start to end. Inserting text longer
				// than 20 characters returns "", so nothing is inserted at all.
				if (source.length() > 20)
					return "";

				StringBuffer newId = new StringBuffer();
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
						newId.append(c);
					}
				}
				return newId;
			}
		};
		// setFilters replaces the field's filter list. The stored text was set inside
		// addStringConfig before this, so it is shown unfiltered; only later edits go through the
		// filter.
		idText.setFilters(new InputFilter[]{filter});
		// The address that positions are sent to can be edited and is stored under
		// "positionSharing.url".
		addStringConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_URL), "positionSharing.url", "https://positions.example/api/sendposition.php");

		// Opens the shared-position page for this id in whatever app handles the view intent,
		// asking for 20 entries.
		AtorImageButton btn = addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SHOW_INET), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SHOW_INET_TOOLTIP), "b_internet96");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read when the button is tapped, not when the page was built.
				String id = Configuration.getInstance().getValue("positionSharing.id");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://positions.example/api/showposition.php?id=" + id + "&count=20"));
				AbstractRalroVikActivity.getRalroVik().startActivity(intent);
			}
		});

		btn = addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS_TOOLTIP), "b_sms96");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = Configuration.getInstance().getValue("positionSharing.id");
				// An empty "sms:" address leaves the recipient to the user; the text goes in the
				// "sms_body" extra, and the id is appended to the link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
				intent.putExtra("sms_body", RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS_BODY) + "\nhttps://positions.example/api/showposition.php?id=" + id);
				try {
					AbstractRalroVikActivity.getRalroVik().startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					GUI.makeToast("There are no SMS clients installed.");
				}
			}
		});

		btn = addButtonConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_TOOLTIP), "b_email96");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = Configuration.getInstance().getValue("positionSharing.id");
				// The "message/rfc822" type asks for email apps, and the empty recipient list
				// leaves the address to the user.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_SUBJECT));
				emailIntent.putExtra(Intent.EXTRA_TEXT, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_BODY) + "\nhttps://positions.example/api/showposition.php?id=" + id);
				// The email and SMS actions catch a missing handler and show a toast; the view
				// action has no such catch.
				try {
					AbstractRalroVikActivity.getRalroVik().startActivity(emailIntent);
				}
				catch (ActivityNotFoundException ex) {
					GUI.makeToast("There are no Email clients installed.");
				}

			}
		});
	}

	/**
	 * Page 6: general POI switches, loading interval and limits, and a button that opens the POI
	 * download dialog.
	 */
	private void showPagePOI() {
		Context context = RalroVikApp.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI));
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_ALLOWED), "poi.allowed", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOLOAD), "poi.autoload", true);
		// Auto-load steps by 10 from 10 to 100, and the entry limit by 50 from 100 to 500.
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOLOAD_SEC), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOLOAD_SEC_TOOLTIP), "poi.autoload.sec", 10, 100, 10, 10);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_MAX_ENTRIES), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_MAX_ENTRIES_TOOLTIP), "poi.maxEntries", 100, 500, 50, 100);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOADD), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI_AUTOADD_TOOLTIP), "map.track.poiDistance", 0, 10, 1, 1);
		addButtonConfig(context, RalroVikText.getText(RalroVikText.DISP_CONFIG_POI_DOWNLOAD), RalroVikText.getText(RalroVikText.DISP_CONFIG_POI_DOWNLOAD_TOOLTIP), "b_internet96").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				PoiDownloadDialog dlg = new PoiDownloadDialog(context);
				dlg.show();
			}
		});
	}

	/**
	 * Page 7: one toggle per known POI icon, stored as "poi.show." plus the icon's key, and on
	 * when unset. The icon object itself is the row label, so it must be one of the bitmap types
	 * that addBooleanConfig accepts.
	 */
	private void showPagePOI2() {
		Context context = RalroVikApp.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POI));
		HashMap<String, ?> icons = PoiIconAndroid.getInstance().getIcons();
		ArrayList<String> keys = new ArrayList<String>(icons.keySet());
		// HashMap iteration order is unspecified, so the keys are sorted to give the rows a fixed
		// alphabetical order on every build.
		Collections.sort(keys);
		for (String key : keys)
			addBooleanConfig(context, icons.get(key), "poi.show." + key, true);
	}

	/**
	 * Page 8: GeoNames options, then geocaching services. The geocaching.com block appears only
	 * when the app reports that feature, and its staging toggle only in developer mode.
	 */
	private void showPageGeocaching() {
		Context context = RalroVikApp.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEONAMES));
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEONAMES_ALLOWED), "geonames.allowed", true);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEONAMES_MAX_ENTRIES), "geonames.downloadEntires", 20, 100, 20, 20);
		// A second language selector, with the same list as the speech page but its own key.
		addLanguageSelect(context, "geonames.language", CONFIG_GEONAMES_DOWNLOAD_LANGUAGE_DEFAULT_VALUE);

		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING));

		if (RalroVikApp.hasFeatureGeocachingCom()) {
			addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_COM));
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_ALLOWED), "geocaching.com.allowed", true);
			boolean isDeveloperVersion = Configuration.getInstance().getBooleanValue("developer", false);
			if (isDeveloperVersion)
				addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_STAGING), "geocaching.com.staging", false);
			addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE_TOOLTIP), "geocaching.com.distance", 10, 50, 10, 20);
			addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES_TOOLTIP), "geocaching.com.entries", 10, 50, 10, 20);
			// Cleared to false every time the page is built, before its toggle row is added, so
			// the remove-token choice never carries over from an earlier visit.
			Configuration.getInstance().setValue("!geocaching.com.removeAccessToken", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN_TOOLTIP), "!geocaching.com.removeAccessToken", false);
		}

		addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE));
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_ALLOWED), "opencaching.de.allowed", true);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_OPENCACHING_DE_USE_LOGIN), "opencaching.de.useLogin", true);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_DISTANCE), "opencaching.de.downloadDistance", 20, 50, 10, 20);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_MAX_ENTRIES), "opencaching.de.downloadEntires", 20, 100, 20, 20);
		// Same reset-before-row order as the geocaching.com token flag above, for the
		// opencaching.de key.
		Configuration.getInstance().setValue("!opencaching.de.removeAccessToken", false);
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN_TOOLTIP), "!opencaching.de.removeAccessToken", false);
	}

	/**
	 * Page 9: the app version, the developer switch, cache and queue sizes and the read-only data
	 * directory. Developer mode adds logging, GPS, database, fake-sensor and GPX writer options.
	 */
	private void showPageDeveloper() {
		Context context = RalroVikApp.getContext();

		addPagenumber(context);
		addHeader1(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEVELOPER));
		try {
			// The version name comes from the package manager. If the package lookup throws
			// NameNotFoundException, the version header is simply left out.
			String version = RalroVikApp.getApp().getPackageManager().getPackageInfo(RalroVikApp.getApp().getPackageName(), 0).versionName;
			addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_VERSION) + ": " + version);
		} catch (PackageManager.NameNotFoundException e) {
		}
		addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEVELOPER_MODE), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DEVELOPER_MODE_TOOLTIP), "developer", false);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_CACHESIZE), "map.image.cache.maxSize", 30, 150, 10, 40);
		addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DOWNLOAD_QUEUE_SIZE), "map.maxImageQueueSize", 20, 150, 10, 20);
		// A null key binds nothing, and removing the key listener blocks typing, so the field only
		// shows Configuration.getDataDir().
		addStringConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATA_DIR), null, Configuration.getDataDir()).setKeyListener(null);
		boolean isDeveloperVersion = Configuration.getInstance().getBooleanValue("developer", false);
		// Read after the developer toggle row is added. The value here is the one stored when the
		// page is built, so switching it on shows the extra rows only after a rebuild.
		if (isDeveloperVersion) {
			addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DOWNLOAD_THREAD_SIZE), "map.maxDownloadThreads", 5, 15, 1, 5);
			addIntegerConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_LOGLEVEL), RalroVikApp.getStringStatic(R.string.DISP_CONFIG_LOGLEVEL_TOOLTIP), "ator.log.level", 0, 5, 1, 4);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_USE_NMEA), "gps.useNMEA", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPS_LOG_NMEA), "gps.logNMEA", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_AUTO_BACKUP), "db.autobackup", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_SEARCH_SYNCHRONOUS), "map.db.search.synchronous", true);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_SAVE_SYNCHRONOUS), "map.db.save.synchronous", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_ENABLE_JOURNAL), "map.db.journal", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_DATABASE_RENAME_CORRUPTED), "map.db.rename", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FAKE_POSITION), "gps.fake", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_FAKE_BAROMETER), "sensor.barometer.fake", false);
			addBooleanConfig(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPX_WRITER_SYNC_WRITES), "gpx.syncWrites", false);

			// A snapshot of the GPX logger's fill level as "size/capacity", taken when the page is
			// built and not refreshed afterwards.
			addHeader2(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GPX_WRITER_BUFFER_SIZE) + ": " + GpxLogger.getInstance().getBufferSize() + "/" + GpxLogger.getInstance().getBufferCapacity());
		}
	}

	/**
	 * Builds the label from configPage. On page index 2 it gives the localized page word followed
	 * by " 3/9".
	 */
	private void addPagenumber(Context context) {
		addPagenumber(context, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_PAGE) + " " + (configPage + 1) + "/" + maxConfigPages);
	}

	/**
	 * The instance helpers from here on just pass configLayout as the parent to the static
	 * builders.
	 */
	private void addHeader1(Context context, String text) {
		addHeader1(context, configLayout, text);
	}

	private void addHeader2(Context context, String text) {
		addHeader2(context, configLayout, text);
	}

	private void addPagenumber(Context context, String text) {
		addPagenumber(context, configLayout, text);
	}

	/**
	 * Builds the compass-method spinner. A null context is only logged, and the row is still
	 * built.
	 */
	private void addCompassSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addCompassSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COMPASS);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");


		final Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		// The current method is taken from MapDataAndroid, not read directly from a configuration
		// key.
		MapData.CompassMethod compass = MapDataAndroid.getInstance().getCompassMethod();
		Logger.debug(CLASS_NAME, "addCompassSelect", "method: " + compass.ordinal());

		// This selection is made before any adapter is set; the call after setAdapter below is the
		// one that shows it.
		spinner.setSelection(compass.ordinal(), false);

		list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_GPS));
		// When this flag is off, only the GPS entry is listed and the stored method is forced to
		// GPS, so the spinner cannot show an entry that is not in its list.
		boolean addCompass = Configuration.getInstance().getBooleanValue("sensor.compasss", false);
		if (addCompass) {
			// The list position is used as the enum ordinal in both directions, so these entries
			// must stay in the enum's ordinal order after COMPASS_GPS.
			list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR));
			list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_FILTERED));
			list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_OLD));
			list.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_AUTO));
		} else {
			// fix compass method
			compass = MapData.CompassMethod.COMPASS_GPS;
			// Stored immediately, so turning the flag off also resets any sensor method chosen
			// earlier.
			MapDataAndroid.getInstance().setCompassMethod(compass.ordinal());
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
				Logger.debug(CLASS_NAME, "addCompassSelect:onItemSelected", "id: " + id);
				// ArrayAdapter returns the position as the item id, so (int) id is the list
				// position and therefore the ordinal.
				MapDataAndroid.getInstance().setCompassMethod((int) id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logger.debug(CLASS_NAME, "onNothingSelected", "start");
			}
		});
		// Built with the application context and the shared spinner item layouts that every
		// selector in this class uses.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(compass.ordinal(), false);
		addToolTie(tableRow, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COMPASS_TOOLTIP));
		configLayout.addView(tableRow);
	}

	/**
	 * Builds the unit spinner bound to the "unit" key: position 0 is meters and 1 is miles,
	 * following the order of the entries added below.
	 */
	private void addUnitSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addUnitSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_UNITS);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");

		final Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		int type = RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0);
		Logger.debug(CLASS_NAME, "addUnitSelect", "method: " + type);

		// Made before the adapter exists; the later call after setAdapter is the one that takes
		// effect.
		spinner.setSelection(type, false);

		list.add(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_UNITS_METER));
		list.add(RalroVikApp.getStringStatic(R.string.DISP_CONFIG_UNITS_MILES));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
				Logger.debug(CLASS_NAME, "addUnitSelect:onItemSelected", "id: " + id);
				// The item id, which equals the position, is written as a long under "unit". It is
				// read back with getIntValue above.
				RalroVikFactory.getInstance().getConfig().setValue("unit", id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logger.debug(CLASS_NAME, "onNothingSelected", "start");
			}
		});
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(type, false);
		configLayout.addView(tableRow);
	}

	/**
	 * Builds the screen-orientation spinner. Here the listener is registered after the adapter and
	 * selection are set, unlike the compass and unit spinners.
	 */
	private void addPortLandSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addPortLandSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_PORTRAIT_LANDSCAPE);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");


		final AtorSpinner spinner = (AtorSpinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		MapData.ScreenOrientation portrait = MapDataAndroid.getInstance().getScreenOrientation();
		Logger.debug(CLASS_NAME, "addPortLandSelect", "method: " + portrait.ordinal());

		spinner.setSelection(portrait.ordinal(), false);

		// Positions follow AUTO, PORTRAIT, LANDSCAPE, and the listener passes the position on as
		// the orientation value, so this order must match the enum's ordinals.
		list.add(MapData.getScreenOrientationText(MapData.ScreenOrientation.ORIENTATION_AUTO));
		list.add(MapData.getScreenOrientationText(MapData.ScreenOrientation.ORIENTATION_PORTRAIT));
		list.add(MapData.getScreenOrientationText(MapData.ScreenOrientation.ORIENTATION_LANDSCAPE));

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		Logger.debug(CLASS_NAME, "addPortLandSelect", "setSelection: " + portrait.ordinal() + "/" + spinner.getCount());

		// workaround to update display
		spinner.setSelection(portrait.ordinal(), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug(CLASS_NAME, "addPortLandSelect:onItemSelected", "id: " + id);
				MapDataAndroid.getInstance().setScreenOrientation((int) id);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Logger.trace(CLASS_NAME, "addPortLandSelect:onNothingSelected", "start");
			}
		});
		// A null tip hides this row's tooltip icon.
		addToolTie(tableRow, null);
		configLayout.addView(tableRow);
	}

	/**
	 * Builds a language spinner for any key, used by the speech and GeoNames pages. The stored
	 * language code is looked up in getLanguages() to find its position, and a selection writes
	 * the code at the chosen position back to the key.
	 */
	private void addLanguageSelect(Context context, final String pConfigKey, String pConfigDefaultValue) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addLanguageSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_LANGUAGE);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");

		final AtorSpinner spinner = (AtorSpinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		String lang = Configuration.getInstance().getValue(pConfigKey, pConfigDefaultValue);
		Logger.debug(CLASS_NAME, "addLanguageSelect", "lang: " + lang);

		// Kept final for the listener. The adapter list below comes from a second getLanguages()
		// call, so both calls must give the same order for positions to map to the right code.
		final Vector<String> languages = getLanguages();
		spinner.setSelection(languages.indexOf(lang), false);

		for (String l : getLanguages())
			list.add(l);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(languages.indexOf(lang), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug(CLASS_NAME, "addLanguageSelect:onItemSelected", "id: " + id);
				// If the device language is "fr", the list is [fr, en, de]; choosing position 2
				// stores "de".
				Configuration.getInstance().setValue(pConfigKey, languages.elementAt((int) id));
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Logger.trace(CLASS_NAME, "addLanguageSelect:onNothingSelected", "start");
			}
		});
		configLayout.addView(tableRow);
	}

	/**
	 * Builds the coordinate-format spinner. A choice updates the live CoordinateFormatter and also
	 * stores the number under "map.coordinate.format".
	 */
	private void addCoordianteFormatSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addCoordianteFormatSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_FORMAT);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");


		final Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		CoordinateFormatter.CoordinateFormat type = CoordinateFormatter.getInstance().getCoordinateFormat();
		Logger.debug(CLASS_NAME, "addCoordianteFormatSelect", "method: " + type.ordinal());

		spinner.setSelection(type.ordinal(), false);

		// The order must follow the CoordinateFormat ordinals, because the selection uses
		// type.ordinal() and the listener passes the position back as the format.
		list.add(CoordinateFormatter.getCoordianteFormatText(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE));
		list.add(CoordinateFormatter.getCoordianteFormatText(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE_MINUTES));
		list.add(CoordinateFormatter.getCoordianteFormatText(CoordinateFormatter.CoordinateFormat.FORMAT_DEGREE_MINUTES_SECONDS));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
				Logger.debug(CLASS_NAME, "onItemSelected", "id: " + id);
				CoordinateFormatter.getInstance().setCoordinateFormat((int) id);
				Configuration.getInstance().setValue("map.coordinate.format", id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logger.debug(CLASS_NAME, "onNothingSelected", "start");
			}
		});
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(type.ordinal(), false);
		addToolTie(tableRow, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_COORDINATE_FORMAT_TOOLTIP));
		configLayout.addView(tableRow);
	}


	/**
	 * Lists the names of the known map servers and preselects the one whose name matches
	 * "map.map". A choice passes the server object at that position to MapDataAndroid.
	 */
	private void addMapSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addMapSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAPSERVER);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");

		final Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		int count = 1;

		// Read without a fallback. If nothing matches, including a null value, since equals(null)
		// is false, actualIndex stays 0 and the first server is preselected.
		String actualMap = Configuration.getInstance().getValue("map.map");

		int actualIndex = 0;
		for (Iterator<MapServer> it = MapServer.getKnownServer().iterator(); it.hasNext(); ) {
			MapServer server = it.next();
			list.add(server.getServerName());
			if (server.getServerName().equals(actualMap))
				actualIndex = list.size() - 1;
			count++;
		}

		Logger.debug(CLASS_NAME, "addMapSelect", "found " + count + " user maps");

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The server list is fetched again at selection time, so its order must match the
				// order used to fill the spinner.
				MapServer server = MapServer.getKnownServer().elementAt((int) l);
				Logger.info(CLASS_NAME, "onItemSelected", "start:" + l + " server: " + server);
				MapDataAndroid.getInstance().setMapServer(server);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logger.info(CLASS_NAME, "onNothingSelected", "start");
			}
		});
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(actualIndex, false);
		addToolTie(tableRow, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_MAPSERVER_TOOLTIP));
		configLayout.addView(tableRow);
	}

	/**
	 * Same pattern as the map selector, for render theme names stored under "map.render.theme".
	 */
	private void addRenderThemeSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addRenderThemeSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_RENDERTHEME);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");

		final Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		int count = 1;

		// If the stored or default name "osmarender" is not among the listed themes, the first
		// theme is preselected.
		String actualTheme = Configuration.getInstance().getValue("map.render.theme", "osmarender");

		int actualIndex = 0;
		for (Iterator<String> it = Util.getAllRenderThemes().iterator(); it.hasNext(); ) {
			String s = it.next();
			list.add(s);
			if (s.equals(actualTheme))
				actualIndex = list.size() - 1;
			count++;
		}

		Logger.debug(CLASS_NAME, "addRenderThemeSelect", "found " + count + " themes");

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Positions map back to names through a fresh call, so the theme list must keep
				// its order between building and selection.
				String s = Util.getAllRenderThemes().elementAt((int) l);
				Logger.info(CLASS_NAME, "onItemSelected", "start:" + l + " theme: " + s);
				Configuration.getInstance().setValue("map.render.theme", s);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logger.info(CLASS_NAME, "onNothingSelected", "start");
			}
		});
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(actualIndex, false);
		addToolTie(tableRow, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_RENDERTHEME_TOOLTIP));
		configLayout.addView(tableRow);
	}

	/**
	 * "RalroVik" is always the first entry, followed by one theme per line of the themes.txt
	 * resource. If the resource is missing or can't be read, only the built-in entry is left, and
	 * the stored theme falls back to index 0 when not found.
	 */
	private void addGuiThemeSelect(Context context) {
		if (context == null) {
			Logger.warn(CLASS_NAME, "addGuiThemeSelect", "no context");
		}

		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_spinner, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		String text = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GUI_THEME);
		if (!text.endsWith(":"))
			textView.setText(text + ": ");
		else
			textView.setText(text + " ");

		final Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
		List<String> list = new ArrayList<String>();
		int count = 1;

		// The stored name is compared with each list entry by exact string match.
		String actualTheme = Configuration.getInstance().getValue("ralrovik.gui.theme", "material_black");

		final Vector<String> themes = new Vector<String>();
		themes.add("RalroVik");

		try {
			// With a leading separator, getResourceAsStream treats the path as absolute on the
			// classpath, not relative to AtorImageButton's package. On Android the separator is
			// '/', giving "/themes/themes.txt".
			InputStream in = AtorImageButton.class.getResourceAsStream(File.separatorChar + "themes" + File.separatorChar + "themes.txt");
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				// Every line becomes an entry exactly as read, so blank or padded lines show up as
				// their own spinner items.
				while ((line = reader.readLine()) != null)
					themes.add(line);
			} else {
				Logger.warn(CLASS_NAME, "addGuiThemeSelect", "themes resources not found");
			}
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "addGuiThemeSelect", e);
		}

		int actualIndex = 0;
		for (Iterator<String> it = themes.iterator(); it.hasNext(); ) {
			String s = it.next();
			list.add(s);
			if (s.equals(actualTheme))
				actualIndex = list.size() - 1;
			count++;
		}

		Logger.debug(CLASS_NAME, "addGuiThemeSelect", "found " + count + " themes");

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The list and themes hold the same entries in the same order, so the position
				// picks the matching name to store.
				String s = themes.elementAt((int) l);
				Logger.warn(CLASS_NAME, "onItemSelected", "start:" + l + " theme: " + s);
				Configuration.getInstance().setValue("ralrovik.gui.theme", s);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Logger.info(CLASS_NAME, "onNothingSelected", "start");
			}
		});
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		// workaround to update display
		spinner.setSelection(actualIndex, false);
		addToolTie(tableRow, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_GUI_THEME_TOOLTIP));
		configLayout.addView(tableRow);
	}

	/**
	 * The private boolean overloads pass configLayout and use false for a missing key unless a
	 * fallback is given.
	 */
	private AtorImageButton addBooleanConfig(Context context, Object title, String configKey) {
		return addBooleanConfig(context, configLayout, title, null, configKey, false);
	}

	private AtorImageButton addBooleanConfig(Context context, Object title, String toolTie, String configKey) {
		return addBooleanConfig(context, configLayout, title, toolTie, configKey, false);
	}

	private AtorImageButton addBooleanConfig(Context context, Object title, String toolTie, String configKey, boolean ifNotExistsDefaultValue) {
		return addBooleanConfig(context, configLayout, title, toolTie, configKey, ifNotExistsDefaultValue);
	}

	private AtorImageButton addBooleanConfig(Context context, Object title, String configKey, boolean ifNotExistsDefaultValue) {
		return addBooleanConfig(context, configLayout, title, null, configKey, ifNotExistsDefaultValue);
	}

	/**
	 * Same forwarding as the other helpers, with configLayout as the parent.
	 */
	private AtorImageButton addButtonConfig(Context context, String title, String toolTie, String iconName) {
		return addButtonConfig(context, configLayout, title, toolTie, iconName);
	}

	private void addIntegerConfig(Context context, String title, String configKey, int min, int max, int stepSize, int ifNotExistsDefaultValue) {
		addIntegerConfig(context, title, null, configKey, min, max, stepSize, ifNotExistsDefaultValue);
	}

	private void addIntegerConfig(Context context, String title, String toolTip, String configKey, int min, int max, int stepSize, int ifNotExistsDefaultValue) {
		addIntegerConfig(context, configLayout, title, toolTip, configKey, min, max, stepSize, ifNotExistsDefaultValue);
	}

	/**
	 * Float settings on the pages use the minus/plus button row; the seek-bar variant below builds
	 * a different row for the same kind of value.
	 */
	private void addFloatConfig(Context context, String title, String toolTip, String configKey, float min, float max, float stepSize, float ifNotExistsDefaultValue) {
		addFloatConfigButtons(context, configLayout, title, toolTip, configKey, min, max, stepSize, ifNotExistsDefaultValue);
	}

	/**
	 * Builds a seek bar whose progress counts steps from min. Every change stores the new value
	 * and rebuilds the whole page.
	 */
	private void addFloatConfigSeekBar(Context context, String title, String toolTip, final String configKey, final float min, final float max, final float stepSize, float ifNotExistsDefaultValue) {
		TableRow tableRow = (TableRow) AbstractRalroVikActivity.getRalroVik().getLayoutInflater().inflate(R.layout.config_tablerow_float_seekbar, null);
		TextView textView = (TextView) tableRow.findViewById(R.id.title);
		if (!title.endsWith(":"))
			textView.setText(title + ": ");
		else
			textView.setText(title + " ");
		float value = Configuration.getInstance().getFloatValue(configKey, ifNotExistsDefaultValue);
		Logger.debug(CLASS_NAME, "addFloatConfigSeekBar", "value: " + configKey + " '" + value + "'");
		SeekBar seekbar = (SeekBar) tableRow.findViewById(R.id.seek);
		// The number of steps, truncated to an int. For min 0, max 2 and step 0.5, this gives 4.
		int maxSteps = (int) ((max - min) / stepSize);
		Logger.debug(CLASS_NAME, "addFloatConfigSeekBar", "max: " + maxSteps);
		seekbar.setMax(maxSteps);
		// The stored value is converted to a step index. A value of 1.0 with min 0 and step 0.5
		// gives progress 2.
		seekbar.setProgress((int) ((value - min) / stepSize));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The inverse mapping: progress 3 with min 0 and step 0.5 gives 1.5.
				float value = progress * stepSize + min;
				Logger.trace(CLASS_NAME, "addFloatConfig:onProgressChanged", "value: " + value + " key: " + configKey);
				Configuration.getInstance().setValue(configKey, value);
				// Called on every progress change, including ones not made by the user. It removes
				// and rebuilds every row on the page, including this seek bar.
				showPage();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		addToolTie(tableRow, toolTip);
		configLayout.addView(tableRow);
	}

	private EditText addStringConfig(Context context, String title, String configKey, String ifNotExistsDefaultValue) {
		return addStringConfig(context, configLayout, title, configKey, ifNotExistsDefaultValue);
	}

	/**
	 * Inflates and wires the view only on the first call, then redraws the current page on every
	 * call. Reopening the module therefore shows current configuration values on the page last
	 * viewed or set with setPage.
	 */
	@Override
	public View getView(AbstractRalroVikActivity activity) {
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.config, null);
			// Must be set before showPage, which returns without drawing while configLayout is
			// null.
			configLayout = (TableLayout) view.findViewById(R.id.configLayout);
			// Swipe directions mirror the action buttons: swiping right goes to the previous page
			// and swiping left to the next.
			view.setOnTouchListener(new OnSwipeTouchListener() {
				public boolean onSwipeRight() {
					lastConfigPage();
					return true;
				}

				public boolean onSwipeLeft() {
					nextConfigPage();
					return true;
				}
			});
		}
		showPage();
		return view;
	}

	@Override
	public String getModuleName() {
		// The module's display name is taken from a string resource.
		return RalroVikApp.getStringStatic(R.string.MODULE_CONGIGURATION);
	}

	/**
	 * Does nothing; page contents change only through showPage.
	 */
	@Override
	public void onDataUpdated() {
	}

	final static boolean useItemClickListener = false;

	/**
	 * Builds the language codes offered by the language spinners. The device language always comes
	 * first, then "en" and "de" are added if not already present. A German device gives [de, en],
	 * an English one [en, de] and a French one [fr, en, de].
	 */
	public Vector<String> getLanguages() {
		Vector<String> languages = new Vector<String>();
		languages.add(Locale.getDefault().getLanguage());
		if (!languages.contains("en"))
			languages.add("en");
		if (!languages.contains("de"))
			languages.add("de");
		return languages;
	}
}
