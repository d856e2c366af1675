// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Keeps each leaderboard's best score in memory. */
public class Leaderboards {
    public final Map<String, Long> scores = new HashMap<String, Long>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return Games.screen("LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return Games.screen("LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
    }
}
