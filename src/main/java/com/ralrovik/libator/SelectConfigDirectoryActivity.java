/*
 * Lets the user pick the directory the app stores its data in. Each onResume asks
 * PermissionRequester for storage access. Once access is granted, a data directory that already
 * exists for the configured subdirectory ends the activity at once. Otherwise the candidates from
 * Configuration.getPossibleDataDirectories are listed, each with the size of its volume. A tapped
 * entry goes to Configuration.setDataDir before the activity finishes, and a directory tree
 * returned to onActivityResult is kept through a persistable URI grant.
 */
package com.ralrovik.libator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectConfigDirectoryActivity
    extends Activity
{
    private static final String CLASS_NAME = SelectConfigDirectoryActivity.class.getName();

    /**
     * Created on the first onResume and reused after that, so one requester serves every
     * permission request of this activity; onRequestPermissionsResult forwards results only once
     * it exists.
     */
    PermissionRequester pr = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Logger.warn(CLASS_NAME, "onCreate", "start");
    }

    @Override
    public void onResume() {
	super.onResume();
	Logger.warn(CLASS_NAME, "onResume", "start");

	if(pr == null) {
	    pr  = new PermissionRequester(this);
	}

	// When this returns false nothing is shown yet; the list appears on a later onResume, after
	// access has been granted.
	if(pr.requestStoragePermission()) {
	    Logger.warn(CLASS_NAME, "onResume", "has permission");
	   
	    // if usable directory already exists, use it
	    String dataDir =
		Configuration.getExistingDataDirectory(Factory.getConfig().getSubdir(), this);

	    // A non-null result means a usable data directory already exists, so there is nothing for
	    // the user to choose.
	    if (dataDir != null) {
		Logger.warn(CLASS_NAME, "onResume", "found usable directory: " + dataDir);

		finish();

		return;
	    }

	    showDirectories();
	}
    }

    private void showDirectories() {
	// The content view is set only here, so the activity has no layout unless the list is shown;
	// the window is stretched to fill the screen.
	getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	setContentView(R.layout.select_data_dir_list);
	ListView list;
	list = (ListView) findViewById(R.id.directory_list_listview);

	DirectoryArrayAdapter adapter =
	    new DirectoryArrayAdapter(this, 
				      Configuration.getPossibleDataDirectories(Factory.getConfig().getSubdir(),
									       this));
	list.setAdapter(adapter);
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
		    // The items are the directory strings handed to the adapter, so the cast holds.
		    String item = (String) parent.getItemAtPosition(position);
		    
		    Logger.debug(CLASS_NAME, "onItemClick", "use clicked: " + item);

		    Configuration.setDataDir(item);
		    finish();
		}
	    });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

	if (pr != null) {
	    PermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
    }

    private final static int REQUEST_CODE_FILE_SELECTED = 104;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (requestCode == REQUEST_CODE_FILE_SELECTED && resultCode == RESULT_OK) {
	  Uri treeUri = data.getData();
	  
	  DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

	  Logger.warn(CLASS_NAME, "onActivityResult", "selected dir: " 
		      + treeUri 
		      + " " + pickedDir.getUri());

	  // Only the read and write grant bits of the returned intent are kept and persisted;
	  // SystemConfigurationAndroid.getUriPermissions later lists this grant as a candidate
	  // directory.
	  final int takeFlags = data.getFlags()
	      & (Intent.FLAG_GRANT_READ_URI_PERMISSION
		 | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	  getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

	  DocumentFile files[] = pickedDir.listFiles();
	  for(DocumentFile file : files) {
	      Logger.warn(CLASS_NAME, "onActivityResult", "Found file " + file.getName() + " with size " + file.length());
	  }
      }
      else {
	  Logger.warn(CLASS_NAME, "onActivityResult", "requestCode: " + requestCode);
      }
  }

    private class DirectoryArrayAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final List<String> values;

        public DirectoryArrayAdapter(Context context, List<String> values) {
            super(context, R.layout.select_data_dir_list_entry, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; it shows the directory in the title view and
            // its volume's size in the size view.
            LayoutInflater inflater =
		(LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.select_data_dir_list_entry, 
					    parent, 
					    false);
	    String directory = values.get(position);

            TextView textView = (TextView) rowView.findViewById(R.id.title);
	    textView.setText(directory);

	    final TextView sizeView = (TextView) rowView.findViewById(R.id.size);

	    try {
		// The volume root is the part before "/ator", so "/storage/sdcard1/ator" gives
		// "/storage/sdcard1"; for a path without "/ator", indexOf returns -1, substring throws and
		// the row shows "Size: unknown".
		String root = directory.substring(0, directory.indexOf("/ator"));

		Logger.debug(CLASS_NAME, "getView", root);

		StatFs stat = new StatFs(root);

		// Bytes are divided by 2^30 and truncated, so 1,000,000 blocks of 4096 bytes give
		// 4,096,000,000 / 1073741824 = 3 GByte; the long cast keeps the product from overflowing
		// int.
		final long totalSpace =
		    (long) stat.getBlockCount() * stat.getBlockSize() / 1073741824;
		final long availableSpace =
		    (long) stat.getAvailableBlocks() * stat.getBlockSize() / 1073741824;

		sizeView.setText(" Size: " + totalSpace + "GByte" + " / " + "Free: " + availableSpace
				 + "GByte");
	    } catch(Exception e) {
		sizeView.setText("Size: unknown");
	    }

            return rowView;
        }    
    }
}
