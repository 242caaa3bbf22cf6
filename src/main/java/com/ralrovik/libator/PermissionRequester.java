/*
 * Asks the user for storage, fine-location and phone-state permissions by starting
 * PermissionRequesterActivity in a new task, keeping static state shared by every instance: the
 * request ids already started and a count of requests still open. Each request method returns true
 * at once below API 23 or when the permission is held; otherwise it starts the activity and
 * returns false. The static onRequestPermissionsResult lowers the open count and, when storage was
 * granted, shows a toast and ends the process; waitForOpenRequester polls that count.
 * triggerStorageAccessFramework opens the document-tree picker, and onActivityResult stores the
 * chosen tree URI.
 */
package com.ralrovik.libator;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.util.HashSet;
import java.util.Set;

/**
 * request permission from user. as a good android citizen we ask the user for
 * his permisssion.
 * 
 * after access to the SD-Card is granted the application is killed, so it
 * restarts with the permission.
 */
public class PermissionRequester implements ConfigKeys {
	private static final String CLASS_NAME = "com.ralrovik.libator.PermissionRequester";

    /**
     * These codes serve as ids in requestedPermisssions and as the request codes that come back.
     * Only 102 is acted on in onRequestPermissionsResult, and only 105 in onActivityResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 101;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 102;
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 103;
    public static final int PERMISSIONS_REQUEST_CODE_STORAGE_ACCESS = 104;
    public static final int PERMISSIONS_REQUEST_CODE_OPEN_DOCUMENT_TREE = 105;
    public static final int PERMISSIONS_REQUEST_MANAGE_DOCUMENTS = 106;
    
    public static final String INTENT_PERMISSION = "permission";
    public static final String INTENT_ID = "id";

    /**
	 * already tried to get access? abort others.
	 */
	private static Set<Integer> requestedPermisssions = new HashSet<Integer>();
	/**
	 * Set before the picker is launched and never reset here, so the document-tree picker starts
	 * at most once per process.
	 */
	private static boolean alreadyTriggeredStorageAccess = false;
	/**
	 * Raised once for each activity started by startActivity and lowered once for each call to the
	 * static onRequestPermissionsResult; waitForOpenRequester spins until it is zero or below.
	 */
	private static int openRequester = 0;

    Context context = null;
    
    public PermissionRequester(Context context) {
    	this.context = context;
    }
    
	/**
	 * Integer is unboxed for the == comparison, so ids are compared by value.
	 */
	private boolean alreadyRequested(int id) {
		for (Integer permissionId : requestedPermisssions) {
			if (permissionId == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ids are added and never removed here, so each permission launches the activity at most once
	 * per process; later calls only log. FLAG_ACTIVITY_NEW_TASK lets the activity start from a
	 * context that is not an Activity.
	 */
	private void startActivity(String permission, int id) {
		if (alreadyRequested(id)) {
			Logger.warn(CLASS_NAME, "startActivity", "permission already requested: " + id);
			return;
		}
		// start activity for permission
		requestedPermisssions.add(id);
		openRequester++;
		Logger.warn(CLASS_NAME, "startActivity", "start activity: " + id + " open Requests: " + openRequester);
		Intent permissionRequesterActivityIntent = new Intent(context, PermissionRequesterActivity.class);
		permissionRequesterActivityIntent.putExtra(INTENT_PERMISSION, permission);
		permissionRequesterActivityIntent.putExtra(INTENT_ID, id);
		permissionRequesterActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(permissionRequesterActivityIntent);
	}
	
	/**
	 * The code travels only as the INTENT_ID extra on a plain startActivity call; the resultCode
	 * argument is not passed as a request code.
	 */
	private void startActivityForResult(Intent intent, int resultCode) {
		intent.putExtra(INTENT_ID, resultCode);
		Logger.warn(CLASS_NAME, "startActivityForResult", "context: " + context);
		context.startActivity(intent);
	}
	
	/**
	 * Returns true only below API 23 or when the permission is held. A null context, a launched
	 * request, or any Throwable (which is logged) all end in false.
	 */
	public boolean requestStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Logger.warn(CLASS_NAME, "requestStoragePermission", "Version: " + Build.VERSION.SDK_INT);
			return true;
		}
		
		try {
			// A null context is only logged and falls through to return false.
			if (context == null) {
				Logger.warn(CLASS_NAME, "requestStoragePermission", "no context");
			} else if (context.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Logger.warn(CLASS_NAME, "requestStoragePermission", "has permission WRITE_EXTERNAL_STORAGE");
				return true;
			} else {
				Logger.warn(CLASS_NAME, "requestStoragePermission", "no permission WRITE_EXTERNAL_STORAGE");
				startActivity(permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "requestStoragePermission", t);
		}
		return false;
	}

	/**
	 * request permissions from user.
	 * 
	 * @return true if permissions are granted
	 */
	public boolean requestGPSPermission() {
		final String methodName = "requestGPSPermission";
		Logger.info(CLASS_NAME, methodName, "start");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Logger.warn(CLASS_NAME, methodName, "Version: " + Build.VERSION.SDK_INT);
			return true;
		}

		try {
			if (context == null) {
				Logger.warn(CLASS_NAME, methodName, "no context");
			} else if (context.checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Logger.warn(CLASS_NAME, methodName, "has permission");
				return true;
			} else {
				Logger.warn(CLASS_NAME, methodName, "no permission");
				startActivity(permission.ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			}
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, methodName, t);
		}
		return false;
	}
	
	/**
	 * Unlike the other request methods, this one does not log when it returns early below API 23.
	 */
	public boolean requestPhoneStatePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}


