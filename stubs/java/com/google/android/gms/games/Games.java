// Stand-in for the Google Play games services (not served by any registry). It keeps what the
// signed-in player reported: unlocked achievements and the best score of each leaderboard. The
// screens that show them are intents carrying that state. Calls need a connected client.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public final class Games {
	public static final String EXTRA_UNLOCKED = "unlocked";
	public static final String EXTRA_SCORES = "scores";

	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

	private static void check(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
	}

	public static final class AchievementsApi {
		private final ArrayList<String> mUnlocked = new ArrayList<String>();

		public synchronized void unlock(GoogleApiClient client, String id) {
			check(client);
			if (!mUnlocked.contains(id)) {
				mUnlocked.add(id);
			}
		}

		public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
			check(client);
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
					.putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<String>(mUnlocked));
		}
	}

	public static final class LeaderboardsApi {
		private final Bundle mBest = new Bundle();

		public synchronized void submitScore(GoogleApiClient client, String id, long score) {
			check(client);
			if (!mBest.containsKey(id) || mBest.getLong(id) < score) {
				mBest.putLong(id, score);
			}
		}

		public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			check(client);
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")
					.putExtra(EXTRA_SCORES, new Bundle(mBest));
		}
	}
}
