/*
 * Lists what a store's purchase observer must do: follow the activity lifecycle, take store
 * requests that return a boolean at once, and report results later to its CompleteListener, each
 * with an int callback address.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * A store's purchase observer, as PurchaseCenter drives it.
 */
public interface BasePurchaseObserver
{
	/**
	 * PurchaseCenter sends ordinal() to the engine, so this order gives PURCHASED 0, CANCELED 1,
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
		void onPurchaseFinish(String[] products, PurchaseState[] states, String[] names, byte[][] receipts, int callbackAddress);
		void onRequestProductInfoFinish(String[] products, String[] titles, String[] prices, int callbackAddress);
	}
	
	void setCompleteListener(CompleteListener listener);
	void destroy();
	void start(AMTActivity activity);
	void stop();
	void resume();
	void pause();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	boolean requestProductInfo(String[] products, int callbackAddress);
	boolean startPurchase(String product, String name, int callbackAddress);
	boolean restorePurchases(int callbackAddress);
	boolean startSubscribe(String product, String name, int callbackAddress);
	boolean collectForgotten(int callbackAddress);
	boolean isBusy();
}
