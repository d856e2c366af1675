/*
 * Connects a native game engine to Google Play Games and Google+; the engine's handle arrives
 * through the constructor. The game calls the public methods for login, scores, achievements,
 * events, quests, cloud saves, friends and sharing, and results come back through the native On*
 * methods, mostly posted to the engine's render thread. One GoogleApiClient is built in the
 * constructor. It is driven by a small state machine in connect_state, which Connect, the
 * connection callbacks, the activity lifecycle hooks and onActivityResult move between states.
 * Asynchronous API results go to the inner callback classes, which keep their own state and call
 * back into the outer instance. Destroy must be the last call, since it clears both the handle and
 * the client.
 */
package com.galvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Acts as the client's connection and failure listener, as the quest listener after each connect,
 * and as the cancel listener of the Play Services error dialog, whose cancel reports a failed
 * login.
 */
public class SIFGooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, QuestUpdateListener, DialogInterface.OnCancelListener
{
	/**
	 * Bit flags; CLIENT_ALL is 0x1 | 0x4, the games and appstate bits.
	 */
	public static final int CLIENT_GAMES = 0x1;
	public static final int CLIENT_PLUS = 0x2;
	public static final int CLIENT_APPSTATE = 0x4;
	public static final int CLIENT_ALL = 0x5;

	/**
	 * Values held in connect_state: Connect moves DISCONNECTED to CONNECTING, onConnected moves to
	 * CONNECTED, and DisconnectClients moves back to DISCONNECTED.
	 */
	public static final int STATE_UNCONFIGURED = 0;
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Bounds, in seconds, of the token retry delay, which doubles after each RefreshToken call.
	 */
	private static final int MIN_TOKEN_DELAY_SECONDS = 1;
	private static final int MAX_TOKEN_DELAY_SECONDS = 64;

	/**
	 * Request codes that onActivityResult tells apart; any other code, including the 0 used for
	 * the Play Games screens and sharing, falls through without action.
	 */
	private static final int RESOLVE_ERROR_REQUEST_CODE = 909;
	private static final int RESOLVE_TOKEN_ERROR_REQUEST_CODE = 910;
	private static final int RESOLVE_GOOGLE_PLAY_REQUEST_CODE = 911;

	/**
	 * Native handle passed to every On* native method; 0 means there is no native owner, and
	 * several callbacks skip the native call then.
	 */
	private long 			object = 0;
	private MabActivity		activity;
	private Handler			handler;
	private GoogleApiClient	google_client;
	private LinkedList<String> scopes;
	/**
	 * Seconds to wait before the next token fetch; a successful refresh resets it to the minimum.
	 */
	private int 			token_refresh_delay;
	private int 			clients;

	private int connect_state;

	private int connected_clients;
	private int current_client;

	/**
	 * attempting_login is set when Connect starts a connection and is cleared on connect or by
	 * onStart; login_background records whether that attempt runs in the background, so failures
	 * then show no resolution UI and a Play Services retry keeps the same mode.
	 */
	private boolean attempting_login;
	private boolean login_background;

	/**
	 * Snapshot opened by LoadRequest and held open until SaveState commits it; while it is
	 * non-null, LoadState opens nothing.
	 */
	private Snapshot snapshot;

	/**
	 * Callback for the snapshot open started by LoadState; it moves the result to the render
	 * thread, reads the data and stores the open snapshot in the owner.
	 */
	private class LoadRequest implements ResultCallback<Snapshots.OpenSnapshotResult> {

		SIFGooglePlay play;
		MabActivity activity;
		private byte[] save_data;

		public LoadRequest(SIFGooglePlay owner, MabActivity activity) {
			MabLog.msg("CLOUDSAVE: LoadRequest allocated!");
			play = owner;
			this.activity = activity;
		}

