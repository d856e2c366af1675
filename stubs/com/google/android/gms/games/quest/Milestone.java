// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games.quest;

public interface Milestone {
    String getMilestoneId();

    byte[] getCompletionRewardData();
}
