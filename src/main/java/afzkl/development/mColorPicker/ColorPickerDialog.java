package afzkl.development.mColorPicker;

import afzkl.development.mColorPicker.views.ColorPanelView;
import afzkl.development.mColorPicker.views.ColorPickerView;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Alert dialog with a color picker, a panel showing the initial color and a panel showing the
 * color being picked. Buttons and title are set by the caller.
 */
public class ColorPickerDialog extends AlertDialog implements
		ColorPickerView.OnColorChangedListener {

	private ColorPickerView mColorPicker;
	/**
	 * Shows the color being picked; read by subclasses when a button is pressed.
	 */
	protected ColorPanelView mNewColor;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);

		// Inflated with no parent, because the dialog takes the view through setView.
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		setView(layout);

		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		ColorPanelView oldColor = (ColorPanelView) layout.findViewById(R.id.old_color_panel);
		mNewColor = (ColorPanelView) layout.findViewById(R.id.new_color_panel);

		mColorPicker.setOnColorChangedListener(this);
		// setColor does not call the listener, so mNewColor is seeded directly below.
		mColorPicker.setColor(initialColor);
		oldColor.setColor(initialColor);
		mNewColor.setColor(initialColor);
	}

	@Override
	public void onColorChanged(int color) {
		mNewColor.setColor(color);
	}

	/**
	 * Showing the slider remeasures the picker, so the dialog content grows by the spacing plus
	 * the slider height.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		mColorPicker.setAlphaSliderVisible(visible);
	}

	/**
	 * Taken from the picker, not from mNewColor; both hold the same value after any touch.
	 */
	public int getColor() {
		return mColorPicker.getColor();
	}
}
