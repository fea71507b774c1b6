/*
 * Scans for BLE devices with the older startLeScan API, only between onResume and onPause, and
 * lists each device once as "name\naddress". mDevices and the list adapter are filled together, in
 * the same order, so a tapped row's position indexes the matching BluetoothDevice. The tap stores
 * that device's name and address in QkApp.qdinstance and starts QKCARLoginActivity.
 */
package com.example.qkcar;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices in range while it is shown; a tap picks the scooter to log in to.
 */
public class DeviceScanActivity extends ListActivity {
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept parallel to mDeviceListAdapter; onListItemClick relies on both lists growing in step.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDeviceListAdapter;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results arrive off the main thread. Posting them keeps the contains check, the
			// add and the adapter change all on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BluetoothDevice equality is by address, so a scooter that keeps advertising
					// stays one row.
					if (!mDevices.contains(device)) {
						mDevices.add(device);
						// The placeholder is only for the row text; device_name is still set from
						// getName on tap and can be null.
						String name = device.getName() != null ? device.getName()
								: getString(R.string.unknown_device);
						mDeviceListAdapter.add(name + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Null on a phone without Bluetooth; onResume and onPause check for it before touching the
		// scan.
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		mDeviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mDeviceListAdapter);
		// A phone returns no scan results without the location permission.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null) {
			// This must be the same callback object that was given to startLeScan, or the scan
			// keeps running after the screen leaves.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BluetoothDevice device = mDevices.get(position);
		QkApp.qdinstance.device_name = device.getName();
		QkApp.qdinstance.device_address = device.getAddress();
		startActivity(new Intent(this, QKCARLoginActivity.class));
	}
}
