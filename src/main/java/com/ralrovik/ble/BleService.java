/*
 * Wraps a BleManager in an Android Service. The service registers itself as the manager's
 * listener, hands itself to bound clients through LocalBinder, and passes sensor enabling and GATT
 * service queries on to the manager. Its connection and data callbacks are re-posted to the main
 * thread for an optional serviceListener. Unbinding closes the manager, and destroying the service
 * disconnects it and then closes it.
 */
package com.ralrovik.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralrovik.ble.ble.BleManager;
import com.ralrovik.ble.ble.BleServiceListener;
import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.libator.Logger;

import java.util.List;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleService extends Service implements BleServiceListener {

	
	private final static String CLASS_NAME = BleService.class.getName();
	
	/**
	 * Prefixes action and extra names, e.g. "com.ralrovik.ble.ACTION_GATT_CONNECTED".
	 */
	private final static String INTENT_PREFIX = BleService.class.getPackage().getName();

	/**
	 * Action and extra keys built from INTENT_PREFIX; onDataAvailable fills an Intent using the
	 * EXTRA_ keys.
	 */
	public final static String ACTION_GATT_CONNECTED 			= INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED 		= INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED 	= INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE 			= INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
	public final static String EXTRA_SERVICE_UUID 				= INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
	public final static String EXTRA_CHARACTERISTIC_UUID 		= INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUI";
	public final static String EXTRA_DATA 						= INTENT_PREFIX + ".EXTRA_DATA";
	public final static String EXTRA_TEXT 				        = INTENT_PREFIX + ".EXTRA_TEXT";

	/**
	 * Binder that hands this service to bound clients.
	 */
	public class LocalBinder extends Binder {
	    public BleService getService() {
	        return BleService.this;
	    }
	}

    private final IBinder binder = new LocalBinder();

    /**
     * May be null. The posted runnables check it when they run, not when they are posted.
     */
    private BleServiceListener serviceListener;

    /**
     * Bound to the main looper, so every runnable posted below runs on the main thread, whichever
     * thread the callback arrived on.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Created with the service and owned by it; onUnbind and onDestroy release it.
     */
    private final BleManager bleManager = new BleManager();

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs after super.onCreate, so manager events reach this object's callback methods,
		// including any overrides in a subclass.
		bleManager.setServiceListener(this);
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// release the GATT resources when the client unbinds
		bleManager.close();
		return super.onUnbind(intent);
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		bleManager.disconnect();
		bleManager.close();
	}

	
	public void updateSensor(String device, BleSensor<?> sensor) {
		bleManager.updateSensor(device, sensor);
	}
	
	public BleManager getBleManager() {
		return bleManager;
	}
	
	public void setServiceListener(BleServiceListener listener) {
		this.serviceListener = listener;
	}
	
	/**
	 * Delegates only when the connection exposes the sensor's service UUID; otherwise it just logs
	 * a warning.
	 */
	public void enableSensor(BluetoothGatt connection, BleSensor<?> sensor, boolean enable) {
		Logger.debug(CLASS_NAME, "enableSensor", "start: " + sensor.getClass().getName());
		if(getService(connection, sensor.getServiceUUID()) != null) {
			bleManager.enableSensor(connection, sensor, enable);
		} else {
			Logger.warn(CLASS_NAME, "enableSensor", "service " + sensor.getServiceUUID() + " not found: " + sensor.getClass().getName());
		}
	}

    private BluetoothGattService getService(BluetoothGatt connection, String uuid) {
		return bleManager.getService(connection, uuid);
	}

    public List<BluetoothGattService> getSupportedGattServices(String device) {
    	return bleManager.getSupportedGattServices(device);
    }

	private void broadcastUpdate(final String action) {
	}

	@Override
	public void onConnected() {
		broadcastUpdate(ACTION_GATT_CONNECTED);
		// Reading serviceListener inside the runnable means a listener cleared before the main
		// thread runs it receives nothing; the other callbacks behave the same way.
		uiThreadHandler.post(new Runnable() {
			public void run() {
				if(serviceListener != null) serviceListener.onConnected();
			}
		});
	}

	@Override
	public void onDisconnected(final BluetoothGatt connection) {
		broadcastUpdate(ACTION_GATT_DISCONNECTED);
		uiThreadHandler.post(new Runnable() {
			public void run() {
				if(serviceListener != null) serviceListener.onDisconnected(connection);
			}
		});
	}

	@Override
	public void onServiceDiscovered(final BluetoothGatt connection) {
		broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		uiThreadHandler.post(new Runnable() {
			public void run() {
				if(serviceListener != null) serviceListener.onServiceDiscovered(connection);
			}
		});
	}


	/**
	 * Forwards the four values unchanged to serviceListener on the main thread. The byte array is
	 * passed by reference, so later changes by the caller are visible to the listener.
	 */
	@Override
    public void onDataAvailable(final String serviceUuid, final String characteristicUuid, final String tagText, final byte[] data) {
	    Logger.warn(CLASS_NAME, "onDataAvailable", "start");
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_SERVICE_UUID, serviceUuid);
        intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristicUuid);
        intent.putExtra(EXTRA_TEXT, tagText);
		intent.putExtra(EXTRA_DATA, data);
		uiThreadHandler.post(new Runnable() {
			public void run() {
				if(serviceListener != null) serviceListener.onDataAvailable(serviceUuid, characteristicUuid, tagText, data);
			}
		});
	}

}
