/*
 * Runs a Bluetooth LE background service that keeps a stored set of device addresses connected,
 * scans for nearby devices on request, and passes pressure, temperature and heart-rate readings to
 * registered BleSensorListener objects. The address set is the configuration value "ble.devices".
 * It is read by the delayed reconnect in onStartCommand, by the reconnect scheduled after a
 * disconnect, and by the static lookup, add and remove helpers. Known devices collect in a static
 * Vector shared by the scan callback, those background threads and the helpers. The helpers reach
 * the service through the instance stored in onCreate.
 */
package com.ralrovik.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralrovik.ble.ble.BleDevicesScanner;
import com.ralrovik.ble.ble.BleUtils;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.ble.sensor.BleSensors;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleSensorsService extends BleService implements BleConfigKeys {

    private static final String CLASS_NAME = BleSensorsService.class.getName();

    /**
     * Holds devices found by scanning or connected through the stored list. It is static and
     * written from several threads, so it relies on Vector's synchronized methods; callers get a
     * copy through getAvailableDevices.
     */
    private static final Vector<BluetoothDevice> devices = new Vector<BluetoothDevice>();

	/**
	 * Intent extra holding the fully qualified name of a BleSensorListener class that
	 * onStartCommand loads and registers.
	 */
	public final static String EXTRA_LISTENER_CLASSNAME = "listener";
	
	/**
	 * Stays null when onCreate stops early; onStartCommand and startScanner check it before use.
	 */
	private BleDevicesScanner scanner;
	
	/**
	 * Set at the very start of onCreate, before any availability check, so it is non-null even
	 * when the service stops itself during setup.
	 */
	private static BleSensorsService instance = null;
	
	/**
	 * Static recipients of readings, shared by every instance and not cleared in onDestroy, so
	 * registrations outlive a service restart until removeListener is called.
	 */
	private static Vector<BleSensorListener> listener = new Vector<BleSensorListener>();

	public static BleSensorsService getInstance() {
		return instance;
	}
	
    /**
     * Checks Bluetooth support, initializes the BleManager, then builds the scanner, in that
     * order. Any failure calls stopSelf and returns with scanner still null. Statuses other than
     * the two not-available codes fall through to setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();

		Logger.info(CLASS_NAME, "onCreate", "start");

		instance = this;
		
        int bluetoothStatus = BleUtils.getBleStatus(getBaseContext());
        switch (bluetoothStatus) {
            case BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE:
                Logger.warn(CLASS_NAME, "onCreate", "Bluetooth not available");
                stopSelf();
                return;
            case BleUtils.STATUS_BLE_NOT_AVAILABLE:
                Logger.warn(CLASS_NAME, "onCreate", "BluetoothLE not available");
                stopSelf();
                return;
            default:
                Logger.info(CLASS_NAME, "onCreate", "default: " + bluetoothStatus);
                break;
        }
		
		Logger.debug(CLASS_NAME, "onCreate", "try to initialize BleManager");

		if(!getBleManager().initialize(getBaseContext())) {
			stopSelf();
			return;
		}
		
		BluetoothAdapter bluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
        // The scan callback only records devices: it adds each device not yet in the shared Vector
        // and ignores repeat advertisements, so scanning connects nothing by itself. Being
        // synchronized on the callback object keeps its contains-then-add pair atomic between
        // concurrent scan results.
        scanner = new BleDevicesScanner(bluetoothAdapter, new BluetoothAdapter.LeScanCallback() {
            @Override
            public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if(!devices.contains(device)) {
                    devices.add(device);
                    Logger.warn(CLASS_NAME, "onLeScan", "new device discovered: " + device.getName() + " " + devices.size());
                }
            }
        });
		setServiceListener(this);
    }

	
	/**
	 * Each start schedules a reconnect of every stored address 5 seconds later on a new
	 * single-thread executor, then registers the listener class named in the intent, if any. Every
	 * path returns the base Service result.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null scanner means onCreate stopped the service, so neither reconnecting nor listener
		// registration is attempted.
		if(scanner == null) {
		    return super.onStartCommand(intent, flags, startId);
		}
	    Logger.info(CLASS_NAME, "onStartCommand", "Service started");
	    
	    // reconnect the stored devices in the background
	    Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
            public void run() {
                try {
                    String deviceString = Configuration.getInstance().getValue("ble.devices");
                    if(deviceString != null && deviceString.length() > 0) {
                        // Entries are separated by " | ", and any further "|"-separated fields
                        // after an address are ignored. For "A | B|x" the entries are "A" and
                        // "B|x", giving addresses A and B.
                        String[] deviceEntries = deviceString.split(" \\| ");
                        for(String device : deviceEntries) {
                            String[] deviceData = device.split("\\|");
                            // An entry made only of "|" characters splits to an empty array and is
                            // skipped.
                            if(deviceData.length > 0) {
                                String deviceAddress = deviceData[0];
                                Logger.info(CLASS_NAME, "onStartCommand:run", "connect to: " + deviceAddress);
                                BluetoothDevice newDevice = getBleManager().connect(getBaseContext(), deviceAddress);
                                if(newDevice != null) {
                                    devices.add(newDevice);
                                    // Waits 5 seconds after each successful connect, so
                                    // connections start one at a time. An interrupted sleep ends
                                    // the loop through the catch below.
                                    Thread.sleep(5000);
                                } else {
                                    Logger.warn(CLASS_NAME, "onStartCommand:run", "could not connect to: " + deviceAddress);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn(CLASS_NAME, "onStartCommand:run", e);
                }
            }
	    }, 5, TimeUnit.SECONDS);
        
	    try {
    	    if(intent == null) {
    	        Logger.warn(CLASS_NAME, "onStartCommand", "no Intent");
    	    } else {
                String listenerClassName = intent.getStringExtra(EXTRA_LISTENER_CLASSNAME);
                if(listenerClassName != null) {
                    Class<?> theClass = Class.forName(listenerClassName);
                    BleSensorListener theListener = null;
                    try {
                        // Tries the public no-argument constructor first. A failure, or a class
                        // that is not a BleSensorListener, leaves theListener null.
                        theListener = (BleSensorListener)theClass.newInstance();
                    } catch (Exception e) {
                        Logger.info(CLASS_NAME, "onStartCommand", "could not create class: " + listenerClassName + " " + e.toString());
                    }
                    if(theListener == null) {
                        try {
                            // Falls back to a static no-argument getInstance method invoked with a
                            // null receiver. A missing method, a null result or a non-listener
                            // result leaves the listener unset and is logged.
                            theListener = (BleSensorListener)theClass.getMethod("getInstance")
                                .invoke(null);
                        } catch (Exception e) {
                            Logger.warn(CLASS_NAME, "onStartCommand", "could not find getInstance() in class: " + listenerClassName);
                        }
                    }
                    if(theListener != null) {
                        Logger.info(CLASS_NAME, "onStartCommand", "add listener: " + listenerClassName);
                        // Registration is not deduplicated, so each start with the same extra adds
                        // another entry. A getInstance singleton added twice receives every
                        // reading twice.
                        addListener(theListener);
                    } else {
                        Logger.warn(CLASS_NAME, "onStartCommand", "could not add listener: " + listenerClassName);
                    }
                } else {
                    Logger.info(CLASS_NAME, "onStartCommand", "no listener");
                }
    	    }
	    } catch (Exception e) {
	        Logger.warn(CLASS_NAME, "onStartCommand", e);
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The base onDestroy runs first and disconnects and closes the BleManager. This method then
	 * clears the service listener and stops any running scan.
	 */
	@Override 
    public void onDestroy() {
		super.onDestroy();
	    Logger.warn(CLASS_NAME, "onDestroy", "Service stopped");
	    setServiceListener(null);
	    if(scanner != null) {
	        scanner.stop();
	    }
    }

	@Override
	public void onConnected() {
		Logger.info(CLASS_NAME, "onConnected", "Connected");
	}

	/**
	 * Schedules a reconnect of the dropped device 10 seconds later, but only if its address is
	 * still stored at that moment. Removing the device from the list within those 10 seconds
	 * prevents the reconnect.
	 */
	@Override
	public void onDisconnected(final BluetoothGatt gatt) {
		Logger.info(CLASS_NAME, "onDisconnected", "Disconnected");
		final String address = gatt.getDevice().getAddress();
		Logger.info(CLASS_NAME, "onDisconnected", "disconnected: " + address);
		ScheduledExecutorService reconnector = Executors.newSingleThreadScheduledExecutor();
		reconnector.schedule(new Runnable() {
            public void run() {
                Logger.info(CLASS_NAME, "onDisconnected:run", "reconnect: " + address);
                if(isDeviceInActiveList(address)) {
                    getBleManager().connect(getInstance(), address);
                } else {
                    Logger.info(CLASS_NAME, "onDisconnected:run", "device no longer active: " + address);
                }
            }
        }, 10, TimeUnit.SECONDS);
        // Under the default policy of scheduled executors, shutdown leaves the pending delayed
        // task in place. That task runs once, and then the thread can end.
        reconnector.shutdown();
	}

	/**
	 * Enables the barometer and heart-rate sensors only when the phone reports no such built-in
	 * sensor, and always enables the temperature sensor. enableSensor skips a sensor whose service
	 * the connection does not offer.
	 */
	@Override
	public void onServiceDiscovered(final BluetoothGatt gatt) {
		Logger.warn(CLASS_NAME, "onServiceDiscovered", "Service discovered: " + getBleManager().getConnectionByGatt(gatt) + " " + gatt);
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
            Logger.info(CLASS_NAME, "onServiceDiscovered", "enable barometer");
            enableSensor(gatt, BleSensors.getSensor("f000aa40-0451-4000-b000-000000000000"), true);
		}
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE)) {
            Logger.info(CLASS_NAME, "onServiceDiscovered", "enable Heartrate");
            enableSensor(gatt, BleSensors.getSensor("0000180d-0000-1000-8000-00805f9b34fb"), true);
        }
		Logger.info(CLASS_NAME, "onServiceDiscovered", "enable temperature");
		enableSensor(gatt, BleSensors.getSensor("f000aa00-0451-4000-b000-000000000000"), true);
	}
	
	
	/**
	 * Chooses the reading by comparing the second argument with fixed UUID strings; the data array
	 * is not read. Values come from the sensor object BleSensors returns for the related service
	 * UUID and are cast to Double, float[] and Integer. Any other type throws ClassCastException
	 * to the caller.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void onDataAvailable(String device, String serviceUuid, String tagText, byte[] data) {
	    Logger.debug(CLASS_NAME, "onDataAvailable", serviceUuid + " " + tagText);
	    if(serviceUuid.equals("f000aa41-0451-4000-b000-000000000000")) {
	        // Divides the sensor value by 100 before passing it on as millibar; for example,
	        // 101325.0 becomes 1013.25f.
	        float pressureBar = (float) ((Double)BleSensors.getSensor("f000aa40-0451-4000-b000-000000000000").getData() / 100.0);
	        Logger.debug(CLASS_NAME, "onDataAvailable", "pressure: " + tagText + " " + pressureBar);
	        for(BleSensorListener l : listener) {
	            l.setPressureMbar(pressureBar);
	        }
	    } 
	    if(serviceUuid.equals("f000aa01-0451-4000-b000-000000000000")) {
            // Passes on only the first element of the float array; an empty array throws
            // ArrayIndexOutOfBoundsException.
            float temperature = ((float[])BleSensors.getSensor("f000aa00-0451-4000-b000-000000000000").getData())[0];
            Logger.info(CLASS_NAME, "onDataAvailable", "temperature: " + temperature);
            for(BleSensorListener l : listener) {
                l.setTemperatureCelcius(temperature);
            }
	    }
        if(serviceUuid.equals("00002a37-0000-1000-8000-00805f9b34fb")) {
            Logger.debug(CLASS_NAME, "onDataAvailable", "heartrate: " + BleSensors.getSensor("0000180d-0000-1000-8000-00805f9b34fb").getData());
            // The Integer is unboxed at each setHeartrateHz call, so a null value throws
            // NullPointerException only when at least one listener is registered.
            Integer values = (Integer)BleSensors.getSensor("0000180d-0000-1000-8000-00805f9b34fb").getData();
            for(BleSensorListener l : listener) {
                l.setHeartrateHz(values);
            }
        }
        
    }
	
	/**
	 * Returns a shallow copy, so callers can iterate or change it without affecting the shared
	 * Vector; the BluetoothDevice objects themselves are shared.
	 */
	public Vector<BluetoothDevice> getAvailableDevices() {
	    return (Vector<BluetoothDevice>)devices.clone();
	}
	
	/**
	 * Scans only when the configuration flag "ble.allowed" is true and a scanner exists. Each scan
	 * started here is paired with a stop 10 seconds later.
	 */
	public void startScanner() {
	    if(Configuration.getInstance().getBooleanValue("ble.allowed")) {
            if(scanner != null) {
                Logger.warn(CLASS_NAME, "startScanner", "start");
                scanner.start();
                startScanStopper();
            } else {
                Logger.warn(CLASS_NAME, "startScanner", "no scanner");
            }
        }
	}
	
    private void startScanStopper() {
        Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
            public void run() {
                scanner.stop();
                Logger.info(CLASS_NAME, "startScanStopper:run", "bluetooth discovery stopped");
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Looks up an address in "ble.devices" using the same entry format as onStartCommand,
     * comparing case-insensitively. A null address, an empty list or any exception gives false.
     */
    public static boolean isDeviceInActiveList(String address) {
	
        Logger.trace(CLASS_NAME, "isDeviceInActiveList", "start: " + address);
        try {
            String deviceString = Configuration.getInstance().getValue("ble.devices");
            if(deviceString != null && deviceString.length() > 0) {
                String[] devices = deviceString.split(" \\| ");
                for(String device : devices) {
                    String[] deviceData = device.split("\\|");
                    if(deviceData.length > 0) {
                        String deviceAddress = deviceData[0];
                        Logger.trace(CLASS_NAME, "isDeviceInActiveList", "check: " + deviceAddress);
                        if(deviceAddress.equalsIgnoreCase(address)) {
                            Logger.trace(CLASS_NAME, "isDeviceInActiveList", "found: " + address);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(CLASS_NAME, "isDeviceInActiveList", e);
        }
        Logger.trace(CLASS_NAME, "isDeviceInActiveList", "not found: " + address);
        return false;
	}

	/**
	 * Stores the address before trying to connect, so it stays in the list when connecting fails
	 * and later starts retry it. Synchronization on the class makes concurrent adds run one at a
	 * time, so two of them cannot both pass the membership check.
	 */
	public static synchronized void addDeviceToActiveList(String address) {
	
        Logger.trace(CLASS_NAME, "addDeviceToActiveList", "start");
        try {
            if(!isDeviceInActiveList(address)) {
                String deviceString = Configuration.getInstance().getValue("ble.devices");
                if(deviceString == null) {
                    deviceString = "";
                }
                // Adds the separator only after an existing entry: adding B to "A" gives "A | B",
                // while adding A to an empty or missing value gives "A".
                if(!deviceString.isEmpty()) {
                    deviceString += " | ";
                }
                deviceString += address;
                Logger.warn(CLASS_NAME, "addDeviceToActiveList", "new devices: " + deviceString);
                Configuration.getInstance().setValue("ble.devices", deviceString, true);
                // Needs the instance set by onCreate. Without one the call throws, and the catch
                // only logs it after the address has already been saved.
                BluetoothDevice newDevice = getInstance().getBleManager().connect(getInstance(), address);
                if(newDevice != null) {
                    devices.add(newDevice);
                } else {
                    Logger.info(CLASS_NAME, "addDeviceToActiveList", "could not connect to: " + address);
                }
            } else {
                Logger.info(CLASS_NAME, "addDeviceToActiveList", "device already in list: " + address);
            }
        } catch (Exception e) {
            Logger.warn(CLASS_NAME, "addDeviceToActiveList", e);
        }
	}

    /**
     * Rebuilds "ble.devices" from each entry whose address differs, ignoring case, from the given
     * one, and disconnects the matching device. Extra "|" fields are dropped from the rebuilt
     * value: removing B from "A|x | B" gives "A". An address not in the list changes nothing.
     */
    public static void removeDeviceFromActiveList(String address) {
    
        Logger.trace(CLASS_NAME, "removeDeviceFromActiveList", "start");
        try {
            if(isDeviceInActiveList(address)) {
                String deviceString = Configuration.getInstance().getValue("ble.devices");
                StringBuffer newDevicesString = new StringBuffer();
                if(deviceString != null && deviceString.length() > 0) {
                    String[] deviceEntries = deviceString.split(" \\| ");
                    for(String device : deviceEntries) {
                        String[] deviceData = device.split("\\|");
                        if(deviceData.length > 0) {
                            String deviceAddress = deviceData[0];
                            Logger.trace(CLASS_NAME, "removeDeviceFromActiveList", "check: " + deviceAddress);
                            if(!deviceAddress.equalsIgnoreCase(address)) {
                                if(newDevicesString.length() > 0) {
                                    newDevicesString.append(" | ");
                                }
                                newDevicesString.append(deviceAddress);
                            } else {
                                // Takes the device returned by disconnect out of the shared
                                // Vector, so getAvailableDevices stops listing it.
                                BluetoothDevice oldDevice = getInstance().getBleManager().disconnect(address);
                                devices.remove(oldDevice);
                                Logger.warn(CLASS_NAME, "removeDeviceFromActiveList", "devices: " + devices.size());
                            }
                        }
                    }
                }
                Logger.warn(CLASS_NAME, "removeDeviceFromActiveList", "new devices: " + newDevicesString.toString());
                Configuration.getInstance().setValue("ble.devices", newDevicesString.toString(), true);
            } else {
                Logger.info(CLASS_NAME, "removeDeviceFromActiveList", "device not in list: " + address);
            }
        } catch (Exception e) {
            Logger.warn(CLASS_NAME, "removeDeviceFromActiveList", e);
        }
}
	

	/**
	 * Duplicates are kept. Each listener receives readings on whatever thread calls
	 * onDataAvailable.
	 */
	public static void addListener(BleSensorListener l) {
	    listener.add(l);
	}
	
	/**
	 * Removes only the first matching entry, so a listener added twice must be removed twice.
	 */
	public static void removeListener(BleSensorListener l) {
	    listener.remove(l);
	}
	

}
