/*
 * Lets the user change the password stored on a connected Bluetooth LE device and keep the login
 * settings in the local QKTB table. onCreate wires the views and binds BluetoothLeService. Once
 * bound, the service connects to the address taken from QkApp.qdinstance. The receiver, registered
 * in onResume, handles GATT broadcasts: service discovery picks the characteristic and starts
 * reading it, and incoming data goes to displayData. The submit button writes the password payload
 * and sets pwCheckFlag to 2, and the device's reply then decides whether the new password and
 * settings are written to row fid=1 and to QkApp.qdinstance.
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
import android.database.Cursor;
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

/**
 * do modify password
 */
public class QKCARModifyActivity extends Activity {
	/**
	 * Set to true or false by mGattUpdateReceiver on connect and disconnect broadcasts.
	 */
	private boolean mConnected = false;
	private final static String TAG = QKCARModifyActivity.class.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * Shared static builder for the byte payloads written to the device, here the password-change
	 * command.
	 */
	public static QkProtocol qkPt = new QkProtocol();
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Characteristic that currently has notifications enabled; startReadCharacteristic turns it
	 * off before a new read.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattService mReadService;
	/**
	 * Assigned only in setGattCharacteristic after services are discovered; until then it stays
	 * null and the submit button does nothing.
	 */
	private BluetoothGattCharacteristic mReadCharacteristic;
	
