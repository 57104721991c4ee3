// Play Games stand-in (no registry serves it): only what GameCenter calls.
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public final class Games {
	public static final Players Players = new Players();

	static Player sPlayer;
	static final List<Player> sInvitable = new ArrayList<>();

	/** Test control: the signed-in player. */
	public static void setAccount(String name, String id) {
		sPlayer = new Player(name, id);
	}

	/** Test control: adds an invitable player. */
	public static void addInvitablePlayer(String name, String id) {
		sInvitable.add(new Player(name, id));
	}

	public static void reset() {
		sPlayer = null;
		sInvitable.clear();
	}
}
