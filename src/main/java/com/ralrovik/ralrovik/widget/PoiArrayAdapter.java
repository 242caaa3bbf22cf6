/*
 * Fills a list with Poi rows inflated from poi_list_entry, showing the identifier as the title,
 * the name and the icon. The icon is set only when it is a BitmapAndroid; otherwise a fatal
 * message is logged and the image view keeps its layout default.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;

import java.util.List;

public class PoiArrayAdapter extends ArrayAdapter<Poi> {
	private static final String CLASS_NAME = PoiArrayAdapter.class.getCanonicalName();

	private final Context context;
	/**
	 * getView reads POIs by position from this reference to the constructor's list.
	 */
	private final List<Poi> values;

	public PoiArrayAdapter(Context context, List<Poi> objects) {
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
		View rowView = inflater.inflate(R.layout.poi_list_entry, parent, false);
		Poi poi = values.get(position);
		Logger.debug(CLASS_NAME, "getView", "poi: " + poi.getIdentifier());
		TextView titleView = (TextView) rowView.findViewById(R.id.poi_list_entry_title);
		titleView.setText(poi.getIdentifier());
		TextView nameView = (TextView) rowView.findViewById(R.id.poi_list_entry_poiname);
		nameView.setText(poi.getName());
		ImageView imageView = (ImageView) rowView.findViewById(R.id.poi_list_entry_image);
		Bitmap b = poi.getIcon();
		// Only a BitmapAndroid holds a platform bitmap that ImageView accepts. A null icon fails
		// instanceof too and so takes the logging branch.
		if (b instanceof BitmapAndroid)
			imageView.setImageBitmap(((BitmapAndroid) b).getAndroidBitmap());
		else
			Logger.fatal(CLASS_NAME, "getView", "Bitmap is no BitmapAndroid");
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
