// Stand-in for the Google Play in-app billing v3 helper (see IabHelper).
package com.evriren.billing_old.util;

public class Purchase
{
	private final String mSku, mJson, mSignature;

	Purchase(String sku, String json, String signature) { mSku = sku; mJson = json; mSignature = signature; }

	public String getSku() { return mSku; }
	public String getOriginalJson() { return mJson; }
	public String getSignature() { return mSignature; }
}
