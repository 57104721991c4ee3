// Stand-in for the Google Play in-app billing v3 helper (not served by any registry): only what
// DefaultPurchaseObserver calls. Billing is not rebuilt: nothing is paid or owned unless a test's
// call grants the SKU. Answers are posted to the main thread and read that state when they run.
package com.evriren.billing_old.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class IabHelper
{
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

	private static boolean sSetupFails;
	private static int sTokens;
	private static final Set<String> sOwned = new LinkedHashSet<>();

	// Test control
	public static void failSetup() { sSetupFails = true; }
	public static void grant(String sku) { sOwned.add(sku); }
	public static void reset() { sSetupFails = false; sTokens = 0; sOwned.clear(); }

	public IabHelper(Context context, String base64PublicKey) {}

	private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		post(() -> listener.onIabSetupFinished(sSetupFails ? new IabResult(3, "Billing unavailable") : new IabResult(0, "Setup successful")));
	}

	public void dispose() {}

	// No purchase activity is started, so no activity result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
	{
		post(() -> {
			if (!sOwned.contains(sku))
			{
				listener.onIabPurchaseFinished(new IabResult(1, "Not paid"), null);
				return;
			}
			String json = new JSONObject(Map.of("productId", sku, "developerPayload", payload, "purchaseToken", "token-" + ++sTokens)).toString();
			// Not an RSA signature: signing is not rebuilt.
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku, json, Integer.toHexString(json.hashCode())));
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), new Inventory(new ArrayList<>(sOwned))));
	}
}
