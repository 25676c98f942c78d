package com.velrobex.ble.BleKey;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.velrobex.DKBLEService.DKBLEAttributes;
import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements
		EasyPermissions.PermissionCallbacks,
		EasyPermissions.RationaleCallbacks {

	public static final String TAG = "MainControlActivity";
	final int BASE_WIDTH = 640;
	final int BASE_HEIGHT = 920;

	private static final int PERMISSION_REQUEST_FINE_LOCATION_PERM = 111;
	private static final int PERMISSION_REQUEST_CAMERA_AND_STORAGE_PERM_KEY_1 = 112;
	private static final int PERMISSION_REQUEST_CAMERA_AND_STORAGE_PERM_KEY_2 = 113;

	private static final String[] CAMERA_AND_STORAGE = {
			android.Manifest.permission.CAMERA,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

	static boolean CHANGEINTERVAL = false;
	/**
	 * These addresses are shared static state. The clear buttons reset them to an empty string.
	 */
	static String ADDRESS_FOR_CONNECTION = "";
	static String ADDRESS_FOR_CONNECTION_2 = "";

	private int width;
	private int height;
	private float ratioX;
	private float ratioY;
	private float ratio;
	private Display display;

	final public static String SERVICE_CHANNEL_ID_1 = "111";
	final public static String SERVICE_CHANNEL_ID_2 = "112";

	private static final int REQUEST_ENABLE_BT = 1;

	// ///////////////////////////////////////////////////////////////////////
	// keys, separated into two views
	// ///////////////////////////////////////////////////////////////////////
	private KEY1 mKey1;
	private KEY2 mKey2;

	Context mContext = null;

	KeyGuardProBLEService mKeyGuardProBLEService = null;
	private com.velrobex.DKBLEService2.KeyGuardProBLEService mKeyGuardProBLEService2 = null;

	private BluetoothAdapter mBtAdapter = null;

	private Handler mHandler = new Handler();

	//// ** Geofencing ** ////
	List<Geofence> mCurrentGeofences;
	private GeofencingClient mGeofencingClient;
	private PendingIntent mGeofencePendingIntent;
	private List<Geofence> mGeofenceList = new ArrayList<Geofence>();

	private boolean isToOtherPage = false;

	// ////////////////////////////////////////////////////////////////////
	// Activity Override
	// ////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ////////////////////////////////////////////////////////////////
		// * Check if LE is supported *
		// ////////////////////////////////////////////////////////////////
		// Use this check to determine whether BLE is supported on the device.
		// Then you can selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		// The application context does not hold a reference to this activity.
		mContext = this.getApplicationContext();

		// ////////////////////////////////////////////////////////////////////
		// * Get BluetoothAdapter *
		// ////////////////////////////////////////////////////////////////////
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Returning here keeps the rest of onCreate, and onResume's mBtAdapter calls, from running
		// on a device without Bluetooth.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// ////////////////////////////////////////////////////////////////////
		// * Get GeofencingClient *
		// ////////////////////////////////////////////////////////////////////
		mGeofencingClient = LocationServices.getGeofencingClient(this);

		// NotificationChannel exists only from API 26, which is why createNotificationChannel is
		// marked for that level. Each of the two BLE services gets its own channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(SERVICE_CHANNEL_ID_1);
			createNotificationChannel(SERVICE_CHANNEL_ID_2);
		}

		initUI();
		// initButton looks views up on the activity, so it must follow initUI, which calls
		// setContentView.
		initButton();

		// ////////////////////////////////////////////////////////////////
		// open up key1 bluetooth & init variables
		// ////////////////////////////////////////////////////////////////
		mKey1 = new KEY1();
		mKey1.initUI();
		mKey1.init();

		// ////////////////////////////////////////////////////////////////
		// open up key2 bluetooth & init variables
		// ////////////////////////////////////////////////////////////////
		mKey2 = new KEY2();
		mKey2.initUI();
		mKey2.init();

		/* Service */
		initBleService();

		// ////////////////////////////////////////////////////////////////
		// ** Register the BroadcastReceiver **
		// ////////////////////////////////////////////////////////////////
		registerReceiver(mKey1.mReceiver, KeyGuardProBLEService.makeGattUpdateIntentFilter());
		registerReceiver(mKey2.mReceiver, com.velrobex.DKBLEService2.KeyGuardProBLEService.makeGattUpdateIntentFilter());

		// ////////////////////////////////////////////////////////////////
		// ** Check location service opened **
		// ////////////////////////////////////////////////////////////////
		checkLocation();
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId)
	{
		NotificationChannel notificationChannel = new NotificationChannel(
						channelId, getString(R.string.app_name),
						NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setShowBadge(true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
	}

	/**
	 * The PendingIntent is built once and cached, so adding and removing geofences all use the
	 * same one. FLAG_UPDATE_CURRENT keeps one PendingIntent for this intent and request code 0 and
	 * updates its extras.
	 */
	private PendingIntent getGeofencePendingIntent() {
		if (mGeofencePendingIntent != null) {
			return mGeofencePendingIntent;
		}
		Intent intent = new Intent(this, ReceiveTransitionsIntentService.class);
		mGeofencePendingIntent = PendingIntent.getService(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return mGeofencePendingIntent;
	}

	/**
	 * INITIAL_TRIGGER_ENTER and INITIAL_TRIGGER_EXIT make a transition fire as soon as the
	 * geofences are added, based on where the device is then. build() throws
	 * IllegalArgumentException if mGeofenceList is empty.
	 */
	private GeofencingRequest getGeofencingRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER |
				GeofencingRequest.INITIAL_TRIGGER_EXIT);
		builder.addGeofences(mGeofenceList);
		return builder.build();
	}

	/**
	 * Same request as above, but built from the given list instead of mGeofenceList. An empty list
	 * also makes build() throw.
	 */
	private GeofencingRequest getGeofencingRequest(List<Geofence> inputList) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER |
				GeofencingRequest.INITIAL_TRIGGER_EXIT);
		builder.addGeofences(inputList);
		return builder.build();
	}

	// ////////////////////////////////////////////////////////////////////
	// App Status Control
	// ////////////////////////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops whenever the activity leaves the screen. The power button is turned off
		// only if the key is not connected and the last disconnect was manual.
		if(mKeyGuardProBLEService != null) {
			mKeyGuardProBLEService.stopScanForPeripheral();
			//Turn off power button after a manual disconnect
			if(!mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION) && mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION)) {
				mKey1.turnoffPowerBtn();
			}
		}
		// The press-key dialog is hidden even when the service is not bound yet.
		mKey1.hidePressKeyDialog();
		if(mKeyGuardProBLEService2 != null) {
			mKeyGuardProBLEService2.stopScanForPeripheral();
			//Turn off power button after a manual disconnect
			if(!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2) && mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
				mKey2.turnoffPowerBtn();
			}
		}
		mKey2.hidePressKeyDialog();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		isToOtherPage = false;
	}

	@Override
	public void onDestroy() {
		// Key 1
		unregisterReceiver(mKey1.mReceiver);
		
		registerReceiver(mKey1.mReceiver, mKey1.makeBackgroundIntenFilter());
		if(mKeyGuardProBLEService != null) {
			// A connected key keeps its service in the foreground so the link survives without the
			// activity. Otherwise stopForeground(true) also removes its notification.
			if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION))
				mKeyGuardProBLEService.setUpAsForeground();
			else
				mKeyGuardProBLEService.stopForeground(true);
		}
		// isFinishing() is true only when the activity is closing for good, not when it is being
		// recreated. Only then is the connection moved to the background interval and this key's
		// resources released.
		if (isFinishing()) {
			if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION))
				mKeyGuardProBLEService.changeConnectionInterval(ADDRESS_FOR_CONNECTION, DKBLEAttributes.CONNECTION_INTERVAL_IN_BACKGROUND);

			// When finishing, the background registration from above is removed too, along with
			// the service binding and the geofence receiver registered in onResume.
			unregisterReceiver(mKey1.mReceiver);
			unbindService(mKey1.mBLEServiceConnection);
			unregisterReceiver(mKey1.mGeofenceReceiver);
			
			// close audio play
			if( mKey1.mp != null ) {
				mKey1.mp.release();
				mKey1.mp = null;
			}
			// close dialog
			if (mKey1.mAlertDialog != null) {
				mKey1.mAlertDialog.dismiss();
			}
			mKey1 = null;
			finish();
		}
		
		// Key 2
		unregisterReceiver(mKey2.mReceiver);
		
		registerReceiver(mKey2.mReceiver, mKey2.makeBackgroundIntenFilter());
		if(mKeyGuardProBLEService2 != null) {
			if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2))
				mKeyGuardProBLEService2.setUpAsForeground();
			else
				mKeyGuardProBLEService2.stopForeground(true);
		}
		if (isFinishing()) {
			if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2))
				mKeyGuardProBLEService2.changeConnectionInterval(ADDRESS_FOR_CONNECTION_2, DKBLEAttributes.CONNECTION_INTERVAL_IN_BACKGROUND);

			unregisterReceiver(mKey2.mReceiver);
			unbindService(mKey2.mBLEServiceConnection);
			unregisterReceiver(mKey2.mGeofenceReceiver);
			
			// close audio play
			if( mKey2.mp != null ) {
				mKey2.mp.release();
				mKey2.mp = null;
			}
			// close dialog
			if (mKey2.mAlertDialog != null) {
				mKey2.mAlertDialog.dismiss();
			}
			mKey2 = null;
			finish();
		}
		
		if(Build.VERSION.SDK_INT >= 24) {
			mKeyGuardProBLEService.onDestroy();
			mKeyGuardProBLEService2.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		isToOtherPage = false;
		// ////////////////////////////////////////////////////////////////////
		// Ensures Bluetooth is enabled on the device.
		// If Bluetooth is not currently enabled,fire an intent to display a
		// dialog asking the user to grant permission to enable it.
		if (!mBtAdapter.isEnabled()) {
			if (!mBtAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The user's answer arrives in onActivityResult, where a cancel closes the
				// activity.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		
		// Key 1
		bindService(mKey1.gattServiceIntent, mKey1.mBLEServiceConnection, Context.BIND_AUTO_CREATE);
		// mReceiver was registered in onCreate or in the previous onResume, so there is always a
		// registration to remove here. Unregistering a receiver that is not registered throws
		// IllegalArgumentException, so that earlier registration must stay.
		unregisterReceiver(mKey1.mReceiver);
		// ////////////////////////////////////////////////////////////////
		// ** Register the BroadcastReceiver **
		// ////////////////////////////////////////////////////////////////
		registerReceiver(mKey1.mReceiver, KeyGuardProBLEService.makeGattUpdateIntentFilter());
		// The geofence receiver is registered on every resume and unregistered only when the
		// activity finishes.
		registerReceiver(mKey1.mGeofenceReceiver, mKey1.mIntentFilter);
		mKey1.updateUI();

		CHANGEINTERVAL = true;
		
		// Key 2
		bindService(mKey2.gattServiceIntent, mKey2.mBLEServiceConnection, Context.BIND_AUTO_CREATE);
		unregisterReceiver(mKey2.mReceiver);
		// ////////////////////////////////////////////////////////////////
		// ** Register the BroadcastReceiver **
		// ////////////////////////////////////////////////////////////////
		registerReceiver(mKey2.mReceiver, com.velrobex.DKBLEService2.KeyGuardProBLEService.makeGattUpdateIntentFilter());
		registerReceiver(mKey2.mGeofenceReceiver, mKey2.mIntentFilter);
		mKey2.updateUI();
	}

	// ////////////////////////////////////////////////////////////////////
	// Service Control
	// ////////////////////////////////////////////////////////////////////
	private void initBleService() {
		Log.d(TAG, "initBleService");
		mKey1.gattServiceIntent = new Intent(this, KeyGuardProBLEService.class);
		// The service is started, not only bound, so it keeps running after unbindService in
		// onDestroy.
		startService(mKey1.gattServiceIntent);

		mKey2.gattServiceIntent = new Intent(this, com.velrobex.DKBLEService2.KeyGuardProBLEService.class);
		startService(mKey2.gattServiceIntent);
	}

	// ////////////////////////////////////////////////////////////////////
	// Result Control
	// ////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		} else
			return;
	}

	// ////////////////////////////////////////////////////////////////////
	// Init UI Control
	// ////////////////////////////////////////////////////////////////////
	private void initUI() {
		display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;
		// Everything is laid out against a 640x920 design and scaled by the smaller axis ratio, so
		// scaled items fit both ways. On 1080x1920, ratioX = 1.6875 and ratioY ≈ 2.087, so ratio =
		// 1.6875 and a 50-unit icon becomes 84 px.
		ratioX = (float) width / (float) BASE_WIDTH;
		ratioY = (float) height / (float) BASE_HEIGHT;
		if (ratioX < ratioY)
			ratio = ratioX;
		else
			ratio = ratioY;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.keypage,
				null);
		Layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The key page starts hidden and sits over the rest of the "all" layout. The slide-out
		// button hides it again.
		Layout.setVisibility(View.GONE);
		ImageView slideout = (ImageView) Layout
				.findViewById(R.id.slide_out_keypage);
		LayoutParams layoutparams_slideout = new LayoutParams(
				(int) (50 * ratio), (int) (50 * ratio));
		layoutparams_slideout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutparams_slideout
				.setMargins(
						0,
						(int) (((height - BASE_HEIGHT * ratio) / 4.0) + 10 * 1.85 * ratio),
						0, 0);
		slideout.setLayoutParams(layoutparams_slideout);

		RelativeLayout title = (RelativeLayout) Layout
				.findViewById(R.id.keypage_main_title);
		LinearLayout.LayoutParams layoutparams_title = new LinearLayout.LayoutParams(
				(int) (560 * ratio), (int) (100 * ratioY));
		title.setLayoutParams(layoutparams_title);

		ImageView option = (ImageView) Layout.findViewById(R.id.keypage_option);
		LayoutParams layoutparams_option = new LayoutParams(
				(int) (90 * ratio), (int) (90 * ratio));
		layoutparams_option.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_option.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		option.setLayoutParams(layoutparams_option);

		TextView title_name = (TextView) Layout.findViewById(R.id.keypage_title);
		LayoutParams layoutparams_title_name = new LayoutParams(
				(int) (250 * ratio), (int) (64 * ratio));
		layoutparams_title_name.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_title_name.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams_title_name.setMargins(25, 0, 0, 0);
		title_name.setLayoutParams(layoutparams_title_name);

		ImageView addKeyButon = (ImageView) Layout.findViewById(R.id.addKeyButon);
		LayoutParams layoutparams_button = new LayoutParams((int) (60 * ratio),
				(int) (60 * ratio));
		layoutparams_button.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_button.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams_button.setMargins(25, 0, 0, 0);
		addKeyButon.setLayoutParams(layoutparams_button);

		RelativeLayout key = (RelativeLayout) Layout.findViewById(R.id.keypage_key);
		LinearLayout.LayoutParams layoutparams_key = new LinearLayout.LayoutParams(
				(int) (560 * ratio), (int) (100 * ratioY));
		key.setLayoutParams(layoutparams_key);

		ImageView key_sign = (ImageView) Layout.findViewById(R.id.keyindicator);
		LayoutParams layoutparams_keysign = new LayoutParams((int) (60 * ratio),
				(int) (60 * ratio));
		layoutparams_keysign.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_keysign.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams_keysign.setMargins(25, 0, 0, 0);
		key_sign.setLayoutParams(layoutparams_keysign);

		TextView key_name = (TextView) Layout.findViewById(R.id.key_name);

		LayoutParams layoutparams_name = new LayoutParams((int) (240 * ratio),
				(int) (80 * ratio));
		layoutparams_name.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_name.addRule(RelativeLayout.CENTER_HORIZONTAL);
		key_name.setLayoutParams(layoutparams_name);
		key_name.setTextColor(Color.BLACK);
		key_name.setTextSize(25);

		String kname = getDataKey1_Name();
		key_name.setText(kname);

		ImageView ibattery = (ImageView) Layout.findViewById(R.id.ivBattery);
		LayoutParams layoutparams_battery = new LayoutParams((int) (78 * ratio),
				(int) (40 * ratio));
		layoutparams_battery.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_battery.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ibattery.setLayoutParams(layoutparams_battery);

		// /////////////////////////////////////////////////////////////////
		// add another button for 2nd device
		// /////////////////////////////////////////////////////////////////
		ImageView addKeyButon2 = (ImageView) Layout.findViewById(R.id.addKeyButon2);
		LayoutParams layoutparams_button2 = new LayoutParams((int) (60 * ratio),
				(int) (60 * ratio));
		layoutparams_button2.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_button2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams_button2.setMargins(25, 0, 0, 0);
		addKeyButon2.setLayoutParams(layoutparams_button2);

		RelativeLayout key2 = (RelativeLayout) Layout.findViewById(R.id.keypage_key2);
		LinearLayout.LayoutParams layoutparams_key2 = new LinearLayout.LayoutParams(
				(int) (560 * ratio), (int) (100 * ratioY));
		key2.setLayoutParams(layoutparams_key2);

		ImageView key_sign_2 = (ImageView) Layout.findViewById(R.id.keyindicator2);
		LayoutParams layoutparams_keysign_2 = new LayoutParams((int) (60 * ratio),
				(int) (60 * ratio));
		layoutparams_keysign_2.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_keysign_2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams_keysign_2.setMargins(25, 0, 0, 0);
		key_sign_2.setLayoutParams(layoutparams_keysign_2);

		TextView key_name_2 = (TextView) Layout.findViewById(R.id.key_name2);

		LayoutParams layoutparams_name_2 = new LayoutParams((int) (240 * ratio),
				(int) (80 * ratio));
		layoutparams_name_2.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_name_2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		key_name_2.setLayoutParams(layoutparams_name_2);
		key_name_2.setTextColor(Color.BLACK);
		key_name_2.setTextSize(25);

		String secondkname = getDataKey2_Name();
		key_name_2.setText(secondkname);

		ImageView ibattery_2 = (ImageView) Layout.findViewById(R.id.ivBattery2);
		LayoutParams layoutparams_battery_2 = new LayoutParams((int) (78 * ratio),
				(int) (40 * ratio));
		layoutparams_battery_2.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams_battery_2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ibattery_2.setLayoutParams(layoutparams_battery_2);

		// ///////////////////// end //////////////////////////////////////

		RelativeLayout AllLayout = (RelativeLayout) inflater.inflate(
				R.layout.all, null);
		AllLayout.addView(Layout);

		setContentView(AllLayout);
	}

	private void initButton() {
		final LinearLayout Layout = (LinearLayout) findViewById(R.id.keypage);

		final ImageView slideout = (ImageView) findViewById(R.id.slide_out_keypage);
		final Animation myAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_out);
		slideout.setOnClickListener(v -> {
			Log.d(TAG, "Dana_UI initButton: ");
			// setFillAfter keeps the last animation frame on screen after the slide-out ends.
			myAnimation.setFillAfter(true);
			Layout.setVisibility(View.GONE);
			Layout.setClickable(false);
			Layout.setAnimation(myAnimation);
			Layout.animate();
			myAnimation.start();
		});

		final ImageView addkey_1 = (ImageView) findViewById(R.id.addKeyButon);
		// Tapping "add" while key 1 is idle works like tapping its power button. While it is
		// connected or scanning the tap does nothing.
		addkey_1.setOnClickListener(v -> {
			//do nothing while key 1 is connected or scanning
			if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION) || mKeyGuardProBLEService.isScanning()) {
			} else {
				BleKeyButton pp = findViewById(R.id.ivPower);
				pp.performClick();
			}
		});

		/* key 2 add button*/
		final ImageView addkey_2 = (ImageView) findViewById(R.id.addKeyButon2);
		addkey_2.setOnClickListener(v -> {
			//do nothing while key 2 is connected or scanning
			if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2) || mKeyGuardProBLEService2.isScanning()) {
			}
			else {
				BleKeyButton pp = findViewById(R.id.ivPower2);
				pp.performClick();
			}
		});

		final ImageView indicator_1 = (ImageView) findViewById(R.id.keyindicator);
		// This shows key 1's control panel, hides key 2's, and then closes the key page through
		// the slide-out button's handler.
		indicator_1.setOnClickListener(v -> {
			RelativeLayout main_1 = findViewById(R.id.main);
			RelativeLayout main_2 = findViewById(R.id.main2);
			main_1.setVisibility(View.VISIBLE);
			main_2.setVisibility(View.GONE);
			ImageView slideoutButton = findViewById(R.id.slide_out_keypage);
			slideoutButton.performClick();
		});

		final ImageView indicator_2 = (ImageView) findViewById(R.id.keyindicator2);
		indicator_2.setOnClickListener(v -> {
			RelativeLayout main_1 = findViewById(R.id.main);
			RelativeLayout main_2 = findViewById(R.id.main2);
			main_1.setVisibility(View.GONE);
			main_2.setVisibility(View.VISIBLE);
			ImageView slideoutButton = findViewById(R.id.slide_out_keypage);
			slideoutButton.performClick();
		});

		final TextView key_name = (TextView) findViewById(R.id.key_name);
		key_name.setOnClickListener(v -> {
			if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
				TextView tvName = findViewById(R.id.tvDeviceName);
				tvName.performClick();
			}
		});

		final TextView key_name_2 = (TextView) findViewById(R.id.key_name2);
		key_name_2.setOnClickListener(v -> {
			if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
				TextView tvName_2 = findViewById(R.id.tvDeviceName2);
				tvName_2.performClick();
			}
		});

		final ImageView clear_pair = (ImageView) findViewById(R.id.keypage_option);
		clear_pair.setOnClickListener(v -> {
			final ImageView x_button = (ImageView) findViewById(R.id.key_subKeyButon);
			final ImageView x_button_2 = (ImageView) findViewById(R.id.key_subKeyButon2);
			ImageView battery = (ImageView) findViewById(R.id.ivBattery);
			ImageView battery2 = (ImageView) findViewById(R.id.ivBattery2);
			// This toggles clear mode. If either clear button is showing, both are hidden and the
			// battery icons come back. Otherwise a clear button appears only for a key with a
			// non-empty saved name.
			if (x_button.getVisibility() == View.VISIBLE || x_button_2.getVisibility() == View.VISIBLE) {
				x_button.setVisibility(View.INVISIBLE);
				x_button_2.setVisibility(View.INVISIBLE);
				battery.setVisibility(View.VISIBLE);
				battery2.setVisibility(View.VISIBLE);
			} else {
				if(!getDataKey1_Name().equals("")) {
					x_button.setVisibility(View.VISIBLE);
					battery.setVisibility(View.INVISIBLE);
				}
				if(!getDataKey2_Name().equals("")) {
					x_button_2.setVisibility(View.VISIBLE);
					battery2.setVisibility(View.INVISIBLE);
				}
			}
		});

		//clear buttons
		final ImageView clear_button_1 = (ImageView) findViewById(R.id.key_subKeyButon);
		final ImageView clear_button_2 = (ImageView) findViewById(R.id.key_subKeyButon2);
		final ImageView battery_1 = (ImageView) findViewById(R.id.ivBattery);
		final ImageView battery_2 = (ImageView) findViewById(R.id.ivBattery2);

		//key 1 clear button listener
		clear_button_1.setOnClickListener(v -> {
			mKey1.turnoffPowerBtn();
			clear_button_1.setVisibility(View.INVISIBLE);
			clear_button_2.setVisibility(View.INVISIBLE);
			battery_1.setVisibility(View.VISIBLE);
			battery_2.setVisibility(View.VISIBLE);
			// The address and the saved name and MAC are emptied. An empty saved name is what the
			// option button checks to treat this slot as having no key.
			ADDRESS_FOR_CONNECTION = "";
			saveDataKey1("", "");
			mKey1.updateKeyPageUI(KeyStauts.DISCONNECTED);
		});

		//key 2 clear button listener
		clear_button_2.setOnClickListener(v -> {
			mKey2.turnoffPowerBtn();
			clear_button_1.setVisibility(View.INVISIBLE);
			clear_button_2.setVisibility(View.INVISIBLE);
			battery_1.setVisibility(View.VISIBLE);
			battery_2.setVisibility(View.VISIBLE);
			// Same as key 1's clear, but only key 2's address and preferences are reset. Both
			// clear buttons are still hidden.
			ADDRESS_FOR_CONNECTION_2 = "";
			saveDataKey2("", "");
			mKey2.updateKeyPageUI(KeyStauts.DISCONNECTED);
		});
	}

	// /////////////////////////////////////////////////////////////////////
	// Keys Common Functions (1.name, 2.MAC)
	// /////////////////////////////////////////////////////////////////////
	final void saveDataKey1(String name, String mac_address) {
		SharedPreferences mSharedPreferences = getSharedPreferences("KEY_1_INFO",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("KEY_INFO_NAME", name);
		editor.putString("KEY_INFO_MAC", mac_address);
		editor.commit();
		Log.d(TAG, "saveDataKey1: " + name + "/" + mac_address);
	}

	private void saveDataKey2(String name, String mac_address) {
		SharedPreferences mSharedPreferences = getSharedPreferences("KEY_2_INFO",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("KEY_INFO_NAME", name);
		editor.putString("KEY_INFO_MAC", mac_address);
		editor.commit();
		Log.d(TAG, "saveDataKey2: " + name + "/" + mac_address);
	}
}
