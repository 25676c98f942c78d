/*
 * Shows a map of location records for one BLE device, named by the address in the launching
 * intent, and lets the user switch that device's location trigger and mark a position by
 * double-pressing its key. onCreate reads the address, points the shared MapLocationManager at it,
 * then starts and binds the BLE service. onServiceConnected syncs the switch from the device
 * profile and draws the map through createPin. Key-press broadcasts, received only between
 * onResume and onPause, feed a double-press detector that stores a last pin and redraws, while the
 * clear icon wipes both the map and the stored tracking.
 */
package com.velrobex.ble.BleKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.velrobex.DKBLEService.KeyGuardProProfile;
import com.velrobex.DKBLEService.LocationRecord;
import com.velrobex.DKBLEService.MapLocationManager;
import com.velrobex.DKBLEService.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class LocationActivity
extends Activity
{
	// Define private member variable
    private Switch mSwitch;
    private GoogleMap map;
    /**
     * Zoom level passed to CameraUpdateFactory.newLatLngZoom on every redraw; larger Maps zoom
     * numbers show a closer view.
     */
    final int ZOOM = 16;
    private String TAG = "LocationActivity";
	/**
	 * Taken in onCreate from the service's static mlm, so this screen and the service share one
	 * manager for pins, tracking and the last pin.
	 */
	private MapLocationManager mlm;
	private String mDeviceName = "";
	/**
	 * Device address from the launching intent's EXTRA_DATA; every service and manager call here
	 * is keyed by it.
	 */
	private String mDeviceAddress = "";

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Every call
     * on it assumes the service is bound; the switch does nothing until then.
     */
    private KeyGuardProBLEService mKeyGuardProBLEService = null;

	// Code to manage Service lifecycle.
    private final ServiceConnection mBLEServiceConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Assumes the binder is the service's LocalBinder, as a bind to a local service
            // returns; the reference must be set before updateSwitchUI, which reads the profile
            // through it.
            mKeyGuardProBLEService = ((KeyGuardProBLEService.LocalBinder) service).getService();

            updateSwitchUI();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the connection is lost unexpectedly, not after
            // unbindService; from here on the switch listener ignores changes.
            mKeyGuardProBLEService = null;

        }
    };

    private Handler mHandler = new Handler();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	// Time in ms of an unpaired first press, or 0 when none is pending; it lives on the
    	// receiver object, so it survives pause and resume.
    	public long LastPressTime = 0;
		@Override
		public void onReceive(Context context, Intent intent) {
	 		String action = intent.getAction();
	 		if(KeyGuardProBLEService.DkBleKeyPressed.equals(action))
	 		{
	 			Bundle bundle = intent.getExtras();
	 			// Key code from the service; release events and code 1 are ignored, so only
	 			// KEY_PRESSED reaches the double-press logic.
	 			int key=bundle.getInt(KeyGuardProBLEService.EXTRA_DATA);
	 				if(key!=Util.KEY_RELEASED)
	 				{
			   			switch (key)
			   			{
				   			case 1:
				   				break;
				   			case Util.KEY_PRESSED:
				   				// Two presses within one second mark the current location
								if(LastPressTime == 0)
								{
									LastPressTime = System.currentTimeMillis();
								}
								else
								{
									// Example: first press at 5000 ms stores 5000; a press at 5800
									// gives 800, at most 1000, so the location is marked and the
									// pending press cleared.
									if(System.currentTimeMillis()-LastPressTime <= 1000)
									{
										// Marking happens only while the device's location trigger
										// is on; otherwise a toast says marking is disabled, and
										// either way the pair of presses is consumed.
										if(mKeyGuardProBLEService.isLocationTriggered(mDeviceAddress)) {
											Toast.makeText(LocationActivity.this, R.string.title_MarkLocation, Toast.LENGTH_LONG).show();
											// Stores the last pin for this address in the shared
											// manager; updateSwitchUI then re-syncs the switch and
											// redraws, so the new pin appears and the camera
											// centres on it.
											mlm.setLastPin(mDeviceAddress);
											updateSwitchUI();
										}
										else
											Toast.makeText(LocationActivity.this, R.string.title_disableMarkLocation, Toast.LENGTH_LONG).show();

										LastPressTime = 0;
									}
									else
									{
										// Example: a press at 6200 ms after one at 5000 gives
										// 1200, too slow, so it becomes the new first press and a
										// quick third press can still complete a pair.
										LastPressTime = System.currentTimeMillis();
									}
								}
				   				break;
				   			default:
				   				break;
			   			}
	 				}
	 		}
		}
    };

    /**
     * Filter for the receiver registered in onResume; it names only the key-press action, so no
     * other service broadcast reaches the receiver.
     */
    public static IntentFilter makeBleUpdateIntenFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KeyGuardProBLEService.DkBleKeyPressed);
        return intentFilter;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location);

		mSwitch = (Switch) findViewById(R.id.Switch);

		// onCheckedChanged fires for user taps and also for setChecked calls in updateSwitchUI
		// that change the state, so syncing from the profile writes the value back to the service.
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Until the service is bound, its onServiceConnected sets the switch from the profile.
				if (mKeyGuardProBLEService == null)
					return;
				if (isChecked)
				{
					// Switching on stores the trigger and calls createPin(true), which may seed a
					// location first; switching off only stores the trigger and leaves the drawn
					// markers.
					mKeyGuardProBLEService.setLocationTrigger(mDeviceAddress, true);

					createPin(true);
				}
				else
				{
					mKeyGuardProBLEService.setLocationTrigger(mDeviceAddress, false);
				}

			}
		});

		ImageView iv_clear = (ImageView) findViewById(R.id.ivCleaner);
		iv_clear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// map is set only by the first onMapReady callback; before it nothing is drawn.
				if (map != null)
					map.clear();
				// Tracking is deleted even when the map never became ready, so stored records go
				// whatever is on screen.
				mlm.deleteTracking();
			}
		});

		// Must run before updateAddress and before any redraw, all of which use this manager.
		mlm = KeyGuardProBLEService.mlm;

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry the address under EXTRA_DATA; getExtras returns null
		// when the intent has no extras, and this line would then throw.
		mDeviceAddress = bundle.getString(KeyGuardProBLEService.EXTRA_DATA);

		mlm.updateAddress(mDeviceAddress);

        Intent gattServiceIntent = new Intent(this, KeyGuardProBLEService.class);
        startService(gattServiceIntent);
        // startService keeps the service running after onDestroy unbinds; BIND_AUTO_CREATE creates
        // it if needed, and onServiceConnected arrives later on the main thread.
        bindService(gattServiceIntent, mBLEServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Used when the trigger is switched on: if the manager holds no pins and the address is
	 * non-empty, it first calls updateLocation(0, address), then redraws.
	 */
	private void createPin(boolean isChecked)
	{
		if (mlm.getPins().size() == 0)
		{
			if (mDeviceAddress != null && !mDeviceAddress.equals(""))
			{
				mlm.updateLocation(0, mDeviceAddress);
			}
		}

		createPin();
	}

	/**
	 * getMapAsync runs the callback once the map is ready, and each run clears the map and re-adds
	 * every marker, so repeated redraws never stack duplicates.
	 */
	private void createPin()
	{
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				map = googleMap;
				map.clear();
				// Precedence of the camera target: the last pin, else the pin at the end of this
				// list, else the manager's current fix; e.g. pins A and B with no last pin centre
				// on B.
				ArrayList<LocationRecord> pins = mlm.getPins();
				int pinSize = pins != null ? pins.size() : 0;
				Log.d("++++++++++++", "size of pin is " + pinSize);
				// The target stays at (0.0, 0.0) only when there are no pins, no last pin and
				// getCoordinate returns false.
				Double lat = 0.0;
				Double lon = 0.0;
				if (pinSize > 0)
				{
					for (LocationRecord lr : pins)
					{
						if(lr.isDisconnect())
						{
							map
							.addMarker(new MarkerOptions()
									.position(new LatLng(lr.getLat(), lr.getLon()))
									.title(lr.getDate())
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.track_4)));
						}
						else
						{
							map
									.addMarker(new MarkerOptions()
											.position(
													new LatLng(lr.getLat(), lr
															.getLon()))
											.title(lr.getDate())
											.icon(BitmapDescriptorFactory
													.fromResource(R.drawable.track_5)));
						}
					}

					// Provisional target; a non-null last pin below overrides it.
					LocationRecord r = pins.get(pins.size() - 1);
					lat = r.getLat();
					lon = r.getLon();
				}
				else
				{
					// With no pins, the manager's latitude and longitude are used only when
					// getCoordinate reports true.
					mlm.checkLocationManager();
					if (mlm.getCoordinate())
					{
						lat = mlm.getLatitude();
						lon = mlm.getLongitude();

					}

				}
				// The last pin is added after the others with its own icon, track_6, and takes
				// over the camera target.
				LocationRecord r = mlm.getLastPin();
				Log.d("++++++++++++", String.valueOf("last pin is null ? " + (r == null)));
				if(r!=null)
				{
					map.addMarker(new MarkerOptions()
					.position(new LatLng(r.getLat(), r.getLon()))
					.title(r.getDate())
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.track_6)));

					lat = r.getLat();
					lon = r.getLon();
				}
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), ZOOM);
				map.animateCamera(update);

			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with unregisterReceiver in onPause, so presses made while the screen is not in
		// front are never counted.
		registerReceiver(mReceiver, makeBleUpdateIntenFilter());
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding ends only this binding; the started service keeps running.
		unbindService(mBLEServiceConnection);

		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_legalnotices, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_legalnotices: {
			// Dialog with a title only, no message or buttons; returning true marks the item
			// handled.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.menu_legalnotices));
			builder.show();
			return true;
		}
		default:
			// Other items go to the default menu handling.
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Needs the bound service: called from onServiceConnected and after a mark. A null profile
     * leaves the switch unchanged but the map is still redrawn.
     */
    private void updateSwitchUI()
    {
        KeyGuardProProfile keyGuardProProfile = mKeyGuardProBLEService.getKeyGuardProProfile(mDeviceAddress);
        if(null != keyGuardProProfile)
        {
            // Update device name
            mDeviceName = keyGuardProProfile.mDeviceName;

            // update location trigger switch
            if(keyGuardProProfile.mLocationTrigger)
                mSwitch.setChecked(true);
            else
                mSwitch.setChecked(false);
        }

        // Plain createPin, so unlike switching on, this redraw never seeds a location through
        // updateLocation.
        createPin();
    }
}
