/*
 * Drives SIFKiipInterstitialProvider with handle 44 through the Kiip class, which a test can
 * replace with Kiip.setInstance, checking reward order, swarms, retries and teardown. setUp starts
 * the activity, attaches the provider with onCreate, then initialises it before any moment is
 * added. Records that reach the engine are read only after draining the render thread.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.EOFException;
import java.util.Arrays;

import me.kiip.sdk.Kiip;

/** SIFKiipInterstitialProvider as the engine drives it, on the Kiip stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KiipTest {

	private MabActivity activity;
	private SIFKiipInterstitialProvider provider;

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		activity = MabActivityTest.start();
		SIFKiipInterstitialProvider.onCreate(activity, null);
		provider = Engine.create(SIFKiipInterstitialProvider.class, 44L);
		provider.Initialise("app-key", "app-secret");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rewardsShowOldestFirstAndTheirPresentationAndDismissalReachEngine() throws Exception {
		// With no moment saved there is nothing to show.
		assertFalse(provider.ShowReward());
		provider.AddMoment("level_up", 5);
		provider.AddMoment("boss_beaten", 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(provider.HasReward());

		assertTrue(provider.ShowReward());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Moments show oldest first: level_up with value 5 comes before boss_beaten.
		assertEquals("Reward for level_up (5.0)", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		Engine.drainRenderThread(activity);
		assertEquals(Arrays.asList("nativeKiipPresented 44", "nativeKiipDismissed 44"), Engine.named("nativeKiip"));
		// boss_beaten stays queued after the first reward closes.
		assertTrue(provider.HasReward());
	}

	@Test
	public void swarmAndContentReachEngine() throws Exception {
		assertFalse(provider.IsInSwarm());
		// onSwarm marks the provider as in a swarm until AddSwarmMoment; the swarm can then be
		// shown once and no more.
		provider.onSwarm(Kiip.getInstance(), "swarm-7");
		assertTrue(provider.IsInSwarm());
		provider.AddSwarmMoment(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(provider.IsInSwarm());
		assertTrue(provider.ShowSwarm());
		assertFalse(provider.ShowSwarm());
		provider.onContent(Kiip.getInstance(), "gems", 10, "tx-1", "sig");

		Engine.drainRenderThread(activity);
		assertEquals(Arrays.asList("nativeKiipSwarmStarted 44 swarm-7", "nativeKiipPresented 44",
				"nativeKiipContentAwarded 44 gems 10"), Engine.named("nativeKiip"));
	}

	@Test
	public void anEndOfFileFailureIsTriedThreeTimesAtMostAndNoFragmentShowsNothing() throws Exception {
		final int[] tries = new int[1];
		// Each saveMoment fails at once with an end-of-file error; the provider tries three times
		// in all and keeps no reward.
		Kiip.setInstance(new Kiip(activity, "app-key", "app-secret") {
			@Override
			public void saveMoment(String momentId, double value, Kiip.Callback callback) {
				tries[0]++;
				callback.onFailed(this, new EOFException("connection closed"));
			}
		});
		provider.AddMoment("level_up", 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, tries[0]);
		assertFalse(provider.HasReward());

		provider.Destroy();
		// After Destroy, ShowReward answers false.
		assertFalse(provider.ShowReward());
		// Another provider's Destroy finds the fragment already gone.
		Engine.create(SIFKiipInterstitialProvider.class, 45L).Destroy();
	}
}
