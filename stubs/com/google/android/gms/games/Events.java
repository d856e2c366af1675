// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Keeps each event's count in memory. */
public class Events {
    public final Map<String, Integer> counts = new HashMap<String, Integer>();

    public synchronized void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        Integer count = counts.get(eventId);
        counts.put(eventId, (count == null ? 0 : count) + incrementAmount);
    }
}