	private Typeface corbert;
	private Typeface lanting;
	private CheckBox ckRemPw;
	private CheckBox ckAutoLoad;
	private EditText etPassword;//old
	private EditText etNewPassword;//new
	private EditText etQnewPassword;//qnew
	private ImageButton ibLoad;
	private ImageButton ibBack;
	private TextView tvChangeLanguage;
	/**
	 * 1 means idle, 2 means a password-change write was sent and displayData should act on the
	 * next reply that contains "AA53".
	 */
	private int pwCheckFlag = 1;
	private DatabaseHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		corbert = Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
		lanting = Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dbHelper  = new DatabaseHelper(this);		
		setContentView(R.layout.qk_modify_activity);
		if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH)) {
			FontManager.changeFonts(
					(ViewGroup) this.getWindow().getDecorView(), this, corbert);
		} else if (QkApp.qdinstance.iLanguage.equals(Locale.CHINESE)) {
			FontManager.changeFonts(
					(ViewGroup) this.getWindow().getDecorView(), this, lanting);
		}
		ckRemPw = findViewById(R.id.ckrem);
		// Unchecking "remember password" also clears auto-load, so auto-load is never left on
		// without a remembered password.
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
		// Checking auto-load forces "remember password" on, which is the other half of the same
		// rule.
		ckAutoLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					ckRemPw.setChecked(true);
				}
			}
		});
		etPassword = findViewById(R.id.oldpwtext);
		etNewPassword = findViewById(R.id.newpwtext);
		etQnewPassword = findViewById(R.id.qnewpwtext);
		// Restores the saved checkbox states from the shared in-memory settings.
		if (QkApp.qdinstance!=null) {
			ckRemPw.setChecked(QkApp.qdinstance.remPassword);
			ckAutoLoad.setChecked(QkApp.qdinstance.autoLoad);
		}

		tvChangeLanguage = findViewById(R.id.changelag);
		// The label always names the other language, which is the one a tap switches to.
		if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH)) {
			tvChangeLanguage.setText("中文");
		} else if (QkApp.qdinstance.iLanguage.equals(Locale.CHINESE)) {
			tvChangeLanguage.setText("English");
		}
		tvChangeLanguage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Language codes match the iLanguage column: 1 is Chinese, 2 is English. Example:
				// the label reads "English", so the locale becomes ENGLISH, code 2 is stored and
				// the label becomes "中文".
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
				updateDataLanguage(_iLanguage);
				QkApp.switchLanguage(QkApp.qdinstance.iLanguage,
						QKCARModifyActivity.this);
				// The activity finishes and then restarts itself so the layout is inflated again
				// with resources for the new locale.
				finish();
				Intent it = new Intent(QKCARModifyActivity.this,
						QKCARModifyActivity.class);
				startActivity(it);
			}
		});

		ibLoad = findViewById(R.id.btlogin);
		ibLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strPw = etPassword.getText().toString();
				String strQnew = etQnewPassword.getText().toString();
				String strNew = etNewPassword.getText().toString();
				// Checks run in order and only the first failure is shown: every field needs at
				// least 6 characters, the new password must match its confirmation, and the old
				// password must equal the one stored in QKTB.
				if (strPw.length() < 6 || strQnew.length() <6 || strNew.length()<6) {
					showMessageDialog(getResources().getString(
							R.string.alert_pw1));
					etPassword.setFocusable(true);
				}else if(!strNew.equals(strQnew)){
					showMessageDialog(getResources().getString(
							R.string.alert_pw3));
					etNewPassword.setFocusable(true);
				}else if(!strPw.equals(selectDataPw())){
					showMessageDialog(getResources().getString(
							R.string.alert_pw2));
					etPassword.setFocusable(true);
				}else{
					// Sends only when a characteristic has been found; the flag change makes
					// displayData handle the device's answer.
					if (mReadCharacteristic!=null) {
						mReadCharacteristic
								.setValue(qkPt.modifyPassword(strNew));
						mBluetoothLeService.writeCharacteristic(mReadCharacteristic);
						pwCheckFlag = 2;
					}
				}
			}
		});
		ibBack = findViewById(R.id.backBtn);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Copies the checkbox states into qdinstance and then stores them as 0/1 in row
				// fid=1 before returning to the main screen.
				QkApp.qdinstance.remPassword = false;
				QkApp.qdinstance.autoLoad = false;

				if (ckRemPw.isChecked()) {
					QkApp.qdinstance.remPassword = true;
				}
				if (ckAutoLoad.isChecked()) {
					QkApp.qdinstance.autoLoad = true;
				}

				int _remPassword = 0;
				int _autoload = 0;

				if (QkApp.qdinstance.remPassword) {
					_remPassword = 1;
				}
				if (QkApp.qdinstance.autoLoad) {
					_autoload = 1;
				}
				updateDataLogin(_remPassword, _autoload);
				Intent it = new Intent(QKCARModifyActivity.this,
						QKCARMainActivity.class);
				startActivity(it);
			}
		});

		// Both fields are set before bindService, because onServiceConnected connects using
		// mDeviceAddress.
		mDeviceName = QkApp.qdinstance.device_name;
		mDeviceAddress = QkApp.qdinstance.device_address;

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

	}
	//handle the device's reply to a password change
	private void displayData(String data) {
		// Ignores data shorter than 4 characters and any data that arrives while no change is
		// pending (pwCheckFlag is not 2).
		if(data.length()>=4) {
			if (pwCheckFlag==2) {
				if (data.indexOf("AA53")>=0) {
					if (data.indexOf("AA5301")>=0) {
						// A reply that contains "AA5301" counts as success: the new password and
						// the checkbox states go into qdinstance and then into the full database
						// row.
						QkApp.qdinstance.strPassword = etNewPassword.getText().toString();
						QkApp.qdinstance.remPassword = false;
						QkApp.qdinstance.autoLoad = false;

						if (ckRemPw.isChecked()) {
							QkApp.qdinstance.remPassword = true;
						}
						if (ckAutoLoad.isChecked()) {
							QkApp.qdinstance.autoLoad = true;
						}

						int _remPassword = 0;
						int _autoload = 0;
						String _strPassword = QkApp.qdinstance.strPassword;
						int _iLanguage = 1;
						String _deviceName = QkApp.qdinstance.device_name;
						String _deviceAddress = QkApp.qdinstance.device_address;

						if (QkApp.qdinstance.remPassword) {
							_remPassword = 1;
						}
						if (QkApp.qdinstance.autoLoad) {
							_autoload = 1;
						}
						// Starts from code 1 (Chinese) and switches to 2 only when the current
						// locale is English.
						if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH)) {
							_iLanguage = 2;
						}
						updateData(_remPassword, _autoload, _strPassword,
								_iLanguage, _deviceName, _deviceAddress);
						showMessageDialog(getResources().getString(
								R.string.alert_pw4));
						Intent it = new Intent(QKCARModifyActivity.this,
								QKCARMainActivity.class);
						startActivity(it);
					} else {
						showMessageDialog(getResources().getString(
								R.string.alert_pw2));
					}
					// Any reply that contains "AA53" ends the pending change, whether it succeeded
					// or not; replies without it leave the flag at 2.
					pwCheckFlag = 1;
				}
			}
		}
	}
	// 设置连接成功的服务和特征
	private void setGattCharacteristic() {
		// Always takes the last service in the list and the last characteristic of that service.
		// Example: with three services, index 2 is used.
		List<BluetoothGattService> gattServices = mBluetoothLeService
				.getSupportedGattServices();
		if (gattServices == null)
			return;
		mReadService = gattServices.get(gattServices.size()-1);
		List<BluetoothGattCharacteristic> gattCharacteristics = mReadService.getCharacteristics();
		if (gattCharacteristics==null) {
			return;
		}
		mReadCharacteristic = gattCharacteristics.get(gattCharacteristics.size()-1);
		// Publishes the chosen UUIDs through SampleGattAttributes' static fields for other code to
		// read.
		SampleGattAttributes.QK_RUN_DATA_SERVICE = mReadService.getUuid().toString();
		SampleGattAttributes.QK_RUN_DATA_CHARA = mReadCharacteristic.getUuid().toString();
	}

	// 准备接收数据
	private void startReadCharacteristic() {
		// A characteristic can be both readable and notifying, so both branches may run: a single
		// read first, then notifications enabled on the same characteristic.
		final int charaProp = mReadCharacteristic.getProperties();
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			// If there is an active notification on a characteristic, clear
			// it first so it doesn't update the data field on the user
			// interface.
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

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If Bluetooth initialization fails, the activity finishes.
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

	/**
	 * Runs only between onResume and onPause, so broadcasts sent while the screen is paused are
	 * missed.
	 */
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
				// The characteristic must be chosen before startReadCharacteristic runs, because
				// that method reads properties from mReadCharacteristic.
				setGattCharacteristic();
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				displayData(intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};

	/**
	 * Covers exactly the four actions that mGattUpdateReceiver handles.
	 */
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
		// When returning to the screen with the service already bound, it reconnects to the same
		// device. On first start the service is usually not bound yet, and onServiceConnected
		// connects instead.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService
					.connect(mDeviceAddress);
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
		// Matches the bindService call in onCreate.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}
	
	/**
	 * Shows a dialog with one OK button that only closes it; callers keep running right after
	 * show().
	 */
	public void showMessageDialog(String info){
		   //use AlertDialog.Builder to set message   
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info);   
		//set title
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();    
	}
	/**
	 * Rewrites the single settings row fid=1. The string values are passed as bind arguments and
	 * the integer flags are put directly into the SQL text. Returns true only when execSQL does
	 * not throw.
	 */
	public boolean updateData(int _remPassword,int _autoload,String _strPassword,int _iLanguage,String _deviceName,String _deviceAddress){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSucess = false;
		String sql = "update [QKTB] set strPassword = ?,deviceName=?,deviceAddress=?"+",remPassword="+String.valueOf(_remPassword)+",autoLoad="+String.valueOf(_autoload)+",iLanguage="+String.valueOf(_iLanguage)+" where fid=1";
		try{
			db.execSQL(sql, new Object[]{_strPassword, _deviceName, _deviceAddress});
			db.close();
			isSucess = true;
		}
		catch(SQLException e)
		{
			isSucess = false;
		}
		return isSucess;
	}
	/**
	 * Updates only the two checkbox flags of row fid=1, using the 0/1 values built by the back
	 * button.
	 */
	public boolean updateDataLogin(int _remPassword,int _autoload){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSucess = false;
		String sql = "update [QKTB] set remPassword="+String.valueOf(_remPassword)+",autoLoad="+String.valueOf(_autoload)+" where fid=1";
		try{
			db.execSQL(sql);
			db.close();
			isSucess = true;
		}
		catch(SQLException e)
		{
			isSucess = false;
		}
		return isSucess;
	}
	/**
	 * Stores only the language code, 1 or 2, for row fid=1.
	 */
	public boolean updateDataLanguage(int _iLanguage){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSucess = false;
		String sql = "update [QKTB] set iLanguage="+String.valueOf(_iLanguage)+" where fid=1";
		try{
			db.execSQL(sql);
			db.close();
			isSucess = true;
		}
		catch(SQLException e)
		{
			isSucess = false;
		}
		return isSucess;
	}
	//get password from database
	public String selectDataPw(){
		String retPw ="";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = new String[]{"strPassword"};
        Cursor c = db.query("QKTB", columns, null, null, null, null, null);
        while(c.moveToNext()){
        	retPw = c.getString(c.getColumnIndex("strPassword"));
        }
        c.close();
        db.close();
        return retPw;
	}
}
