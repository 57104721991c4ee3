/*
 * Sends a fire-and-forget HTTP GET to the URL in the first parameter on a background thread. Both
 * the response and any errors are discarded.
 */
package com.evriren;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class URLRequestTask extends AsyncTask <String, Void, Void>
{
	@Override
	protected Void doInBackground(String... params)
	{
		try
		{
			// Check args
			if (params == null || params.length == 0) return null;
			
			// Establish connections
			HttpClient client = new DefaultHttpClient();
			// Parameters after the first are ignored.
			HttpGet conn = new HttpGet(params[0]);
			
			// Launch request
			client.execute(conn);
		} 
		catch (Exception e)
		{
			// Request failures are ignored
		}
		
		return null;
	}
}
