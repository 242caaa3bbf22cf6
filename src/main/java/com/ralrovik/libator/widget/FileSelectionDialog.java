/*
 * Shows a dialog listing one directory's folders and files, lets the user move between folders,
 * and reports the result by broadcast. Each constructor adds a ListView, fills it through
 * fillListView, which builds entries with getFileList and sets a new FileArrayAdapter, and
 * registers the dialog as click listener. onItemClick either refills the list with another
 * directory or sends an Intent with actionName and a filename extra, then dismisses.
 */
package com.ralrovik.libator.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;

import com.ralrovik.libator.R;
import com.ralrovik.libator.filechooser.FileArrayAdapter;
import com.ralrovik.libator.filechooser.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectionDialog extends Dialog implements android.widget.AdapterView.OnItemClickListener {
	public static final String BROADCAST_ACTION = "com.ralrovik.libator.fileSelected";
	public static final String BROADCAST_ACTION_FILENAME = "filename";
	private static final String CLASS_NAME = "com.ralrovik.libator.widget.FileSelectionDialog";
	ListView listView = null;
	FileArrayAdapter adapter = null;
	/**
	 * Action of the result broadcast; receivers must register for this string, which stays
	 * BROADCAST_ACTION unless a constructor or setActionName replaces it.
	 */
	String actionName = BROADCAST_ACTION;

	private FileSelectionDialog(Context context) {
		super(context);
		setTitle("Choose file...");
		listView = new ListView(context);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		addContentView(listView, params);
		String baseDirs[] = new String[6];
		baseDirs[0] = "/mnt/extSdCard/ator/SafeAtor";	
		baseDirs[1] = "/mnt/extSdCard/ator";	
		baseDirs[2] = "/mnt/extSdCard";	
		baseDirs[3] = "/mnt/sdcard/ator/SafeAtor";	
		baseDirs[4] = "/mnt/sdcard/ator";	
		baseDirs[5] = "/mnt/sdcard";	
		File myDir = new File("/mnt/sdcard");
		// Takes the first candidate that exists; if none does, myDir is left at the last
		// candidate, so the value assigned above is always replaced.
		for (String baseDir : baseDirs) {
			myDir = new File(baseDir);
			if (myDir.exists())
				break;
		}
		fillListView(myDir);
		listView.setOnItemClickListener(this);
	}

	public FileSelectionDialog(Context context, File dir) {
		super(context);
		setTitle("Choose file...");
		listView = new ListView(context);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		addContentView(listView, params);
		fillListView(dir);
		listView.setOnItemClickListener(this);
	}

	public FileSelectionDialog(Context context, File dir, String actionName) {
		super(context);
		setActionName(actionName);
		setTitle("Choose file...");
		listView = new ListView(context);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		addContentView(listView, params);
		fillListView(dir);
		listView.setOnItemClickListener(this);
	}
	
	public void setActionName(String action) {
		this.actionName = action;
	}

	private void fillListView(File dir) {
		adapter = new FileArrayAdapter(getContext(), R.layout.file_view, getFileList(dir));
		listView.setAdapter(adapter);
	}

	private List<Option> getFileList(File dir) {
		File[] dirs = dir.listFiles();
		// Runs after each constructor's setTitle, so this title replaces it at once and again on
		// every navigation.
		this.setTitle("Current Dir: " + dir.getName());
		List<Option> dirList = new ArrayList<Option>();
		List<Option> fileList = new ArrayList<Option>();
		try {
			for (File ff : dirs) {
				if (ff.isDirectory()) {
					dirList.add(new Option(ff.getName(), "Folder", ff.getAbsolutePath()));
				} else {
					fileList.add(new Option(ff.getName(), "File Size: " + ff.length(), ff.getAbsolutePath()));
				}
			}
		} catch (Exception e) {
			// directory not listable: show only the navigation entries
		}
		// Folders and files are sorted separately and then joined, so all folders come before all
		// files.
		Collections.sort(dirList);
		Collections.sort(fileList);
		dirList.addAll(fileList);
		// At the filesystem root getParent is null, so '..' points back to the same directory.
		// Inserting at index 0 twice leaves Cancel first and '..' second.
		dirList.add(0, new Option("..", "Parent Directory", dir.getParent() != null ? dir.getParent() : dir.getAbsolutePath()));
		dirList.add(0, new Option("Cancel", "Cancel", dir.getParent()));
		return dirList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		Option o = adapter.getItem(which);
		if ("cancel".equalsIgnoreCase(o.getData())) {
			// send back "" result
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(actionName);
			// A cancel sends the same action with an empty filename, so receivers must treat an
			// empty string as no selection.
			broadcastIntent.putExtra(BROADCAST_ACTION_FILENAME,"");
			getContext().sendBroadcast(broadcastIntent);
			dismiss();
		} else if ("folder".equalsIgnoreCase(o.getData()) || "parent directory".equalsIgnoreCase(o.getData())) {
			// Navigation swaps the adapter inside the open dialog instead of opening a new one.
			this.fillListView(new File(o.getPath()));
		} else {
			// file selected
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(actionName);
			broadcastIntent.putExtra(BROADCAST_ACTION_FILENAME, o.getPath());
			getContext().sendBroadcast(broadcastIntent);
			dismiss();
		}

	}
}
