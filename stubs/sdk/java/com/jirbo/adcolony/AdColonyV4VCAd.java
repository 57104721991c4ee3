// Stand-in for the AdColony Android SDK: a rewarded (V4VC) ad; only what AdCenter calls.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd {
	String mZone;
	
	public AdColonyV4VCAd(String zone) {
		mZone = zone;
	}
	
	public boolean isReady() {
		return AdColony.isReady(mZone);
	}
	
	/** Plays the ad at once; the reward goes to the V4VC listeners on the main thread. */
	public void show() {
		final Boolean watched = AdColony.take(mZone);
		if (watched == null)
			return;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (AdColonyV4VCListener listener : AdColony.msV4VCListeners)
					listener.onAdColonyV4VCReward(new AdColonyV4VCReward(watched));
			}
		});
	}
}