		public void onResult(final Snapshots.OpenSnapshotResult result) {

			// The blocking conflict resolution in ProcessSnapshotOpenResult runs inside this
			// Runnable, not on the thread that delivered the result.
			MabActivity.getInstance().runOnRenderThread(new Runnable() {
				// Anonymous classes have no constructor, so the owner is set through init, which
				// returns the Runnable ready for posting.
				private SIFGooglePlay	play;

				@Override
				public void run() {

					Snapshot snapshot;
					snapshot = ProcessSnapshotOpenResult(result, 0);

					if (snapshot != null && snapshot.getSnapshotContents() != null) {
						// Data is read and reported only when the first open returned status 0; a
						// snapshot obtained through conflict resolution or through the other
						// branch that returns one is stored for saving without any load callback.
						if (result.getStatus().getStatusCode() == 0) {
							try {
								// If reading fails, save_data keeps its earlier value, null on
								// first use, and that value is what gets reported.
								save_data = snapshot.getSnapshotContents().readFully();
							} catch (IOException e) {
								MabLog.msg("Error while reading Snapshot.");
							}
							onStateLoaded(0, 0, save_data);
						}
						// Kept even when no data was reported, so a later SaveState writes into
						// this open snapshot.
						play.snapshot = snapshot;
					}
				}

				public Runnable init(SIFGooglePlay play) {
					this.play = play;
					return this;
				}
			}.init(play));
		}
	}

	/**
	 * Callback for the person lookup in Share; it builds a Google+ share screen with the message,
	 * an optional link and the loaded people as recipients.
	 */
	private class ShareRequest implements ResultCallback<People.LoadPeopleResult>
	{
		SIFGooglePlay	play;
		ArrayList<Person> person_list = new ArrayList<Person>();
		MabActivity		activity;
		GoogleApiClient google_client = null;
		String			message;
		String 			user_id;
		String			url;

		public ShareRequest(SIFGooglePlay owner, MabActivity activity, String message, String url, GoogleApiClient google_client)
		{
			play = owner;
			this.activity = activity;
			this.message = message;
			this.url = url;
			this.google_client = google_client;
		}

		public void onResult(People.LoadPeopleResult result) {
			if(result.getStatus().getStatusCode() == ConnectionResult.SUCCESS) {
				PersonBuffer personBuffer = result.getPersonBuffer();
				try {
					int count = personBuffer.getCount();
					for (int i = 0; i < count; i++) {
						person_list.add(personBuffer.get(i));
						MabLog.msg("Display name: " + personBuffer.get(i).getDisplayName());
					}
					PlusShare.Builder builder = new PlusShare.Builder(activity);
					builder.setType("text/plain");
					builder.setText(message);
					if(url != null){
						builder.setContentUrl(Uri.parse(url));
					}
					
					// Recipients are the signed-in player plus every person just loaded from the
					// buffer.
					builder.setRecipients(Plus.PeopleApi.getCurrentPerson(google_client),person_list);

					Intent share = builder.getIntent();
					activity.startActivityForResult(share, 0);
					MabLog.msg("SIFGooglePlay: Message: \"" + message + "\" Shared");
				} finally {
					// Closed in finally so the buffer is released even if building or starting the
					// share throws.
					personBuffer.close();
				}
			}
			else
				MabLog.msg("Error requesting visible circles: " + result.getStatus());
		}
	}

	/**
	 * Collects the visible people page by page into three parallel arrays, reusing itself as the
	 * callback for each next page. It hands the totals to OnFirendListRecievedComplete once no
	 * page token remains.
	 */
	private class FriendsAccumulator implements ResultCallback<People.LoadPeopleResult>
	{
		String[] ids = null;
		String[] names = null;
		String[] image_urls = null;

		GoogleApiClient google_client = null;
		SIFGooglePlay play;

		public FriendsAccumulator(SIFGooglePlay owner, GoogleApiClient google_client)
		{
			play = owner;
			this.google_client = google_client;
		}

