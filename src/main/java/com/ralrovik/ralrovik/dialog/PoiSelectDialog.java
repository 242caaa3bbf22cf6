/*
 * Lists the POIs passed in through PoiArrayAdapter. Tapping one opens its details through the
 * static MapView.showPoiDetails and closes the list. The close button only dismisses.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiArrayAdapter;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

/**
 * select POI to show in detail
 */
public class PoiSelectDialog extends Dialog
{
    /*
      Name of class for logging
     */
    private static final String CLASS_NAME =  PoiSelectDialog.class.getName();
    View view = null;
    ListView listview = null;

    /**
     * elements fills the list in its own order; each item must be a Poi for the cast on click.
     */
    public PoiSelectDialog(Context context, Vector<Poi> elements)
    {
        super(context);

        setTitle(context.getText(R.string.DISP_POI_AVAILABLE_POIS));


        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view = getLayoutInflater().inflate(R.layout.poi_list, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addContentView(view, layoutParams);

        listview = (ListView) view.findViewById(R.id.poi_list_listview);


        PoiArrayAdapter adapter = new PoiArrayAdapter(view.getContext(), elements);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3)
            {
                final Poi listElement = (Poi) parent.getItemAtPosition(pos);

                Logger.debug(CLASS_NAME, "onItemClick", "show clicked");

                // A static call, so the dialog needs no reference to a map instance.
                MapView.showPoiDetails(listElement);

                dismiss();
            }

        });


        AtorImageButton b_cancel = (AtorImageButton) view.findViewById(R.id.poi_list_closeButton);
        b_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.debug(CLASS_NAME, "onClick", "close clicked");
                // Closing shows no details and changes nothing.
                dismiss();
            }
        });

    }


}
