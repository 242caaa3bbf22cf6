/*
 * Draws a string inside a filled rounded box at one corner of a canvas and returns the box height.
 * The shorter overloads fill in defaults: a font size of 1/12 of the height, white text and a
 * half-transparent gray background. The text shrinks until the box is at most half the usable
 * width.
 */
package com.ralrovik.ralrovik.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralrovik.libator.Logger;

public class PaintHelper {
	private static final String CLASS_NAME = PaintHelper.class.getCanonicalName();

	/**
	 * Flags can be combined with bitwise OR; only ALIGN_RIGHT and ALIGN_BOTTOM are tested, and
	 * leaving them out gives the left or top edge.
	 */
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_TOP = 1;
	public static final int ALIGN_LEFT = 8;
	public static final int ALIGN_RIGHT = 16;

	public static int paintLargeValue(Canvas canvas, String value, int align) {
		return paintLargeValue(canvas, value, align, (double) 1 / (double) 12);
	}

	public static int paintLargeValue(Canvas canvas, String value, int align, double fontSize) {
		return paintLargeValue(canvas, value, align, fontSize, Color.WHITE);
	}

	public static int paintLargeValue(Canvas canvas, String value, int align, double fontSize, int fontColor) {
		return paintLargeValue(canvas, value, align, fontSize, fontColor, Color.argb(150, 75, 75, 75));
	}

	/**
	 * Paints the value inside a rounded box and returns the height of the box.
	 */
	public static int paintLargeValue(Canvas canvas, String value, int align, double fontSize, int fontColor,
			int backgroundColor) {

		int height = canvas.getHeight();
		int width = canvas.getWidth();

		// use the size of the clip bounds if there are any
		Rect clip = canvas.getClipBounds();
		// When the clip bounds are non-empty, their size replaces the canvas size. Positions are
		// still measured from 0 on each axis.
		if (clip.left < clip.right)
			width = clip.right - clip.left;
		if (clip.top < clip.bottom)
			height = clip.bottom - clip.top;

		// A fontSize of 1 or less is a fraction of the height, so 600 × 1/12 gives 50. A value
		// above 1 is taken as pixels.
		int usedFontSize = (int) ((double) height * fontSize);
		if (fontSize > 1)
			usedFontSize = (int) fontSize;
		// Padding and corner radius come from the starting font size and are not recomputed when
		// the text shrinks. For example, 50/3 = 16.
		int inner = usedFontSize / 3;

		Paint paint = new Paint();
		paint.setTextSize(usedFontSize);
		paint.setColor(backgroundColor);
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL_AND_STROKE);

		Rect bounds = new Rect();
		paint.getTextBounds(value, 0, value.length(), bounds);

		int boxWidth = bounds.width() + (2 * inner);
		// resize until it has at most half the width of the canvas
		while (usedFontSize > 1 && boxWidth > width / 2) {
			usedFontSize = usedFontSize - 2;
			paint.setTextSize(usedFontSize);
			paint.getTextBounds(value, 0, value.length(), bounds);
			boxWidth = bounds.width() + (2 * inner);
		}

		Logger.debug(CLASS_NAME, "paintLargeValue", "size of text: " + value + " " + height + " -> " + usedFontSize
				+ " -> " + bounds.width() + "/" + bounds.height());

		int startX = 0;
		if ((align & ALIGN_RIGHT) != 0)
			startX = width - boxWidth;

		int boxHeight = bounds.height() + (2 * inner);
		int startY = 0;
		if ((align & ALIGN_BOTTOM) != 0)
			startY = height - boxHeight;

		RectF box = new RectF();
		box.set(startX, startY, startX + boxWidth, startY + boxHeight);

		canvas.drawRoundRect(box, inner, inner, paint);

		paint.setColor(fontColor);
		// The baseline sits one padding above the bottom of the box.
		canvas.drawText(value, startX + inner, startY + boxHeight - inner, paint);
		return boxHeight;
	}

}