		/**
		 * Concatenates a then b into a new array; a null a returns b itself, which is how the
		 * first page's arrays become the running totals.
		 */
		private String[] combine(String[] a, String[] b)
		{
			if(a == null)
				return b;
			int length = a.length + b.length;
			String[] result = new String[length];
			int pos = 0;
			for(int i = 0; i < a.length; i++)
			{
				result[pos] = a[i];
				pos++;
			}
			for(int i = 0; i < b.length; i++)
			{
				result[pos] = b[i];
				pos++;
			}
			return result;
		}

		public void onResult(People.LoadPeopleResult result) {
			if(result.getStatus().getStatusCode() == ConnectionResult.SUCCESS) {
				PersonBuffer personBuffer = result.getPersonBuffer();
				try {
					int count = personBuffer.getCount();
					// The local player leads the list once, before the first page's people.
					Person local = ids == null ? Plus.PeopleApi.getCurrentPerson(google_client) : null;
					// An empty page adds nothing; if the first page is empty, ids stays null, so
					// the local player is considered again on the next page.
					if(count > 0)
					{
						// Example: a first page of 3 people gives arrays of 4, with the local
						// player at index 0 and the people at 1 to 3; a second page of 2 gives
						// arrays of 2, which combine into 6.
						int size = local != null ? count + 1 : count;
						String[] l_ids = new String[size];
						String[] l_names = new String[size];
						String[] l_image_urls = new String[size];

						int pos = 0;
						if(local != null)
						{
							l_ids[pos] = local.getId();
							// A name stays null where a person has no display name, which keeps
							// the indexes aligned with ids and image_urls.
							if(local.hasDisplayName())
								l_names[pos] = local.getDisplayName();
							l_image_urls[pos] = local.getImage().getUrl();
							pos++;
						}

						for (int i = 0; i < count; i++) {
							Person person = personBuffer.get(i);
							l_ids[pos + i] = person.getId();
							if(person.hasDisplayName())
								l_names[pos + i] = person.getDisplayName();
							l_image_urls[pos + i] = person.getImage().getUrl();
						}

						ids = combine(ids, l_ids);
						names = combine(names, l_names);
						image_urls = combine(image_urls, l_image_urls);
					}
				} finally {
					personBuffer.close();
				}

				// Pages are requested one after another with this same accumulator, so the arrays
				// grow across calls; only the last page triggers delivery.
				if(result.getNextPageToken() != null) {
					Plus.PeopleApi.loadVisible(google_client, result.getNextPageToken()).setResultCallback(this);
				}
				else
				{
					play.OnFirendListRecievedComplete(ids, names, image_urls);
				}
			}
			else
				MabLog.msg("Error requesting visible circles: " + result.getStatus());
		}	

	}

	/**
	 * Fetches an OAuth token for the scope list on a background thread and delivers it on the
	 * render thread. Only an IOException marks the attempt for retry. A user-recoverable error
	 * starts the consent screen, whose RESULT_OK in onActivityResult calls RefreshToken. Other
	 * errors end with no token.
	 */
	private class TokenRefresher extends AsyncTask<Void, Void, String>
	{
		SIFGooglePlay play;
		boolean retry;

		public TokenRefresher(SIFGooglePlay owner)
		{
			play = owner;
			retry = false;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Bundle bundle = new Bundle();
				bundle.putBoolean("suppressProgressScreen", true);
				// GoogleAuthUtil takes several scopes as one space-separated list after the
				// oauth2: prefix.
				String scope = "oauth2:" + TextUtils.join(" ", scopes);
				return GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(google_client), scope, bundle);
			} catch (UserRecoverableNotifiedException e) {
				MabLog.msg(e.toString());
			} catch (UserRecoverableAuthException e) {
				MabActivity.getInstance().startActivityForResult(e.getIntent(), RESOLVE_TOKEN_ERROR_REQUEST_CODE);
				MabLog.msg(e.toString());
			} catch (GoogleAuthException e) {
				MabLog.msg(e.toString());
			} catch (IOException e) {
				MabLog.msg(e.toString());
				retry = true;
			} catch (IllegalStateException e) {
				MabLog.msg(e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String token) {

			MabActivity.getInstance().runOnRenderThread(new Runnable()
			{
				public void run()
				{
					// A null token without a retry ends the chain quietly, and the delay keeps its
					// doubled value.
					if(token != null)
						play.OnTokenRefreshed(token);
					else if(retry)
						play.RefreshToken();
				}
			});
		}
	}

