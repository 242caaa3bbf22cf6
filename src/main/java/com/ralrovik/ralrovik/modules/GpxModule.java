/*
 * Shows the GPX logger's current file name and entry count, plus a list of GPX files whose rows
 * let the user toggle visibility, pick a colour, centre the map on a file and remove it. The
 * action bar gets a start/stop button that flips the persisted "gpx.allowed" flag, and a load
 * button that opens a file chooser in the directory from getDataDir. getView inflates the layout,
 * binds a new adapter and re-registers a broadcast receiver whose onReceive refreshes that
 * adapter. receiverContext remembers where the receiver was registered, so the next getView can
 * unregister it first. onDataUpdated refreshes the logger fields, but only on the main thread.
 */
package com.ralrovik.ralrovik.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.AtorGpxColorPickerDialog;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;
import com.ralrovik.libator.widget.FileSelectionDialog;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class GpxModule implements RalroVikModule
{
	private static final String CLASS_NAME = GpxModule.class.getName();

	/**
	 * Views from the latest getView; they stay null until it runs, which onDataUpdated checks
	 * before writing to them.
	 */
	TextView filename = null;
	TextView entries = null;
	ListView listview = null;
	GpxFileArrayAdapter adapter = null;
	/**
	 * Context the receiver is registered with, or null before the first registration;
	 * unregistering has to go through this same context.
	 */
	private Context receiverContext = null;


	public GpxModule()
	{
		Logger.warn(CLASS_NAME, "GpxModule", "start");
	}

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity)
	{
		Vector<AtorImageButton> vector = new Vector<AtorImageButton>();
		
		AtorImageButton stopStart;
		// The button shows the action a click will take: stop while logging is allowed, go while
		// it is not.
		if (ConfigurationAndroid.getInstance().getBooleanValue("gpx.allowed", false) == true)
		{
			stopStart = ModuleHelper.getActionButton(activity, "b_stop96");
		}
		else
		{
			stopStart = ModuleHelper.getActionButton(activity, "b_go96");
		}

		stopStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Reads the flag, inverts it and stores it, so each click toggles logging; when
				// logging is switched off, the logger's footer is written before the module is
				// rebuilt.
				boolean newState = ! ConfigurationAndroid.getInstance().getBooleanValue("gpx.allowed", false);
				ConfigurationAndroid.getInstance().setValue("gpx.allowed", newState, true);
				
				if (newState == false)
					GpxLogger.getInstance().writeFooter();
				
				// recreate module, to display the image for the current state
				if (AbstractRalroVikActivity.getRalroVik() != null)
					AbstractRalroVikActivity.getRalroVik().showModule();
			}
		});
		vector.add(stopStart);

		AtorImageButton load = ModuleHelper.getActionButton(activity, "b_load96");
		load.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The chooser opens in the GPX directory, or in the fallback path when no data
				// directory is configured.
				File startDir = new File(GpxModule.getDataDir());
				
				// open the file selection dialog
				FileSelectionDialog fileSelectDialog = new FileSelectionDialog(
						AbstractRalroVikActivity.getRalroVik(), startDir, "com.ralrovik.ralrovik.gpxFileSelected");
				fileSelectDialog.show();
			}
		});
		vector.add(load);

		return vector;
	}


	/**
	 * get directory for gpx files. The directory is created if it does not exist.
	 * The base location is taken from ralrovik config.
	 * @return directory for gpx files, or a fallback path if no data directory is configured
	 */
	public static String getDataDir()
	{
		final String atorDataDir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
		// A missing value or the literal "NONE_VALUE" counts as unconfigured; the toast is shown
		// only when the app context exists.
		if ((atorDataDir == null) || atorDataDir.equals("NONE_VALUE"))
		{
			Logger.warn(CLASS_NAME, "getDataDir", "could not get datadir: " + atorDataDir);
			if (RalroVikApp.getContext() != null)
				GUI.makeToast(RalroVikApp.getStringStatic(R.string.NO_DATA_DIR));
			return("/mnt/sdcard");
		}
		
		// With ator.dataDir "/data/ator" the result is "/data/ator/gpx". The directory is created
		// when absent, and the path is returned either way.
		String gpxDirString = atorDataDir + File.separatorChar + "gpx";
		File gpxDir = new File(gpxDirString);
		if (gpxDir.isDirectory() == false)
		{
			gpxDir.mkdirs();
		}
		
		return (gpxDirString);
	}
	

	/**
	 * create a new instance of a view element.
	 * @param activity activity used to inflate the layout
	 * @return A new view, which can be added to the MainWindow
	 */
	@Override
	public View getView(AbstractRalroVikActivity activity)
	{
		// Registers on every getView call, after dropping the registration made by the previous
		// rebuild of the module.
		if ( (gpxFileBroadcastReceiverLoaded != null) && (AbstractRalroVikActivity.getRalroVik() != null) )
		{
			if (this.receiverContext != null)
				this.receiverContext.unregisterReceiver(gpxFileBroadcastReceiverLoaded);
			// The activity becomes the context to unregister from on the next call.
			this.receiverContext = activity;
			this.receiverContext.registerReceiver(gpxFileBroadcastReceiverLoaded,
					new IntentFilter("com.ralrovik.ralrovik.gpxFileLoded"));
			Logger.warn(CLASS_NAME, "getView", "receiver registered");
		}


		final View v = activity.getLayoutInflater().inflate(R.layout.gpx, null);
		this.filename = (TextView) v.findViewById(R.id.gpx_filename);
		this.entries = (TextView) v.findViewById(R.id.gpx_entries);
		this.listview = (ListView) v.findViewById(R.id.listview);
		
        // Each rebuild of the view replaces the adapter, and the receiver refreshes whichever
        // adapter is current.
        this.adapter = new GpxFileArrayAdapter(v.getContext(), GpxFile.getFiles());
 
        // Bind the adapter to the list view
        this.listview.setAdapter(this.adapter);


		return (v);
	}
	
	/**
	 * Builds one row per GpxFile. Each row's buttons change that file and then call
	 * notifyDataSetChanged so the list redraws.
	 */
	private class GpxFileArrayAdapter extends ArrayAdapter<GpxFile>
	{
		private final Context context;
		private final List<GpxFile> values;
	 
		public GpxFileArrayAdapter(Context context, List<GpxFile> list)
		{
			super(context, R.layout.gpx_file_list, list);
			this.context = context;
			this.values = list;
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final GpxFile file;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call instead of reusing convertView, so each row's
			// listeners capture the file at this position.
			View rowView = inflater.inflate(R.layout.gpx_file_list, parent, false);
			
			file = values.get(position);
			
			TextView textView = (TextView) rowView.findViewById(R.id.title);
			textView.setText(file.getName());
			
			textView = (TextView) rowView.findViewById(R.id.filename);
			textView.setText(file.getFilename());
			
			final AtorImageButton visibleButton = (AtorImageButton) rowView.findViewById(R.id.visibleButton);
			visibleButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Logger.debug(CLASS_NAME, "onClick", "visible clicked");
					// Toggles the flag, then sets the icon from the new state: b_yes96 when
					// visible, b_no96 when hidden, the same mapping used for a new row.
					file.setVisible( !file.isVisible() );
					if (file.isVisible() == true)
						visibleButton.setIconName("b_yes96");
					else
						visibleButton.setIconName("b_no96");
					GpxFileArrayAdapter.this.notifyDataSetChanged();
				}
			});
			if (file.isVisible() == true)
				visibleButton.setIconName("b_yes96");
			else
				visibleButton.setIconName("b_no96");
			
			final AtorImageButton colorButton = (AtorImageButton) rowView.findViewById(R.id.colorButton);
			// The background shows the file's current colour. The picker dialog receives this
			// adapter, the file and that colour as its starting value.
			colorButton.setBackgroundColor(file.getColor());
			colorButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Logger.debug(CLASS_NAME, "onClick", "color clicked");
					AtorGpxColorPickerDialog colorPickerDialog = new AtorGpxColorPickerDialog(
							GpxFileArrayAdapter.this, file,
							AbstractRalroVikActivity.getRalroVik(), file.getColor());
					colorPickerDialog.show();
				}
			});
			
			final AtorImageButton centerButton = (AtorImageButton) rowView.findViewById(R.id.centerButton);
			centerButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Logger.debug(CLASS_NAME, "onClick", "center clicked");
					// The file is made visible even if it is not loaded yet. Only a loaded file
					// has a centre to move the map to, after which the map view is shown.
					file.setVisible(true);
					if (file.isLoaded() == true)
					{
						Position gpxPos = file.getCenterPosition();
						MapDataAndroid.getInstance().setCenterPosition(gpxPos.getLatitude(), gpxPos.getLongitude());
						if (AbstractRalroVikActivity.getRalroVik() != null)
							AbstractRalroVikActivity.getRalroVik().onMapView(null);
					}
					else
					{
						// The refresh lets the row show the visibility that was just set.
						RalroVikApp.makeToast(RalroVikApp.getStringStatic(R.string.DISP_GPX_FILE_NOT_LOADED_YET));
						GpxFileArrayAdapter.this.notifyDataSetChanged();
					}
				}
			});
			
			final AtorImageButton trashButton = (AtorImageButton) rowView.findViewById(R.id.trashButton);
			trashButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Logger.debug(CLASS_NAME, "onClick", "trash clicked");
					// Removes the file through GpxFile, then refreshes the list.
					GpxFile.remove(file);
					GpxFileArrayAdapter.this.notifyDataSetChanged();
				}
			});
	 
			return rowView;
		}

		@Override
		public boolean hasStableIds()
		{
			// Tells the list view that item ids stay tied to their items across data changes.
			return true;
		}
	}


	/**
	 * Refreshes the current adapter when the "com.ralrovik.ralrovik.gpxFileLoded" broadcast
	 * arrives. getView registers and unregisters it; the constructor does not.
	 */
	private final BroadcastReceiver gpxFileBroadcastReceiverLoaded = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.warn(CLASS_NAME, "gpxFileBroadcastReceiverLoaded::onReceive", "start");
			GpxModule.this.adapter.notifyDataSetChanged();
		}
	};


	/**
	 * called, if bikeatordata is changed.
	 */
	@Override
	public void onDataUpdated()
	{
		// nop if we arent in the main thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			return;

		// The text views are only touched on the main thread, hence the early return above; the
		// entry count is shown as a decimal string.
		if (this.filename != null)
			this.filename.setText(GpxLogger.getInstance().getFilename());

		if (this.entries != null)
			this.entries.setText(""+GpxLogger.getInstance().getNrOfEntries());
	}

	/**
	 * return the name of this module.
	 * @return name of this module
	 */
        @Override
	public String getModuleName()
	{
		return (RalroVikApp.getStringStatic(R.string.MODULE_GPX));
	}
}
