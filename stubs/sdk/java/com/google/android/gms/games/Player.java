// Play Games stand-in (no registry serves it): only what GameCenter calls.
package com.google.android.gms.games;

public class Player {
	final String mName, mId;

	Player(String name, String id) {
		mName = name;
		mId = id;
	}

	public String getDisplayName() {
		return mName;
	}

	public String getPlayerId() {
		return mId;
	}
}
