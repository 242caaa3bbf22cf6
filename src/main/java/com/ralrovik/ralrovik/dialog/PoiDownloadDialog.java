/*
 * Offers two POI database files for download. Each entry pairs a remote .db.gz address, made from
 * a configured base URL, with a target .db path in the POI directory. Tapping an entry starts a
 * Downloader with that address and path, then closes the dialog. The close button only dismisses.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfiguration;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.PoiDownloadEntry;
import com.ralrovik.ralrovik.widget.PoiDownloadAdapter;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.net.Downloader;
import com.ralrovik.libator.widget.AtorImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * show list of POI databases for download
 */
public class PoiDownloadDialog extends Dialog
{
    /*
      Name of class for logging
     */
    private static final String CLASS_NAME = PoiDownloadDialog.class.getName();
    View view = null;
    ListView listview = null;

    public PoiDownloadDialog(Context context)
    {
        super(context);

        Logger.warn(CLASS_NAME, "PoiDownloadDialog", "start");

        setTitle(Text.getText(Text.DISP_POI_DOWNLOAD_HEADER));
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view = getLayoutInflater().inflate(R.layout.poi_download_list, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addContentView(view, layoutParams);

        // The info text is optional in the layout and is skipped when absent.
        TextView textView = (TextView) view.findViewById(R.id.poi_download_list_info);

        if (textView != null)
        {
            textView.setText(Text.getText(Text.DISP_POI_DOWNLOAD_INFO));
        }

        List<PoiDownloadEntry> elements = new ArrayList<PoiDownloadEntry>();
        // The base URL comes from configuration, with the literal used when no value is set. File
        // names are appended directly, so the base must end with "/", e.g. base + "poi_osm.db.gz".
        String downloadUrl = RalroVikConfiguration.getInstance().getValue(RalroVikConfiguration.CONFIG_POI_DOWNLOAD_URL, "https://downloads.example/public/");

        // The remote name carries ".gz" while the local file name does not.
        elements.add(new PoiDownloadEntry(Text.getText(Text.DISP_POI_DOWNLOAD_RESCUEPOINTS),
                Text.getText(Text.DISP_POI_DOWNLOAD_RESCUEPOINTS_DETAIL),
                downloadUrl + "poi_rettungspunkte.db.gz",
                RalroVikConfiguration.getPoiDir() + File.separatorChar + "poi_rettungspunkte.db"));

        elements.add(new PoiDownloadEntry(Text.getText(Text.DISP_POI_DOWNLOAD_OSMPOI),
                Text.getText(Text.DISP_POI_DOWNLOAD_OSMPOI_DETAIL),
                downloadUrl + "poi_osm.db.gz",
                RalroVikConfiguration.getPoiDir() + File.separatorChar + "poi_osm.db"));

        listview = (ListView) view.findViewById(R.id.poi_download_list_listview);


        // Entries appear in the order they were added to elements.
        PoiDownloadAdapter adapter = new PoiDownloadAdapter(view.getContext(), elements);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3)
            {
                Logger.warn(CLASS_NAME, "onItemClick", "start: "+pos);

                final PoiDownloadEntry listElement = (PoiDownloadEntry) parent.getItemAtPosition(pos);

                Logger.warn(CLASS_NAME, "onItemClick", "show clicked: " + listElement.getName());

                // The Downloader is given everything it needs in its constructor and is not kept;
                // the dialog closes right after.
                new Downloader(listElement.getUrl(), listElement.getFilename(), true, true);
                dismiss();
            }

        });

        // The close button must be an AtorImageButton in the layout, or construction fails here.
        AtorImageButton b_cancel = (AtorImageButton) view.findViewById(R.id.poi_download_list_closeButton);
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
