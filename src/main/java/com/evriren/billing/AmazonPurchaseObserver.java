package com.evriren.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.evriren.AMTActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseObserver extends BasePurchasingObserver implements BasePurchaseObserver
{
	
	private static final String TAG = "amt_Bil_Amazon";
	private final AMTActivity mActivity;
	
    private BasePurchaseObserver.CompleteListener mComleteListener = null;
	
	private String mProductId = null;
	private String mItemName = null;
	private int mFinishCallbackAddress = 0;
	private int mRequestProductInfoFinishCallback = 0;
	
	/**
	 * This field is static, so every instance shares the user ID. It is empty until a GetUserId
	 * request succeeds.
	 */
	private static String msUserId = "";
	
    private static final String OFFSET = "offset";
	
    /**
     * Constructor
     *
     * Set the Activity which instantiates this Observer.
     * @param pActivity The main activity
     */
    public AmazonPurchaseObserver(AMTActivity pActivity) 
    {
        // The Amazon base observer is built with the activity as its Context.
        super(pActivity);
        this.mActivity = pActivity;
    }
    
	// Set/Get Amazon user ID
    public static void setUserId(String pUserId ) 
    { msUserId = pUserId; }

    public static String getUserId() 
    { return msUserId; }
    
    // BasePurchaseObserver implementation
	@Override
	public void setCompleteListener(BasePurchaseObserver.CompleteListener pListener)
	{
		mComleteListener = pListener;
	}

	@Override public void destroy() {}
	
	@Override
	public void start(AMTActivity pActivity)
	{
		// Responses reach this observer only after it is registered. No request callbacks arrive
		// before start.
		PurchasingManager.registerObserver(this);
	}

	@Override public void stop() {}

	@Override
	public void resume()
	{
		// The user ID is requested again on every resume, so a change of account is picked up
		// before the next request.
		String getUserIdRequestId = PurchasingManager.initiateGetUserIdRequest();
		AMTActivity.log(TAG, "initiateGetUserIdRequest result is " + getUserIdRequestId);
	}
	
	@Override public void pause() {}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {}
	
	@Override
	public boolean requestProductInfo(final java.lang.String[] pProducts, int pCallbackAddress)
	{
		boolean res = false;
        
        // msUserId stays empty until a GetUserId response succeeds, so every request returns false
        // before that.
        if (msUserId != null && msUserId.length() != 0)
        {
			if (this.isBusy())
			{
				AMTActivity.log(TAG, "Fail to request product info: service is busy");
			}
			else if (pCallbackAddress == 0)
			{
				AMTActivity.log(TAG, "Fail to request product info: invalid callback address");
			}
			else
			{
				mRequestProductInfoFinishCallback = pCallbackAddress;
				// The HashSet drops duplicate product IDs before the request is sent.
				PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(pProducts)));
				res = true;
			}
        }
		
		return res;
	}
	
	@Override
	public boolean startPurchase(final String pProduct, final String pName, int pCallbackAddress)
	{
		boolean res = false;
		
        if (msUserId != null && msUserId.length() != 0)
        {
			if (this.isBusy())
			{
				AMTActivity.log(TAG, "Fail to start purchase: service is busy");
			}
			else if (pCallbackAddress == 0)
			{
				AMTActivity.log(TAG, "Fail to start purchase: invalid callback address");
			}
			else
			{
				mProductId = pProduct;
				mItemName = pName;
				mFinishCallbackAddress = pCallbackAddress;
				
				AMTActivity.log(TAG, "buying: " + mProductId);
				// If the purchase cannot be started, the pending state is cleared so that isBusy
				// does not wait for a response that will never come.
				try
				{
					String requestId = PurchasingManager.initiatePurchaseRequest(pProduct);
					AMTActivity.log(TAG, "requestId: " + requestId);
				}
				catch (Exception e)
				{
					AMTActivity.log(TAG, "Exception occured while buying " + mProductId + "e: " + e.getMessage());
					mProductId = null;
					mItemName = null;
					mFinishCallbackAddress = 0;
				}
				
				res = true;
			}
        }
		
		return res;
	}
	
	@Override
	public boolean restorePurchases(int pCallbackAddress)
	{
		boolean res = false;
		
        if (msUserId != null && msUserId.length() != 0)
        {
			if (this.isBusy())
			{
				AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
			}
			else if (pCallbackAddress == 0)
			{
				AMTActivity.log(TAG, "Fail to restore: invalid callback address");
			}
			else
			{
				mFinishCallbackAddress = pCallbackAddress;
				// A restore always starts from BEGINNING and ignores the saved offset, so the
				// whole purchase history is requested.
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
				res = true;
			}
        }
		
		return res;
	}
	
	@Override
	public boolean startSubscribe(final String pProduct, final String pName, int pCallbackAddress)
	{
		// Subscriptions use the same path as purchases, and they share the same pending state and
		// callback.
		return this.startPurchase(pProduct, pName, pCallbackAddress);
	}
	
	@Override
	public boolean collectForgotten(int pCallbackAddress)
	{
		// This is not supported here; it always returns false.
		return false;
	}

	@Override
	public boolean isBusy()
	{
		// Each pending operation keeps its callback address until its response is handled, and
		// zero means idle. For this reason a zero callback address is rejected by every request
		// method.
		return (mRequestProductInfoFinishCallback != 0 || mFinishCallbackAddress != 0);
	}
	
    // Helper function    
    private void onPurchaseComplete(String pProduct, PurchaseState pPurchaseState, String pData)
    {
    	String productName = "";
    	// A response without a receipt has no SKU, so the product of the pending purchase is
    	// reported instead. The caller still gets a result for what it bought.
    	if (pProduct == null) pProduct = mProductId;
    	if (pProduct != null && mComleteListener != null)
    	{
			// When the answer is for the pending product, the name given to startPurchase is
			// reported.
			if (mItemName != null && pProduct.equals(mProductId))
		        productName = mItemName;

			byte[] receiptContent;
			
			try 
			{
				// Missing receipt data is sent as a single zero byte rather than an empty array,
				// so the listener always receives at least one byte per product.
				receiptContent = pData != null ? pData.getBytes("UTF-8") : new byte[] {0};
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener for product: " + pProduct);
				receiptContent = new byte[] {0};
			}
			// The listener takes parallel arrays, here one element each, and the callback address
			// stored by startPurchase.
			mComleteListener.onPurchaseFinish(new String[] {pProduct}, new PurchaseState[] {pPurchaseState}, new String[] {productName}, new byte[][] {receiptContent}, mFinishCallbackAddress);
		}

    	// An answer for the pending product clears the pending purchase state, which ends the
    	// busy state that startPurchase set.
    	if (pProduct != null && pProduct.equals(mProductId))
    	{
	    	mProductId = null;
			mItemName = null;
			mFinishCallbackAddress = 0;
    	}
    }

    /**
     * pProducts and pData are parallel arrays. Every entry is reported as RESTORED with an empty
     * name.
     */
    private void onRestoreComplete(String[] pProducts, byte[][] pData)
    {
    	if (mComleteListener != null)
    	{
			String[] names = new String[pProducts.length];
	        PurchaseState[] states = new PurchaseState[pProducts.length];
			for (int i = 0; i < pProducts.length; i++)
			{
				names[i] = "";
				// This uses the same nested enum as the PurchaseState values passed in
				// onPurchaseComplete.
				states[i] = BasePurchaseObserver.PurchaseState.RESTORED;
			}

			mComleteListener.onPurchaseFinish(pProducts, states, names, pData, mFinishCallbackAddress);
		}
    	
		// This is cleared even without a listener, which ends the busy state set by
		// restorePurchases.
		mFinishCallbackAddress = 0;
    }
    
	/**
	 * On SDK Available reponse received.  This indicates that the in-app purcahsing 
	 * SDK is able to initiate requests.
	 * 
	 * @param isSandboxMode 
	 * 			  if the current environment is the Live or Test 
	 */
	@Override
	public void onSdkAvailable(boolean isSandboxMode)
	{
		AMTActivity.log(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		
		// SDK is available initiate the request for user data
		PurchasingManager.initiateGetUserIdRequest();
	}

	/** 
	 * On Get UserId response received.  Verify the request was successful and they
	 * save the userId.
	 * 
	 * @param getUserIdResponse
	 *          Response containing the userId and other data
	 */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
	{
		// Log the response
 		AMTActivity.log(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
 		AMTActivity.log(TAG, "RequestId:" + getUserIdResponse.getRequestId() );
 		AMTActivity.log(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus() );
 		
 		// handle the rest of the response on a background thread
 		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}
	
	/** 
	 * On ItemDataResponse response received.  This indicates if a request for item data competed
	 * successfully.  
	 * 
	 * @param itemDataResponse
	 *          The response containing item data details
	 */
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
		AMTActivity.log(TAG, "onItemDataResponse recieved" );
		AMTActivity.log(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		AMTActivity.log(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		
		// handle the rest of the response on a background thread
		new ItemDataAsyncTask().execute(itemDataResponse);
	}
	
	/** 
	 * On PurchaseResponse received.  This indicates if a request for purchasing an item competed
	 * successfully.  
	 * 
	 * @param purchaseResponse
	 *          The response containing details of the purchase request
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		AMTActivity.log(TAG, "onPurchaseResponse recieved" );
		AMTActivity.log(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		
		// handle the rest of the response on a background thread
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	/** 
	 * On PurchaseUpdates response received.  This indicates if a request to get the purchases 
	 * a user had previously made completed.  
	 * 
	 * @param purchaseUpdatesResponse
	 *          The response containing details of the previous purchases
	 */	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		AMTActivity.log(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse );
		AMTActivity.log(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		AMTActivity.log(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
		
		// handle the rest of the response on a background thread
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	
	// AsyncTask to retrieve the Amazon userId, and initiate a 
	// PurchaseUpdates request.
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(GetUserIdResponse... args) 
		{
			// The user ID is stored on the background thread. onPostExecute runs on the UI thread
			// and starts the updates request only on success.
			Boolean bResult = false;
			GetUserIdResponse getUserIdResponse= args[0];
	        
	        if ( getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL ) 
	        {
	            // Get user ID from response
	            String userId = getUserIdResponse.getUserId();
	            setUserId(userId);
	            bResult =true;
	        }
	        else
	        {
	        	// we weren't able to get the user id
	 			AMTActivity.log(TAG, "onGetUserIdResponse: Unable to get user ID." );
	        }
			
			return bResult;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if ( result )
			{
				// we were able to get the user information, retrieve any 
				// details about purchases this user has previously done
				// Preferences are peristent across sessions
				final SharedPreferences prefs = AMTActivity.getPreferences();

				// PurchaseUpdates have a limit called an 'offset' which is used to limit
				// how much information is sent back for each request, to get more information
				// the initiatePurchaseUpdatesReques must be called again passing in the offset
				// so that the next set of information can be retrieved until 'isMore' is 
				// false.
				Offset offset = Offset.fromString(prefs.getString(AmazonPurchaseObserver.OFFSET, Offset.BEGINNING.toString()));

				// initiate the request
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}
	}
	
	// AsyncTask to process the ItemData Response
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>
	{
		@Override
		protected Void doInBackground(ItemDataResponse... args)
		{
			ItemDataResponse itemDataResponse = args[0];
			
			// Item data that arrives with no pending request, or with no listener, is ignored.
			if (mRequestProductInfoFinishCallback != 0 && mComleteListener != null)
			{
				switch (itemDataResponse.getItemDataRequestStatus()) 
				{
					// Unavailable SKUs are not in getItemData, so fewer products than requested
					// can be reported.
					case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					case SUCCESSFUL:
		                // Get set of Item data

						Map<String, Item> items =  itemDataResponse.getItemData();
						int numItems = 0;
						// The arrays are sized from the map, and the loop fills every slot. With 3
						// items, numItems ends at 3.
						String[] products = new String[items.size()];
						String[] titles = new String[items.size()];
						String[] prices = new String[items.size()];
						
						for (String key : items.keySet()) 
						{
							Item i = items.get(key);
							products[numItems] = i.getSku();
							titles[numItems] = i.getTitle();
							prices[numItems] = i.getPrice();
							numItems++;
						}
						
						mComleteListener.onRequestProductInfoFinish(products, titles, prices, mRequestProductInfoFinishCallback);
	                    break;
	                case FAILED:
						mComleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], mRequestProductInfoFinishCallback);
	                    break;
	            }	
	    		// This is cleared for every status, including statuses the switch does not list,
	    		// so isBusy becomes false again.
	    		mRequestProductInfoFinishCallback = 0;
			}
			
			return null;
		}
	}
	
	// AsyncTask to process the PurchaseUpdates Response
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{
        /**
         * These lists belong to one task, that is, one response page. A follow-up page arrives
         * through onPurchaseUpdatesResponse and is handled by a new task with empty lists.
         */
        List<String> mProducts = new ArrayList<String>();
        List<byte[]> mReceiptDatas = new ArrayList<byte[]>();

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... args) 
		{
			boolean bIsSuccessful = false;
			PurchaseUpdatesResponse purchaseUpdatesResponse = args[0];
			final SharedPreferences prefs = AMTActivity.getPreferences();
			SharedPreferences.Editor e = prefs.edit();
			String currentUserId = getUserId();
			
			// ensure that we are attemtping to act on behalf of the current user
			if(!purchaseUpdatesResponse.getUserId().equals(currentUserId))
				return false;
			
			// get revoked skus
			Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
			for (final String s : revokedSkus) 
				AMTActivity.log(TAG, "Revoked Sku:" + s);
			
			// process receipt information
			switch ( purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() ) 
			{
				// For successful requests, get the list of entitlements and the offset
				// and determine if there are more purchase updates to retrieve
				case SUCCESSFUL:
					// Loop through the list of receipts
					for (Receipt receipt : purchaseUpdatesResponse.getReceipts())
					{
						byte[] receiptContent;
						
						try 
						{
							receiptContent = receipt.getPurchaseToken().getBytes("UTF-8");
						} 
						catch (UnsupportedEncodingException ex) 
						{
							ex.printStackTrace();
							AMTActivity.log(TAG, "Exception '" + ex.getLocalizedMessage() + "' was thrown while call complete listener for product: " + receipt.getSku());
							receiptContent = new byte[] {0};
						}
						
						mProducts.add(receipt.getSku());
						mReceiptDatas.add(receiptContent);
						
						// every item type is only logged
						switch ( receipt.getItemType() ) 
						{
							default:
								printReceipt(receipt);
								break;
						}
					}
					
					// Save the offset and set the userData
					Offset newOffset = purchaseUpdatesResponse.getOffset();
					// The offset is saved before the next page is requested, so a later session
					// continues after this page. commit() writes synchronously, which is
					// acceptable off the UI thread.
					e.putString(OFFSET, newOffset.toString());
					e.commit();
					
					// Initiate another request if there are more updates
					if (purchaseUpdatesResponse.isMore()) 
					{
						AMTActivity.log(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}
					else
					{
						onRestoreComplete(mProducts.toArray(new String[]{}), mReceiptDatas.toArray(new byte[][]{}));
					}
					bIsSuccessful=true;		
					break;
				// The receipt loop runs only for SUCCESSFUL, so the lists are empty here. The
				// listener gets empty arrays, and the pending callback is still cleared.
				case FAILED:
					// report whatever has been collected so far
					onRestoreComplete(mProducts.toArray(new String[]{}), mReceiptDatas.toArray(new byte[][]{}));
					break;
			}
			return bIsSuccessful;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if ( result)
			{
			}
		}
	}
	
	// AsyncTask to process the Purchase Response
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> 
	{

		@Override
		protected Boolean doInBackground(PurchaseResponse... args) 
		{
			boolean bIsSuccessful = false;
			PurchaseResponse purchaseResponse = args[0];
			String productToken = null;
			Receipt receipt = null;
			String currentUserId = AmazonPurchaseObserver.getUserId();
			
			// If the userId from the purchase request doesn't match the current logged in user,
			// update the current user and get the updates for that user so that any new purchases
			// from original session are updated.
			if(!purchaseResponse.getUserId().equals(currentUserId))
			{
				setUserId(purchaseResponse.getUserId());
				final SharedPreferences prefs = mActivity.getSharedPreferences(currentUserId, Context.MODE_PRIVATE);
				Offset offset = Offset.fromString(prefs.getString(AmazonPurchaseObserver.OFFSET, Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}

			// Get the sku, receipt information cached from the request
			String product = null;
			// The receipt can be null, for example on FAILED. Product and token then stay null,
			// and onPurchaseComplete falls back to the pending product.
			receipt =  purchaseResponse.getReceipt();
			if (receipt != null)
				product = receipt.getSku();
			
			// Get the purchase receipt, if its not null
			if (receipt != null)
				productToken = receipt.getPurchaseToken();

			// process the request
			switch ( purchaseResponse.getPurchaseRequestStatus() ) 
			{
				// An item the user already owns is reported as PURCHASED, the same as a new
				// purchase.
				case ALREADY_ENTITLED:
					AMTActivity.log(TAG, "Purchase item already entitled, request :" + purchaseResponse.getRequestId() );
					onPurchaseComplete(product, BasePurchaseObserver.PurchaseState.PURCHASED, productToken);
					bIsSuccessful = true;
					break;
				case FAILED:
					// No entitlement, report the purchase as canceled
					AMTActivity.log(TAG, "Failed purchase for request" + purchaseResponse.getRequestId() );
					onPurchaseComplete(product, BasePurchaseObserver.PurchaseState.CANCELED, productToken);
					break;
				case INVALID_SKU:
					// Entitlement request was invalid, report the purchase as canceled
					AMTActivity.log(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId() );
					onPurchaseComplete(product, BasePurchaseObserver.PurchaseState.CANCELED, productToken);
					break;
				case SUCCESSFUL:
					// Purchasing was successful, report it and log the receipt.
					AMTActivity.log(TAG, "Purchasing item completed successful, item: " + product);
					onPurchaseComplete(product, BasePurchaseObserver.PurchaseState.PURCHASED, productToken);
					printReceipt(receipt);
					bIsSuccessful = true;
					break;
			}
			
			return bIsSuccessful;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if(result)
			{
			}
		}
	}
	
	private void printReceipt(Receipt receipt)
	{
		AMTActivity.log(TAG, String.format(
		        "Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
		        receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
	}
}
