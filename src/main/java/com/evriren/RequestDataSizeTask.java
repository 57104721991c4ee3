/*
 * Learns a URL's size with a HEAD request on an AsyncTask background thread. onPostExecute, on the
 * UI thread, then hands the URL, the size and the caller's callback address to AMTRoot on the game
 * thread. mSize stays -1 unless a 2xx reply arrives, so error statuses and exceptions both report
 * -1.
 */
package com.evriren;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a URL for its headers only and reports the size it gives, -1 when unknown or failed.
 */
class RequestDataSizeTask extends AsyncTask<Void, Void, Void> {
	private String mURL;
	private int mCompleteCallbackAddress;
	
	private int mSize = -1;
	
	public RequestDataSizeTask(String url, int completeCallbackAddress) {
		mURL = url;
		mCompleteCallbackAddress = completeCallbackAddress;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpURLConnection conection = (HttpURLConnection) new URL(mURL).openConnection();
			conection.setConnectTimeout(7000);
			conection.setRequestMethod("HEAD");
			conection.connect();
			// Integer division accepts the whole 2xx range: 204 / 100 is 2, while 404 / 100 is 4
			// and leaves -1.
			if (conection.getResponseCode() / 100 == 2)
				mSize = conection.getContentLength();
			conection.disconnect();
		} catch (Exception e) {
			AMTActivity.log("download", "RequestDataSizeTask exception '"+e.toString() + "' for url: "+mURL);
		}
		
		return null;
	}
	
	protected void onPostExecute(Void result) {
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onRequestDataSizeComplete(mURL, mSize, mCompleteCallbackAddress);
				}
			});
		}
	}
}
