/*
 * Android-side singleton MapData that passes each data-change notice to the current activity's
 * onDataUpdated on the UI thread; finish clears the singleton, so the next getInstance builds a
 * new one.
 */
package com.ralrovik.ralrovik.data;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;

public class MapDataAndroid extends MapData {
	private static MapDataAndroid INSTANCE = null;
	
	/**
	 * Singelton pattern.
	 */
	public synchronized static MapDataAndroid getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MapDataAndroid();
		}
		return INSTANCE;
	}
	
	@Override
	public void dataChanged(final boolean pCheckTime) {
		// With no activity registered, the change notice does nothing.
		if (AbstractRalroVikActivity.getRalroVik() != null) {
			AbstractRalroVikActivity.getRalroVik().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AbstractRalroVikActivity.getRalroVik().onDataUpdated(pCheckTime);
				}
			});
		}
	}

	@Override
	public void finish() {
		INSTANCE = null;
	}
}
