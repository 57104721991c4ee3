/*
 * Lists what an older store observer must do: follow the activity lifecycle, buy one product or
 * restore all, and report each completed product and the end of a restore to its CompleteListener.
 */
package com.evriren.billing_old;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * A store's purchase observer, as PurchaseCenter_old drives it.
 */
public interface BasePurchaseObserver
{
	/**
	 * PurchaseCenter_old sends these as ordinals, so the order fixes PURCHASED 0, CANCELED 1,
	 * RESTORED 2.
	 */
	enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		RESTORED,
	}
	
	interface CompleteListener
	{
		void onPurchaseComplete(String productId, int callbackAddress, PurchaseState state);
		void onRestorePurchasesFinish(int callbackAddress, boolean result);
	}
	
	void destroy();
	void start(AMTActivity activity);
	void stop();
	void resume();
	void pause();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	boolean startBuy(String productId, int completeCallbackAddress);
	boolean restorePurchases(int completeCallbackAddress, int restoreFinishCallback);
	void setCompleteListener(CompleteListener listener);
}
