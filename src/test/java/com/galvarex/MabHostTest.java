/*
 * Drives MabActivity under Robolectric and checks what the host passes on. It covers lifecycle
 * callbacks to listeners registered by method name and to the engine's native entry points, back
 * presses, screen and window helpers, network changes, audio focus, and the Natives calls the
 * engine makes into Java. Each test starts from Engine.clear() and a fresh controller built from
 * MabActivityTest's launcher intent, then compares the ordered call names the Engine helper
 * recorded. Listener registrations on MabActivity are static, so a test that adds them must remove
 * them or later tests hear extra events.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The host's side: lifecycle, back, screen helpers, network, audio focus and Natives. */
@RunWith(RobolectricTestRunner.class)
public class MabHostTest {

	/**
	 * Built but not started in setUp; each test chooses how far to take it, most with setup(),
	 * which runs create, start and resume.
	 */
	private ActivityController<MabActivity> controller;

	@Before
	public void setUp() {
		// Engine keeps recorded calls across tests; clearing first keeps one test's calls out of
		// the next test's assertions.
		Engine.clear();
		controller = Robolectric.buildActivity(MabActivity.class, MabActivityTest.launcherIntent());
	}

	/** A listener of its own class, added by method name as engine components add theirs. */
	public static class Listener {
		/**
		 * Each handler appends a tag, so the order of this list is the order in which the activity
		 * called them.
		 */
		final List<String> heard = new ArrayList<String>();
		private void created(Bundle b) { heard.add("create"); }
		private void started() { heard.add("start"); }
		private void resumed() { heard.add("resume"); }
		private void paused() { heard.add("pause"); }
		private void stopped() { heard.add("stop"); }
		private void destroyed() { heard.add("destroy"); }
		/**
		 * RESULT_OK is -1, so onActivityResult(3, RESULT_OK, null) is heard as "result 3 -1".
		 */
		private void result(Integer request, Integer code, Intent data) { heard.add("result " + request + " " + code); }
		private void result(Integer request) { heard.add("result " + request); }
		/**
		 * Marking the back message absorbed is what keeps the engine from hearing that press in
		 * the back test.
		 */
		private void absorb(MabEventMessage<Void> message) { message.absorbMessage(); }
	}

	@Test
	public void lifecycleReachesListenersByNameAndTheEngine() throws Exception {
		Listener listener = new Listener();
		MabActivity.OnCreate.add(listener, "created");
		MabActivity.OnStart.add(listener, "started");
		MabActivity.OnResume.add(listener, "resumed");
		MabActivity.OnPause.add(listener, "paused");
		MabActivity.OnStop.add(listener, "stopped");
		MabActivity.OnDestroy.add(listener, "destroyed");
		MabActivity.OnActivityResult.add(listener, "result");
		try {
			// After setup() the engine list starts at nativeApplicationResumed: create and start
			// reach the listener but have no engine entry here.
			MabActivity activity = controller.setup().get();
			controller.windowFocusChanged(true);
			activity.onActivityResult(3, Activity.RESULT_OK, null);
			// Restart comes before the second start, so the listener hears start again while the
			// engine hears nativeApplicationRestarted.
			controller.pause().stop().restart().resume();
			activity.finish();
			// On the engine side each pause is followed by nativeOnGraphicsContextLost, and
			// destroy after finish() ends with nativeDone.
			controller.pause().stop().destroy();

			assertEquals(Arrays.asList("create", "start", "resume", "result 3 -1", "pause", "stop", "start", "resume",
					"pause", "stop", "destroy"), listener.heard);
			assertEquals(Arrays.asList("nativeApplicationResumed", "nativeApplicationFocusChanged true",
					"nativeApplicationPaused", "nativeOnGraphicsContextLost", "nativeApplicationStopped",
					"nativeApplicationRestarted", "nativeApplicationResumed", "nativeApplicationPaused",
					"nativeOnGraphicsContextLost", "nativeApplicationStopped", "nativeDone"), Engine.named("native"));
			// Once destroyed, the activity no longer reports itself as the current instance.
			assertNull(MabActivity.getInstance());
		} finally {
			// Removal runs in finally so a failed assertion does not leave static registrations
			// behind for later tests.
			MabActivity.OnCreate.remove(listener, "created");
			MabActivity.OnStart.remove(listener, "started");
			MabActivity.OnResume.remove(listener, "resumed");
			MabActivity.OnPause.remove(listener, "paused");
			MabActivity.OnStop.remove(listener, "stopped");
			MabActivity.OnDestroy.remove(listener, "destroyed");
			MabActivity.OnActivityResult.remove(listener, "result");
			MabActivity.OnActivityResult.remove(listener, "result");
		}
	}

