/*
 * Sends form POSTs and routes each response to GSRequestListener, keeping every in-flight request
 * in a static list until it finishes or is cancelled. init must run first, since makeRequest does
 * nothing while the list is null, and shutdown clears the list along with the shared header
 * values. Each request copies the current user agent, accept and cookie values into its own
 * headers when it runs.
 */
package com.evriren;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class GSRequest extends AsyncHttpClient {

	
	static String msUserAgent = "";
	static String msAccept = "";
	
	/**
	 * Collects name=value pairs joined by "; ", as in "a=1; b=2", until shutdown clears it.
	 */
	static String msCookieString = "";
	
	public static abstract class SimpleListener {
		public abstract void onResult(boolean success, byte[] responseData);
	}
	
	static ArrayList<GSRequest> msRequests = null;
	
	RequestParams mParams = null;
	int mTag = 0;
	String mURL = "";
	boolean mCancelled = false;
	SimpleListener mSimpleListener = null;
	
	public GSRequest() {
		super();
		mParams = new RequestParams();
	}
	
	public static void init(String userAgent, String accept) {
		msRequests = new ArrayList<GSRequest>();
		msUserAgent = userAgent;
		msAccept = accept;		
	}
	
	public static void shutdown() {
		msRequests = null;
		msUserAgent = "";
		msAccept = "";
		msCookieString = ""; 
	}
		
	public static void setCookie(String name, String value) {
		if (msCookieString.length() > 0) {
			msCookieString += "; ";			
		}
		msCookieString += name + "=" + value;
	}
	
	public static void makeRequest(String url, String params, int completeCallbackAddress, SimpleListener simpleListener) {				
		if (msRequests != null) {
			GSRequest request = new GSRequest();
			msRequests.add(request);
			// Splits name|value pairs and keeps trailing empty fields. For example, "a|1|b|" gives
			// a=1 and b="", while "a|1|b" gives only a=1 because an odd last item is dropped.
			String[] paramValues = params.split("\\|", -1);
			int numParamValues = paramValues.length / 2;
			for (int i = 0; i < numParamValues; i++) {															
				request.addPostValue(paramValues[i * 2], paramValues[i * 2 + 1]);				
			}
			// The tag carries the callback address back to the listener's onFinish.
			request.setTag(completeCallbackAddress);
			request.setSimpleListener(simpleListener);
			request.run(url, new GSRequestListener(request));
		}
	}
		
	public static void cancelRequest(String url) {
		for (int i = 0; msRequests != null && i < msRequests.size(); i++) {
	        GSRequest req = msRequests.get(i); 
	        // Every request with this URL is cancelled; close removes it from the list, so i steps
	        // back to visit the element that moved into its slot.
	        if (req.mURL == null ? url == null : req.mURL.equals(url)) {
	        	req.mCancelled = true;
				req.close();			
				i--;
	        }
		}
	}
	
	public void close() {
		if (msRequests != null)
			msRequests.remove(this);
	}
		
	public void addPostValue(String name, String value) {
		mParams.put(name, value);		
	}
	
	public void setTag(int tag) {
		mTag = tag;
	}
	
	public int getTag() {
		return mTag;
	}
	
	public void setSimpleListener(SimpleListener l) {
		mSimpleListener = l;	
	}
	
	public SimpleListener getSimpleListener() {
		return mSimpleListener;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public void run(String url, BinaryHttpResponseHandler listener) {
		mURL = url;
		setUserAgent(msUserAgent);
		addHeader("Accept", msAccept);
		addHeader("Cookie", msCookieString);
		// The same values are sent again under X-GS- header names.
		addHeader("X-GS-User-Agent", msUserAgent);
		addHeader("X-GS-Accept", msAccept);
		addHeader("X-GS-Cookie", msCookieString);
				
		post(mURL, mParams, listener);
	}
}
