/*
 * Owns one DefaultPurchaseObserver, forwards lifecycle calls to it, and turns a single startBuy
 * entry into either a purchase or a restore. Completions come back to the CompleteListener
 * methods. They are posted through the current AMTActivity to AMTRoot on the game thread, or
 * dropped if there is no activity.
 */
package com.evriren.billing_old;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

/**
 * Drives DefaultPurchaseObserver for AMTActivity and AMTRoot, and hands its results to the engine
 * on the game thread.
 */
public class PurchaseCenter_old implements BasePurchaseObserver.CompleteListener
{
	private BasePurchaseObserver mObserver;
	
	public PurchaseCenter_old(AMTActivity activity)
	{
		mObserver = new DefaultPurchaseObserver(activity);
		mObserver.setCompleteListener(this);
	}
	
	public void destroy() { mObserver.destroy(); }
	public void start(AMTActivity activity) { mObserver.start(activity); }
	public void stop() { mObserver.stop(); }
	public void resume() { mObserver.resume(); }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mObserver.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Buys the product, or restores the purchases when no product is named.
	 */
	public boolean startBuy(String product, int completeCallbackAddress, int restoreCompleteCallbackAddress)
	{
		// Both null and "" select a restore, which gets both callback addresses; a purchase gets
		// only completeCallbackAddress.
		if (product == null || product.length() == 0)
			return mObserver.restorePurchases(completeCallbackAddress, restoreCompleteCallbackAddress);
		return mObserver.startBuy(product, completeCallbackAddress);
	}
	
	@Override
	public void onPurchaseComplete(final String productId, final int callbackAddress, final BasePurchaseObserver.PurchaseState state)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable() {
				public void run() {
					// The state is reduced to its ordinal, so RESTORED reaches the engine as 2.
					AMTRoot.onBuyFinish(productId, state.ordinal(), callbackAddress);
				}
			});
		}
	}
	
	@Override
	public void onRestorePurchasesFinish(final int callbackAddress, final boolean result)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onRestorePurchasesFinish(callbackAddress, result);
				}
			});
		}
	}
}
