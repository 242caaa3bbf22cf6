/*
 * Lists a fixed set of map names through OpenAndroMapsAdapter. Tapping one hands its name to
 * OpenAndroMapsDownloader.downloadMap and closes the dialog. The close button only dismisses.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrovik.ralrovik.data.OpenAndroMapsEntry;
import com.ralrovik.ralrovik.map.OpenAndroMapsDownloader;
import com.ralrovik.ralrovik.widget.OpenAndroMapsAdapter;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * show list of available open and maps maps for download
 */
public class OpenAndroMapsDownloadDialog extends Dialog
{
    /*
  Name of class for logging
   */
    private static final String CLASS_NAME = OpenAndroMapsDownloadDialog.class.getName();
    View view = null;
    ListView listview = null;

    public OpenAndroMapsDownloadDialog(final Context context)
    {
        super(context);

        // The title reuses the string resource of the POI list dialog.
        setTitle(context.getText(R.string.DISP_POI_AVAILABLE_POIS));


        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view = getLayoutInflater().inflate(R.layout.open_andro_maps_list, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addContentView(view, layoutParams);

        // The list is hardcoded. A new region is one more entry here, and its name is passed
        // unchanged to downloadMap when tapped.
        List<OpenAndroMapsEntry> maps = new ArrayList<OpenAndroMapsEntry>();

        maps.add(new OpenAndroMapsEntry("europe/Alps"));
        maps.add(new OpenAndroMapsEntry("europe/Belarus"));
        maps.add(new OpenAndroMapsEntry("europe/Germany"));
        maps.add(new OpenAndroMapsEntry("europe/Madeira"));
        maps.add(new OpenAndroMapsEntry("europe/Sweden"));


        listview = (ListView) view.findViewById(R.id.open_andro_maps_list_listview);


        OpenAndroMapsAdapter adapter = new OpenAndroMapsAdapter(view.getContext(), maps);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3)
            {
                // The cast requires the adapter to return OpenAndroMapsEntry items.
                final OpenAndroMapsEntry listElement = (OpenAndroMapsEntry) parent.getItemAtPosition(pos);


                Logger.warn(CLASS_NAME, "onItemClick", "show clicked: " + listElement.getName());

                // The download is requested before the dialog closes, so a failure here leaves the
                // dialog open.
                OpenAndroMapsDownloader.downloadMap(listElement.getName());

                dismiss();
            }

        });

        // The close button must exist in the layout as an AtorImageButton; otherwise the cast or
        // the listener call throws during construction.
        AtorImageButton b_cancel = (AtorImageButton) view.findViewById(R.id.open_andro_maps_list_closeButton);
        b_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.debug(CLASS_NAME, "onClick", "close clicked");
                dismiss();
            }
        });

    }
}