	/**
	 * callback is the native handle, stored in object for every later native call.
	 */
	public SIFGooglePlay(long callback)
	{
		MabLog.msg("SIFGooglePlay: C-Tor");


		object = callback;
		token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;
		activity = MabActivity.getInstance();
		handler = new Handler(MabActivity.getInstance().getMainLooper());
		scopes = new LinkedList<String>();
		// The scopes the client is built with below, which a token is asked for.
		scopes.add(Scopes.GAMES);
		scopes.add(Scopes.PLUS_LOGIN);

		// Lifecycle hooks are registered by method name on the activity's event lists; Destroy
		// removes the same three.
		MabActivity.OnStart.add(this, "onStart");
		MabActivity.OnStop.add(this, "onStop");
		MabActivity.OnActivityResult.add(this, "onActivityResult");

		clients |= CLIENT_PLUS;

		attempting_login = false;
		google_client = new GoogleApiClient.Builder(activity)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
		connect_state = STATE_DISCONNECTED;
	}

	/**
	 * Returns a new array, so changes to it do not reach the scope list.
	 */
	public String[] GetScopes()
	{
		return scopes.toArray(new String[scopes.size()]);
	}

	/**
	 * Any exception while getting or starting the launch intent makes it return false.
	 */
	public boolean LaunchPlayGames()
	{
		try
		{
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.google.android.play.games");
			activity.startActivity(intent);
			return true;
		}
		catch(Exception e){}
		return false;
	}

