/*
 * Shows a list of POI download entries, each row giving an entry's name and its details text. The
 * constructor hands the list to ArrayAdapter and keeps the same list reference, which getView then
 * indexes by position.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovik.ralrovik.data.PoiDownloadEntry;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

import java.util.List;

/**
 * ArrayAdapter handler for POI download entries
 * 
 */
public class PoiDownloadAdapter extends ArrayAdapter<PoiDownloadEntry> {

	private final Context				context;
	private final List<PoiDownloadEntry>	values;

	/** the class name for logging */
	private static final String	CLASS_NAME	= PoiDownloadAdapter.class.getName();

	/**
	 * creates the ArrayAdapter
	 * 
	 * @param context
	 *            the parent Activity (its Context to be precise)
	 * @param objects
	 *            the POI download entries to list
	 */
	public PoiDownloadAdapter(final Context context, final List<PoiDownloadEntry> objects) {
		// The layout id passed here is not the one getView inflates, because getView builds every
		// row itself.
		super(context, R.layout.poi_list_entry, objects);
		this.context = context;

		// Calls size() on the list, so a null list throws here.
		Logger.debug(CLASS_NAME, "PoiDownloadAdapter", "objects: " + objects.size());

		values = objects;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		Logger.debug(CLASS_NAME, "getView", "pos: " + position);

		final View returnView;

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused.
		returnView = inflater.inflate(R.layout.poi_download_list_entry, parent, false);

		final PoiDownloadEntry entry = values.get(position);
		Logger.debug(CLASS_NAME, "getView", "name: " + entry.getName());

		TextView txtView = (TextView) returnView.findViewById(R.id.poi_download_list_entry_name);
		txtView.setText(entry.getName());

		txtView = (TextView) returnView.findViewById(R.id.poi_download_list_entry_details);
		txtView.setText(entry.getInfo());
		return returnView;
	}

	@Override
	public boolean hasStableIds() {
		// Tells the list view that item ids stay fixed for the same entries.
		return true;
	}
}
