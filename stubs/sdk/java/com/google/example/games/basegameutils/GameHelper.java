// Play Games GameHelper stand-in: only what GameCenter calls. Sign-in is not rebuilt.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameHelper {
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	final GoogleApiClient mClient = new GoogleApiClient();
	GameHelperListener mListener;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	/**
	 * No sign-in screen appears in this stub: the listener hears on the main thread, and sign-in
	 * succeeds only when a test has set an account.
	 */
	public void beginUserInitiatedSignIn() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (Games.Players.getCurrentPlayer(mClient) != null)
				mListener.onSignInSucceeded();
			else
				mListener.onSignInFailed();
		});
	}

	public void onStart(Activity activity) {
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int responseCode, Intent data) {
	}
}
