/*
 * Tests MabIAPManager through the private methods the engine calls. Robolectric routes the billing
 * bind intent to StandInBillingService. bound() registers that service before creating the manager
 * and idles the main looper so the connection is made. The tests cover queries, a buy flow whose
 * result reaches the engine only on the next rendered frame, answers with no store bound,
 * response-code parsing, and unbinding on destroy.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.galvarex.iapgoogle.MabIAPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** MabIAPManager as the engine drives it, bound to the unpaid store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private ActivityController<MabActivity> controller;
	private MabActivity activity;

	@Before
	public void setUp() {
		Engine.clear();
		// The controller is kept so the last test can drive the activity to destroy.
		controller = Robolectric.buildActivity(MabActivity.class, MabActivityTest.launcherIntent()).setup();
		activity = controller.get();
	}

	private MabIAPManager bound() throws Exception {
		// Robolectric returns the service only for a bind intent equal to this one.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), new StandInBillingService(activity));
		// 31 is the id that comes back first in onPurchaseFinished.
		MabIAPManager manager = Engine.create(MabIAPManager.class, 31L);
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	public void queriesAnswerAndACancelledPurchaseReachesEngineOnTheNextFrame() throws Exception {
		MabIAPManager manager = bound();
		// 0 means billing is supported.
		assertEquals(0, Engine.invoke(manager, "isBillingSupported"));
		Bundle details = (Bundle) Engine.invoke(manager, "getSkuDetails", (Object) new String[] { "gems_100", "gems_500" });
		assertEquals(2, details.getStringArrayList("DETAILS_LIST").size());
		assertTrue(details.getStringArrayList("DETAILS_LIST").get(1).contains("\"productId\":\"gems_500\""));
		Bundle purchases = (Bundle) Engine.invoke(manager, "getPurchases", (Object) null);
		assertTrue(purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// Consuming a token that was never bought answers not owned.
		assertEquals(StandInBillingService.RESULT_ITEM_NOT_OWNED, Engine.invoke(manager, "consumePurchase", "token"));

		// A result before any buy flow, such as one of SIFGooglePlay's screens (request code 0), is dropped.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		// Frames are drawn by hand here; any engine call queued from an activity result goes out
		// on the next one.
		MabRenderer renderer = new MabRenderer(activity);
		for (int frame = 0; frame < 4; ++frame) {
			renderer.onDrawFrame(null);
		}
		assertTrue(Engine.named("onPurchaseFinished").isEmpty());

		// The buy intent is started after the render thread drains, with the request code passed
		// in.
		assertEquals(0, Engine.invoke(manager, "getBuyIntent", 1001, "gems_100"));
		Engine.drainRenderThread(activity);
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1001, screen.requestCode);

		Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
		// 1002 is not the pending request, so it is dropped; 1001 matches, but nothing is sent
		// until a frame is drawn.
		activity.onActivityResult(1002, Activity.RESULT_CANCELED, cancelled);
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, cancelled);
		assertTrue(Engine.named("onPurchaseFinished").isEmpty());
		renderer.onDrawFrame(null);
		// Carries id 31, request code 1001 and two codes of 1.
		assertEquals(Arrays.asList("onPurchaseFinished 31 1001 1 1"), Engine.named("onPurchaseFinished"));
	}

	@Test
	public void withNoStoreQueriesAnswerMinusOneOrNull() throws Exception {
		// No bind is registered, so no service ever connects.
		MabIAPManager manager = Engine.create(MabIAPManager.class, 32L);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, Engine.invoke(manager, "isBillingSupported"));
		assertNull(Engine.invoke(manager, "getSkuDetails", (Object) new String[] { "gems_100" }));
		assertEquals(-1, Engine.invoke(manager, "getBuyIntent", 1, "gems_100"));
		assertNull(Engine.invoke(manager, "getPurchases", (Object) null));
	}

	@Test
	public void responseCodesComeFromIntegerLongOrMissingEntries() throws Exception {
		MabIAPManager manager = Engine.create(MabIAPManager.class, 33L);
		Bundle bundle = new Bundle();
		// A missing entry gives 0; a long 7 gives 7; putInt then replaces the same key, giving 4.
		assertEquals(0, Engine.invoke(manager, "getResponseCodeFromBundle", bundle));
		bundle.putLong("RESPONSE_CODE", 7L);
		assertEquals(7, Engine.invoke(manager, "getResponseCodeFromBundle", bundle));
		bundle.putInt("RESPONSE_CODE", 4);
		assertEquals(4, Engine.invoke(manager, "getResponseCodeFromBundle", bundle));
		// Result code 5 maps to 2.
		assertEquals(2, Engine.invoke(manager, "getActivityResultCode", 5));
	}

	@Test
	public void destroyingTheActivityUnbindsTheService() throws Exception {
		MabIAPManager manager = bound();
		// The private connection is read so it can be matched against what the application
		// unbound.
		java.lang.reflect.Field field = MabIAPManager.class.getDeclaredField("service_connection");
		field.setAccessible(true);
		Object connection = field.get(manager);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(connection));
		// Destroy both unbinds the connection and clears the field.
		assertNull(field.get(manager));
	}
}
