/*
 * Collects the outcome of one GSRequest, then in onFinish hands the status code and body either to
 * the request's SimpleListener or, when there is none, to AMTRoot on the game thread. Only code
 * 200 counts as success, and a cancelled request reports nothing.
 */
package com.evriren;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.client.HttpResponseException;

class GSRequestListener extends BinaryHttpResponseHandler {
	
	GSRequest mRequest;
	int mResponseCode = 0;
	byte[] mResponseData;
	
	public GSRequestListener(GSRequest request) {
		// Only responses with these content types are accepted by the handler.
		super(new String[] {"application/octet-stream", "application/plist_amt", "text/plain", "application/json"});		
		mRequest = request;
	}

    @Override
    public void onSuccess(byte[] responseData) {
    	// A null body leaves the code at 0, so onFinish reports failure.
    	if (responseData == null || mRequest.mCancelled)
    		return;
    	
        mResponseCode = 200;
        mResponseData = responseData;
        AMTActivity.log("GSRequest", "onFailure: " + (responseData == null ? "null" : responseData));
        mRequest.close();
    }

    
    @Override
    public void onFailure(Throwable error, byte[] responseData) {
    	if (mRequest.mCancelled) 
    		return;
    	    	
    	// A failure without an HTTP status, such as a connection lost while the body is read,
    	// keeps the code at 0.
    	if (error instanceof HttpResponseException)
    		mResponseCode = ((HttpResponseException)error).getStatusCode();        	
    	// The body is kept only with code 200, so a failure normally passes no data on.
    	mResponseData = mResponseCode == 200 ? responseData : null;        	
    	AMTActivity.log("GSRequest", "GSRequest fails with code: " + mResponseCode + ". Request body is " + (responseData == null ? "null" : responseData));
    	mRequest.close();
    }
    
    @Override 
    public void onFinish() {
    	
    	if (mRequest.mCancelled)
    		return;
    	
    	AMTActivity.log("GSRequest", "onFinish");
    	
    	final int completeCallbackAddress = mRequest.getTag();
    	final String url = mRequest.getURL();
    	final int code = mResponseCode;       	
    	GSRequest.SimpleListener sl = mRequest.getSimpleListener();
    	// A SimpleListener is called on the thread running onFinish, unlike the game-thread path
    	// below.
    	if (sl != null)
    		sl.onResult(code == 200, mResponseData);
    	else {
			AMTActivity activity = AMTActivity.get();
			if (activity != null) {
				activity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onGSRequestResult(url, code, completeCallbackAddress, mResponseData, mResponseData != null ? mResponseData.length : 0);					
					}
				});
			}
    	}
		// Removes the request from the active list; clearing mRequest afterwards leaves this
		// listener spent.
		mRequest.close();
		mRequest = null;
    }
    
}
