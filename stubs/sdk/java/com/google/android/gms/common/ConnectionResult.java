// Play Games stand-in (no registry serves it): only what GameCenter calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
