// Stand-in for the Vungle Android SDK 1.x (not served by any registry): only what AdCenter calls.
// No ads are fetched: an ad is ready only after init and once a test's call has given one.
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	public interface EventListener {
		void onVungleAdStart();
		void onVungleView(double watchedSeconds, double totalSeconds);
		void onVungleAdEnd();
	}
	
	static boolean msInited = false;
	static double[] msFill = null; // {watched, total} seconds of the given ad
	static EventListener msListener = null;
	
	public static void init(Context context, String appId) {
		msInited = true;
	}
	
	public static void setEventListener(EventListener listener) {
		msListener = listener;
	}
	
	public static void onResume() {
	}
	
	public static void onPause() {
	}
	
	public static boolean isVideoAvailable() {
		return msInited && msFill != null;
	}
	
	/** Plays the ad at once; start, view, end go to the listener on the main thread. */
	public static void displayAdvert() {
		if (!isVideoAvailable())
			return;
		
		final double[] fill = msFill;
		msFill = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				msListener.onVungleAdStart();
				msListener.onVungleView(fill[0], fill[1]);
				msListener.onVungleAdEnd();
			}
		});
	}
	
	/** Test control: gives one ad, watched whole (30 of 30 seconds). */
	public static void giveAd() {
		giveAd(30, 30);
	}
	
	/** Test control: gives one ad that will be watched for watched of total seconds. */
	public static void giveAd(double watched, double total) {
		msFill = new double[] { watched, total };
	}
	
	public static void reset() {
		msInited = false;
		msFill = null;
		msListener = null;
	}
}
