/*
 * Collects candidate storage directories on Android for the configuration code.
 * getStorageDirectories builds an ordered list from several sources: a stored document tree URI,
 * the mounted primary external storage, the app's external files dirs, the largest vold volume
 * from StorageDrive, persisted URI grants, and finally a fixed set of common mount paths. Failures
 * are caught and logged, so a failing source never prevents the fixed paths from being added.
 */
package com.ralrovik.libator;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class SystemConfigurationAndroid
    implements SystemConfiguration, 
	ConfigKeys
{
 
    private static final String CLASS_NAME = SystemConfigurationAndroid.class.getName();

    public static final boolean USE_DOCUMENT_PROVIDER = false;

    public String getLargestStorage() {
	return StorageDrive.getLargestStorage();
    }
    
    /**
     * Only the MEDIA_MOUNTED state counts; any other state, including a read-only mount, returns
     * null.
     */
    public String getExternalStorageDirectory() {
	Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

	if(isSDPresent) {
	    Logger.debug(CLASS_NAME, "getExternalStorageDirectory", 
			 "found mounted SD-Card: " + Environment.getExternalStorageDirectory().toString());
	    return Environment.getExternalStorageDirectory().toString();
	}

	return null;
    }

    @Override
    public Vector<String> getStorageDirectories(Object context) {

	Logger.info(CLASS_NAME, "getStorageDirectories", "start");

	// vector which is returned
	Vector<String> v = new Vector<String>();


	// Entries keep their insertion order and are not de-duplicated, so "/sdcard" appears both
	// first and again among the fixed paths.
	v.add("/sdcard");

	Vector<String> add = getDocumentProviderDirs(context);

	v.addAll(add);

	// A throw in this block skips its remaining sources, but the URI grants and fixed paths below
	// are still added.
	try {

	    String external = getExternalStorageDirectory();

	    if(external != null) {
		Logger.warn(CLASS_NAME, "getStorageDirectories", "found mounted SD-Card: " + external);
		v.add(external);
	    }

	    if(context != null && context instanceof Context) {

		// The returned array can hold null for volumes that are not available at the moment, hence
		// the null check.
		File[] dirs = ContextCompat.getExternalFilesDirs((Context) context, null);

		for(File dir : dirs) {
		    if(dir != null) {
			Logger.info(CLASS_NAME, "getStorageDirectories", dir.getAbsolutePath());
			v.add(dir.getAbsolutePath());
		    }
		}
	    }

	    String storage = getLargestStorage();

	    if(storage != null) {
		Logger.warn(CLASS_NAME, "getStorageDirectories", "found largest storage: " + storage);
		v.add(storage);
	    }
	} catch (Throwable e) {
	    Logger.info(CLASS_NAME, "getStorageDirectories", e.toString());
	    GUI.makeToast("problem with directory: " + e.toString());
	}

	v.addAll(getUriPermissions(context));

	// The fixed fallback paths come last, after every detected location.
	v.add("/sdcard");
	v.add("/mnt/extSdCard");
	v.add("/mnt/sdcard/ext_sd");
	v.add("/mnt/external");
	v.add("/mnt/sdcard/external_sd");
	v.add("/mnt/media_rw/sdcard1");
	v.add("/mnt/media_rw/sdcard2");
	v.add("/storage/sdcard1");
	v.add("/storage/sdcard0");
	v.add("/storage/sdcard");
	v.add("/storage/sdcard2");
	v.add("/storage/emulated");
	v.add("/mnt/sdcard");
	v.add("/mnt/sdcard1");
	v.add("/mnt/sdcard2");
	v.add("/sdcard1");
	v.add("/sdcard0");

	return v;
    }

    // return the uri's which the user has granted permissions to access
    public Vector<String> getUriPermissions(Object context) {

	// Returns one URI string per persisted grant, such as the one taken in
	// SelectConfigDirectoryActivity.onActivityResult; a null or non-Context argument gives an
	// empty vector.
	Vector<String> v = new Vector<String>();

	if(context == null) {
	    return v;
	}

	// get all additional possible data directories
	try {
	    if(context instanceof Context) {
		ContentResolver resolver = ((Context) context).getContentResolver();

		List<UriPermission> permissions = resolver.getPersistedUriPermissions();

		for (UriPermission permission : permissions) {
		    v.add(permission.getUri().toString());
		}

		permissions.size();
	    }
	} catch (Throwable e) {
	    Logger.warn(CLASS_NAME, "getUriPermissions", e.toString());
	}

	return v;
    }

    // return the paths retrieved with the document provider
    public Vector<String> getDocumentProviderDirs(Object context) {

	Vector<String> v = new Vector<String>();

	try  {
	    if(context != null) {
		if(context instanceof Context) {
		    // The preference, in which the tree has been stored.
		    SharedPreferences atorPreferences = 
			((Context) context).getSharedPreferences("ator", Context.MODE_PRIVATE);
		    

		    // The tree URI is read from the private "ator" preferences; a missing key yields the
		    // empty default and takes the else branch.
		    String uriString = atorPreferences.getString("ator.documentTree.URI", "");

		    if(uriString != null && !uriString.isEmpty()) {
			Uri uri = Uri.parse(uriString);

			DocumentFile file = 
			    DocumentFile.fromTreeUri((Context) context, uri);

			uriString = file.getUri().toString();

			Logger.warn(CLASS_NAME, "getDocumentProviderDirs", "add uri: " + uriString);

			v.add(uriString);
		    }
		    else {
			Logger.warn(CLASS_NAME, "getDocumentProviderDirs", 
				    "no uri yet: " + context);

			// With no stored tree yet, a storage permission request is started as a side effect
			// and nothing is added.
			PermissionRequester pr = new PermissionRequester((Context) context);

			pr.requestStoragePermission();
		    }
		}
		else {
		    // A non-Context argument is logged with a stack trace, and the result stays empty.
		    Logger.warn(CLASS_NAME, "getDocumentProviderDirs", 
				"Context is no Context: " + context.getClass().getName(), new Exception());
		}
	    }
	    else {
		Logger.warn(CLASS_NAME, "getDocumentProviderDirs", 
			    "no Context: " + context);
		Logger.warn(CLASS_NAME, "getDocumentProviderDirs", 
			    new Exception());
	    }
	} catch (Throwable e) {
	    Logger.warn(CLASS_NAME, "getDocumentProviderDirs", e.toString());
	}

	return v;
    }
}
