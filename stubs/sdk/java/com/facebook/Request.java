// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	final Session mSession;
	final Object mCallback;
	Bundle mParameters = new Bundle();

	Request(Session session, Object callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Unlike the real SDK, no network request is made. The answer is built on the main looper from
	 * Session's static data, and a friends list keeps only id plus the requested fields.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			boolean open = mSession.isOpened();
			Response r = new Response(open ? null : new FacebookRequestError("Session not open"));
			if (mCallback instanceof GraphUserCallback) {
				((GraphUserCallback)mCallback).onCompleted(open ? new GraphUser(new HashMap<>(Session.sUser)) : null, r);
				return;
			}
			List<GraphUser> users = null;
			if (open) {
				List<String> keep = Arrays.asList(("id," + mParameters.getString("fields", "")).split(","));
				users = new ArrayList<>();
				for (Map<String, Object> f : Session.sFriends) {
					Map<String, Object> m = new HashMap<>(f);
					m.keySet().retainAll(keep);
					users.add(new GraphUser(m));
				}
			}
			((GraphUserListCallback)mCallback).onCompleted(users, r);
		});
	}
}
