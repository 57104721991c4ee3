/*
 * Connects in-app billing to AMTActivity callbacks. The constructor starts helper setup
 * asynchronously. startBuy and restorePurchases launch helper flows whose results come back
 * through onIabPurchaseFinished and onQueryInventoryFinished, which report each item to the
 * CompleteListener with stored integer callback addresses. mProductId, mCompleteCallbackAddress
 * and mRestoreFinishCallbackAddress act as the busy state, so a purchase and a restore never
 * overlap, and each result handler clears them. Purchased items are checked by
 * verifyWithAMTServer, which blocks its caller until a background request answers, and activity
 * results reach the helper through onActivityResult.
 */
package com.evriren.billing_old;

import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.GSRequest;
import com.evriren.billing_old.util.IabHelper;
import com.evriren.billing_old.util.IabResult;
import com.evriren.billing_old.util.Inventory;
import com.evriren.billing_old.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPurchaseObserver implements BasePurchaseObserver, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {

	protected static final String TAG = "amt_Bil";
    IabHelper mHelper = null;
    /**
     * Stays false until the asynchronous setup callback reports success, so startBuy and
     * restorePurchases refuse everything issued before setup finishes or after it fails.
     */
    boolean mSupported = false; 
    private CompleteListener mComleteListener = null;
    /**
     * Non-null exactly while a purchase flow is in progress; isPurchasing reads it.
     */
    private String mProductId = null;
    /**
     * Shared by purchase and restore: set by whichever starts, passed to the listener with each
     * item, and reset to 0 by the matching result handler.
     */
    private int mCompleteCallbackAddress = 0;
    /**
     * Non-zero only while a restore is running, which also blocks startBuy.
     */
    private int mRestoreFinishCallbackAddress = 0;

    public DefaultPurchaseObserver(AMTActivity activity) {
		
		mSupported = false;
		try {
	        mHelper = new IabHelper(activity, activity.getAppPublicKey());
	        // Setup completes later, so the constructor returns with mSupported still false.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	            	mSupported = result.isSuccess();
	                if (!mSupported) {
	                    // Oh noes, there was a problem.
	                    AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);
	                    AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
	                }
	            }
	        });
	        
		} catch (Exception e) {
			// On a synchronous failure the helper is dropped, and every later call sees the
			// observer as unsupported.
			mSupported = false;
			mHelper = null;
            AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
            AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
		}
	}

	@Override
	public void destroy(){		
        if (mHelper != null) {
        	mHelper.dispose();
        }
        // Cleared even when already null, so destroy can be called twice.
        mHelper = null;
	}
	
	@Override
	public void start(AMTActivity activity) {
	}

	@Override
	public void stop() {
	}

	@Override
	public void resume() {

	}

	@Override
	public void pause() {
	}

    /**
     * The helper needs the purchase activity's result to finish the flow and call
     * onIabPurchaseFinished.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	if (mHelper != null) {
	    		mHelper.handleActivityResult(requestCode, resultCode, data);
	    	}
    }

    public boolean isPurchasing() {
    	return mProductId != null;
    }

	@Override	
	public boolean startBuy(String productId, int completeCallbackAddress) {
		boolean result = false;
		
		if (!mSupported) {
			AMTActivity.log(TAG, "Purchase not supported!");
		} else if (isPurchasing()) {
        	AMTActivity.log(TAG, "Buying process already started for productId: " + mProductId);
        	result = true;
        } else if (mRestoreFinishCallbackAddress != 0) {
        	AMTActivity.log(TAG, "Restoring purchases not complete yet");
        } else if (completeCallbackAddress == 0) {
        	AMTActivity.log(TAG, "Couldn't start purchase, invalid callback address!");
        } else {
        	AMTActivity act = AMTActivity.get();
        	// With no activity, nothing is stored and false is returned.
        	if (act == null) {
        	} else {
	        	// Stored before launching, because the finish callback reads them to name the
	        	// product when the helper passes no Purchase.
	        	mProductId = productId;
	        	mCompleteCallbackAddress = completeCallbackAddress;
	        	
	            AMTActivity.log(TAG, "buying: " + mProductId);

	            try {
	            	// This object receives the result in onIabPurchaseFinished.
	            	mHelper.launchPurchaseFlow(act, mProductId, 7552741, this, "some_payload");
		        	result = true;
	            } catch (Exception e) {
	            	AMTActivity.log(TAG, "Fail to start purchase for '" + mProductId + "', exception occured: " + e.getLocalizedMessage());
	            	// Resetting lets a later startBuy proceed instead of being treated as already
	            	// purchasing.
	            	mProductId = null;
	            	mCompleteCallbackAddress = 0;
	            	result = false;
	            }
        	}
        }

		return result;
	}
	
	@Override
	public boolean restorePurchases(int completeCallbackAddress, int restoreFinishCallback) {
		boolean result = false;
		
		if (!mSupported) {
			AMTActivity.log(TAG, "Purchase not supported!");
        } else if (restoreFinishCallback == 0) {
        	AMTActivity.log(TAG, "Couldn't start restore, invalid callback address!");
        } else if (isPurchasing() || (mCompleteCallbackAddress != 0) || (mRestoreFinishCallbackAddress != 0)) {
        	AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
        } else {
        	mCompleteCallbackAddress = completeCallbackAddress;
        	mRestoreFinishCallbackAddress = restoreFinishCallback;
        	AMTActivity.log(TAG, "Trying to restore purchases...");
        	try {
        		// Results arrive in onQueryInventoryFinished, which clears both addresses.
        		mHelper.queryInventoryAsync(this);
        		result = true;
            } catch (Exception e) {
            	result = false;
            	AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
            	mCompleteCallbackAddress = 0;
            	mRestoreFinishCallbackAddress = 0;
            }
        }
		
		return result;
	}

	@Override
	public void setCompleteListener(CompleteListener listener) {
		mComleteListener = listener;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// If the helper gives no Purchase (for example, a cancelled flow), the stored mProductId
		// is reported with state CANCELED.
		String productId;
		if (purchase != null)
			productId = purchase.getSku();
		else
			productId = mProductId;
		PurchaseState state = PurchaseState.CANCELED;
		if(result.isSuccess())
			state = PurchaseState.PURCHASED;
		
        // With no listener or no product id nothing is reported, but the busy state below is still
        // cleared.
        if (mComleteListener != null && productId != null) {
            AMTActivity.log(TAG, "Purchase finished for item: " + productId);
            AMTRoot.showMessageBox("Warning", "onIabPurchaseFinished, item is " + productId + " state is " + state, 0);
            if (state == PurchaseState.PURCHASED) {
            	// A successful purchase is downgraded to CANCELED when the server check returns
            	// false.
            	if (!verifyWithAMTServer(purchase.getSignature(), purchase.getOriginalJson())) {
            		state = PurchaseState.CANCELED;
            	}
            }
        	mComleteListener.onPurchaseComplete(productId, mCompleteCallbackAddress, state);
        }
		// Cleared after every finish, successful or not, so another purchase can start.
		mProductId = null;
		mCompleteCallbackAddress = 0;

		if (result.isFailure()) {
            AMTActivity.log(TAG, "Error purchasing: " + result);
            return;
        }
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			AMTRoot.showMessageBox("Error", "Error restore purchasing: " + result, 0);
        } else if (mComleteListener != null) {
        	List<String> purchasedItems = inv.getAllOwnedSkus();
            for (int i = 0; i < purchasedItems.size(); ++i) {
            	mComleteListener.onPurchaseComplete(purchasedItems.get(i), mCompleteCallbackAddress, PurchaseState.RESTORED);
            }
            
			if (mRestoreFinishCallbackAddress != 0) {
				mComleteListener.onRestorePurchasesFinish(mRestoreFinishCallbackAddress, false);
			}
            AMTActivity.log(TAG, "Restore transactions finished");
        }
		
		// Both addresses are reset on every path, so a new purchase or restore can start.
		mCompleteCallbackAddress = 0;
		mRestoreFinishCallbackAddress = 0;
	}
	
	/**
	 * Returns true without any request when the verify URL is empty. Otherwise it sends both
	 * strings Base64-encoded and returns the listener's verdict. An exception leaves the result at
	 * true.
	 */
	boolean verifyWithAMTServer(String signature, String signedData) {
		boolean bSuccess = true;
		String server_url = AMTRoot.getVerifyReceiptUrl();
		
		if (server_url.length() > 0) {
        	AMTActivity.log(TAG, "VerifyPurchaseTask.serverVerifyUse == true");
        	try {
	        	String SignatureBase64 = Base64.encodeToString(signature.getBytes(), Base64.DEFAULT);
	        	AMTActivity.log(TAG, "signatureBase64: " + SignatureBase64);
	        	
	            String SignedDataBase64 = Base64.encodeToString(signedData.getBytes(), Base64.DEFAULT);
	            AMTActivity.log(TAG, "signedDataBase64: " + SignedDataBase64);
	            
	            String bundle_id = AMTActivity.get().getApplicationContext().getPackageName();
	            
	            // A URL ending in "verify" becomes "verify.json".
	            String script_name = server_url + ".json";		
				// Alternating key and value joined by '|', e.g.
				// "signature_b64|<sig>|signed_data_b64|<data>|bundle_id|<package>".
				String params = "signature_b64|" + SignatureBase64 + "|signed_data_b64|" + SignedDataBase64 + "|bundle_id|" + bundle_id;
				
				// Final so the anonymous Runnable can capture it.
				final VarifyGSListener rr = new VarifyGSListener();
				// Requested from a thread without a looper, so the answer does not wait for this one.
				new Thread(new Runnable() {
					public void run() {
						GSRequest.makeRequest(script_name, params, 0, rr);
					}
				}).start();
				
				// block until the server answers
				while (!rr.isDone()) {
					// Polls every 200 ms and returns only after onResult has set mDone.
					Thread.sleep(200);
				}
        		bSuccess = rr.isVerified();
        		
				if (!bSuccess) {
					AMTActivity.log(TAG, "Server verify fail!");
				}
	            
        	} catch (Exception e) {
	        	AMTActivity.log(TAG, "Server verify exception: " + e.getLocalizedMessage());
				e.printStackTrace();
			}	            
		}
		return bSuccess;
	}
	
	/**
	 * The verdict starts true and changes only when the response parses and its root "status" is
	 * true; then it takes result.status. For example {"status":true,"result":{"status":false}}
	 * gives false, {"status":false} keeps true, and a parse error keeps true.
	 */
	private static class VarifyGSListener extends GSRequest.SimpleListener {
		boolean mVerified = true;
		/**
		 * Volatile because it is written on the response thread and polled by the blocked caller.
		 */
		volatile boolean mDone = false;
		
		public void onResult(boolean success, byte[] data) {
			try {
				String jsonStr = null;
		    	try {
		    		jsonStr = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
		    	JSONObject jRoot = new JSONObject(jsonStr);
		    	if (jRoot.getBoolean("status")) {
		    		JSONObject jResult = (JSONObject) jRoot.get("result");
		    		mVerified = jResult.getBoolean("status");
		    	}
			} catch (JSONException e) {
				AMTActivity.log(TAG, "GSRequest response JSON error: " + e.getMessage());
			} catch (Exception e) {
				AMTActivity.log(TAG, "VarifyGSListener response error: " + e.getMessage());
			}
			// Set after every path, including caught exceptions, so the polling loop always ends
			// once onResult runs. Writing it after mVerified makes the verdict visible to the
			// poller.
			mDone = true;
	    }

		public boolean isVerified() {
			return mVerified;
		}
		
		public boolean isDone() {
			return mDone;
		}
	}
}
