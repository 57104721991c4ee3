/*
 * Chooses and plays rewarded video ads from AdColony and Vungle in a caller-given order of
 * preference, and reports the outcome to the game thread through AMTRoot. The constructor reads
 * each provider's '|'-separated settings and configures only the providers that have them. showAd
 * and prepareAd turn the preference list into a stack, which tryNextService or checkAvailability
 * then walks from the top. The SDK callbacks land in onResult. A nonzero mCompleteCallbackAddress
 * marks a show in progress and blocks new requests until onResult or onServicesUnavailable clears
 * it.
 */
package com.evriren;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.vungle.sdk.VunglePub;

import java.util.Arrays;

/**
 * Registers itself as listener with both SDKs so that their view results reach onResult.
 */
class AdCenter implements VunglePub.EventListener, AdColonyV4VCListener, AdColonyAdListener {
	
	static final String TAG = "amt_AD";
	
	/**
	 * Ordinals are the integer service ids used in the ad lists and in AMTRoot reports;
	 * numAdServices stands for an unknown id, which neither tryNextService nor checkAvailability
	 * can show.
	 */
	enum AdService {
		asAMT,
		asFlurry,
		asSponsorPay,
		asAdColony,
		asVungle,
		
		numAdServices,
	};
	
	/**
	 * Set by the constructor when the provider had settings; shows and availability checks test
	 * these flags before touching that SDK.
	 */
	static boolean msAdColonyProvided = false;
	static boolean msVungleProvided = false;
	
	AdColonyV4VCAd mAdColony = null;
	/**
	 * Non-reward ad on the second zone; it stays null when only one zone is configured, and
	 * showAdWithoutReward then reports the service as unavailable.
	 */
	AdColonyVideoAd mAdColonyNoReward = null;
	
	/**
	 * Native callback address of the show in progress; 0 means idle, and showAd,
	 * showAdWithoutReward and prepareAd all refuse to start while it is nonzero.
	 */
	int mCompleteCallbackAddress = 0;
	int mReward = 0;
	boolean mActivated = true;
	
	/**
	 * Service ids in reverse preference order; mServiceTop indexes the next one to try, and -1
	 * means none are left.
	 */
	int[] mServicesStack = null;
	int mServiceTop = -1;
	
	boolean mIsTapjoyFeaturedOnScreen = false;
	
	public AdCenter() {
		AMTActivity mainActivity = AMTActivity.get();
		
		// initialize ad providers
		{
			// AdColony needs at least two fields: the first is passed to configure, and the rest
			// are zone ids.
			String[] params = this.getAdServiceParams(AdService.asAdColony);
			if (params!=null && params.length >= 2) {
				msAdColonyProvided = true;
				
				String[] zones = Arrays.copyOfRange(params, 1, params.length);
				
				AdColony.configure(mainActivity, "1.0", params[0], zones);
			    AdColony.addV4VCListener(this);
			    
			    // The first zone serves rewarded views.
			    mAdColony = new AdColonyV4VCAd(zones[0]);
			    
			    if (zones.length > 1)
			    	mAdColonyNoReward = new AdColonyVideoAd(zones[1]).withListener(this);
			}
		}
		{
			// One field is enough for Vungle; it is passed to init.
			String[] params = this.getAdServiceParams(AdService.asVungle);
			if (params!=null && params.length >= 1) {
				msVungleProvided = true;
				
				VunglePub.init(mainActivity, params[0]);
				VunglePub.setEventListener(this);
			}
		}
	}
	
	//=========================================================================================
	// Misc functions
	//=========================================================================================
	
	AdService _getAdService(int serviceIdx) { 
	    // Maps a service id from an ad list to the enum, e.g. 3 gives asAdColony; any id outside 0
	    // to 4 gives numAdServices.
	    switch (serviceIdx) { 
	        case 0: return AdService.asAMT; 
	        case 1: return AdService.asFlurry; 
	        case 2: return AdService.asSponsorPay; 
	        case 3: return AdService.asAdColony; 
	        case 4: return AdService.asVungle; 
	    } 
	 
	    return AdService.numAdServices; 
	} 

	// -------------------------------------------------------------------------------------------------

