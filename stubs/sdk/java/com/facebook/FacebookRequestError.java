// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
package com.facebook;

public class FacebookRequestError {
	final String mMessage;

	FacebookRequestError(String message) {
		mMessage = message;
	}

	public String getErrorMessage() {
		return mMessage;
	}
}
