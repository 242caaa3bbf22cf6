/*
 * Shows the satellite screen: getView inflates its layout, the module offers no action buttons,
 * and it does nothing on data updates.
 */
package com.ralrovik.ralrovik.modules;

import android.view.LayoutInflater;
import android.view.View;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

// module showing the satellite view
public class SatelliteModule implements RalroVikModule {

	private final static String CLASS_NAME = "com.ralrovik.ralrovik.modules.SatelliteModule";

	// get action buttons
	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity ralroVik) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
		return buttons;
	}

	// get activeView
	@Override
	public View getView(AbstractRalroVikActivity activity) {
		LayoutInflater li = activity.getLayoutInflater();
		View convertView = li.inflate(R.layout.satellite, null);
		return convertView;
	}

	@Override
	public void onDataUpdated() {
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_SATELLITE);
	}
}
