/*
 * POSTs a byte array on an AsyncTask background thread and reads the whole reply into memory. It
 * then hands body, status and callback address to AMTRoot on the game thread. Whatever an
 * exception stops short of keeps its default, so a failure can arrive as a null body with code 0.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs data to a URL and reports the response body and code. A failure reports what it has.
 */
class SendTask extends AsyncTask<Void, Void, Void> {
	private String mURL;
	private byte[] mData;
	private int mCompleteCallbackAddress;
	
	private byte[] mResponse;
	private int mResponseCode;
	
	public SendTask(String url, byte[] data, int completeCallbackAddress) {
		mURL = url;
		mData = data;
		mCompleteCallbackAddress = completeCallbackAddress;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpURLConnection conection = (HttpURLConnection) new URL(mURL).openConnection();
			conection.setConnectTimeout(7000);
			conection.setRequestMethod("POST");
			conection.setDoOutput(true);
			
			OutputStream output = conection.getOutputStream();
			output.write(mData);
			output.close();
			
			// Read before the body: for a 4xx or 5xx status getInputStream throws, so such replies
			// arrive with their code but a null body.
			mResponseCode = conection.getResponseCode();
			
			InputStream input = conection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] block = new byte[32*1024];
			int n;
			// read returns -1 only at end of stream; each pass copies just the n bytes filled in
			// the 32 KB block.
			while ((n = input.read(block)) >= 0)
				response.write(block, 0, n);
			input.close();
			mResponse = response.toByteArray();
		} catch (Exception e) {
			AMTActivity.log("download", "SendTask exception '"+e.toString() + "' for url: "+mURL);
		}
		
		return null;
	}
	
	protected void onPostExecute(Void result) {
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onSendComplete(mResponse, mResponseCode, mCompleteCallbackAddress);
				}
			});
		}
	}
}
