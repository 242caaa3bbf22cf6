/*
 * Demonstrates two ways to pick a color, each storing its result as an int in the default shared
 * preferences. A preference screen loaded from XML sends clicks to onPreferenceClick, which
 * branches on the key. The "dialog" key opens a ColorPickerDialog that starts from, and saves back
 * to, the "dialog" preference. The "activity" key launches ColorPickerActivity with the stored
 * "activity" color and writes the returned color in onActivityResult. The "source_code" key opens
 * a web page.
 */
package afzkl.development.mColorPicker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Main extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private Preference mDialogPreference;
	private Preference mActivityPreference;
	private Preference mGetSourceCodePreference;
	private static final int ACTIVITY_COLOR_PICKER_REQUEST_CODE = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requests a 32-bit RGBA window surface, so the colors and alpha shown by the pickers use
		// full 8-bit channels.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		addPreferencesFromResource(R.xml.main);
		// Must follow addPreferencesFromResource, because findPreference only finds keys from the
		// loaded XML, and a null result would fail at setOnPreferenceClickListener.
		setUp();
	}

	private void setUp() {
		mDialogPreference = findPreference("dialog");
		mActivityPreference = findPreference("activity");
		mGetSourceCodePreference = findPreference ("source_code");

		mDialogPreference.setOnPreferenceClickListener(this);
		mActivityPreference.setOnPreferenceClickListener(this);
		mGetSourceCodePreference.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		final String key = preference.getKey();

		if ("dialog".equals(key)) {

			// Starts from the last saved dialog color, or white on first use.
			final ColorPickerDialog d = new ColorPickerDialog(this, prefs.getInt("dialog", Color.WHITE));

			d.setAlphaSliderVisible(true);
			d.setButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("dialog", d.getColor());
					// commit writes synchronously. The Cancel button below has an empty listener,
					// so closing the dialog that way leaves the stored color unchanged.
					editor.commit();
				}
			});

			d.setButton2("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});

			d.show();

			return true;

		} else if ("activity".equals(key)) {
			final Intent intent = new Intent(this, ColorPickerActivity.class);

			intent.putExtra("color", prefs.getInt("activity", Color.BLACK));

			// The request code lets onActivityResult tell this result apart from any other.
			startActivityForResult(intent, ACTIVITY_COLOR_PICKER_REQUEST_CODE);

			return true;
		} else if ("source_code".equals(key)) {
			final Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse("http://code.google.com/p/color-picker-view/"));

			startActivity (intent);
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_COLOR_PICKER_REQUEST_CODE) {
			// A cancelled picker leaves the stored color as it was. An OK result without a "color"
			// extra stores black.
			if (resultCode == RESULT_OK) {
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("activity", data.getIntExtra("color", Color.BLACK));
				editor.commit();
			}
		}
	}
}
