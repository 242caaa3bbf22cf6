/*
 * Shuts the whole app down. It saves the configuration, stops the app's services, finishes the
 * data, logging and map singletons, sends the user to the home screen, finishes the activity and
 * ends the process.
 */
package com.ralrovik.ralrovik;

import android.content.Intent;
import android.os.Process;

import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.map.MapImageFetcher;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

public class RalroVikActivity
        extends AbstractRalroVikActivity {

    private static final String CLASS_NAME = RalroVikActivity.class.getName();

    // ============================================================
    protected void stopRalroVik() {
        Logger.warn (CLASS_NAME, "stopRalroVik", "start");
        // Logging a fresh Exception records the call stack that led to the shutdown.
        Logger.warn (CLASS_NAME, "stopRalroVik", new Exception());

        // configuration
        ConfigurationAndroid.getInstance().saveConfigFile();
        
	    // The app's services stop first, then each singleton is finished, with Logger finished
	    // last.
	    RalroVikApp.stopRalroVikStatic();
        SpeedoData.getInstance().pause();
        SpeedoData.getInstance().reset();
        GpxLogger.getInstance().writeFooter();
        MapDataAndroid.getInstance().finish();
        GpsData.getInstance().finish();
        RalroVikFactory.getInstance().getMapImageCache().finish();
        MapImageFetcher.getInstance().finish();
        PoiDatabaseAndroid.getInstance().finish();
        RalroVikFactory.getInstance().getMapImageDatabaseService().finish();
        Logger.finish();
        // Launching the home screen as a new task moves the user away from the app before the
        // process ends.
        Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
	    startActivity(i);
        finish();

        Logger.infoSystemlog (CLASS_NAME, "stopRalroVik", "finished");

        System.gc();
        
        // trigger kill
        this.runOnUiThread(
            new Runnable() {

                public void run() {
			        Process.killProcess(Process.myPid());
                }
            }
        );

        // System.exit runs the registered shutdown hooks, including the one RalroVikApp installs,
        // so the app's stopRalroVik runs a second time. Its stop methods cope with this by
        // stopping through a fresh Intent when the stored one is null.
        System.exit(0);

    }
}
