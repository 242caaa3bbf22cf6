package afzkl.development.mColorPicker;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import afzkl.development.mColorPicker.views.ColorPickerView;

import com.ralrovik.ralrovik.RalroVikHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The touch rule of ColorPickerView (its javadoc), on the picker with alpha slider that the demo
 * screen's dialog shows (mdpi: 1 dp = 1 px): the panel hit by ACTION_DOWN takes the following
 * moves, points beyond it count as its edge, and each change reaches the new-colour panel.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ColorPickerViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private View root;
	private ColorPickerView picker;

	@Test
	public void touchesMapToHueSaturationValueAndAlpha() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).config("inet.allowed", "false");
		host.startApp();
		Main main = Picker.startMain(host);
		AlertDialog d = Picker.open(() -> Picker.clickEntry(main, "dialog"));
		root = d.getWindow().getDecorView();
		picker = Picker.view(root);
		// With density 1 the dp offsets below (15, 10, 20, 5) are pixels.
		assertEquals(1f, picker.getResources().getDisplayMetrics().density, 0f);
		float[] sq = Picker.square(picker, true);
		float right = picker.getWidth() - picker.getPaddingRight();
		float bottom = picker.getHeight() - picker.getPaddingBottom();
		// Middle of the 30 dp hue bar.
		float hueX = right - 15;
		// Middle of the 20 dp alpha slider.
		float alphaY = bottom - 10;

		// square: saturation = x / width, value = 1 - y / height; moves stay with the square
		touch(MotionEvent.ACTION_DOWN, sq[0] + sq[2] / 4, sq[1] + sq[3] * 3 / 4, 255, 0, 0.25f, 0.25f);
		touch(MotionEvent.ACTION_MOVE, sq[0] + sq[2] / 2, sq[1] + sq[3] / 2, 255, 0, 0.5f, 0.5f);
		// Above and right of the square, clamped to its top-right corner (saturation 1, value 1);
		// the move still goes to the square because the DOWN hit it.
		touch(MotionEvent.ACTION_MOVE, hueX, sq[1] - 5, 255, 0, 1f, 1f);
		touch(MotionEvent.ACTION_UP, hueX, sq[1] - 5, 255, 0, 1f, 1f);

		// hue bar: hue = 360 * (1 - y / height), 30 dp wide at the right, 10 dp from the square
		touch(MotionEvent.ACTION_DOWN, hueX, sq[1] + sq[3] * 3 / 4, 255, 90, 1f, 1f);
		// 3/4 down the bar gives 360 * (1 - 0.75) = 90; x outside the bar still counts for it.
		touch(MotionEvent.ACTION_MOVE, sq[0], sq[1] + sq[3] / 2, 255, 180, 1f, 1f);
		touch(MotionEvent.ACTION_UP, sq[0], sq[1] + sq[3] / 2, 255, 180, 1f, 1f);

		// alpha slider: alpha = round(255 * x / width), 20 dp high at the bottom, 10 dp below
		float width = right - picker.getPaddingLeft();
		// A fifth of the width gives round(255 * 0.2) = 51.
		touch(MotionEvent.ACTION_DOWN, picker.getPaddingLeft() + width / 5, alphaY, 51, 180, 1f, 1f);
		// Beyond the right edge counts as the slider's end, 255.
		touch(MotionEvent.ACTION_MOVE, right + 20, sq[1], 255, 180, 1f, 1f);
		touch(MotionEvent.ACTION_UP, right + 20, sq[1], 255, 180, 1f, 1f);

		// the gaps between the panels belong to none: the gesture changes nothing
		touch(MotionEvent.ACTION_DOWN, sq[0] + sq[2] + 5, sq[1] + 5, 255, 180, 1f, 1f);
		// This corner would be saturation 0, value 0 if the square had taken the gesture.
		touch(MotionEvent.ACTION_MOVE, sq[0], sq[1] + sq[3], 255, 180, 1f, 1f);
		// 5 dp into the gap below the square.
		touch(MotionEvent.ACTION_DOWN, sq[0] + 5, sq[1] + sq[3] + 5, 255, 180, 1f, 1f);
		touch(MotionEvent.ACTION_MOVE, sq[0], sq[1] + sq[3], 255, 180, 1f, 1f);
	}

	/** Dispatches one event; picker and new-colour panel then hold the colour (alpha, h, s, v). */
	private void touch(int action, float x, float y, int alpha, float hue, float sat, float val) {
		Picker.touch(picker, action, x, y);
		int expected = Color.HSVToColor(alpha, new float[] {hue, sat, val});
		// Hex strings make a failure show both ARGB values.
		assertEquals(Integer.toHexString(expected), Integer.toHexString(picker.getColor()));
		assertEquals(Integer.toHexString(expected), Integer.toHexString(Picker.newColor(root)));
	}
}
