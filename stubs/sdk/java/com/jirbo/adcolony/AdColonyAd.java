// Stand-in for the AdColony Android SDK: only what AdCenter calls.
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean mShown;
	
	AdColonyAd(boolean shown) {
		mShown = shown;
	}
	
	public boolean shown() {
		return mShown;
	}
}
