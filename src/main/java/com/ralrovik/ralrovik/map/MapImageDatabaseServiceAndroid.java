/*
 * Runs the map image database as an Android service that owns a MapImageDatabaseAndroid and
 * forwards every interface method to it unchanged. While the service exists, a receiver registered
 * in onCreate passes com.ralrovik.layer.fetched broadcasts to that database. onDestroy unregisters
 * the receiver before finishing the database.
 */
package com.ralrovik.ralrovik.map;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.libator.Logger;

public class MapImageDatabaseServiceAndroid extends Service implements RalroVikConfigKeys, MapImageDatabaseService {
    private static final String CLASS_NAME = MapImageDatabaseServiceAndroid.class.getName();
    private static MapImageDatabaseServiceAndroid INSTANCE = null;
    /**
     * Created together with the service object, so constructing the service also starts the
     * database's worker thread.
     */
    private final MapImageDatabaseAndroid midba = new MapImageDatabaseAndroid();        // we will do the work
    
    /**
     * registers the singleton instance
     */
    public MapImageDatabaseServiceAndroid() {
    	// getInstance returns the most recently constructed service; the field is not cleared when
    	// the service is destroyed.
    	INSTANCE = this;
        Logger.info(CLASS_NAME, "MapImageDatabase", "started");
    }

    /**
     * singleton for android imagedB
     */
    public synchronized static MapImageDatabaseServiceAndroid getInstance() {
		return INSTANCE;
	}

	/**
	 * Handles com.ralrovik.layer.fetched broadcasts. The fetched bitmap travels in the BITMAP
	 * extra of the intent.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
        		midba.onImageFetchedFromInet(intent);
            }
    };
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it can only be started.
		return null;
	}
	
	/**
	 * called on activation
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		String meth = "onCreate";
		Logger.info(CLASS_NAME, meth, "start");
        IntentFilter filter = new IntentFilter("com.ralrovik.layer.fetched");
        // From API 33 on, a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts sent from this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(broadcastReceiver, filter);
        }
        Logger.info(CLASS_NAME, meth, "finish");
    }

	/**
	 * called if service is destroyed
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(CLASS_NAME, "onDestroy", "start");
		// The receiver is removed before the database is finished, so no further fetched image is
		// handed to it after finish.
		unregisterReceiver(broadcastReceiver);
		midba.finish();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.info(CLASS_NAME, "onStart", "start");
	    super.onStart(intent, startId);
	}

	@Override
	public void closeAllDatabases() {
		midba.closeAllDatabases();
	}

	@Override
	public void selectImageFromDb(MapImageLayer layer) {
		midba.selectImageFromDb(layer);
	}

	@Override
	public boolean insertOrUpdate(MapImageLayer layer, byte[] data) {
		return midba.insertOrUpdate(layer, data);
	}

	@Override
	public void addLoadJob(MapImageLayer gl) {
		midba.addLoadJob(gl);
	}

	@Override
	public int getFetchSize() {
		return midba.getFetchSize();
	}

	@Override
	public int getStoreSize() {
		return midba.getStoreSize();
	}    

	@Override
	public int getStoreCounter() {
		return midba.getStoreCounter();
	}

	@Override
	public int getSelectCounter() {
		return midba.getSelectCounter();
	}

	@Override
	public void finish() {
		midba.finish();
	}
}
