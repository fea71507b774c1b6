/*
 * Shows live ride data from a Bluetooth LE device: it binds to BluetoothLeService, connects to the
 * address stored in QkApp.qdinstance, and listens for the service's GATT broadcasts. When services
 * are discovered it picks the last service's last characteristic, reads it and enables
 * notifications. Each data broadcast goes to displayData, which reassembles a 56-character packet,
 * decodes it through QKCARLoginActivity.qkPt and fills the text views. The receiver is registered
 * only between onResume and onPause, so updates arrive only while the screen is in front. A
 * rightward fling or the back button opens QKCARMainActivity.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class QKCARDetailActivity extends Activity implements GestureDetector.OnGestureListener {

	private final static String TAG = QKCARDetailActivity.class
			.getSimpleName();

	private boolean mConnected = false;



	private TextView tvSpeed;
	private TextView tvBatt;
	private TextView tvMile;
	private TextView tvCal;
	private TextView tvMode;
	private TextView tvVol;
	private TextView tvState;
	private TextView tvProtectcause;
	private ImageView ivBattimage;
	private Typeface corbert;

	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Chosen by setGattCharacteristic; mNotifyCharacteristic records which characteristic has
	 * notifications on, so it can be switched off before a later read.
	 */
	private BluetoothGattService mReadService;
	private BluetoothGattCharacteristic mReadCharacteristic,
			mNotifyCharacteristic;
	private ImageButton ibBack;
	/**
	 * Packet being reassembled across data broadcasts: a 40-character header frame plus any
	 * following 16-character chunks, reset to empty by a frame of any other length.
	 */
	private String qkDataStr = "";

	GestureDetector detector;
	/**
	 * A fling must move more than this many pixels horizontally to count as a swipe; with
	 * minVelocity 0 any nonzero horizontal speed passes.
	 */
	private int horizontalMinDistance = 20;
	private int minVelocity = 0;
	private BluetoothLeService mBluetoothLeService;
	private Typeface lanting;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Binding is asynchronous, so mBluetoothLeService is non-null only from here on and
			// onResume skips its reconnect until then.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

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

				// Selection must come first because startReadCharacteristic uses the
				// mReadCharacteristic set here.
				setGattCharacteristic();
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Each read or notification result arrives as a string extra; displayData buffers
				// it until a full packet is present.
				displayData(intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		corbert=Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
		lanting=Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.qk_setting_activity2);
		
		// Passes the decor view to FontManager with the typeface matching the stored language; for
		// any other language no font change is made.
		if(QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH)) {
			   FontManager.changeFonts((ViewGroup)this.getWindow().getDecorView(),QKCARDetailActivity.this,corbert);
		}
		else if(QkApp.qdinstance.iLanguage.equals(Locale.CHINESE)) {
			   FontManager.changeFonts((ViewGroup)this.getWindow().getDecorView(),QKCARDetailActivity.this,lanting);
		}
		tvSpeed = findViewById(R.id.speedTextView);
		tvBatt = findViewById(R.id.batteryTextView);
		tvMile = findViewById(R.id.mileTextView);
		tvCal = findViewById(R.id.calTextView);
		tvMode = findViewById(R.id.patternTextView);
		tvVol = findViewById(R.id.volTextView);
		tvState = findViewById(R.id.stateTextView);
		tvProtectcause = findViewById(R.id.protectionTextView);

		ivBattimage = findViewById(R.id.batteryImage);
		ibBack = findViewById(R.id.backBtn);

		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back starts the main screen as a new activity with a left-to-right transition
				// instead of finishing this one.
				Intent it = new Intent(QKCARDetailActivity.this,
						QKCARMainActivity.class);
				startActivity(it);
				overridePendingTransition(R.layout.in_from_left,
						R.layout.out_to_right);
			}

		});



		mDeviceName = QkApp.qdinstance.device_name;
		mDeviceAddress = QkApp.qdinstance.device_address;

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; setup completes later in the connection
		// callback above.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// This activity is its own gesture listener; onFling is the only callback that acts.
		detector = new GestureDetector(this);
	}

	/**
	 * Null input and strings shorter than four characters are ignored without touching the buffer.
	 */
	private void displayData(String data) {
		if (data == null || data.length() < 4)
			return;
		{
			// a 40-char "AA55" frame starts a packet, a 16-char chunk completes it
			if (data.length() == 40 && data.substring(0, 4).equals("AA55")) {
				qkDataStr = data;
			} else if (data.length() == 16) {
				qkDataStr = qkDataStr + data;
			} else
				qkDataStr = "";

			// Decodes only at exactly 56 characters, one 40-character header plus one 16-character
			// chunk; a second chunk makes 72 and nothing is shown until the next header restarts
			// the buffer.
			if (qkDataStr.length() == 56) {

				QKCARLoginActivity.qkPt.setProtocoldata(qkDataStr);
				float fSpeed = QKCARLoginActivity.qkPt.retSpeed();
				// The raw speed is in tenths, e.g. 123 becomes 12.3.
				fSpeed = fSpeed / 10f;

				String str = String.format("%2.1f", fSpeed);
				tvSpeed.setText(str);
				int iBatt = QKCARLoginActivity.qkPt.retBatVStat();
				// Level 0..7 scaled to a percentage: 7 gives 100, 3 gives 42.857; levels outside
				// 0..7 show the empty-battery image.
				double fBatt = iBatt * 100.0f / 7.0f;
				switch (iBatt) {
				case 0:
					ivBattimage.setImageResource(R.drawable.d_battery0);
					break;
				case 1:
					ivBattimage.setImageResource(R.drawable.d_battery1);

					break;
				case 2:
					ivBattimage.setImageResource(R.drawable.d_battery2);
					break;
				case 3:
					ivBattimage.setImageResource(R.drawable.d_battery3);
					break;
				case 4:
					ivBattimage.setImageResource(R.drawable.d_battery4);
					break;
				case 5:
					ivBattimage.setImageResource(R.drawable.d_battery5);

					break;
				case 6:
					ivBattimage.setImageResource(R.drawable.d_battery6);
					break;
				case 7:
					ivBattimage.setImageResource(R.drawable.d_battery7);

					break;
				default:
					ivBattimage.setImageResource(R.drawable.d_battery0);
					break;
				}
				// Floor then round gives a long for %2d, so 42.857 prints as 42.
				str = String.format("%2d", Math.round(Math.floor(fBatt)));
				tvBatt.setText(str);
				// Odometer in tenths shown as six zero-padded digits, e.g. 12345 gives 1234.5 and
				// prints 001234.
				double fMile = QKCARLoginActivity.qkPt.retMile() / 10.0f;
				str = String.format("%06d", Math.round(Math.floor(fMile)));
				tvMile.setText(str);

				// Mode values other than 0, 1 and 2 leave the previous text in place.
				int iMode = QKCARLoginActivity.qkPt.retMode();
				if (iMode == 0) {
					
					tvMode.setText(R.string.dnormal);
				} else if (iMode == 1) {

					tvMode.setText(R.string.dnight);
				} else if (iMode == 2) {

					tvMode.setText(R.string.dlowspeed);
				}
				int iState = QKCARLoginActivity.qkPt.retStat();
				// Unknown state codes fall back to the idle label.
				String strState=getString(R.string.didle);
				switch (iState) {
				
				case 0:
					strState=getString(R.string.dstop);
					break;
				case 1:
					strState=getString(R.string.didle);
					break;
				case 2:
					strState=getString(R.string.drun);
					break;
				case 3:
					strState=getString(R.string.dlock);
					break;
				case 4:
					strState=getString(R.string.dprotect);
					break;
				case 5:
					strState=getString(R.string.drectify);
					break;
				case 6:
					strState=getString(R.string.drectifyfail);
					break;
				case 7:
					strState=getString(R.string.daid);
					break;

				default:
					strState=getString(R.string.didle);
					break;
				}
				
				tvState.setText(strState);
				// Distance since QKCARMainActivity.nowMile, in tenths: 1250 minus 1200 gives 50,
				// shown as 5.0.
				double fnowMile = (QKCARLoginActivity.qkPt.retMile()
						- QKCARMainActivity.nowMile) / 10.0f;
				str = String.format("%2.1f", fnowMile);
				tvMile.setText(str);
				// The same raw difference times 2.5, e.g. 50 gives 125.0.
				double fcal = (float) (QKCARLoginActivity.qkPt.retMile() - QKCARMainActivity.nowMile) * 2.5;
				str = String.format("%.1f", fcal);
				tvCal.setText(str);
				// The retBatV value is in tenths, e.g. 365 is shown as 36.5.
				double fVol = QKCARLoginActivity.qkPt.retBatV() / 10.0f;
				str = String.format("%2.1f", fVol);
				tvVol.setText(str);
				// The cause is compared as a two-character string; only the eight listed codes get
				// a specific label, anything else shows the nothing label.
				String strProtect = QKCARLoginActivity.qkPt.retProtCause();
				if (strProtect.equals("01")) {

					tvProtectcause.setText(R.string.overcurrent);
				}
				else if (strProtect.equals("02")) {

					tvProtectcause.setText(R.string.lowvolt);
				}
				else if (strProtect.equals("04")) {

					tvProtectcause.setText(R.string.angle);
				}
				else if (strProtect.equals("08")) {

					tvProtectcause.setText(R.string.sway);
				}
				else if (strProtect.equals("10")) {
					tvProtectcause.setText(R.string.overcurrentw);
				}
				else if (strProtect.equals("20")) {
					tvProtectcause.setText(R.string.volw);
				}
				else if (strProtect.equals("40")) {
					tvProtectcause.setText(R.string.onefoot);
				}
				else if (strProtect.equals("80")) {
					tvProtectcause.setText(R.string.freefoot);
				} else
					tvProtectcause.setText(R.string.nothing);

			}
		}
	}

	/**
	 * Takes the last discovered service and its last characteristic as the data source, then
	 * stores both UUIDs in SampleGattAttributes for other code to refer to. A null service or
	 * characteristic list returns early and keeps the previous selection.
	 */
	private void setGattCharacteristic() {
		List<BluetoothGattService> gattServices = mBluetoothLeService
				.getSupportedGattServices();
		if (gattServices == null)
			return;
		mReadService = gattServices.get(gattServices.size() - 1);

		List<BluetoothGattCharacteristic> gattCharacteristics = mReadService
				.getCharacteristics();
		if (gattCharacteristics == null)
			return;
		mReadCharacteristic = gattCharacteristics.get(gattCharacteristics
				.size() - 1);
		SampleGattAttributes.QK_RUN_DATA_SERVICE = mReadService.getUuid()
				.toString();
		SampleGattAttributes.QK_RUN_DATA_CHARA = mReadCharacteristic.getUuid()
				.toString();

	}

	/**
	 * Needs mReadCharacteristic from setGattCharacteristic. A readable characteristic first turns
	 * off notification on any previously stored one, then issues a one-time read; a notifying one
	 * is then remembered and subscribed, its values handled by the receiver through
	 * ACTION_DATA_AVAILABLE.
	 */
	private void startReadCharacteristic() {
		final int charaProp = mReadCharacteristic.getProperties();
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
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

	/**
	 * Lists the four BluetoothLeService actions the receiver switches on.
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
		// Registered here and unregistered in onPause, so broadcasts update the views only while
		// visible.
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
		// Pairs with the bind in onCreate; the field is cleared to match the unbound state.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	/**
	 * Shows info in a dialog titled with the alert string; the OK button has no listener, so it
	 * only dismisses it.
	 */
	public void showMessageDialog(final String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by child views also reach the detector here.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A leftward fling matches the first branch and does nothing; only a rightward move of
		// more than horizontalMinDistance pixels opens QKCARMainActivity. Returning false leaves
		// the event unconsumed.
		if (e1.getX() - e2.getX() > horizontalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
		} else if (e2.getX() - e1.getX() > horizontalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			Intent it = new Intent(this,
					QKCARMainActivity.class);
			startActivity(it);
			this.overridePendingTransition(R.layout.in_from_left,
					R.layout.out_to_right);
			
		}


		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeds every touch to the detector before normal dispatch, so flings are recognised even
		// when they start on a child view such as the back button.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}





}