	/**
	 * Returns true only when already connected; when a connection is started or already in
	 * progress it returns false, and the outcome arrives later through OnLogin. A foreground call
	 * first checks Play Services and, if they are unavailable, shows the error dialog on the UI
	 * thread and stops; background calls skip that check.
	 */
	public boolean Connect(boolean background)
	{
		if(!background)
		{
			MabLog.msg("SIFGooglePlay: Connect in foreground");
			final int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			if(available != ConnectionResult.SUCCESS)
			{
				MabLog.msg("SIFGooglePlay: Services not available!");


				final SIFGooglePlay play = this;

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The dialog's resolution returns through
						// RESOLVE_GOOGLE_PLAY_REQUEST_CODE, which retries Connect.
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(available, activity, RESOLVE_GOOGLE_PLAY_REQUEST_CODE, play);
						if(dialog == null)
							dialog = new AlertDialog.Builder(activity).setMessage("Google Play - Unknown Error").setNeutralButton(android.R.string.ok, null).create();
						dialog.show();
					}
				});
				return false;
			}
		}
		else
			MabLog.msg("SIFGooglePlay: Connect in background");


		if(connect_state == STATE_DISCONNECTED)
		{
			login_background = background;
			connect_state = STATE_CONNECTING;
			MabLog.msg("SIFGooglePlay: Connecting flag set to true!");
			// Set before connecting so that an onStart arriving during the attempt does not start
			// a second connection.
			attempting_login = true;
			ConnectClients();
			return false;
		}
		else if(connect_state == STATE_CONNECTING)
		{
			MabLog.msg("SIFGooglePlay: Already connecting");
			return false;
		}
		MabLog.msg("SIFGooglePlay: Already connected");
		return true;
	}

	public void Disconnect()
	{
		// Acts only while connected or connecting, so repeated calls report OnLogin(false) once.
		if(connect_state == STATE_CONNECTED || connect_state == STATE_CONNECTING)
			DisconnectClients();
	}

	public void Reconnect()
	{
		ReconnectClients();
	}

	/**
	 * Each call schedules one fetch on the main looper after the current delay, then doubles the
	 * delay for the next call, capped at 64. Successive failures therefore wait 1, 2, 4, 8, 16,
	 * 32, 64 and then 64 seconds.
	 */
	public void RefreshToken()
	{
		final SIFGooglePlay g = this;
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				(new TokenRefresher(g)).execute();
			}
		}, token_refresh_delay * 1000);
		token_refresh_delay <<= 1;
		if(token_refresh_delay > MAX_TOKEN_DELAY_SECONDS)
			token_refresh_delay = MAX_TOKEN_DELAY_SECONDS;
	}

	public void OnTokenRefreshed(String token)
	{
		// Resets the backoff so the next refresh waits one second again.
		token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;
		if(object != 0)
			OnToken(object, token);
	}

	private void ConnectClients()
	{
		MabLog.msg("SIFGooglePlay: Connect Clients");
		google_client.connect();
	}

	private void ReconnectClients()
	{
		google_client.reconnect();
		// Set to CONNECTING whatever the prior state was; onConnected or onConnectionFailed
		// settles it later.
		connect_state = STATE_CONNECTING;
	}

	/**
	 * Resets the connection state before the render-thread callback runs, and reports the logout
	 * to native code only when an owner handle exists.
	 */
	private void DisconnectClients()
	{
		MabLog.msg("SIFGooglePlay: Disconnect Clients");
		google_client.disconnect();
		connected_clients = 0;
		connect_state = STATE_DISCONNECTED;
		if(object != 0)
			MabActivity.getInstance().runOnRenderThread(new Runnable()
			{
				public void run()
				{
					OnLogin(object, false);
				}
			});
	}

	/**
	 * After Destroy, object is 0, so pending render-thread callbacks that check it skip the native
	 * call. The client is disconnected and null, so no client method should be called after this.
	 */
	public void Destroy()
	{
		MabActivity.OnStart.remove(this, "onStart");
		MabActivity.OnStop.remove(this, "onStop");
		MabActivity.OnActivityResult.remove(this, "onActivityResult");
		object = 0;
		activity = null;
		handler = null;
		scopes = null;
		if(google_client != null)
			google_client.disconnect();
		google_client = null;
	}

	/**
	 * These Games calls pass google_client straight through with no result callback, so they rely
	 * on a connected client.
	 */
	public void SubmitScore(String id, long value)
	{
		Games.Leaderboards.submitScore(google_client, id, value);
	}

	public void UnlockAchievement(String id)
	{
		MabLog.msg("SIFGooglePlay: Unlock achievement");
		MabLog.msg(id);
		Games.Achievements.unlock(google_client, id);
	}

	public void IncrementAchievement(String id, int steps)
	{
		MabLog.msg("SIFGooglePlay: Increment achievement");
		MabLog.msg(id);
		Games.Achievements.increment(google_client, id, steps);
	}

	public void SetAchievementProgress(String id, int progress)
	{
		MabLog.msg("SIFGooglePlay: Set achievement progress");
		MabLog.msg(id);
		Games.Achievements.setStepsImmediate(google_client, id, progress);
	}

	/**
	 * Fetches a token synchronously and sends an HTTP POST to the Games management reset endpoint,
	 * so it blocks the calling thread; the response code is only logged, and any failure is logged
	 * too.
	 */
	public void ResetAchievements()
	{
		try
		{
			String token = GoogleAuthUtil.getToken(MabActivity.getInstance().getApplicationContext(), Plus.AccountApi.getAccountName(google_client), "oauth2:" + TextUtils.join(" ", scopes));
			URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.connect();
			MabLog.msg("Reset achievements done: " + conn.getResponseCode());
			conn.disconnect();
		}
		catch(Exception e)
		{
			MabLog.msg("Failed to reset: " + e.getMessage());
		}
	}

	public void SubmitEvent(String id, int count)
	{
		MabLog.msg("SIFGooglePlay: Submit event (" + id + ") +" + count);
		Games.Events.increment(google_client, id, count);
	}

	/**
	 * Claims the quest's current milestone, decodes its reward bytes as UTF-8 and passes the text
	 * to native code on the render thread.
	 */
	public void onQuestCompleted(Quest quest)
	{
		Milestone m = quest.getCurrentMilestone();
		Games.Quests.claim(google_client, quest.getQuestId(), m.getMilestoneId());
		final String reward = new String(m.getCompletionRewardData(), Charset.forName("UTF-8"));
		MabLog.msg("SIFGooglePlay: Quest completed!\n" + reward);

		MabActivity.getInstance().runOnRenderThread(new Runnable()
		{
			public void run()
			{
				OnQuestCompleted(object, reward);
			}
		});

	}

	/**
	 * The Play Games screens start with request code 0, which onActivityResult ignores.
	 */
	public void DisplayLeaderboards()
	{
		activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(google_client), 0);
	}

	public void DisplayLeaderboard(String id)
	{
		activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(google_client, id), 0);
	}

	public void DisplayAchievements()
	{
		activity.startActivityForResult(Games.Achievements.getAchievementsIntent(google_client), 0);
	}


	public void DisplayQuests()
	{
		activity.startActivityForResult(Games.Quests.getQuestsIntent(google_client, Quests.SELECT_ALL_QUESTS), 0);
	}


	/**
	 * Starts an asynchronous open of the fixed-name snapshot, creating it if missing, only when no
	 * snapshot is held, and returns whether it did so; i is only logged. The data arrives later
	 * through onStateLoaded.
	 */
	public boolean LoadState(int i){
		if(snapshot == null)
		{
			MabLog.msg("CLOUDSAVE: Loading state:" + i);

			Games.Snapshots.open(google_client, "save_name", true).setResultCallback(new LoadRequest(this, activity));
			return true;
		}
		return false;
	}

	/**
	 * Writes data into the held snapshot and commits it, waiting with await, so the calling thread
	 * blocks until the commit ends. The snapshot is dropped after success or failure, so the next
	 * save needs a new LoadState; with no snapshot held, nothing is written.
	 */
	public void SaveState(int i, byte[] data)
	{
		MabLog.msg("CLOUDSAVE: Saving state:" + i);

		if(snapshot != null && snapshot.getSnapshotContents()!=null)
		{
			MabLog.msg("CLOUDSAVE: Snapshot returned. Saving");
			snapshot.getSnapshotContents().writeBytes(data);

			SnapshotMetadataChange metaDataChange = new SnapshotMetadataChange.Builder()
			.setDescription("AX Save")
			.build();

			Snapshots.CommitSnapshotResult commitSnapshotResult;
			commitSnapshotResult = Games.Snapshots.commitAndClose(google_client, snapshot, metaDataChange).await();
			if (!commitSnapshotResult.getStatus().isSuccess()) {
				MabLog.msg("CLOUDSAVE: Saving was not successful");
			}
			snapshot = null;
		}
		else{
			MabLog.msg("CLOUDSAVE: Save was not open." );
		}
	}



	/**
	 * retryCount counts attempts including this one. Called with 0, a persisting conflict is
	 * resolved and retried at counts 1 and 2; after the third resolution the loop stops and
	 * returns null, so at most three resolveConflict calls run, each blocking on await. Each
	 * resolution keeps the result's own snapshot, and statuses not handled here return null.
	 */
	public Snapshot ProcessSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
		retryCount++;
		int status = result.getStatus().getStatusCode();
		if (status == 0) {
			MabLog.msg("CLOUDSAVE: Status ok!");
			return result.getSnapshot();

		} else if (status == 4002) {
			MabLog.msg("CLOUDSAVE: Snapshot unavailable!");
			// This status also returns whatever snapshot the result carries.
			return result.getSnapshot();

		} else if (status == 4004) {
			MabLog.msg("CLOUDSAVE: ProcessSnapshot Conflict was not resolved automatically. Attempting reo resolve");
			Snapshot snapshot = result.getSnapshot();
			Snapshots.OpenSnapshotResult open = Games.Snapshots.resolveConflict(google_client, result.getConflictId(), snapshot).await();

			// Retry the conflict resolution a limited number of times
			if (retryCount < 3) {
				return ProcessSnapshotOpenResult(open, retryCount);
			}

			MabLog.msg("CLOUDSAVE: Conflict was not resolved");
		}
		MabLog.msg("CLOUDSAVE: Failed?");
		return null;
	}





	/**
	 * Forwards both versions of the conflicting data to native code on the render thread.
	 */
	public void onStateConflict(final int conflictId, String snapshotId, final byte[] localData, final byte[] serverData) {

		final String id = snapshotId;
		MabActivity.getInstance().runOnRenderThread(new Runnable()
		{
			public void run()
			{
				OnStateConflicted(object, conflictId, id, localData, serverData);
			}
		});
	}

	public void ResolveState(int i, String s, byte[] data)
	{

	}


	/**
	 * Posts to the render thread before the native call, even when LoadRequest already runs there.
	 */
	public void onStateLoaded(final int status, final int state_key, final byte[] state_data) {
		MabActivity.getInstance().runOnRenderThread(new Runnable()
		{
			public void run()
			{
				OnStateLoaded(object, status, state_key, state_data);
			}
		});
	}



	/**
	 * If a login attempt is still flagged, the flag is cleared and this start is skipped, so the
	 * start that follows a foreground attempt does not reconnect in the background; otherwise a
	 * background connect runs.
	 */
	public void onStart()
	{
		MabLog.msg("SIFGooglePlay: onStart");
		if(attempting_login)
		{
			MabLog.msg("SIFGooglePlay: Login was true, bailing");
			attempting_login = false;
			return;
		}
		Connect(true);
	}

	public void onStop()
	{
		MabLog.msg("SIFGooglePlay: onStop");
		Disconnect();
	}

	/**
	 * A successful resolution retries the connection; a cancelled resolution or a cancelled Play
	 * Services fix clears the background flag and disconnects, which reports a failed login. Other
	 * result codes and request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MabLog.msg("SIFGooglePlay: onActivityResult - requestCode=" + Integer.toString(requestCode) + " resultCode=" + Integer.toString(resultCode));

		if(requestCode == RESOLVE_ERROR_REQUEST_CODE)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				ConnectClients();
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{
				login_background = false;
				DisconnectClients();
			}
		}
		else if(requestCode == RESOLVE_TOKEN_ERROR_REQUEST_CODE)
		{
			if(resultCode == Activity.RESULT_OK)
				RefreshToken();
		}
		else if(requestCode == RESOLVE_GOOGLE_PLAY_REQUEST_CODE)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Retries in the same mode as the original attempt, now that Play Services may be
				// fixed.
				Connect(login_background);
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{
				login_background = false;
				DisconnectClients();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		MabLog.msg("SIFGooglePlay: onConnected");
		connected_clients |= current_client;
		current_client = 0;

		MabLog.msg("SIFGooglePlay: Connected");
		connect_state = STATE_CONNECTED;

		if(object != 0)
			MabActivity.getInstance().runOnRenderThread(new Runnable()
			{
				public void run()
				{
					OnLogin(object, true);
				}
			});
		// The listener is registered on each connect, after the login callback has been posted.
		Games.Quests.registerQuestUpdateListener(google_client, this);

		attempting_login = false;
	}

	/**
	 * Returns early when already disconnected, so the logout is not reported twice.
	 */
	public void onDisconnected()
	{
		MabLog.msg("SIFGooglePlay: onDisconnected");
		if(connect_state == STATE_DISCONNECTED)
			return;
		DisconnectClients();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		MabLog.msg("SIFGooglePlay: onConnectionFailed TOMMM");

		// Try to resolve the error
		MabLog.msg("Error connecting: " + result.getErrorCode());
		// Resolution UI starts only for foreground logins, and its outcome returns through
		// RESOLVE_ERROR_REQUEST_CODE; if the intent cannot be sent, the connection is simply tried
		// again. Background logins and unresolvable errors end in Disconnect, which reports a
		// failed login.
		if(result.hasResolution() && !login_background)
		{
			MabLog.msg("SIFGooglePlay: onConnectionFailed - trying resolution");
			try
			{
				result.startResolutionForResult(activity, RESOLVE_ERROR_REQUEST_CODE);
			}
			catch (IntentSender.SendIntentException e)
			{
				MabLog.msg("SIFGooglePlay: onConnectionFailed - ConnectClients");
				ConnectClients();
			}
		}
		else
		{
			MabLog.msg("SIFGooglePlay: onConnectionFailed - Disconnect");
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, REQUEST_RESOLVE_ERROR);
			if(dialog == null)
				dialog = new AlertDialog.Builder(activity.getApplicationContext()).setMessage("Google Play - Unknown Error").setNeutralButton(android.R.string.ok, null).create();
			Disconnect();
		}
	}

	private static final int REQUEST_RESOLVE_ERROR = 1001;

	/**
	 * Called when the Play Services error dialog from Connect is cancelled; reports a failed
	 * login.
	 */
	public void onCancel(DialogInterface dialog)
	{
		MabActivity.getInstance().runOnRenderThread(new Runnable()
		{
			public void run()
			{
				OnLogin(object, false);
			}
		});
	}

	public void onConnectionSuspended(int cause)
	{}

	/**
	 * Starts paging through the visible people with a fresh accumulator; the result arrives
	 * through OnFriendsListRecieved.
	 */
	public void GetFriendsList()
	{
		Plus.PeopleApi.loadVisible(google_client, null).setResultCallback(new FriendsAccumulator(this, google_client));
	}

	public void OnFirendListRecievedComplete(String[] ids, String[] names, String[] image_urls)
	{
		// A null ids means that no page held anyone, and nothing is reported.
		if(ids == null)
			return;
		MabLog.msg("SIFGooglePlay: OnFriendsListRecieved: found " + ids.length + " freinds");
		if(object != 0)
			MabActivity.getInstance().runOnRenderThread(new Runnable()
			{
				private String[] ids, names, image_urls;

				public void run()
				{
					OnFriendsListRecieved(object, ids, names, image_urls);
				}

				// The arrays are carried into the Runnable through init because the anonymous
				// class has no constructor.
				public Runnable init(String[] ids, String[] names, String[] image_urls)
				{
					this.ids = ids;
					this.names = names;
					this.image_urls = image_urls;
					return this;
				}
			}.init(ids, names, image_urls));
	}

	/**
	 * Shares the message with a store link built from this app's package name.
	 */
	public void SendAppRequest(String id, String message)
	{

		String package_name = activity.getApplicationContext().getPackageName();
		String market_url = "https://market.android.com/details?id=" + package_name;
		Share(id, message, market_url); 
	}

	/**
	 * Loads the person by id first; ShareRequest then opens the share screen with them as
	 * recipients.
	 */
	public void Share(String id, String message, String url)
	{
		MabLog.msg("SIFGooglePlay: Share id: " + id + " message: " + message + " url:" + url); 
		Plus.PeopleApi.load(google_client, id).setResultCallback(new ShareRequest(this, activity, message, url, google_client));
	}


	public Person FindPerson(String id){
		return null;
	}



	private native void OnQuestCompleted(long object, String message);
	private native void OnToken(long object, String token);
	private native void OnStateConflicted(long object, int conflictId, String snapshotId, byte[] localData, byte[] serverData);
	private native void OnStateLoaded(long object, int status, int state, byte[] data);
	private native void OnLogin(long object, boolean login);
	private native void OnFriendsListRecieved(long object, String[] ids, String[] names, String[] image_urls);
}
