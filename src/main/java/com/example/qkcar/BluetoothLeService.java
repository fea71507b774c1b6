/*
 * Owns at most one BluetoothGatt for the screens that bind to it. A screen binds, takes the
 * instance through LocalBinder, calls initialize and then connect. From there the system calls
 * mGattCallback, which starts service discovery as soon as the link is up and turns every link
 * change, successful read and notification into a broadcast. Values only flow after a screen, on
 * ACTION_GATT_SERVICES_DISCOVERED, switches notifications on with setCharacteristicNotification.
 * The adapter, address and gatt fields are shared by connect and the read, write and notification
 * helpers, which do nothing while no gatt exists.
 */
package com.example.qkcar;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the GATT link to the scooter for the bound screens and tells them what happens on it
 * through broadcasts. Read and notified values go out in EXTRA_DATA as upper-case hex.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it is what makes the peripheral start sending notifications.
	 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Remembered so that a second connect to the same address reuses mBluetoothGatt instead of
	 * opening a new link.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Called on a Bluetooth binder thread rather than the main thread; it only broadcasts, and the
	 * screens' registered receivers get the intents on their main thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts right here, so every successful connect is followed by
				// ACTION_GATT_SERVICES_DISCOVERED without a screen asking; the boolean result is
				// only logged.
				Log.i(TAG, "Service discovery started: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The gatt stays open on disconnect, which lets the same-address branch of connect
				// call mBluetoothGatt.connect() again.
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends nothing, so no screen gets its cue to enable notifications.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Every notifying characteristic goes out under the same action, so receivers cannot
			// tell which one the hex came from.
			broadcastData(characteristic.getValue());
		}
	};

	/**
	 * %02X treats a negative byte as unsigned, so {(byte) 0xAB, 0x0C} becomes "AB0C". A null value
	 * still sends the broadcast, with an empty string.
	 */
	private void broadcastData(byte[] value) {
		StringBuilder hex = new StringBuilder();
		if (value != null) {
			for (byte b : value) {
				hex.append(String.format("%02X", b));
			}
		}
		sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, hex.toString()));
	}

	/**
	 * getService is package-private, so only code in this package can reach the service object
	 * through the binder.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns false when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// The adapter is looked up once and cached; later calls only report whether it exists.
		if (mBluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null) {
				mBluetoothAdapter = manager.getAdapter();
			}
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the device at address, or reconnects the link already made to it. The result
	 * comes later as ACTION_GATT_CONNECTED.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "No adapter or no valid address: " + address);
			return false;
		}
		// Same address with a gatt already open: the method asks that gatt to reconnect and
		// returns its answer rather than true.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		// Closing the old gatt before replacing it means the service holds a single link when the
		// address changes.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// With autoConnect false, this is a direct connection attempt; the true returned below
		// means only that the request was made.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false,
				mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Null before the first connect, and empty until discovery has finished.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * Asynchronous: the value comes back later through onCharacteristicRead as
	 * ACTION_DATA_AVAILABLE.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * The caller must set the value on the characteristic first. No write-completion callback is
	 * overridden, so nothing is broadcast when the write finishes.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Switches notifications of characteristic on or off, on the phone and, through its 0x2902
	 * descriptor, on the device.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (mBluetoothGatt == null)
			return;
		// The local flag only lets the stack deliver notifications; the device sends them after
		// the descriptor write below. If there is no 0x2902 descriptor, only the local flag
		// changes.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
}
