/*
 * Builds a popup menu from the map_popup layout on every show and moves the registered buttons
 * into its inner layout. addButton links each button back to this menu so a tap can dismiss it.
 * show applies the configured font scale, measures the filled layout, and places it at the given
 * point, moved up when it would run past the bottom of the parent view.
 */
package com.ralrovik.ralrovik.widget;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.util.Vector;

public class AtorPopupMenu implements RalroVikConfigKeys {

	private static final String CLASS_NAME = AtorPopupMenu.class.getName();

	View parentView;
	Vector<AtorPopupMenuButton> buttons = new Vector<AtorPopupMenuButton>();
	PopupWindow popupMenu = null;

	public AtorPopupMenu(View parentView) {
		this.parentView = parentView;
	}

	public void show(Point point) {

		Logger.trace(CLASS_NAME, "show", "start");

		// Each show builds a new window, so any earlier one is closed first.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}

		LayoutInflater li = AbstractRalroVikActivity.getRalroVik().getLayoutInflater();
		LinearLayout popupLayout = (LinearLayout) li.inflate(R.layout.map_popup, null);
		LinearLayout layout = (LinearLayout) popupLayout.findViewById(R.id.layout);

		popupMenu = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupMenu.setContentView(popupLayout);

		float scale = ConfigurationAndroid.getInstance().getFloatValue("ator.fontScale", 1.0f);
		Logger.debug(CLASS_NAME, "show", "scale: " + scale);
		Configuration configuration = parentView.getResources().getConfiguration();
		// The parent's configuration object is changed in place and pushed into the popup's
		// resources with the current display metrics.
		configuration.fontScale = scale;
		DisplayMetrics metrics = new DisplayMetrics();
		AbstractRalroVikActivity.getRalroVik().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		popupLayout.getResources().updateConfiguration(configuration, metrics);

		// A non-null background together with outside-touchable lets touches outside close the
		// popup.
		popupMenu.setBackgroundDrawable(new BitmapDrawable());
		popupMenu.setOutsideTouchable(true);
		popupMenu.setFocusable(true);

		for (AtorPopupMenuButton button : buttons) {

			Logger.trace(CLASS_NAME, "show", "add button: " + button.getText());

			View buttonView = button.getButton();
			// A view can have only one parent, and a button still attached to the layout of an
			// earlier show would make addView throw.
			if (buttonView.getParent() != null) {
				((ViewGroup) buttonView.getParent()).removeView(buttonView);
			}
			layout.addView(buttonView);
		}

		// Measuring unconstrained gives the popup's natural height before it is placed.
		popupLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int popupHeight = popupLayout.getMeasuredHeight();
		Logger.debug(CLASS_NAME, "show", "out height: " + popupHeight);
		int parentHeight = parentView.getHeight();
		Logger.debug(CLASS_NAME, "show", "parent height: " + parentHeight);

		int top = point.y;

		// For example, parent height 800, popup 300 and y 600 give 900 > 800, so top becomes 500.
		// A popup of 1000 gives max(0, -200), which is 0, pinned to the top.
		if (top + popupHeight > parentHeight) {
			top = Math.max(0, parentHeight - popupHeight);

			Logger.debug(CLASS_NAME, "show", "too large: " + top);
		}

		popupMenu.showAtLocation(parentView, Gravity.TOP | Gravity.LEFT, point.x, top);

		popupMenu.update();
	}

	public void addButton(AtorPopupMenuButton button) {

		button.setParentPopupMenu(this);

		buttons.add(button);
	}

	public void dismiss() {
		if (popupMenu != null)
			popupMenu.dismiss();
	}

}