		try {
			if (context == null) {
				Logger.warn(CLASS_NAME, "requestPhoneStatePermission", "no context");
			} else if (context.checkSelfPermission(permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				Logger.warn(CLASS_NAME, "requestPhoneStatePermission", "has permission");
				return true;
			} else {
				Logger.warn(CLASS_NAME, "requestPhoneStatePermission", "no permission");
				startActivity(permission.READ_PHONE_STATE, PERMISSIONS_REQUEST_READ_PHONE_STATE);
			}
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, "requestPhoneStatePermission", t);
		}
		return false;
	}

	/**
	 * Static, so a host Activity can forward its callback here. The count drops for every request
	 * code, including codes handled by nothing else. A cancelled request arrives with empty
	 * grantResults and reaches the final else branch.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
		openRequester--;
		final String methodName = "onRequestPermissionsResult";
		Logger.warn(CLASS_NAME, methodName, "open Requests: " + openRequester);
		try {
			if (requestCode != PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
				Logger.warn(CLASS_NAME, methodName, "nothing todo for: " + requestCode);
			// If request is cancelled, the result arrays are empty.
			} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Logger.warn(CLASS_NAME, methodName,"Access to SD-Card granted");
				GUI.makeToast("Restart");
				// The process is killed in a Runnable posted to the UI thread after the toast has
				// been requested.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
			} else {
				Logger.warn(CLASS_NAME, methodName,"user did not allow access to SD-Card");
			}
		} catch (Throwable t) {
			Logger.warn(CLASS_NAME, methodName, t);
		}
	}
	
	/**
	 * The flag is set before the intent starts, so a second call only logs "already triggered".
	 * SHOW_ADVANCED asks the picker to show internal and SD storage roots.
	 */
	private synchronized void triggerStorageAccessFramework() {
		if (!alreadyTriggeredStorageAccess) {
			alreadyTriggeredStorageAccess = true;
			String intentToStart = Intent.ACTION_OPEN_DOCUMENT_TREE;
			String methodName = "triggerStorageAccessFramework";
			Logger.info(CLASS_NAME, methodName, "start intent ACTION_OPEN_DOCUMENT_TREE");
			Intent intent = new Intent(intentToStart);
			intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
			startActivityForResult(intent, PERMISSIONS_REQUEST_CODE_OPEN_DOCUMENT_TREE);
			Logger.warn(CLASS_NAME, methodName, "started intent ACTION_OPEN_DOCUMENT_TREE: " + this);
		} else {
			Logger.warn(CLASS_NAME, "triggerStorageAccessFramework", "already triggered");
		}
	}
	
	/**
	 * evaluate result from permission for storage.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		String methodName = "onActivityResult";
		Logger.warn(CLASS_NAME, methodName, "start");
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE_OPEN_DOCUMENT_TREE: {
				if (resultCode == Activity.RESULT_OK) {
					Uri treeUri = returnedIntent.getData();
					// The returned URI is passed through DocumentFile.fromTreeUri, and the
					// result's own URI is the value logged, granted and stored.
					treeUri = DocumentFile.fromTreeUri(context, Uri.parse(treeUri.toString())).getUri();
					Logger.warn(CLASS_NAME, methodName, "uri: " + treeUri.toString());
					GUI.makeToast(treeUri.toString());
					Context context = this.context;
					
					context.grantUriPermission(context.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.grantUriPermission(context.getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
					// A persistable grant keeps read and write access to the tree after the
					// process restarts, which the plain grantUriPermission calls above do not do.
					context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					// The same key is written both to Configuration and to the private "ator"
					// preferences; commit writes synchronously.
					Configuration.getInstance().setValue("ator.documentTree.URI", treeUri.toString());
					
					SharedPreferences.Editor editor = context.getSharedPreferences("ator", Context.MODE_PRIVATE).edit();
					editor.putString("ator.documentTree.URI", treeUri.toString());
					editor.commit();
					
					DocumentFile docPickerDir = DocumentFile.fromTreeUri(context, Uri.parse(treeUri.toString()));
			
					// Listing the tree only logs entry names. With a RESULT_OK and no data,
					// returnedIntent.getData() fails before this point.
					DocumentFile files[] = docPickerDir.listFiles();
					for (DocumentFile f : files) {
						Logger.warn(CLASS_NAME, methodName, "entry: " + f.getName());
					}
				}
			}
			// Results for 105 other than RESULT_OK leave the case block without action and end
			// here, not in default.
			break;
			default:Logger.warn(CLASS_NAME, methodName, "requestCode: " + requestCode);				
		}
	}

	/**
	 * Busy-waits in 100 ms steps and swallows interrupts, so it blocks the calling thread until
	 * every started request has been answered.
	 */
	public static void waitForOpenRequester() {
		while (openRequester > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
}
