/*
 * Android singleton cache that listens for "com.ralrovik.layer.fetched" broadcasts and passes the
 * Serializable "BITMAP" extra to the base layer update. finish clears the cache and drops the
 * instance, so the next getInstance builds a new cache that registers its receiver again.
 */
package com.ralrovik.ralrovik.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.libator.Logger;

import java.io.Serializable;

public class MapImageCacheAndroid extends MapImageCache {
	private final static String CLASS_NAME = MapImageCacheAndroid.class.getName();
	private static MapImageCacheAndroid INSTANCE;

	public static synchronized MapImageCacheAndroid getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new MapImageCacheAndroid();
		}
		return INSTANCE;
	}

	// Create the Broadcast Receiver
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onImageChanged(intent);
		}
	};
	
	/**
	 * Private, so the only way to get an instance is getInstance, and registration happens once
	 * per instance.
	 */
	private MapImageCacheAndroid() {
		// register as receiver for messages
		RalroVikApp.registerReceiverStatic(broadcastReceiver, new IntentFilter("com.ralrovik.layer.fetched"));
	}

	protected void onImageChanged(Intent intent) {
		Logger.trace(CLASS_NAME, "onImageChanged", "start");		
		Serializable objData = intent.getSerializableExtra("BITMAP");
		onImageChanged(objData);
	}

	@Override
	public void finish() {
		super.finish();
		INSTANCE = null;
	}
}
