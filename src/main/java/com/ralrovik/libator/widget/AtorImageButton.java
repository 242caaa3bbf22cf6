package com.ralrovik.libator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralrovik.libator.ConfigKeys;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.R;

import java.io.File;
import java.io.InputStream;

/**
 * custom button widget, that allows image background.
 */
public class AtorImageButton extends AppCompatTextView implements ConfigKeys {

	/** backgroundColor, that will be set */
	private Integer backgroundColor = null;

	/** icon to draw */
	private Bitmap icon=null;

	/** background to draw below icon */
	private Bitmap iconBackground = null;
	private Bitmap iconBackgroundPressed = null;

	/** set to true to trigger new drawing */
	private boolean hasChanged = false;

	/** set to true to trigger active state */
	private boolean isPressed = false;

	/** class name to use on log statements */
	private static final String CLASS_NAME = AtorImageButton.class.getName();

	/** name of the icon */
	private String iconName = null;

	/** name of an config variable, if set, value must be true, for this object to get visible */
	private String configName = null;

	/** fixed size of the button in pixel, unused if not positive */
	private int fixedSize = -1;

	/** border color of the background */
	private final Paint backgroundBorderPaint = new Paint();

	/**
	 * initialize this button
	 *
	 * @param context - application context
	 */
	public AtorImageButton(Context context) {
		super(context);
		init();
	}

	/**
	 * initialize this button
	 *
	 * @param context - application context
	 * @param attrs - attributes
	 */
	public AtorImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();

