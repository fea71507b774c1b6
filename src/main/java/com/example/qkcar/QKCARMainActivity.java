/*
 * Binds BluetoothLeService for its whole life and connects it to QkApp.qdinstance.device_address
 * once the binding comes up. While resumed, it listens for two broadcasts. On discovery, it
 * switches on notifications of the last characteristic of the last service. On data, displayData
 * joins the hex chunks into one 56-char frame. The mileage of the first whole frame is kept in the
 * static nowMile for QKCARDetailActivity. The receiver lives from onResume to onPause, and the
 * binding from onCreate to onDestroy.
 */
package com.example.qkcar;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.List;
import java.util.Locale;

/**
 * The screen after login: keeps the link up, notes where the trip starts and leads to Details and
 * Change password.
 */
public class QKCARMainActivity extends Activity {
	private final static String TAG = QKCARMainActivity.class.getSimpleName();

	// The scooter's mileage when the app started, in tenths; Details counts the trip from it.
	public static int nowMile = 0;
	/**
	 * Static like nowMile, so it survives this screen being recreated; once true, displayData
	 * ignores every later frame until something resets it.
	 */
	static boolean nowMileSet = false;

	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	/**
	 * Holds the frame built so far across separate broadcasts.
	 */
	private String qkDataStr = "";

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// finish() does not stop the next line; connect then returns false at once because
			// there is no adapter.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Binding is asynchronous, so the first connect has to wait for this callback instead
			// of running in onCreate.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the reference gone, onResume skips its reconnect until the screen is created
			// again.
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				List<BluetoothGattService> gattServices = mBluetoothLeService
						.getSupportedGattServices();
				// Null before a gatt exists and empty before discovery; in both cases the
				// broadcast is ignored.
				if (gattServices == null || gattServices.isEmpty())
					return;
				// The run-data characteristic is found only by position (the last service, then
				// its last characteristic), so the device's attribute order is relied on.
				BluetoothGattService gattService = gattServices.get(gattServices.size() - 1);
				mBluetoothLeService.setCharacteristicNotification(gattService.getCharacteristics()
						.get(gattService.getCharacteristics().size() - 1), true);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				displayData(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		Typeface corbert = Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
		Typeface lanting = Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");
		// This must come before setContentView, which Android enforces by throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qk_main_activity);
		// Only English and Chinese get a custom font; any other locale keeps the layout's fonts.
		if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH)) {
			// Runs after setContentView, so the layout's views are already under the decor view.
			FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this, corbert);
		} else if (QkApp.qdinstance.iLanguage.equals(Locale.CHINESE)) {
			FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this, lanting);
		}
		findViewById(R.id.detailBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(QKCARMainActivity.this, QKCARDetailActivity.class));
			}
		});
		findViewById(R.id.modifyBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(QKCARMainActivity.this, QKCARModifyActivity.class));
			}
		});

		// Read once here; an address changed later reaches this screen only when it is created
		// again.
		mDeviceAddress = QkApp.qdinstance.device_address;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Joins a 40-char AA55 chunk and a 16-char chunk as Details does; the first whole frame gives
	 * nowMile, once.
	 */
	private void displayData(String data) {
		// The early return is what fixes the trip start: frames with mileage 1000 and then 1020
		// leave nowMile at 1000.
		if (data == null || nowMileSet)
			return;
		// A 40-char chunk starting AA55 always restarts the frame, dropping any half-built one. A
		// 16-char chunk is appended, and anything else empties the buffer. So 56 is reached only
		// as a header chunk plus one tail, 40 + 16.
		if (data.length() == 40 && data.startsWith("AA55")) {
			qkDataStr = data;
		} else if (data.length() == 16) {
			qkDataStr = qkDataStr + data;
		} else {
			qkDataStr = "";
		}
		if (qkDataStr.length() == 56) {
			// Loads the frame into the parser held statically by QKCARLoginActivity and then reads
			// its mileage; a mileage field of 0000012C gives nowMile 300.
			QKCARLoginActivity.qkPt.setProtocoldata(qkDataStr);
			nowMile = QKCARLoginActivity.qkPt.retMile();
			nowMileSet = true;
		}
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on every resume; connect there re-establishes a dropped link, reusing
		// the service's gatt for the same address.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			mBluetoothLeService.connect(mDeviceAddress);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts sent while paused never reach displayData.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding lets the system destroy the auto-created service once nothing else is bound to
		// it.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}
}
