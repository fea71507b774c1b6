/*
 * Connections, password replies and data frames reach the phone only through posts to the main
 * looper, so a test must idle that looper after a connection and after each write or sendData
 * before the phone sees them; advertise, by contrast, calls the scan callbacks directly. The
 * constructor has to run before the phone binds or connects, since it installs both the connection
 * interceptor and the bindService answer. Each new connection replaces gatt and phone, and wraps
 * the phone's callback so that every characteristic write is also checked by answer. Frames posted
 * while the descriptor does not hold the enable-notification value are dropped, not queued.
 */
package com.example.qkcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the balance scooter, a Bluetooth LE device that can't be had here. It plays the
 * device on Robolectric's Bluetooth shadows: it advertises to the phone's LE scans, takes each GATT
 * connection to its address, offers one service with one read/write/notify characteristic,
 * answers login (55 70) and change-password (55 60) frames against its own password and notifies
 * data frames built from the values it is given. It also does the host's part that Robolectric
 * leaves to the caller: bindService on BluetoothLeService gets a real, created service's binder.
 */
public class ScooterStandIn {
	public static final String NAME = "QK Scooter";
	public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String address;
	public String password;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(SERVICE,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(CHARA,
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	private final Handler air = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;

	public ScooterStandIn(Context context, String address, String password) {
		this.address = address;
		this.password = password;
		chara.addDescriptor(cccd);
		service.addCharacteristic(chara);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

		BluetoothLeService host = Robolectric.setupService(BluetoothLeService.class);
		shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothLeService.class),
				host.onBind(new Intent(context, BluetoothLeService.class)));
	}

	/** One advertising packet, seen by every LE scan running on the phone. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		ShadowBluetoothGatt link = shadowOf(newGatt);
		gatt = newGatt;
		phone = link.getGattCallback();
		final BluetoothGattCallback toPhone = phone;
		// The device's side of the link: it sees each write, and passes on what the phone expects.
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				toPhone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				toPhone.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
				toPhone.onCharacteristicRead(g, c, v, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				toPhone.onCharacteristicWrite(g, c, status);
				answer(c.getValue());
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				toPhone.onDescriptorWrite(g, d, status);
			}
		});
		link.addDiscoverableService(service);
		air.post(() -> link.notifyConnection(address));
	}

	/** Checks a password frame: 55, control, six digits 0-9, XOR of the eight bytes before it. */
	private void answer(byte[] frame) {
		if (frame == null || frame.length != 9 || frame[0] != 0x55)
			return;
		byte xor = 0;
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			xor ^= frame[i];
			if (i >= 2 && frame[i] >= 0 && frame[i] <= 9)
				digits.append((char) ('0' + frame[i]));
		}
		boolean good = xor == frame[8] && digits.length() == 6;
		if (frame[1] == 0x70) {
			send(0xAA, 0x54, good && digits.toString().equals(password) ? 1 : 0);
		} else if (frame[1] == 0x60) {
			if (good)
				password = digits.toString();
			send(0xAA, 0x53, good ? 1 : 0);
		}
	}

	/**
	 * One 28-byte data frame, notified as 20 then 8 bytes. Mileage, speed and voltage are in
	 * tenths. Temperatures, product type and flags are 0; so is the CRC, which the app does not read.
	 */
	public void sendData(int mileage, int speed, int state, int cause, int voltage, int level, int mode) {
		int[] f = new int[28];
		f[0] = 0xAA;
		f[1] = 0x55;
		for (int i = 0; i < 4; i++)
			f[2 + i] = mileage >> (24 - 8 * i);
		f[6] = speed >> 8;
		f[7] = speed;
		f[8] = state;
		f[9] = cause;
		f[10] = voltage >> 8;
		f[11] = voltage;
		f[12] = level;
		f[13] = mode;
		send(Arrays.copyOfRange(f, 0, 20));
		send(Arrays.copyOfRange(f, 20, 28));
	}

	/** Notifies the bytes to the phone once it has switched notifications on through the 0x2902 descriptor. */
	private void send(int... values) {
		final byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		air.post(() -> {
			if (phone != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				chara.setValue(bytes);
				phone.onCharacteristicChanged(gatt, chara, bytes);
			}
		});
	}
}
