/*
 * Draws one stored color as a filled rectangle inside the view's padding, framed by a gray border
 * one dp wide; setColor stores the color and invalidates, so the next onDraw repaints with it.
 */
package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rectangle filled with one color inside a thin gray border; used to show the old and the new
 * color of the picker.
 */
public class ColorPanelView extends View {

	private static final float BORDER_WIDTH_DP = 1f;

	private int mColor = Color.BLACK;
	private final float mBorderWidth;
	private final Paint mPaint = new Paint();

	public ColorPanelView(Context context) {
		this(context, null);
	}

	public ColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The border width is converted from dp to pixels once; at density 2 it is 2 px.
		mBorderWidth = BORDER_WIDTH_DP * context.getResources().getDisplayMetrics().density;
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float half = mBorderWidth / 2;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor);
		// The fill is inset by the full border width so that the stroke drawn next lies around it
		// rather than on it.
		canvas.drawRect(left + mBorderWidth, top + mBorderWidth, right - mBorderWidth,
				bottom - mBorderWidth, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderWidth);
		mPaint.setColor(Color.GRAY);
		// A stroke is centered on its rectangle, so insetting by half the width keeps the whole
		// border inside the padding.
		canvas.drawRect(left + half, top + half, right - half, bottom - half, mPaint);
	}
}
