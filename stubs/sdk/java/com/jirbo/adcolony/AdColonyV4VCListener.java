// Stand-in for the AdColony Android SDK: only what AdCenter implements.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
