// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
package com.facebook;

public class Response {
	final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
