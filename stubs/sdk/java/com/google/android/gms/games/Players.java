// Play Games stand-in (no registry serves it): only what GameCenter calls.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class Players {
	public interface LoadPlayersResult {
		PlayerBuffer getPlayers();
	}

	public static class PlayerBuffer {
		final List<Player> mPlayers;

		PlayerBuffer(List<Player> players) {
			mPlayers = players;
		}

		public int getCount() {
			return mPlayers.size();
		}

		public Player get(int i) {
			return mPlayers.get(i);
		}
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		return Games.sPlayer;
	}

	/**
	 * This stub ignores the client and forceReload, and returns at most count test-added players,
	 * or none while no account is set.
	 */
	public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int count, boolean forceReload) {
		int n = Games.sPlayer == null ? 0 : Math.min(count, Games.sInvitable.size());
		PlayerBuffer players = new PlayerBuffer(new ArrayList<>(Games.sInvitable.subList(0, n)));
		return new PendingResult<>(() -> players);
	}
}