	@Test
	public void backHidesSlidingViewElseMayBeAbsorbedElseReachesEngine() throws Exception {
		MabActivity activity = controller.setup().get();
		MabSlidingView sliding = new MabSlidingView();
		// show() makes the sliding view the flipper's current view; the first back press removes
		// it and goes no further.
		sliding.show();
		assertSame(sliding, activity.getViewFlipper().getCurrentView());

		activity.onBackPressed();
		assertEquals(-1, activity.getViewFlipper().indexOfChild(sliding));
		assertFalse(sliding.isShowing());
		MabEventMessage<Void> back = new MabEventMessage<Void>();
		// A hidden sliding view leaves a back message unabsorbed, so it cannot swallow later
		// presses.
		sliding.onBackPressed(back);
		assertFalse(back.wasAbsorbed());

		Listener listener = new Listener();
		MabActivity.OnBackPressed.add(listener, "absorb");
		// This press is absorbed by the listener; the next, after removal, is not, so exactly one
		// nativeOnBackButtonPressed is expected.
		activity.onBackPressed();
		MabActivity.OnBackPressed.remove(listener, "absorb");
		activity.onBackPressed();

		// Back presses reach the engine through the render thread, so they are counted only after
		// draining it.
		Engine.drainRenderThread(activity);
		assertEquals(1, Engine.named("nativeOnBackButtonPressed").size());
	}

	@Test
	public void loadingWheelScreenFlagsImmersiveModePathsAndDensity() {
		MabActivity activity = controller.setup().get();
		// Flipper child 0 holds the GL view at index 0; its child 1 is a RelativeLayout whose
		// first child is the spinner.
		ProgressBar spinner = (ProgressBar) ((RelativeLayout) ((RelativeLayout) activity.getViewFlipper().getChildAt(0)).getChildAt(1)).getChildAt(0);
		int keep_on = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		// Showing the wheel also sets FLAG_KEEP_SCREEN_ON and hiding it clears the flag;
		// keepScreenOn sets it on its own.
		activity.displayLoadingWheel(true, 0.5f);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(activity.isLoadingWheelVisible());
		assertEquals(keep_on, activity.getWindow().getAttributes().flags & keep_on);
		activity.displayLoadingWheel(false, 0.5f);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & keep_on);
		activity.keepScreenOn(true);
		assertEquals(keep_on, activity.getWindow().getAttributes().flags & keep_on);

		activity.setFullscreenImmersiveMode(false);
		assertEquals(0, activity.getViewFlipper().getSystemUiVisibility());
		// The mask checks only the FULLSCREEN bit and leaves any other system UI bits unchecked.
		activity.setFullscreenImmersiveMode(true);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getViewFlipper().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

