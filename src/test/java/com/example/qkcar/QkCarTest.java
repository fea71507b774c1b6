/*
 * End-to-end tests under Robolectric. Each test builds screens, follows the intents the app starts
 * through next and open, and then checks the single QKTB row, dialogs, texts and the
 * ScooterStandIn's state. Before each test, setUp resets QkApp.qdinstance and QKCARMainActivity's
 * statics and creates a ScooterStandIn at ADDRESS. Most steps call idle() afterwards, because
 * binding, GATT callbacks and scan results are posted to the main looper and only run once it is
 * drained.
 */
package com.example.qkcar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's screens, each driven as a person would, against the scooter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QkCarTest {
	/**
	 * Must be a valid Bluetooth address, since BluetoothLeService.connect rejects any address that
	 * fails checkBluetoothAddress.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private ScooterStandIn scooter;

	@Before
	public void setUp() {
		// Fresh app data and cleared trip statics for each test. Otherwise nowMileSet could stay
		// true from an earlier test and make displayData ignore every frame.
		QkApp.qdinstance = new qkdata();
		QKCARMainActivity.nowMile = 0;
		QKCARMainActivity.nowMileSet = false;
		// The third argument is the scooter's password; the login and change-password tests check
		// against "123456".
		scooter = new ScooterStandIn(app, ADDRESS, "123456");
	}

	private static void idle() {
		// Runs everything posted to the main looper. Service binding, GATT callbacks and scan
		// results reach the app only when this is called.
		shadowOf(getMainLooper()).idle();
	}

	/** Runs QkApp as the launcher does and returns the screen it opens. */
	private Intent launch() {
		// setup runs create, start and resume, so QkApp's start logic runs as it does on a real
		// launch.
		Robolectric.buildActivity(QkApp.class).setup();
		return next();
	}

	/** The next activity the app started, system requests passed over. */
	private Intent next() {
		Intent intent;
		do {
			// Pops intents in start order and gives null when none is left, which the tests use to
			// assert that no screen was started.
			intent = shadowOf(app).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}

	/** Builds the screen the app started, after checking that it is the expected one. */
	private <T extends Activity> T open(Class<T> screen) {
		Intent intent = next();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the started intent keeps any extras the app put in it.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Launches the app and opens a screen straight on the stand-in, as after its scan. */
	private <T extends Activity> T openOnScooter(Class<T> screen) {
		// launch goes first, so the app's start logic has run before the address is set. The
		// screen is then built directly instead of through next().
		launch();
		QkApp.qdinstance.device_address = ADDRESS;
		T activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		return activity;
	}

	private static String dialog() {
		// Reads only the most recently shown dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Cursor row() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// Every test expects exactly one row, so a later launch must update that row rather than
		// insert a new one.
		Cursor c = db.rawQuery("select * from QKTB", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String font(Activity a, int id) {
		// Robolectric's shadow typeface reports the asset path it was created from, for example
		// "fonts/lanting.TTF".
		return shadowOf(((TextView) a.findViewById(id)).getTypeface()).getFontDescription().getFamilyName();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	@Test
	public void firstStartOpensScanWithDefaultRowAndSavedAutoLoginOpensMain() {
		// On a first start, the app opens the scan screen and writes the default row: password
		// 000000, iLanguage 1 and autoLoad 0, with Locale.CHINESE in memory.
		assertEquals(DeviceScanActivity.class.getName(), launch().getComponent().getClassName());
		Cursor c = row();
		assertEquals("000000", c.getString(c.getColumnIndex("strPassword")));
		assertEquals(1, c.getInt(c.getColumnIndex("iLanguage")));
		assertEquals(0, c.getInt(c.getColumnIndex("autoLoad")));
		assertEquals(Locale.CHINESE, QkApp.qdinstance.iLanguage);

		// With autoLoad and remPassword on and an address saved, the next launch skips scan and
		// login and opens main.
		new DatabaseHelper(app).getWritableDatabase().execSQL(
				"update QKTB set autoLoad=1, remPassword=1, deviceAddress=? where fid=1", new Object[] { ADDRESS });
		// A new qkdata makes launch read its values back from the row instead of reusing those in
		// memory.
		QkApp.qdinstance = new qkdata();
		assertEquals(QKCARMainActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(ADDRESS, QkApp.qdinstance.device_address);
		assertEquals(1, row().getCount());
	}

	@Test
	public void scanListsTheScooterOnceAndTapLogsInToIt() {
		ActivityController<DeviceScanActivity> scanning = Robolectric.buildActivity(DeviceScanActivity.class).setup();
		DeviceScanActivity scan = scanning.get();
		// Two advertisements from the same device must still give one row.
		scooter.advertise();
		scooter.advertise();
		idle();
		assertEquals(1, scan.getListAdapter().getCount());
		assertEquals(ScooterStandIn.NAME + "\n" + ADDRESS, scan.getListAdapter().getItem(0));

		shadowOf(scan.getListView()).performItemClick(0);
		assertEquals(ADDRESS, QkApp.qdinstance.device_address);
		assertEquals(ScooterStandIn.NAME, QkApp.qdinstance.device_name);
		open(QKCARLoginActivity.class);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Opening the login screen alone is enough to start a GATT connection to the chosen
		// address.
		assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0)).isConnected());

		// Scanning stops when the scan screen leaves.
		scanning.pause();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void loginRejectsShortAndWrongPasswordsAndSavesOnTheRightOne() {
		QKCARLoginActivity login = openOnScooter(QKCARLoginActivity.class);
		// Five digits fail the length check (alert_pw1) before the password is compared.
		type(login, R.id.logintext, "12345");
		click(login, R.id.btlogin);
		assertEquals(login.getString(R.string.alert_pw1), dialog());

		// The right length but the wrong password gives alert_pw2 and starts no screen.
		type(login, R.id.logintext, "654321");
		click(login, R.id.btlogin);
		assertEquals(login.getString(R.string.alert_pw2), dialog());
		assertNull(next());

		type(login, R.id.logintext, "123456");
		((CheckBox) login.findViewById(R.id.ckauto)).setChecked(true);
		// Auto-login was checked above, so both remPassword and autoLoad are saved as 1.
		click(login, R.id.btlogin);
		open(QKCARMainActivity.class);
		Cursor c = row();
		assertEquals("123456", c.getString(c.getColumnIndex("strPassword")));
		assertEquals(1, c.getInt(c.getColumnIndex("remPassword")));
		assertEquals(1, c.getInt(c.getColumnIndex("autoLoad")));
		assertEquals(ADDRESS, c.getString(c.getColumnIndex("deviceAddress")));
	}

	@Test
	public void rememberAndAutoLoginGoTogetherAndAreSavedOnBack() {
		launch();
		QkApp.qdinstance.remPassword = true;
		QkApp.qdinstance.strPassword = "123456";
		QKCARLoginActivity login = Robolectric.buildActivity(QKCARLoginActivity.class).setup().get();
		// With remPassword set, the saved password fills the field as the screen opens.
		assertEquals("123456", text(login, R.id.logintext));
		CheckBox rem = login.findViewById(R.id.ckrem);
		CheckBox auto = login.findViewById(R.id.ckauto);
		// The two boxes are linked: checking auto-login checks remember, and unchecking remember
		// clears auto-login.
		auto.setChecked(true);
		assertTrue(rem.isChecked());
		rem.setChecked(false);
		assertFalse(auto.isChecked());

		QKCARModifyActivity modify = Robolectric.buildActivity(QKCARModifyActivity.class).setup().get();
		((CheckBox) modify.findViewById(R.id.ckauto)).setChecked(true);
		// Change password's back button saves its box states to the row before returning to main;
		// auto-login on brings remPassword 1 with it.
		click(modify, R.id.backBtn);
		open(QKCARMainActivity.class);
		Cursor c = row();
		assertEquals(1, c.getInt(c.getColumnIndex("remPassword")));
		assertEquals(1, c.getInt(c.getColumnIndex("autoLoad")));
	}

	@Test
	public void forgotPasswordHidesTheMiddleDigits() {
		QkApp.qdinstance.strPassword = "123456";
		QKCARLoginActivity login = Robolectric.buildActivity(QKCARLoginActivity.class).setup().get();
		click(login, R.id.login_forgot);
		// The hint keeps the first two digits and the last one, so 123456 shows as 12***6.
		assertEquals(login.getString(R.string.tip_pw1) + " 12***6" + login.getString(R.string.tip_pw2), dialog());
	}

	@Test
	public void languageSwitchIsSavedShownAndAppliedAtTheNextStart() {
		QKCARLoginActivity login = openOnScooter(QKCARLoginActivity.class);
		// With the default language, login shows Chinese texts in the lanting font, and the switch
		// button offers English.
		assertEquals("记住密码", text(login, R.id.ckrem));
		assertEquals("fonts/lanting.TTF", font(login, R.id.ckrem));
		assertEquals("English", text(login, R.id.changelag));
		click(login, R.id.changelag);
		// Switching saves iLanguage 2 and restarts login: the old screen finishes and a new one is
		// started.
		assertTrue(login.isFinishing());
		Cursor c = row();
		assertEquals(2, c.getInt(c.getColumnIndex("iLanguage")));

		login = open(QKCARLoginActivity.class);
		assertEquals("Remember password", text(login, R.id.ckrem));
		assertEquals("fonts/corbert1.otf", font(login, R.id.logintext));
		assertEquals("中文", text(login, R.id.changelag));

		QkApp.qdinstance = new qkdata();
		launch();
		// The saved 2 is read back as Locale.ENGLISH at the next launch.
		assertEquals(Locale.ENGLISH, QkApp.qdinstance.iLanguage);
	}

	@Test
	public void mainNotesTheTripStartOnceAndOpensDetailsAndChangePassword() {
		QKCARMainActivity main = openOnScooter(QKCARMainActivity.class);
		// The arguments follow the frame fields in order: mileage, speed, state, protection cause,
		// battery voltage, voltage state and mode, as the hex in the last test shows.
		scooter.sendData(1000, 0, 1, 0, 540, 7, 0);
		idle();
		// This frame arrives after nowMileSet, so the trip start stays at 1000.
		scooter.sendData(1020, 0, 1, 0, 540, 7, 0);
		idle();
		assertEquals(1000, QKCARMainActivity.nowMile);

		click(main, R.id.modifyBtn);
		// Main stays built, so its detail button still works after Change password has been
		// opened.
		open(QKCARModifyActivity.class);
		click(main, R.id.detailBtn);
		QKCARDetailActivity details = open(QKCARDetailActivity.class);
		scooter.sendData(1040, 0, 1, 0, 540, 7, 0);
		idle();
		// Details count the trip from nowMile in tenths: (1040 - 1000) / 10 = 4.0. Calories are 25
		// times that, 100.0.
		assertEquals("4.0", text(details, R.id.mileTextView));
		assertEquals("100.0", text(details, R.id.calTextView));
		assertEquals(1000, QKCARMainActivity.nowMile);
	}

	@Test
	public void detailsShowOneFrameAndLeadBackToMain() {
		QKCARDetailActivity details = openOnScooter(QKCARDetailActivity.class);
		scooter.sendData(12345, 123, 2, 0x03, 545, 9, 1);
		idle();
		// Speed and voltage are shown in tenths (123 gives 12.3, 545 gives 54.5). With nowMile 0,
		// the trip is 12345 / 10 = 1234.5 and calories are 25 × 1234.5 = 30862.5.
		assertEquals("12.3", text(details, R.id.speedTextView));
		assertEquals("128", text(details, R.id.batteryTextView));
		assertEquals(R.drawable.d_battery0, shadowOf(((ImageView) details.findViewById(R.id.batteryImage))
				.getDrawable()).getCreatedFromResId());
		assertEquals("1234.5", text(details, R.id.mileTextView));
		assertEquals("30862.5", text(details, R.id.calTextView));
		assertEquals(details.getString(R.string.dnight), text(details, R.id.patternTextView));
		assertEquals("54.5", text(details, R.id.volTextView));
		assertEquals(details.getString(R.string.drun), text(details, R.id.stateTextView));
		assertEquals(details.getString(R.string.nothing), text(details, R.id.protectionTextView));

		scooter.sendData(12345, 0, 9, 0x40, 545, 3, 7);
		idle();
		assertEquals("42", text(details, R.id.batteryTextView));
		assertEquals(details.getString(R.string.dnight), text(details, R.id.patternTextView));
		assertEquals(details.getString(R.string.didle), text(details, R.id.stateTextView));
		assertEquals(details.getString(R.string.onefoot), text(details, R.id.protectionTextView));

		click(details, R.id.backBtn);
		open(QKCARMainActivity.class);
		// A fling to the left (x from 200 to 100) opens nothing; only a fling to the right leads
		// back to main.
		details.onFling(touch(200), touch(100), -500, 0);
		assertNull(next());
		details.onFling(touch(100), touch(200), 500, 0);
		open(QKCARMainActivity.class);
	}

	private static android.view.MotionEvent touch(float x) {
		// y stays 100 in both events, so the two flings differ only along x.
		return android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, x, 100, 0);
	}

	@Test
	public void changePasswordChecksInputAndTakesTheDevicesYes() {
		QKCARModifyActivity modify = openOnScooter(QKCARModifyActivity.class);
		// Each failing case below keeps the earlier field values. The cases are a 5-digit new
		// password (alert_pw1), new and repeat fields that differ (alert_pw3), and a wrong old
		// password (alert_pw2).
		type(modify, R.id.oldpwtext, "000000");
		type(modify, R.id.newpwtext, "65432");
		type(modify, R.id.qnewpwtext, "65432");
		click(modify, R.id.btlogin);
		assertEquals(modify.getString(R.string.alert_pw1), dialog());

		type(modify, R.id.newpwtext, "654321");
		type(modify, R.id.qnewpwtext, "654320");
		click(modify, R.id.btlogin);
		assertEquals(modify.getString(R.string.alert_pw3), dialog());

		type(modify, R.id.oldpwtext, "111111");
		type(modify, R.id.qnewpwtext, "654321");
		click(modify, R.id.btlogin);
		assertEquals(modify.getString(R.string.alert_pw2), dialog());
		assertEquals("123456", scooter.password);

		// These are on in memory while this screen's boxes stay unchecked; saving takes the boxes,
		// so both columns end up 0.
		QkApp.qdinstance.remPassword = QkApp.qdinstance.autoLoad = true; // saved as on, unchecked here
		type(modify, R.id.oldpwtext, "000000");
		click(modify, R.id.btlogin);
		assertEquals("654321", scooter.password);
		Cursor c = row();
		assertEquals(0, c.getInt(c.getColumnIndex("remPassword")));
		assertEquals(0, c.getInt(c.getColumnIndex("autoLoad")));
		assertEquals(modify.getString(R.string.alert_pw4), dialog());
		assertEquals("654321", c.getString(c.getColumnIndex("strPassword")));
		open(QKCARMainActivity.class);
	}

	@Test
	public void serviceBroadcastsLinkEventsAndValuesAsUpperCaseHex() {
		final List<String> got = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				// Each event is recorded by its data or, for link actions, by the action name
				// without its 25-char prefix "com.example.bluetooth.le.".
				got.add(data != null ? data : intent.getAction().substring(25));
			}
		}, filter);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		assertTrue(service.initialize());
		assertNull(service.getSupportedGattServices());
		// checkBluetoothAddress fails, so connect returns false without creating a gatt.
		assertFalse(service.connect("no address"));
		assertTrue(service.connect(ADDRESS));
		idle();
		// Discovery follows the connect on its own, because onConnectionStateChange starts it.
		assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), got);

		BluetoothGattCharacteristic chara = service.getSupportedGattServices().get(0)
				.getCharacteristic(ScooterStandIn.CHARA);
		service.setCharacteristicNotification(chara, true);
		scooter.sendData(0x01020304, 0xABC, 1, 0, 0x21D, 5, 2);
		idle();
		// One 56-char frame arrives as two notifications, 40 chars and then 16, the split that
		// displayData rebuilds. 01020304, 0ABC, 01, 00, 021D, 05 and 02 appear in argument order,
		// followed by zero padding.
		assertEquals("AA55010203040ABC0100021D0502000000000000", got.get(2));
		assertEquals("0000000000000000", got.get(3));

		service.setCharacteristicNotification(chara, false);
		// With notifications off, this frame must not arrive; only the read's value, AB0C,
		// follows.
		scooter.sendData(1, 2, 3, 4, 5, 6, 7);
		chara.setValue(new byte[] { (byte) 0xAB, 0x0C });
		service.readCharacteristic(chara);
		idle();
		assertEquals(Arrays.asList("AB0C"), got.subList(4, got.size()));

		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A disconnect from the device side still reaches the screens as a broadcast.
		shadowOf(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0)).notifyDisconnection(ADDRESS);
		idle();
		assertEquals("ACTION_GATT_DISCONNECTED", got.get(5));
	}
}
