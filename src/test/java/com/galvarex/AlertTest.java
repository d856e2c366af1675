/*
 * Drives the three alert classes under Robolectric by clicking dialog buttons, then checks what
 * Engine recorded. MabAlertView reports the button with its id. SIFAlertView is idled through the
 * main looper before its dialog is looked up, and its responses are read after the render thread
 * drains. MabAssertView maps its three buttons to 0, 1 and 2. Each test starts with an empty
 * Engine and a started activity.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** MabAlertView, SIFAlertView and MabAssertView as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private MabActivity activity;

	@Before
	public void setUp() {
		// Engine's lists are static, so entries from an earlier test would shift every expected
		// list.
		Engine.clear();
		activity = MabActivityTest.start();
	}

	@After
	public void tearDown() {
		// Its instance is static; without CleanUp a later test would find one already made, and
		// the first Alert there would not be dropped.
		SIFAlertView.CleanUp();
	}

	/**
	 * Idles the main looper after the click so the button's handlers have run before asserting;
	 * returns the dialog so a caller can check whether it is still up.
	 */
	private static AlertDialog click(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void mabAlertViewButtonsReachEngineAndDisplayAlwaysStaysUp() {
		MabAlertView alert = new MabAlertView(7);
		alert.Display("Title", "Message", "No", "Yes");
		assertTrue(alert.Visible());
		click(DialogInterface.BUTTON_NEGATIVE);
		alert.Display("Title", "Message", "No", "Yes");
		click(DialogInterface.BUTTON_POSITIVE);
		// With no second button only a positive one is clicked, and it reports 0, the third entry
		// below.
		alert.Display("Title", "Message", "OK", null);
		assertEquals("Message", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		alert.DisplayAlways("Title", "Message", "Retry");
		// A DisplayAlways dialog is still showing after its button is pressed.
		assertTrue(click(DialogInterface.BUTTON_POSITIVE).isShowing());

		// For two buttons, negative reports 0 and positive 1; the one-button and DisplayAlways
		// presses report 0.
		assertEquals(Arrays.asList("AlertResponse 7 0", "AlertResponse 7 1", "AlertResponse 7 0", "AlertResponse 7 0"), Engine.named("AlertResponse"));
	}

	@Test
	public void sifAlertViewResponsesReachEngineOnRenderThreadAndAssertsDirectly() throws Exception {
		// Before getInstance, no dialog appears at all.
		SIFAlertView.Alert("Dropped", "no instance yet", "x");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestDialog());

		SIFAlertView.getInstance();
		SIFAlertView.TwoButtonAlert("Title", "Message", "Accept", "Cancel", "accepted");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Accept", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(DialogInterface.BUTTON_POSITIVE);
		SIFAlertView.Alert("Title", "Message", "yes");
		shadowOf(Looper.getMainLooper()).idle();
		click(DialogInterface.BUTTON_NEGATIVE);
		SIFAlertView.OK("Title", "Message", "ok");
		shadowOf(Looper.getMainLooper()).idle();
		click(DialogInterface.BUTTON_POSITIVE);
		// Responses are recorded on the render thread, so it is drained before the list is read.
		Engine.drainRenderThread(activity);
		// The TwoButtonAlert positive gives 0 with its tag, the Alert negative gives 1 with null,
		// and the OK positive gives 0 with its tag.
		assertEquals(Arrays.asList("nativeAlertViewResponse 0 accepted", "nativeAlertViewResponse 1 null",
				"nativeAlertViewResponse 0 ok"), Engine.named("nativeAlertViewResponse"));
		assertTrue(Engine.threadOf("nativeAlertViewResponse").startsWith("GLThread"));

		// The assert responses are read with no drain: negative reports 2 and neutral reports 1.
		SIFAlertView.AssertAlert("boom");
		shadowOf(Looper.getMainLooper()).idle();
		click(DialogInterface.BUTTON_NEGATIVE);
		SIFAlertView.AssertAlert("boom");
		shadowOf(Looper.getMainLooper()).idle();
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("nativeAssertAlertViewResponse 2", "nativeAssertAlertViewResponse 1"),
				Engine.named("nativeAssertAlertViewResponse"));

		SIFAlertView.MessageAlert("Title", "Please wait");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(message.isShowing());
		SIFAlertView.Dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(message.isShowing());
	}

	@Test
	public void mabAssertViewReportsBreakContinueIgnore() {
		MabAssertView assertion = new MabAssertView(11);
		assertion.Assert("check", "x > 0");
		click(DialogInterface.BUTTON_POSITIVE);
		assertion.Assert("check", "x > 0");
		click(DialogInterface.BUTTON_NEUTRAL);
		assertion.Assert("check", "x > 0");
		click(DialogInterface.BUTTON_NEGATIVE);
		// Positive, neutral and negative give 0, 1 and 2, each with id 11.
		assertEquals(Arrays.asList("AssertResponse 11 0", "AssertResponse 11 1", "AssertResponse 11 2"), Engine.named("AssertResponse"));
	}
}
