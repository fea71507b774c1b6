/*
 * Runs the password screen for a Bluetooth LE device. It binds to BluetoothLeService and connects
 * to the address held in QkApp.qdinstance. Once services are discovered, it picks the last
 * characteristic of the last service as the one channel for writes and reads. Pressing login
 * writes the encoded password there and sets pwCheckFlag to 2, and the next incoming data
 * containing AA54 is judged as the reply. On acceptance the checkbox choices go into
 * QkApp.qdinstance and the QKTB row with fid 1, and the main screen starts. The language label
 * toggles the stored locale and restarts this screen.
 */
package com.example.qkcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class QKCARLoginActivity extends Activity {
	private Typeface corbert;// 英文字体
	private Typeface lanting;// 中文字体

	private final static String TAG = QKCARLoginActivity.class.getSimpleName();

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * Shared static protocol encoder; the login button writes its checkPassword result to the
	 * device as the characteristic's raw value.
	 */
	public static QkProtocol qkPt = new QkProtocol();

	private TextView tvPasswordForget;
	private EditText etPassword;
	private TextView tvChangeLanguage;
	private ImageButton ibLoad;
	private CheckBox ckRemPw;
	private CheckBox ckAutoLoad;

	private DatabaseHelper dbHelper;

	private BluetoothLeService mBluetoothLeService;
	private String mDeviceName;
	private String mDeviceAddress;
	private BluetoothGattService mReadService;
	/**
	 * Set by setGattCharacteristic and null until services are discovered, so login presses do
	 * nothing before then.
	 */
	private BluetoothGattCharacteristic mReadCharacteristic;
	/**
	 * Remembers which characteristic has notifications on, so startReadCharacteristic can switch
	 * them off before a read.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private boolean mConnected = false;

	/**
	 * 1 means no password check is pending; 2 means one was written and displayData should treat
	 * the next AA54 reply as its answer.
	 */
	private int pwCheckFlag = 1;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is the service's LocalBinder, so the service object is reached directly
			// in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				mConnected = false;
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// The characteristic must be chosen first, since startReadCharacteristic reads
				// mReadCharacteristic's properties.
				setGattCharacteristic();
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// The payload arrives as a string extra; displayData searches it for reply codes.
				displayData(intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加Activity到堆栈
		AppManager.getAppManager().addActivity(this);
		// 加载字体
		corbert = Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
		lanting = Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");
		// requestWindowFeature has to run before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dbHelper = new DatabaseHelper(this);
		setContentView(R.layout.qk_login_activity);

		// Fonts are swapped over the whole decor view after the layout is set, so every text view
		// gets the current locale's font; other locales keep the layout's fonts.
		if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH))
			// 替换字体
			FontManager.changeFonts(
					(ViewGroup) getWindow().getDecorView(), this, corbert);
		else if (QkApp.qdinstance.iLanguage.equals(Locale.CHINESE))
			// 替换字体
			FontManager.changeFonts(
					(ViewGroup) getWindow().getDecorView(), this, lanting);

		ckRemPw = findViewById(R.id.ckrem);
		// The two checkboxes are linked: clearing remember also clears auto-load, and ticking
		// auto-load also ticks remember.
		ckRemPw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					ckAutoLoad.setChecked(false);
				}
			}
		});

		ckAutoLoad = findViewById(R.id.ckauto);
		ckAutoLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ckRemPw.setChecked(true);
				}
			}
		});

		tvPasswordForget = findViewById(R.id.login_forgot);
		tvPasswordForget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint shows the stored password's first two characters, then asterisks, then
				// everything from index 5 on; for 123456 the message holds 12***6.
				showMessageDialog(getResources().getString(R.string.tip_pw1)
						+ " "
						+ QkApp.qdinstance.strPassword.substring(0, 2)
						+ "***"
						+ QkApp.qdinstance.strPassword.substring(5)
						+ getResources().getString(R.string.tip_pw2));
			}
		});

		etPassword = findViewById(R.id.logintext);

		// Restores the saved checkbox states; the password field is filled only when remember was
		// saved on.
		if (QkApp.qdinstance != null) {
			ckRemPw.setChecked(QkApp.qdinstance.remPassword);
			ckAutoLoad.setChecked(QkApp.qdinstance.autoLoad);
			if (QkApp.qdinstance.remPassword)
				etPassword.setText(QkApp.qdinstance.strPassword);
		}

		tvChangeLanguage = findViewById(R.id.changelag);
		// The label names the language a tap switches to, not the current one.
		if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH))
			tvChangeLanguage.setText("中文");
		else if (QkApp.qdinstance.iLanguage.equals(Locale.CHINESE))
			tvChangeLanguage.setText("English");
		tvChangeLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Codes match the iLanguage column: 1 for Chinese, 2 for English.
				int _iLanguage = 1;
				if (tvChangeLanguage.getText().equals("English")) {
					tvChangeLanguage.setText("中文");
					QkApp.qdinstance.iLanguage = Locale.ENGLISH;
					_iLanguage = 2;
				} else if (tvChangeLanguage.getText().equals("中文")) {
					tvChangeLanguage.setText("English");
					QkApp.qdinstance.iLanguage = Locale.CHINESE;
					_iLanguage = 1;
				}
				// The new code is stored before switchLanguage, then the activity restarts itself
				// so the layout is inflated again under the new locale and fonts.
				updateDataLanguage(_iLanguage);

				QkApp.switchLanguage(QkApp.qdinstance.iLanguage,
						QKCARLoginActivity.this);
				finish();
				Intent it = new Intent(QKCARLoginActivity.this,
						QKCARLoginActivity.class);
				startActivity(it);
			}
		});

		ibLoad = findViewById(R.id.btlogin);
		ibLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passwords shorter than six characters are rejected here and never sent.
				if (etPassword.getText().length() < 6) {
					showMessageDialog(getResources().getString(R.string.alert_pw1));
					etPassword.setFocusable(true);
				} else {
					if (mReadCharacteristic != null) {
						mReadCharacteristic.setValue(qkPt
								.checkPassword(etPassword.getText().toString()));
						mBluetoothLeService
								.writeCharacteristic(mReadCharacteristic);
						// Marks a reply as pending; the answer arrives later through
						// ACTION_DATA_AVAILABLE into displayData.
						pwCheckFlag = 2;
					}
				}
			}
		});

		mDeviceName = QkApp.qdinstance.device_name;
		mDeviceAddress = QkApp.qdinstance.device_address;

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding creates the service if needed; the connect itself happens in onServiceConnected.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void displayData(String data) {
		// Strings under four characters cannot hold the marker and are ignored, and while
		// pwCheckFlag is 1 all data is ignored, so unrequested notifications never log in.
		if (data.length() >= 4) {
			if (pwCheckFlag == 2 && data.indexOf("AA54") >= 0) {
				// Any AA54 reply without AA5401 counts as a wrong password: AA5401 starts the main
				// screen, AA5400 shows alert_pw2.
				if (data.indexOf("AA5401") >= 0) {
					// Both flags are cleared and then set only from the checkboxes, so unticking
					// them on this login clears the saved choices.
					QkApp.qdinstance.remPassword = false;
					QkApp.qdinstance.autoLoad = false;
					if (ckRemPw.isChecked()) {
						QkApp.qdinstance.remPassword = true;
						QkApp.qdinstance.strPassword = etPassword.getText()
								.toString();
					}
					if (ckAutoLoad.isChecked()) {
						QkApp.qdinstance.autoLoad = true;
					}

					int _remPassword = 0;
					int _autoload = 0;
					// When remember is off, the previously stored password is saved unchanged
					// rather than the typed one.
					String _strPassword = QkApp.qdinstance.strPassword;
					int _iLanguage = 1;
					String _deviceName = QkApp.qdinstance.device_name;
					String _deviceAddress = QkApp.qdinstance.device_address;
					if (QkApp.qdinstance.remPassword)
						_remPassword = 1;
					if (QkApp.qdinstance.autoLoad)
						_autoload = 1;
					if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH))
						_iLanguage = 2;
					updateData(_remPassword, _autoload, _strPassword,
							_iLanguage, _deviceName, _deviceAddress);

					Intent it = new Intent(this, QKCARMainActivity.class);
					startActivity(it);
				} else {
					showMessageDialog(getResources().getString(R.string.alert_pw2));
				}
				// Reset after either outcome, so another reply needs another login press.
				pwCheckFlag = 1;
			}
		}
	}

	private void setGattCharacteristic() {
		List<BluetoothGattService> gattServices = mBluetoothLeService
				.getSupportedGattServices();
		if (gattServices == null)
			return;

		// The service and characteristic are chosen by position, the last of each; their UUIDs are
		// then written into SampleGattAttributes's static fields.
		mReadService = gattServices.get(gattServices.size() - 1);

		List<BluetoothGattCharacteristic> gattCharacteristics = mReadService
				.getCharacteristics();
		if (gattCharacteristics == null)
			return;

		// 最后一个GATT特征
		mReadCharacteristic = gattCharacteristics.get(gattCharacteristics
				.size() - 1);
		SampleGattAttributes.QK_RUN_DATA_SERVICE = mReadService.getUuid()
				.toString();
		SampleGattAttributes.QK_RUN_DATA_CHARA = mReadCharacteristic.getUuid()
				.toString();
	}

	private void startReadCharacteristic() {
		final int charaProp = mReadCharacteristic.getProperties();
		// A readable characteristic gets a one-off read and a notifying one gets notifications on;
		// with both bits set both happen, and mNotifyCharacteristic ends up pointing at it.
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			// If there is an active notification on a characteristic, clear
			// it first.
			if (mNotifyCharacteristic != null) {
				mBluetoothLeService.setCharacteristicNotification(
						mNotifyCharacteristic, false);
				mNotifyCharacteristic = null;
			}
			mBluetoothLeService.readCharacteristic(mReadCharacteristic);
		}
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mNotifyCharacteristic = mReadCharacteristic;
			mBluetoothLeService.setCharacteristicNotification(
					mReadCharacteristic, true);
		}
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while resumed, so GATT events during a pause are not
		// received; resume also retries connect when the service is already bound.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	public void showMessageDialog(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Writes all login settings to the single QKTB row with fid 1; strings go in as bind arguments
	 * while the integers are built into the SQL text. Returns false when execSQL throws
	 * SQLException.
	 */
	public boolean updateData(int _remPassword, int _autoload,
			String _strPassword, int _iLanguage, String _deviceName,
			String _deviceAddress) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update [QKTB] set strPassword = ?"
				+ ",deviceName=?,deviceAddress=?"
				+ ",remPassword="
				+ String.valueOf(_remPassword) + ",autoLoad="
				+ String.valueOf(_autoload) + ",iLanguage="
				+ String.valueOf(_iLanguage) + " where fid=1";
		boolean success = true;
		try {
			db.execSQL(sql, new Object[] { _strPassword, _deviceName,
					_deviceAddress });
			db.close();
		} catch (SQLException e) {
			success = false;
		}
		return success;
	}

	/**
	 * Stores only the language code in row fid 1, leaving the other settings as they were.
	 */
	public boolean updateDataLanguage(int _iLanguage) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update [QKTB] set iLanguage="
				+ String.valueOf(_iLanguage) + " where fid=1";
		boolean success = true;
		try {
			db.execSQL(sql);
			db.close();
		} catch (SQLException e) {
			success = false;
		}
		return success;
	}
}
