/*
 * Runs a screen for two Bluetooth LE keys: the activity hosts two inner controllers, KEY1 and
 * KEY2, each bound to its own KeyGuardProBLEService class and drawing its own main page, plus a
 * shared key page that lists both keys. Service broadcasts reach each controller's mReceiver,
 * which redraws views, restarts scans and shows update, alarm and safe-zone dialogs. The static
 * ADDRESS_FOR_CONNECTION fields carry each key's MAC between the activity, the controllers and the
 * SharedPreferences that getDataKey1_Name and getDataKey2_Name read. onCreate must build the
 * layout before the controllers. onResume binds services and re-registers receivers, and onDestroy
 * moves receivers to a smaller background filter.
 */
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
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.SeekBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.base.CharMatcher;
import com.velrobex.DKBLEService2.KeyGuardProProfile;
import com.velrobex.DKBLEService2.Util;
import java.util.Collections;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;

public class MainControlActivity extends Activity implements
		EasyPermissions.PermissionCallbacks,
		EasyPermissions.RationaleCallbacks {

	public static final String TAG = "MainControlActivity";
	/**
	 * Design screen size in pixels that every view size is scaled from; initUI divides the real
	 * display size by these two values to get ratioX and ratioY.
	 */
	final int BASE_WIDTH = 640;
	final int BASE_HEIGHT = 920;

	private static final int PERMISSION_REQUEST_FINE_LOCATION_PERM = 111;
	private static final int PERMISSION_REQUEST_CAMERA_AND_STORAGE_PERM_KEY_1 = 112;
	private static final int PERMISSION_REQUEST_CAMERA_AND_STORAGE_PERM_KEY_2 = 113;

	/**
	 * Requested together and checked together: hasCameraAndStoragePermission is true only when
	 * both are held, and the camera page opens only then.
	 */
	private static final String[] CAMERA_AND_STORAGE = {
			android.Manifest.permission.CAMERA,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Shared by both keys. onResume raises it, and the first updateUI of either key that reaches
	 * its interval step asks its service for the foreground connection interval and lowers it, so
	 * at most one key sends that request per raise.
	 */
	static boolean CHANGEINTERVAL = false;
	/**
	 * MAC address that every key 1 service call uses; an empty string means no key is selected.
	 * getDataKey1_Name fills it from preferences, the service connection falls back to the last
	 * active peripheral, the ready broadcast sets it from the device, and turnoffPowerBtn, the
	 * clear button and a manual disconnect empty it.
	 */
	static String ADDRESS_FOR_CONNECTION = "";
	/**
	 * Key 2's address, kept the same way as ADDRESS_FOR_CONNECTION but through getDataKey2_Name,
	 * KEY2's service connection and KEY2's broadcasts.
	 */
	static String ADDRESS_FOR_CONNECTION_2 = "";

	/**
	 * Display size and scale factors against the 640 by 920 design. ratio is the smaller of ratioX
	 * and ratioY, so square elements keep their shape and still fit the narrower direction; some
	 * heights use ratioY alone and stretch on tall screens.
	 */
	private int width;
	private int height;
	private float ratioX;
	private float ratioY;
	private float ratio;
	private Display display;

	/**
	 * Notification channel ids, one per key service, created on Android O and later; both channels
	 * get the app name as their visible name.
	 */
	final public static String SERVICE_CHANNEL_ID_1 = "111";
	final public static String SERVICE_CHANNEL_ID_2 = "112";

	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult looks for it to react to a
	 * refusal.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	// ///////////////////////////////////////////////////////////////////////
	// keys, separated into two views
	// ///////////////////////////////////////////////////////////////////////
	private KEY1 mKey1;
	/**
	 * Both controllers are created in onCreate and used by every lifecycle callback; onDestroy
	 * sets each to null when the activity is finishing, after its cleanup.
	 */
	private KEY2 mKey2;

	/**
	 * Application context rather than the activity, used for drawable lookups through getResId and
	 * for loading animations in both controllers.
	 */
	Context mContext = null;

	/**
	 * Set by each controller's ServiceConnection when its bind completes and set back to null only
	 * when the service is lost. They stay null until the first bind from onResume connects.
	 */
	KeyGuardProBLEService mKeyGuardProBLEService = null;
	private com.velrobex.DKBLEService2.KeyGuardProBLEService mKeyGuardProBLEService2 = null;

	/**
	 * Null only on a device without Bluetooth; onDestroy uses that to know that onCreate returned
	 * before making the controllers.
	 */
	private BluetoothAdapter mBtAdapter = null;

	/**
	 * Main-thread handler shared by both keys for delayed work: the power button refresh, the
	 * one-second pin check and the alarm animation stop. removeCallbacks matches the Runnable
	 * object, so one key's call never cancels the other key's posts.
	 */
	private Handler mHandler = new Handler();

	//// ** Geofencing ** ////
	List<Geofence> mCurrentGeofences;
	/**
	 * Client for the Google Play services geofencing API; both keys' safe-zone dialogs add and
	 * remove geofences through it.
	 */
	private GeofencingClient mGeofencingClient;
	/**
	 * Cached by getGeofencePendingIntent so every add request reports to the same service intent.
	 */
	private PendingIntent mGeofencePendingIntent;
	/**
	 * Starts empty and is read only by the no-argument getGeofencingRequest; the safe-zone dialogs
	 * build their requests from mCurrentGeofences instead.
	 */
	private List<Geofence> mGeofenceList = new ArrayList<Geofence>();

	/**
	 * Raised when the location or camera page opens and lowered again by onStart and onResume.
	 * While it is raised, KEY1's findmeAlarm returns without sound or dialog.
	 */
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

		// The application context outlives this activity, so resource lookups and animations made
		// through it do not hold the activity.
		mContext = this.getApplicationContext();

		// ////////////////////////////////////////////////////////////////////
		// * Get BluetoothAdapter *
		// ////////////////////////////////////////////////////////////////////
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null when the device has no Bluetooth. Returning here leaves
		// mKey1 and mKey2 null, which is why onDestroy checks mBtAdapter before touching them.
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

		// NotificationChannel exists only from API 26, hence this check and the @TargetApi on
		// createNotificationChannel. Creating a channel whose id already exists does not add a
		// second one, so repeating it on every onCreate is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(SERVICE_CHANNEL_ID_1);
			createNotificationChannel(SERVICE_CHANNEL_ID_2);
		}

		// initUI sets the content view with the key page inside the R.id.all root, and initButton
		// looks its views up by id. Both must run before the controllers, whose initUI appends
		// each key's page to that same root and whose init wires listeners on it.
		initUI();
		initButton();

		// ////////////////////////////////////////////////////////////////
		// open up key1 bluetooth & init variables
		// ////////////////////////////////////////////////////////////////
		mKey1 = new KEY1();
		// initUI inflates key 1's page and init looks up its views by id, so the order initUI then
		// init is required.
		mKey1.initUI();
		mKey1.init();

		// ////////////////////////////////////////////////////////////////
		// open up key2 bluetooth & init variables
		// ////////////////////////////////////////////////////////////////
		mKey2 = new KEY2();
		// Key 2 is built after key 1, so its page is appended after key 1's in R.id.all and its
		// init replaces the shared mCurrentGeofences once more.
		mKey2.initUI();
		mKey2.init();

		/* Service */
		initBleService();

		// ////////////////////////////////////////////////////////////////
		// ** Register the BroadcastReceiver **
		// ////////////////////////////////////////////////////////////////
		registerReceiver(mKey1.mReceiver, KeyGuardProBLEService.makeGattUpdateIntentFilter());
		// Both GATT receivers are registered here with the full filters from each service class;
		// onResume removes and registers them again on every resume.
		registerReceiver(mKey2.mReceiver, com.velrobex.DKBLEService2.KeyGuardProBLEService.makeGattUpdateIntentFilter());

		// ////////////////////////////////////////////////////////////////
		// ** Check location service opened **
		// ////////////////////////////////////////////////////////////////
		checkLocation();
	}

	/**
	 * Registers one high-importance channel with lights, vibration and badge on; notifications
	 * posted under this id get those settings.
	 */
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
	 * Builds the PendingIntent once and returns the cached one afterwards, so every addGeofences
	 * call reports to ReceiveTransitionsIntentService through the same intent. FLAG_UPDATE_CURRENT
	 * keeps a matching PendingIntent and replaces its extras.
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
	 * INITIAL_TRIGGER_ENTER and INITIAL_TRIGGER_EXIT make the client report a transition right
	 * away when the device is already inside or already outside a fence at the moment it is added.
	 */
	private GeofencingRequest getGeofencingRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER |
				GeofencingRequest.INITIAL_TRIGGER_EXIT);
		builder.addGeofences(mGeofenceList);
		return builder.build();
	}

	/**
	 * Same request from a caller's list. The add dialogs pass mCurrentGeofences, so each request
	 * re-sends every geofence collected so far, not just the new one.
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
		// Any running scan is stopped for both keys whenever the screen leaves the foreground. A
		// key that is neither connected nor disconnected automatically, that is, one the user
		// turned off, also has its power button drawn in the off state.
		if(mKeyGuardProBLEService != null) {
			mKeyGuardProBLEService.stopScanForPeripheral();
			//Turn off power button after a manual disconnect
			if(!mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION) && mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION)) {
				mKey1.turnoffPowerBtn();
			}
		}
		// The pairing prompt is dismissed for both keys even when the service was not bound yet,
		// so it does not stay over another screen.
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
		// Coming back from the location or camera page lowers the flag, so find-me presses show
		// their popup again.
		isToOtherPage = false;
	}

	@Override
	public void onDestroy() {
		// Without Bluetooth, onCreate returned before the keys were made.
		if (mBtAdapter == null) {
			super.onDestroy();
			return;
		}
		// Key 1
		unregisterReceiver(mKey1.mReceiver);
		
		// The receiver gets back only the four connection actions. When the activity is not
		// finishing it stays registered this way, so connect, disconnect, connecting and found
		// broadcasts still reach it after the screen is torn down.
		registerReceiver(mKey1.mReceiver, mKey1.makeBackgroundIntenFilter());
		if(mKeyGuardProBLEService != null) {
			// A connected key keeps its service in the foreground so it keeps running; otherwise
			// stopForeground(true) takes the service out of the foreground and removes its
			// notification.
			if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION))
				mKeyGuardProBLEService.setUpAsForeground();
			else
				mKeyGuardProBLEService.stopForeground(true);
		}
		// Only when the activity is really closing: slow the link to the background interval,
		// remove the receiver registered just above, unbind, drop the geofence receiver, free the
		// alarm player and close the alarm dialog.
		if (isFinishing()) {
			if (mKeyGuardProBLEService != null && mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION))
				mKeyGuardProBLEService.changeConnectionInterval(ADDRESS_FOR_CONNECTION, DKBLEAttributes.CONNECTION_INTERVAL_IN_BACKGROUND);

			// Unbinding does not stop the service, since initBleService started it with
			// startService; it keeps running after the screen closes.
			unregisterReceiver(mKey1.mReceiver);
			unbindService(mKey1.mBLEServiceConnection);
			// The geofence receiver is on the LocalBroadcastManager, not the context, so it has to
			// be removed there.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mKey1.mGeofenceReceiver);
			
			// close audio play
			if( mKey1.mp != null ) {
				// release frees the player's native resources; null tells findmeAlarm and the
				// dialog callbacks that no alarm is pending.
				mKey1.mp.release();
				mKey1.mp = null;
			}
			// close dialog
			if (mKey1.mAlertDialog != null) {
				// Dismissing here keeps the find-me dialog from outliving the window of the
				// activity being destroyed.
				mKey1.mAlertDialog.dismiss();
			}
			// mKey1 becomes null here, so nothing after this point may use it; the key 2 block
			// below touches only mKey2.
			mKey1 = null;
			finish();
		}
		
		// Key 2
		unregisterReceiver(mKey2.mReceiver);
		
		// Same background switch for key 2: its receiver keeps only the four connection actions
		// and its service stays in the foreground only while key 2 is connected.
		registerReceiver(mKey2.mReceiver, mKey2.makeBackgroundIntenFilter());
		if(mKeyGuardProBLEService2 != null) {
			if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2))
				mKeyGuardProBLEService2.setUpAsForeground();
			else
				mKeyGuardProBLEService2.stopForeground(true);
		}
		// Key 2's cleanup on finish mirrors key 1's: background interval, receiver, binding,
		// geofence receiver, player and dialog.
		if (isFinishing()) {
			if (mKeyGuardProBLEService2 != null && mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2))
				mKeyGuardProBLEService2.changeConnectionInterval(ADDRESS_FOR_CONNECTION_2, DKBLEAttributes.CONNECTION_INTERVAL_IN_BACKGROUND);

			unregisterReceiver(mKey2.mReceiver);
			unbindService(mKey2.mBLEServiceConnection);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mKey2.mGeofenceReceiver);
			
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
		
		// Only when the app closes; a recreated activity finds its services as they were.
		if(Build.VERSION.SDK_INT >= 24 && isFinishing()) {
			if (mKeyGuardProBLEService != null)
				mKeyGuardProBLEService.onDestroy();
			if (mKeyGuardProBLEService2 != null)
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
				// The answer arrives in onActivityResult, which closes the activity if the user
				// cancels.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		
		// Key 1
		bindService(mKey1.gattServiceIntent, mKey1.mBLEServiceConnection, Context.BIND_AUTO_CREATE);
		// Binding happens on every resume, while unbinding happens only when the activity
		// finishes. The connection callback arrives later, so updateUI below may still find a null
		// service and return early; the callback then redraws.
		unregisterReceiver(mKey1.mReceiver);
		// ////////////////////////////////////////////////////////////////
		// ** Register the BroadcastReceiver **
		// ////////////////////////////////////////////////////////////////
		registerReceiver(mKey1.mReceiver, KeyGuardProBLEService.makeGattUpdateIntentFilter());
		// The geofence receiver is registered once, as the previous resume's registration is
		// removed first, and unregistered only when the activity finishes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mKey1.mGeofenceReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mKey1.mGeofenceReceiver, mKey1.mIntentFilter);
		// With the service still null this only clears UPDATEUILOCK; the service connection then
		// calls updateUI itself.
		mKey1.updateUI();

		// Raised after KEY1's updateUI and before KEY2's, so on this resume KEY2 is the first that
		// can use it. KEY1 uses it on a later updateUI only when KEY2's call did not reach its
		// interval step.
		CHANGEINTERVAL = true;
		
		// Key 2
		bindService(mKey2.gattServiceIntent, mKey2.mBLEServiceConnection, Context.BIND_AUTO_CREATE);
		// Key 2's receivers get the same remove-and-register treatment as key 1's, with the second
		// service class's filter.
		unregisterReceiver(mKey2.mReceiver);
		// ////////////////////////////////////////////////////////////////
		// ** Register the BroadcastReceiver **
		// ////////////////////////////////////////////////////////////////
		registerReceiver(mKey2.mReceiver, com.velrobex.DKBLEService2.KeyGuardProBLEService.makeGattUpdateIntentFilter());
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mKey2.mGeofenceReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mKey2.mGeofenceReceiver, mKey2.mIntentFilter);
		mKey2.updateUI();
	}

	// ////////////////////////////////////////////////////////////////////
	// Service Control
	// ////////////////////////////////////////////////////////////////////
	private void initBleService() {
		Log.d(TAG, "initBleService");
		// Starting each service explicitly keeps it alive independent of bindings. The intents are
		// kept in the controllers because onResume binds with the same intents.
		mKey1.gattServiceIntent = new Intent(this, KeyGuardProBLEService.class);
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
			// Only a cancelled enable-Bluetooth request closes the screen; RESULT_OK and every
			// other request code just return.
			finish();
			return;
		} else
			return;
	}

	// ////////////////////////////////////////////////////////////////////
	// Init UI Control
	// ////////////////////////////////////////////////////////////////////
	private void initUI() {
		// Scales the key page from the 640 by 920 design. On a 1080 by 1920 display, ratioX is
		// 1.6875 and ratioY about 2.087, so ratio is 1.6875. Square elements use ratio; the row
		// heights use ratioY.
		display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;
		ratioX = (float) width / (float) BASE_WIDTH;
		ratioY = (float) height / (float) BASE_HEIGHT;
		// The smaller factor wins so a scaled element fits both directions; in the example above,
		// width limits the scale.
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
		// Built hidden; a page icon on either key's main page slides it in and the slide-out arrow
		// hides it again.
		Layout.setVisibility(View.GONE);
		ImageView slideout = (ImageView) Layout
				.findViewById(R.id.slide_out_keypage);
		LayoutParams layoutparams_slideout = new LayoutParams(
				(int) (50 * ratio), (int) (50 * ratio));
		layoutparams_slideout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Top margin example with height 1920 and ratio 1.6875: (1920 - 1552.5) / 4 is about 91.9
		// and 10 * 1.85 * 1.6875 about 31.2, so the arrow sits 123 px from the top, a quarter of
		// the vertical slack plus a scaled gap.
		layoutparams_slideout
				.setMargins(
						0,
						(int) (((height - BASE_HEIGHT * ratio) / 4.0) + 10 * 1.85 * ratio),
						0, 0);
		slideout.setLayoutParams(layoutparams_slideout);

		RelativeLayout title = (RelativeLayout) Layout
				.findViewById(R.id.keypage_main_title);
		// Title and key rows are 560*ratio wide but 100*ratioY high, so on tall screens the rows
		// gain height without gaining width.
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
		// The 25 px left margins are raw pixels and do not scale with ratio, unlike the sizes.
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
		// setTextSize(25) is in sp, so the label text follows the user's font scale rather than
		// ratio.
		key_name.setTextColor(Color.BLACK);
		key_name.setTextSize(25);

		// getDataKey1_Name also loads ADDRESS_FOR_CONNECTION from the stored MAC, so key 1's
		// address is known from the first screen build, before its service connects.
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

		// Same for key 2: the stored name fills the row and ADDRESS_FOR_CONNECTION_2 is loaded
		// from KEY_2_INFO.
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
		// The key page is the first child of R.id.all; each controller's initUI appends its page
		// later, so the key page starts beneath them and is raised with bringToFront when opened.
		AllLayout.addView(Layout);

		// The content view set here is the root the controllers look up by R.id.all.
		setContentView(AllLayout);
	}

	private void initButton() {
		// Wires the key page: closing it, the add and indicator icons that hand off to each key's
		// main page, the name labels that open the rename dialog, and an edit mode that swaps
		// battery icons for clear buttons. Several listeners call performClick on views the
		// controllers add later, so they work only after both controllers' initUI ran.
		final LinearLayout Layout = (LinearLayout) findViewById(R.id.keypage);

		final ImageView slideout = (ImageView) findViewById(R.id.slide_out_keypage);
		final Animation myAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_out);
		// Hides the key page, stops it from taking clicks and plays the slide-out animation with
		// its last frame kept.
		slideout.setOnClickListener(v -> {
			Log.d(TAG, "Dana_UI initButton: ");
			myAnimation.setFillAfter(true);
			Layout.setVisibility(View.GONE);
			Layout.setClickable(false);
			Layout.setAnimation(myAnimation);
			Layout.animate();
			myAnimation.start();
		});

		final ImageView addkey_1 = (ImageView) findViewById(R.id.addKeyButon);
		// Pressing add for key 1 does nothing while key 1 is connected or its service is scanning;
		// otherwise it clicks key 1's power button, which starts a scan. It calls the service
		// directly, so the bind must have completed.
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
		// Same for key 2: its power button is clicked only when key 2 is neither connected nor
		// scanning.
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
		// Shows key 1's page, hides key 2's, then closes the key page by clicking the slide-out
		// arrow, so choosing a key takes one tap.
		indicator_1.setOnClickListener(v -> {
			RelativeLayout main_1 = findViewById(R.id.main);
			RelativeLayout main_2 = findViewById(R.id.main2);
			main_1.setVisibility(View.VISIBLE);
			main_2.setVisibility(View.GONE);
			ImageView slideoutButton = findViewById(R.id.slide_out_keypage);
			slideoutButton.performClick();
		});

		final ImageView indicator_2 = (ImageView) findViewById(R.id.keyindicator2);
		// Mirror of the key 1 indicator: key 2's page becomes visible and the key page closes.
		indicator_2.setOnClickListener(v -> {
			RelativeLayout main_1 = findViewById(R.id.main);
			RelativeLayout main_2 = findViewById(R.id.main2);
			main_1.setVisibility(View.GONE);
			main_2.setVisibility(View.VISIBLE);
			ImageView slideoutButton = findViewById(R.id.slide_out_keypage);
			slideoutButton.performClick();
		});

		final TextView key_name = (TextView) findViewById(R.id.key_name);
		// Only while key 1 is connected, a tap on its name forwards to tvDeviceName, whose
		// listener from KEY1.init opens the rename dialog.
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
		// Toggles edit mode. If either clear button shows, both are hidden and both battery icons
		// return; otherwise a clear button replaces the battery icon only for a key with a stored
		// name, so an empty slot never gets one.
		clear_pair.setOnClickListener(v -> {
			final ImageView x_button = (ImageView) findViewById(R.id.key_subKeyButon);
			final ImageView x_button_2 = (ImageView) findViewById(R.id.key_subKeyButon2);
			ImageView battery = (ImageView) findViewById(R.id.ivBattery);
			ImageView battery2 = (ImageView) findViewById(R.id.ivBattery2);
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
			// Forgets key 1: disconnect, leave edit mode on both rows, empty the address and blank
			// the stored name and MAC. The preferences are blanked before updateKeyPageUI because
			// its DISCONNECTED branch reloads the address from them and shows the add icon when
			// the name is empty.
			mKey1.turnoffPowerBtn();
			clear_button_1.setVisibility(View.INVISIBLE);
			clear_button_2.setVisibility(View.INVISIBLE);
			battery_1.setVisibility(View.VISIBLE);
			battery_2.setVisibility(View.VISIBLE);
			ADDRESS_FOR_CONNECTION = "";
			saveDataKey1("", "");
			mKey1.updateKeyPageUI(KeyStauts.DISCONNECTED);
		});

		//key 2 clear button listener
		clear_button_2.setOnClickListener(v -> {
			// Forgets key 2 the same way; KEY2.turnoffPowerBtn does not redraw the row, so
			// updateKeyPageUI here does.
			mKey2.turnoffPowerBtn();
			clear_button_1.setVisibility(View.INVISIBLE);
			clear_button_2.setVisibility(View.INVISIBLE);
			battery_1.setVisibility(View.VISIBLE);
			battery_2.setVisibility(View.VISIBLE);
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

	/**
	 * Same as saveDataKey1 for the KEY_2_INFO file; KEY2 calls it after renames, name broadcasts
	 * and connects.
	 */
	private void saveDataKey2(String name, String mac_address) {
		SharedPreferences mSharedPreferences = getSharedPreferences("KEY_2_INFO",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("KEY_INFO_NAME", name);
		editor.putString("KEY_INFO_MAC", mac_address);
		editor.commit();
		Log.d(TAG, "saveDataKey2: " + name + "/" + mac_address);
	}

    /**
     * Returns key 1's stored name, empty if none, and overwrites ADDRESS_FOR_CONNECTION with the
     * stored MAC as a side effect. Every caller therefore resets the live address: after
     * turnoffPowerBtn empties it, updateKeyPageUI(DISCONNECTED) puts the stored MAC back through
     * this call.
     */
    private String getDataKey1_Name() {
        SharedPreferences sharedPreferences = getSharedPreferences("KEY_1_INFO",Activity.MODE_PRIVATE);
        String key_name = sharedPreferences.getString("KEY_INFO_NAME","");
        Log.d("MainControlActivity", "getDataKey1_Name: " + key_name);
        ADDRESS_FOR_CONNECTION = sharedPreferences.getString("KEY_INFO_MAC","");
        return key_name;
    }

    /**
     * Key 2's counterpart: returns the KEY_2_INFO name and overwrites ADDRESS_FOR_CONNECTION_2
     * with the stored MAC on every call.
     */
    private String getDataKey2_Name() {
        SharedPreferences sharedPreferences = getSharedPreferences("KEY_2_INFO",Activity.MODE_PRIVATE);
        String key_name = sharedPreferences.getString("KEY_INFO_NAME","");
        Log.d("MainControlActivity", "getDataKey2_Name: " + key_name);
        ADDRESS_FOR_CONNECTION_2 = sharedPreferences.getString("KEY_INFO_MAC","");
        return key_name;
    }

    /**
     * Acts on keyindicator2, key 2's icon in the key page. KEY2 defines no method of this name and
     * so calls this one, while KEY1 has its own copy for keyindicator.
     */
    private void stopKeyPageKeyIconAnimation() {
        ImageView keyindicator = (ImageView) findViewById(R.id.keyindicator2);
        keyindicator.setImageResource(0);
        keyindicator.clearAnimation();
    }

    /**
     * Key 2's scanning pulse in the key page; it reads mKeyGuardProBLEService2 and so needs key
     * 2's service bound.
     */
    private void startKeyPageKeyIconAnimation() {
        final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
        ImageView keyindicator = (ImageView) findViewById(R.id.keyindicator2);

        // n5_04 marks a key with a safe zone that was not disconnected by hand; every other case
        // gets n5_02.
        if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2) &&
                !mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
            keyindicator.setImageResource(R.drawable.n5_04);
        } else {
            keyindicator.setImageResource(R.drawable.n5_02);
        }
        keyindicator.startAnimation(animation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this, mKey1, mKey2);
    }

    /**
     * Only logs; the work after a grant happens in the annotated methods that EasyPermissions
     * re-runs.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d("MainControlActivity", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * When a permission was denied with "don't ask again" the app can no longer request it, so
     * AppSettingsDialog offers the app's system settings screen instead.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d("MainControlActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Both rationale callbacks only log; the request itself carries on or stops inside
     * EasyPermissions.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d("MainControlActivity", "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d("MainControlActivity", "onRationaleDenied:" + requestCode);
    }

    /**
     * Fine location is what checkLocation asks for at startup.
     */
    private boolean hasLocationPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True only when both camera and storage permissions are granted.
     */
    private boolean hasCameraAndStoragePermission() {
        return EasyPermissions.hasPermissions(this, CAMERA_AND_STORAGE);
    }

    /**
     * Asks for fine location with the given rationale when it is missing. After a grant for
     * request 111, EasyPermissions calls this again; the check then passes and nothing more
     * happens.
     */
    @AfterPermissionGranted(111)
    public void checkLocation() {
        if (!hasLocationPermission()) {
            EasyPermissions.requestPermissions(this, "Please enable Location service", 111,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

	/**
	 * Controller for key 1: it owns the service binding, the GATT and geofence receivers, the main
	 * page views with unsuffixed ids, and the pairing, update, alarm and safe-zone dialogs. Its
	 * service calls go to the outer mKeyGuardProBLEService with ADDRESS_FOR_CONNECTION, and most
	 * of them need that service already bound.
	 */
	class KEY1 {
        /**
         * Set by initBleService before onResume binds with it, so initBleService must run before
         * the first onResume.
         */
        private Intent gattServiceIntent;
        private boolean isShowKeyPage = false;

        /**
         * Runs on the main thread when onResume's bind completes. If the service cannot initialize
         * Bluetooth the whole activity finishes. With no last active peripheral it returns before
         * updateUI, and the page keeps whatever onResume drew.
         */
        private final ServiceConnection mBLEServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mKeyGuardProBLEService = ((KeyGuardProBLEService.LocalBinder) service).getService();
                if (!mKeyGuardProBLEService.initialize()) {
                    Log.e("MainControlActivity", "Unable to initialize Bluetooth");
                    finish();
                } else {
                    // Fall back to the last active peripheral when no address is selected yet
                    String address = mKeyGuardProBLEService.getLastActivePeripheral();
                    if (address == null || address.equals("")) {
                        return;
                    }
                    if (ADDRESS_FOR_CONNECTION.equals(""))
                        ADDRESS_FOR_CONNECTION = address;
                    // UPDATEUILOCK is set only after updateUI drew a connected key to the end, so
                    // a rebind on each resume does not redraw a page that is already current.
                    if (!UPDATEUILOCK) {
                        updateUI();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only an unexpected loss of the service lands here; unbindService does not call
                // it, so the field keeps its last value after onDestroy unbinds.
                mKeyGuardProBLEService = null;
            }
        };

        /**
         * Posted one second after a lone key press; if no second press cancels it in that time,
         * the find-me alarm sounds.
         */
        Runnable OneSecPinCheck = new Runnable() {
            @Override
            public void run() {
                findmeAlarm();
            }
        };

        /**
         * Only connection lifecycle actions. onDestroy registers the receiver with this filter, so
         * once the page is gone battery, RSSI, alarm and update broadcasts no longer reach it.
         */
        public IntentFilter makeBackgroundIntenFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(KeyGuardProBLEService.DkBleConnectedAndReady);
            intentFilter.addAction(KeyGuardProBLEService.DkBleDisconnected);
            intentFilter.addAction(KeyGuardProBLEService.DkBleConnecting);
            intentFilter.addAction(KeyGuardProBLEService.DkBleFound);

            return intentFilter;
        }

        /**
         * Handles every action in key 1's service filter. Each branch touches only key 1's views,
         * and most call mKeyGuardProBLEService directly.
         */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            // Time of the last unpaired key press in ms, 0 when none is pending; it lives on the
            // receiver object, so it survives between broadcasts.
            public long LastPressTime = 0;

            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                Intent serviceIntent = new Intent(context, KEY1.class);
                context.startService(serviceIntent);

                if (KeyGuardProBLEService.DkBleScanFailed.equals(action)) {
                    Log.d("MainControlActivity", KeyGuardProBLEService.DkBleScanFailed);
                } else if (KeyGuardProBLEService.DkBleConnecting.equals(action)) {
                    //UI
                    hidePressKeyDialog();
                    hideOADUpgradeConfirmDialog();
                    hideUpdateErrorDialog();
                    Log.d("MainControlActivity", KeyGuardProBLEService.DkBleConnecting);
                    // Connecting: every dialog that could cover the page is closed, the status
                    // reads connecting, the icon pulses over a steady circle, and the scan stops
                    // because a key was found.
                    final BleKeyButton ivPower = (BleKeyButton) findViewById(R.id.ivPower);
                    final TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
                    stopPowerCircleAnimation();
                    startPowerIconAnimation();
                    setPowerCircleGreen();
                    tvStatus.setText(getResources().getText(R.string.connect_connecting));
                    // Scanning stops as soon as a connection attempt starts, so the search does
                    // not run beside it.
                    mKeyGuardProBLEService.stopScanForPeripheral();

                } else if (KeyGuardProBLEService.DkBleDisconnected.equals(action)) {
                    Log.d("MainControlActivity", KeyGuardProBLEService.DkBleDisconnected);

                    // changeUIWhenDisconnected runs first and, unless the disconnect was manual,
                    // restarts the scan itself. 500 ms later the posted power click makes the same
                    // three-way choice a user tap makes, using the state it finds then.
                    changeUIWhenDisconnected();

                    if (!mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION)) {
                        if (!mKeyGuardProBLEService.isFWUpdate() || !mKeyGuardProBLEService.isScanning()) {
                            // Removing before posting leaves a single pending click when several
                            // disconnect broadcasts arrive close together.
                            mHandler.removeCallbacks(mRefreshPowerButton);
                            mHandler.postDelayed(mRefreshPowerButton, 500);
                        }
                    } else {
                        // After a manual disconnect the address is dropped, so later service calls
                        // target no key until one connects or the stored MAC is reloaded.
                        ADDRESS_FOR_CONNECTION = "";
                    }
                    GeofenceUtils.setDisconnect(true);
                    hideProgressDialog();

                    updateKeyPageUI(KeyStauts.DISCONNECTED);
                } else if (KeyGuardProBLEService.DkBleConnectedAndReady.equals(action)) {
                    Log.d("MainControlActivity", KeyGuardProBLEService.DkBleConnectedAndReady);
                    // The address is taken from the device in the broadcast, so whatever key
                    // connected becomes the selected one.
                    ADDRESS_FOR_CONNECTION = ((BluetoothDevice) intent.getExtras().get(KeyGuardProBLEService.EXTRA_DEVICE)).getAddress();

                    //Stop Scan
                    mKeyGuardProBLEService.stopScanForPeripheral();

                    // updateUI runs after the address is set, so it takes the connected path.
                    // registerAlertData then passes the activity class, raw sound ids, a
                    // notification icon and localized strings; their order must match the
                    // service's parameter list.
                    updateUI();
                    // Register Auto Alarm Setting
                    mKeyGuardProBLEService.registerAlertData(
                            MainControlActivity.class, R.raw.radiate, R.drawable.ic_stat_notify_pic,
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.home_mode),
                            getResources().getString(R.string.out_of_range),
                            getResources().getString(R.string.popup_message),
                            getResources().getString(R.string.terminated),
                            R.raw.presto,
                            R.raw.keys,
                            getResources().getString(R.string.disconnect_msg),
                            getResources().getString(R.string.connect_connected),
                            getResources().getString(R.string.connect_disconnected),
                            getResources().getString(R.string.title_MarkLocation),
                            getResources().getString(R.string.title_disableMarkLocation)
                    );
                    //UI
                    GeofenceUtils.setDisconnect(false);
                    // updateKeyPageUI(CONNECTED) also stores the profile's name with this address,
                    // so the key page shows it on the next start.
                    updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (KeyGuardProBLEService.DkBleNotification.equals(action)) {
                    Log.d("MainControlActivity", KeyGuardProBLEService.DkBleNotification);
                } else if (KeyGuardProBLEService.DkBlePopupAlarm.equals(action)) {
                    // The service reports the key out of range while home mode applies; the popup
                    // has only OK.
                    popupOutOfRangeAtHomeModeAlarm();
                } else if (KeyGuardProBLEService.DkBleBatteryLevel.equals(action)) {
                    // The level arrives as an int in EXTRA_DATA and is mapped to one of five icons
                    // by setBatteryLevel.
                    int level = intent.getExtras().getInt(KeyGuardProBLEService.EXTRA_DATA);
                    setBatteryLevel(level);
                } else if (KeyGuardProBLEService.DkBleDeviceName.equals(action)) {
                    // A name read from the key is shown in the main page title and in the key page
                    // row, then stored with the current address.
                    final TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
                    tvDeviceName.setText(intent.getStringExtra(KeyGuardProBLEService.EXTRA_DATA));
                    final TextView key_name = (TextView) findViewById(R.id.key_name);
                    key_name.setText(intent.getStringExtra(KeyGuardProBLEService.EXTRA_DATA));
                    saveDataKey1(key_name.getText().toString(), ADDRESS_FOR_CONNECTION);
                } else if (KeyGuardProBLEService.DkBleRSSIRead.equals(action)) {
                    int rssi = intent.getExtras().getInt(KeyGuardProBLEService.EXTRA_DATA);
                    setRSSI(rssi);
                } else if (KeyGuardProBLEService.DkBleFindmeAlarm.equals(action)) {
                    int level = intent.getExtras().getInt(KeyGuardProBLEService.EXTRA_DATA);
                    // Press timing example: a first press at t=0 stores the time and schedules
                    // OneSecPinCheck for t=1000. A second press at t=600 cancels it; 600 <= 1000,
                    // so the location is pinned and LastPressTime returns to 0. A second press at
                    // t=1500 comes after the alarm already ran; LastPressTime was never reset, and
                    // 1500 > 1000, so a new one-second wait starts.
                    if (level == com.velrobex.DKBLEService.Util.KEY_RELEASED) {
                        stopAlarmAnimation();
                    } else if (level == com.velrobex.DKBLEService.Util.KEY_PRESSED) {
                        // A second press within one second marks the location; otherwise the find-me alarm runs after one second
                        if (LastPressTime == 0) {
                            LastPressTime = System.currentTimeMillis();
                            mHandler.postDelayed(OneSecPinCheck, 1000);
                        } else {
                            mHandler.removeCallbacks(OneSecPinCheck);
                            if (System.currentTimeMillis() - LastPressTime <= 1000) {
                                // setLastPin is called only while the service reports location
                                // marking on; otherwise the toast tells the user marking is off.
                                if (mKeyGuardProBLEService.isLocationTriggered(ADDRESS_FOR_CONNECTION)) {
                                    Toast.makeText(MainControlActivity.this, R.string.title_MarkLocation, Toast.LENGTH_LONG).show();
                                    mKeyGuardProBLEService.setLastPin(ADDRESS_FOR_CONNECTION);
                                } else {
                                    Toast.makeText(MainControlActivity.this, R.string.title_disableMarkLocation, Toast.LENGTH_LONG).show();
                                }

                                LastPressTime = 0;
                            } else {
                                LastPressTime = System.currentTimeMillis();
                                mHandler.postDelayed(OneSecPinCheck, 1000);
                            }
                        }

                    }
                } else if (KeyGuardProBLEService.DkBleOADUpdate.equals(action)) {
                    // The three update prompts differ in text and in the call on confirm: OAD uses
                    // connectPeripheralAndUpdate, the needed and recommended ones
                    // connectPeripheralAndRequestUpdate. All three are stored in mUpdateDialog.
                    showOADUpdateConfirmDialog((BluetoothDevice) intent.getExtras().get(KeyGuardProBLEService.EXTRA_DEVICE));
                } else if (KeyGuardProBLEService.DkBleUpdateNeeded.equals(action)) {
                    showUpgradeConfirmDialog((BluetoothDevice) intent.getExtras().get(KeyGuardProBLEService.EXTRA_DEVICE));
                } else if (KeyGuardProBLEService.DkBleUpdateRecommended.equals(action)) {
                    showUpgradeRecommendedConfirmDialog((BluetoothDevice) intent.getExtras().get(KeyGuardProBLEService.EXTRA_DEVICE));
                } else if (KeyGuardProBLEService.DkBleFwUpdateWithoutAsk.equals(action)) {
                    // The update starts at once and the progress dialog opens, unless CancelFlag
                    // is up because a near-range alert or the cancel question is open.
                    mKeyGuardProBLEService.connectPeripheralAndUpdate((BluetoothDevice) intent.getExtras().get(KeyGuardProBLEService.EXTRA_DEVICE));
                    showProgressDialog();
                } else if (KeyGuardProBLEService.DkBleFwUpdateProgress.equals(action)) {
                    // The service sends a fraction of the image; the bar counts thousandths.
                    if (mProgressDialog != null)
                        mProgressDialog.setProgress((int) (intent.getFloatExtra(KeyGuardProBLEService.EXTRA_DATA, 0) * 1000));
                } else if (KeyGuardProBLEService.DkBleFwUpdateDone.equals(action)) {
                    hideProgressDialog();
                } else if (KeyGuardProBLEService.DkBleUpdateError.equals(action)) {
                    showUpdateErrorDialog();
                } else if (KeyGuardProBLEService.DkBleFullPathFwFileForPeripheralUpdate.equals(action)) {
                    // The service asks for the firmware transfer to begin; the call goes straight
                    // back to ConnectPeripheralAndStartFwUpdate.
                    FullPathFwFileForPeripheralUpdate();
                } else if (KeyGuardProBLEService.DkBleNearAlarm.equals(action)) {
                    // NearAlarm shows at most one out-of-range popup at a time through CancelFlag.
                    NearAlarm();
                } else if (KeyGuardProBLEService.DkBleUsed.equals(action)) {
                    Bundle bundle = intent.getExtras();
                    String strTagSN = bundle.getString(KeyGuardProBLEService.EXTRA_DATA);
                    // EXTRA_DATA here is the tag's serial or name, passed to the repair message.
                    showUsedDialog(strTagSN);
                } else if (KeyGuardProBLEService.DkBleVersion.equals(action)) {
                    Bundle bundle = intent.getExtras();
                    String strTagSN = bundle.getString(KeyGuardProBLEService.EXTRA_DATA);
                    com.velrobex.DKBLEService.KeyGuardProProfile profile = mKeyGuardProBLEService.getKeyGuardProProfile(strTagSN);
                    AutoResizeTextView tv = (AutoResizeTextView) findViewById(R.id.tvVersion);
                    // The label reads V<major>.<minor> but is set GONE right away; updateUI and
                    // changeUIWhenDisconnected also keep it GONE.
                    tv.setText("V" + profile.mMajorVersion + "." + profile.mMinorVersion);
                    tv.setVisibility(View.GONE);
                }
            }
        };

        /**
         * Simulated tap on key 1's power button, posted 500 ms after an automatic disconnect; the
         * tap goes through the same decision as a user tap.
         */
        private Runnable mRefreshPowerButton = new Runnable() {
            @Override
            public void run() {
                ((BleKeyButton) findViewById(R.id.ivPower)).performClick();
            }
        };

        /**
         * Ends the find-me pulse 3 s after the alarm button sends its alert; the click removes it
         * before posting, so each tap restarts the 3 s.
         */
        private Runnable mStopAlarmAnimation = new Runnable() {
            @Override
            public void run() {
                stopAlarmAnimation();
            }
        };

        /**
         * Maps RSSI to one of five signal images by strict greater-than against the Util
         * thresholds, strongest first; anything not above SIGNAL_LEVEL_LOW_MIN gets the very-low
         * image. A getResId result of -1 leaves the current image.
         */
        private void setRSSI(int rssi) {

            ImageView ivSignal = (ImageView) findViewById(R.id.ivSignal);

            if (rssi > com.velrobex.DKBLEService.Util.SIGNAL_LEVEL_STRONG_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.SIGNAL_FULL_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else if (rssi > com.velrobex.DKBLEService.Util.SIGNAL_LEVEL_GOOD_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.SIGNAL_GOOD_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else if (rssi > com.velrobex.DKBLEService.Util.SIGNAL_LEVEL_HALF_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.SIGNAL_HALF_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else if (rssi > com.velrobex.DKBLEService.Util.SIGNAL_LEVEL_LOW_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.SIGNAL_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            } else {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.SIGNAL_VERY_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivSignal.setImageResource(indicatorResource);
            }

            // The signalbg_01 background is set on every reading, while changeUIWhenDisconnected
            // sets signalbg_00, so the background tells the two states apart.
            int backgroundResource = com.velrobex.DKBLEService.Util.getResId("signalbg_01", mContext, R.drawable.class);
            ivSignal.setBackgroundResource(backgroundResource);

        }

        /**
         * Same five-step mapping for battery, drawn on key 1's key page row. A level at or below
         * BATTERY_LEVEL_VERY_LOW_MIN matches no step and only logs, leaving the previous image in
         * place.
         */
        private void setBatteryLevel(int level) {
            ImageView ivBattery = (ImageView) findViewById(R.id.ivBattery);
            if (level > com.velrobex.DKBLEService.Util.BATTERY_LEVEL_FULL_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.BATTERY_FULL_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > com.velrobex.DKBLEService.Util.BATTERY_LEVEL_GOOD_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.BATTERY_GOOD_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > com.velrobex.DKBLEService.Util.BATTERY_LEVEL_HALF_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.BATTERY_HALF_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > com.velrobex.DKBLEService.Util.BATTERY_LEVEL_LOW_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.BATTERY_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else if (level > com.velrobex.DKBLEService.Util.BATTERY_LEVEL_VERY_LOW_MIN) {
                int indicatorResource = com.velrobex.DKBLEService.Util.getResId(com.velrobex.DKBLEService.Util.BATTERY_VERY_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (indicatorResource != -1)
                    ivBattery.setImageResource(indicatorResource);
            } else {
                Log.d("MainControlActivity", "battery level error");
            }
        }

        /**
         * Redraws key 1's key page row. CONNECTED stops the pulse, shows the solid icon and,
         * outside a firmware update and with a profile, takes and stores the profile's name.
         * DISCONNECTED shows the add icon when no name is stored, else the n5_01 icon and stored
         * name, and copies that text to the main page title. SCANNING pulses the icon.
         */
        private void updateKeyPageUI(KeyStauts status){
            TextView key_name = (TextView)findViewById(R.id.key_name);
            ImageView keyIcon = (ImageView)findViewById(R.id.keyindicator) ;
            ImageView addkeyicon = (ImageView) findViewById(R.id.addKeyButon);
            TextView tvDeviceName = (TextView)findViewById(R.id.tvDeviceName);
            switch (status){
                case CONNECTED: {
                    stopKeyPageKeyIconAnimation();
                    keyIcon.setImageResource(R.drawable.n5_02);
                    if(!mKeyGuardProBLEService.isFWUpdate() && mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION) != null){
                        key_name.setText(mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION).mDeviceName);
                        saveDataKey1(key_name.getText().toString(), ADDRESS_FOR_CONNECTION);
                    }
                    keyIcon.setVisibility(View.VISIBLE);
                    addkeyicon.setVisibility(View.INVISIBLE);
                    break;
                }
                case DISCONNECTED: {
                    // getDataKey1_Name runs here, and once more in the else case, so
                    // ADDRESS_FOR_CONNECTION is reloaded from preferences even if the caller just
                    // emptied it.
                    if(getDataKey1_Name().equals("")){
                        addkeyicon.setVisibility(View.VISIBLE);
                        keyIcon.setVisibility(View.INVISIBLE);
                        key_name.setText("");
                    }else {
                        addkeyicon.setVisibility(View.INVISIBLE);
                        keyIcon.setVisibility(View.VISIBLE);
                        keyIcon.setImageResource(R.drawable.n5_01);
                        key_name.setText(getDataKey1_Name());
                    }
                    tvDeviceName.setText(key_name.getText());
                    break;
                }
                // SCANNING is the last case, so it needs no break; KEY1's own start method pulses
                // keyindicator.
                case SCANNING:{
                    keyIcon.setImageResource(R.drawable.n5_02);
                    startKeyPageKeyIconAnimation();
                    keyIcon.setVisibility(View.VISIBLE);
                    addkeyicon.setVisibility(View.INVISIBLE);
                }
            }
        }

    	/**
    	 * Initialize UI
    	 */
    	private void initUI(){
    		// Builds key 1's main page from three inflated parts, top bar, bottom proximity slider
    		// and middle controls, sized with the activity's ratios. It then appends the page to
    		// R.id.all and sets that same root as content again, so the key page added earlier
    		// stays inside it.
    		LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		RelativeLayout layout= (RelativeLayout) layoutinflater.inflate(R.layout.main, null);
    		
    		//Add top layer
    		RelativeLayout top =  (RelativeLayout) layoutinflater.inflate(R.layout.top_layout, null);
    		RelativeLayout.LayoutParams toplp = new RelativeLayout.LayoutParams((int)(592*ratio), (int)(87*ratio));
    		toplp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		// The cast comes before the division: with height 1920 and ratio 1.6875, 1920 - 1552.5
    		// = 367.5 becomes 367, and 367 / 4 gives 91 px. The bottom bar uses the same value as
    		// its bottom margin, centring the design vertically.
    		toplp.topMargin=(int)(height-920*ratio)/4;
    		top.setLayoutParams(toplp);
    		//Device Name position
    		AutoResizeTextView tvDeviceName = (AutoResizeTextView) top.findViewById(R.id.tvDeviceName);
    		RelativeLayout.LayoutParams tvDeviceNameLp = new RelativeLayout.LayoutParams((int)(280*ratio), (int)(65*ratio));
    		tvDeviceNameLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		tvDeviceNameLp.addRule(RelativeLayout.CENTER_VERTICAL);
    		// 17 is Gravity.CENTER, the constant KEY2's copy names directly.
    		tvDeviceName.setGravity(17);
    		tvDeviceName.setText("");
    		tvDeviceName.setLayoutParams(tvDeviceNameLp);
    		//Key page position
    		ImageView ivKeyPage = (ImageView)top.findViewById(R.id.ivKeyPage);
    		RelativeLayout.LayoutParams ivKeyPageLp = new RelativeLayout.LayoutParams((int)(50*ratio), (int)(50*ratio));
    		ivKeyPageLp.addRule(RelativeLayout.CENTER_VERTICAL);
    		ivKeyPageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		ivKeyPageLp.leftMargin=(int)(15*ratio);
    		ivKeyPage.setLayoutParams(ivKeyPageLp);
    		//Signal position
    		ImageView ivSignal =  (ImageView) top.findViewById(R.id.ivSignal);
    		RelativeLayout.LayoutParams ivSignalLp = new RelativeLayout.LayoutParams((int)(78*ratio), (int)(40*ratio));
    		ivSignalLp.addRule(RelativeLayout.CENTER_VERTICAL);
    		ivSignalLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		ivSignalLp.rightMargin=(int)(15*ratio);
    		ivSignal.setLayoutParams(ivSignalLp);
    		layout.addView(top);
    		
    		
    		//Add bottom layer
    		RelativeLayout bottom =  (RelativeLayout) layoutinflater.inflate(R.layout.bottom_layout, null);
    		RelativeLayout.LayoutParams bottomlp = new RelativeLayout.LayoutParams((int)(592*ratio),(int)(200*ratio));
    		bottomlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		bottomlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		// Same quarter-slack margin as the top bar, measured from the bottom.
    		bottomlp.bottomMargin=(int)(height-920*ratio)/4;
    		//seekbar position
    		SeekBar seekbar= (SeekBar) bottom.findViewById(R.id.seekbar);
    		RelativeLayout.LayoutParams seekbarlp = new RelativeLayout.LayoutParams((int)(400*ratio), (int)(34*ratio));
    		seekbarlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		seekbarlp.setMargins(0, (int)(135*ratio), 0, 0);		
    		// The slider runs 0 to 80 so its three stops, 0, 40 and 80, stand for close, near and
    		// far. It starts disabled; updateUI enables it for a connected key with no safe zone.
    		seekbar.setMax(80);		
    		seekbar.setThumbOffset((int)(8*ratio));
    		seekbar.setLayoutParams(seekbarlp);
    		seekbar.setEnabled(false);
    		//tvProximity position
    		AutoResizeTextView tvProximity =  (AutoResizeTextView) bottom.findViewById(R.id.tvProximity);
    		RelativeLayout.LayoutParams tvProximitylp = new RelativeLayout.LayoutParams((int)(150*ratio), (int)(45*ratio));
    		tvProximitylp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		tvProximitylp.setMargins(0, (int)(10*ratio), 0, 0);
    		tvProximity.setText(R.string.proximity);
    		tvProximity.setGravity(17);
    		tvProximity.setLayoutParams(tvProximitylp);
    		bottom.setLayoutParams(bottomlp);
    		layout.addView(bottom);
    		
    		//Add middle layer
    		RelativeLayout middle =  (RelativeLayout) layoutinflater.inflate(R.layout.middle_layout, null);
    		// 592*ratio wide but 592*ratioY high, so on tall screens the middle block grows
    		// vertically; the BELOW rule places it under the element with id top.
    		RelativeLayout.LayoutParams middlelp = new RelativeLayout.LayoutParams((int)(592*ratio), (int)(592*ratioY));
    		middlelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		middlelp.addRule(RelativeLayout.BELOW,R.id.top);

    		middle.setLayoutParams(middlelp);
    		// power position
    		ImageView ivPower =  (ImageView) middle.findViewById(R.id.ivPower);
    		// The power button, its circle and its icon share size and margins so the animation
    		// layers sit exactly over the button.
    		RelativeLayout.LayoutParams ivPowerlp = new RelativeLayout.LayoutParams((int)(178*ratio), (int)(178*ratio));
    		ivPowerlp.setMargins(0, (int)(27*ratioY), 0, 0);
    		ivPowerlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		ivPower.setLayoutParams(ivPowerlp);
    		
    		//power animation circle position
    		ImageView ivPowerCircle =  (ImageView) middle.findViewById(R.id.ivPowerAnime_circle);
    		RelativeLayout.LayoutParams ivPowerCirclelp = new RelativeLayout.LayoutParams((int)(178*ratio), (int)(178*ratio));
    		ivPowerCirclelp.setMargins(0, (int)(27*ratioY), 0, 0);
    		ivPowerCirclelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		ivPowerCircle.setLayoutParams(ivPowerCirclelp);    	
 
    		//power animation icon position
    		ImageView ivPowerIcon =  (ImageView) middle.findViewById(R.id.ivPowerAnime_icon);
    		RelativeLayout.LayoutParams ivPowerIconlp = new RelativeLayout.LayoutParams((int)(178*ratio), (int)(178*ratio));
    		ivPowerIconlp.setMargins(0, (int)(27*ratioY), 0, 0);
    		ivPowerIconlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		ivPowerIcon.setLayoutParams(ivPowerIconlp);   
    		
    		// The side lines and labels use absolute margins in design pixels, e.g. the alarm at
    		// 462*ratio from the left, rather than alignment rules.
    		ImageView ivLineLeft =  (ImageView) middle.findViewById(R.id.ivLineLeft);
    		RelativeLayout.LayoutParams ivLineLeftlp = new RelativeLayout.LayoutParams((int)(230*ratio), (int)(65*ratio));
    		ivLineLeftlp.setMargins(0, (int)(170*ratioY), (int)(190*ratio), 0);
    		ivLineLeft.setLayoutParams(ivLineLeftlp);
    		
    		AutoResizeTextView tvPower =  (AutoResizeTextView) middle.findViewById(R.id.tvStatus);
    		RelativeLayout.LayoutParams tvPowerlp = new RelativeLayout.LayoutParams((int)(160*ratio), (int)(40*ratio));
    		tvPowerlp.setMargins((int)(20*ratio), (int)(177*ratioY), 0, 0);
    		tvPower.setText("");
    		tvPower.setGravity(17);
    		tvPower.setLayoutParams(tvPowerlp);
    		
    		ImageView ivAlarm =  (ImageView) middle.findViewById(R.id.ivAlarm);
    		RelativeLayout.LayoutParams ivAlarmlp = new RelativeLayout.LayoutParams((int)(116*ratio), (int)(116*ratio));
    		ivAlarmlp.setMargins((int)(462*ratio), (int)(108*ratioY), 0, 0);
    		ivAlarm.setLayoutParams(ivAlarmlp);
    		
    		ImageView ivAlarmanime =  (ImageView) middle.findViewById(R.id.ivAlarmAnime);
    		RelativeLayout.LayoutParams ivAlarmaniamelp = new RelativeLayout.LayoutParams((int)(116*ratio), (int)(116*ratio));
    		ivAlarmaniamelp.setMargins((int)(462*ratio), (int)(108*ratioY), 0, 0);
    		ivAlarmanime.setLayoutParams(ivAlarmaniamelp);
    		
    		ImageView ivLineRight =  (ImageView) middle.findViewById(R.id.ivLineRight);
    		RelativeLayout.LayoutParams ivLineRightlp = new RelativeLayout.LayoutParams((int)(230*ratio), (int)(65*ratio));
    		ivLineRightlp.setMargins((int)(421*ratio), (int)(215*ratioY), 0, 0);
    		ivLineRight.setLayoutParams(ivLineRightlp);
    		
    		AutoResizeTextView tvAlarm =  (AutoResizeTextView) middle.findViewById(R.id.tvAlarm);
    		RelativeLayout.LayoutParams tvAlarmlp = new RelativeLayout.LayoutParams((int)(130*ratio), (int)(40*ratio));
    		tvAlarmlp.setMargins((int)(451*ratio), (int)(225*ratioY), 0, 0);
    		tvAlarm.setText(R.string.alarm);
    		tvAlarm.setGravity(17);
    		tvAlarm.setLayoutParams(tvAlarmlp);
    		
    		ImageView ivSilence =  (ImageView) middle.findViewById(R.id.ivSilence);
    		RelativeLayout.LayoutParams ivSilencelp = new RelativeLayout.LayoutParams((int)(116*ratio), (int)(116*ratio));
    		ivSilencelp.setMargins((int)(0*ratio), (int)(225*ratioY), 0, 0);
    		ivSilence.setLayoutParams(ivSilencelp);	
    		
    		ImageView ivMode =  (ImageView) middle.findViewById(R.id.ivMode);
    		// The mode ring and its overlays are sized with ratioY in both directions, so they
    		// stay round but follow screen height.
    		RelativeLayout.LayoutParams ivModelp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModelp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModelp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivMode.setLayoutParams(ivModelp);	
    		
    		ImageView ivModeUpper =  (ImageView) middle.findViewById(R.id.mode_upper);
    		RelativeLayout.LayoutParams ivModeUpperlp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModeUpperlp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModeUpperlp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivModeUpper.setLayoutParams(ivModeUpperlp);	
    		
    		ImageView ivModeLower =  (ImageView) middle.findViewById(R.id.mode_lower);
    		RelativeLayout.LayoutParams ivModeLowerlp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModeLowerlp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModeLowerlp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivModeLower.setLayoutParams(ivModeLowerlp);	
    		
    		ImageView ivModeHomeCircle =  (ImageView) middle.findViewById(R.id.mode_home_circle);
    		RelativeLayout.LayoutParams ivModeHomeCirclelp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModeHomeCirclelp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModeHomeCirclelp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivModeHomeCircle.setLayoutParams(ivModeHomeCirclelp);	
    		
    		// Location, home and camera buttons are stacked 100*ratioY apart, at 263, 363 and 463,
    		// inside the ring.
    		ImageView ivLocation =  (ImageView) middle.findViewById(R.id.ivLocation);
    		RelativeLayout.LayoutParams ivLocationlp = new RelativeLayout.LayoutParams((int)(48*ratioY), (int)(48*ratioY));
    		ivLocationlp.setMargins(0, (int)(263*ratioY), 0, 0);
    		ivLocationlp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivLocation.setLayoutParams(ivLocationlp);
    		
    		ImageView ivHome =  (ImageView) middle.findViewById(R.id.ivHome);
    		RelativeLayout.LayoutParams ivHomelp = new RelativeLayout.LayoutParams((int)(48*ratioY), (int)(48*ratioY));
    		ivHomelp.setMargins(0, (int)(363*ratioY), 0, 0);
    		ivHomelp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivHome.setLayoutParams(ivHomelp);
    		
    		ImageView ivCamera =  (ImageView) middle.findViewById(R.id.ivCamera);
    		RelativeLayout.LayoutParams ivCameralp = new RelativeLayout.LayoutParams((int)(48*ratioY), (int)(48*ratioY));
    		ivCameralp.setMargins(0, (int)(463*ratioY), 0, 0);
    		ivCameralp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivCamera.setLayoutParams(ivCameralp);
    		
    		layout.addView(middle);
    		
    		// R.id.all is the root set as content by the activity's initUI, so this lookup depends
    		// on that call having run first.
    		RelativeLayout activity_main= (RelativeLayout) findViewById(R.id.all);
    		activity_main.addView(layout);
    		// Setting the same root again keeps the key page and any earlier page in it.
    		setContentView(activity_main);
    	}
        private AlertDialog mChangeNameDialog;
        /**
         * Created in init and registered on the LocalBroadcastManager by onResume with
         * mIntentFilter.
         */
        private GeofenceReceiver mGeofenceReceiver;
        private IntentFilter mIntentFilter;

        /**
         * Creates the geofence receiver and its filter, resets the shared mCurrentGeofences, and
         * attaches every listener on key 1's main page. It must run after initUI because all views
         * are looked up by id.
         */
        private void init() {
            mGeofenceReceiver = new GeofenceReceiver();
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_ADDED);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_REMOVED);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);

            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCE_TRANSITION);

            // Intents sent without any category still match, since a filter only requires that an
            // intent's categories be listed in it.
            mIntentFilter.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);

            // mCurrentGeofences belongs to the activity and is shared with KEY2, whose init
            // replaces it again. Every safe zone added afterwards, by either key, is appended, and
            // the whole list goes with each add request.
            mCurrentGeofences = new ArrayList<>();

            TextView deviceName = (TextView) findViewById(R.id.tvDeviceName);
            // Opens a rename dialog with a new view each time. The name goes to the key as typed;
            // key 2's dialog also checks for ASCII and a maximum length.
            deviceName.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
                LayoutInflater inflater = MainControlActivity.this.getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialogbox_changename, null);
                builder.setView(dialogView)
                        .setMessage(R.string.change_device_name)
                        .setTitle(R.string.change_device_name_title)
                        .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText et = (EditText) dialogView.findViewById(R.id.newdevicename);
                                // The name is sent to the key, then the label shows it and the
                                // input field is cleared. A new dialog view is inflated on every tap.
                                MainControlActivity.this.mKeyGuardProBLEService.changeDeviceName(ADDRESS_FOR_CONNECTION, et.getText().toString());
                                TextView dName = (TextView) MainControlActivity.this.findViewById(R.id.tvDeviceName);
                                dName.setText(et.getText().toString());
                                et.setText("");
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Kept in a field so the dialog can be referred to after show.
                mChangeNameDialog = builder.create();
                mChangeNameDialog.show();
            });

            BleKeyButton ivAlarm = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivAlarm);
            // Acts only while the alarm button reports enabled, which changeUIWhenConnected sets
            // and changeUIWhenDisconnected clears. It pulses the icon, asks the key to sound when
            // the service is bound, and ends the pulse 3 s later.
            ivAlarm.setOnClickListener(v -> {
                if (((BleKeyButton) MainControlActivity.this.findViewById(R.id.ivAlarm)).isENABLED()) {
                    startAlarmAnimation();
                    if (mKeyGuardProBLEService != null) {
                        mKeyGuardProBLEService.alertfindme(ADDRESS_FOR_CONNECTION);
                        mHandler.removeCallbacks(mStopAlarmAnimation);
                        mHandler.postDelayed(mStopAlarmAnimation, 3000);
                    }
                }
            });


            // Swaps pressed and released backgrounds. Returning false leaves the event unconsumed,
            // so the click listener still gets the tap.
            ivAlarm.setOnTouchListener((v, event) -> {
                BleKeyButton alarmButton = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivAlarm);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        alarmButton.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        alarmButton.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            BleKeyButton ivLocation = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivLocation);
            // Refreshes the location manager and, without a position fix, shows the deny dialog
            // instead of the map. LocationActivity gets key 1's address as EXTRA_DATA, and
            // isToOtherPage is raised so a find-me press meanwhile does not pop up.
            ivLocation.setOnClickListener(v -> {
                mKeyGuardProBLEService.mlm.checkLocationManager();
                if (!mKeyGuardProBLEService.mlm.getCoordinate()) {
                    Log.d("MainControlActivity", "Kimi_GPS showLocationActivityDenyDialog 1: ");
                    showLocationActivityDenyDialog();
                    return;
                }

                Intent intent = new Intent(MainControlActivity.this.mContext, LocationActivity.class);
                intent.putExtra(KeyGuardProBLEService.EXTRA_DATA, ADDRESS_FOR_CONNECTION);
                MainControlActivity.this.startActivity(intent);

                isToOtherPage = true;
            });

            // The mode_upper highlight shows only while the finger is down.
            ivLocation.setOnTouchListener((v, event) -> {
                ImageView modeUpper = (ImageView) MainControlActivity.this.findViewById(R.id.mode_upper);
                ImageView ivLocation1 = (ImageView) MainControlActivity.this.findViewById(R.id.ivLocation);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        modeUpper.setVisibility(View.VISIBLE);
                        ivLocation1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_11", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        modeUpper.setVisibility(View.GONE);
                        // On release the icon returns to mode_12 only when location marking is
                        // off, so an active marking keeps the mode_11 look the press gave it.
                        if (!MainControlActivity.this.mKeyGuardProBLEService.isLocationTriggered(ADDRESS_FOR_CONNECTION)) {
                            ivLocation1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_12", MainControlActivity.this.mContext, R.drawable.class));
                        }
                        break;
                }
                return false;
            });

            ImageView ivCamera = (ImageView) MainControlActivity.this.findViewById(R.id.ivCamera);
            // The camera page opens only while key 1 is connected; the permission check then
            // decides between opening it and asking.
            ivCamera.setOnClickListener(v -> {
                if (!MainControlActivity.this.mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    return;
                }
                checkCameraPermission_1();
            });

            ivCamera.setOnTouchListener((v, event) -> {
                ImageView modeLower = (ImageView) MainControlActivity.this.findViewById(R.id.mode_lower);
                ImageView ivCamera1 = (ImageView) MainControlActivity.this.findViewById(R.id.ivCamera);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        modeLower.setVisibility(View.VISIBLE);
                        ivCamera1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_13", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        modeLower.setVisibility(View.GONE);
                        ivCamera1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_14", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            BleKeyButton ivHome = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
            // Toggles the safe zone. An existing one goes to the delete confirmation. A new one
            // first needs a position fix and good accuracy, each failure showing its own dialog,
            // before the name dialog opens.
            ivHome.setOnClickListener(v -> {
                if (((BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome)).isENABLED()) {
                    if (MainControlActivity.this.mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION)) {
                        deleteSafeZoneDialog();
                    } else {
                        mKeyGuardProBLEService.mlm.checkLocationManager();
                        if (!mKeyGuardProBLEService.mlm.getCoordinate()) {
                            showSafeZoneDenyDialog();
                            return;
                        }
                        if (!mKeyGuardProBLEService.mlm.isAccuracyGood()) {
                            showAccuracyDenyDialog();
                            return;
                        }
                        addSafeZoneDialog();
                    }
                }
            });

            // On release the home icon always returns to the no-zone look, mode_10 with a blank
            // circle, until a dialog or updateUI draws it again.
            ivHome.setOnTouchListener((v, event) -> {
                BleKeyButton ivHome1 = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                ImageView modeHomeCircle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivHome1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class));
                        modeHomeCircle.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("mode_18", MainControlActivity.this.mContext, R.drawable.class));
                        modeHomeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        ivHome1.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", MainControlActivity.this.mContext, R.drawable.class));
                        modeHomeCircle.setBackgroundResource(0);
                        modeHomeCircle.setImageResource(0);
                        break;
                }
                return false;
            });

            // The power button is enabled from the start so a scan can begin before any
            // connection.
            BleKeyButton ivPower = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivPower);
            ivPower.setENABLED(true);
            // Connected: disconnect. Scanning after a manual disconnect: stop. Any other state,
            // including a scan started by an automatic reconnect, starts or restarts scanning.
            ivPower.setOnClickListener(v -> {
                if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    turnoffPowerBtn();
                } else if (mKeyGuardProBLEService.isScanning() && mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION)) {
                        turnoffPowerBtn();
                } else {
                    turnonPowerbtn();
                }
            });

            ivPower.setOnTouchListener((v, event) -> {
                BleKeyButton ivPower1 = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivPower);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivPower1.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("connect_12", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        ivPower1.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("connect_11", MainControlActivity.this.mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            // proximity mode: snaps the seekbar to 0 / 40 / 80 and sends the matching mode
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
            // Starts at far, 80, and disabled until updateUI learns the key's mode.
            seekBar.setProgress(80);
            seekBar.setEnabled(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the progress at the touch, then the last one reported. The setProgress calls in
                // onStopTrackingTouch feed the snapped value back through onProgressChanged.
                int mSeekBarProgress = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mSeekBarProgress = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mSeekBarProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    BleKeyButton mSilenceSwitch=( BleKeyButton )findViewById(R.id.ivSilence);
                    byte mProximityMode;
                    // Example: released at 55 snaps to 40 and NEAR; at 20 to 0 and CLOSE; at 60 to
                    // 80 and FAR. Only FAR shows and enables the silence button; the other two
                    // hide it and reset its icon to alarm_13.
                    if (mSeekBarProgress <= 20) {
                        seekBar.setProgress(0);
                        mProximityMode=com.velrobex.DKBLEService.Util.PROXIMITY_MODE_CLOSE;
                        mSilenceSwitch.setENABLED(false);
                        mSilenceSwitch.setImageResource(R.drawable.alarm_13);
                        mSilenceSwitch.setVisibility(View.INVISIBLE);
                    } else if (mSeekBarProgress < 60) {
                        seekBar.setProgress(40);
                        mProximityMode=com.velrobex.DKBLEService.Util.PROXIMITY_MODE_NEAR;
                        mSilenceSwitch.setENABLED(false);
                        mSilenceSwitch.setImageResource(R.drawable.alarm_13);
                        mSilenceSwitch.setVisibility(View.INVISIBLE);
                    } else {
                        seekBar.setProgress(80);
                        mProximityMode=com.velrobex.DKBLEService.Util.PROXIMITY_MODE_FAR;
                        mSilenceSwitch.setENABLED(true);
                        mSilenceSwitch.setVisibility(View.VISIBLE);
                    }
                    // The mode is stored in the service first and then written to the key, both
                    // for the current address.
                    mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, mProximityMode);
                    mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                }
            });

            //silence
            BleKeyButton mSilenceSwitch=( BleKeyButton )findViewById(R.id.ivSilence);
            // Toggles from the service's silence state rather than from the icon, so the icon is
            // corrected if the two differed.
            mSilenceSwitch.setOnClickListener(v -> {
                BleKeyButton silenceSwitch2 = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);
                if (silenceSwitch2.isENABLED()) {
                    if (mKeyGuardProBLEService != null) {
                        if (mKeyGuardProBLEService.isSilenceMode(ADDRESS_FOR_CONNECTION)) {
                            silenceSwitch2.setImageResource(R.drawable.alarm_13);
                            mKeyGuardProBLEService.disableSilenceMode(ADDRESS_FOR_CONNECTION);
                        } else {
                            silenceSwitch2.setImageResource(R.drawable.alarm_12);
                            mKeyGuardProBLEService.enableSilenceMode(ADDRESS_FOR_CONNECTION);
                        }
                    }
                }
            });
            //анимация кнопки
            mSilenceSwitch.setOnTouchListener((v, event)->{
                BleKeyButton sound = (BleKeyButton) findViewById(R.id.ivSilence);
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        sound.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        sound.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            //KeyPage
            ImageView ivKeyPage = (ImageView) MainControlActivity.this.findViewById(R.id.ivKeyPage);
            LinearLayout keypage = (LinearLayout) MainControlActivity.this.findViewById(R.id.keypage);

            // Loaded once and reused for every opening of the key page.
            final Animation slideInAnimation = AnimationUtils.loadAnimation(MainControlActivity.this, R.anim.slide_in);
            // Opens the key page over the main pages and refreshes both rows from their services:
            // connected, else scanning, else disconnected. If none holds, the row keeps its last
            // drawing. Both services must be bound.
            ivKeyPage.setOnClickListener(v -> {
                keypage.bringToFront();
                keypage.setVisibility(View.VISIBLE);

                keypage.setClickable(true);
                keypage.setAnimation(slideInAnimation);
                keypage.animate();


                // Key 2's row is refreshed first, then key 1's; the order does not matter since
                // each touches only its own row.
                if (MainControlActivity.this.mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    MainControlActivity.this.mKey2.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (MainControlActivity.this.mKeyGuardProBLEService2.isScanning()) {
                    MainControlActivity.this.mKey2.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (MainControlActivity.this.mKeyGuardProBLEService2.isDisconnected(ADDRESS_FOR_CONNECTION_2)) {
                    MainControlActivity.this.mKey2.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }

                if (MainControlActivity.this.mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    MainControlActivity.this.mKey1.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (MainControlActivity.this.mKeyGuardProBLEService.isScanning()) {
                    MainControlActivity.this.mKey1.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (MainControlActivity.this.mKeyGuardProBLEService.isDisconnected(ADDRESS_FOR_CONNECTION)) {
                    MainControlActivity.this.mKey1.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }

                slideInAnimation.start();
            });
        }

        /**
         * Slides a view by its own width over 500 ms, left when isRight is true and right
         * otherwise. When it ends, the animation is cleared and margins take over: left margin of
         * the view width or 0, top margin of the view's current top, right margin of minus the
         * width. The view's layout params must be MarginLayoutParams, since they are cast.
         */
        public void myTranslateAnimation(View view, final boolean isRight) {

            int distanceX = isRight ? (0 - (view.getWidth())) : view.getWidth();

            TranslateAnimation anim = new TranslateAnimation(0, distanceX, 0, 0);
            anim.setDuration(500);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // 清除动画效果
                    view.clearAnimation();

                    // 改变view的位置
                    int left = view.getTop();
                    int top = (0 - view.getWidth());
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                    if (isRight) {
                        margin.setMargins(view.getWidth(), left, top, 0);
                    } else {
                        margin.setMargins(0, left, top, 0);
                    }
                    view.setLayoutParams(margin);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            view.startAnimation(anim);
        }

        //CAMERA

        @AfterPermissionGranted(112)
        public void checkCameraPermission_1() {
            // With both permissions the camera page opens and isToOtherPage is raised; without
            // them request 112 goes out, and after a grant EasyPermissions calls this again, which
            // then opens the page.
            if (hasCameraAndStoragePermission()) {
                Intent intent = new Intent(MainControlActivity.this.mContext, CameraActivity.class);
                startActivity(intent);

                isToOtherPage = true;

            } else {

                EasyPermissions.requestPermissions(MainControlActivity.this,
                        "Please enable Camera and Storage service",
                        112, CAMERA_AND_STORAGE);
            }
        }

        /**
         * Confirms removal of key 1's safe zone, named in the message. Confirm restores the
         * no-zone look, enables the slider and picks the mode from it: 0 is CLOSE, 40 NEAR,
         * anything else FAR, with 80 also enabling silence. Back or Cancel redraws the zone look,
         * exited or inside, and keeps the slider and silence disabled.
         */
        private void deleteSafeZoneDialog() {
            String safeZoneName = mKeyGuardProBLEService.getSafeZoneName();
            String message = String.format(getString(R.string.disablesz_msg), safeZoneName);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.disablesz_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        BleKeyButton homeImage = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                        ImageView homeCirle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                        ImageView remindme = (ImageView) MainControlActivity.this.findViewById(R.id.ivProximity);
                        SeekBar remindmeSB = (SeekBar) MainControlActivity.this.findViewById(R.id.seekbar);
                        BleKeyButton silenceMe = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);

                        homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", MainControlActivity.this.mContext, R.drawable.class));
                        homeCirle.setBackgroundResource(0);
                        homeCirle.setImageResource(0);

                        remindme.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance2", MainControlActivity.this.mContext, R.drawable.class));
                        // FAR is the default, so any progress other than 0 or 40 ends as FAR.
                        byte mProximityMode = com.velrobex.DKBLEService.Util.PROXIMITY_MODE_FAR;
                        remindmeSB.setEnabled(true);
                        int progress = remindmeSB.getProgress();
                        // The slider holds only 0, 40 or 80 after a snap, so these three checks
                        // cover every value the user can leave.
                        if (progress == 0) {
                            mProximityMode = com.velrobex.DKBLEService.Util.PROXIMITY_MODE_CLOSE;
                        } else if (progress == 40) {
                            mProximityMode = com.velrobex.DKBLEService.Util.PROXIMITY_MODE_NEAR;
                        } else if (progress == 80) {
                            silenceMe.setENABLED(true);
                        }
                        MainControlActivity.this.mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, mProximityMode);
                        MainControlActivity.this.mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);

                        // removeSafeZone reads the zone name from the service, so it must run
                        // before deleteSafeZone makes the service forget it.
                        removeSafeZone();
                        mKeyGuardProBLEService.deleteSafeZone();
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        BleKeyButton homeImage = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                        ImageView homeCirle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                        ImageView remindme = (ImageView) MainControlActivity.this.findViewById(R.id.ivProximity);
                        SeekBar remindmeSB = (SeekBar) MainControlActivity.this.findViewById(R.id.seekbar);
                        BleKeyButton silenceMe = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);

                        // Cancelling keeps the zone, so the page goes back to the zone look:
                        // mode_24 and mode_22 after leaving the zone, mode_9 and mode_21 while
                        // inside.
                        if (mKeyGuardProBLEService.isExitSafeZone()) {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", MainControlActivity.this.mContext, R.drawable.class));
                        } else {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class));
                        }

                        remindme.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", MainControlActivity.this.mContext, R.drawable.class));

                        remindmeSB.setEnabled(false);
                        silenceMe.setENABLED(false);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                        BleKeyButton homeImage = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivHome);
                        ImageView homeCirle = (ImageView) MainControlActivity.this.findViewById(R.id.mode_home_circle);
                        ImageView remindme = (ImageView) MainControlActivity.this.findViewById(R.id.ivProximity);
                        SeekBar remindmeSB = (SeekBar) MainControlActivity.this.findViewById(R.id.seekbar);
                        BleKeyButton silenceMe = (BleKeyButton) MainControlActivity.this.findViewById(R.id.ivSilence);


                        if (mKeyGuardProBLEService.isExitSafeZone()) {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", MainControlActivity.this.mContext, R.drawable.class));
                        } else {
                            homeImage.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class));
                            homeCirle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class));
                        }

                        remindme.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", MainControlActivity.this.mContext, R.drawable.class));

                        remindmeSB.setEnabled(false);
                        silenceMe.setENABLED(false);
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
        /**
         * Find-me popup; onDestroy dismisses it when the activity finishes.
         */
        private AlertDialog mAlertDialog;

        /**
         * Alarm player created by findmeAlarm and released by its dialog or by onDestroy; null
         * when no alarm is pending.
         */
        private MediaPlayer mp;

        /**
         * True once updateUI has drawn a connected key to the end, false when updateUI found no
         * service; the service connection skips its redraw while it is true.
         */
        private boolean UPDATEUILOCK;

        /**
         * The one-element list of ids sent with a removal request, holding the safe zone's name.
         */
        private List<String> mGeofenceIdsToRemove;
        private GeofenceUtils.REMOVE_TYPE mRemoveType;
        private GeofenceUtils.REQUEST_TYPE mRequestType;

        //ACCURACYDIALOG
        private boolean ACCURACYDIALOG_SWITCH = true;

        // Asks for a safe zone name and adds a geofence at the current location
        @SuppressLint("MissingPermission")
        private void addSafeZoneDialog() {

            // The dialog closes before the name is read, so an empty name ends with nothing added.
            // The Google Play services check lets it continue either way, as servicesConnected
            // returns true on both branches.
            final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(MainControlActivity.this);

            final LayoutInflater layoutinflater = getLayoutInflater();
            final View myview = layoutinflater.inflate(R.layout.dialogbox_addsafezone, null);

            final KEY1 key = this;

            dialog_builder.setView(myview)
                    .setTitle(R.string.addSafeZoneTitle)
                    .setMessage(R.string.addSafeZoneMsg)
                    .setPositiveButton(R.string.submit, (DialogInterface dialog, int whichButton) ->
                            {
                                dialog.dismiss();
                                EditText input = (EditText) myview.findViewById(R.id.safezonename);
                                String str = input.getText().toString();

                                // An empty name stops here, before any geofence or service change.
                                if (str.length() == 0 || str.equals(""))
                                    return;
                                mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;

                                // Check Google Play services on the device before going on
                                if (!servicesConnected()) {
                                    return;
                                }

                                double latitude = MainControlActivity.this.mKeyGuardProBLEService.mlm.getLatitude();
                                double longitude = MainControlActivity.this.mKeyGuardProBLEService.mlm.getLongitude();
                                // -1L and 3 are the values KEY2 passes by name:
                                // Geofence.NEVER_EXPIRE and GEOFENCE_TRANSITION_ENTER |
                                // GEOFENCE_TRANSITION_EXIT, that is 1 | 2.
                                SimpleGeofence NewGeofence = new SimpleGeofence(str, latitude, longitude, Float.valueOf("200"), -1L, 3);
                                // Appended to the shared list, which is then sent in full with
                                // this request.
                                MainControlActivity.this.mCurrentGeofences.add(NewGeofence.toGeofence());
                                // addGeofences completes later; its listeners report the outcome
                                // as a local broadcast to the geofence receivers, while the code
                                // after this block updates the page and service at once, whatever
                                // that outcome.
                                try {
                                    final Intent intent = new Intent();
                                    // Add geofences to geofence client.
                                    MainControlActivity.this.mGeofencingClient.addGeofences(MainControlActivity.this.getGeofencingRequest(MainControlActivity.this.mCurrentGeofences), MainControlActivity.this.getGeofencePendingIntent())
                                            .addOnSuccessListener(MainControlActivity.this, new OnSuccessListener<Void>()
                                            {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // Geofences added
                                                    intent.setAction(GeofenceUtils.ACTION_GEOFENCES_ADDED)
                                                            .putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "SUCCESS");
                                                    LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                                }
                                            })
                                            .addOnFailureListener(MainControlActivity.this, new OnFailureListener()
                                            {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // Failed to add geofences
                                                    intent.setAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);
                                                    intent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "FAILED");
                                                    LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                                }
                                            });
                                    // GeofenceUtils gets key 1's device name as soon as the
                                    // request is sent, not when it succeeds.
                                    GeofenceUtils.setDeviceName(MainControlActivity.this.mKeyGuardProBLEService.getBleDeviceName(ADDRESS_FOR_CONNECTION));
                                } catch (UnsupportedOperationException e) {
                                    Toast.makeText(MainControlActivity.this.mContext, "ERROR", Toast.LENGTH_LONG).show();
                                }

                                final BleKeyButton btn_mode = (BleKeyButton) findViewById(R.id.ivHome);
                                final ImageView modeCircle = (ImageView) findViewById(R.id.mode_home_circle);
                                final ImageView ivProximity = (ImageView) findViewById(R.id.ivProximity);
                                final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

                                final BleKeyButton ivSilence = (BleKeyButton) findViewById(R.id.ivSilence);

                                // The page switches to the zone look with the slider and silence
                                // disabled, as updateUI draws a key inside its safe zone.
                                btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                                modeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                                ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));

                                seekbar.setEnabled(false);
                                ivSilence.setENABLED(false);

                                // Safe-zone mode is stored and written to the key, then the
                                // service records the zone's name and coordinates;
                                // deleteSafeZoneDialog later reads that name back.
                                MainControlActivity.this.mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, com.velrobex.DKBLEService.Util.PROXIMITY_MODE_SAFE_ZONE);
                                MainControlActivity.this.mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                                MainControlActivity.this.mKeyGuardProBLEService.addSafeZone(ADDRESS_FOR_CONNECTION, str, latitude, longitude);

                            }
                    )
                    .setOnCancelListener((DialogInterface dialog) ->
                            dialog.dismiss()
                    )
                    .setNegativeButton(R.string.cancel,
                            (DialogInterface dialog, int whichButton) ->
                                    dialog.dismiss()
                    );
            /* Alert dialog show*/
            AlertDialog alert = dialog_builder.create();
            alert.show();
        }


        // Starts scanning and the power button animation
        private void turnonPowerbtn() {
            TextView tvstatus = (TextView) findViewById(R.id.tvStatus);
            tvstatus.setText(getResources().getText(R.string.connect_search));

            // ScanTrigger is a static flag read on the service class, so a second tap while it is
            // set does not start another scan.
            if (!KeyGuardProBLEService.ScanTrigger) {
                mKeyGuardProBLEService.scanForPeripheral();
            }


            startPowerCircleAnimation();


            // The press-key prompt appears only after a manual disconnect; an automatic reconnect
            // scans without it.
            if (mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
                showPressKeyDialog();

            updateKeyPageUI(KeyStauts.SCANNING);

        }

        /**
         * Ends key 1's link by hand, then empties the address and stops the scan.
         */
        private void turnoffPowerBtn() {
            TextView tvstatus = (TextView) findViewById(R.id.tvStatus);

            // Called first so the following isConnected check sees the state right after the
            // request.
            mKeyGuardProBLEService.disconnectManually();

            // If the key still reports connected, the status reads disconnecting and the
            // animations stay until the disconnect broadcast redraws; otherwise they stop now.
            if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                tvstatus.setText(getResources().getText(R.string.connect_disconnecting));
            } else {
                stopPowerCircleAnimation();
                stopPowerIconAnimation();
                tvstatus.setText("");
            }
            ADDRESS_FOR_CONNECTION = "";

            // Stop scan
            mKeyGuardProBLEService.stopScanForPeripheral();


            // The DISCONNECTED redraw reloads ADDRESS_FOR_CONNECTION from the stored MAC, so the
            // address emptied above comes back when a key is stored.
            updateKeyPageUI(KeyStauts.DISCONNECTED);
        }

        /**
         * Removes the geofence named after the service's safe zone; the outcome arrives as a local
         * broadcast. An IllegalArgumentException is printed and an UnsupportedOperationException
         * dropped, so the caller goes on to delete the zone in the service either way.
         */
        private void removeSafeZone() {
            mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
            // singletonList gives a fixed one-element list holding the zone's name.
            mGeofenceIdsToRemove = Collections.singletonList(mKeyGuardProBLEService.getSafeZoneName());

            // Check Google Play services on the device before going on
            if (!servicesConnected()) {

                return;
            }
            try {
                final Intent intent = new Intent();
                mGeofencingClient.removeGeofences(mGeofenceIdsToRemove)
                        .addOnSuccessListener(MainControlActivity.this, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Geofences removed
                                intent.setAction(GeofenceUtils.ACTION_GEOFENCES_REMOVED)
                                        .putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "remove geofence intent success");
                                LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                            }
                        })
                        .addOnFailureListener(MainControlActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Failed to remove geofences
                                intent.setAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);

                                intent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "remove geofences intent failure");
                                LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                            }
                        });
                // GeofenceUtils' device name is cleared when the request is sent, before the
                // result is known.
                GeofenceUtils.setDeviceName("");
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            catch (UnsupportedOperationException e) {
                // Ignored
            }
        }

        /**
         * Clearing image, background and animation leaves the alarm overlay fully blank.
         */
        private void stopAlarmAnimation() {
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivAlarmAnime);
            ivAnime.setImageResource(0);
            ivAnime.setBackgroundResource(0);
            ivAnime.clearAnimation();
        }

        /**
         * The alarm overlay pulses with iconanim over the alarm_9 background.
         */
        private void startAlarmAnimation() {
            final Animation myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivAlarmAnime);

            ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("alarm_10", mContext, R.drawable.class));
            ivAnime.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("alarm_9", mContext, R.drawable.class));

            ivAnime.startAnimation(myAnimation);
        }

        private void stopPowerCircleAnimation() {
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_circle);
            ivAnime.setImageResource(0);
            ivAnime.clearAnimation();
        }

        /**
         * The scanning circle uses connect_14 when a safe zone is set and the disconnect was not
         * manual, else connect_13; the icon below follows the same rule with connect_17 and
         * connect_16.
         */
        private void startPowerCircleAnimation() {
            final Animation myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.circleanim);
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_circle);

            if (mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION) && !mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_14", mContext, R.drawable.class));
            else
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_13", mContext, R.drawable.class));

            ivAnime.startAnimation(myAnimation);
        }

        /**
         * Steady circle with no animation, used for connecting and connected.
         */
        private void setPowerCircleGreen() {
            final ImageView circleIcon = (ImageView) findViewById(R.id.ivPowerAnime_circle);
            circleIcon.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_13", mContext, R.drawable.class));
        }

        private void stopPowerIconAnimation() {
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_icon);
            ivAnime.setImageResource(0);
            ivAnime.clearAnimation();
        }

        /**
         * Icon pulse for connecting and scanning; changeUIWhenConnected replaces it with the
         * steady connect_16 image.
         */
        private void startPowerIconAnimation() {
            final Animation myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            final ImageView ivAnime = (ImageView) findViewById(R.id.ivPowerAnime_icon);

            if (mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION) && !mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_17", mContext, R.drawable.class));
            else
                ivAnime.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_16", mContext, R.drawable.class));

            ivAnime.startAnimation(myAnimation);
        }

        private void setPowerIconGreen() {
            final ImageView circleIcon = (ImageView) findViewById(R.id.ivPowerAnime_icon);
            circleIcon.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_16", mContext, R.drawable.class));
        }

        /**
         * Redraws key 1's main page from the service. Without a service it lowers UPDATEUILOCK and
         * stops. Disconnected, it draws the off state and puts the service in the foreground with
         * the disconnected text. Connected, it draws location, mode, slider, silence, zone look,
         * battery and name, asks once for the foreground interval, warns once about accuracy and
         * raises UPDATEUILOCK. An empty profile name returns before those last steps.
         */
        private void updateUI() {

            // Check the null
            if (mKeyGuardProBLEService == null) {
                UPDATEUILOCK = false;
                return;
            }

            // The progress dialog closes here unless a firmware update is running, so a redraw
            // does not hide an active update.
            if (!mKeyGuardProBLEService.isFWUpdate())
                hideProgressDialog();


            // The disconnected path returns here, so UPDATEUILOCK keeps its old value and the
            // service connection may redraw again.
            if (!mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                changeUIWhenDisconnected();
                mKeyGuardProBLEService.setUpAsForeground(getResources().getString(R.string.connect_disconnected));
                return;
            } else {
                changeUIWhenConnected();
            }

            // mode_11 means location marking is on, mode_12 off.
            final BleKeyButton btnLocation = (BleKeyButton) findViewById(R.id.ivLocation);
            if (mKeyGuardProBLEService.isLocationTriggered(ADDRESS_FOR_CONNECTION))
                btnLocation.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_11", mContext, R.drawable.class));
            else
                btnLocation.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_12", mContext, R.drawable.class));


            // For Mode and Proximity
            final BleKeyButton btn_mode = (BleKeyButton) findViewById(R.id.ivHome);
            final ImageView modeCircle = (ImageView) findViewById(R.id.mode_home_circle);
            final ImageView ivProximity = (ImageView) findViewById(R.id.ivProximity);
            final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

            com.velrobex.DKBLEService.KeyGuardProProfile profile = mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION);
            if (profile != null) {

                int mode = profile.mCurrentMode;

                // A close-range RSSI threshold means CLOSE whatever mCurrentMode says. Example:
                // mCurrentMode FAR with mRssiAlertThreshold equal to
                // PROXIMITY_CLOSE_RANGE_ALERT_TOL puts the slider at 0 and hides silence.
                if (profile.mRssiAlertThreshold == com.velrobex.DKBLEService.Util.PROXIMITY_CLOSE_RANGE_ALERT_TOL)
                    mode = com.velrobex.DKBLEService.Util.PROXIMITY_MODE_CLOSE;
                // For Alarm and Silence
                final BleKeyButton ivSilence = (BleKeyButton) findViewById(R.id.ivSilence);

                // Silence is reset first and re-enabled only for FAR, where its icon follows the
                // service's silence state.
                ivSilence.setENABLED(false);
                ivSilence.setImageResource(R.drawable.alarm_13);

                switch (mode) {
                    case com.velrobex.DKBLEService.Util.PROXIMITY_MODE_FAR:
                        seekbar.setProgress(80);
                        ivSilence.setVisibility(View.VISIBLE);
                        ivSilence.setENABLED(true);


                        if (mKeyGuardProBLEService.isSilenceMode(ADDRESS_FOR_CONNECTION))
                            ivSilence.setImageResource(R.drawable.alarm_12);
                        else
                            ivSilence.setImageResource(R.drawable.alarm_13);
                        break;
                    case com.velrobex.DKBLEService.Util.PROXIMITY_MODE_NEAR:
                        seekbar.setProgress(40);
                        ivSilence.setVisibility(View.INVISIBLE);
                        break;
                    // SAFE_ZONE puts the slider at 80 and shows silence, but leaves it disabled as
                    // reset above.
                    case com.velrobex.DKBLEService.Util.PROXIMITY_MODE_SAFE_ZONE:
                        seekbar.setProgress(80);
                        ivSilence.setVisibility(View.VISIBLE);
                        break;
                    case com.velrobex.DKBLEService.Util.PROXIMITY_MODE_CLOSE:
                        seekbar.setProgress(0);
                        ivSilence.setVisibility(View.INVISIBLE);
                        break;
                }


                // With a safe zone the slider stays disabled; the mode icon shows whether the
                // device has left the zone.
                if (mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION)) {
                    ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));
                    seekbar.setEnabled(false);

                    if (mKeyGuardProBLEService.isExitSafeZone()) {
                        btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", mContext, R.drawable.class));
                        modeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", mContext, R.drawable.class));
                    } else {
                        btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                        modeCircle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                    }
                } else {
                    btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", mContext, R.drawable.class));
                    modeCircle.setBackgroundResource(0);
                    modeCircle.setImageResource(0);
                    ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance2", mContext, R.drawable.class));
                    seekbar.setEnabled(true);
                }


                // Battery is drawn from the profile's last level on every connected redraw.
                setBatteryLevel(profile.mBatteryLevel);

                TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
                // An empty name returns here, before the interval request, the accuracy warning
                // and the UPDATEUILOCK step.
                if (profile.mDeviceName == null || profile.mDeviceName.equals(""))
                    return;
                tvDeviceName.setText(profile.mDeviceName);

            } else {
                // Connected with no profile yet: the no-zone look with the slider disabled until a
                // profile exists.
                btn_mode.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", mContext, R.drawable.class));
                modeCircle.setBackgroundResource(0);
                modeCircle.setImageResource(0);
                ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));
                seekbar.setEnabled(false);
            }

            // CHANGEINTERVAL is shared with key 2, so this request happens only if key 2 did not
            // take it first on this resume.
            if (CHANGEINTERVAL) {
                mKeyGuardProBLEService.changeConnectionInterval(ADDRESS_FOR_CONNECTION,
                        DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND);
                CHANGEINTERVAL = false;
            }


            // ACCURACYDIALOG_SWITCH shows the accuracy warning once per bad stretch: it is lowered
            // after showing and raised again only when a later updateUI finds accuracy good.
            if (!mKeyGuardProBLEService.mlm.isAccuracyGood()) {
                if (ACCURACYDIALOG_SWITCH) {
                    showAccuracyDenyDialog();
                    ACCURACYDIALOG_SWITCH = false;
                }
            } else {
                ACCURACYDIALOG_SWITCH = true;
            }

            // The version label stays hidden; only the version broadcast fills its text.
            final AutoResizeTextView tvVersion = (AutoResizeTextView) findViewById(R.id.tvVersion);
            tvVersion.setVisibility(View.GONE);

            // Reached only after a full connected redraw, which stops the service connection from
            // redrawing again.
            UPDATEUILOCK = true;
        }

        /**
         * Home-mode popup with only OK; both OK and back only dismiss it.
         */
        private void popupOutOfRangeAtHomeModeAlarm() {
            new AlertDialog.Builder(MainControlActivity.this)
                    .setMessage(R.string.home_mode)
                    .setPositiveButton(R.string.popup_yes,
                            (DialogInterface dialog, int whichButton) ->
                                    dialog.dismiss()
                    )
                    .setOnCancelListener((DialogInterface dialog) ->
                        dialog.dismiss()
                    ).show();
        }

        /**
         * Sounds the find-me alarm and shows a popup, unless another page is open or the alarm is
         * still playing.
         */
        private void findmeAlarm() {
            if (isToOtherPage)
                return;


            Log.d("MainControlActivity", "Robin_Photo findmeAlarm: " + hasCameraAndStoragePermission());

            // A press while the sound still plays is ignored, so presses do not stack sounds or
            // popups.
            if (mp != null && mp.isPlaying()) {
                return;
            }

            // A player left stopped and reset by the completion callback is released here before a
            // new one is made.
            if (mp != null)
                mp.release();
            mp = MediaPlayer.create(MainControlActivity.this, R.raw.radiate);
            // On completion the player is stopped and reset but kept. The dialog's button or
            // cancel, or the next alarm, releases it.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    mp.stop();
                    mp.reset();
                }
            });
            // A failed start only logs; the popup still appears.
            try {
                mp.start();
            } catch (Exception e) {
                Log.d("MainControlActivity", "siren noise play error");
            }

            // The dialog callbacks reach the player through key, which is this controller, so they
            // null the same field onDestroy checks.
            final KEY1 key = this;

            // Stored so onDestroy can dismiss the popup if the activity finishes while it is open.
            mAlertDialog = new AlertDialog.Builder(MainControlActivity.this)
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(R.string.popup_yes,
                            (DialogInterface dialog, int whichButton) ->
                                    {
                                        dialog.dismiss();
                                        if (key.mp != null) {
                                            key.mp.release();
                                            key.mp = null;
                                        }
                                    }
                    )
                    .setOnCancelListener((DialogInterface dialog) ->
                    {
                        dialog.dismiss();
                        if (key.mp != null) {
                            key.mp.release();
                            key.mp = null;
                        }
                    }
                    ).show();
        }
        /**
         * One field for the OAD, upgrade, recommended and error dialogs: showing one replaces the
         * stored reference, and each hide method dismisses whichever is stored.
         */
        private AlertDialog mUpdateDialog;
        /**
         * Shared by the press-key and used-key dialogs in the same way, so hiding one kind
         * dismisses whichever is showing.
         */
        private AlertDialog mDialog;
        /**
         * Created once and reused for every firmware update; its bar runs to 1000.
         */
        private ProgressDialog mProgressDialog;
        private AlertDialog mCancelUpgradeDialog;
        /**
         * Raised while a near-range alert or the cancel-upgrade question is open.
         * showProgressDialog does nothing while it is up, and NearAlarm shows only one alert at a
         * time through it.
         */
        private boolean CancelFlag;

    	/**
    	 * Button listener that only dismisses its dialog.
    	 */
    	class DialogCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}

		/**
		 * UI controlled by BLE Service
		 */

        //region Main UI Control
        private void changeUIWhenDisconnected() {
            // Resets key 1's page to the off look: power icon, status, battery, signal, alarm,
            // name, home, proximity and silence. Unless the disconnect was manual it then scans
            // again through turnonPowerbtn and redraws the zone look if a zone exists; after a
            // manual disconnect it redraws scanning only when a scan already runs.
            BleKeyButton BfBtnPower = (BleKeyButton) findViewById(R.id.ivPower);
            BfBtnPower.setImageResource(com.velrobex.DKBLEService.Util.getResId("connect_15", mContext, R.drawable.class));

            TextView tvStatus = (TextView) findViewById(R.id.tvStatus);

            stopPowerCircleAnimation();
            stopPowerIconAnimation();
            tvStatus.setText("");

            // ivBattery is the battery icon in key 1's key page row, so that row loses its level
            // too.
            ImageView ivBattery = (ImageView) findViewById(R.id.ivBattery);
            ivBattery.setImageResource(0);

            ImageView ivSignal = (ImageView) findViewById(R.id.ivSignal);
            ivSignal.setBackgroundResource(com.velrobex.DKBLEService.Util.getResId("signalbg_00", mContext, R.drawable.class));
            ivSignal.setImageResource(0);

            // With the alarm button disabled its click listener ignores taps until
            // changeUIWhenConnected enables it.
            BleKeyButton BfBtnAlert = (BleKeyButton) findViewById(R.id.ivAlarm);
            BfBtnAlert.setENABLED(false);

            TextView tvName = (TextView) findViewById(R.id.tvDeviceName);
            tvName.setText("");

            BleKeyButton buttonHome = ((BleKeyButton) findViewById(R.id.ivHome));
            buttonHome.setENABLED(false);
            buttonHome.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_10", mContext, R.drawable.class));

            ImageView homecircle = (ImageView) findViewById(R.id.mode_home_circle);
            homecircle.setBackgroundResource(0);
            homecircle.setImageResource(0);

            ImageView ivProximity = (ImageView) findViewById(R.id.ivProximity);
            ivProximity.setImageResource(com.velrobex.DKBLEService.Util.getResId("proximity_12distance3", mContext, R.drawable.class));

            SeekBar seekbar=(SeekBar) findViewById(R.id.seekbar);
            seekbar.setEnabled(false);

            BleKeyButton ivSilence=(BleKeyButton) findViewById(R.id.ivSilence);
            ivSilence.setENABLED(false);
			ivSilence.setImageResource(R.drawable.alarm_13);

            // turnonPowerbtn redraws the circle with the zone colour, so the zone look here
            // matches the search animation.
            if (mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION) == false) {
                turnonPowerbtn();
                if(mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION)){
                    if(mKeyGuardProBLEService.isExitSafeZone()) {
                        ((BleKeyButton) findViewById(R.id.ivHome)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", mContext, R.drawable.class));
                        ((ImageView) findViewById(R.id.mode_home_circle)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", mContext, R.drawable.class));
                    } else {
                        ((BleKeyButton) findViewById(R.id.ivHome)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                        ((ImageView) findViewById(R.id.mode_home_circle)).setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                    }
                }
            }else {
                // After a manual disconnect only an already running scan is shown; no new scan
                // starts here.
                if (mKeyGuardProBLEService.isScanning() == true) {
                    turnonPowerbtn();
                }
            }

            AutoResizeTextView tvVersion =(AutoResizeTextView) MainControlActivity.this.findViewById(R.id.tvVersion);
            tvVersion.setVisibility(View.GONE);

        }

        /**
         * Enables the alarm and home buttons and shows the connected text with a steady circle and
         * icon; updateUI draws the rest of the page after this call.
         */
        private void changeUIWhenConnected() {
        	BleKeyButton BfBtnAlert = (BleKeyButton) findViewById(R.id.ivAlarm);
        	BfBtnAlert.setENABLED(true);

        	TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
        	tvStatus.setText(getResources().getText(R.string.connect_connected));
        	stopPowerCircleAnimation();
        	stopPowerIconAnimation();
        	setPowerIconGreen();
        	setPowerCircleGreen();

			BleKeyButton buttonHome = ((BleKeyButton) findViewById(R.id.ivHome));
			buttonHome.setENABLED(true);
		}

        //endregion

        //region OAD Mode
        private void showOADUpdateConfirmDialog(final BluetoothDevice device) {
            // Confirm starts the update on the given device and opens the progress dialog. Back or
            // Cancel declines, and if key 1 is not connected scanning starts again so the key can
            // be found.
            hideOADUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        // outerActivity() reaches the activity's service field from inside the
                        // lambda.
                        outerActivity().mKeyGuardProBLEService.connectPeripheralAndUpdate(device);

                        showProgressDialog();

                    })
                    .setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();


                        // A connected key needs no scan, so the scan is restarted only for a key
                        // that is not connected.
                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    });
            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideOADUpgradeConfirmDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }
        //endregion

        //region Platform Upgrade Recommanded
        private void showUpgradeRecommendedConfirmDialog(final BluetoothDevice device) {
            // Same flow as the OAD prompt with the recommended-update text; confirm requests the
            // update through connectPeripheralAndRequestUpdate.
            hideUpgradeRecommandedConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updaterecommanded_msg)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        // The request variant of the update call, shared with the update-needed
                        // prompt.
                        outerActivity().mKeyGuardProBLEService.connectPeripheralAndRequestUpdate(device);

                        showProgressDialog();

                    })
                    .setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    });
            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideUpgradeRecommandedConfirmDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }

        //endregion

        //region Platform Upgrade Control
        private void showUpgradeConfirmDialog(final BluetoothDevice device) {
            // Same flow again with the update-needed text; the earlier dialog in mUpdateDialog is
            // dismissed first.
            hideUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        outerActivity().mKeyGuardProBLEService.connectPeripheralAndRequestUpdate(device);

                        showProgressDialog();

                    })
                    .setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();


                        if (!outerActivity().mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            outerActivity().mKeyGuardProBLEService.scanForPeripheral();
                        }

                    });
            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideUpgradeConfirmDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }

        //endregion

        //region Pair Control
        private void showPressKeyDialog() {
            // The prompt has no buttons; back or a tap outside cancels it and turns the power off,
            // which disconnects and stops the scan. The connecting broadcast dismisses it.
            hidePressKeyDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.pairdialogbox_title)
                    .setMessage(R.string.pairdialogbox_msg)
                                        .setOnCancelListener(dialogInterface -> {
											dialogInterface.dismiss();

											turnoffPowerBtn();
										})
            ;
			// Stored in mDialog, which the used-key dialog also uses, so either can dismiss the
			// other.
			mDialog = dialog.create();
            mDialog.show();
        }

        private void hidePressKeyDialog() {
            if (mDialog != null)
                mDialog.dismiss();
        }
        //endregion

        private boolean servicesConnected() {
            // Both branches return true, so callers continue whatever the availability result;
            // only success is logged.
            if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainControlActivity.this) == ConnectionResult.SUCCESS) {
                Log.d("Geofence Detection", "SERVICE IS OK");
                return true;
            }
            else {
                return true;
            }
        }

        private void FullPathFwFileForPeripheralUpdate() {
            // The service starts the firmware transfer once the page asks for it.
            mKeyGuardProBLEService.ConnectPeripheralAndStartFwUpdate();
        }

        //region Platform Upgrade ERROR Dialog
        private void showUpdateErrorDialog() {
            // Closes progress, press-key and any dialog in mUpdateDialog, then shows the error; it
            // has no buttons, so only back closes it.
            hideProgressDialog();
            hidePressKeyDialog();
            hideUpdateErrorDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.updateerror_title)
                    .setMessage(R.string.updateerror_msg)
                    .setOnCancelListener(dialogInterface -> dialogInterface.dismiss());

            mUpdateDialog = dialog.create();
            mUpdateDialog.show();

        }

        private void hideUpdateErrorDialog() {
            if (mUpdateDialog != null)
                mUpdateDialog.dismiss();
        }

        //endregion

        //region Progress Dialog


        private void showProgressDialog() {
            // Shows a horizontal bar from 0 to 1000 that the progress broadcasts fill with
            // thousandths.
            hideProgressDialog();
            hideUpdateErrorDialog();

			// While a near-range alert or the cancel question is open, no progress dialog appears.
			if(CancelFlag)
				return;

			// The same ProgressDialog object is reused, so its settings are applied again each
			// time.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MainControlActivity.this);
			}


			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(0);

			mProgressDialog.setMessage(getResources().getString(R.string.update_msg));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			// Backing out of the progress does not stop the update; it opens the cancel question.
			mProgressDialog.setOnCancelListener((dlg) -> {
                showCancelUpgradeConfirmDialog();
            });
			// 1000 steps match the thousandths sent by the progress broadcasts, so 0.25 of the
			// image shows as 250.
			mProgressDialog.setMax(1000);
			mProgressDialog.show();

        }

        private void hideProgressDialog() {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }


        //endregion

        //region Used Dialog Control
        private void showUsedDialog(String DeviceName) {
            // Shows the repair message with the given name, or the default device name string when
            // it is null or empty.
            hidePressKeyDialog();
            hideUsedDialog();

            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);

			// An empty or null name falls back to the devicename string so the message is never
			// left blank.
			if (DeviceName == null || DeviceName.equals("")) {
				DeviceName = getResources().getString(R.string.devicename);
			}
			String repairString = String.format(getResources().getString(R.string.repair_msg), DeviceName);

			dialog.setTitle(R.string.repair_title)
					.setMessage(repairString)
                    .setOnCancelListener(dlg -> {
                        dlg.dismiss();
                    });
			mDialog = dialog.create();
            mDialog.show();
        }

        private void hideUsedDialog() {
            if (mDialog != null)
                mDialog.dismiss();
        }
        //endregion

		//region Distance control
		void NearAlarm() {
			// Shows one out-of-range popup with the key's name at a time; CancelFlag blocks a
			// second one until OK or back lowers it.
			if (CancelFlag == false) {
				CancelFlag = true;
				String name = mKeyGuardProBLEService.getBleDeviceName(ADDRESS_FOR_CONNECTION);
				String msg = String.format(getResources().getString(R.string.out_of_range), name);
				new android.app.AlertDialog.Builder(MainControlActivity.this)
						.setMessage(msg)
						.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
												dialogInterface.dismiss();
												CancelFlag = false;
											})
						.setOnCancelListener(dialogInterface -> {
									dialogInterface.dismiss();
									CancelFlag = false;
								}
						).show();
			}
		}

        //endregion

        private void showBTDenyDialog() {
			// Closing this dialog with back closes the whole activity.
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.bt_notenable_title)
					.setMessage(R.string.bt_notenable_msg)
					.setOnCancelListener(dialogInterface -> {
                        dialogInterface.dismiss();

                        outerActivity().finish();
                    });
			dialog.create().show();
        }

        private void showLocationActivityDenyDialog() {
            // Shown when no position fix is available for the map; it only informs.
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.cldenied_title)
					.setMessage(R.string.cldenied_msg)
					.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
					.setOnCancelListener(dialogInterface -> {
                            dialogInterface.dismiss();
                        });
			dialog.create().show();
        }

        private void showSafeZoneDenyDialog() {
			// Shown when a safe zone is asked for without a position fix.
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.safezonerestricted_title)
					.setMessage(R.string.safezonerestricted_msg)
					.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
					.setOnCancelListener(dialogInterface -> {
                            dialogInterface.dismiss();
                        });
			dialog.create().show();
        }

        private void showAccuracyDenyDialog() {
			// Shown when location accuracy is too low for a safe zone, and once per bad stretch
			// from updateUI.
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainControlActivity.this);
			dialog.setTitle(R.string.locationaccuracy_title)
					.setMessage(R.string.locationaccuracy_msg)
					.setPositiveButton(R.string.popup_yes, (dialogInterface, i) -> {
							dialogInterface.dismiss();
						})
					.setOnCancelListener(dialogInterface -> {
                            dialogInterface.dismiss();
                        });
			dialog.create().show();
        }

        //region Cancel Upgrade
        private void showCancelUpgradeConfirmDialog() {
            // Asked when the progress dialog is backed out of. It cannot be dismissed by back.
            // Confirm stops the update, disconnects by hand and closes the progress; Cancel leaves
            // the update running with the progress dialog no longer shown.
            hideCancelDialog();

            CancelFlag = true;

            AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(MainControlActivity.this);

            dialog.setTitle(R.string.cancelupgrade_title)
					.setMessage(R.string.cancelupgrade_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        // stopUpdate comes before disconnectManually, so the transfer ends before
                        // the link drops.
                        outerActivity().mKeyGuardProBLEService.stopUpdate();
                        outerActivity().mKeyGuardProBLEService.disconnectManually();

                        hideProgressDialog();
                        dialogInterface.dismiss();

                        CancelFlag = false;
                    })
					.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        // Lowering CancelFlag lets the next progress or near-range dialog appear
                        // again.
                        dialogInterface.dismiss();

                        CancelFlag = false;
                    });
			mCancelUpgradeDialog = dialog.create();
            mCancelUpgradeDialog.show();
        }

        /**
         * Also lowers CancelFlag; showCancelUpgradeConfirmDialog raises it right after calling
         * this.
         */
        private void hideCancelDialog() {
            if (mCancelUpgradeDialog != null) {
                mCancelUpgradeDialog.dismiss();
            }
			CancelFlag = false;
        }


		/**
		 * KEY1's own copy for keyindicator; inside KEY1 it hides the activity's method of the same
		 * name, which acts on key 2's icon.
		 */
		private void stopKeyPageKeyIconAnimation() {
			ImageView iv = (ImageView) findViewById(R.id.keyindicator);

			iv.setImageResource(0);
			iv.clearAnimation();
		}

		/**
		 * Key 1's scanning pulse in the key page, with n5_04 for a zone key not turned off by hand
		 * and n5_02 otherwise.
		 */
		private void startKeyPageKeyIconAnimation() {

			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
			ImageView iv = (ImageView) findViewById(R.id.keyindicator);
			if(mKeyGuardProBLEService.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION) && !mKeyGuardProBLEService.isManualDisconnect(ADDRESS_FOR_CONNECTION))
				iv.setImageResource(R.drawable.n5_04);
			else
				iv.setImageResource(R.drawable.n5_02);
			iv.startAnimation(anim);

		}


        /**
         * Gives lambdas a named route to the activity's fields, such as the service reference.
         */
        private MainControlActivity outerActivity() {
            return MainControlActivity.this;
        }


        //endregion

        // receives the geofence broadcasts
        public class GeofenceReceiver extends BroadcastReceiver
        {
            /**
             * Dispatches local geofence broadcasts: errors show a toast, added and removed only
             * log, transitions switch the proximity mode, and the popup alarm appears only while
             * key 1 is disconnected. Both keys' receivers are registered for the same actions, so
             * each broadcast reaches both.
             */
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCE_ERROR)) {
                    handleGeofenceError(context, intent);
                } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_ADDED)
                        || TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_REMOVED)) {
                    handleGeofenceStatus(context, intent);
                } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCE_TRANSITION)) {
                    handleGeofenceTransition(context, intent);
                } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCE_POPUPALARM)) {
                    // A connected key needs no home-mode popup, so it shows only when key 1 is
                    // disconnected.
                    if (!mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                        mKey1.popupOutOfRangeAtHomeModeAlarm();
                    }
                } else {
                    Toast.makeText(context, "invalid action", Toast.LENGTH_LONG).show();
                }
            }

            /**
             * Added and removed results only log.
             */
            private void handleGeofenceStatus(Context context, Intent intent) {
                Log.d("MainControlActivity", "handle Status");
            }

            private void handleGeofenceTransition(Context context, Intent intent) {

                BleKeyButton ivHome = (BleKeyButton) findViewById(R.id.ivHome);
                ImageView home_circle = (ImageView) findViewById(R.id.mode_home_circle);
                // ENTER stores SAFE_ZONE in the service and writes it only if key 1 is connected.
                // EXIT stores the profile's mCurrentMode instead; without a profile nothing
                // changes, not even the icons.
                int state = intent.getExtras().getInt(GeofenceUtils.EXTRA_GEOFENCE_TRANSITION_TYPE);

                switch (state) {
                    // entered the safe zone
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        // The mode is stored even while disconnected; only the write to the key
                        // waits for a connection.
                        mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, com.velrobex.DKBLEService.Util.PROXIMITY_MODE_SAFE_ZONE);

                        if(mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                            mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                        }

                        ivHome.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_9", mContext, R.drawable.class));
                        home_circle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_21", mContext, R.drawable.class));
                        break;

                    // left the safe zone
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        // Leaving the zone goes back to the mode held in the profile.
                        com.velrobex.DKBLEService.KeyGuardProProfile profile = mKeyGuardProBLEService.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION);
                        if(profile != null)
                        {
                            mKeyGuardProBLEService.setProximityMode(ADDRESS_FOR_CONNECTION, profile.mCurrentMode);

                            if(mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                                mKeyGuardProBLEService.writeProximityMode(ADDRESS_FOR_CONNECTION);
                            }

                            ivHome.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_24", mContext, R.drawable.class));
                            home_circle.setImageResource(com.velrobex.DKBLEService.Util.getResId("mode_22", mContext, R.drawable.class));
                        }
                        break;

                    default:
                        break;
                }
            }

            /**
             * The status extra set by the add or remove failure listener is logged and shown as a
             * toast.
             */
            private void handleGeofenceError(Context context, Intent intent) {
                String errorMsg = intent.getStringExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS);
                Log.e("Geofence Detection", errorMsg);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
	}

	/**
	 * Controller for key 2, built like KEY1 on the second service class, the 2-suffixed views and
	 * ADDRESS_FOR_CONNECTION_2. Differences: its rename dialog checks the name, location uses the
	 * service class's static mlm, findmeAlarm ignores isToOtherPage, turnoffPowerBtn leaves the
	 * key page row alone, and its key page animation uses the activity's methods.
	 */
	class KEY2 {

        private GeofenceUtils.REQUEST_TYPE mRequestType;
        private GeofenceUtils.REMOVE_TYPE mRemoveType;
        private List<String> mGeofenceIdsToRemove;

        /**
         * Same once-per-bad-stretch switch for the accuracy warning as KEY1's.
         */
        private boolean ACCURACYDIALOG_SWITCH = true;

        private boolean UPDATEUILOCK;// when set, updateUI is skipped on service connect

        /**
         * Same as KEY1's: initialize or finish the activity, fall back to the last active
         * peripheral only when no address was loaded, then redraw unless UPDATEUILOCK is set.
         */
        private final ServiceConnection mBLEServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder service) {
                mKeyGuardProBLEService2 = ((com.velrobex.DKBLEService2.KeyGuardProBLEService.LocalBinder) service)
                        .getService();
                if (!mKeyGuardProBLEService2.initialize()) {
                    Log.e("MainControlActivity", "Unable to initialize Bluetooth");
                    finish();
                } else {
                    String lastActiveDeviceAddr = mKeyGuardProBLEService2.getLastActivePeripheral();
                    if (lastActiveDeviceAddr == null || lastActiveDeviceAddr.equals(""))
                        return;

                    // A stored MAC loaded by getDataKey2_Name wins over the service's last active
                    // peripheral.
                    if (ADDRESS_FOR_CONNECTION_2.equals(""))
                        ADDRESS_FOR_CONNECTION_2 = lastActiveDeviceAddr;
                    if (!UPDATEUILOCK) {
                        updateUI();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only an unexpected loss of the service resets the field; unbinding leaves it
                // set.
                mKeyGuardProBLEService2 = null;
            }
        };

        /**
         * Filter for the geofence receiver, built in init with the same actions and category as
         * KEY1's.
         */
        private IntentFilter mIntentFilter;

        /*
         * Define Broadcast Receiver for handling BLE related information
         * */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            public long LastPressTime;//used with PIN

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleScanFailed.equals(action)) {
                    Log.d("MainControlActivity", com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleScanFailed);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleConnecting.equals(action)) {
                    // Connecting: the dialogs that could cover the page are closed first.
                    hidePressKeyDialog();
                    hideOADUpgradeConfirmDialog();
                    hideUpdateErrorDialog();

                    Log.d("MainControlActivity", com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleConnecting);

                    BleKeyButton buttonPower = (BleKeyButton) findViewById(R.id.ivPower2);


                    TextView tv = (TextView) findViewById(R.id.tvStatus2);
                    stopPowerCircleAnimation();
                    startPowerIconAnimation();
                    setPowerCircleGreen();

                    tv.setText(getResources().getText(R.string.connect_connecting));
                    mKeyGuardProBLEService2.stopScanForPeripheral();
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleDisconnected.equals(action)) {
                    Log.d("MainControlActivity", com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleDisconnected);
                    // Disconnected: same order as KEY1, the off look first, then a 500 ms power
                    // tap after an automatic disconnect or the address emptied after a manual one.
                    changeUIWhenDisconnected();

                    // Automatic disconnect: the refresh tap is posted, replacing any earlier
                    // pending one.
                    if (!mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
                        if (!mKeyGuardProBLEService2.isFWUpdate() || !mKeyGuardProBLEService2.isScanning()) {
                            mHandler.removeCallbacks(mRefreshPowerButton);
                            mHandler.postDelayed(mRefreshPowerButton, 500);
                        }
                    } else {
                        ADDRESS_FOR_CONNECTION_2 = "";
                    }
                    GeofenceUtils.setDisconnect(true);
                    hideProgressDialog();
                    updateKeyPageUI(KeyStauts.DISCONNECTED);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleConnectedAndReady.equals(action)) {

                    Log.d("MainControlActivity", com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleConnectedAndReady);
                    // The address comes from the device in the broadcast, so whatever key
                    // connected becomes key 2's selection.
                    ADDRESS_FOR_CONNECTION_2 = ((BluetoothDevice) intent.getExtras().get(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DEVICE)).getAddress();
                    mKeyGuardProBLEService2.stopScanForPeripheral();
                    updateUI();


                /* Register for Handling Alert Message in Background */
                    mKeyGuardProBLEService2.registerAlertData(MainControlActivity.class,
                            R.raw.radiate,
                            R.drawable.ic_stat_notify_pic,
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.home_mode),
                            getResources().getString(R.string.out_of_range),
                            getResources().getString(R.string.popup_message),
                            getResources().getString(R.string.terminated),
                            R.raw.presto,
                            R.raw.keys,
                            getResources().getString(R.string.disconnect_msg),
                            getResources().getString(R.string.connect_connected),
                            getResources().getString(R.string.connect_disconnected),
                            getResources().getString(R.string.title_MarkLocation)
                            , getResources().getString(R.string.title_disableMarkLocation)
                    );

                    // The connected row also stores the profile's name with the address.
                    GeofenceUtils.setDisconnect(false);
                    updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleNotification.equals(action)) {
                    Log.d("MainControlActivity", com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleNotification);

                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBlePopupAlarm.equals(action)) {

                    popupOutOfRangeAtHomeModeAlarm();

                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleBatteryLevel.equals(action)) {
                    int battery = intent.getExtras().getInt(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA);
                    setBatteryLevel(battery);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleDeviceName.equals(action)) {
                    ((TextView) findViewById(R.id.tvDeviceName2)).setText(intent.getStringExtra(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA));
                    // The name is shown in the title and the key page row, then stored with the
                    // current address in KEY_2_INFO.
                    TextView key_name = (TextView) findViewById(R.id.key_name2);
                    key_name.setText(intent.getStringExtra(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA));
                    saveDataKey2(key_name.getText().toString(), ADDRESS_FOR_CONNECTION_2);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleRSSIRead.equals(action)) {
                    int rssi = intent.getExtras().getInt(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA);
                    setRSSI(rssi);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleFindmeAlarm.equals(action)) {
                    int alertLevel = intent.getExtras().getInt(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA);
                    // Same press timing as KEY1: a second press within 1000 ms pins the location,
                    // otherwise OneSecPinCheck sounds the alarm one second after the first press.
                    // Other alert levels match no case and do nothing.
                    switch (alertLevel) {
                        case Util.KEY_RELEASED:
                            stopAlarmAnimation();
                            break;
                        case Util.KEY_PRESSED://Pin is pressed
                            if (LastPressTime == 0) {
                                LastPressTime = System.currentTimeMillis();
                                mHandler.postDelayed(OneSecPinCheck, 1000);
                            } else if (LastPressTime != 0) {
                                mHandler.removeCallbacks(OneSecPinCheck);
                                if ((System.currentTimeMillis() - LastPressTime) <= 1000)//double click timing
                                {
                                    if (mKeyGuardProBLEService2.isLocationTriggered(ADDRESS_FOR_CONNECTION_2)) {
                                        Toast.makeText(MainControlActivity.this, R.string.title_MarkLocation, Toast.LENGTH_LONG).show();
                                        mKeyGuardProBLEService2.setLastPin(ADDRESS_FOR_CONNECTION_2);
                                    } else {
                                        Toast.makeText(MainControlActivity.this, R.string.title_disableMarkLocation, Toast.LENGTH_LONG).show();
                                    }
                                    LastPressTime = 0;
                                } else {
                                    LastPressTime = System.currentTimeMillis();
                                    mHandler.postDelayed(OneSecPinCheck, 1000);
                                }
                            }
                            break;
                    }
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleOADUpdate.equals(action)) {
                    showOADUpdateConfirmDialog((BluetoothDevice) intent.getExtras().get(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DEVICE));
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleUpdateNeeded.equals(action)) {
                    showUpgradeConfirmDialog((BluetoothDevice) intent.getExtras().get(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DEVICE));
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleUpdateRecommended.equals(action)) {
                    showUpgradeRecommendedConfirmDialog((BluetoothDevice) intent.getExtras().get(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DEVICE));
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleUpdateWithoutAsk.equals(action)) {
                    // The second service class names this action DkBleUpdateWithoutAsk; the
                    // handling matches KEY1's.
                    mKeyGuardProBLEService2.connectPeripheralAndUpdate((BluetoothDevice) intent.getExtras().get(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DEVICE));
                    showProgressDialog();
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.FwUpdateProgress.equals(action)) {
                    // The service sends a fraction of the image; the bar counts thousandths.
                    if (mProgressDialog != null)
                        mProgressDialog.setProgress((int) (intent.getFloatExtra(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA, 0) * 1000));
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.FwUpdateDone.equals(action)) {
                    hideProgressDialog();
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleUpdateError.equals(action)) {
                    showUpdateErrorDialog();
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.FullPathFwFileForPeripheralUpdate.equals(action)) {
                    FullPathFwFileForPeripheralUpdate();
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleNearAlarm.equals(action)) {
                    NearAlarm();
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleUsed.equals(action)) {
                    String address = intent.getExtras().getString(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA);
                    showUsedDialog(address);
                } else if (com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleVersion.equals(action)) {
                    String address = intent.getExtras().getString(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA);
                    // The version label is filled and kept hidden, as in KEY1.
                    KeyGuardProProfile Keyprofile = mKeyGuardProBLEService2.getKeyGuardProProfile(address);
                    AutoResizeTextView tvVersion = (AutoResizeTextView) findViewById(R.id.tvVersion2);
                    tvVersion.setText("V" + Keyprofile.mMajorVersion + "." + Keyprofile.mMinorVersion);
                    tvVersion.setVisibility(View.GONE);
                }
            }
        };
        /*
         * Make Intent Receiver Filter
         */
        public IntentFilter makeBackgroundIntenFilter() {
            // Four connection actions only, used by onDestroy so that after the page is torn down
            // only connection events reach the receiver.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleConnectedAndReady);
            intentFilter.addAction(com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleDisconnected);
            intentFilter.addAction(com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleConnecting);
            intentFilter.addAction(com.velrobex.DKBLEService2.KeyGuardProBLEService.DkBleFound);
            return intentFilter;
        }

        private ProgressDialog mProgressDialog;
        /**
         * mUpdateDialog is shared by the OAD, upgrade, recommended and error dialogs, and mDialog
         * by the press-key and used dialogs, as in KEY1.
         */
        private AlertDialog mUpdateDialog;
        private AlertDialog mChangeNameDialog;
        private AlertDialog mCancelUpgradeDialog;

        private AlertDialog mDialog;
        /**
         * Blocks a second near-range popup and any progress dialog while an alert or the cancel
         * question is open.
         */
        private boolean CancelFlag;

        /**
         * Runs findmeAlarm one second after a lone press unless a second press removes it.
         */
        Runnable OneSecPinCheck = new Runnable() {
            @Override
            public void run() {
                findmeAlarm();
            }
        };
        /**
         * Alarm player, null when none is pending; onDestroy and the popup's callbacks release it.
         */
        private MediaPlayer mp;


        /**
         * Draws key 2's row in the key page. CONNECTED and SCANNING use the activity's
         * keyindicator2 animation methods, since KEY2 defines none of its own.
         */
        private void updateKeyPageUI(KeyStauts KeyStatus) {
            TextView key_name = (TextView) findViewById(R.id.key_name2);
            ImageView keyindicator = (ImageView) findViewById(R.id.keyindicator2);
            ImageView addKeyButon = (ImageView) findViewById(R.id.addKeyButon2);
            TextView tvDeviceName2 = (TextView) findViewById(R.id.tvDeviceName2);

            switch (KeyStatus) {
                case DISCONNECTED:
                    // The stored name is read twice here, and each call also rewrites
                    // ADDRESS_FOR_CONNECTION_2 from the KEY_2_INFO preferences.
                    if (getDataKey2_Name().equals("")) {
                        addKeyButon.setVisibility(View.VISIBLE);
                        keyindicator.setVisibility(View.INVISIBLE);
                        key_name.setText("");
                    } else {
                        addKeyButon.setVisibility(View.INVISIBLE);
                        keyindicator.setVisibility(View.VISIBLE);
                        keyindicator.setImageResource(R.drawable.n5_01);
                        key_name.setText(getDataKey2_Name());
                    }
                    // update name !!
                    tvDeviceName2.setText(key_name.getText());
                    break;
                // With a profile and no update running, the profile's name is shown and stored
                // with the current address.
                case CONNECTED:
                    stopKeyPageKeyIconAnimation();
                    keyindicator.setImageResource(R.drawable.n5_02);
                    if (!mKeyGuardProBLEService2.isFWUpdate() && mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2) != null) {
                        key_name.setText(mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2).mDeviceName);
                        // update name !!
                        saveDataKey2(key_name.getText().toString(),ADDRESS_FOR_CONNECTION_2);
                    }
                    keyindicator.setVisibility(View.VISIBLE);
                    addKeyButon.setVisibility(View.INVISIBLE);
                    break;
                case SCANNING:
                    keyindicator.setImageResource(R.drawable.n5_02);
                    startKeyPageKeyIconAnimation();
                    keyindicator.setVisibility(View.VISIBLE);
                    addKeyButon.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        /**
         * Same five-step mapping as KEY1's, with the second service package's Util thresholds and
         * image names, drawn on ivSignal2.
         */
        private void setRSSI(int rssi) {
            ImageView iv = (ImageView) findViewById(R.id.ivSignal2);

            if (rssi > Util.SIGNAL_LEVEL_STRONG_MIN) {
                int res_id = Util.getResId(Util.SIGNAL_FULL_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (rssi > Util.SIGNAL_LEVEL_GOOD_MIN) {
                int res_id = Util.getResId(Util.SIGNAL_GOOD_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (rssi > Util.SIGNAL_LEVEL_HALF_MIN) {
                int res_id = Util.getResId(Util.SIGNAL_HALF_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (rssi > Util.SIGNAL_LEVEL_LOW_MIN) {
                int res_id = Util.getResId(Util.SIGNAL_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else {
                int res_id = Util.getResId(Util.SIGNAL_VERY_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            }

            iv.setBackgroundResource(Util.getResId("signalbg_01", mContext, R.drawable.class));
        }

        /**
         * Five battery steps on ivBattery2 in key 2's key page row; a level at or below the lowest
         * threshold only logs.
         */
        private void setBatteryLevel(int battery) {
            ImageView iv = (ImageView) findViewById(R.id.ivBattery2);
            if (battery > Util.BATTERY_LEVEL_FULL_MIN) {
                int res_id = Util.getResId(Util.BATTERY_FULL_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1) {
                    iv.setImageResource(res_id);
                }
            } else if (battery > Util.BATTERY_LEVEL_GOOD_MIN) {
                int res_id = Util.getResId(Util.BATTERY_GOOD_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (battery > Util.BATTERY_LEVEL_HALF_MIN) {
                int res_id = Util.getResId(Util.BATTERY_HALF_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (battery > Util.BATTERY_LEVEL_LOW_MIN) {
                int res_id = Util.getResId(Util.BATTERY_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else if (battery > Util.BATTERY_LEVEL_VERY_LOW_MIN) {
                int res_id = Util.getResId(Util.BATTERY_VERY_LOW_IMAGE_FILE_NAME, mContext, R.drawable.class);
                if (res_id != -1)
                    iv.setImageResource(res_id);
            } else {
                Log.d("MainControlActivity", "battery level error");
            }
        }


        /**
         * Find-me popup, dismissed by onDestroy when the activity finishes.
         */
        private AlertDialog mAlertDialog;

        /**
         * Set by initBleService and used by onResume for binding.
         */
        private Intent gattServiceIntent;


        /**
         * Created in init and registered on the LocalBroadcastManager by onResume.
         */
        private GeofenceReceiver mGeofenceReceiver;


        // clicks the power button; posted with a 0.5 sec delay if the device disconnected unexpectedly
        private Runnable mRefreshPowerButton = new Runnable() {
            @Override
            public void run() {
                ((BleKeyButton) findViewById(R.id.ivPower2)).performClick();
            }

        };

        /** Stops the alarm animation **/
        private Runnable mStopAlarmAnimation = new Runnable() {

            @Override
            public void run() {
                stopAlarmAnimation();
            }
        };
        /**
         * Same sizing as KEY1's page, using main2, top_layout2, bottom_layout2 and middle_layout2
         * with 2-suffixed ids; the page is appended after key 1's in R.id.all.
         */
        private void initUI() {
            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout layout_main = (RelativeLayout) layoutInflater.inflate(
                    R.layout.main2, null);
            final RelativeLayout layout_top = (RelativeLayout) layoutInflater.inflate(
                    R.layout.top_layout2, null);
            final RelativeLayout.LayoutParams paramsTop = new RelativeLayout.LayoutParams(
                    (int) (592 * ratio), (int) (87 * ratio));
            paramsTop.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Same quarter-slack top margin: cast first, then integer division by 4.
            paramsTop.topMargin = (int) (height - 920 * ratio) / 4;
            layout_top.setLayoutParams(paramsTop);
            final AutoResizeTextView tvDeviceName = ((AutoResizeTextView) layout_top
                    .findViewById(R.id.tvDeviceName2));
            final RelativeLayout.LayoutParams paramsDeviceId = new RelativeLayout.LayoutParams(
                    (int) (280 * ratio), (int) (65 * ratio));
            paramsDeviceId.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsDeviceId.addRule(RelativeLayout.CENTER_VERTICAL);
            tvDeviceName.setGravity(Gravity.CENTER);
            tvDeviceName.setText("");
            tvDeviceName.setLayoutParams(paramsDeviceId);
            final ImageView ivPage = (ImageView) layout_top
                    .findViewById(R.id.ivKeyPage2);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (50 * ratio), (int) (50 * ratio));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = (int) (15 * ratio);
            ivPage.setLayoutParams(params);
            final ImageView ivSignal = (ImageView) layout_top
                    .findViewById(R.id.ivSignal2);
            final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    (int) (78 * ratio), (int) (40 * ratio));
            params1.addRule(RelativeLayout.CENTER_VERTICAL);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.rightMargin = (int) (15 * ratio);
            ivSignal.setLayoutParams(params1);
            layout_main.addView(layout_top);
            final RelativeLayout layout_bottom = (RelativeLayout) layoutInflater.inflate(
                    R.layout.bottom_layout2, null);
            final RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams(
                    (int) (592 * ratio), (int) (200 * ratio));
            paramsBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsBottom.bottomMargin = (int) (height - 920 * ratio) / 4;
            final SeekBar seekBar = (SeekBar) layout_bottom
                    .findViewById(R.id.seekbar2);
            final RelativeLayout.LayoutParams paramseekbar = new RelativeLayout.LayoutParams(
                    (int) (400 * ratio), (int) (34 * ratio));
            paramseekbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramseekbar.setMargins(0, (int) (135 * ratio), 0, 0);
            // Same 0 to 80 slider with stops at 0, 40 and 80, disabled until updateUI finds a
            // connected key without a safe zone.
            seekBar.setMax(80);
            seekBar.setThumbOffset((int) (8 * ratio));
            seekBar.setLayoutParams(paramseekbar);
            seekBar.setEnabled(false);
            final AutoResizeTextView tvProximity = (AutoResizeTextView) layout_bottom
                    .findViewById(R.id.tvProximity2);
            final RelativeLayout.LayoutParams paramsProximity = new RelativeLayout.LayoutParams(
                    (int) (150 * ratio), (int) (45 * ratio));
            paramsProximity.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsProximity.setMargins(0, (int) (10 * ratio), 0, 0);
            tvProximity.setText(R.string.proximity);
            tvProximity.setGravity(Gravity.CENTER);
            tvProximity.setLayoutParams(paramsProximity);
            layout_bottom.setLayoutParams(paramsBottom);
            layout_main.addView(layout_bottom);
            final RelativeLayout layout_middle = (RelativeLayout) layoutInflater.inflate(
                    R.layout.middle_layout2, null);
            // Width follows ratio and height ratioY, as in key 1's middle block; it sits below the
            // element with id top2.
            final RelativeLayout.LayoutParams paramsMiddle = new RelativeLayout.LayoutParams(
                    (int) (592 * ratio), (int) (592 * ratioY));
            paramsMiddle.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsMiddle.addRule(RelativeLayout.BELOW, R.id.top2);
            layout_middle.setLayoutParams(paramsMiddle);
            final ImageView ivPower = (ImageView) layout_middle
                    .findViewById(R.id.ivPower2);
            final RelativeLayout.LayoutParams paramsPower = new RelativeLayout.LayoutParams(
                    (int) (178 * ratio), (int) (178 * ratio));
            paramsPower.setMargins(0, (int) (27 * ratioY), 0, 0);
            paramsPower.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivPower.setLayoutParams(paramsPower);
            final ImageView ivPowerCircle = (ImageView) layout_middle
                    .findViewById(R.id.ivPowerAnime_circle2);
            final RelativeLayout.LayoutParams paramsPowerCircle = new RelativeLayout.LayoutParams(
                    (int) (178 * ratio), (int) (178 * ratio));
            paramsPowerCircle.setMargins(0, (int) (27 * ratioY), 0, 0);
            paramsPowerCircle.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivPowerCircle.setLayoutParams(paramsPowerCircle);
            final ImageView ivPowerAnime = (ImageView) layout_middle
                    .findViewById(R.id.ivPowerAnime_icon2);
            final RelativeLayout.LayoutParams paramsPowerAnime = new RelativeLayout.LayoutParams(
                    (int) (178 * ratio), (int) (178 * ratio));
            paramsPowerAnime.setMargins(0, (int) (27 * ratioY), 0, 0);
            paramsPowerAnime.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivPowerAnime.setLayoutParams(paramsPowerAnime);
            final ImageView ivLineLeft = (ImageView) layout_middle
                    .findViewById(R.id.ivLineLeft2);
            final RelativeLayout.LayoutParams paramsLineLeft = new RelativeLayout.LayoutParams(
                    (int) (230 * ratio), (int) (65 * ratio));
            paramsLineLeft.setMargins(0, (int) (170 * ratioY), (int) (190 * ratio),
                    0);
            ivLineLeft.setLayoutParams(paramsLineLeft);
            final AutoResizeTextView tvStatus = ((AutoResizeTextView) layout_middle
                    .findViewById(R.id.tvStatus2));
            final RelativeLayout.LayoutParams paramsStatus = new RelativeLayout.LayoutParams(
                    (int) (160 * ratio), (int) (40 * ratio));
            paramsStatus.setMargins((int) (20 * ratio), (int) (177 * ratioY), 0, 0);
            tvStatus.setText("");
            tvStatus.setGravity(Gravity.CENTER);
            tvStatus.setLayoutParams(paramsStatus);
            final ImageView ivAlarm = (ImageView) layout_middle
                    .findViewById(R.id.ivAlarm2);
            final RelativeLayout.LayoutParams paramsAlarm = new RelativeLayout.LayoutParams(
                    (int) (116 * ratio), (int) (116 * ratio));
            paramsAlarm.setMargins((int) (462 * ratio), (int) (108 * ratioY), 0, 0);
            ivAlarm.setLayoutParams(paramsAlarm);
            final ImageView ivAlarmAnime = (ImageView) layout_middle
                    .findViewById(R.id.ivAlarmAnime2);
            final RelativeLayout.LayoutParams paramsAlarmAnime = new RelativeLayout.LayoutParams(
                    (int) (116 * ratio), (int) (116 * ratio));
            paramsAlarmAnime.setMargins((int) (462 * ratio), (int) (108 * ratioY), 0, 0);
            ivAlarmAnime.setLayoutParams(paramsAlarmAnime);
            final ImageView ivLineRight = (ImageView) layout_middle
                    .findViewById(R.id.ivLineRight2);
            final RelativeLayout.LayoutParams paramsLineRight = new RelativeLayout.LayoutParams(
                    (int) (230 * ratio), (int) (65 * ratio));
            paramsLineRight.setMargins((int) (421 * ratio), (int) (215 * ratioY), 0, 0);
            ivLineRight.setLayoutParams(paramsLineRight);
            final AutoResizeTextView tvAlarm = (AutoResizeTextView) layout_middle
                    .findViewById(R.id.tvAlarm2);
            final RelativeLayout.LayoutParams paramsAlarmText = new RelativeLayout.LayoutParams(
                    (int) (130 * ratio), (int) (40 * ratio));
            paramsAlarmText.setMargins((int) (451 * ratio), (int) (225 * ratioY), 0, 0);
            tvAlarm.setText(R.string.alarm);
            tvAlarm.setGravity(Gravity.CENTER);
            tvAlarm.setLayoutParams(paramsAlarmText);
            final ImageView ivSilence = (ImageView) layout_middle
                    .findViewById(R.id.ivSilence2);
            final RelativeLayout.LayoutParams paramsSilence = new RelativeLayout.LayoutParams(
                    (int) (116 * ratio), (int) (116 * ratio));
            paramsSilence.setMargins((int) (0 * ratio), (int) (225 * ratioY), 0, 0);
            ivSilence.setLayoutParams(paramsSilence);
            final ImageView ivMode = (ImageView) layout_middle
                    .findViewById(R.id.ivMode2);
            final RelativeLayout.LayoutParams paramsMode = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivMode.setLayoutParams(paramsMode);
            final ImageView modeUpper = (ImageView) layout_middle
                    .findViewById(R.id.mode_upper2);
            final RelativeLayout.LayoutParams paramsMode_upper = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode_upper.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode_upper.addRule(RelativeLayout.CENTER_HORIZONTAL);
            modeUpper.setLayoutParams(paramsMode_upper);
            final ImageView modeLower = (ImageView) layout_middle
                    .findViewById(R.id.mode_lower2);
            final RelativeLayout.LayoutParams paramsMode_lower = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode_lower.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode_lower.addRule(RelativeLayout.CENTER_HORIZONTAL);
            modeLower.setLayoutParams(paramsMode_lower);
            final ImageView modeHome_circle = (ImageView) layout_middle
                    .findViewById(R.id.mode_home_circle2);
            final RelativeLayout.LayoutParams paramsMode_home_circle = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode_home_circle.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode_home_circle.addRule(RelativeLayout.CENTER_HORIZONTAL);
            modeHome_circle.setLayoutParams(paramsMode_home_circle);
            final ImageView ivLocation = (ImageView) layout_middle
                    .findViewById(R.id.ivLocation2);
            final RelativeLayout.LayoutParams paramsLocation = new RelativeLayout.LayoutParams(
                    (int) (48 * ratioY), (int) (48 * ratioY));
            paramsLocation.setMargins(0, (int) (263 * ratioY), 0, 0);
            paramsLocation.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivLocation.setLayoutParams(paramsLocation);
            final ImageView ivHome = (ImageView) layout_middle
                    .findViewById(R.id.ivHome2);
            final RelativeLayout.LayoutParams paramsMode1 = new RelativeLayout.LayoutParams(
                    (int) (48 * ratioY), (int) (48 * ratioY));
            paramsMode1.setMargins(0, (int) (363 * ratioY), 0, 0);
            paramsMode1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivHome.setLayoutParams(paramsMode1);
            final ImageView ivCamera = (ImageView) layout_middle
                    .findViewById(R.id.ivCamera2);
            final RelativeLayout.LayoutParams paramsCamera = new RelativeLayout.LayoutParams(
                    (int) (48 * ratioY), (int) (48 * ratioY));
            paramsCamera.setMargins(0, (int) (463 * ratioY), 0, 0);
            paramsCamera.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivCamera.setLayoutParams(paramsCamera);
            layout_main.addView(layout_middle);
            // The same root holds the key page and key 1's page, so this depends on both having
            // been added first.
            final RelativeLayout layout_all = (RelativeLayout) findViewById(R.id.all);
            layout_all.addView(layout_main);
            setContentView(layout_all);
        }

        /**
         * Same wiring as KEY1.init for key 2's views. It replaces the shared mCurrentGeofences
         * once more; since it runs after KEY1.init and before any safe zone is added, both keys
         * then share this one list.
         */
        private void init () {

            mGeofenceReceiver = new GeofenceReceiver();
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_ADDED);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_REMOVED);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCE_POPUPALARM);
            mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCE_TRANSITION);
            mIntentFilter.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
            // From here on both keys append to this list, and every add request sends all of it.
            mCurrentGeofences = new ArrayList<>();

            ((TextView) findViewById(R.id.tvDeviceName2)).setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialogbox_changename, null);
                builder.setView(dialogView)
                        .setMessage(R.string.change_device_name)
                        .setTitle(R.string.change_device_name_title)
                        .setPositiveButton(R.string.submit, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            String newDeviceName = ((EditText) dialogView
                                    .findViewById(R.id.newdevicename)).getText().toString();
                            // The name is checked before sending: empty is ignored, and non-ASCII
                            // or longer than SYSTEM_UTILS_DEV_NAME_LEN_MAX each show a centred
                            // toast and stop.
                            if(newDeviceName.length()==0 || newDeviceName.equals("")) {
                                return;
                            } else if (CharMatcher.ASCII.matchesAllOf(newDeviceName)==false) {
                                Toast toast = Toast.makeText(mContext,
                                        getResources().
                                                getString(R.string.detail_NewdeviceName_char_unsupport), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            } else if (newDeviceName.length() > com.velrobex.DKBLEService2.DKBLEAttributes.SYSTEM_UTILS_DEV_NAME_LEN_MAX) {
                                Toast toast = Toast.makeText(mContext,
                                        getResources().
                                                getString(R.string.detail_NewdeviceName_maxlen), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }

                            ((TextView) findViewById(R.id.tvDeviceName2)).
                                    setText(newDeviceName);
                            // A valid name goes to the title, the key, the key page row and
                            // KEY_2_INFO, in that order.
                            mKeyGuardProBLEService2.changeDeviceName(ADDRESS_FOR_CONNECTION_2, newDeviceName);
                            TextView keyNameText = findViewById(R.id.key_name2);
                            keyNameText.setText(newDeviceName);
                            saveDataKey2(keyNameText.getText().toString(), ADDRESS_FOR_CONNECTION_2);
                        })
                        .setOnCancelListener(dialogInterface -> dialogInterface.dismiss())
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());

                mChangeNameDialog = builder.create();
                mChangeNameDialog.show();
            });

            BleKeyButton mBtnKeyFinder = findViewById(R.id.ivAlarm2);
            // Acts only while the alarm button reports enabled: pulse the icon, ask key 2 to sound
            // when its service is bound, and end the pulse 3 s later.
            mBtnKeyFinder.setOnClickListener(view -> {
                if(((BleKeyButton)findViewById(R.id.ivAlarm2)).isENABLED()) {
                    startAlarmAnimation();
                    if(mKeyGuardProBLEService2 != null) {
                        mKeyGuardProBLEService2.alertfindme(ADDRESS_FOR_CONNECTION_2);
                        mHandler.removeCallbacks(mStopAlarmAnimation);
                        mHandler.postDelayed(mStopAlarmAnimation, 3000);
                    }
                }
            });
            // Returning false leaves the touch unconsumed, so the click listener still receives
            // the tap.
            mBtnKeyFinder.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton foundMeAlarmBtn = findViewById(R.id.ivAlarm2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        foundMeAlarmBtn.setBackgroundResource(Util.
                                getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        foundMeAlarmBtn.setBackgroundResource(Util.
                                getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            BleKeyButton mBtnLcation = findViewById(R.id.ivLocation2);
            // Unlike key 1's, this reads location through the service instance's mlm and opens
            // LocationActivity2 with key 2's address; isToOtherPage is raised while it is open.
            mBtnLcation.setOnClickListener(view -> {
                mKeyGuardProBLEService2.mlm.checkLocationManager();
                if (mKeyGuardProBLEService2.mlm.getCoordinate()) {
                    Intent intent = new Intent(mContext, LocationActivity2.class);
                    intent.putExtra(com.velrobex.DKBLEService2.KeyGuardProBLEService.EXTRA_DATA, ADDRESS_FOR_CONNECTION_2);
                    startActivity(intent);

                    isToOtherPage = true;
                } else {
                    showLocationActivityDenyDialog();
                }
            });
            // On release the icon returns to mode_12 only when key 2's location marking is off.
            mBtnLcation.setOnTouchListener((view, motionEvent) -> {
                ImageView modeUpper = findViewById(R.id.mode_upper2);
                ImageView btnLocation = findViewById(R.id.ivLocation2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        modeUpper.setVisibility(View.VISIBLE);
                        btnLocation.setImageResource(Util.
                                getResId("mode_11", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        modeUpper.setVisibility(View.GONE);
                        if (!mKeyGuardProBLEService2.isLocationTriggered(ADDRESS_FOR_CONNECTION_2)) {
                            btnLocation.setImageResource(Util.
                                    getResId("mode_12", mContext, R.drawable.class));
                        }
                        break;
                }
                return false;
            });

            ImageView mBtnCamera = findViewById(R.id.ivCamera2);
            // The camera page opens only while key 2 is connected.
            mBtnCamera.setOnClickListener(view -> {
                if (!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    return;
                } else {
                    checkCameraPermission_2();
                }
            });
            mBtnCamera.setOnTouchListener((view, motionEvent) -> {
                ImageView ivModeLower = findViewById(R.id.mode_lower2);
                ImageView btnCamera = findViewById(R.id.ivCamera2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivModeLower.setVisibility(View.VISIBLE);
                        btnCamera.setImageResource(Util.
                                getResId("mode_13", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        ivModeLower.setVisibility(View.GONE);
                        btnCamera.setImageResource(Util.
                                getResId("mode_14", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            BleKeyButton mBtnHome = findViewById(R.id.ivHome2);
            // Toggles key 2's safe zone with the same checks as key 1: delete when one exists,
            // else position fix, then accuracy, then the name dialog.
            mBtnHome.setOnClickListener(view -> {
                if (mBtnHome.isENABLED() ) {
                    if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2)) {
                        deleteSafeZoneDialog();
                    } else {
                        mKeyGuardProBLEService2.mlm.checkLocationManager();
                        if (!mKeyGuardProBLEService2.mlm.getCoordinate()) {
                            showSafeZoneDenyDialog();
                            return;
                        }
                        if (!mKeyGuardProBLEService2.mlm.isAccuracyGood()) {
                            showAccuracyDenyDialog();
                            return;
                        }
                        addSafeZoneDialog();
                    }
                }
            });
            // On release the home icon returns to the no-zone look until a dialog or updateUI
            // draws it again.
            mBtnHome.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton btnHome = findViewById(R.id.ivHome2);
                ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnHome.setImageResource(Util.
                                getResId("mode_9", mContext, R.drawable.class));
                        ivHomeCircle.setBackgroundResource(Util.
                                getResId("mode_18", mContext, R.drawable.class));
                        ivHomeCircle.setImageResource(Util.
                                getResId("mode_21", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnHome.setImageResource(Util.
                                getResId("mode_10", mContext, R.drawable.class));
                        ivHomeCircle.setBackgroundResource(0);
                        ivHomeCircle.setImageResource(0);
                        break;
                }
                return false;
            });

            // Enabled from the start so a scan can begin before any connection.
            BleKeyButton mBtnPower = findViewById(R.id.ivPower2);
            mBtnPower.setENABLED(true);
            // Same decisions as key 1's: connected turns off, scanning after a manual disconnect
            // turns off, any other scanning or idle state starts scanning.
            mBtnPower.setOnClickListener(view -> {
                if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    turnoffPowerBtn();
                } else if (mKeyGuardProBLEService2.isScanning()) {
                    if (mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
                        turnoffPowerBtn();
                    } else {
                        turnonPowerbtn();
                    }
                } else {
                    turnonPowerbtn();
                }
            });
            mBtnPower.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton btn = findViewById(R.id.ivPower2);
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn.setBackgroundResource(Util.
                                getResId("connect_12", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        btn.setBackgroundResource(Util.
                                getResId("connect_11", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            // Starts at far, 80, and disabled until updateUI knows key 2's mode.
            SeekBar seekbar = findViewById(R.id.seekbar2);
            seekbar.setProgress(80);
            seekbar.setEnabled(false);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the progress at the touch, then the last one reported by onProgressChanged.
                int mSeekBarProgress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekBarProgress, boolean b) {
                    mSeekBarProgress = seekBarProgress;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mSeekBarProgress = seekBar.getProgress();
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snap to the nearest step and send the matching proximity mode
                    BleKeyButton mute = findViewById(R.id.ivSilence2);
                    int proximityMode;
                    // Example: released at 30 snaps to 40 and NEAR; at 65 to 80 and FAR, the only
                    // stop that shows and enables mute.
                    if (mSeekBarProgress <= 20) {
                        seekBar.setProgress(0);
                        mute.setENABLED(false);
                        mute.setImageResource(R.drawable.alarm_13);
                        mute.setVisibility(View.INVISIBLE);
                        proximityMode = Util.PROXIMITY_MODE_CLOSE;
                    } else if (mSeekBarProgress < 60) {
                        seekBar.setProgress(40);
                        mute.setENABLED(false);
                        mute.setImageResource(R.drawable.alarm_13);
                        mute.setVisibility(View.INVISIBLE);
                        proximityMode = Util.PROXIMITY_MODE_NEAR;
                    } else {
                        seekBar.setProgress(80);
                        mute.setENABLED(true);
                        mute.setVisibility(View.VISIBLE);
                        proximityMode = Util.PROXIMITY_MODE_FAR;
                    }
                    // Stored in the service, then written to key 2.
                    mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, proximityMode);
                    mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                }
            });

            BleKeyButton mBtnSilence = findViewById(R.id.ivSilence2);
            // Toggles from the service's silence state, so the icon follows the service.
            mBtnSilence.setOnClickListener(view -> {
                BleKeyButton btnSilence = findViewById(R.id.ivSilence2);
                if (btnSilence.isENABLED() && mKeyGuardProBLEService2 != null) {
                    if (mKeyGuardProBLEService2.isSilenceMode(ADDRESS_FOR_CONNECTION_2)) {
                        btnSilence.setImageResource(R.drawable.alarm_13);
                        mKeyGuardProBLEService2.disableSilenceMode(ADDRESS_FOR_CONNECTION_2);
                    } else {
                        btnSilence.setImageResource(R.drawable.alarm_12); // Set this alarm icon to enabled status
                        mKeyGuardProBLEService2.enableSilenceMode(ADDRESS_FOR_CONNECTION_2);
                    }
                }
            });
            mBtnSilence.setOnTouchListener((view, motionEvent) -> {
                BleKeyButton btnAlarm = findViewById(R.id.ivSilence2);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnAlarm.setBackgroundResource(Util.
                                getResId("alarm_8", mContext, R.drawable.class));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnAlarm.setBackgroundResource(Util.
                                getResId("alarm_7", mContext, R.drawable.class));
                        break;
                }
                return false;
            });

            ImageView imgKeyPage = findViewById(R.id.ivKeyPage2);
            final LinearLayout layout = findViewById(R.id.keypage);
            final Animation animSlideIn = AnimationUtils.loadAnimation(MainControlActivity.this, R.anim.slide_in);
            // Opens the key page over both main pages and refreshes both rows; both services must
            // be bound, since neither is checked for null.
            imgKeyPage.setOnClickListener(view -> {
                layout.bringToFront();
                layout.setVisibility(View.VISIBLE);
                layout.setClickable(true);
                layout.setAnimation(animSlideIn);
                layout.animate();
                if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    mKey2.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (mKeyGuardProBLEService2.isScanning()) {
                    mKey2.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (mKeyGuardProBLEService2.isDisconnected(ADDRESS_FOR_CONNECTION_2)) {
                    mKey2.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }
                if (mKeyGuardProBLEService.isConnected(ADDRESS_FOR_CONNECTION)) {
                    mKey1.updateKeyPageUI(KeyStauts.CONNECTED);
                } else if (mKeyGuardProBLEService.isScanning()) {
                    mKey1.updateKeyPageUI(KeyStauts.SCANNING);
                } else if (mKeyGuardProBLEService.isDisconnected(ADDRESS_FOR_CONNECTION)) {
                    mKey1.updateKeyPageUI(KeyStauts.DISCONNECTED);
                }
                animSlideIn.start();
            });
        }

        /**
         * With both permissions opens CameraActivity2 and raises isToOtherPage; otherwise asks
         * with request 113, after whose grant EasyPermissions calls this again.
         */
        @AfterPermissionGranted(113)
        public void checkCameraPermission_2() {
            if (hasCameraAndStoragePermission()) {
                Intent intent = new Intent(mContext, CameraActivity2.class);
                startActivity(intent);
                isToOtherPage = true;
            } else {
                EasyPermissions.requestPermissions(MainControlActivity.this, "Please enable Camera and Storage service", 113, CAMERA_AND_STORAGE);
            }
        }

        /**
         * Like KEY1's delete dialog: any slider value other than 0 or 40 maps to FAR, and only
         * exactly 80 also enables mute.
         */
        private void deleteSafeZoneDialog() {
            String safeZoneName = mKeyGuardProBLEService2.getSafeZoneName();
            String deleteSafeZoneMessageFilled = String.format(getString(R.string.disablesz_msg), safeZoneName);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.disablesz_title).setMessage(deleteSafeZoneMessageFilled)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        BleKeyButton homeBtn = findViewById(R.id.ivHome2);
                        ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                        ImageView proximityImg = findViewById(R.id.ivProximity2);
                        SeekBar seekbar = findViewById(R.id.seekbar2);
                        BleKeyButton mute = findViewById(R.id.ivSilence2);
                        homeBtn.setImageResource(Util.
                                getResId("mode_10", mContext, R.drawable.class));
                        ivHomeCircle.setBackgroundResource(0);
                        ivHomeCircle.setImageResource(0);
                        proximityImg.setImageResource(Util.
                                getResId("proximity_12distance2", mContext, R.drawable.class));

                        seekbar.setEnabled(true);
                        // The slider holds only 0, 40 or 80 after a snap; the final else gives FAR
                        // for anything else.
                        int progress = seekbar.getProgress();
                        int proximityMode;
                        if (progress == 0) {
                            proximityMode = Util.PROXIMITY_MODE_CLOSE;
                        } else if(progress == 40) {
                            proximityMode = Util.PROXIMITY_MODE_NEAR;
                        } else if(progress == 80) {
                            proximityMode = Util.PROXIMITY_MODE_FAR;
                            mute.setENABLED(true);
                        } else {
                            proximityMode = Util.PROXIMITY_MODE_FAR;
                        }
                        mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, proximityMode);
                        mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                        // The geofence is removed using the zone name before the service deletes
                        // the zone.
                        removeSafeZone();
                        mKeyGuardProBLEService2.deleteSafeZone();
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        BleKeyButton homeBtn = findViewById(R.id.ivHome2);
                        ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                        ImageView proximityImg = findViewById(R.id.ivProximity2);
                        SeekBar seekbar = findViewById(R.id.seekbar2);
                        BleKeyButton mute = findViewById(R.id.ivSilence2);
                        // Cancelling keeps the zone, so its look returns with the slider and mute
                        // disabled.
                        if (mKeyGuardProBLEService2.isExitSafeZone()) {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_24", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_22", mContext, R.drawable.class));
                        } else {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_9", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_21", mContext, R.drawable.class));
                        }
                        proximityImg.setImageResource(Util.
                                getResId("proximity_12distance3", mContext, R.drawable.class));
                        seekbar.setEnabled(false);
                        mute.setENABLED(false);
                    }).setNegativeButton(R.string.cancel, (dialog, id) -> {
                        dialog.dismiss();
                        BleKeyButton homeBtn = findViewById(R.id.ivHome2);
                        ImageView ivHomeCircle = findViewById(R.id.mode_home_circle2);
                        ImageView proximityImg = findViewById(R.id.ivProximity2);
                        SeekBar seekbar = findViewById(R.id.seekbar2);
                        BleKeyButton mute = findViewById(R.id.ivSilence2);
                        if (mKeyGuardProBLEService2.isExitSafeZone()) {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_24", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_22", mContext, R.drawable.class));
                        } else {
                            homeBtn.setImageResource(Util.
                                    getResId("mode_9", mContext, R.drawable.class));
                            ivHomeCircle.setImageResource(Util.
                                    getResId("mode_21", mContext, R.drawable.class));
                        }
                        proximityImg.setImageResource(Util.
                                getResId("proximity_12distance3", mContext, R.drawable.class));
                        seekbar.setEnabled(false);
                        mute.setENABLED(false);
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        /**
         * Like KEY1's safe-zone dialog: the geofence is built with Geofence.NEVER_EXPIRE and both
         * transitions, and its result broadcasts also carry CATEGORY_LOCATION_SERVICES. The
         * position comes from the static mlm of the second service class, and the page and service
         * switch to safe-zone mode whatever the geofence result.
         */
        @SuppressLint("MissingPermission")
        private void addSafeZoneDialog() {
            //引入登入版面layout，依據ui進行其他物件屬性更改
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            final LayoutInflater inflater = MainControlActivity.this.getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialogbox_addsafezone, null);
            builder.setView(view)
                    .setTitle(R.string.addSafeZoneTitle)
                    .setMessage(R.string.addSafeZoneMsg)
                    .setPositiveButton(R.string.submit, (dialog, arg1) -> {
                        dialog.dismiss();
                        EditText nText = view.findViewById(R.id.safezonename);
                        String geofenceName = nText.getText().toString();
                        // The dialog closes before the name is read; an empty name ends with
                        // nothing added.
                        if (geofenceName.length() == 0 || geofenceName.equals("")) {
                            return;
                        }
                        mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
                        if (!servicesConnected())
                            return;
                        // mlm is read through the service class, as a static member.
                        double latitude = com.velrobex.DKBLEService2.KeyGuardProBLEService.mlm.getLatitude();
                        double longitude = com.velrobex.DKBLEService2.KeyGuardProBLEService.mlm.getLongitude();
                        // A 200 radius in the geofence's units, never expiring, reporting both
                        // entry and exit.
                        SimpleGeofence simpleGeofence = new SimpleGeofence(
                                geofenceName, latitude, longitude,
                                Float.valueOf("200"),
                                Geofence.NEVER_EXPIRE,
                                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                        );
                        MainControlActivity.this.mCurrentGeofences.add(simpleGeofence.toGeofence());
                        try {
                            final Intent intent = new Intent();
                            // The request sends the whole shared list; success and failure each
                            // become a local broadcast to both geofence receivers.
                            MainControlActivity.this.mGeofencingClient
                                    .addGeofences(MainControlActivity.this.getGeofencingRequest(MainControlActivity.this.mCurrentGeofences),
                                            MainControlActivity.this.getGeofencePendingIntent())
                                    .addOnSuccessListener(MainControlActivity.this, (Void v) -> {
                                        // 在 Geofences 被新增成功後，callback 會被呼叫
                                        intent.setAction(
                                                GeofenceUtils.ACTION_GEOFENCES_ADDED
                                        ).addCategory(
                                                GeofenceUtils.CATEGORY_LOCATION_SERVICES
                                        ).putExtra(
                                                GeofenceUtils.EXTRA_GEOFENCE_STATUS,
                                                "SUCCESS"
                                        );
                                        LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                    })
                                    .addOnFailureListener(MainControlActivity.this, (Exception e) -> {
                                        intent.setAction(
                                                GeofenceUtils.ACTION_GEOFENCE_ERROR
                                        ).addCategory(
                                                GeofenceUtils.CATEGORY_LOCATION_SERVICES
                                        ).putExtra(
                                                GeofenceUtils.EXTRA_GEOFENCE_STATUS,
                                                "FAILED"
                                        );
                                        LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                                    });
                            GeofenceUtils.setDeviceName(MainControlActivity.this.mKeyGuardProBLEService2.getBleDeviceName(ADDRESS_FOR_CONNECTION_2));
                        } catch (UnsupportedOperationException e) {
                            Toast.makeText(MainControlActivity.this.mContext, "ERROR", Toast.LENGTH_LONG).show();
                        }
                        // The page switches to the zone look right away, before the geofence
                        // result arrives.
                        BleKeyButton mHomeKey = findViewById(R.id.ivHome2);
                        ImageView mSafeZoneBg = findViewById(R.id.mode_home_circle2);
                        ImageView proximity = findViewById(R.id.ivProximity2);
                        SeekBar progress = findViewById(R.id.seekbar2);
                        BleKeyButton mSilence = findViewById(R.id.ivSilence2);
                        mHomeKey.setImageResource(
                                Util.getResId("mode_9", MainControlActivity.this.mContext, R.drawable.class)
                        );
                        mSafeZoneBg.setImageResource(
                                Util.getResId("mode_21", MainControlActivity.this.mContext, R.drawable.class)
                        );
                        proximity.setImageResource(
                                Util.getResId("proximity_12distance3", MainControlActivity.this.mContext, R.drawable.class)
                        );
                        progress.setEnabled(false);
                        mSilence.setENABLED(false);
                        // Safe-zone mode is stored and written to key 2, then the service records
                        // the zone's name and coordinates.
                        MainControlActivity.this.mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, Util.PROXIMITY_MODE_SAFE_ZONE);
                        MainControlActivity.this.mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                        MainControlActivity.this.mKeyGuardProBLEService2.addSafeZone(
                                ADDRESS_FOR_CONNECTION_2, geofenceName, latitude, longitude
                        );
                    })
                    .setOnCancelListener(DialogInterface::dismiss)
                    .setNegativeButton(R.string.cancel, (dialog, arg1) -> dialog.dismiss());

            AlertDialog mAlertDialog = builder.create();
            mAlertDialog.show();
        }

        /**
         * Same as KEY1's: search text, scan unless ScanTrigger is set, circle pulse, press-key
         * prompt after a manual disconnect, scanning row in the key page.
         */
        private void turnonPowerbtn() {
            TextView status = findViewById(R.id.tvStatus2);
            status.setText(MainControlActivity.this.getResources().getText(R.string.connect_search));
            // ScanTrigger is read through the instance; a scan starts only when it is not already
            // set.
            if (!mKeyGuardProBLEService2.ScanTrigger)
                mKeyGuardProBLEService2.scanForPeripheral();
            startPowerCircleAnimation();
            if (mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2))
                showPressKeyDialog();
            updateKeyPageUI(KeyStauts.SCANNING);
        }

        /**
         * Unlike KEY1's version, the key page row is not redrawn here; the clear button and the
         * disconnect broadcast do that.
         */
        private void turnoffPowerBtn() {
            TextView status = findViewById(R.id.tvStatus2);
            mKeyGuardProBLEService2.disconnectManually();
            if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2))
                status.setText(MainControlActivity.this.getResources().getText(R.string.connect_disconnecting));
            else {
                stopPowerCircleAnimation();
                stopPowerIconAnimation();
                status.setText("");
            }
            // The address is cleared after the check above, so every later call in this class
            // gets the empty address.
            ADDRESS_FOR_CONNECTION_2 = "";
            // The scan stops after the address is emptied, so no automatic search continues after
            // a manual stop.
            mKeyGuardProBLEService2.stopScanForPeripheral();
        }


        /**
         * Same as KEY1's removal, using key 2's safe-zone name; the outcome arrives as a local
         * broadcast.
         */
        private void removeSafeZone() {
            mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
            mGeofenceIdsToRemove = Collections.singletonList(mKeyGuardProBLEService2.getSafeZoneName());
            if (!servicesConnected())
                return;
            // remove the safe zone's geofence
            try {
                final Intent intent = new Intent();
                // 利用 geofencing 相關 service 移除 geofence
                mGeofencingClient.removeGeofences(mGeofenceIdsToRemove)
                        .addOnSuccessListener(MainControlActivity.this, (Void v) -> {
                            // Geofence 被移除成功
                            intent.setAction(
                                    GeofenceUtils.ACTION_GEOFENCES_REMOVED
                            ).putExtra(
                                    GeofenceUtils.EXTRA_GEOFENCE_STATUS,
                                    "remove geofence intent success"
                            );
                            LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                        })
                        .addOnFailureListener(MainControlActivity.this, (Exception e) -> {
                            intent.setAction(
                                    GeofenceUtils.ACTION_GEOFENCE_ERROR
                            ).putExtra(
                                    GeofenceUtils.EXTRA_GEOFENCE_STATUS,
                                    "remove geofences intent failure"
                            );
                            LocalBroadcastManager.getInstance(MainControlActivity.this).sendBroadcast(intent);
                        });
                GeofenceUtils.setDeviceName("");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
            }
        }

        /**
         * Clearing image, background and animation leaves key 2's alarm overlay blank.
         */
        private void stopAlarmAnimation() {
            ImageView ivAlarmAnimImg = findViewById(R.id.ivAlarmAnime2);
            ivAlarmAnimImg.setImageResource(0);
            ivAlarmAnimImg.setBackgroundResource(0);
            ivAlarmAnimImg.clearAnimation();
        }

        private void startAlarmAnimation() {
            Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            ImageView ivAlarmAnimImg = findViewById(R.id.ivAlarmAnime2);
            ivAlarmAnimImg.setImageResource(Util.getResId("alarm_10", mContext, R.drawable.class));
            ivAlarmAnimImg.setBackgroundResource(Util.getResId("alarm_9", mContext, R.drawable.class));
            ivAlarmAnimImg.startAnimation(mAnim);
        }

        private void stopPowerCircleAnimation() {
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_circle2);
            ivPowerAnimImg.setImageResource(0);
            ivPowerAnimImg.clearAnimation();
        }

        /**
         * Same image choice as KEY1: connect_14 or connect_13 for the circle, the first when a
         * safe zone is set and the disconnect was not manual.
         */
        private void startPowerCircleAnimation() {
            Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.circleanim);
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_circle2);
            if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2) && !mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2))//Safe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_14", mContext, R.drawable.class));
            else                                                                                                            //NotSafe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_13", mContext, R.drawable.class));
            ivPowerAnimImg.startAnimation(mAnim);

        }

        /**
         * Steady circle with no animation, used for connecting and connected.
         */
        private void setPowerCircleGreen() {
            ImageView animation = findViewById(R.id.ivPowerAnime_circle2);
            animation.setImageResource(Util.getResId("connect_13", mContext, R.drawable.class));
        }

        private void stopPowerIconAnimation() {
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_icon2);
            ivPowerAnimImg.setImageResource(0);
            ivPowerAnimImg.clearAnimation();
        }

        private void startPowerIconAnimation() {
            Animation mAnim = AnimationUtils.loadAnimation(mContext, R.anim.iconanim);
            ImageView ivPowerAnimImg = findViewById(R.id.ivPowerAnime_icon2);
            if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2) && !mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2))//Safe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_17", mContext, R.drawable.class));
            else                                                                                                            //NotSafe Zone定位
                ivPowerAnimImg.setImageResource(Util.getResId("connect_16", mContext, R.drawable.class));
            ivPowerAnimImg.startAnimation(mAnim);
        }

        private void setPowerIconGreen() {
            ImageView ivPowerAnim = findViewById(R.id.ivPowerAnime_icon2);
            ivPowerAnim.setImageResource(Util.getResId("connect_16", mContext, R.drawable.class));
        }

        /**
         * Same steps as KEY1's updateUI for key 2, reading accuracy from the second service
         * class's static mlm. CHANGEINTERVAL is the same static flag, so after key 1 has used it
         * nothing is sent here.
         */
        private void updateUI() {
            if (mKeyGuardProBLEService2 == null) {
                UPDATEUILOCK = false;
                return;
            }
            if (!mKeyGuardProBLEService2.isFWUpdate())
                hideProgressDialog();

            if (!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                changeUIWhenDisconnected();
                mKeyGuardProBLEService2.setUpAsForeground(MainControlActivity.this.getResources().getString(R.string.connect_disconnected));
                return;
            }
            changeUIWhenConnected();
            BleKeyButton mLocationKey = findViewById(R.id.ivLocation2);
            if (mKeyGuardProBLEService2.isLocationTriggered(ADDRESS_FOR_CONNECTION_2))
                mLocationKey.setImageResource(
                        Util.getResId("mode_11", mContext, R.drawable.class)
                );
            else
                mLocationKey.setImageResource(
                        Util.getResId("mode_12", mContext, R.drawable.class)
                );
            BleKeyButton mHomeKey = findViewById(R.id.ivHome2);
            ImageView mSafeZoneBg = findViewById(R.id.mode_home_circle2);
            ImageView mHomeMode = findViewById(R.id.ivProximity2);
            SeekBar progress = findViewById(R.id.seekbar2);
            KeyGuardProProfile profile = mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2);
            if (profile != null) {
                int currentMode = profile.mCurrentMode;
                // A close-range threshold overrides mCurrentMode and puts the slider at 0, as for
                // key 1.
                if (profile.mRssiAlertThreshold == Util.PROXIMITY_CLOSE_RANGE_ALERT_TOL)
                    currentMode = Util.PROXIMITY_MODE_CLOSE;
                BleKeyButton mSilence = findViewById(R.id.ivSilence2);
                mSilence.setENABLED(false);
                mSilence.setImageResource(R.drawable.alarm_13);
                // Mute is reset first and re-enabled only for FAR, where its icon follows the
                // service's silence state.
                switch (currentMode) {
                    case Util.PROXIMITY_MODE_FAR:
                        progress.setProgress(80);
                        mSilence.setVisibility(View.VISIBLE);
                        mSilence.setENABLED(true);
                        if (mKeyGuardProBLEService2.isSilenceMode(ADDRESS_FOR_CONNECTION_2))
                            mSilence.setImageResource(R.drawable.alarm_12);
                        else
                            mSilence.setImageResource(R.drawable.alarm_13);
                        break;
                    case Util.PROXIMITY_MODE_NEAR:
                        progress.setProgress(40);
                        mSilence.setVisibility(View.INVISIBLE);
                        break;
                    case Util.PROXIMITY_MODE_SAFE_ZONE:
                        progress.setProgress(80);
                        mSilence.setVisibility(View.VISIBLE);
                        break;
                    case Util.PROXIMITY_MODE_CLOSE:
                        progress.setProgress(0);
                        mSilence.setVisibility(View.INVISIBLE);
                        break;
                }
                // With a safe zone the slider stays disabled and the mode icon shows inside or
                // exited.
                if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2)) { //SafeZone
                    mHomeMode.setImageResource(
                            Util.getResId("proximity_12distance3", mContext, R.drawable.class)
                    );
                    progress.setEnabled(false);
                    if (mKeyGuardProBLEService2.isExitSafeZone()) {
                        mHomeKey.setImageResource(
                                Util.getResId("mode_24", mContext, R.drawable.class)
                        );
                        mSafeZoneBg.setImageResource(
                                Util.getResId("mode_22", mContext, R.drawable.class)
                        );
                    } else {
                        mHomeKey.setImageResource(
                                Util.getResId("mode_9", mContext, R.drawable.class)
                        );
                        mSafeZoneBg.setImageResource(
                                Util.getResId("mode_21", mContext, R.drawable.class)
                        );
                    }
                } else {
                    mHomeKey.setImageResource(
                            Util.getResId("mode_10", mContext, R.drawable.class)
                    );
                    mSafeZoneBg.setBackgroundResource(0);
                    mSafeZoneBg.setImageResource(0);
                    mHomeMode.setImageResource(
                            Util.getResId("proximity_12distance2", mContext, R.drawable.class)
                    );
                    progress.setEnabled(true);
                }
                setBatteryLevel(profile.mBatteryLevel);
                TextView tvDeviceName = findViewById(R.id.tvDeviceName2);
                // An empty name returns before the interval, accuracy and UPDATEUILOCK steps.
                if (profile.mDeviceName == null || profile.mDeviceName.equals(""))
                    return;
                tvDeviceName.setText(profile.mDeviceName);
            } else {

                // Connected with no profile: the no-zone look with the slider disabled.
                mHomeKey.setImageResource(
                        Util.getResId("mode_10", mContext, R.drawable.class)
                );
                mSafeZoneBg.setBackgroundResource(0);
                mSafeZoneBg.setImageResource(0);
                mHomeMode.setImageResource(
                        Util.getResId("proximity_12distance3", mContext, R.drawable.class)
                );
                progress.setEnabled(false);
            }

            // Used at most once per raise by whichever key reaches this step first.
            if (CHANGEINTERVAL) {
                mKeyGuardProBLEService2.changeConnectionInterval(ADDRESS_FOR_CONNECTION_2, com.velrobex.DKBLEService2.DKBLEAttributes.CONNECTION_INTERVAL_IN_FOREGROUND);
                CHANGEINTERVAL = false;
            }
            // The accuracy warning shows once per bad stretch and is armed again by a good
            // reading.
            if (!com.velrobex.DKBLEService2.KeyGuardProBLEService.mlm.isAccuracyGood()) {
                if (ACCURACYDIALOG_SWITCH) {
                    showAccuracyDenyDialog();
                    ACCURACYDIALOG_SWITCH = false;
                }
            } else {
                ACCURACYDIALOG_SWITCH = true;
            }
            AutoResizeTextView tvVersion = findViewById(R.id.tvVersion2);
            tvVersion.setVisibility(View.GONE);
            UPDATEUILOCK = true;
        }

        /**
         * Home-mode popup with only OK; both OK and back only dismiss it.
         */
        private void popupOutOfRangeAtHomeModeAlarm() {
            AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(MainControlActivity.this);
            alertDialog_Builder
                    .setMessage(R.string.home_mode)
                    .setPositiveButton(R.string.popup_yes, (dialog, which) -> dialog.dismiss())
                    .setOnCancelListener(DialogInterface::dismiss)
                    .show();
        }

        /**
         * Same player handling as KEY1's, but without the isToOtherPage check, so it also sounds
         * while the location or camera page is open.
         */
        private void findmeAlarm() { //find me alarm
            if (mp != null && mp.isPlaying())
                return;
            if (mp != null)
                mp.release();
            mp = MediaPlayer.create(MainControlActivity.this, R.raw.radiate);
            // KEY2.this.mp is needed because the callback parameter shadows the field; the player
            // is stopped and reset but kept for the popup or the next alarm to release.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    KEY2.this.mp.stop();
                    KEY2.this.mp.reset();

                }
            });
            try {
                mp.start();
            } catch (Exception e) {
                Log.d("MainControlActivity", "siren noise play error");
            }
            AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(MainControlActivity.this);
            // Stored so onDestroy can dismiss the popup when the activity finishes.
            mAlertDialog = alertDialog_Builder
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(R.string.popup_yes, (dialog, which) -> {
                        dialog.dismiss();
                        if (mp != null) {
                            mp.release();
                            mp = null;
                        }
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        if (mp != null) {
                            mp.release();
                            mp = null;
                        }
                    })
                    .show();
        }


        /**
         * Resets key 2's page to the off look, then scans again after an automatic disconnect, or
         * redraws scanning after a manual one only while a scan runs.
         */
        private void changeUIWhenDisconnected() {
            BleKeyButton displayPower =(BleKeyButton) findViewById(R.id.ivPower2);
            displayPower.setImageResource(Util.getResId("connect_15",mContext,R.drawable.class));
            TextView tvStatus = (TextView) findViewById(R.id.tvStatus2);
            stopPowerCircleAnimation();
            stopPowerIconAnimation();
            tvStatus.setText("");
            // ivBattery2 is key 2's battery icon in the key page row, so that row loses its level
            // too.
            ImageView ivBattery = (ImageView) findViewById(R.id.ivBattery2);
            ivBattery.setImageResource(0);
            ImageView ivSignal = (ImageView) findViewById(R.id.ivSignal2);
            ivSignal.setBackgroundResource(Util.getResId("signalbg_00",mContext,R.drawable.class));
            ivSignal.setImageResource(0);
            BleKeyButton displayAlarm =(BleKeyButton) findViewById(R.id.ivAlarm2);
            displayAlarm.setENABLED(false);

            TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName2);
            tvDeviceName.setText("");
            BleKeyButton displayHome = (BleKeyButton) findViewById(R.id.ivHome2);
            displayHome.setENABLED(false);
            displayHome.setImageResource(Util.getResId("mode_10",mContext,R.drawable.class));
            ImageView homeBackGround = (ImageView) findViewById(R.id.mode_home_circle2);
            homeBackGround.setBackgroundResource(0);
            homeBackGround.setImageResource(0);
            ImageView displayProximity = (ImageView) findViewById(R.id.ivProximity2);
            displayProximity.setImageResource(Util.getResId("proximity_12distance3",mContext,R.drawable.class));
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar2);
            BleKeyButton displaySilence =(BleKeyButton) findViewById(R.id.ivSilence2);
            seekBar.setEnabled(false);
            displaySilence.setENABLED(false);
            displaySilence.setImageResource(R.drawable.alarm_13);
            // After an automatic disconnect the scan restarts and the zone look is redrawn when a
            // zone exists.
            if (!mKeyGuardProBLEService2.isManualDisconnect(ADDRESS_FOR_CONNECTION_2)) {
                turnonPowerbtn();

                if (mKeyGuardProBLEService2.isSafeZoneTriggered(ADDRESS_FOR_CONNECTION_2)) {
                    BleKeyButton mHomeModeButton = (BleKeyButton) findViewById(R.id.ivHome2);
                    ImageView mHomeModeCircleBG = (ImageView) findViewById(R.id.mode_home_circle2);

                    if (mKeyGuardProBLEService2.isExitSafeZone()){
                        mHomeModeButton.setImageResource(Util.getResId("mode_24",mContext,R.drawable.class));
                        mHomeModeCircleBG.setImageResource(Util.getResId("mode_22",mContext,R.drawable.class));
                    }else {
                        mHomeModeButton.setImageResource(Util.getResId("mode_9",mContext,R.drawable.class));
                        mHomeModeCircleBG.setImageResource(Util.getResId("mode_21",mContext,R.drawable.class));
                    }
                }
            }else{
                // After a manual disconnect no new scan starts; an already running one is only
                // shown.
                if (mKeyGuardProBLEService2.isScanning()){
                    turnonPowerbtn();
                }
            }
            AutoResizeTextView mKey2Version = (AutoResizeTextView) findViewById(R.id.tvVersion2);
            mKey2Version.setVisibility(View.GONE);
        }


        /**
         * Enables alarm and home and shows the connected text with a steady circle and icon;
         * updateUI draws the rest.
         */
        private void changeUIWhenConnected(){
            BleKeyButton displayAlarm =(BleKeyButton) findViewById(R.id.ivAlarm2);
            displayAlarm.setENABLED(true);
            TextView tvStatus = (TextView) findViewById(R.id.tvStatus2);
            tvStatus.setText(getResources().getText(R.string.connect_connected));
            stopPowerCircleAnimation();
            stopPowerIconAnimation();
            setPowerIconGreen();
            setPowerCircleGreen();
            BleKeyButton displayHome = (BleKeyButton) findViewById(R.id.ivHome2);
            displayHome.setENABLED(true);
        }

        /**
         * Confirm starts the OAD update on the device and opens the progress; back or Cancel
         * restarts scanning when key 2 is not connected.
         */
        private void showOADUpdateConfirmDialog(final BluetoothDevice bleDevice) {
            hideOADUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                outerActivity().mKeyGuardProBLEService2.connectPeripheralAndUpdate(bleDevice);
                                showProgressDialog();
                            }
                    ).setOnCancelListener((DialogInterface dialog) -> {
                dialog.dismiss();
                // A connected key needs no scan, so scanning restarts only for one that is not
                // connected.
                if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                }
            })
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }

        private void hideOADUpgradeConfirmDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }

        /**
         * Same flow with the recommended-update text; confirm uses
         * connectPeripheralAndRequestUpdate.
         */
        private void showUpgradeRecommendedConfirmDialog(final BluetoothDevice bleDevice) {
            hideUpgradeRecommandedConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updaterecommanded_msg)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                outerActivity().mKeyGuardProBLEService2.connectPeripheralAndRequestUpdate(bleDevice);
                                showProgressDialog();

                            }
                    ).setOnCancelListener((DialogInterface dialog) -> {
                dialog.dismiss();
                if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                }
            })
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }


        private void hideUpgradeRecommandedConfirmDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }

        /**
         * Same flow with the update-needed text; the earlier dialog in mUpdateDialog is dismissed
         * first.
         */
        private void showUpgradeConfirmDialog(final BluetoothDevice bleDevice) {
            hideUpgradeConfirmDialog();
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updatedialogbox_title)
                    .setMessage(R.string.updatedialogbox_msg)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                outerActivity().mKeyGuardProBLEService2.connectPeripheralAndRequestUpdate(bleDevice);
                                showProgressDialog();
                            }
                    ).setOnCancelListener((DialogInterface dialog) -> {
                dialog.dismiss();
                if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                    outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                }
            })
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        if (!outerActivity().mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            outerActivity().mKeyGuardProBLEService2.scanForPeripheral();
                        }
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }


        private void hideUpgradeConfirmDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }


        /**
         * No buttons; back or a tap outside turns key 2's power off.
         */
        private void showPressKeyDialog() {
            hidePressKeyDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.pairdialogbox_title)
                    .setMessage(R.string.pairdialogbox_msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                        turnoffPowerBtn();
                    });
            // Stored in mDialog, shared with the used-key dialog.
            mDialog = builder.create();
            mDialog.show();
        }

        private void hidePressKeyDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        // Reports true whether or not Google Play services are available.
        private boolean servicesConnected() {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainControlActivity.this);

            if (resultCode == ConnectionResult.SUCCESS) {
                Log.d("Geofence Detection", "SERVICE IS OK");
                return true;
            } else {
                return true;
            }
        }


        /**
         * The service starts the firmware transfer on request.
         */
        private void FullPathFwFileForPeripheralUpdate(){
            mKeyGuardProBLEService2.ConnectPeripheralAndStartFwUpdate();
        }

        /**
         * Closes progress, press-key and earlier update dialogs, then shows the error with no
         * buttons.
         */
        private void showUpdateErrorDialog() {
            hideProgressDialog();
            hidePressKeyDialog();
            hideUpdateErrorDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.updateerror_title)
                    .setMessage(R.string.updateerror_msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                    });
            mUpdateDialog = builder.create();
            mUpdateDialog.show();
        }

        private void hideUpdateErrorDialog() {
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
            }
        }
        /**
         * Horizontal bar from 0 to 1000 filled with thousandths from the progress broadcasts.
         */
        private void showProgressDialog() {
            hideProgressDialog();
            hideUpdateErrorDialog();

            // Nothing appears while a near-range alert or the cancel question holds CancelFlag.
            if (CancelFlag) {
                return;
            }

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(MainControlActivity.this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgress(0);
            mProgressDialog.setMessage(MainControlActivity.this.getResources().getString(R.string.update_msg));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener((DialogInterface dialog) -> {
                showCancelUpgradeConfirmDialog();
            });
            // 1000 steps match the thousandths the service sends.
            mProgressDialog.setMax(1000);
            mProgressDialog.show();
        }

        private void hideProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        /**
         * The repair message uses the given name, or the devicename string when it is null or
         * empty.
         */
        private void showUsedDialog(String name) {
            hidePressKeyDialog();
            hideUsedDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            if (name == null || name.equals("")){
                name = getResources().getString(R.string.devicename);
            }
            String msg = String.format(getResources().getString(R.string.repair_msg),name);

            builder.setTitle(R.string.repair_title)
                    .setMessage(msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                    });
            mDialog = builder.create();
            mDialog.show();
        }

        private void hideUsedDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        /**
         * Button listener that only dismisses its dialog.
         */
        class DialogCancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        /**
         * At most one out-of-range popup at a time; OK or back lowers CancelFlag again.
         */
        void NearAlarm() {
            if (!CancelFlag) {
                CancelFlag = true;
                String deviceName;
                deviceName = mKeyGuardProBLEService2.getBleDeviceName(ADDRESS_FOR_CONNECTION_2);
                String noticeMessage = String.format(getResources().getString(R.string.out_of_range), deviceName);
                new android.app.AlertDialog.Builder(MainControlActivity.this)
                        .setMessage(noticeMessage)
                        .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> {
                            dialog.dismiss();
                            CancelFlag = false;
                        })
                        .setOnCancelListener((DialogInterface dialog) -> {
                            dialog.dismiss();
                            CancelFlag = false;
                        })
                        .show();
            }
        }

        /**
         * Closing this dialog with back closes the whole activity.
         */
        private void showBTDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.bt_notenable_title)
                    .setMessage(R.string.bt_notenable_msg)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        dialog.dismiss();
                        outerActivity().finish();
                    });
            builder.create().show();
        }
        /**
         * Shown when no position fix is available for key 2's map.
         */
        private void showLocationActivityDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.cldenied_title)
                    .setMessage(R.string.cldenied_msg)
                    .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());
            builder.create().show();
        }
        /**
         * Shown when a safe zone is asked for without a position fix.
         */
        private void showSafeZoneDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.safezonerestricted_title)
                    .setMessage(R.string.safezonerestricted_msg)
                    .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());
            builder.create().show();
        }

        /**
         * Shown for poor accuracy, from the home button or once per bad stretch from updateUI.
         */
        private void showAccuracyDenyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.locationaccuracy_title)
                    .setMessage(R.string.locationaccuracy_msg)
                    .setPositiveButton(R.string.popup_yes, (DialogInterface dialog, int which) -> dialog.dismiss())
                    .setOnCancelListener((DialogInterface dialog) -> dialog.dismiss());
            builder.create().show();
        }

        /**
         * Not dismissable by back; confirm stops the update and disconnects key 2 by hand, Cancel
         * leaves the update running.
         */
        private void showCancelUpgradeConfirmDialog() {
            hideCancelDialog();
            CancelFlag = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainControlActivity.this);
            builder.setTitle(R.string.cancelupgrade_title)
                    .setMessage(R.string.cancelupgrade_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                                // The update is stopped before the manual disconnect, as in KEY1.
                                outerActivity().mKeyGuardProBLEService2.stopUpdate();
                                outerActivity().mKeyGuardProBLEService2.disconnectManually();
                                hideProgressDialog();
                                dialog.dismiss();
                                CancelFlag = false;
                            }
                    )
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                CancelFlag = false;
                            }
                    );
            mCancelUpgradeDialog = builder.create();
            mCancelUpgradeDialog.show();
        }

        /**
         * Also lowers CancelFlag, which showCancelUpgradeConfirmDialog raises right after.
         */
        private void hideCancelDialog() {
            if (mCancelUpgradeDialog != null) {
                mCancelUpgradeDialog.dismiss();
            }
            CancelFlag = false;
        }


        /**
         * Key 2's copy of the geofence receiver. Both controllers register theirs for the same
         * local actions, so one transition broadcast updates both keys' modes and icons.
         */
        public class GeofenceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the broadcast action
                String action = intent.getAction();
                if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCE_ERROR)) {
                    handleGeofenceError(context, intent);
                } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_ADDED)
                        || TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_REMOVED)) {
                    handleGeofenceStatus(context, intent);
                } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCE_TRANSITION)) {
                    handleGeofenceTransition(context, intent);
                } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCE_POPUPALARM)) {
                    // The home-mode popup shows only while key 2 is disconnected.
                    if (!mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                        mKey2.popupOutOfRangeAtHomeModeAlarm();
                    }
                } else {
                    Toast.makeText(context, "invalid action", Toast.LENGTH_LONG).show();
                }
            }

            private void handleGeofenceStatus(Context context, Intent intent) {
                Log.d("MainControlActivity", "handle Status");
            }

            /**
             * ENTER stores SAFE_ZONE and writes it if key 2 is connected; EXIT restores the
             * profile's mCurrentMode, and without a profile changes nothing.
             */
            private void handleGeofenceTransition(Context context, Intent intent) {
                BleKeyButton mHomeModeButton =(BleKeyButton) findViewById(R.id.ivHome2);
                ImageView mHomeModeCircleBG = (ImageView) findViewById(R.id.mode_home_circle2);

                Bundle b = intent.getExtras();
                // The transition type is read as an int from the broadcast's extras and compared
                // with the Geofence constants.
                int geofenceTransition = b.getInt(GeofenceUtils.EXTRA_GEOFENCE_TRANSITION_TYPE);
                switch (geofenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, Util.PROXIMITY_MODE_SAFE_ZONE);
                        if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                            mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                        }
                        mHomeModeButton.setImageResource(Util.getResId("mode_9",mContext,R.drawable.class));
                        mHomeModeCircleBG.setImageResource(Util.getResId("mode_21",mContext,R.drawable.class));
                        break;
                    // Leaving the zone restores the profile's mode and the exited icons mode_24
                    // and mode_22.
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        KeyGuardProProfile keyGuardProProfile = mKeyGuardProBLEService2.getKeyGuardProProfile(ADDRESS_FOR_CONNECTION_2);
                        if (keyGuardProProfile != null) {
                            mKeyGuardProBLEService2.setProximityMode(ADDRESS_FOR_CONNECTION_2, keyGuardProProfile.mCurrentMode);
                            if (mKeyGuardProBLEService2.isConnected(ADDRESS_FOR_CONNECTION_2)) {
                                mKeyGuardProBLEService2.writeProximityMode(ADDRESS_FOR_CONNECTION_2);
                            }
                            mHomeModeButton.setImageResource(Util.getResId("mode_24",mContext,R.drawable.class));
                            mHomeModeCircleBG.setImageResource(Util.getResId("mode_22",mContext,R.drawable.class));
                        }
                        break;
                }
            }

            /**
             * Logs and shows the status extra set by the failure listener.
             */
            private void handleGeofenceError(Context context, Intent intent) {
                String msg = intent.getStringExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS);
                Log.e("Geofence Detection", msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Lets lambdas reach the activity's fields, such as mKeyGuardProBLEService2.
         */
        private MainControlActivity outerActivity() {
            return MainControlActivity.this;
        }
	}
}
