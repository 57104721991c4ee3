// Stand-in for the Google Play in-app billing v3 helper (see IabHelper): response code 0 is success.
package com.evriren.billing_old.util;

public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) { mResponse = response; mMessage = message; }

	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