	String[] getAdServiceParams(AdService service) {
		String[] out = null;
		
		// Settings come as one string keyed by the enum ordinal, e.g. 'a|b|c' splits into three
		// fields. An empty string yields null, so callers treat the provider as absent.
		String params = AMTRoot.getAdServiceParams(service.ordinal());
		
		if (params.length()>0)
			out = params.split("\\|");
		
		return out;
	}
	
	/**
	 * mActivated mirrors the app's foreground state; Vungle is resumed here and paused in
	 * onAppDeactivate only if it was initialised.
	 */
	public void onAppActivate() {
		mActivated = true;
		
		if (msVungleProvided)
			VunglePub.onResume();
	}
	
	public void onAppDeactivate() {
		mActivated = false;
		
		if (msVungleProvided)
			VunglePub.onPause();
	}
	
	/**
	 * Reverses the list so that the most preferred service sits at the top. For example, ads {3,
	 * 4} gives the stack {4, 3} with mServiceTop 1, so AdColony (3) is tried before Vungle (4).
	 */
	private void buildServiceStack(int[] ads) {
		mServicesStack = new int[ads.length];
		mServiceTop = ads.length - 1;
		
		int i = ads.length - 1;
		int n = 0;
		while (i >= 0) {
			mServicesStack[n++] = ads[i--];
		}
	}
	
