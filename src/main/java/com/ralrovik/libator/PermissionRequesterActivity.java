package com.ralrovik.libator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * request permission from user. as a good android citizen we ask the user for
 * his permisssion.
 * 
 * after the result the application is exited and restarted to work with the
 * permission.
 */
public class PermissionRequesterActivity extends Activity {
	private static final String CLASS_NAME = "com.ralrovik.libator.PermissionRequesterActivity";

	/**
	 * already tried to get access? abort others.
	 */
	private static Set<Integer> requestedPermisssions = new HashSet<Integer>();

	private boolean alreadyRequested(int id) {
		for (Integer permissionId : requestedPermisssions) {
			if (permissionId == id) {
				return true;
			}
		}
		return false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String methodName = "onCreate";
		Logger.warn(CLASS_NAME, methodName, "start");
		
		// Do not need to check the permission if SDK_INT < 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing id defaults to 0, which is then tracked like any real id.
			int id = intent.getIntExtra(PermissionRequester.INTENT_ID, 0);
			if (alreadyRequested(id)) {
				Logger.warn(CLASS_NAME, methodName, "permission already requested: " + id);
				finish();
			} else {
				Logger.warn(CLASS_NAME, methodName, "request permission: " + id);
				requestedPermisssions.add(id);
				// The request code equals the id, so onRequestPermissionsResult can remove it by
				// requestCode.
				requestPermissions(new String[]{intent.getStringExtra(PermissionRequester.INTENT_PERMISSION)}, id);
			}
		} else {
			Logger.warn(CLASS_NAME, methodName, "no intend");			
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Logger.warn(CLASS_NAME, "onRequestPermissionsResult", "start: " + requestCode);
		// remove(int) boxes to Integer here because the set is of Integer, so this removes the
		// element, not an index.
		requestedPermisssions.remove(requestCode);
		finish();
		// The restart happens whether the permission was granted or refused.
		doRestart((Context) Factory.getContext());
    }
	
    public static void doRestart(Context c) {
        try {
            // check if the context is given
            if (c != null) {
                // fetch the packagemanager so
                // we can get the default launch
                // activity
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    // create the intent with
                    // the default start
                    // activity for your application
                    Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // create a pending intent so the
                        // application is restarted after
                        // System.exit(0) was called.
                        // We use an AlarmManager to call
                        // this intent in 100ms
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(c, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c
                                .getSystemService(Context.ALARM_SERVICE);
                        // The alarm relaunches the app 100 ms after System.exit kills it.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                                mPendingIntent);
                        // kill the application
                        System.exit(0);
                    } else {
                        Logger.warn(CLASS_NAME, "doRestart", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Logger.warn(CLASS_NAME, "doRestart", "Was not able to restart application, PM null");
                }
            } else {
                Logger.warn(CLASS_NAME, "doRestart", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
        	Logger.warn(CLASS_NAME, "doRestart", "Was not able to restart application");
        }
    }
}
