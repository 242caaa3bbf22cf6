/*
 * Fills a list with OpenAndroMapsEntry rows, each inflated fresh from open_andro_maps_list_entry.
 * Each row shows the entry's name, and the details field gets a fixed placeholder text.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovik.ralrovik.data.OpenAndroMapsEntry;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

import java.util.List;

public class OpenAndroMapsAdapter extends ArrayAdapter<OpenAndroMapsEntry> {
	private static final String CLASS_NAME = OpenAndroMapsAdapter.class.getCanonicalName();

	private final Context context;
	/**
	 * getView reads rows by position from this reference to the constructor's list.
	 */
	private final List<OpenAndroMapsEntry> values;

	public OpenAndroMapsAdapter(Context context, List<OpenAndroMapsEntry> objects) {
		// The layout given to the base class is not the one getView inflates.
		super(context, R.layout.poi_list_entry, objects);
		this.context = context;
		Logger.debug(CLASS_NAME, "PoiArrayAdapter", "objects: " + objects.size());
		this.values = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.debug(CLASS_NAME, "getView", "pos: " + position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row view is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.open_andro_maps_list_entry, parent, false);
		OpenAndroMapsEntry mapsEntry = values.get(position);
		Logger.debug(CLASS_NAME, "getView", "name: " + mapsEntry.getName());
		TextView titleView = (TextView) rowView.findViewById(R.id.open_andro_maps_list_entry_name);
		titleView.setText(mapsEntry.getName());
		TextView nameView = (TextView) rowView.findViewById(R.id.open_andro_maps_list_entry_details);
		// The details field is given a fixed text, not data from the entry.
		nameView.setText("TODO");
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
