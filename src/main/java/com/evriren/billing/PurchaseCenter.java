/*
 * Owns one AmazonPurchaseObserver and forwards lifecycle calls and store requests to it unchanged,
 * acting as its CompleteListener. Each result is posted through the current AMTActivity to AMTRoot
 * on the game thread, or dropped if no activity exists when it arrives. The listener is set in the
 * constructor, before any request can be forwarded.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

/**
 * Drives the store's observer for AMTActivity and AMTRoot, and hands its results to the engine on
 * the game thread.
 */
public class PurchaseCenter implements BasePurchaseObserver.CompleteListener
{
	private BasePurchaseObserver mObserver;
	
	public PurchaseCenter(AMTActivity activity)
	{
		mObserver = new AmazonPurchaseObserver(activity);
		mObserver.setCompleteListener(this);
	}
	
	/**
	 * Builds a one-button alert from string resource ids, using the current activity as context;
	 * OK only closes it.
	 */
	public static Dialog createDialog(int titleId, int messageId)
	{
		return new AlertDialog.Builder(AMTActivity.get())
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton("OK", null)
			.create();
	}
	
	public void destroy() { mObserver.destroy(); }
	public void start(AMTActivity activity) { mObserver.start(activity); }
	public void stop() { mObserver.stop(); }
	public void resume() { mObserver.resume(); }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mObserver.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean requestProductInfo(String[] products, int callbackAddress)
	{
		return mObserver.requestProductInfo(products, callbackAddress);
	}
	
	public boolean startPurchase(String product, String order, int callbackAddress)
	{
		return mObserver.startPurchase(product, order, callbackAddress);
	}
	
	public boolean restorePurchases(int callbackAddress)
	{
		return mObserver.restorePurchases(callbackAddress);
	}
	
	public boolean startSubscribe(String product, String order, int callbackAddress)
	{
		return mObserver.startSubscribe(product, order, callbackAddress);
	}
	
	public boolean collectForgotten(int callbackAddress)
	{
		return mObserver.collectForgotten(callbackAddress);
	}
	
	@Override
	public void onPurchaseFinish(final String[] products, BasePurchaseObserver.PurchaseState[] states, final String[] names, final byte[][] receipts, final int callbackAddress)
	{
		// The engine gets plain ints: each state becomes its ordinal, so {PURCHASED, CANCELED}
		// becomes {0, 1}. The array is filled here, before the runnable is queued, so the game
		// thread sees it complete.
		final int[] results = new int[states.length];
		for (int i = 0; i < states.length; i++)
			results[i] = states[i].ordinal();
		
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onPurchaseFinish(products, results, names, receipts, callbackAddress);
				}
			});
		}
	}
	
	@Override
	public void onRequestProductInfoFinish(final String[] products, final String[] titles, final String[] prices, final int callbackAddress)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		{
			activity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onPurchaseRequestProductInfoFinish(products, titles, prices, callbackAddress);
				}
			});
		}
	}
}
