// Stand-in for the AdColony Android SDK: only what AdCenter calls.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
	boolean mSuccess;
	
	AdColonyV4VCReward(boolean success) {
		mSuccess = success;
	}
	
	public boolean success() {
		return mSuccess;
	}
}
