/*
 * Drives SIFGooglePlay, built with handle 17, and checks what it reports back through the engine
 * records and what it leaves in the Games and Plus classes the tests can inspect. setUp builds a
 * fresh resumed activity through a kept controller so tests can stop and restart it. connect() is
 * the shared first step and logs in before any other call. The private fields google_client and
 * token_refresh_delay are read by reflection to check state the class does not expose.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** SIFGooglePlay as the engine drives it, on the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

	/**
	 * Kept so tests can stop and restart the same activity.
	 */
	private ActivityController<MabActivity> controller;
	private MabActivity activity;
	private SIFGooglePlay play;

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		controller = Robolectric.buildActivity(MabActivity.class, MabActivityTest.launcherIntent()).setup();
		activity = controller.get();
		play = new SIFGooglePlay(17);
	}

	private void connect() throws Exception {
		// A first Connect answers false, and the login arrives later as "OnLogin 17 true".
		assertFalse(play.Connect(false));
		assertEquals(Arrays.asList("OnLogin 17 true"), Engine.await("OnLogin", 1));
	}

	@Test
	public void connectLogsInDisconnectLogsOutAndAStartDuringLoginSkipsOneReconnect() throws Exception {
		connect();
		// Once logged in, Connect answers true.
		assertTrue(play.Connect(false));
		play.Disconnect();
		assertEquals("OnLogin 17 false", Engine.await("OnLogin", 2).get(1));

		assertFalse(play.Connect(false));
		// After this Connect, stopping and restarting while the login is pending adds a third
		// record, false, and no true.
		controller.stop();
		controller.restart();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("OnLogin 17 true", "OnLogin 17 false", "OnLogin 17 false"), Engine.await("OnLogin", 3));
		// A second stop and restart does log in again, as the fourth record.
		controller.stop();
		controller.restart();
		assertEquals("OnLogin 17 true", Engine.await("OnLogin", 4).get(3));
		// google_client is read by reflection so the test can check that Destroy leaves it
		// disconnected.
		Field client = SIFGooglePlay.class.getDeclaredField("google_client");
		client.setAccessible(true);
		GoogleApiClient connected = (GoogleApiClient) client.get(play);
		play.Destroy();
		assertFalse(connected.isConnected());
	}

	@Test
	public void savedStateComesBackOnTheNextLoad() throws Exception {
		connect();
		// The first load answers true and delivers empty data, which shows as the trailing space
		// in "OnStateLoaded 17 0 0 ".
		assertTrue(play.LoadState(0));
		Engine.await("OnStateLoaded", 1);
		Engine.drainRenderThread(activity);
		// With that load finished, loading 0 again before any save answers false; after SaveState
		// it answers true and returns the saved bytes.
		assertFalse(play.LoadState(0));
		play.SaveState(0, "level=9".getBytes(StandardCharsets.UTF_8));
		assertTrue(play.LoadState(0));
		assertEquals(Arrays.asList("OnStateLoaded 17 0 0 ", "OnStateLoaded 17 0 0 level=9"), Engine.await("OnStateLoaded", 2));
		Engine.drainRenderThread(activity);
		play.Destroy();
	}

	@Test
	public void friendsTokensQuestsAndScoresReachEngineAndServices() throws Exception {
		connect();
		// Three people in the player's circles come on two pages; the player leads the list once.
		Plus.PeopleApi.circles.clear();
		// Clearing first means the list holds exactly these three people.
		Plus.PeopleApi.circles.addAll(Arrays.asList(new People.Member("f1", "Ann", "a"), new People.Member("f2", "Bob", "b"),
				new People.Member("f3", "Cy", "c")));
		play.GetFriendsList();
		List<String> friends = Engine.await("OnFriendsListRecieved", 1);
		// The player's own id, any run of word characters, leads the ids, with the name "player"
		// and a null image.
		assertTrue(friends.get(0), friends.get(0).matches(
				"OnFriendsListRecieved 17 \\[\\w+, f1, f2, f3\\] \\[player, Ann, Bob, Cy\\] \\[null, a, b, c\\]"));

		play.RefreshToken();
		// Idling a second lets the refresh deliver its token, which must be 40 or more word
		// characters or dashes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String token = Engine.await("OnToken", 1).get(0);
		assertTrue(token.matches("OnToken 17 [\\w-]{40,}"));
		Field delay = SIFGooglePlay.class.getDeclaredField("token_refresh_delay");
		delay.setAccessible(true);
		assertEquals(1, delay.get(play));
		// Seven more refreshes take the delay from 1 to 64.
		for (int i = 0; i < 7; ++i) {
			play.RefreshToken();
		}
		assertEquals(64, delay.get(play));

		final Milestone milestone = new Milestone() {
			public String getMilestoneId() {
				return "m1";
			}

			public byte[] getCompletionRewardData() {
				return "100 gems".getBytes(StandardCharsets.UTF_8);
			}
		};
		// Completing quest q7 at milestone m1 must claim "q7/m1" and pass the milestone's reward
		// bytes to the engine as the text "100 gems".
		Games.Quests.listener.onQuestCompleted(new Quest() {
			public String getQuestId() {
				return "q7";
			}

			public Milestone getCurrentMilestone() {
				return milestone;
			}
		});
		assertTrue(Games.Quests.claimed.contains("q7/m1"));
		assertEquals(Arrays.asList("OnQuestCompleted 17 100 gems"), Engine.await("OnQuestCompleted", 1));

		// The leaderboard keeps 500 after the lower 300, and achievement steps add up, 2 + 3 = 5.
		play.SubmitScore("board", 500);
		play.SubmitScore("board", 300);
		play.IncrementAchievement("steps", 2);
		play.IncrementAchievement("steps", 3);
		play.SubmitEvent("kills", 4);
		assertEquals(Long.valueOf(500), Games.Leaderboards.scores.get("board"));
		assertEquals(Integer.valueOf(5), Games.Achievements.steps.get("steps"));
		play.DisplayAchievements();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
		// A share reaches the person with that id, and nobody for an unknown id.
		String player_id = friends.get(0).split("[\\[\\],]")[1];
		// Splitting the friends record on brackets and commas makes index 1 the first id, the
		// player's own.
		play.Share(player_id, "Race you!", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(player_id), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("recipient_ids"));
		play.Share("friend-314", "Race you!", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("recipient_ids").isEmpty());

		// After Destroy, a late token and a late friends list add no records, so each list keeps
		// its single entry.
		play.Destroy();
		play.OnTokenRefreshed("late");
		play.OnFirendListRecievedComplete(new String[] { "a" }, new String[] { "b" }, new String[] { "c" });
		Engine.drainRenderThread(activity);
		assertEquals(1, Engine.named("OnToken").size());
		assertEquals(1, Engine.named("OnFriendsListRecieved").size());
	}
}
