package com.velrobex.ble.BleKey;

/**
 * Shared constants and process-wide static flags. Never instantiated for state.
 */
final public class GeofenceUtils {
    public static boolean isDisconnect() {
		return isDisconnect;
	}

	public static void setDisconnect(boolean isDisconnect) {
		GeofenceUtils.isDisconnect = isDisconnect;
	}
	/**
	 * Class-wide flag shared by all callers. It starts false.
	 */
	private static boolean isDisconnect;
    // Used to track what type of geofence removal request was made.
    public enum REMOVE_TYPE {INTENT, LIST}

    // Used to track what type of request is in process
    public enum REQUEST_TYPE {ADD, REMOVE}

    final public static String APPTAG = "Geofence Detection";

    // Create an empty string for initializing strings
    final public static String EMPTY_STRING = new String();

    final public static String EXTRA_CONNECTION_CODE =
            "com.example.android.EXTRA_CONNECTION_CODE";

    final public static String EXTRA_CONNECTION_ERROR_CODE =
            "com.velrobex.DKGeoFence.EXTRA_CONNECTION_ERROR_CODE";

    final public static String EXTRA_CONNECTION_ERROR_MESSAGE =
            "com.velrobex.DKGeoFence.EXTRA_CONNECTION_ERROR_MESSAGE";

    final public static String ACTION_CONNECTION_ERROR =
            "com.velrobex.DKGeoFence.ACTION_CONNECTION_ERROR";

    final public static String ACTION_CONNECTION_SUCCESS =
            "com.velrobex.DKGeoFence.ACTION_CONNECTION_SUCCESS";

    final public static String ACTION_GEOFENCE_TRANSITION =
            "com.velrobex.DKGeoFence.ACTION_GEOFENCE_TRANSITION";

    public final static String ACTION_GEOFENCE_POPUPALARM =
            "com.velrobex.DKGeoFence.ACTION_GEOFENCE_POPUPALARM";

    final public static String ACTION_GEOFENCES_ADDED =
            "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ADDED";

    /**
     * The constant's name says REMOVED but its value says DELETED. Senders and receivers must both
     * use this constant rather than a hand-written string. ACTION_GEOFENCE_ERROR also differs from
     * its value.
     */
    final public static String ACTION_GEOFENCES_REMOVED =
            "com.velrobex.DKGeoFence.ACTION_GEOFENCES_DELETED";

    // Set the action for a failed transition.
    final public static String ACTION_GEOFENCE_TRANSITION_ERROR =
            "com.velrobex.DKGeoFence.ACTION_GEOFENCE_TRANSITION_ERROR";

    // Set the action for a failure in adding geofences
    final public static String ACTION_GEOFENCE_ERROR =
            "com.velrobex.DKGeoFence.ACTION_GEOFENCES_ERROR";

    /*
     * Keys for flattened geofences
     */
    public static final String KEY_PREFIX = "com.velrobex.DKGeoFence.KEY";

    /*
     * Invalid values
     */
    final public static long INVALID_LONG_VALUE = -999l;

    final public static float INVALID_FLOAT_VALUE = -999.0f;

    final public static int INVALID_INT_VALUE = -999;

    /*
     * Valid ranges for latitude, longitude and radius
     */
    final public static double MAX_LATITUDE = 90.0;

    final public static double MIN_LATITUDE = -90.0;

    final public static double MAX_LONGITUDE = 180.0;

    final public static double MIN_LONGITUDE = -180.0;

    final public static float MIN_RADIUS = 1.0f;

    final public static String KEY_LATITUDE = "com.velrobex.DKGeoFence.KEY_LATITUDE";

    final public static String KEY_LONGITUDE = "com.velrobex.DKGeoFence.KEY_LONGITUDE";

    // The key for the geofence radius in the bundle
    final public static String KEY_RADIUS = "com.velrobex.DKGeoFence.KEY_RADIUS";

    // The key for the geofence expiration date in the bundle
    final public static String KEY_EXPIRATION_DURATION =
            "com.velrobex.DKGeoFence.KEY_EXPIRATION_DURATION";

    // The key for the geofence transition type in the bundle
    final public static String KEY_TRANSITION_TYPE =
            "com.velrobex.DKGeoFence.KEY_TRANSITION_TYPE";

    // Request code for resolving a connection failure
    final public static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    // The string delimiter used to flatten lists of geofence IDs into Strings
    final public static CharSequence GEOFENCE_ID_DELIMITER = ",";

    // The category for Location Services intents
    final public static String CATEGORY_LOCATION_SERVICES =
            "com.velrobex.DKGeoFence.CATEGORY_LOCATION_SERVICES";

    final public static String EXTRA_GEOFENCE_STATUS =
            "com.velrobex.DKGeoFence.EXTRA_GEOFENCE_STATUS";

    final public static String EXTRA_GEOFENCE_TRANSITION_TYPE =
            "com.velrobex.DKGeoFence.EXTRA_GEOFENCE_TRANSITION_TYPE";

    /**
     * Static, so one device name and exit flag are shared across the whole process.
     */
    static String DeviceName;
	static boolean isExit=true;

	public static void setDeviceName(String name){
        DeviceName=name;
    }

    /**
     * Determine if exiting Safezone or not
     *
     * @return true if exiting the safe zone
     */
    public boolean isExitSafeZone() {
        boolean isExit = false;
        isExit=this.isExit;
        return isExit;
    }



}
