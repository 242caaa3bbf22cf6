/*
 * Dialog that lists the Bluetooth LE devices known to BleSensorsService and lets the user mark
 * each one active or inactive by its address. The constructor builds the list from the service's
 * current devices, adds a search button that starts the service scanner and a cancel button, and
 * schedules updateDevices on a Handler one second later. updateDevices then brings the adapter in
 * line with the service's list every second for as long as the dialog is showing. Tapping a row
 * only logs the device and closes the dialog; the active state is changed through each row's
 * button.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.ble.BleSensorsService;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeSelectDialog extends Dialog implements
        RalroVikConfigKeys, BleConfigKeys {
    private final static String CLASS_NAME = "com.ralrovik.ralrovik.dialog.BluetoothLeSelectDialog";

    View view = null;
    LinearLayout actionMenuBar = null;
    ListView listview = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so
     * updateDevices runs on that thread and can touch the views.
     */
    Handler handler = new Handler();
    /**
     * Stays null when the list view or the service is missing or setting up the list fails;
     * updateDevices then stops at its first tick.
     */
    BluetoothLeDeviceAdapter adapter = null;

    /**
     * dialog to list and select bluetooth le devices
     */
    public BluetoothLeSelectDialog(Context context) {
        super(context);

        // setup title
        this.setTitle(this.getContext().getText(
                R.string.DISP_CONFIG_BLUETOOTH_LE));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // setup the layout
        LayoutInflater inflater = this.getLayoutInflater();
        view = inflater.inflate(R.layout.bluetoothle_select, null);

        if (view != null) {
            ViewGroup.LayoutParams wlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            this.addContentView(view, wlp);

            // get list view for the devices
            listview = (ListView) view
                    .findViewById(R.id.bluetoothle_listview);
            
            if (listview == null) {
                // no list view available
            } else {
                // Anything thrown while reading devices or wiring up the list is logged, and the
                // dialog still gets its action bar.
                try {
                    // get service
                    if (BleSensorsService.getInstance() == null) {
                        // no service
                    } else {
                        // have service
                        List<BluetoothDevice> devices = BleSensorsService
                                .getInstance().getAvailableDevices();
                        // The adapter receives the list returned by getAvailableDevices;
                        // ArrayAdapter keeps the list it is given as its backing store, so later
                        // add and remove calls on the adapter act on this same list object.
                        adapter = new BluetoothLeDeviceAdapter(view.getContext(),
                                devices);
                        listview.setAdapter(adapter);

                        // register onClick handler
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> parent, final View itemView, final int itemPos,
                                    final long itemId) {
                                // get device for selected item
                                BluetoothDevice device = (BluetoothDevice) devices.toArray()[itemPos];
                                Logger.info(CLASS_NAME, "onItemClick",
                                        "try to connect to device: "
                                                + device.getName());

                                // close dialog
                                dismiss();
                            }
                        });
                    }
                } catch (Throwable e) {
                    Logger.warn(CLASS_NAME, "BluetoothLeSelectDialog", e);
                }
            }

            // get action menu bar for search and cancel interface
            actionMenuBar = (LinearLayout) view
                    .findViewById(R.id.actionMenuBar);
            if (actionMenuBar != null) {
                // getInstance can return null, as the check above allows; the resulting exception
                // is caught and logged, and the button then has no visible effect.
                AtorImageButton b = ModuleHelper.getActionButton(getContext(), "b_search96");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // trigger active scanner
                            BleSensorsService.getInstance().startScanner();
                        } catch (Throwable e) {
                            Logger.warn(CLASS_NAME, "BluetoothLeSelectDialog", e);
                        }
                    }
                });
                actionMenuBar.addView(b);
                
                b = ModuleHelper.getActionButton(getContext(), "b_no96");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BluetoothLeSelectDialog.this.dismiss();
                    }
                });
                actionMenuBar.addView(b);
            }
        }

        // start updating list periodically
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDevices();
            }
        }, 1000);
    }

    protected void updateDevices() {
        // Any exception, including a null service instance, is swallowed without logging and skips
        // the repost, so the refresh loop ends there.
        try {
            List<BluetoothDevice> devices = BleSensorsService
                    .getInstance().getAvailableDevices();

            // Once the dialog is dismissed, the next tick sees isShowing false and posts nothing,
            // which ends the loop.
            if (isShowing() && adapter != null) {
                Logger.info(CLASS_NAME, "updateDevices", "devices: "+devices.size());                
                
                // remove not longer existing devices from adapter
                List<BluetoothDevice> toRemove = new ArrayList<BluetoothDevice>();
                for (int count = 0; count < adapter.getCount(); count++) {
                    BluetoothDevice listedDevice = adapter.getItem(count);

                    if (!devices.contains(listedDevice)) {
                        // need to remove
                        toRemove.add(listedDevice);
                    }
                }

                // remove elements afterwards
                for (BluetoothDevice dev : toRemove) {
                    adapter.remove(dev);
                }

                // add new devices to adapter
                for (BluetoothDevice dev : devices) {
                    // getPosition returns a negative value for a device not yet listed, so each
                    // new device is appended once and listed devices keep their rows.
                    if (adapter.getPosition(dev) < 0) {
                        adapter.add(dev);
                    }
                }
                
                view.invalidate();

                // start updating list again
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateDevices();
                    }
                }, 1000);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * device adapter for listview to display all available devices and allow
     * them to active/inactive (show/hide)
     */
    private class BluetoothLeDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        private final Context context;
        private final List<BluetoothDevice> values;

        /**
         * values is the same list handed to ArrayAdapter, so values.get(position) in getView reads
         * the rows the adapter counts, including changes made by updateDevices.
         */
        public BluetoothLeDeviceAdapter(final Context context, final List<BluetoothDevice> values) {
            super(context, R.layout.bluetoothle_device_list, values);
            this.context = context;
            this.values = values;
        }

        /**
         * get view with device name, address and visible button
         */
        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(
                    R.layout.bluetoothle_device_list, parent, false);

            // get device for layout line
            BluetoothDevice currentDevice = values.get(position);

            // set title 
            TextView title = (TextView) rowView
                    .findViewById(R.id.bluetoothle_title);
            title.setText(currentDevice.getName());

            // and address
            final String address = currentDevice.getAddress();
            TextView desc = (TextView) rowView
                    .findViewById(R.id.bluetoothle_address);
            desc.setText(address);

            // and visible button
            final AtorImageButton visibleButton = (AtorImageButton) rowView
                    .findViewById(R.id.bluetoothle_visibleButton);

            // register onClick handler
            visibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // change active/visible state
                    Logger.debug(CLASS_NAME, "onClick", "active clicked");
                    // Toggles membership in the service's active list, then reads the state back
                    // to choose the icon, so the icon shows what the service reports rather than
                    // the expected result.
                    if (BleSensorsService.isDeviceInActiveList(address)) {
                        BleSensorsService.removeDeviceFromActiveList(address);
                    } else {
                        BleSensorsService.addDeviceToActiveList(address);
                    }

                    // update button based on state
                    if (BleSensorsService.isDeviceInActiveList(address)) {
                        visibleButton.setIconName("b_on96");
                    } else {
                        visibleButton.setIconName("b_off96");
                    }
                }
            });

            // Sets the initial icon, b_on96 for active and b_off96 otherwise, so a redrawn row
            // shows the current state.
            if (BleSensorsService.isDeviceInActiveList(address)) {
                visibleButton.setIconName("b_on96");
            } else {
                visibleButton.setIconName("b_off96");
            }
            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