	//=========================================================================================
	// Main functions
	//=========================================================================================
	public void prepareAd(int[] ads, final int completeCallbackAddress) {
		final AMTActivity mainActivity = AMTActivity.get();
		// Preparing does not claim the guard; it only refuses while a show is in progress.
		if (mainActivity == null || ads == null || ads.length == 0 || mCompleteCallbackAddress!=0) // no activity or guard is busy
			return;
		
		// Replaces any earlier stack; checkAvailability then pops the services that are not ready.
		this.buildServiceStack(ads);
		
		// A zero address asks for no report, so the availability walk runs only when a report will
		// be sent.
		if (completeCallbackAddress != 0) {
			final boolean result = this.checkAvailability();
			// After checkAvailability the top is the first ready service; when none is ready, -1
			// is reported.
			final int serviceId = (mServiceTop>=0 ? mServicesStack[mServiceTop] : -1);
			
			mainActivity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onAdPrepared(serviceId, result, completeCallbackAddress);
				}
			});
		}
	}
	
	// -------------------------------------------------------------------------------------------------

	public boolean showAd(int reward, int[] ads, int completeCallbackAddress) {
		if (ads == null || ads.length == 0 || mCompleteCallbackAddress!=0) // guard is busy
			return false;
		
		this.buildServiceStack(ads);
		mReward = reward;
		
		// Claiming the guard before trying services means that a provider callback or
		// onServicesUnavailable releases it; a zero address leaves the guard unclaimed.
		mCompleteCallbackAddress = completeCallbackAddress;
		
		// true means an ad started; false means no listed service was ready and the unavailable
		// report has already been posted.
		return this.tryNextService();
	}
	
	// -------------------------------------------------------------------------------------------------

	public void showAdWithoutReward(int completeCallbackAddress) {
		if (mCompleteCallbackAddress!=0) // guard is busy
			return;
		
		// A one-element stack with top -1 lets onResult read index 0 and report AdColony as the
		// service.
		mServiceTop = -1;
		mServicesStack = new int[] { AdService.asAdColony.ordinal() };
		
		mCompleteCallbackAddress = completeCallbackAddress;
		
		// Only the non-reward zone is tried; with mReward at 0, onResult reports no reward even on
		// success.
		if (mAdColonyNoReward != null && mAdColonyNoReward.isReady()) {
			mReward = 0;
			mAdColonyNoReward.show();
		}
		else {
			this.onServicesUnavailable(); // ad service not available
		}
	}
	
	// -------------------------------------------------------------------------------------------------

	boolean tryNextService() {
		// Every listed service was tried and none was ready; onServicesUnavailable releases the
		// guard.
		if (mServiceTop < 0) {// no services
			this.onServicesUnavailable(); // ad service not available
			return false;
		}
		
		// The post-decrement leaves the shown service at mServiceTop + 1, where onResult reads it.
		// A service that is unconfigured or not ready falls through to the recursive call, which
		// tries the next one.
		AdService asService = this._getAdService(mServicesStack[mServiceTop--]);
		if (asService == AdService.asAdColony && msAdColonyProvided) {
			if (mAdColony.isReady()) {
				mAdColony.show();
				return true;
			}
		}
		else if (asService == AdService.asVungle && msVungleProvided) {
			if (VunglePub.isVideoAvailable()) {
				VunglePub.displayAdvert();
				return true;
			}
		}
		
		return this.tryNextService();
	}
	
	// -------------------------------------------------------------------------------------------------

	boolean checkAvailability() {
		// Peeks instead of popping: the top stays on the first ready service and only unready ones
		// are discarded, so prepareAd can read the top afterwards.
		if (mServiceTop < 0) {// no services
			return false;
		}
		
		AdService asService = this._getAdService(mServicesStack[mServiceTop]);
		if (asService == AdService.asAdColony && msAdColonyProvided) {
			if (mAdColony.isReady())
				return true;
		}
		else if (asService == AdService.asVungle && msVungleProvided) {
			if (VunglePub.isVideoAvailable())
				return true;
		}
		
		--mServiceTop; 
		return this.checkAvailability();
	}
	
	// -------------------------------------------------------------------------------------------------

	static void tryNextServiceAsync() {
		// Static entry point that reaches the activity's AdCenter for callers without an instance;
		// it does nothing when no activity exists.
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null) {
			mainActivity.getAdCenter().tryNextService();
		}
	}

	// -------------------------------------------------------------------------------------------------

	private void onResult(boolean result) {
		// Values are captured and the guard cleared before posting, so a new request can start
		// while this report is still queued. A failed view reports reward 0. mServiceTop + 1 is
		// the service last popped; for example, top -1 after showing the only entry reads index 0.
		final int completeCallbackAddress = mCompleteCallbackAddress;
		final int reward = (result ? mReward : 0);
		final int serviceId = (mServiceTop+1 >= 0 ? mServicesStack[mServiceTop+1] : -1);
		
		mCompleteCallbackAddress = 0;
		mReward = 0;
		
		final AMTActivity mainActivity = AMTActivity.get();
		// With no activity the result is dropped, but the guard is already cleared.
		if (mainActivity == null)
			return;
		
		mainActivity.runInGameThread(new Runnable() {
			public void run() {
				AMTRoot.onAdReward(serviceId, reward, completeCallbackAddress);
			}
		});
	}
	
	// -------------------------------------------------------------------------------------------------

	private void onServicesUnavailable() {
		// Reports service -1 and reward -1, which the game can tell apart from a finished attempt
		// without reward, which reports 0.
		final int completeCallbackAddress = mCompleteCallbackAddress;
		
		mCompleteCallbackAddress = 0;
		mReward = 0;
		
		final AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity == null)
			return;
		
		mainActivity.runInGameThread(new Runnable() {
			public void run() {
				AMTRoot.onAdReward(-1, -1, completeCallbackAddress);
			}
		});
	}

	//=========================================================================================
	// Callbacks
	//=========================================================================================
	
	// --- Vungle
	
	@Override
	public void onVungleAdEnd() {
	}
	
	// -------------------------------------------------------------------------------------------------

	@Override
	public void onVungleAdStart() {
	}
	
	// -------------------------------------------------------------------------------------------------

	@Override
	public void onVungleView(double watchedTime, double totalTime) {
		// A view counts as successful at 80 percent of the ad's length: 24 of 30 seconds passes,
		// 23 does not.
		this.onResult(watchedTime >= totalTime*0.8);
	}
	
	// --- AdColony
	
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd attemptInfo) {
		// The non-reward ad was created with this listener, so its outcome arrives here; success
		// means the ad was shown.
		this.onResult(attemptInfo.shown());
	}
	
	// -------------------------------------------------------------------------------------------------

	@Override
	public void onAdColonyAdStarted(AdColonyAd attemptInfo) {
		
	}
	
	// -------------------------------------------------------------------------------------------------

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward rewardInfo) {
		// Rewarded AdColony views report through the V4VC listener registered in the constructor.
		this.onResult(rewardInfo.success());
	}
}
