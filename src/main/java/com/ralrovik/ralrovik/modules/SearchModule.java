/*
 * Searches points of interest by text and lists the results. The last search term is kept in a
 * static field, so a rebuilt view restores the term and runs the search again. Pressing the search
 * button saves the term, searches and replaces the list adapter, and tapping a result opens that
 * point's details.
 */
package com.ralrovik.ralrovik.modules;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiSearch;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiArrayAdapter;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

// module for searching pois
public class SearchModule implements RalroVikModule {

	private final static String CLASS_NAME = SearchModule.class.getName();

	EditText text = null;
	/**
	 * Static so it outlives this instance and the view, letting the next getView call show the
	 * same term and results again.
	 */
	static String lastSearch = null;
	ListView listview = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity ralroVik) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
		return buttons;
	}

	@Override
	public View getView(AbstractRalroVikActivity activity) {
		LayoutInflater li = activity.getLayoutInflater();
		View convertView = li.inflate(R.layout.search_poi, null);

		text = (EditText)convertView.findViewById(R.id.search_text);

		// get list
		Vector<Poi> list = new Vector<Poi>();
		if (lastSearch != null) {
			text.setText(lastSearch);
			list = PoiSearch.findPois(lastSearch);
		}

		// generate list
		listview = (ListView)convertView.findViewById(R.id.listview);
		PoiArrayAdapter adapter = new PoiArrayAdapter(convertView.getContext(), list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
			final int position, final long id) {
				// The item is read back through the adapter view at the tapped position and passed
				// to the map's detail display.
				final Poi item = (Poi) parent.getItemAtPosition(position);
				Logger.debug(CLASS_NAME, "onItemClick", "show clicked");
				// show details of poi
				MapView.showPoiDetails(item);
			 }
		});

		// get search button and set action
		AtorImageButton searchButton = (AtorImageButton)convertView.findViewById(R.id.search_do_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// search and update list
				lastSearch = text.getText().toString();
				Vector<Poi> list = PoiSearch.findPois(lastSearch);
				// A new adapter is built for each search instead of changing the old one's data.
				PoiArrayAdapter adapter = new PoiArrayAdapter(v.getContext(), list);
				listview.setAdapter(adapter);
			}
		});
		return convertView;
	}

	@Override
	public void onDataUpdated() {
		Looper.getMainLooper().getThread();
		Thread.currentThread();
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_SEARCH);
	}
}