		// Both paths end in a slash, so a file name can be appended directly.
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", activity.getFilePath());
		assertEquals(activity.getCacheDir().getAbsolutePath() + "/", activity.getCachePath());
		float density = activity.getResources().getDisplayMetrics().density;
		// DPI is density times 160, truncated: a density of 1.5 gives 240. The renderer's content
		// scale is the density itself.
		assertEquals((int) (density * 160), activity.GetScreenDPI());
		assertEquals(density, MabRenderer.getContentScale(), 0f);
	}

	@Test
	public void networkStateReachesEngineOnChangeOnly() throws Exception {
		MabActivity activity = controller.setup().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The starting state is not fixed, so the test picks the state opposite to it so that the
		// first call is a change.
		boolean changed = !MabNetworkState.getNetworkState();
		NetworkInfo.State state = changed ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, state));

		// If the state started false, CONNECTED sends true, the repeat sends nothing, and the null
		// network sends false, giving two entries. If it started true, DISCONNECTED sends false
		// and null is no change, giving one entry.
		activity.getNetworkStateAndSignal();
		activity.getNetworkStateAndSignal();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.getNetworkStateAndSignal();

		Engine.drainRenderThread(activity);
		List<String> expected = new ArrayList<String>(Arrays.asList("nativeNetworkStateChanged " + changed));
		if (changed) {
			expected.add("nativeNetworkStateChanged false");
		}
		assertEquals(expected, Engine.named("nativeNetworkStateChanged"));
	}

	@Test
	public void audioFocusIsRequestedAndAbandonedAndItsChangesReachEngine() throws Exception {
		MabActivity activity = controller.setup().get();
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

		assertTrue(activity.requestAudioFocus());
		// The listener handed to the shadow AudioManager is the one through which focus changes
		// reach the engine.
		AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
		// A ducking transient loss is reported as AudioFocusChangeLoss, and a gain is reported as
		// AudioFocusChangeGain.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		activity.abandonAudioFocus();
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());

		// The Natives entry points go through the same path: request returns true, and abandon
		// gives up the listener last requested.
		assertEquals(true, Engine.invoke(Natives.class, "RequestAudioFocus"));
		Engine.invoke(Natives.class, "AbandonAudioFocus");
		assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
		assertEquals(Arrays.asList("AudioFocusChangeLoss", "AudioFocusChangeGain"), Engine.named("AudioFocusChange"));
		// Focus held when the activity goes is given up with it.
		assertTrue(activity.requestAudioFocus());
		// Destroy abandons focus that is still held, using the same listener object as before.
		controller.pause().stop().destroy();
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void nativesAnswerSystemInformationLocaleTabletUrlsAndQuit() throws Exception {
		MabActivity activity = controller.setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		// Index 10 holds ANDROID_ID, index 9 its SHA-1 as 40 lowercase hex digits with leading
		// zeros kept by %040x, and index 2 the SDK level as a string.
		String[] info = (String[]) Engine.invoke(Natives.class, "GetSystemInformation");
		assertEquals(16, info.length);
		assertEquals("a1b2c3", info[10]);
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("a1b2c3".getBytes("ISO-8859-1"));
		assertEquals(String.format("%040x", new BigInteger(1, sha1)), info[9]);
		assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), info[2]);
		// Once the id is empty, index 9 holds Build.FINGERPRINT in place of the hash.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, new String(""));
		assertEquals(android.os.Build.FINGERPRINT, ((String[]) Engine.invoke(Natives.class, "GetSystemInformation"))[9]);
		assertEquals(Locale.getDefault().getLanguage(), Engine.invoke(Natives.class, "GetDefaultLocale"));
		assertEquals(false, Engine.invoke(Natives.class, "IsTablet"));

		// OpenURL starts an activity whose data string is exactly the given URL.
		Engine.invoke(Natives.class, "OpenURL", "https://example.invalid/page");
		assertEquals("https://example.invalid/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// With upgradeURL null, OpenUpgradeURL starts nothing; once it is set, the started
		// activity carries that URL.
		MabActivity.upgradeURL = null;
		Engine.invoke(Natives.class, "OpenUpgradeURL");
		assertNull(shadowOf(activity).getNextStartedActivity());
		MabActivity.upgradeURL = "market://details?id=com.galvarex.MabCore";
		Engine.invoke(Natives.class, "OpenUpgradeURL");
		assertEquals(MabActivity.upgradeURL, shadowOf(activity).getNextStartedActivity().getDataString());

		Engine.invoke(Natives.class, "DisplayLoadingWheel", true, 0.5f);
		assertTrue(activity.isLoadingWheelVisible());
		// QuitApp finishes the activity.
		Engine.invoke(Natives.class, "QuitApp");
		assertTrue(activity.isFinishing());
	}
}
