// Stand-in for the AdColony Android SDK: an unrewarded ad; only what AdCenter calls.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd {
	String mZone;
	AdColonyAdListener mListener;
	
	public AdColonyVideoAd(String zone) {
		mZone = zone;
	}
	
	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}
	
	public boolean isReady() {
		return AdColony.isReady(mZone);
	}
	
	/** Plays the ad at once; started, then finished (shown), on the main thread. */
	public void show() {
		if (AdColony.take(mZone) == null)
			return;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdColonyAd ad = new AdColonyAd(true);
				mListener.onAdColonyAdStarted(ad);
				mListener.onAdColonyAdAttemptFinished(ad);
			}
		});
	}
}