		parseAttributes(context, attrs);
	}

	/**
	 * initialize this button
	 *
	 * @param context - application context
	 * @param attrs - attributes
	 * @param defStyle - style
	 */
	public AtorImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();

		parseAttributes(context, attrs);
	}

	/**
	 * create a new button object.
	 *
	 * @param context - the context
	 * @param iconName - name of icon to set as background
	 */
	public AtorImageButton(Context context, String iconName) {
		super(context);

		setIconName(iconName);

		setDefaultBackground();

		init();
	}

	/**
	 * initialize preset size, make background transparent.
	 */
	private void init() {

		// use default Size
		setSize(getSizeInternal());

		// transparent
		super.setBackgroundColor(Color.TRANSPARENT);

		// make button reactive
		setClickable(true);
		setLongClickable(true);
	}

	private boolean isDefaultIconSet(String iconSet) {

		// Both names mean "use the packaged drawables" rather than a theme folder.
		if ("RalroVik".equals(iconSet) || "NONE_VALUE".equals(iconSet)) {
			return true;
		}
		return false;
	}

	/**
	 * set the name of the icon for this buttons.
	 * A trailing "96" is removed when loading from a theme.
	 *
	 * @param name - name of the icon
	 */
	public void setIconName(String name) {

		iconName = name;

		if (iconName != null) {

			// use default icon set
			String iconSet = Configuration.getInstance().getValue("ator.iconSet", "default");

			if (!isDefaultIconSet(iconSet)) {

				InputStream is = null;
				icon = null;

				String iName = iconName;
				// Theme files drop the "96" suffix, so "b_home96" is looked up as "b_home.png"
				// inside the theme.
				if (iName.endsWith("96")) {
					iName = iName.substring(0, iName.length() - 2);
				}

				String ref = File.separatorChar + "themes" + File.separatorChar + iconSet +
						File.separatorChar + "icons" + File.separatorChar + iName + ".png";

				Logger.debug(CLASS_NAME, "setIconName", "try to load icon: " + ref);

				try {
					is = getClass().getResourceAsStream(ref);
				} catch (Throwable t) {
					Logger.warn(CLASS_NAME, "setIconName", t.toString());
				}

				if (is != null) {
					icon = BitmapFactory.decodeStream(is);
				} else {
					Logger.warn(CLASS_NAME, "setIconName", "icon not found: " + iName + " set: " + iconSet + " "
							+ ref);
				}
			}

			// Falls back to the packaged drawable when the theme lacks the icon, using the
			// unstripped name.
			if (icon == null || isDefaultIconSet(iconSet)) {

				int icId = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
				Logger.debug(CLASS_NAME, "setIconName", "id: " + icId);
				if (icId != 0) {
					icon = BitmapFactory.decodeResource(getResources(), icId);
				} else {
					Logger.warn(CLASS_NAME, "setIconName", "id not found for: " + iconName);
				}
			}
		}

		// Set even when no icon was found, so the next draw rebuilds from whatever is left.
		hasChanged = true;
	}

	/**
	 * set the icon of this button from a drawable
	 */
	public void setIcon(Drawable ico) {

		icon = drawableToBitmap(ico);

		hasChanged = true;
	}

	/**
	 * helper function to convert a Android Drawable into a Bitmap
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {

		if (drawable instanceof BitmapDrawable) {

			BitmapDrawable b = (BitmapDrawable) drawable;
			if (b.getBitmap() != null) {

				return b.getBitmap();
			}
		}

		Bitmap bitmap;
		// Colour drawables report no intrinsic size, so a 1x1 bitmap is used and stretched later
		// by scaleBitmap.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * set background according to default icon set
	 */
	private void setDefaultBackground() {

		String iconSet = Configuration.getInstance().getValue("ator.iconSet", "default");

		if (!isDefaultIconSet(iconSet)) {
			String bName = "b_background";
			String ref = File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" +
					File.separatorChar + bName + ".png";

			Logger.debug(CLASS_NAME, "setDefaultBackground", "resource: " + ref);
			InputStream is = null;
			try {
				is = getClass().getResourceAsStream(ref);
			} catch (Throwable t) {
				Logger.warn(CLASS_NAME, "setDefaultBackground", t.toString());
			}
			if (is != null) {
				iconBackground = BitmapFactory.decodeStream(is);
			} else {
				Logger.warn(CLASS_NAME, "setDefaultBackground", "icon not found: " + bName + ".png set: " +
						iconSet);
			}

			bName = "b_background_pressed";
			ref = File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" +
					File.separatorChar + bName + ".png";

			Logger.debug(CLASS_NAME, "setDefaultBackground", "resource: " + ref);
			try {
				is = getClass().getResourceAsStream(File.separatorChar + "themes" + File.separatorChar + iconSet + File.separatorChar + "icons" +
						File.separatorChar + bName + ".png");
			} catch (Throwable t) {
				Logger.warn(CLASS_NAME, "setDefaultBackground", t.toString());
			}
			if (is != null) {
				iconBackgroundPressed = BitmapFactory.decodeStream(is);
			} else {
				Logger.warn(CLASS_NAME, "setDefaultBackground", "icon not found: " + bName + ".png set: " +
						iconSet);
			}
		}

		// If either theme image is missing, both are replaced by the packaged green pair, so
		// normal and pressed always match.
		if (iconBackground == null || iconBackgroundPressed == null || isDefaultIconSet(iconSet)) {
			// default for compatability
			int icId2 = getResources().getIdentifier("b_background_green96", "drawable", getContext().getPackageName());
			Logger.debug(CLASS_NAME, "setDefaultBackground", "id: " + icId2);
			if (icId2 != 0) {
				iconBackground = BitmapFactory.decodeResource(getResources(), icId2);
				hasChanged = true;
			} else {
				Logger.warn(CLASS_NAME, "setDefaultBackground", "id not found for: b_background_green96");
			}

			int icId3 = getResources().getIdentifier("b_background_green_pressed96", "drawable",
					getContext().getPackageName());
			Logger.debug(CLASS_NAME, "setDefaultBackground", "id: " + icId3);
			if (icId3 != 0) {
				iconBackgroundPressed = BitmapFactory.decodeResource(getResources(), icId3);
				hasChanged = true;
			} else {
				Logger.warn(CLASS_NAME, "setDefaultBackground", "id not found for: b_background_green_pressed96");
			}
		}

		hasChanged = true;
	}

	/**
	 * load custom attributes.
	 *
	 * @param context - application context
	 * @param attrs - attributes
	 */
	private void parseAttributes(Context context, AttributeSet attrs) {

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AtorImageButton);

		int attributesCount = styledAttributes.getIndexCount();

		for (int i = 0; i < attributesCount; i++) {
			int attr = styledAttributes.getIndex(i);

			if (attr == R.styleable.AtorImageButton_iconForeground) {

				setIconName(styledAttributes.getString(attr));
			} else if (attr == R.styleable.AtorImageButton_iconBackground) {

				String icon = styledAttributes.getString(attr);

				if (icon != null) {
					int icId = getResources().getIdentifier(icon, "drawable", context.getPackageName());
					Logger.debug(CLASS_NAME, "parseAttributes", "id: " + icId);
					if (icId != 0) {
						iconBackground = BitmapFactory.decodeResource(getResources(), icId);
						hasChanged = true;
					} else {
						Logger.warn(CLASS_NAME, "parseAttributes", "id not found for: " + icon);
					}
				}
			} else if (attr == R.styleable.AtorImageButton_iconBackgroundPressed) {

				String icon = styledAttributes.getString(attr);

				if (icon != null) {
					int icId = getResources().getIdentifier(icon, "drawable", context.getPackageName());
					Logger.debug(CLASS_NAME, "parseAttributes", "id: " + icId);
					if (icId != 0) {
						iconBackgroundPressed = BitmapFactory.decodeResource(getResources(), icId);
						hasChanged = true;
					} else {
						Logger.warn(CLASS_NAME, "parseAttributes", "id not found for: " + icon);
					}
				}
			} else if (attr == R.styleable.AtorImageButton_dependsConfig) {
				configName = styledAttributes.getString(attr);

				if (configName != null) {
					boolean value = Configuration.getInstance().getBooleanValue(configName, true);

					if (!value) {
						setVisibility(GONE);
					}
				}
			} else if (attr == R.styleable.AtorImageButton_size) {
				// 20 px is only used when the attribute is present but has no value.
				int dimSize = styledAttributes.getDimensionPixelSize(attr, 20);
				Logger.debug(CLASS_NAME, "parseAttributes", "fixedSize: " + dimSize);

				fixedSize = dimSize;
				setSize(dimSize);
			} else if (attr == R.styleable.AtorImageButton_scaleToFontsize) {
				float factor = styledAttributes.getFloat(attr, 1.0f);
				Logger.debug(CLASS_NAME, "parseAttributes", "scaleToFontsize: " + factor);

				float fontScale = Configuration.getInstance().getFloatValue("ator.fontScale", 1f);
				// Size follows the text line height, e.g. 40 px line * factor 1.5 * fontScale 1.2
				// = 72 px.
				int px = (int) (getPaint().getFontMetricsInt(null) * factor * fontScale);
				Logger.debug(CLASS_NAME, "parseAttributes", "fontsize: " + px);

				fixedSize = px;
				setSize(px);
			}
		}

		hasChanged = true;

		// The TypedArray must be recycled once every attribute has been read.
		styledAttributes.recycle();
	}

	/**
	 * set min/max size of the button; a positive fixed size takes precedence
	 * over the given size
	 * @param sizeInPixel - the size of the button
	 */
	private void setSize(int sizeInPixel) {

		// A positive fixedSize always overrides the argument, so calls before parsing the size
		// attribute keep the configured icon size.
		if (fixedSize > 0) {
			sizeInPixel = fixedSize;
		}

		setMinimumWidth(sizeInPixel + getPaddingLeft() + getPaddingRight());
		setMinimumHeight(sizeInPixel + getPaddingTop() + getPaddingBottom());
		setMaxWidth(sizeInPixel + getPaddingLeft() + getPaddingRight());
		setMaxHeight(sizeInPixel + getPaddingTop() + getPaddingBottom());
	}

	/**
	 * get the visibility of this element. this is usually set in the same way according to a config entry.
	 */
	@Override
	public int getVisibility() {

		// check internal, if this button has (config)hidden its value
		if (configName != null) {

			// Re-reads the setting on every query, so a changed config value shows or hides the
			// button without rebuilding the layout.
			boolean value = Configuration.getInstance().getBooleanValue(configName, true);

			if (value) {
				setVisibility(VISIBLE);
			} else {
				setVisibility(GONE);
			}
		}

		return super.getVisibility();
	}

	/**
	 * set icon of this button.
	 *
	 * @param ic - bitmap to set
	 * @param stretch - ignored
	 */
	public void setImageBitmap(Bitmap ic, boolean stretch) {
		if (ic == null) {
			Logger.warn(CLASS_NAME, "setImageBitmap", "no Icon");
		} else {
			setImageBitmap(ic);
		}
	}

	/**
	 * set icon of this button.
	 *
	 * @param ic - bitmap to set
	 */
	public void setImageBitmap(Bitmap ic) {

		BitmapDrawable bmpDrawable = new BitmapDrawable(ic);

		// The composed bitmap replaces the view background; the text drawn by super.onDraw sits
		// above it.
		setBackground(bmpDrawable);
	}

	/**
	 * set the background color of the button
	 *
	 * @param backgroundColor background color to set
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {

		// set the background color, that will be set in onDraw()
		this.backgroundColor = backgroundColor;

		// set the basic background in any case
		super.setBackgroundColor(backgroundColor);

		// The colour is also kept so onDraw can paint it beneath the icon and as the border.
		hasChanged = true;
	}

	/**
	 * create a scaled bitmap
	 *
	 * @param bmp - the base image
	 * @return a new bitmxp with the size, that is used as internal cache size
	 */
	private Bitmap scaleBitmap(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}

		int size = getSizeInternal();
		// Returns the same bitmap when already at size, avoiding a new allocation on each redraw.
		if (bmp.getWidth() == size && bmp.getHeight() == size) {
			return bmp;
		}

		return Bitmap.createScaledBitmap(bmp, size, size, true);
	}

	private int getSizeInternal() {

		if (fixedSize> 0) {
			return fixedSize;
		} else {
			long size = Configuration.getInstance().getLongValue("ator.iconSize", 72);
			return (int) size;
		}
	}

	/**
	 * draws the button.
	 * The order is:
	 *
	 * 1) draw basic background icon or color set with setBackground(color)<br>
	 * 2) draw background icon (optional)<br>
	 * 3) draw icon<br>
	 *
	 * @param canvas - the canvas to draw to
	 */
	@Override
	public void onDraw(Canvas canvas) {

		try {
			// if some icon have changed
			if (hasChanged && icon != null) {
				// Cleared first so the bitmap is built only once per change; the catch below sets
				// it again so a failed build is retried.
				hasChanged = false;


				// we will use a second canvas to be able to use the alpha channel
				// (otherwise the alpha will blend with the new background)

				// not extra background, ignore icon background
				if (iconBackground == null) {
					// Happens only when no background exists yet, which also makes later redraws
					// skip this branch.
					setDefaultBackground();

					if (backgroundColor != null) {
						canvas.drawColor(backgroundColor);
					}
				}

				Bitmap b = null;

				// if icon background is set, we want to use it
				int widthDiv = getSizeInternal();

				if (iconBackground != null) {
					// Square off-screen bitmap, so the icon's alpha blends onto this background
					// and not onto whatever the view showed before.
					b = Bitmap.createBitmap(widthDiv, widthDiv, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);

					// fill canvas with default color
					if (backgroundColor != null) {
						c.drawColor(backgroundColor);
					}

					// draw background
					if (isPressed && iconBackgroundPressed != null) {
						c.drawBitmap(scaleBitmap(iconBackgroundPressed), 0, 0, null);
					} else {
						c.drawBitmap(scaleBitmap(iconBackground), 0, 0, null);
					}

					// draw background border
					if (backgroundColor != null) {
						backgroundBorderPaint.setStyle(Paint.Style.STROKE);
						// Stroke width is a fifth of the side, e.g. 72 px size gives a 14 px
						// border in the background colour.
						backgroundBorderPaint.setStrokeWidth(widthDiv / 5);
						backgroundBorderPaint.setColor(backgroundColor);

						c.drawRect(0, 0, widthDiv, widthDiv, backgroundBorderPaint);
					}
				}

				// draw user icon
				if (icon != null) {
					if (b == null) {
						b = Bitmap.createBitmap(scaleBitmap(icon));
					} else {
						Canvas c = new Canvas();
						c.setBitmap(b);
						c.drawBitmap(scaleBitmap(icon), 0, 0, null);
					}
				}

				// and finally cache the drawing
				if (b != null) {
					// Caching the result as the background means later redraws with hasChanged
					// false only call super.onDraw.
					setImageBitmap(b);
				}
			}

			// draw that
			super.onDraw(canvas);
		} catch (Throwable t) {
			hasChanged = true;
			Logger.warn(CLASS_NAME, "onDraw", t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				isPressed = true;
				hasChanged = true;
				invalidate();

				// set a timer to reset
				postDelayed(new Runnable() {
					@Override
					public void run() {
						isPressed = false;
						hasChanged = true;
						invalidate();
					}
				}, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_UP:
				isPressed = false;
				hasChanged = true;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				Logger.debug(CLASS_NAME, "onDraw", "mouse move");

				// A 5 px inner margin counts as outside, so sliding off the edge releases the
				// pressed look early.
				if (event.getX() < 5 || event.getX() > getWidth() - 5
						|| event.getY() < 5 || event.getY() > getHeight() - 5) {
					Logger.debug(CLASS_NAME, "onDraw", "moved outside");
					isPressed = false;
					hasChanged = true;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				Logger.debug(CLASS_NAME, "onDraw", "action outside");
				isPressed = false;
				hasChanged = true;
				invalidate();
				break;
		}
		// Touch handling stays with the superclass so clicks and long clicks still fire.
		return super.onTouchEvent(event);
	}

	public boolean performClick() {

		boolean b = false;

		try {
			// Exceptions from click listeners are logged and reported as not handled instead of
			// propagating.
			b = super.performClick();
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "performClick", t);
		}

		return b;
	}

	public boolean notused_onTouch(View view, MotionEvent event) {

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				isPressed = true;
				hasChanged = true;
				invalidate();

				// set a timer to reset
				postDelayed(new Runnable() {
					@Override
					public void run() {
						isPressed = false;
						hasChanged = true;
						invalidate();
					}
				}, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_UP:
				isPressed = false;
				hasChanged = true;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				Logger.debug(CLASS_NAME, "onDraw", "mouse move");

				if (event.getX() < 5 || event.getX() > getWidth() - 5
						|| event.getY() < 5 || event.getY() > getHeight() - 5) {
					Logger.debug(CLASS_NAME, "onDraw", "moved outside");
					isPressed = false;
					hasChanged = true;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				Logger.debug(CLASS_NAME, "onDraw", "action outside");
				isPressed = false;
				hasChanged = true;
				invalidate();
				break;
			default:
				super.performClick();
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The fixed or configured icon size plus padding sets the measured size directly, ignoring
		// the parent's measure constraints.
		if (fixedSize > 0) {
			setMeasuredDimension(fixedSize + getPaddingLeft() + getPaddingRight(),
					fixedSize + getPaddingTop() + getPaddingBottom());
		} else if (icon != null) {
			// icon set, cal correct size
			int widthDiv = (int) Configuration.getInstance().getLongValue("ator.iconSize", 72);
			setMeasuredDimension(widthDiv + getPaddingLeft() + getPaddingRight(),
					widthDiv + getPaddingTop() + getPaddingBottom());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
