/*
 * Lets the user choose how the compass heading is obtained. A spinner lists the five compass
 * methods, starts at the method stored in MapDataAndroid and writes each new selection back there.
 * The module has no action buttons and does nothing on data updates.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CompassModule implements RalroVikModule
{
	private static final String CLASS_NAME = CompassModule.class.getName();

	/**
	 * Set by getView; stays null if the inflated layout has no compassMethod spinner.
	 */
	Spinner compassMethodSpinner = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity)
	{
		return new Vector<AtorImageButton>();
	}

	@Override
	public View getView(AbstractRalroVikActivity activity)
	{
		final View compassView = activity.getLayoutInflater().inflate(R.layout.module_compass, null);

		// setup the spinner
		if ((this.compassMethodSpinner = (Spinner) compassView.findViewById(R.id.compassMethod)) != null)
		{
			// The order of this list must match the enum ordinals, because setSelection below uses
			// the stored method's ordinal as the row index and the listener stores the row index
			// as the method.
			final List<String> methodList = new ArrayList<String>();

			final MapData.CompassMethod method = MapDataAndroid.getInstance().getCompassMethod();
			Logger.debug(CLASS_NAME, "getView", "method: "+method.ordinal());
			methodList.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_GPS));
			methodList.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR));
			methodList.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_FILTERED));
			methodList.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_OLD));
			methodList.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_AUTO));

			// react on clicks in the spinner
			compassMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					Logger.debug(CLASS_NAME, "onItemSelected", "id: "+id);
					// ArrayAdapter reports the position as the item id, so this is the row index,
					// e.g. 2 for the filtered sensor method.
					MapDataAndroid.getInstance().setCompassMethod((int) id);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					Logger.info(CLASS_NAME, "onNothingSelected", "start");
				}
			});

			final ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, methodList );
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			compassMethodSpinner.setAdapter(adapter);
			// The listener is attached before this call, so the initial selection may also reach
			// onItemSelected and write the current method back unchanged.
			compassMethodSpinner.setSelection(method.ordinal());

			compassMethodSpinner.setVisibility(View.VISIBLE);
		}

		return (compassView);
	}

	@Override
	public String getModuleName()
	{
		return (RalroVikApp.getStringStatic(R.string.MODULE_COMPASS));
	}

	@Override
	public void onDataUpdated()
	{
	}
}
