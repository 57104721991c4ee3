// Play Games stand-in (no registry serves it): only what GameCenter calls.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	static int sStatus = ConnectionResult.SUCCESS;

	public static void setAvailability(int status) {
		sStatus = status;
	}

	public static void reset() {
		sStatus = ConnectionResult.SUCCESS;
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return sStatus;
	}
}
