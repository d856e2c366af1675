// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.games;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;

import android.content.Intent;

public class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope(Scopes.GAMES);

    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Events Events = new Events();
    public static final Quests Quests = new Quests();
    public static final Snapshots Snapshots = new Snapshots();

    /** An intent for one of the games screens, named in its action. */
    public static Intent screen(String name) {
        return new Intent("com.google.android.gms.games.SHOW_" + name);
    }
}
