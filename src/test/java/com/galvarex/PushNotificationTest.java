/*
 * Exercises push registration and delivery through MabPushNotifications and
 * MabPushNotificationReceiver, and local notifications through MabLocalPushNotification and the
 * alarm manager. Pushes are built as RECEIVE intents carrying a JSON msg extra, broadcast straight
 * to the receiver class and run by idling the main looper. While the activity is resumed, a push
 * goes to the engine; once it is paused, the push becomes a notification whose content intent
 * reopens MabActivity on the deep link.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

/** Push registration and messages, and local notifications through the alarm manager. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private ActivityController<MabActivity> controller;
	private MabActivity activity;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		Engine.clear();
		// setup() leaves the activity resumed, the state in which pushes go to the engine rather
		// than to the notification bar.
		controller = Robolectric.buildActivity(MabActivity.class, MabActivityTest.launcherIntent()).setup();
		activity = controller.get();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Intent push(JSONObject message) {
		// The whole JSON message travels as one string under the msg extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", message.toString());
	}

	/** Broadcasts the push to the manifest's receiver, as the system does. */
	private void deliver(Intent push) {
		activity.sendBroadcast(push.setClass(activity, MabPushNotificationReceiver.class));
		// The broadcast is only handled once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationIdAndPushesReachEngineWhileRunningElseANotificationOpensTheGame() throws Exception {
		MabPushNotifications push = new MabPushNotifications(12, "4711");
		Engine.invoke(push, "Register");
		// Registration answers on its own schedule, so the test awaits the engine call; the id is
		// its third space-separated word.
		List<String> registered = Engine.await("nativeOnDeviceRegistration", 1);
		String id = registered.get(0).split(" ")[2];
		assertTrue(id.length() > 20);
		MabPushNotifications other = new MabPushNotifications(13, "4712");
		Engine.invoke(other, "Register");
		// A second instance registering gets a different id.
		assertNotEquals(id, Engine.await("nativeOnDeviceRegistration", 2).get(1).split(" ")[2]);

		JSONObject message = new JSONObject().put("title", "Raid").put("message", "Your base is under attack")
				.put("deep_link", "galvarex://base/7").put("notification_id", 77);
		deliver(push(message));
		// While resumed, the push reaches the engine with instance 12 and its deep link, and no
		// notification 77 is posted.
		assertTrue(Engine.await("nativeOnPushRecieved 12", 1).contains("nativeOnPushRecieved 12 galvarex://base/7"));
		assertNull(shadowOf(notifications).getNotification(77));

		controller.pause();
		// put changes the same JSONObject, so the sound stays in every later delivery, as does the
		// id 78 set below.
		deliver(push(message.put("sound", "/data/ping.ogg")));
		Notification shown = shadowOf(notifications).getNotification(77);
		// The sound path is given to the notification as a file URI.
		assertEquals("file:/data/ping.ogg", String.valueOf(shown.sound));
		assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your base is under attack", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MabActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("galvarex://base/7", opens.getDataString());

		// A push marked deleted_messages posts no notification.
		deliver(push(message.put("notification_id", 78)).putExtra("message_type", "deleted_messages"));
		assertNull(shadowOf(notifications).getNotification(78));

		// Once destroyed, a push reaches the engine through the others only.
		push.Destroy();
		controller.resume();
		deliver(push(message));
		Engine.await("nativeOnPushRecieved 13", 2);
		other.Destroy();
		Engine.drainRenderThread(activity);
		assertEquals(Arrays.asList("nativeOnPushRecieved 12 galvarex://base/7"), Engine.named("nativeOnPushRecieved 12"));
		assertTrue(Engine.named("nativeOnPushRecieved 0").isEmpty());
	}

	@Test
	public void localizedPushTakesItsTextFromAStringResource() throws Exception {
		// Paused, so the push becomes a notification; with no notification_id in the message, the
		// receiver's NOTIFICATION_ID is used.
		controller.pause();
		JSONObject message = new JSONObject().put("title", "Speed").put("loc", "kilobytes_per_second")
				.put("loc_args", new JSONArray().put("12"));
		deliver(push(message));
		Notification shown = shadowOf(notifications).getNotification(MabPushNotificationReceiver.NOTIFICATION_ID);
		// loc names a string resource that is formatted with loc_args, so "12" gives "12 KB/s".
		assertEquals("12 KB/s", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void localNotificationAlarmBecomesANotificationAndCancelRemovesIt() throws Exception {
		controller.pause();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		MabLocalPushNotification local = new MabLocalPushNotification();
		long before = System.currentTimeMillis();
		// The time is an offset in milliseconds from now, so the trigger must fall between before
		// + 60000 and the time checked + 60000.
		local.SetTime(60000);
		// Submitted again under the same id, the notification takes the new content.
		local.SetContent("Energy", "Half full", 5);
		local.Submit();
		local.SetContent("Energy", "Your energy is full", 5);
		// The second Submit under id 5 replaces the first: the fired alarm shows the later text.
		local.Submit();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		// Sending the alarm's PendingIntent and idling the looper turns it into notification 5.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(notifications).getNotification(5);
		assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Cancel leaves no scheduled alarm behind.
		local.Cancel();
		assertEquals(Arrays.asList(), alarms.getScheduledAlarms());
	}
}
