/* Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): the stand-in device has Play services. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, unlike the real check of the device.
		return ConnectionResult.SUCCESS;
	}
}
