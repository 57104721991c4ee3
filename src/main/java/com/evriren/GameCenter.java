/*
 * Wraps Google Play Games sign-in and the invitable-player lookup for the game, reporting results
 * to AMTRoot on the game thread. Support is decided once in the constructor, from the app's games
 * APP_ID meta-data and Play Services availability. checkHelper creates the GameHelper lazily, and
 * the lifecycle calls forward to it only after that. Sign-in outcomes arrive through the
 * GameHelperListener callbacks, which update the cached player name and id before notifying the
 * game.
 */
package com.evriren;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.example.games.basegameutils.GameHelper;

class GameCenter implements GameHelper.GameHelperListener {
	
	GameHelper mHelper;
	
	boolean mIsLoggedIn;
	boolean mIsSupported;
	String mPlayerName;	
	String mPlayerId;
	int mLoggedInStatusCallbackAddress;
	/**
	 * Nonzero while a friends lookup is pending, which blocks another from starting.
	 */
	int mGetFriendsCompleteCallbackAddress;
	
	GoogleApiClient mClient;
	
	public GameCenter() {
		
		mIsLoggedIn = false;
		mIsSupported = false;
		mPlayerName = "";
		mPlayerId = "";
		mLoggedInStatusCallbackAddress = 0;
		mGetFriendsCompleteCallbackAddress = 0;
		
		AMTActivity activity = AMTActivity.get();		
		
		String gmsId = null;
		try {
			ApplicationInfo ai = activity.getApplicationContext().getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			gmsId = ai.metaData.getString("com.google.android.gms.games.APP_ID");			
		} catch (PackageManager.NameNotFoundException e) {
			gmsId = null;
		}
				
		// Without a non-empty APP_ID the feature is off, whatever Play Services reports.
		if (gmsId == null || gmsId.length() == 0) {
			mIsSupported = false;
		} else {			
			int supportedStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			mIsSupported = supportedStatus == ConnectionResult.SUCCESS;
			if (mIsSupported == false)
				AMTActivity.log("GameCenter", "Game Center is not supported! Status is " + supportedStatus);
		}
	}					
		
	boolean checkHelper() {
		
		if (mHelper == null) {
			
			AMTActivity activity = AMTActivity.get();
			if (activity == null)
				return false;
			
			// Requests both the games and plus clients; the API client is kept for later Games
			// calls.
			mHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);		
			if (AMTActivity.isDebug())
				mHelper.enableDebugLog(true);
			mHelper.setup(this);
			mClient = mHelper.getApiClient();
		}
		
		return mHelper != null;
	}
	
	public void setLoggedInStatusCallbackAddress(int callbackAddress) {
		mLoggedInStatusCallbackAddress = callbackAddress;		
	}
	
	/**
	 * Returns true when a user sign-in was started, not when it succeeded, since the outcome comes
	 * later through onSignInSucceeded or onSignInFailed. It returns false when unsupported, when
	 * the helper cannot be made, or when already logged in.
	 */
	public boolean login() {
		
		boolean result = false;
		
		if (mIsSupported && checkHelper() && mIsLoggedIn == false) {					
			mHelper.beginUserInitiatedSignIn();
			result = true;
		}
		
		return result;
	}
	
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}
	
	public boolean isSupported() {
		return mIsSupported;
	}
	
	public String getPlayerName() {
		return mPlayerName;
	}

	public String getPlayerId() {
		return mPlayerId;
	}
	
	/**
	 * Returns true only when the lookup was started; it is refused when unsupported, when not
	 * logged in, when another lookup is pending or when there is no client.
	 */
	public boolean requestFriends(final int completeCallbackAddress) {		
		
		boolean result = false;
		
		if (mIsSupported && checkHelper()) {			
			AMTActivity activity = AMTActivity.get();
			if (activity != null && mIsLoggedIn && mGetFriendsCompleteCallbackAddress == 0 && mClient != null) {				
				mGetFriendsCompleteCallbackAddress = completeCallbackAddress;
				
				final int invItemsCount = 10;
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Loads up to invItemsCount, 10, invitable players without forcing a
						// reload.
						Games.Players.loadInvitablePlayers(mClient, invItemsCount, false).setResultCallback(
							new ResultCallback<Players.LoadPlayersResult>() {

								@Override
								public void onResult(Players.LoadPlayersResult loadResult) {
									// Joins player ids with "|"; ids A and B give "A|B", and no
									// players give "".
									String str = "";
									for (int i = 0; i < loadResult.getPlayers().getCount(); i++) {
										Player playerInfo = loadResult.getPlayers().get(i);
										if (str.length() > 0)
											str += "|";
										str += playerInfo.getPlayerId();	
									}
									
									final int completeCallbackAddress = mGetFriendsCompleteCallbackAddress;
									final String resultStr = str;
									// Cleared before posting so a new lookup can start while this
									// result is delivered.
									mGetFriendsCompleteCallbackAddress = 0;
									
									AMTActivity activity = AMTActivity.get();
									if (activity != null) {
										activity.runInGameThread(new Runnable() {
											public void run() {
												AMTActivity activity = AMTActivity.get();
												if (activity != null)
													AMTRoot.onGameCenterGetFriendsComplete(resultStr, completeCallbackAddress);									
											}
										});
									}
								}
							}
						);
					}
				});
				
				result = true;
			}
		}
		
		return result;		
	}
	
	public void onStart() {
		if (mHelper != null)
			mHelper.onStart(AMTActivity.get());		
	}
	
	public void onStop() {
		if (mHelper != null)
			mHelper.onStop();		
	}
	
	public void onActivityResult(int request, int response, Intent data) {
		if (mHelper != null)
			mHelper.onActivityResult(request, response, data);		
	}

	@Override
	public void onSignInSucceeded() {
		mIsLoggedIn = true;
		// The player name and id are cached here for the getters.
		mPlayerName = Games.Players.getCurrentPlayer(mClient).getDisplayName();
		mPlayerId = Games.Players.getCurrentPlayer(mClient).getPlayerId();
		onLoggedInStatusChanged(mIsLoggedIn, mLoggedInStatusCallbackAddress);
	}

	@Override
	public void onSignInFailed() {
		mIsLoggedIn = false;
		mPlayerName = "";
		mPlayerId = "";
		onLoggedInStatusChanged(mIsLoggedIn, mLoggedInStatusCallbackAddress);
	}
	
	protected void onLoggedInStatusChanged(final boolean loggedIn, final int callbackAddress) {
		// Nothing is posted when no callback address was set or the service is unsupported.
		if (callbackAddress != 0 && mIsSupported) {
			AMTActivity activity = AMTActivity.get();
			if (activity != null) {
				activity.runInGameThread(new Runnable() {
					public void run() {
						AMTActivity activity = AMTActivity.get();
						if (activity != null)
							AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, callbackAddress);
					}
				});
			}
		}
	}
}
