// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/** Holds the registered quest listener and the claimed milestones ("quest/milestone"). */
public class Quests {
    /** One selector that takes in every quest. */
    public static final int[] SELECT_ALL_QUESTS = { 0 };

    public final List<String> claimed = new ArrayList<String>();
    public QuestUpdateListener listener;

    public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        this.listener = listener;
    }

    public synchronized void claim(GoogleApiClient client, String questId, String milestoneId) {
        claimed.add(questId + "/" + milestoneId);
    }

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return Games.screen("QUESTS").putExtra("quest_selectors", questSelectors);
    }
}
