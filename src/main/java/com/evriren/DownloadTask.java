/*
 * Downloads one URL on a background thread and reports to native callbacks on the game thread
 * through AMTRoot: optional progress updates, optional streamed chunks and a final completion.
 * Without a stream callback, the whole body collects in a growing buffer and is handed over on
 * completion. With one, each block is copied out and posted as it arrives, and the completion gets
 * no data. A progress or stream callback that returns false cancels the task, and a cancelled task
 * completes with null data.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

class DownloadTask extends AsyncTask<Void, Integer, Void>{
	private String mURL;
	private int mCompleteCallbackAddress;
	private int mProgressCallbackAddress;
	private int mStreamCallbackAddress;
	/**
	 * Extra request headers in the form 'name|value|name|value'.
	 */
	private String mParams;
	
	/**
	 * Holds the body in buffered mode; the array can be longer than mDataSize, which counts the
	 * valid bytes.
	 */
	private byte[] mData;
	private int mDataSize;
	
	public DownloadTask(String url, int completeCallbackAddres, int progressCallback, int streamCallback, String params) {
		mURL = url;
		mCompleteCallbackAddress = completeCallbackAddres;
		mProgressCallbackAddress = progressCallback;
		mStreamCallbackAddress = streamCallback;
		mParams = params;
	}
	
	@Override
	protected Void doInBackground(Void... urls) {
		try {
            URL url = new URL(mURL);
            URLConnection conection = url.openConnection();
            conection.setConnectTimeout(7000);
            
            // add request params
            if (mParams != null && mParams.length() > 0) {
            	// The -1 limit keeps empty trailing values; an odd leftover name is ignored
            	// because n rounds down, e.g. 'A|1|B' adds only A.
            	String[] strs = mParams.split("\\|", -1);
            	
            	int n = strs.length/2;
            	for(int i = 0; i < n; ++i)
            		conection.addRequestProperty(strs[i*2+0], strs[i*2+1]);
            }
            
            conection.connect();
            
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // read the data
            InputStream input = new BufferedInputStream(conection.getInputStream());
            
            int readBlockSize = 32*1024;
            // Without a Content-Length, the download reads to the end of the stream; progress
            // then reports 0 percent with the bytes read so far.
            if (lenghtOfFile < 0)
            	lenghtOfFile = Integer.MAX_VALUE;
            
            // Streaming reuses one 32 KiB buffer; buffering starts at the content length when that
            // is smaller.
            mData = new byte[(mStreamCallbackAddress!=0 ? readBlockSize : Math.min(lenghtOfFile, readBlockSize))];
            mDataSize = 0;
            
            int total = 0;
            while (total < lenghtOfFile) {
            	if (isCancelled()) {
            		mData = null;
            		mDataSize = 0;
            		break;
            	}
            	
            	// Never asks for bytes past the announced length.
            	int block = Math.min(readBlockSize, lenghtOfFile - total);
            	// The buffer doubles, capped at the length. For 100000 bytes read in full
            	// 32768-byte blocks, it goes 32768, 65536, then max(131072, 98304) capped to
            	// 100000.
            	if (mStreamCallbackAddress == 0 && mDataSize + block > mData.length) {
            		long grown = Math.max((long) mData.length * 2, (long) mDataSize + block);
            		mData = Arrays.copyOf(mData, (int) Math.min((long) lenghtOfFile, grown));
            	}
            	// In streaming mode mDataSize stays 0, so every read fills the buffer from its
            	// start.
            	int n = input.read(mData, mDataSize, block);
            	if (n < 0)
            		break;
            	total += n;
            	
            	if (mStreamCallbackAddress != 0)
            		this.onDataStream(mData, n);
            	else
            		mDataSize += n;
                
                if (mProgressCallbackAddress!=0) {
                	// The long product avoids int overflow: 50000000 of 100000000 bytes gives 50.
                	Integer[] vals = {(int) ((long) total*100/lenghtOfFile), total};
                    publishProgress(vals);
                }
            }
            
            // close the stream
            input.close();
            
            // Streaming passes no data to completion; mDataSize carries the byte count instead.
            if (mStreamCallbackAddress != 0) {
            	mData = null;
        		mDataSize = total;
        	}
        } catch (Exception e) {
        	// On an exception no data is reported, as for a cancelled download.
        	mData = null;
        	mDataSize = 0;
        	AMTActivity.log("download", "DownloadTask exception '"+e.toString() + "' for url: "+mURL);
        }
		
		return null;
	}
	
	void onDataStream(byte[] data, final int dataSize) {
		// The chunk is copied because the next read overwrites the shared buffer before the game
		// thread runs.
		final byte[] finalData = new byte[dataSize];
		System.arraycopy(data, 0, finalData, 0, dataSize);
		
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			final DownloadTask task = this;
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					boolean res = AMTRoot.onDownloadStreaming(mURL, mStreamCallbackAddress, finalData, dataSize);
					// The cancel is posted to the UI thread; the read loop notices it at its next
					// isCancelled check.
					if (!res) {
						AMTActivity activity = AMTActivity.get();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									task.cancel(true);
								}
							});
						}
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread through publishProgress and forwards the percent and byte count to the
	 * game thread.
	 */
	protected void onProgressUpdate(Integer... progress) {
		final int progressValue = progress[0];
		final int totalBytesDownloaded = progress[1];
		
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			final DownloadTask task = this;
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					boolean res = AMTRoot.onDownloadProgress(mURL, mProgressCallbackAddress, progressValue, totalBytesDownloaded);
					if (!res) {
						AMTActivity activity = AMTActivity.get();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									task.cancel(true);
								}
							});
						}
					}
				}
			});
		}
	}
	
	/**
	 * mData is null after a failure or in streaming mode.
	 */
	protected void onPostExecute(Void result) {
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, mData, mDataSize);
				}
			});
		}
	}
	
	/**
	 * After cancel, AsyncTask calls this instead of onPostExecute, so the game still gets a
	 * completion, with no data.
	 */
	protected void onCancelled() {
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, null, 0);
				}
			});
		}
	}
}
