/*
 * Turns a Google Play services ConnectionResult error code into a short fixed English message
 * through the static getErrorString, the only entry point.
 */
package com.velrobex.ble.BleKey;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class LocationServiceErrorMessages
{
	/**
	 * Private, so the class is used only through its static method.
	 */
	private LocationServiceErrorMessages()
	{

	}

	/**
	 * Each listed code maps to its own literal; any other code, SUCCESS included, falls to the
	 * default, so the result is never null. The messages are literals, not string resources, so
	 * they are never translated.
	 */
	public static String getErrorString(Context context, int errorCode)
	{
		context.getResources();
		String message;
		// Decide which error message to show, based on the results

		switch (errorCode)
		{
			case ConnectionResult.SERVICE_MISSING:
				message = "conneciton error missing";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				message = "connection error outdated";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				message = "connection error disable";
				break;
			case ConnectionResult.SIGN_IN_REQUIRED:
				message = "connection error sign in required";
				break;
			case ConnectionResult.INVALID_ACCOUNT:
				message = "connection error invalid account";
				break;
			case ConnectionResult.RESOLUTION_REQUIRED:
				message = "connection error needs resolution";
				break;
			case ConnectionResult.NETWORK_ERROR:
				message = "connection error network";
				break;
			case ConnectionResult.INTERNAL_ERROR:
				message = "connection error internal";
				break;
			case ConnectionResult.SERVICE_INVALID:
				message = "connection error invalid";
				break;
			case ConnectionResult.DEVELOPER_ERROR:
				message = "connection error misconfigured";
				break;
			case ConnectionResult.LICENSE_CHECK_FAILED:
				message = "connection error license check failed";
				break;
			default:
				message = "connection error unknown";
		}
		return message;
	}

}
