package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color picker view: a saturation/value square on the left, a hue bar on the right and, when
 * {@link #setAlphaSliderVisible(boolean)} shows it, an alpha slider across the bottom.
 * <p>
 * Geometry (inside the view's padding; sizes in dp, multiplied by the display density): the hue
 * bar is {@value #HUE_PANEL_WIDTH_DP} wide at the right edge, the square fills the rest left of it
 * with {@value #PANEL_SPACING_DP} spacing between them; the alpha slider, if visible, is
 * {@value #ALPHA_PANEL_HEIGHT_DP} high at the bottom, {@value #PANEL_SPACING_DP} below the other
 * two, and as wide as the view.
 * <p>
 * Touch rule: the panel hit by ACTION_DOWN takes that and the following ACTION_MOVE events; a point
 * outside it counts as its nearest edge. With x and y measured from the panel's top left corner:
 * <ul>
 * <li>square: saturation = x / width, value = 1 - y / height</li>
 * <li>hue bar: hue = 360 * (1 - y / height) (red at both ends)</li>
 * <li>alpha slider: alpha = round(255 * x / width)</li>
 * </ul>
 * Every change by touch is reported to the {@link OnColorChangedListener}.
 */
public class ColorPickerView extends View {

	/**
	 * Told of every color change made by touch.
	 */
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	static final float HUE_PANEL_WIDTH_DP = 30f;
	static final float ALPHA_PANEL_HEIGHT_DP = 20f;
	static final float PANEL_SPACING_DP = 10f;
	private static final float CHECKER_SIZE_DP = 5f;
	private static final float DEFAULT_WIDTH_DP = 250f;

	private static final int PANEL_NONE = 0;
	private static final int PANEL_SAT_VAL = 1;
	private static final int PANEL_HUE = 2;
	private static final int PANEL_ALPHA = 3;

	private float mDensity;

	/**
	 * Before any setColor the state is hue 0, saturation 0, value 0 and alpha 0xff, which is
	 * opaque black.
	 */
	private float mHue = 0f;
	private float mSat = 0f;
	private float mVal = 0f;
	private int mAlpha = 0xff;

	private boolean mShowAlphaPanel = false;
	private int mTouchedPanel = PANEL_NONE;
	private OnColorChangedListener mListener;

	private final RectF mSatValRect = new RectF();
	private final RectF mHueRect = new RectF();
	private final RectF mAlphaRect = new RectF();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTrackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTrackerPaint.setStyle(Paint.Style.STROKE);
		mTrackerPaint.setStrokeWidth(2f * mDensity);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the color without telling the listener.
	 */
	public void setColor(int color) {
		// colorToHSV ignores alpha, so alpha is taken separately below.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		mAlpha = Color.alpha(color);
		invalidate();
	}

	/**
	 * The selected color; its alpha is the one last set or slid, 0xff by default.
	 */
	public int getColor() {
		return Color.HSVToColor(mAlpha, new float[] { mHue, mSat, mVal });
	}

	public void setAlphaSliderVisible(boolean visible) {
		// The rects are recomputed now so a draw before the next layout uses the new geometry.
		// requestLayout follows because the wanted height changes.
		if (mShowAlphaPanel != visible) {
			mShowAlphaPanel = visible;
			updateRects();
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default width is 250 dp plus padding, e.g. 500 px at density 2. resolveSize keeps
		// this only when the parent allows it.
		int width = resolveSize((int) (DEFAULT_WIDTH_DP * mDensity) + getPaddingLeft()
				+ getPaddingRight(), widthMeasureSpec);
		// the wanted height makes the saturation/value square square
		float height = width - getPaddingLeft() - getPaddingRight()
				- (HUE_PANEL_WIDTH_DP + PANEL_SPACING_DP) * mDensity;
		// Example at density 2 with no padding and width 500: the square is 500 - 80 = 420 px
		// high, and with the slider the height is 420 + 60 = 480.
		if (mShowAlphaPanel) {
			height += (PANEL_SPACING_DP + ALPHA_PANEL_HEIGHT_DP) * mDensity;
		}
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize may shrink the height, so the square is square only when the parent allows
		// the wanted height.
		setMeasuredDimension(width, resolveSize((int) height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// All three rects depend on the view size, so they are rebuilt on every size change.
		updateRects();
	}

	private void updateRects() {
		float spacing = PANEL_SPACING_DP * mDensity;
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (mShowAlphaPanel) {
			mAlphaRect.set(left, bottom - ALPHA_PANEL_HEIGHT_DP * mDensity, right, bottom);
			// The square and the hue bar end one spacing above the slider.
			bottom = mAlphaRect.top - spacing;
		} else {
			mAlphaRect.setEmpty();
		}
		mHueRect.set(right - HUE_PANEL_WIDTH_DP * mDensity, top, right, bottom);
		// The square gets the content width minus the hue bar and one spacing.
		mSatValRect.set(left, top, mHueRect.left - spacing, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// RectF.contains is half-open and an empty rect contains nothing, so at most one panel
			// matches a point.
			if (mSatValRect.contains(x, y)) {
				mTouchedPanel = PANEL_SAT_VAL;
			} else if (mHueRect.contains(x, y)) {
				mTouchedPanel = PANEL_HUE;
			} else if (mShowAlphaPanel && mAlphaRect.contains(x, y)) {
				mTouchedPanel = PANEL_ALPHA;
			} else {
				mTouchedPanel = PANEL_NONE;
				// A down outside every panel is left to View, so the moves that follow are not
				// claimed either.
				return super.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchedPanel == PANEL_NONE) {
				return super.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up and cancel are consumed only when this view took the down, and they always end
			// tracking.
			boolean tracking = mTouchedPanel != PANEL_NONE;
			mTouchedPanel = PANEL_NONE;
			return tracking || super.onTouchEvent(event);
		default:
			return super.onTouchEvent(event);
		}

		// Down and move both land here. fraction clamps the point, so dragging past an edge holds
		// the value at that edge.
		if (mTouchedPanel == PANEL_SAT_VAL) {
			mSat = fraction(x, mSatValRect.left, mSatValRect.width());
			// y grows downward, so the top of the square is value 1.
			mVal = 1f - fraction(y, mSatValRect.top, mSatValRect.height());
		} else if (mTouchedPanel == PANEL_HUE) {
			// The top is 360 and the bottom is 0, both red. A quarter of the way down gives 270.
			mHue = 360f * (1f - fraction(y, mHueRect.top, mHueRect.height()));
		} else {
			// Example: x at 40 % of the width gives round(102.0) = 102.
			mAlpha = Math.round(255f * fraction(x, mAlphaRect.left, mAlphaRect.width()));
		}
		invalidate();
		// The listener is called on every down and move, even when the value did not change.
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
		return true;
	}

	/**
	 * (pos - start) / length, limited to 0..1.
	 */
	private static float fraction(float pos, float start, float length) {
		// Guards against dividing by zero before layout, or on an empty alpha rect.
		if (length <= 0f) {
			return 0f;
		}
		// Example: pos 150, start 100, length 200 gives 0.25; pos 50 gives 0.
		return Math.max(0f, Math.min(1f, (pos - start) / length));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float trackerRadius = 5f * mDensity;
		// black tracker on the light upper part of the square, white on the dark lower part
		mTrackerPaint.setColor(mVal > 0.5f ? Color.BLACK : Color.WHITE);

		// saturation/value square: white to the pure hue from left to right, darkened towards
		// black from top to bottom
		int pureHue = Color.HSVToColor(new float[] { mHue, 1f, 1f });
		// The horizontal gradient from white to the pure hue draws saturation. The vertical layer
		// drawn next darkens it for value.
		mPaint.setShader(new LinearGradient(mSatValRect.left, 0, mSatValRect.right, 0,
				Color.WHITE, pureHue, Shader.TileMode.CLAMP));
		canvas.drawRect(mSatValRect, mPaint);
		// Must be drawn after the hue gradient; drawn first, it would be covered.
		mPaint.setShader(new LinearGradient(0, mSatValRect.top, 0, mSatValRect.bottom,
				Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(mSatValRect, mPaint);
		// The tracker uses the same mapping as touch: x is saturation, and y is 1 - value.
		canvas.drawCircle(mSatValRect.left + mSat * mSatValRect.width(),
				mSatValRect.top + (1f - mVal) * mSatValRect.height(), trackerRadius, mTrackerPaint);

		// hue bar: hue 360 at the top down to 0 at the bottom
		int[] hueColors = new int[7];
		// Seven evenly spaced stops at 360, 300 … 0; stop i sits at i/6 of the height, and both
		// ends are red.
		for (int i = 0; i < hueColors.length; i++) {
			hueColors[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		}
		mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hueColors,
				null, Shader.TileMode.CLAMP));
		canvas.drawRect(mHueRect, mPaint);
		mTrackerPaint.setColor(Color.WHITE);
		// Example: hue 90 puts the marker 3/4 of the way down.
		float hueY = mHueRect.top + (1f - mHue / 360f) * mHueRect.height();
		canvas.drawRect(mHueRect.left, hueY - trackerRadius / 2, mHueRect.right,
				hueY + trackerRadius / 2, mTrackerPaint);

		if (mShowAlphaPanel) {
			// checker pattern behind the transparent part of the slider
			float cell = CHECKER_SIZE_DP * mDensity;
			// The shader is cleared so the white and gray fills use the plain paint color.
			mPaint.setShader(null);
			// The clip cuts the last row and column of cells where they overrun the slider.
			canvas.save();
			canvas.clipRect(mAlphaRect);
			canvas.drawColor(Color.WHITE);
			mPaint.setColor(Color.LTGRAY);
			for (int row = 0; mAlphaRect.top + row * cell < mAlphaRect.bottom; row++) {
				// The start column alternates with the row and steps by two, which gives the
				// checker offset.
				for (int col = row % 2; mAlphaRect.left + col * cell < mAlphaRect.right; col += 2) {
					float l = mAlphaRect.left + col * cell;
					float t = mAlphaRect.top + row * cell;
					canvas.drawRect(l, t, l + cell, t + cell, mPaint);
				}
			}
			canvas.restore();

			// the current color from fully transparent (left) to opaque (right)
			int opaque = getColor() | 0xff000000;
			mPaint.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0,
					opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
			canvas.drawRect(mAlphaRect, mPaint);
			// Alpha 255 puts the marker at the right edge, and alpha 0 at the left edge.
			float alphaX = mAlphaRect.left + mAlpha / 255f * mAlphaRect.width();
			mTrackerPaint.setColor(Color.DKGRAY);
			canvas.drawRect(alphaX - trackerRadius / 2, mAlphaRect.top,
					alphaX + trackerRadius / 2, mAlphaRect.bottom, mTrackerPaint);
		}
		mPaint.setShader(null);
	}
}
