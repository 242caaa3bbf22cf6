package afzkl.development.mColorPicker;

import afzkl.development.mColorPicker.views.ColorPanelView;
import afzkl.development.mColorPicker.views.ColorPickerView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Full-screen color picker. Starts at the int extra "color" (black without one); OK returns
 * RESULT_OK with the picked color in the extra "color", Cancel returns RESULT_CANCELED.
 */
public class ColorPickerActivity extends Activity implements
		ColorPickerView.OnColorChangedListener, View.OnClickListener {

	private ColorPickerView mColorPicker;
	private ColorPanelView mNewColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_picker);

		// Without the extra, black is the start color. The same value seeds the picker, the old
		// panel and the new panel, so all three agree at start.
		final int initialColor = getIntent().getIntExtra("color", Color.BLACK);

		mColorPicker = (ColorPickerView) findViewById(R.id.color_picker_view);
		mNewColor = (ColorPanelView) findViewById(R.id.new_color_panel);
		final ColorPanelView oldColor = (ColorPanelView) findViewById(R.id.old_color_panel);

		mColorPicker.setOnColorChangedListener(this);
		// setColor does not call the listener, so the new panel is seeded by hand two lines below.
		mColorPicker.setColor(initialColor);
		oldColor.setColor(initialColor);
		mNewColor.setColor(initialColor);

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	@Override
	public void onColorChanged(int color) {
		mNewColor.setColor(color);
	}

	@Override
	public void onClick(View v) {
		// the hand-written R ids are not constants, so no switch
		if (v.getId() == R.id.ok_button) {
			final Intent data = new Intent();
			data.putExtra("color", mColorPicker.getColor());
			setResult(RESULT_OK, data);
			finish();
		} else if (v.getId() == R.id.cancel_button) {
			// No setResult here, so the caller gets RESULT_CANCELED with no data.
			finish();
		}
	}
}
