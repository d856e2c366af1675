// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps unlocked achievements and the steps of incremental ones in memory. */
public class Achievements {
    public final Set<String> unlocked = new HashSet<String>();
    public final Map<String, Integer> steps = new HashMap<String, Integer>();

    public synchronized void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        Integer done = steps.get(id);
        steps.put(id, (done == null ? 0 : done) + numSteps);
    }

    /** Steps only ever go up. */
    public synchronized void setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        Integer done = steps.get(id);
        if (done == null || numSteps > done) {
            steps.put(id, numSteps);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return Games.screen("ACHIEVEMENTS");
    }
}
