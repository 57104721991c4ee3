// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
// Sign-in is not rebuilt: the account is set by a test's call. Answers come on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static Map<String, Object> sUser;
	static final List<Map<String, Object>> sFriends = new ArrayList<>();
	static Session sActive;

	SessionState mState;
	String mToken;

	/** Test control: the signed-in account; email and gender may be null. */
	public static void setAccount(String id, String name, String email, String gender) {
		sUser = new HashMap<>();
		sUser.put("id", id);
		sUser.put("name", name);
		sUser.put("email", email);
		sUser.put("gender", gender);
	}

	/** Test control: adds a friend. */
	public static void addFriend(String id, String name, boolean installed) {
		sFriends.add(Map.of("id", id, "name", name, "installed", installed));
	}

	public static void reset() {
		sUser = null;
		sFriends.clear();
		sActive = null;
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session s = sActive = new Session();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sUser == null) {
				s.mState = SessionState.CLOSED;
				callback.call(s, s.mState, new FacebookException("No account signed in"));
			} else {
				s.mState = SessionState.OPENED;
				s.mToken = "token-" + sUser.get("id");
				callback.call(s, s.mState, null);
			}
		});
		return s;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState != null && !isOpened();
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mToken = null;
	}

	public String getAccessToken() {
		return mToken;
	}
}
